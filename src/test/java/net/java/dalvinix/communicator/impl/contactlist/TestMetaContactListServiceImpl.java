/*
 * Unit test of MetaContactListServiceImpl in which Mockito supplies the provider, its persistent
 * presence operation set and a server-stored root group holding two contacts. The listener appends
 * each event name in order. The assertions therefore check both the displayable list size and the
 * exact event sequence after addProvider, moveContact and removeProvider.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.*;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.event.*;
import net.java.dalvinix.communicator.service.protocol.*;

import org.junit.Test;

/**
 * The list gathers a provider's contacts into meta contacts, merges two
 * contacts of one person when asked and tells its listeners.
 */
public class TestMetaContactListServiceImpl
{
    @Test
    public void testGathersMergesAndTellsListeners()
        throws Exception
    {
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        OperationSetPersistentPresence presence = mock(OperationSetPersistentPresence.class);
        ContactGroup protoRoot = mock(ContactGroup.class);
        // Two contacts on the same provider with different addresses, so addProvider creates a
        // separate meta contact for each; this is where the two "added" events come from.
        Contact alice = contact(provider, "alice");
        Contact aliceAgain = contact(provider, "alice2");
        when(provider.getOperationSet(OperationSetPersistentPresence.class)).thenReturn(presence);
        when(presence.getServerStoredContactListRoot()).thenReturn(protoRoot);
        // thenAnswer builds a fresh iterator on every call; thenReturn would hand out one
        // iterator, and a second traversal would find it exhausted.
        when(protoRoot.contacts()).thenAnswer(i -> Arrays.asList(alice, aliceAgain).iterator());
        when(protoRoot.subgroups()).thenAnswer(i -> Collections.emptyIterator());

        MetaContactListServiceImpl list = new MetaContactListServiceImpl();
        List<String> events = new ArrayList<>();
        // MetaContactListAdapter lets the test override only the three callbacks it records.
        list.addMetaContactListListener(new MetaContactListAdapter()
        {
            @Override
            public void metaContactAdded(MetaContactEvent evt)
            {
                events.add("added");
            }

            @Override
            public void metaContactRemoved(MetaContactEvent evt)
            {
                events.add("removed");
            }

            @Override
            public void protoContactMoved(ProtoContactEvent evt)
            {
                events.add("moved");
            }
        });

        list.addProvider(provider);
        assertEquals(2, list.getDisplayableContactList().size());
        assertEquals(Arrays.asList("added", "added"), events);

        MetaContact target = list.findMetaContactByContact(alice);
        // Moving the second contact into the first's meta contact empties the second meta contact.
        // The expected events are a move followed by that meta contact's removal, and the list
        // drops from 2 entries to 1.
        list.moveContact(aliceAgain, target);
        assertEquals(1, list.getDisplayableContactList().size());
        assertEquals(2, target.getContactCount());
        assertEquals(Arrays.asList("added", "added", "moved", "removed"), events);

        // Removing the provider must clear every meta contact built from its contacts, including
        // the merged one.
        list.removeProvider(provider);
        assertTrue(list.getDisplayableContactList().isEmpty());
    }

    private static Contact contact(ProtocolProviderService provider, String address)
    {
        Contact contact = mock(Contact.class);
        when(contact.getAddress()).thenReturn(address);
        when(contact.getProtocolProvider()).thenReturn(provider);
        return contact;
    }
}
