/*
 * Unit tests drive ServerStoredContactListJabberImpl against JMockit mocks of the Jabber provider,
 * XMPP connection, roster, chat room manager and presence operation set. Before each test, init
 * registers the mocked services in a ServiceMap, records stubs for the provider → connection →
 * roster chain, builds a fresh contact list and calls init with a delay of zero. Each test then
 * records roster behaviour, calls one contact-list method and either asserts the result or
 * verifies the calls made on the roster, chat room manager, parent operation set or group
 * listener. Stubs recorded during setup stay in force, and a test's own recordings take precedence
 * for the same calls.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ServerStoredGroupEvent;
import net.java.dalvinix.communicator.service.protocol.event.ServerStoredGroupListener;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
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
 * Unit test for ServerStoredContactListJabberImpl
 *
 */

@RunWith(JMockit.class)
public final class TestServerStoredContactListJabberImpl
{
    /**
     * Registered in the service map by initDependencies and passed, with global and user, to
     * ConfigurationServiceExpectations.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    @Mocked
    ProtocolProviderServiceJabberImpl provider;

    /**
     * The static initializer of JabberStatusEnum is not run, and this instance is what
     * provider.getJabberStatusEnum returns during setup.
     */
    @Mocked(stubOutClassInitialization = true)
    JabberStatusEnum jabberStatusEnum;

    /**
     * Handed with user to ConfigurationServiceExpectations.record as the two scoped configurations
     * behind configurationService.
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
     * Passed to the constructor as the parent operation set; tests verify the subscription and
     * presence events fired on it, and its static initializer is stubbed out as well.
     */
    @Mocked(stubOutClassInitialization = true)
    OperationSetPersistentPresenceJabberImpl parentOpSet;

    /**
     * Passed unchanged as the third constructor argument.
     */
    @Mocked
    InfoRetreiver iRetreiver;

    /**
     * The listener handed to every init call, both in setup and in tests that re-run init.
     */
    @Mocked
    OperationSetPersistentPresenceJabberImpl.ContactChangesListener contactChangesListener;

    /**
     * Returned by provider.getConnection in setup, so any roster the list reads comes from
     * con.getRoster.
     */
    @Mocked
    XMPPConnection con;

    /**
     * The roster the list under test reads through con; tests stub its entries, presences and
     * lookups.
     */
    @Mocked
    Roster roster;

    /**
     * Returned by provider.getChatRoomManager; the initRoster tests verify the received, left and
     * processed callbacks on it.
     */
    @Mocked
    ChatRoomManager chatRoomManager;

    /**
     * Registered by some tests through addGroupListener to count groupCreated events.
     */
    @Mocked
    ServerStoredGroupListener serverStoredGroupListener;

    /**
     * Rebuilt before every test by init, so no contact or group survives from one test into
     * another.
     */
    private ServerStoredContactListJabberImpl serverStoredCL;

    /**
     * Shared by all the expectation helper classes, which look services up in it.
     */
    private ServiceMap serviceMap;

    /**
     * Order matters: services are registered and all stubs recorded before the constructor runs,
     * then the delay is stubbed, and only then is init called.
     */
    @Before
    public void init() throws InterruptedException
    {
        Hasher.setSalt("1234567890");
        initDependencies();

        // minTimes = 0 makes both stubs optional, so tests that never ask for the status enum do
        // not fail; status 1 maps to null.
        new Expectations()
        {
            {
                provider.getJabberStatusEnum();
                result = jabberStatusEnum;
                minTimes = 0;

                jabberStatusEnum.getStatus(1);
                result = null;
                minTimes = 0;
            }
        };
        // Each helper records its stubs against the same serviceMap, so the activators they stand
        // for hand back the mocks put there by initDependencies.
        new UtilActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations
            .record(configurationService, global, user);
        new ProtocolProviderActivatorExpectations(serviceMap);
        new ConfigurationUtilsExpectations(serviceMap);
        new JabberActivatorExpectations(serviceMap);
        // All three are optional (minTimes = 0); together they make
        // provider.getConnection().getRoster() resolve to the mocked roster.
        new Expectations()
        {{
            provider.getChatRoomManager(); result = chatRoomManager;
                minTimes = 0;
            provider.getConnection(); result = con;
                minTimes = 0;
            con.getRoster(); result = roster;
                minTimes = 0;
        }};
        new ServiceUtilsExpectations(serviceMap);

        // Built only after every stub is recorded, so any lookup made while constructing is
        // answered by the recorded results.
        serverStoredCL = new ServerStoredContactListJabberImpl(parentOpSet,
            provider, iRetreiver);

        // Partially mock the instance so the roster is populated without delay
        new Expectations(serverStoredCL)
        {{
            // Only this method is replaced on the real instance; every other method of
            // serverStoredCL keeps running its real code.
            serverStoredCL.getRosterPopulationDelayMillis();
            result = 0L; minTimes = 0;
        }};
        // Called after the partial mock so the roster population inside init sees a delay of 0 ms.
        serverStoredCL.init(contactChangesListener);
    }

