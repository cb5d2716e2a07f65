/*
 * Unit tests drive ServerStoredContactListJabberImpl against JMockit mocks of the provider, XMPP
 * connection, roster and the looked-up services, so no live XMPP server is needed. The @Before
 * method fills a ServiceMap with the mocked services and installs shared expectation helpers that
 * answer service lookups from that map. It then records the provider-to-connection-to-roster
 * chain, builds the list and calls init with the mocked contact-changes listener. Each test calls
 * one list operation and either checks the returned value or verifies which roster or parent
 * operation-set calls were made. JUnit builds a fresh list for every test, so contacts created in
 * one test never reach another.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import mockit.Expectations;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.event.ServerStoredGroupEvent;
import net.java.dalvinix.communicator.service.protocol.event.ServerStoredGroupListener;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Unit test for ServerStoredContactListJabberImpl.java
 * This class tests add, remove ContactGroup and Contact. It does not test the XMPP mechanism.
 *
 */
@RunWith(JMockit.class)
public final class TestServerStoredContactListJabberImpl {
    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;
    @Mocked
    ProtocolProviderServiceJabberImpl provider;
    /**
     * stubOutClassInitialization stops the class's static initialization code from running when
     * the test loads JabberStatusEnum.
     */
    @Mocked(stubOutClassInitialization=true)
    JabberStatusEnum jabberStatusEnum;
    /**
     * Passed with the user scope to ConfigurationServiceExpectations in init, which ties both
     * scopes to the mocked configuration service.
     */
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;
    @Mocked
    ThreadingServiceImpl threadingService;
    @Mocked
    GlobalDisplayDetailsService globalDisplayDetailsService;
    /**
     * Receives the presence and subscription events that the list fires, so tests verify those
     * calls here; its static initialization is stubbed out as for the status enum.
     */
    @Mocked(stubOutClassInitialization=true)
    OperationSetPersistentPresenceJabberImpl parentOpSet;
    @Mocked
    InfoRetreiver iRetreiver;
    @Mocked
    OperationSetPersistentPresenceJabberImpl.ContactChangesListener contactChangesListener;

    /**
     * Returned by provider.getConnection in init, and it in turn hands out the mocked roster.
     */
    @Mocked
    XMPPConnection con;
    /**
     * Every roster call the list makes lands on this mock, so tests can record results on it or
     * verify calls against it.
     */
    @Mocked
    Roster roster;
    @Mocked
    ChatRoomManager chatRoomManager;
    @Mocked
    ServerStoredGroupListener serverStoredGroupListener;

    /**
     * Rebuilt in init for each test; it starts with an empty root group because the mocked roster
     * holds no entries.
     */
    private ServerStoredContactListJabberImpl serverStoredCL;
    private ServiceMap serviceMap;

    @Before
    public void init() throws InterruptedException {
        // The ServiceMap must be filled before the expectation helpers below are created, because
        // they serve lookups from it.
        initDependencies();

        // Non-strict, so these calls may happen any number of times or not at all; getStatus(1)
        // returns null, so status lookups made while building the list get no status object.
        new NonStrictExpectations() {
            {
                provider.getJabberStatusEnum();
                result = jabberStatusEnum;
                jabberStatusEnum.getStatus(1);
                result = null;
            }
        };

        new UtilActivatorExpectations(serviceMap);

        new ConfigurationServiceExpectations(configurationService, global, user);

        new ProtocolProviderActivatorExpectations(serviceMap);

        new ConfigurationUtilsExpectations(serviceMap);

        new JabberActivatorExpectations(serviceMap);

        // Strict block: each call recorded here must happen at least once during construction or
        // init, or the test fails.
        new Expectations() {
            // Only sleep and interrupt are mocked on Thread
            @Mocked({"sleep", "interrupt"})
            final Thread unused = null;

            {
                // Sleep is mocked and returns at once, so any wait during setup costs no time;
                // anyLong matches every delay.
                Thread.sleep(anyLong);
                // onInstance limits the expectation to the current thread, so its interrupt does
                // nothing and other threads are unaffected.
                onInstance(Thread.currentThread()).interrupt();

                provider.getChatRoomManager();
                result = chatRoomManager;

                provider.getConnection();
                result = con;

                con.getRoster();
                result = roster;
            }
        };

        new ServiceUtilsExpectations(serviceMap);

        // Construction and init are separate steps; the recorded getConnection and getRoster calls
        // must be satisfied across these two calls.
        serverStoredCL = new ServerStoredContactListJabberImpl(parentOpSet, provider, iRetreiver);
        serverStoredCL.init(contactChangesListener);
    }

