/*
 * Drives the instant-messaging operation set with a mocked provider whose presence set maps one
 * bare address to a mocked contact. It hands the set two Smack stanzas, then checks what reached a
 * listener added beforehand. The first stanza comes from a room address, carries a multi-user-chat
 * invitation extension and has no chat type. The second is chat-typed, from a full JID whose bare
 * part is the mapped address. The checks run right after handleMessage returns, with no waiting,
 * so delivery has to be finished by then.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.jxmpp.jid.impl.JidCreate;

/**
 * A chat message from a contact reaches the listeners from its contact; a
 * chat room's invitation (which the group chat takes) makes no contact of
 * the room and no chat message.
 */
public class TestOperationSetBasicInstantMessagingJabberImpl
{
    @Test
    public void testRoomInvitationIsNoContactMessage() throws Exception
    {
        ProtocolProviderServiceJabberImpl provider = mock(ProtocolProviderServiceJabberImpl.class);
        OperationSetPersistentPresenceJabberImpl presence =
            mock(OperationSetPersistentPresenceJabberImpl.class);
        ContactJabberImpl bob = mock(ContactJabberImpl.class);
        when(provider.getOperationSet(OperationSetPersistentPresence.class)).thenReturn(presence);
        when(presence.findOrCreateContact("bob@xmpp.test")).thenReturn(bob);
        MessageListener listener = mock(MessageListener.class);
        OperationSetBasicInstantMessagingJabberImpl im =
            new OperationSetBasicInstantMessagingJabberImpl(provider);
        im.addMessageListener(listener);

        MUCUser invitation = new MUCUser();
        invitation.setInvite(new MUCUser.Invite("join us",
            JidCreate.entityFullFrom("bob@xmpp.test/desktop"), null));
        // The invitation stanza has a body but no chat type. Its sender is the room, not a
        // contact.
        im.handleMessage(StanzaBuilder.buildMessage()
            .from(JidCreate.from("team@conference.xmpp.test"))
            .setBody("bob invited you to the room team@conference.xmpp.test")
            .addExtension(invitation).build());
        im.handleMessage(StanzaBuilder.buildMessage()
            .from(JidCreate.from("bob@xmpp.test/desktop")).ofType(Message.Type.chat)
            .setBody("hi alice").build());

        // The room must never become a contact. The verify on the listener below means exactly one
        // call, so the invitation's body must not reach the listener either.
        verify(presence, never()).findOrCreateContact("team@conference.xmpp.test");
        ArgumentCaptor<MessageReceivedEvent> received =
            ArgumentCaptor.forClass(MessageReceivedEvent.class);
        verify(listener).messageReceived(received.capture());
        Contact from = received.getValue().getPeerContact();
        assertSame(bob, from);
        // Both the peer contact and the text must come from the chat stanza, which ruled out the
        // invitation as the one delivered.
        assertEquals("hi alice", received.getValue().getSourceMessage().getContent());
    }
}
