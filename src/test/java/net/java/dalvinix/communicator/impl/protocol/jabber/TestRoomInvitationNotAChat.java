package net.java.dalvinix.communicator.impl.protocol.jabber;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/**
 * A room's invitation (sent by the room with a body) is no chat message from the room: it would
 * be kept as a one-to-one chat under the room's ID, where the room's group chat is kept.
 */
public class TestRoomInvitationNotAChat
{
    @Test
    public void testInvitationIsNoChatMessage() throws Exception
    {
        ProtocolProviderServiceJabberImpl provider = mock(ProtocolProviderServiceJabberImpl.class);
        OperationSetPersistentPresenceJabberImpl presence =
            mock(OperationSetPersistentPresenceJabberImpl.class);
        when(provider.getOperationSet(OperationSetPersistentPresence.class)).thenReturn(presence);
        when(presence.findOrCreateContact(any())).thenReturn(mock(ContactJabberImpl.class));
        OperationSetBasicInstantMessagingJabberImpl im =
            new OperationSetBasicInstantMessagingJabberImpl(provider);
        MessageListener listener = mock(MessageListener.class);
        im.addMessageListener(listener);

        MUCUser invitation = new MUCUser();
        invitation.setInvite(new MUCUser.Invite("stand-up",
            JidCreate.entityFullFrom("bob@xmpp.test/desk"), null));
        im.handleMessage(StanzaBuilder.buildMessage().from("team@conference.xmpp.test")
            .setBody("bob invited you to the room").addExtension(invitation).build());
        verify(listener, never()).messageReceived(any());

        im.handleMessage(StanzaBuilder.buildMessage().from("bob@xmpp.test/desk")
            .setBody("Hello").build());
        verify(listener).messageReceived(any(MessageReceivedEvent.class));
    }
}