    private void initDependencies() {
        serviceMap = new ServiceMap();

        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(globalDisplayDetailsService);
    }

    /**
     * The root group exists right after init, even with an empty roster.
     */
    @Test
    public void testgetRootGroup() {
        Assert.assertNotNull(serverStoredCL.getRootGroup());
    }

    /**
     * The list hands back the exact entry that the roster returns for the user id.
     */
    @Test
    public void getRosterEntryExisting(
            @Mocked RosterEntry rosterEntry) {
        new Expectations() {
            {
                roster.getEntry("dummyUser");
                result = rosterEntry;
            }
        };
        RosterEntry re = serverStoredCL.getRosterEntry("dummyUser");
        Assert.assertEquals(re, rosterEntry);
    }

    /**
     * Nothing is recorded for getEntry, so the mocked roster returns null and the list passes that
     * null through; the verification requires exactly one roster lookup.
     */
    @Test
    public void getRosterEntryExisting() {
        RosterEntry re = serverStoredCL.getRosterEntry("dummyUser");
        Assert.assertNull(re);
        new Verifications() {
            {
                roster.getEntry("dummyUser");
                times = 1;
            }
        };
    }

    /**
     * With an empty roster no groups exist, so any name lookup gives null.
     */
    @Test
    public void findContactGroup() {
        ContactGroupJabberImpl g = serverStoredCL.findContactGroup("dummygroups");
        Assert.assertNull(g);
    }

    /**
     * Creating a volatile contact also creates a group to hold it, which fires exactly one
     * groupCreated event to the registered listener.
     */
    @Test
    public void testCreateVolatileContact() {
        serverStoredCL.addGroupListener(serverStoredGroupListener);
        ContactJabberImpl c = serverStoredCL.createVolatileContact("dummyid", "dummy name");
        Assert.assertEquals("dummyid", c.getAddress());
        Assert.assertEquals("dummy name", c.getDisplayName());
        new Verifications() {
            {
                serverStoredGroupListener.groupCreated(
                        (ServerStoredGroupEvent) withInstanceOf(ServerStoredGroupEvent.class));
                times = 1;
            }
        };
    }

    /**
     * The second volatile contact reuses the group made for the first, so groupCreated is still
     * fired only once across two creations; the second contact also triggers a presence change and
     * a subscription event with code 1 on the parent operation set.
     */
    @Test
    public void testCreateMultipleVolatileContact() {
        serverStoredCL.addGroupListener(serverStoredGroupListener);
        ContactJabberImpl c = serverStoredCL.createVolatileContact("dummyid", "dummy name");
        Assert.assertEquals("dummyid", c.getAddress());
        Assert.assertEquals("dummy name", c.getDisplayName());
        ContactJabberImpl anothercontact = serverStoredCL.createVolatileContact("testuser", "test name");
        Assert.assertEquals("testuser", anothercontact.getAddress());
        Assert.assertEquals("test name", anothercontact.getDisplayName());
        new Verifications() {
            {
                serverStoredGroupListener.groupCreated(
                        (ServerStoredGroupEvent) withInstanceOf(ServerStoredGroupEvent.class));
                times = 1;
                parentOpSet.firePresenceStatusChanged((Presence) any);
                parentOpSet.fireSubscriptionEvent(
                        anothercontact, (ContactGroup) any,
                        1);
            }
        };
    }