    /**
     * Each mock put here is what the expectation helpers hand out when the code under test asks
     * for that service.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(globalDisplayDetailsService);
    }

    /**
     * A root group exists straight after setup, before any roster entry is processed.
     */
    @Test
    public void testgetRootGroup()
    {
        Assert.assertNotNull(serverStoredCL.getRootGroup());
    }

    /**
     * getRosterEntry passes the id through to roster.getEntry and returns the same RosterEntry
     * object.
     */
    @Test
    public void getRosterEntryExisting(
        final @Mocked RosterEntry rosterEntry)
    {
        new Expectations()
        {{
            roster.getEntry("dummyUser"); result = rosterEntry; 
        }};
        RosterEntry re = serverStoredCL.getRosterEntry("dummyUser");
        Assert.assertEquals(re, rosterEntry);
    }

    /**
     * With an entry count of 0, every stored chat room id is reported as left, and rosterProcessed
     * is still signalled at the end.
     */
    @Test
    public void testInitRosterNoEntries(
        final @Mocked RosterEntry rosterEntry)
    {
        new Expectations()
        {{
            roster.getEntryCount(); result = 0;
            ConfigurationUtils.getAllChatRoomIds(provider);
                result = List.of("chatroom-1", "chatroom-2", "chatroom-3");
        }};
        serverStoredCL.initRoster();
        new Verifications()
        {{
            chatRoomManager.chatRoomLeftFromRoster("chatroom-1");
            chatRoomManager.chatRoomLeftFromRoster("chatroom-2");
            chatRoomManager.chatRoomLeftFromRoster("chatroom-3");
            chatRoomManager.rosterProcessed();
        }};
    }

    /**
     * Of the stored ids chatroom-1, chatroom-2 and chatroom-3, only chatroom-3 is on the roster,
     * so it is reported as received and the other two as left.
     */
    @Test
    public void testInitRosterWithChatroomEntry(
        final @Mocked RosterEntry rosterEntry)
    {
        new Expectations()
        {{
            roster.getEntryCount(); result = 1;
            ConfigurationUtils.getAllChatRoomIds(provider);
                // A mutable ArrayList is returned here rather than the immutable List.of used in
                // the no-entry test.
                result = new ArrayList<>(Arrays.asList("chatroom-1",
                    "chatroom-2", "chatroom-3"));
            roster.getEntries(); result = List.of(rosterEntry);
            rosterEntry.getUser(); result = "chatroom-3";
        }};
        serverStoredCL.initRoster();
        new Verifications()
        {{
            chatRoomManager.chatRoomReceivedFromRoster("chatroom-3");
            chatRoomManager.chatRoomLeftFromRoster("chatroom-1");
            chatRoomManager.chatRoomLeftFromRoster("chatroom-2");
            chatRoomManager.rosterProcessed();
        }};
    }

