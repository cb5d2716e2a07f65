/*
 * Unit tests, run with JMockit, for the Jabber server-stored contact list. Before each test,
 * `init()` registers mocked services in a `ServiceMap` and records optional stubs for the
 * provider, account, connection and roster. It then builds a real
 * `ServerStoredContactListJabberImpl`, with only its roster population delay replaced, and calls
 * `init` with a mocked listener. Each test records its own roster or service results, calls one or
 * a few list methods, and checks the results or verifies calls on the roster, the chat room
 * manager, the parent operation set or the group listener. The last test tracks the image
 * retriever thread by name across calls to `addContactForImageUpdate`, `cleanup` and `init`.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import org.jitsi.impl.unittest.UnitTestUtils;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public final class TestServerStoredContactListJabberImpl
{
    /**
     * Registered in the service map and passed, together with the two scoped mocks below, to
     * `ConfigurationServiceExpectations.record`.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    @Mocked
    ProtocolProviderServiceJabberImpl provider;

    /**
     * Class initialization is stubbed so the enum's static setup code does not run; the instance
     * is only handed out through `provider.getJabberStatusEnum()`.
     */
    @Mocked(stubOutClassInitialization = true)
    JabberStatusEnum jabberStatusEnum;

    /**
     * The global configuration scope, given to `ConfigurationServiceExpectations.record` before
     * the user scope.
     */
    @Mocked
    ScopedConfigurationService global;

    /**
     * The user configuration scope, given as the third argument to
     * `ConfigurationServiceExpectations.record`.
     */
    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ThreadingServiceImpl threadingService;

    @Mocked
    GlobalDisplayDetailsService globalDisplayDetailsService;

    /**
     * Receives the presence and subscription events that many tests verify; its class
     * initialization is stubbed like the enum above.
     */
    @Mocked(stubOutClassInitialization = true)
    OperationSetPersistentPresenceJabberImpl parentOpSet;

    /**
     * Passed straight to the contact list constructor.
     */
    @Mocked
    InfoRetreiver iRetreiver;

    /**
     * Handed to every `init` call, both in setup and in tests that call `init` again.
     */
    @Mocked
    OperationSetPersistentPresenceJabberImpl.ContactChangesListener
        contactChangesListener;

    /**
     * Returned by `provider.getConnection()`, so roster lookups by the list reach the mocked
     * roster below.
     */
    @Mocked
    XMPPConnection con;

    /**
     * Main source of entries, presences and entry creation or removal seen by the list under test.
     */
    @Mocked
    Roster roster;

    /**
     * Returned by `provider.getChatRoomManager()`; the `initRoster` tests verify which chat room
     * ids it is told were received or left.
     */
    @Mocked
    ChatRoomManager chatRoomManager;

    /**
     * Registered through `addGroupListener` only by the tests that count `groupCreated` calls.
     */
    @Mocked
    ServerStoredGroupListener serverStoredGroupListener;

    /**
     * Its `toString` is stubbed to `ACCOUNT_NAME`, and its user id and service are stubbed to
     * fixed values.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    /**
     * Also part of the image retriever thread name checked in `testImageRetrieverThread`, because
     * `accountID.toString()` returns it.
     */
    private static final String ACCOUNT_NAME = "jabberaccount";

    /**
     * Rebuilt for every test in `init()`, so no contacts or groups carry over between tests.
     */
    private ServerStoredContactListJabberImpl serverStoredCL;

    /**
     * Filled by `initDependencies`; the expectation helper classes look services up in it.
     */
    private ServiceMap serviceMap;

    @Before
    public void init()
        throws InterruptedException
    {
        // A fixed salt is set before any dependency or contact list code runs.
        Hasher.setSalt("1234567890");

        // Must run before the expectation helpers below, which are all constructed with
        // `serviceMap`.
        initDependencies();

        new Expectations() {{
                // With minTimes = 0 every stub in this block is optional, so tests that never
                // reach these calls still pass.
                provider.getJabberStatusEnum();
                result = jabberStatusEnum;
                minTimes = 0;

                // Status lookups for 1 yield null.
                jabberStatusEnum.getStatus(1);
                result = null;
                minTimes = 0;

                provider.getAccountID();
                result = accountID;
                minTimes = 0;

                // Makes every account string, including the image thread name, use `ACCOUNT_NAME`.
                accountID.toString();
                result = ACCOUNT_NAME;
                minTimes = 0;

                accountID.getUserID();
                result = "dummyId";
                minTimes = 0;

                accountID.getService();
                result = "dummyservice.com";
                minTimes = 0;
        }};

        // UtilActivatorImpl.getConfigurationService()
        new UtilActivatorExpectations(serviceMap);

        // ConfigurationManager
        ConfigurationServiceExpectations.record(
            configurationService,
            global,
            user);

        // ProtocolProviderActivator.getResourceService()
        new ProtocolProviderActivatorExpectations(serviceMap);

        // ConfigurationUtils
        new ConfigurationUtilsExpectations(serviceMap);

        // JabberActivator.getConfigurationService
        // JabberActivator.getGlobalDisplayDetailsService()
        // JabberActivator.getProtocolProviderFactory()
        new JabberActivatorExpectations(serviceMap);

        // ChatRoomManager
        new Expectations() {{
                // Chains provider to chat room manager, and provider to connection to roster, so
                // all roster traffic ends at the shared `roster` mock.
                provider.getChatRoomManager();
                result = chatRoomManager;
                minTimes = 0;

                provider.getConnection();
                result = con;
                minTimes = 0;

                con.getRoster();
                result = roster;
                minTimes = 0;
        }};

        // ServiceUtils.getService(
        // JabberActivator.getBundleContext(),
        // InfoRetreiver.class)
        new ServiceUtilsExpectations(serviceMap);

        // Built only after every stub above is recorded, so any provider or service calls it makes
        // during construction hit them.
        serverStoredCL = new ServerStoredContactListJabberImpl(
            parentOpSet, provider, iRetreiver);

        // getRosterPopulationDelayMillis() always set to zero to avoid waiting
        new Expectations(serverStoredCL) {{
                // Passing the real instance to Expectations mocks it partially: only this method
                // is replaced, and the list's other methods run their real code.
                serverStoredCL.getRosterPopulationDelayMillis();
                result = 0L;
                minTimes = 0;
        }};

        // Every test starts from an initialised list; tests that call `init` again exercise
        // re-initialisation.
        serverStoredCL.init(contactChangesListener);
    }

    /**
     * Creates a fresh map per test and registers the four service mocks that the expectation
     * helpers resolve.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(globalDisplayDetailsService);
    }

    @Test
    public void testgetRootGroup()
    {
        // The root group exists as soon as `init` has run, before any roster entries are
        // processed.
        assertNotNull(serverStoredCL.getRootGroup());
    }

    /**
     * The entry found by the roster is returned as-is by `getRosterEntry`.
     */
    @Test
    public void getRosterEntryExisting(@Mocked RosterEntry rosterEntry)
    {
        new Expectations() {{
                roster.getEntry("dummyUser");
                result = rosterEntry;
        }};

        RosterEntry re = serverStoredCL.getRosterEntry("dummyUser");
        assertEquals(re, rosterEntry);
    }

    /**
     * With no roster entries, each of the three stored chat room ids is reported as left, followed
     * by `rosterProcessed`.
     */
    @Test
    public void testInitRosterNoEntries(@Mocked RosterEntry rosterEntry)
    {
        new Expectations() {{
                roster.getEntryCount();
                result = 0;

                // The stored chat room ids come from this static `ConfigurationUtils` call,
                // recorded here per test.
                ConfigurationUtils.getAllChatRoomIds(provider);
                result = List.of("chatroom-1", "chatroom-2", "chatroom-3");
        }};

        serverStoredCL.initRoster();

        new Verifications() {{
                chatRoomManager.chatRoomLeftFromRoster("chatroom-1");
                chatRoomManager.chatRoomLeftFromRoster("chatroom-2");
                chatRoomManager.chatRoomLeftFromRoster("chatroom-3");
                chatRoomManager.rosterProcessed();
        }};
    }

    /**
     * A single roster entry whose user is "chatroom-3" is treated as a chat room: it is reported
     * as received, and only the two unmatched stored ids are reported as left.
     */
    @Test
    public void testInitRosterWithChatroomEntry(
        @Mocked RosterEntry rosterEntry)
    {
        new Expectations() {{
                roster.getEntryCount();
                result = 1;

                ConfigurationUtils.getAllChatRoomIds(provider);
                result = new ArrayList<>(Arrays.asList(
                    "chatroom-1", "chatroom-2", "chatroom-3"));

                roster.getEntries();
                result = List.of(rosterEntry);

                rosterEntry.getUser();
                result = "chatroom-3";
        }};

        serverStoredCL.initRoster();

        new Verifications() {{
                chatRoomManager.chatRoomReceivedFromRoster("chatroom-3");
                chatRoomManager.chatRoomLeftFromRoster("chatroom-1");
                chatRoomManager.chatRoomLeftFromRoster("chatroom-2");
                chatRoomManager.rosterProcessed();
        }};
    }

    /**
     * A roster entry of type both whose user is already in the root group resolves that contact
     * with the entry and fires subscription event 4; both stored chat rooms are still reported as
     * left.
     */
    @Test
    public void testInitRosterWithUserEntry(
        @Mocked RosterEntry rosterEntry,
        @Mocked ContactJabberImpl contact,
        @Mocked RootContactGroupJabberImpl rootGroup)
    {
        new Expectations() {{
                roster.getEntryCount();
                result = 1;

                ConfigurationUtils.getAllChatRoomIds(provider);
                result = List.of("chatroom-1", "chatroom-2");

                roster.getEntries();
                result = List.of(rosterEntry);

                rosterEntry.getUser();
                result = "test-user";

                rosterEntry.getType();
                result = RosterPacket.ItemType.both;

                // Because every `RootContactGroupJabberImpl` instance is mocked, the list's own
                // root group returns this contact for "test-user".
                rootGroup.findContact("test-user");
                result = contact;
        }};

        serverStoredCL.initRoster();

        new Verifications() {{
                contact.setResolved(rosterEntry);
                parentOpSet.fireSubscriptionEvent(contact, (ContactGroup) any,
                    4);
                chatRoomManager.chatRoomLeftFromRoster("chatroom-1");
                chatRoomManager.chatRoomLeftFromRoster("chatroom-2");
                chatRoomManager.rosterProcessed();
        }};
    }

    /**
     * Three `init` rounds run in sequence: `cleanup` inside the chat room id lookup, then
     * `cleanup` plus an `IllegalStateException` inside `chatRoomReceivedFromRoster`, then an
     * `OperationFailedException` from that call. `fail()` throws an `AssertionError`, which the
     * catch (Exception) blocks do not catch, so a throw in the first two rounds fails the test
     * instead of matching the expected exception.
     */
    @Test(expected = OperationFailedException.class)
    public void testExceptionHandlingDuringInitRoster(
        @Mocked RosterEntry rosterEntry)
    {
        // This test is presented in the scenario of threadsafe exception
        // handling in case of cleanup() during initRoster().
        // NOTE: It is NOT testing the ability of the cleanup() to stop loops
        //   in initRoster()

        String[] chatRoomsUsed = new String[]{"chatroom-1", "chatroom-2",
            "chatroom-3"};

        // Round one: the list is cleaned up while its roster pass is fetching chat room ids.
        new Expectations() {{
                // cleanup() is called from within getAllChatRoomIds(), i.e.
                // while initRoster() is running, to check that init() still
                // does not throw an error.
                ConfigurationUtils.getAllChatRoomIds(provider);
                // JMockit calls the single method of a Delegate with the mocked call's arguments
                // and uses its return value; the method name is free.
                result = new Delegate() {
                    List<String> callCleanup(
                        ProtocolProviderService protocolProvider)
                    {
                        serverStoredCL.cleanup();

                        // The ids are still returned after `cleanup`, so `init` goes on with the
                        // rest of its work on a list that has just been cleaned up.
                        return List.of(chatRoomsUsed);
                    }
                };
        }};

        try
        {
            serverStoredCL.init(contactChangesListener);
        }
        catch (Exception e)
        {
            fail();
        }

        // Round two: one entry matching "chatroom-3" makes the list call
        // `chatRoomReceivedFromRoster`, where the delegate cleans up and then throws.
        new Expectations() {{
                ConfigurationUtils.getAllChatRoomIds(provider);
                result = new ArrayList<>(Arrays.asList(chatRoomsUsed));

                roster.getEntryCount();
                result = 1;

                roster.getEntries();
                result = List.of(rosterEntry);

                rosterEntry.getUser();
                result = "chatroom-3";

                // The anyString matcher applies this delegate to any room id.
                chatRoomManager.chatRoomReceivedFromRoster(anyString);
                result = new Delegate()
                {
                    void callCleanup(String userID)
                    {
                        serverStoredCL.cleanup();
                        throw new IllegalStateException(
                            "Timer already cancelled");
                    }
                };
        }};

        try
        {
            serverStoredCL.init(contactChangesListener);
        }
        catch (Exception e)
        {
            fail();
        }

        // Round three: a Throwable recorded as a result is thrown by the mocked call, and this one
        // must escape `init`, unlike the `IllegalStateException` of round two.
        new Expectations() {{
                chatRoomManager.chatRoomReceivedFromRoster(anyString);
                result = new OperationFailedException("error", 1);
        }};

        // We expect the OperationFailedException to be thrown
        serverStoredCL.init(contactChangesListener);
    }

    /**
     * times = 1 requires exactly one roster lookup, and the null it returns is passed back
     * unchanged.
     */
    @Test
    public void getRosterEntryNotExisting()
    {
        new Expectations() {{
                roster.getEntry("dummyUser");
                result = null;
                times = 1;
        }};

        RosterEntry re = serverStoredCL.getRosterEntry("dummyUser");
        assertNull(re);
    }

    @Test
    public void findContactGroup()
    {
        // A freshly initialised list has no group with this name, so the lookup yields null.
        ContactGroupJabberImpl g = serverStoredCL
            .findContactGroup("dummygroups");
        assertNull(g);
    }

    /**
     * The volatile contact keeps the given address and display name, and creating it fires exactly
     * one `groupCreated`.
     */
    @Test
    public void testCreateVolatileContact()
    {
        serverStoredCL.addGroupListener(serverStoredGroupListener);

        ContactJabberImpl c
            = serverStoredCL.createVolatileContact("dummyid", "dummy name");
        assertEquals("dummyid", c.getAddress());
        assertEquals("dummy name", c.getDisplayName());

        new Verifications() {{
                serverStoredGroupListener.groupCreated(withInstanceOf(
                    ServerStoredGroupEvent.class));
                times = 1;
        }};
    }

    /**
     * Two volatile contacts still produce only one `groupCreated`, so the second contact reuses
     * the group made for the first.
     */
    @Test
    public void testCreateMultipleVolatileContact(@Mocked Presence presence)
    {
        new Expectations() {{
                roster.getPresences("testuser");
                // An iterator can be consumed only once; minTimes = 1 requires that the presences
                // of "testuser" are fetched at least once.
                result = Collections.singletonList(presence).iterator();
                minTimes = 1;
        }};

        serverStoredCL.addGroupListener(serverStoredGroupListener);

        ContactJabberImpl c
            = serverStoredCL.createVolatileContact("dummyid", "dummy name");
        assertEquals("dummyid", c.getAddress());
        assertEquals("dummy name", c.getDisplayName());

        ContactJabberImpl anothercontact
            = serverStoredCL.createVolatileContact("testuser", "test name");
        assertEquals("testuser", anothercontact.getAddress());
        assertEquals("test name", anothercontact.getDisplayName());

        new Verifications() {{
                serverStoredGroupListener.groupCreated(withInstanceOf(
                    ServerStoredGroupEvent.class));
                times = 1;
                // The presence found for the second contact is forwarded to the parent operation
                // set, along with subscription event 1 for that contact.
                parentOpSet.firePresenceStatusChanged(presence);
                parentOpSet.fireSubscriptionEvent(anothercontact,
                    (ContactGroup)any, 1);
        }};
    }

    /**
     * The roster entry gets the full address as its first two arguments and the global display
     * name as its fourth.
     */
    @Test
    public void testAddContact()
        throws OperationFailedException, XMPPException
    {
        new Expectations() {{
                globalDisplayDetailsService.getGlobalDisplayName();
                result = "dummy of the test";
        }};

        ContactGroup cg = serverStoredCL.getRootGroup();
        serverStoredCL.addContact(cg, "dummyuser");

        new Verifications() {{
                roster.createEntry("dummyuser@dummyservice.com",
                    "dummyuser@dummyservice.com", (String[]) any,
                    "dummy of the test", true);
        }};
    }

    /**
     * An `XMPPException` from `createEntry` must reach the caller as an
     * `OperationFailedException`.
     */
    @Test(expected = OperationFailedException.class)
    public void testAddContactConnectionError()
        throws OperationFailedException, XMPPException
    {
        new Expectations() {{
                globalDisplayDetailsService.getGlobalDisplayName();
                result = "dummy of the test";

                roster.createEntry(anyString, anyString, (String[]) any,
                    anyString, true);
                result = new XMPPException();
        }};

        ContactGroup cg = serverStoredCL.getRootGroup();
        serverStoredCL.addContact(cg, "dummyuser");
    }

    /**
     * An unresolved contact uses its address as its display name, forwards the presences found for
     * that address, and fires subscription event 1 with the group it was created in.
     */
    @Test
    public void testCreateUnresolvedContact(@Mocked Presence presence)
    {
        new Expectations() {{
                roster.getPresences("dummyuser");
                result = Collections.singletonList(presence).iterator();
                minTimes = 1;
        }};

        ContactGroup cg = serverStoredCL.getRootGroup();
        ContactJabberImpl c = serverStoredCL.createUnresolvedContact(cg,
            "dummyuser");

        assertFalse(c.isResolved());
        assertEquals("dummyuser", c.getAddress());
        assertEquals("dummyuser", c.getDisplayName());

        new Verifications() {{
                parentOpSet.firePresenceStatusChanged(presence);
                parentOpSet.fireSubscriptionEvent(c, cg, 1);
        }};
    }

    /**
     * A contact that has a source roster entry is removed by removing that entry from the roster.
     */
    @Test
    public void testRemoveContactFromRoster(@Mocked ContactJabberImpl contact,
                                            @Mocked RosterEntry entry)
        throws OperationFailedException, XMPPException
    {
        new Expectations() {{
                contact.getSourceEntry();
                result = entry;
        }};

        serverStoredCL.removeContact(contact);

        new Verifications() {{
                roster.removeEntry(entry);
        }};
    }

    /**
     * A contact with no source entry still produces subscription event 2 for that contact.
     */
    @Test
    public void testRemoveContactNotOnRoster(@Mocked ContactJabberImpl contact)
        throws OperationFailedException
    {
        new Expectations() {{
                contact.getSourceEntry();
                result = null;
        }};

        serverStoredCL.removeContact(contact);

        new Verifications() {{
                parentOpSet.fireSubscriptionEvent(contact, (ContactGroup)any,
                    2);
        }};
    }

    @Test
    public void testFindContactById()
    {
        ContactGroup cg = serverStoredCL.getRootGroup();
        ContactJabberImpl c = serverStoredCL.createUnresolvedContact(cg,
            "dummyuser");
        // Lookup by address returns the very instance that `createUnresolvedContact` made.
        ContactJabberImpl contact = serverStoredCL.findContactById("dummyuser");
        assertEquals(contact, c);
    }

    @Test
    public void testFindContactById100()
    {
        ContactGroup cg = serverStoredCL.getRootGroup();

        // Creates "dummyuser0" through "dummyuser99"; "dummyuser100" is never created, so its
        // lookup must return null.
        for (int i = 0; i < 100; i++)
        {
            serverStoredCL.createUnresolvedContact(cg, "dummyuser" + i);
        }

        assertNotNull(serverStoredCL.findContactById("dummyuser29"));
        assertNotNull(serverStoredCL.findContactById("dummyuser44"));
        assertNotNull(serverStoredCL.findContactById("dummyuser75"));
        assertNotNull(serverStoredCL.findContactById("dummyuser94"));
        assertNull(serverStoredCL.findContactById("dummyuser100"));
    }

    /**
     * When a subscription is pending, every item type except remove is displayable.
     */
    @Test
    public void testIsEntryDisplayableSubscriptionPending(
        @Mocked RosterEntry entry)
    {
        // `isSubscriptionPending` is recorded only in this block; the later blocks re-record just
        // `getType`.
        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.both;
                entry.isSubscriptionPending();
                result = true;
        }};

        assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.to;
        }};

        assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.none;
        }};

        assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.from;
        }};

        assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.remove;
        }};

        assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
    }

    /**
     * With no pending subscription, only the types both and to are displayable.
     */
    @Test
    public void testIsEntryDisplayableSubscriptionOK(
        @Mocked RosterEntry entry)
    {
        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.both;
                entry.isSubscriptionPending();
                result = false;
        }};

        assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.to;
        }};

        assertTrue(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.none;
        }};

        assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.from;
        }};

        assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));

        new Expectations() {{
                entry.getType();
                result = RosterPacket.ItemType.remove;
        }};

        assertFalse(ServerStoredContactListJabberImpl.isEntryDisplayable(entry));
    }

    /**
     * The state text is compared in lower case and must include the root group summary, the
     * connection flag and the connection's class name.
     */
    @Test
    public void testGetState(@Mocked XMPPConnection xmppConnection)
    {
        new Expectations() {{
                provider.getConnection();
                result = xmppConnection;

                xmppConnection.isConnected();
                result = true;
        }};

        String state = serverStoredCL.getState();

        assertTrue(state.toLowerCase().contains(("Root group: " +
            "ContactListRoot.subGroups=0.rootContacts=0").toLowerCase()));
        assertTrue(state.toLowerCase()
            .contains("Connected? true".toLowerCase()));
        assertTrue(state.toLowerCase()
            .contains("org.jivesoftware.smack.XMPPConnection".toLowerCase()));
    }

    /**
     * When the roster has no entry for the room, one is created with the room id as its first two
     * arguments, null groups and the global display name.
     */
    @Test
    public void testAddChatRoomToRoster() throws XMPPException
    {
        new Expectations() {{
                roster.getEntry("dummychat");
                result = null;

                globalDisplayDetailsService.getGlobalDisplayName();
                result = "chat name";
        }};

        serverStoredCL.addChatRoomToRoster("dummychat");

        new Verifications() {{
                roster.createEntry("dummychat", "dummychat", null, "chat name",
                    true);
        }};
    }

    /**
     * An existing roster entry means `createEntry` must never be called (times = 0).
     */
    @Test
    public void testAddChatRoomToRosterAlreadyExist(
        @Mocked RosterEntry rosterEntry) throws XMPPException
    {
        new Expectations() {{
                roster.getEntry("dummychat");
                result = rosterEntry;
        }};

        serverStoredCL.addChatRoomToRoster("dummychat");

        new Verifications() {{
                roster.createEntry(anyString, anyString, (String[]) any, (String) any, anyBoolean);
                times = 0;
        }};
    }

    /**
     * Running `init` again over two entries of type both must forward every presence of each
     * entry's user.
     */
    @Test
    public void testAllRosterPresencesProcessed(
        @Mocked RosterEntry contactAlice,
        @Mocked RosterEntry contactBob,
        @Mocked Presence presence1,
        @Mocked Presence presence2,
        @Mocked Presence presence3)
    {
        // A HashSet gives no fixed iteration order, and the plain Verifications below do not check
        // order, so the test holds whichever entry is processed first.
        Set<RosterEntry> entries
            = new HashSet<>(Arrays.asList(contactAlice, contactBob));

        new Expectations() {{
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

                roster.getPresences("alice@im.domain.com");
                result = Arrays.asList(presence1, presence2).iterator();

                roster.getPresences("bob@im.domain.com");
                result = Collections.singletonList(presence3).iterator();
        }};

        serverStoredCL.init(contactChangesListener);

        new Verifications() {{
                parentOpSet.firePresenceStatusChanged(presence1);
                parentOpSet.firePresenceStatusChanged(presence2);
                parentOpSet.firePresenceStatusChanged(presence3);
        }};
    }

    /**
     * The new group keeps the requested name and fires `groupCreated` to the registered listener.
     */
    @Test
    public void testCreateUnresolvedGroup(
        @Mocked RosterGroup rosterGroup)
    {
        serverStoredCL.addGroupListener(serverStoredGroupListener);

        ContactGroupJabberImpl g = serverStoredCL
            .createUnresolvedContactGroup("dummyGroup");
        assertEquals("dummyGroup", g.getGroupName());

        new Verifications() {{
                serverStoredGroupListener.groupCreated(withInstanceOf(
                    ServerStoredGroupEvent.class));
        }};
    }

    @Test
    public void testImageRetrieverThread(
        @Mocked ContactJabberImpl contact) throws InterruptedException
    {
        // The thread name includes `ACCOUNT_NAME` because that is what the stubbed
        // `accountID.toString()` returns.
        String threadName = "Jabber ImageRetriever for: " + ACCOUNT_NAME;

        // Have no threads running before we start
        assertEquals(0L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test that the thread actually starts
        serverStoredCL.addContactForImageUpdate(contact);
        // Waits for the named thread to appear, with a limit of 100, before counting threads with
        // that name.
        UnitTestUtils.waitForNamedThreadWithTimeout(threadName, 100);
        assertEquals(1L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test we don't end up with duplicate threads - there should always
        // only be one running at a time
        serverStoredCL.addContactForImageUpdate(contact);
        // A second contact queued while the thread is alive must not start another thread with the
        // same name.
        assertEquals(1L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test stopping the thread works OK
        serverStoredCL.cleanup();
        // `cleanup` must end the retriever thread; this waits until no thread with the name is
        // left.
        UnitTestUtils.waitForNoThreadsMatchingName(threadName);
        assertEquals(0L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test that post cleanup if the thread is started, it immediately
        // stops
        serverStoredCL.addContactForImageUpdate(contact);
        // After `cleanup`, queueing a contact must not leave a running thread, so the wait ends
        // without finding one.
        UnitTestUtils.waitForNamedThreadWithTimeout(threadName, 100);
        assertEquals(0L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test that after an init() we can again start the thread
        serverStoredCL.init(contactChangesListener);
        // `init` makes the list able to start the retriever thread again.
        serverStoredCL.addContactForImageUpdate(contact);
        UnitTestUtils.waitForNamedThreadWithTimeout(threadName, 100);
        assertEquals(1L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test that we don't end up with more threads if called multiple
        // times after an init()
        serverStoredCL.init(contactChangesListener);
        // Calling `init` twice in a row still leaves only one retriever thread once a contact is
        // queued.
        serverStoredCL.addContactForImageUpdate(contact);
        UnitTestUtils.waitForNamedThreadWithTimeout(threadName, 100);
        assertEquals(1L,
            UnitTestUtils.getNamedThreads(threadName).size());

        // Test stopping the thread works OK if not running
        serverStoredCL.cleanup();
        // A second `cleanup` with no thread running must not throw.
        serverStoredCL.cleanup();
        UnitTestUtils.waitForNoThreadsMatchingName(threadName);
        assertEquals(0L,
            UnitTestUtils.getNamedThreads(threadName).size());
    }
}