    @Test
    public void testAddContact(@Mocked AccountID accountID)
            throws OperationFailedException, XMPPException {
        new NonStrictExpectations() {
            {
                provider.getAccountID();
                result = accountID;
                accountID.getUserID();
                result = "dummyId";
                accountID.getService();
                result = "dummyservice.com";
                globalDisplayDetailsService.getGlobalDisplayName();
                result = "dummy of the test";
            }
        };
        ContactGroup cg = serverStoredCL.getRootGroup();
        serverStoredCL.addContact(cg, "dummyuser");
        new Verifications() {
            {
                roster.createEntry(
                        "dummyuser@dummyservice.com",
                        "dummyuser@dummyservice.com",
                        (String[]) any, "dummy of the test", true);
            }
        };
    }

    /**
     * An XMPPException from roster.createEntry must come out of addContact as an
     * OperationFailedException.
     */
    @Test(expected = OperationFailedException.class)
    public void testAddContactConnectionError(
            @Mocked AccountID accountID)
            throws OperationFailedException, XMPPException {
        new NonStrictExpectations() {
            {
                provider.getAccountID();
                result = accountID;
                accountID.getUserID();
                result = "dummyId";
                accountID.getService();
                result = "dummyservice.com";
                globalDisplayDetailsService.getGlobalDisplayName();
                result = "dummy of the test";
                roster.createEntry(
                        anyString,
                        anyString,
                        (String[]) any, anyString, true);
                result = new XMPPException();
            }
        };
        ContactGroup cg = serverStoredCL.getRootGroup();
        serverStoredCL.addContact(cg, "dummyuser");
    }
    /**
     * An unresolved contact is created locally without a roster entry, reports isResolved false,
     * and uses its address as its display name.
     */
    @Test
    public void testCreateUnresolvedContact() {
        ContactGroup cg = serverStoredCL.getRootGroup();
        ContactJabberImpl c = serverStoredCL.createUnresolvedContact(cg, "dummyuser");
        Assert.assertFalse(c.isResolved());
        Assert.assertEquals("dummyuser", c.getAddress());
        Assert.assertEquals("dummyuser", c.getDisplayName());

        // The subscription event with code 1 must name the same contact instance and the group it
        // was created in.
        new Verifications() {
            {
                parentOpSet.firePresenceStatusChanged((Presence) any);
                parentOpSet.fireSubscriptionEvent(c, cg,
                        1);
            }
        };
    }

    /**
     * A contact that holds a source roster entry is removed by passing that same entry to
     * roster.removeEntry.
     */
    @Test
    public void testRemoveContactFromRoster(
            @Mocked ContactJabberImpl contact, @Mocked RosterEntry entry)
            throws OperationFailedException, XMPPException {
        new NonStrictExpectations() {
            {
                contact.getSourceEntry();
                result = entry;
                entry.getUser();
                result = "dummyuser";
            }
        };
        serverStoredCL.removeContact(contact);
        new Verifications() {
            {
                roster.removeEntry(entry);
            }
        };
    }

    /**
     * With no source entry no roster call is expected; instead the parent operation set receives a
     * subscription event with code 2 for the contact.
     */
    @Test
    public void testRemoveContactNotOnRoster(@Mocked ContactJabberImpl contact)
            throws OperationFailedException, XMPPException {
        new NonStrictExpectations() {
            {
                contact.getSourceEntry();
                result = null;
            }
        };
        serverStoredCL.removeContact(contact);
        new Verifications() {
            {
                parentOpSet.fireSubscriptionEvent(contact, (ContactGroup) any,
                        2);
            }
        };
    }

    /**
     * Lookup by id returns the very instance created for that id, not a copy.
     */
    @Test
    public void testFindContactById() {
        ContactGroup cg = serverStoredCL.getRootGroup();
        ContactJabberImpl c = serverStoredCL.createUnresolvedContact(cg, "dummyuser");
        ContactJabberImpl contact = serverStoredCL.findContactById("dummyuser");
        Assert.assertEquals(contact, c);
    }