    /**
     * A roster entry that is not a stored chat room id is treated as a user: the root group finds
     * the existing contact, which is resolved with the entry and announced with subscription event
     * code 4.
     */
    @Test
    public void testInitRosterWithUserEntry(
        final @Mocked RosterEntry rosterEntry,
        final @Mocked ContactJabberImpl contact,
        final @Mocked RootContactGroupJabberImpl rootGroup)
    {
        new Expectations()
        {{
            roster.getEntryCount(); result = 1;
            ConfigurationUtils.getAllChatRoomIds(provider);
                result = List.of("chatroom-1", "chatroom-2");
            roster.getEntries(); result = List.of(rosterEntry);
            rosterEntry.getUser(); result = "test-user";
            rosterEntry.getType(); result = RosterPacket.ItemType.both;
            // rootGroup is a mocked RootContactGroupJabberImpl, so this lookup returns the mocked
            // contact and the verification can match on it.
            rootGroup.findContact("test-user"); result = contact;
        }};
        serverStoredCL.initRoster();
        new Verifications()
        {{
            contact.setResolved(rosterEntry);
            parentOpSet.fireSubscriptionEvent(
                contact, (ContactGroup) any, 4);
            chatRoomManager.chatRoomLeftFromRoster("chatroom-1");
            chatRoomManager.chatRoomLeftFromRoster("chatroom-2");
            chatRoomManager.rosterProcessed();
        }};
    }

    /**
     * init is run three times: the first two must complete without throwing, and the test passes
     * only if the third throws OperationFailedException.
     */
    @Test (expected = OperationFailedException.class)
    public void testExceptionHandlingDuringInitRoster(
        final @Mocked RosterEntry rosterEntry)
    {
        new Expectations()
        {{
            // A JMockit Delegate runs in place of the mocked static call; its parameter list
            // matches getAllChatRoomIds, and it calls cleanup in the middle of init before
            // returning the ids.
            ConfigurationUtils.getAllChatRoomIds(provider); result = new Delegate() {
                List<String> callCleanup(ProtocolProviderService protocolProvider) {
                    serverStoredCL.cleanup();
                    return List.of("chatroom-1", "chatroom-2", "chatroom-3");
                }
            };
        }};

        // Any exception from this first init fails the test, so cleanup during the chat room
        // lookup must not make init throw.
        try {
            serverStoredCL.init(contactChangesListener);
        } catch(Exception e) {
            Assert.fail();
        }

        new Expectations() {{
            ConfigurationUtils.getAllChatRoomIds(provider); result =
                new ArrayList<>(Arrays.asList("chatroom-1", "chatroom-2",
                    "chatroom-3"));
            roster.getEntryCount(); result = 1;
            roster.getEntries(); result = List.of(rosterEntry);
            rosterEntry.getUser(); result = "chatroom-3";
            // chatroom-3 is on the roster, so chatRoomReceivedFromRoster is reached; this delegate
            // calls cleanup and then throws IllegalStateException from inside init.
            chatRoomManager.chatRoomReceivedFromRoster(anyString);
                result = new Delegate() {
                void callCleanup(String u) {
                    serverStoredCL.cleanup();
                    throw new IllegalStateException("Timer already cancelled");
                }
            };
        }};

        // The IllegalStateException raised in the chat room callback must not escape init, or
        // Assert.fail ends the test.
        try {
            serverStoredCL.init(contactChangesListener);
        } catch(Exception e) {
            Assert.fail();
        }

        new Expectations()
        {{
            // This recording replaces the delegate, while the roster stubs from the previous block
            // still apply, so chatroom-3 again reaches the callback, which now throws
            // OperationFailedException.
            chatRoomManager.chatRoomReceivedFromRoster(anyString);
                result = new OperationFailedException(
                    "error", 1);
        }};
        // No try block here: the exception must propagate out of init to satisfy the expected
        // attribute.
        serverStoredCL.init(contactChangesListener);
    }

    @Test
    public void getRosterEntryNotExisting()
    {
        new Expectations()
        {{
            // times = 1 requires exactly one roster lookup, and a null entry must come back as
            // null.
            roster.getEntry("dummyUser"); result = null; times = 1; 
        }};
        RosterEntry re = serverStoredCL.getRosterEntry("dummyUser");
        Assert.assertNull(re);
    }

    // there is nothing in contact list yet so one would expect null when
    // searching for some group
    @Test 
    public void findContactGroup()
    {
        // The name does not match any group under the empty root.
        ContactGroupJabberImpl g = serverStoredCL.findContactGroup("dummygroups");
        Assert.assertNull(g);
    }

