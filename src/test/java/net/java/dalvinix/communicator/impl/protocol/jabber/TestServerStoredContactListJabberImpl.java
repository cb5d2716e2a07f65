package net.java.dalvinix.communicator.impl.protocol.jabber;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Collections;

import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Someone whose buddy request was accepted, a volatile contact until then,
 * moves out of the volatile group once the roster holds him (so the contact
 * list moves his meta contact), and is kept as a persistent contact.
 */
public class TestServerStoredContactListJabberImpl
{
    @Test
    public void testAcceptedVolatileContactMovesToRosterGroup() throws Exception
    {
        OperationSetPersistentPresenceJabberImpl presence =
            mock(OperationSetPersistentPresenceJabberImpl.class);
        ProtocolProviderServiceJabberImpl provider = mock(ProtocolProviderServiceJabberImpl.class);
        when(provider.getJabberStatusEnum()).thenReturn(JabberStatusEnum.getJabberStatusEnum(""));
        ServerStoredContactListJabberImpl list =
            new ServerStoredContactListJabberImpl(presence, provider);
        ContactJabberImpl bob = list.createVolatileContact("bob@xmpp.test", null);
        ContactGroupJabberImpl volatileGroup = list.findContactGroup(bob);

        Roster roster = mock(Roster.class);
        RosterEntry entry = mock(RosterEntry.class);
        when(entry.getJid()).thenReturn(JidCreate.bareFrom("bob@xmpp.test"));
        when(entry.getGroups()).thenReturn(Collections.emptyList());
        when(roster.getEntries()).thenReturn(Collections.singleton(entry));
        list.init(roster);

        assertSame(bob, list.findContactById("bob@xmpp.test"));
        assertSame(list.getRootGroup(), list.findContactGroup(bob));
        assertTrue(bob.isPersistent());
        verify(presence).fireSubscriptionMovedEvent(bob, volatileGroup, list.getRootGroup());
    }
}