    /**
     * The loop creates "dummyuser0" to "dummyuser99"; i stops at 99, so "dummyuser100" was never
     * made and its lookup must give null.
     */
    @Test
    public void testFindContactById100() {
        ContactGroup cg = serverStoredCL.getRootGroup();

        for (int i = 0; i < 100; i++) {
            serverStoredCL.createUnresolvedContact(cg, "dummyuser" + i);
        }
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser29"));
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser44"));
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser75"));
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser94"));
        Assert.assertNull(serverStoredCL.findContactById("dummyuser100"));
    }
    /**
     * With a subscription pending, the types both, to, none and from are displayable and only
     * remove is not. Later blocks re-record only getType, so the pending flag recorded in the
     * first block still applies.
     */
    @Test
    public void testIsEntryDisplayableSubscriptionPending(
            @Mocked RosterEntry entry) {
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.both;
                entry.isSubscriptionPending();
                result = true;
            }
        };
        Assert.assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.to;
            }
        };

        Assert.assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.none;
            }
        };

        Assert.assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.from;
            }
        };
        Assert.assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.remove;
            }
        };
        Assert.assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
    }

    /**
     * Without a pending subscription only both and to are displayable; none and from become
     * hidden, unlike the pending case above, and remove stays hidden.
     */
    @Test
    public void testIsEntryDisplayableSubscriptionOK(
            @Mocked RosterEntry entry) {
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.both;
                entry.isSubscriptionPending();
                result = false;
            }
        };
        Assert.assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.to;
            }
        };
        Assert.assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.none;
            }
        };

        Assert.assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.from;
            }
        };
        Assert.assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
        new NonStrictExpectations() {
            {
                entry.getType();
                result = RosterPacket.ItemType.remove;
            }
        };
        Assert.assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
    }

    /**
     * The state text must hold the root group summary with zero subgroups and zero root contacts,
     * the connection flag, and the connection's class name. Both sides are lower-cased, so letter
     * case in the output does not matter.
     */
    @Test
    public void testGetState(@Mocked XMPPConnection xmppConnection) {
        new Expectations() {
            {
                provider.getConnection();
                result = xmppConnection;
                xmppConnection.isConnected();
                result = true;
            }
        };
        String state = serverStoredCL.getState();
        Assert.assertTrue(state.toLowerCase().contains(
                "Root group: ContactListRoot.subGroups=0.rootContacts=0".toLowerCase()));
        Assert.assertTrue(state.toLowerCase().contains(
                "Connected? true".toLowerCase()));
        Assert.assertTrue(state.toLowerCase().contains(
        "org.jivesoftware.smack.XMPPConnection".toLowerCase()));
    }

    /**
     * The chat room address serves as both the user and the name, no groups are passed, and the
     * global display name becomes the nickname.
     */
    @Test
    public void testAddChatRoomToRoster() throws XMPPException {
        new Expectations() {
            {
                globalDisplayDetailsService.getGlobalDisplayName();
                result = "chat name";
            }
        };
        serverStoredCL.addChatRoomToRoster("dummychat");
        new Verifications() {
            {
                roster.createEntry("dummychat", "dummychat", null, "chat name", true);
            }
        };
    }

    /**
     * When the roster already has an entry for the room, createEntry must never be called with any
     * arguments.
     */
    @Test
    public void testAddChatRoomToRosterAlreadyExist(
            @Mocked RosterEntry rosterEntry) throws XMPPException {
        new Expectations() {
            {
                roster.getEntry("dummychat");
                result = rosterEntry;
            }
        };
        serverStoredCL.addChatRoomToRoster("dummychat");
        new Verifications() {
            {
                roster.createEntry(anyString, anyString, (String[]) any, (String) any, anyBoolean);
                times = 0;
            }
        };
    }

    @Ignore
    @Test
    public void testCreateUnresolvedGroup(@Mocked RosterGroup rosterGroup)
            throws OperationFailedException {
        serverStoredCL.addGroupListener(serverStoredGroupListener);
        ContactGroupJabberImpl g = serverStoredCL.createUnresolvedContactGroup("dummyGroup");
        Assert.assertEquals("dummyGroup", g.getGroupName());
        new Verifications() {
            {
                serverStoredGroupListener.groupCreated(
                        (ServerStoredGroupEvent) withInstanceOf(ServerStoredGroupEvent.class));
            }
        };
    }

}