   // creating a volatile contact fires a group created event for the
   // volatile contact group
    @Test 
    public void testCreateVolatileContact()
    {
        serverStoredCL.addGroupListener(serverStoredGroupListener);

        ContactJabberImpl c = serverStoredCL.createVolatileContact(
            "dummyid", "dummy name");
        Assert.assertEquals("dummyid", c.getAddress());
        Assert.assertEquals("dummy name", c.getDisplayName());
        new Verifications()
        {{
            // groupCreated is recorded once for the volatile contact group created alongside the
            // contact.
            serverStoredGroupListener.groupCreated(
                withInstanceOf(ServerStoredGroupEvent.class));
            times = 1;
        }};
    }

    /**
     * A second volatile contact reuses the group made for the first, so groupCreated still fires
     * once in total; the second contact also gets its roster presences forwarded and subscription
     * event code 1.
     */
    @Test
    public void testCreateMultipleVolatileContact(
            final @Mocked Presence presence)
    {
        new Expectations()
        {{
            roster.getPresences("testuser");
            // An iterator can be consumed only once, so it is built per call to getPresences;
            // minTimes = 1 requires the list to query presences for testuser.
            result = Collections.singletonList(presence).iterator();
            minTimes = 1;
        }};

        serverStoredCL.addGroupListener(serverStoredGroupListener);

        ContactJabberImpl c = serverStoredCL.createVolatileContact(
            "dummyid", "dummy name");
        Assert.assertEquals("dummyid", c.getAddress());
        Assert.assertEquals("dummy name", c.getDisplayName());
        ContactJabberImpl anothercontact
            = serverStoredCL.createVolatileContact("testuser", "test name");
        Assert.assertEquals("testuser", anothercontact.getAddress());
        Assert.assertEquals("test name", anothercontact.getDisplayName());
        new Verifications()
        {{
            serverStoredGroupListener.groupCreated(
                withInstanceOf(ServerStoredGroupEvent.class));
            times = 1;

            parentOpSet.firePresenceStatusChanged(presence);
            parentOpSet.fireSubscriptionEvent(anothercontact,
                (ContactGroup) any, 1);
        }};
    }

    @Test
    public void testAddContact(
        final @Mocked AccountID accountID)
        throws OperationFailedException, XMPPException
    {
        new Expectations()
        {{
            // The account's service, dummyservice.com, supplies the domain that is appended to the
            // bare id given to addContact.
            provider.getAccountID(); result = accountID;
            accountID.getUserID(); result = "dummyId";
            accountID.getService(); result = "dummyservice.com";
            globalDisplayDetailsService.getGlobalDisplayName();
                result = "dummy of the test";
        }};

        ContactGroup cg = serverStoredCL.getRootGroup();
        serverStoredCL.addContact(cg, "dummyuser");

        new Verifications()
        {{
            roster.createEntry("dummyuser@dummyservice.com",
                "dummyuser@dummyservice.com", (String[]) any,
                "dummy of the test", true);
        }};
    }

    /**
     * An XMPPException from roster.createEntry must reach the caller of addContact as an
     * OperationFailedException.
     */
    @Test (expected = OperationFailedException.class)
    public void testAddContactConnectionError(
        final @Mocked AccountID accountID)
        throws OperationFailedException, XMPPException
    {
        new Expectations()
        {{
            provider.getAccountID(); result = accountID;
            accountID.getUserID(); result = "dummyId";
            accountID.getService(); result = "dummyservice.com";
            globalDisplayDetailsService.getGlobalDisplayName();
                result = "dummy of the test";
            roster.createEntry(anyString, anyString, (String[]) any,
                anyString, true)
                ; result = new XMPPException();
        }};

        ContactGroup cg = serverStoredCL.getRootGroup();
        serverStoredCL.addContact(cg, "dummyuser");
    }

    /**
     * An unresolved contact uses its address as its display name, starts unresolved, has its
     * roster presences fired, and is announced in the given group with event code 1.
     */
    @Test 
    public void testCreateUnresolvedContact(
        final @Mocked Presence presence
        )
    {
        new Expectations()
        {{
            roster.getPresences("dummyuser");
            result = Collections.singletonList(presence).iterator();
            minTimes = 1;
        }};

        ContactGroup cg = serverStoredCL.getRootGroup();
        ContactJabberImpl c = serverStoredCL.createUnresolvedContact(cg,
            "dummyuser");
        Assert.assertFalse(c.isResolved());
        Assert.assertEquals("dummyuser", c.getAddress());
        Assert.assertEquals("dummyuser", c.getDisplayName());
        new Verifications()
        {{
            parentOpSet.firePresenceStatusChanged(presence);
            // c and cg are effectively final locals captured by the anonymous Verifications block,
            // so the event must carry exactly these instances.
            parentOpSet.fireSubscriptionEvent(c, cg, 1);
        }};
    }

    /**
     * When the contact has a source roster entry, removeContact removes that same entry from the
     * roster.
     */
    @Test
    public void testRemoveContactFromRoster(
        final @Mocked ContactJabberImpl contact,
        final @Mocked RosterEntry entry)
            throws OperationFailedException, XMPPException
    {
        new Expectations()
        {{
            contact.getSourceEntry();
            result = entry;
        }};

        serverStoredCL.removeContact(contact);
        new Verifications()
        {{
            roster.removeEntry(entry);
        }};
    }

    /**
     * With no source entry, removeContact reports the removal through subscription event code 2 on
     * the parent operation set.
     */
    @Test
    public void testRemoveContactNotOnRoster(
        final @Mocked ContactJabberImpl contact)
            throws OperationFailedException
    {
        new Expectations()
        {{
            contact.getSourceEntry();
            result = null;
        }};

        serverStoredCL.removeContact(contact);
        new Verifications()
        {{
            parentOpSet.fireSubscriptionEvent(contact,
                (ContactGroup) any, 2);
        }};
    }

    @Test
    public void testFindContactById()
    {
        ContactGroup cg = serverStoredCL.getRootGroup();
        ContactJabberImpl c = serverStoredCL.createUnresolvedContact(cg, "dummyuser");
        // Lookup by address must return the same instance that createUnresolvedContact returned.
        ContactJabberImpl contact = serverStoredCL.findContactById("dummyuser");
        Assert.assertEquals(contact, c);
    }

    @Test
    public void testFindContactById100()
    {
        ContactGroup cg = serverStoredCL.getRootGroup();
        // Creates dummyuser0 to dummyuser99; dummyuser100 is never created, so the last lookup
        // must return null.
        for(int i = 0; i < 100; i++)
        {
            serverStoredCL.createUnresolvedContact(cg, "dummyuser" + i);
        }
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser29"));
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser44"));
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser75"));
        Assert.assertNotNull(serverStoredCL.findContactById("dummyuser94"));
        Assert.assertNull(serverStoredCL.findContactById("dummyuser100"));
    }

   /**
    * With a subscription pending, the types both, to, none and from are all displayable and only
    * remove is not; later blocks re-record getType alone, so isSubscriptionPending stays true.
    */
   @Test
   public void testIsEntryDisplayableSubscriptionPending(
       final @Mocked RosterEntry entry)
   {
       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.both;
           entry.isSubscriptionPending();
           result = true;
       }};
       boolean isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertTrue(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.to;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertTrue(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.none;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertTrue(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.from;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertTrue(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.remove;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertFalse(isdisplayable);
   }

   /**
    * With no subscription pending, only both and to are displayable; none, from and remove are
    * not.
    */
   @Test
   public void testIsEntryDisplayableSubscriptionOK(
       final @Mocked RosterEntry entry)
   {
       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.both;
           entry.isSubscriptionPending();
           result = false;
       }};
       boolean isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertTrue(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.to;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertTrue(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.none;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertFalse(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.from;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertFalse(isdisplayable);

       new Expectations()
       {{
           entry.getType();
           result = RosterPacket.ItemType.remove;
       }};
       isdisplayable = ServerStoredContactListJabberImpl.isEntryDisplayable(entry);
       Assert.assertFalse(isdisplayable);
   }

    @Test
    public void testGetState(
       final @Mocked XMPPConnection xmppConnection)
   {
       new Expectations()
       {{
           // This stub takes precedence over the con stub from setup, so getState reports this
           // connection.
           provider.getConnection();
            result = xmppConnection;
           xmppConnection.isConnected();
            result = true;
       }};

       String state = serverStoredCL.getState();
       // Both sides are lower-cased, so these checks ignore case; the root group line reports zero
       // subgroups and zero root contacts for the empty list.
       Assert.assertTrue(state.toLowerCase().contains(
           "Root group: ContactListRoot.subGroups=0.rootContacts=0".toLowerCase()));
       Assert.assertTrue(
           state.toLowerCase().contains("Connected? true".toLowerCase()));
       Assert.assertTrue(
           state.toLowerCase().contains(
           "org.jivesoftware.smack.XMPPConnection".toLowerCase()));
   }

   // test chat room creation for roster
    @Test
    public void testAddChatRoomToRoster()
        throws XMPPException
    {
        // With no existing entry, a roster entry is created using the chat id as both user and
        // name, null groups, and the global display name.
        new Expectations()
        {{
            roster.getEntry("dummychat");
            result = null;
            globalDisplayDetailsService.getGlobalDisplayName();
                result = "chat name";
        }};

        serverStoredCL.addChatRoomToRoster("dummychat");
        new Verifications()
        {{
            roster.createEntry("dummychat",
                "dummychat", null, "chat name", true);
        }};
    }

    @Test
    public void testAddChatRoomToRosterAlreadyExist(
        final @Mocked RosterEntry rosterEntry)
        throws XMPPException
    {
        // When the roster already has an entry for the id, createEntry must not be called at all
        // (times = 0).
        new Expectations()
        {{
            roster.getEntry("dummychat");
            result = rosterEntry;
        }};

        serverStoredCL.addChatRoomToRoster("dummychat");
        new Verifications()
        {{
            roster.createEntry(anyString, anyString, (String[]) any, (String) any, anyBoolean);
            times = 0;
        }};
    }

    /**
     * init must fire every presence of every roster entry: two for alice and one for bob, three
     * events in total.
     */
    @Test
    public void testAllRosterPresencesProcessed(
        final @Mocked RosterEntry contactAlice,
        final @Mocked RosterEntry contactBob,
        final @Mocked Presence presence1,
        final @Mocked Presence presence2,
        final @Mocked Presence presence3)
    {
        // A HashSet gives no iteration order, and the unordered verification below does not depend
        // on one.
        final Set<RosterEntry> entries = new HashSet<>(
            Arrays.asList(contactAlice, contactBob));

        new Expectations()
        {{
            contactAlice.getUser();
            result = "alice@im.domain.com";

            contactAlice.getType();
            result = RosterPacket.ItemType.both;

            contactBob.getUser();
            result = "bob@im.domain.com";

            contactBob.getType();
            result = RosterPacket.ItemType.both;

            roster.getEntries();
            result = entries;

            roster.getEntryCount();
            result = 2;

            // Each getPresences stub returns a fresh iterator for that user's presences.
            roster.getPresences("alice@im.domain.com");
            result = Arrays.asList(presence1, presence2).iterator();

            roster.getPresences("bob@im.domain.com");
            result = Collections.singletonList(presence3).iterator();
        }};

        serverStoredCL.init(contactChangesListener);

        new Verifications()
        {{
            parentOpSet.firePresenceStatusChanged(presence1);
            parentOpSet.firePresenceStatusChanged(presence2);
            parentOpSet.firePresenceStatusChanged(presence3);
        }};
    }

   @Ignore
   @Test
   public void testCreateUnresolvedGroup(
       final @Mocked RosterGroup rosterGroup)
   {
       serverStoredCL.addGroupListener(serverStoredGroupListener);

       ContactGroupJabberImpl g = serverStoredCL
           .createUnresolvedContactGroup("dummyGroup");
       Assert.assertEquals("dummyGroup", g.getGroupName());
       new Verifications()
       {{
           serverStoredGroupListener.groupCreated(
               withInstanceOf(ServerStoredGroupEvent.class));
       }};
   }
}
