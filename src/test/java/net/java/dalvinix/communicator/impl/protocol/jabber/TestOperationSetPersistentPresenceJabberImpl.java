/*
 * Unit tests that drive OperationSetPersistentPresenceJabberImpl against JMockit mocks of its
 * provider, XMPP connection and platform services. The init method puts the mocked services into a
 * ServiceMap, records lenient expectations for localized status names, image loading, the provider
 * and the activators, then builds the tested object and captures the one registration listener its
 * constructor registers. Tests then reach the object through that captured listener, through
 * packet listeners and state dumpers captured from mocked registration calls, and through direct
 * calls. Each test checks its result with assertions or with Verifications on the mocks.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Invocation;
import mockit.MockUp;
import mockit.Mocked;
import mockit.StrictExpectations;
import mockit.Tested;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.imageloader.BufferedImageAvailableFromBytes;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.AuthorizationResponse;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.ContactPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusListener;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionListener;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.service.resources.ImageID;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

/**
 * Tests the presence operation set.
 */
@RunWith(JMockit.class)
public final class TestOperationSetPersistentPresenceJabberImpl
{
    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    @Mocked
    ProtocolProviderServiceJabberImpl provider;

    @Mocked
    InfoRetreiver infoRetreiver;

    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ThreadingServiceImpl threadingService;

    @Mocked
    DiagnosticsServiceRegistrar diagnosticsServiceRegistrar;

    @Mocked
    ConfigurationServiceImpl confserv;

    @Mocked
    GlobalStatusService globalStatusService;

    @Mocked
    ImageLoaderService imageLoaderService;

    /**
     * Stubbing out class initialization keeps the static initializer of this engine from running
     * while the type is mocked; testCleanup verifies calls on it.
     */
    @Mocked(stubOutClassInitialization = true)
    BGIMAutoPopulationEngine bgimAutoPopulationEngine;

    @Mocked
    XMPPConnection xmppConnection;

    /**
     * The static initializer of AccountID is stubbed out as well; provider.getAccountID returns
     * this mock.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    /**
     * Set by init from the listener the constructor registers on the provider; tests call it to
     * simulate registration state transitions.
     */
    RegistrationStateChangeListener registrationStateChangeListener;

    /**
     * The init method assigns this explicitly, passing the mocked provider and infoRetreiver, so
     * the instance exists before any test body runs.
     */
    @Tested
    OperationSetPersistentPresenceJabberImpl
        operationSetPersistentPresenceJabber;

    private ServiceMap serviceMap;

    /**
     * Used as the assertion message when a presence conversion returns null.
     */
    private final static String helperNullPresenceStatusMSg =
        "Null PresenceStatus. Chances are " +
        "the jabberStatusEnum.getStatus expectation" +
            "parameters does not matched.";

    /**
     * Runs before every test; all recordings here must exist before the constructor call near the
     * end, because the constructor itself calls the provider.
     */
    @Before
    public void init()
    {
        // A fixed salt makes Hasher.logHasher output repeatable, which the expected state dump in
        // testContactChangesListenerStateDump depends on.
        Hasher.setSalt("1234567890");

        // The ServiceMap has to be filled before the activator expectation helpers further down
        // are given it.
        initDependencies();

        // initialize stub and mock objects
        new Expectations(ProtocolProviderActivator.class)
        {{
            // ProtocolProviderActivator is partially mocked, so only the static calls recorded in
            // this block are faked.
            ProtocolProviderActivator.getResourceService();
            result = resourceManagementService;

            // In JMockit a constraint applies to the expectation recorded just before it, so each
            // minTimes = 0 here makes the previous call optional; this one relaxes
            // getResourceService.
            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.AVAILABLE");
            // These localized names show up later in the expected state dump, for example
            // dummyAVAILABLE and dummyIN_MEETING.
            result = "dummyAVAILABLE";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.AWAY");
            result = "dummyAWAY";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.ON_THE_PHONE");
            result = "dummyON_THE_PHONE";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.MEETING");
            result = "dummyIN_MEETING";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.BUSY");
            result = "dummyBUSY";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.EXTENDED_AWAY");
            result = "dummyEXTENDED_AWAY";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.DO_NOT_DISTURB");
            result = "dummyDO_NOT_DISTURB";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.FREE_FOR_CHAT");
            result = "dummyFREE_FOR_CHAT";

            minTimes = 0;
            resourceManagementService.getI18NString(
                "service.protocol.status.OFFLINE");
            // The offline name is plain "offline"; testClearingStatusMessageOnProviderOffline
            // verifies that exact text as the cleared status message.
            result = "offline";
            minTimes = 0;
        }};

        new Expectations()
        {{
            // Image lookups return no image and may happen any number of times, including zero.
            imageLoaderService.getImage((ImageID) any);
            result = null;
            minTimes = 0;
        }};

        new Expectations(ServiceUtils.class)
        {{
            // The delegate calls the callback at once with the mocked loader, so code that waits
            // for ImageLoaderService to register gets it synchronously during the call.
            ServiceUtils.getService(
                    (BundleContext) any,
                    ImageLoaderService.class,
                    (ServiceUtils.ServiceCallback) any);
            result = new Delegate()
            {
                void delegateMethod(
                    BundleContext context,
                    Class<ImageLoaderService> serviceClass,
                    ServiceUtils.ServiceCallback<ImageLoaderService> callback)
                {
                    callback.onServiceRegistered(imageLoaderService);
                }
            };
            minTimes = 0;
        }};

        // A real status enum, returned by provider.getJabberStatusEnum, so status values in the
        // tests come from real code rather than mocks.
        JabberStatusEnum jabberStatusEnum =
            JabberStatusEnum.getJabberStatusEnum("dummyIconPath");
        final int[] i = { 0 };
        final List<RegistrationStateChangeListener>
            registrationStateChangeListeners =
                new ArrayList<RegistrationStateChangeListener>();
        new Expectations()
        {{
            resourceManagementService
                .getI18NString(anyString);
            // The result expression runs once while recording, when the counter is 0, so the
            // recorded value is "dummyString0" and the counter ends at 1.
            result = "dummyString" + (i[0]++);
            minTimes = 0;

            provider.getJabberStatusEnum();
            result = jabberStatusEnum;
            minTimes = 0;

            // Code asking the provider for its connection gets the mocked xmppConnection, on which
            // tests capture and verify packet listeners and interceptors.
            provider.getConnection();
            result = xmppConnection;
            minTimes = 0;

            provider.isRegistered();
            result = true;
            minTimes = 0;

            provider.isConnected();
            result = true;
            minTimes = 0;

            provider.getAccountID();
            result = accountID;
            minTimes = 0;

            // With no minTimes this expectation must be met at least once; each listener passed is
            // collected into the list.
            provider.addRegistrationStateChangeListener(
                withCapture(registrationStateChangeListeners));
        }};

        new UtilActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global,
                user);
        new ProtocolProviderActivatorExpectations(serviceMap);
        new JabberActivatorExpectations(serviceMap);

        // Constructed here rather than by @Tested injection so that the registration listener call
        // happens after the capture is recorded.
        operationSetPersistentPresenceJabber =
            new OperationSetPersistentPresenceJabberImpl(provider,
                infoRetreiver);

        // Exactly one listener is expected; later tests use it to move the provider between
        // registration states.
        Assert.assertEquals(1, registrationStateChangeListeners.size());
        registrationStateChangeListener = registrationStateChangeListeners.get(
            0);
    }

    /**
     * Collects the mocked services so the activator expectation helpers can return them.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(globalStatusService);
        serviceMap.put(imageLoaderService);
    }

    /**
     * Checks that a provider change from status 65 to status 1 sets every contact in the root and
     * in subgroups to the offline status and clears the status message to the localized offline
     * name.
     */
    @Test
    public void testClearingStatusMessageOnProviderOffline(
        @Mocked ContactGroupJabberImpl subgroup,
        @Mocked ContactJabberImpl groupContact,
        @Mocked ContactJabberImpl contact)
    {

        new Expectations()
        {{
            groupContact.getAddress();
            result = "groupcontact@address.com";

            contact.getAddress();
            result = "contact@address.com";

            groupContact.getPresenceStatus();
            result = new PresenceStatus(
                65, "available");

            contact.getPresenceStatus();
            result = new PresenceStatus(
                65, "available");

            subgroup.contacts();
            // The subgroup is a mock, so its membership comes only from this iterator; the
            // addContact call on it further down does nothing real.
            result = Collections.singletonList(groupContact).iterator();
        }};

        RootContactGroupJabberImpl contactList =
            (RootContactGroupJabberImpl) operationSetPersistentPresenceJabber
                .getServerStoredContactListRoot();

        contactList.addSubGroup(subgroup);
        subgroup.addContact(groupContact);
        contactList.addContact(contact);

        // Fires the change from an available status to the offline status with value 1.
        operationSetPersistentPresenceJabber.fireProviderStatusChangeEvent(
            new PresenceStatus(65, "available"),
            new PresenceStatus(1, "offline"));

        // provider is mocked, but getJabberStatusEnum returns the real enum recorded in init, so
        // this is the real status with value 1.
        final PresenceStatus offlineStatus =
            provider.getJabberStatusEnum().getStatus(1);


        new Verifications()
        {{
            groupContact.updatePresenceStatus(offlineStatus);
            groupContact.setStatusMessage(
                "offline");

            contact.updatePresenceStatus(offlineStatus);
            contact.setStatusMessage(
                "offline");
        }};
    }

    /**
     * An unresolved contact made under a ContactGroupJabberImpl keeps the given id as its address.
     */
    @Test
    public void testCreateUnresolvedContact(
            @Mocked ContactGroupJabberImpl parentGroup)
    {
        Contact c = operationSetPersistentPresenceJabber.
                            createUnresolvedContact(
                                    "dummycontact",
                                    "persistentData",
                                    parentGroup);

        Assert.assertEquals("dummycontact", c.getAddress());
    }

    /**
     * A parent group that is only a plain ContactGroup, not a Jabber group, must be rejected with
     * IllegalArgumentException.
     */
    @Test (expected = IllegalArgumentException.class)
    public void testCreateUnresolvedContactInvalidGroup(
            @Mocked ContactGroup parentGroup)
    {
        operationSetPersistentPresenceJabber.createUnresolvedContact(
                "dummycontact",
                "persistentData",
                parentGroup);
    }

    /**
     * With no connection, queryContactStatus is expected to throw IllegalArgumentException.
     */
    @Test (expected = IllegalArgumentException.class)
    public void testQueryContactStatusNoConnection()
            throws OperationFailedException
    {
        // manually reset the provider's getConnection
        new StrictExpectations()
        {{
            provider.getConnection();
            result = null;
        }};

        operationSetPersistentPresenceJabber.queryContactStatus("dummyid");
    }

    /**
     * A presence whose mode is available but that reports not available must map to status 1, the
     * offline value used throughout these tests.
     */
    @Test
    public void testQueryContactStatusNoPresence(
        @Mocked Roster roster,
        @Mocked Presence presence)
    {
        new Expectations()
        {{
            xmppConnection.getRoster();
            result = roster;

            roster.getPresences("dummyid");
            result = Collections.singletonList(presence).iterator();
            // times = 1 requires the roster to be asked for this id's presences exactly once.
            times = 1;

            presence.getMode();
            result = Presence.Mode.available;

            presence.isAvailable();
            result = false;

            presence.getFrom();
            result = "dummyid";
        }};


        PresenceStatus p =
            operationSetPersistentPresenceJabber.queryContactStatus("dummyid");
        System.out.println(p);

        Assert.assertNotNull(helperNullPresenceStatusMSg, p);

        Assert.assertEquals(1, p.getStatus());
    }

    /**
     * An available presence with away mode from a /work resource must map to status 40.
     */
    @Test
    public void testQueryContactStatus(
        @Mocked Roster roster,
        @Mocked Presence presence)
    {
        new Expectations()
        {{
            xmppConnection.getRoster();
            result = roster;

            roster.getPresences("dummyid");
            result = Collections.singletonList(presence).iterator();
            times = 1;

            presence.getMode();
            result = Presence.Mode.away;

            presence.isAvailable();
            result = true;

            presence.getFrom();
            result = "dummy@host.com/work";
        }};

        PresenceStatus p =
            operationSetPersistentPresenceJabber.queryContactStatus("dummyid");

        Assert.assertNotNull(helperNullPresenceStatusMSg, p);

        Assert.assertEquals(p.getStatus(), 40);
    }

    /**
     * Checks that subscription presence updates queued before unregistering are dropped, so they
     * never reach the authorization handler after the contact list is initialised.
     */
    @Test
    public void testClearingPendingPresenceUpdatesOnUnregister(
        @Mocked AuthorizationHandler authorizationHandler,
        @Mocked final Presence packet,
        @Mocked final ServerStoredContactListJabberImpl ssclji)
    {
        final List<PacketListener> packetListeners =
            new ArrayList<PacketListener>();
        // Captures the subscription listener that setAuthorizationHandler adds to the connection
        // with a PacketTypeFilter.
        new Expectations()
        {{
            xmppConnection.addPacketListener(
                withCapture(packetListeners),
                (PacketFilter) withInstanceOf(PacketTypeFilter.class));
        }};

        operationSetPersistentPresenceJabber
            .setAuthorizationHandler(authorizationHandler);

        // Exactly one packet listener is added by setting the handler.
        Assert.assertEquals(1, packetListeners.size());
        final PacketListener subscriptionPacketListener = packetListeners.get(
            0);

        // send a presence subscribed update - will be processed later
        // typical Jabber operation
        subscriptionPacketListener.processPacket(packet);
        // clear so we can check how many listeners we have added after
        // restore from unregister state
        packetListeners.clear();

        // move from UNREGISTERED to REGISTERING state
        RegistrationStateChangeEvent evt =
            new RegistrationStateChangeEvent(
                provider,
                RegistrationState.UNREGISTERED,
                RegistrationState.REGISTERING,
                0,
                "user request");
        // The transition into REGISTERING makes the tested object register a new packet listener,
        // captured into the cleared list.
        registrationStateChangeListener.registrationStateChanged(evt);

        // lets register the default contact list init listener
        // check we have only one listener after restore from UNREGISTERED state
        Assert.assertEquals(1, packetListeners.size());
        // This listener is also a Runnable; running it initialises the server-stored contact list.
        final PacketListener serverStoredListInit = packetListeners.get(0);

        new Expectations()
        {{
            // lets send the subscribed packet again, and set state back to
            // UNREGISTERED so we can test whether the updates are cleared
            packet.getType();
            result = Presence.Type.subscribed;

            // after this call set UNREGISTERED state, we must trigger this
            // cause there is one check (the clearing of the pending
            // updates) back one the chain to activate pending updates
            subscriptionPacketListener.processPacket(packet);
            // The delegate moves the provider from UNREGISTERING to UNREGISTERED as the packet is
            // handled, so the pending updates are cleared before the list initialisation can
            // deliver them.
            result = new Delegate()
            {
                public void delegateProcessPacket()
                {
                    // move from UNREGISTERING to UNREGISTERED state
                    RegistrationStateChangeEvent evt =
                        new RegistrationStateChangeEvent(
                            provider,
                            RegistrationState.UNREGISTERING,
                            RegistrationState.UNREGISTERED,
                            0,
                            "user request");
                    registrationStateChangeListener
                        .registrationStateChanged(evt);
                }
            };
        }};

        // activate serverStoredListInit listener - must be run last
        ((Runnable) serverStoredListInit).run();

        // times = 0 requires that no authorization response of any kind reached the handler.
        new Verifications()
        {{
            authorizationHandler
                .processAuthorizationResponse(
                    (AuthorizationResponse) any, (Contact) any);
            times = 0;
        }};
    }

    /**
     * The resource part of the sender changes the result: available from /work gives 65, from
     * /ext_client 46 and from /aux_client 47.
     */
    @Test
    public void testJabberStatusToPresenceStatusAvailable(
            @Mocked Presence presence)
    {
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available, true, "available to chat",
            "dummy@host.com/work" , presence);

        Assert.assertEquals(p.getStatus(), 65);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available, true, "available to chat",
            "dummy@host.com/ext_client", presence);

        Assert.assertEquals(p.getStatus(), 46);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available, true, "available to chat",
            "dummy@host.com/aux_client", presence);

        Assert.assertEquals(p.getStatus(), 47);
    }

    /**
     * Away mode gives 40 whether the sender resource is /work or /ext_client.
     */
    @Test
    public void testJabberStatusToPresenceStatusAway(
            @Mocked Presence presence)
    {
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away, true, "away",
            "dummy@host.com/work" , presence);

        Assert.assertEquals(p.getStatus(), 40);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away, true, "away",
            "dummy@host.com/ext_client", presence);
        Assert.assertEquals(p.getStatus(), 40);
    }

    /**
     * With away mode and this status text the result depends on the resource: 33 from /work, 32
     * from /ext_client.
     */
    @Test
    public void testJabberStatusToPresenceStatusAwayOnThePhone(
            @Mocked Presence presence)
    {
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away, true, "dummyon_the_phone",
            "dummy@host.com/work" , presence);

        Assert.assertEquals(p.getStatus(), 33);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away, true, "dummyon_the_phone",
            "dummy@host.com/ext_client", presence);
        Assert.assertEquals(p.getStatus(), 32);
    }

    /**
     * Chat mode gives 85 for both resources.
     */
    @Test
    public void testJabberStatusToPresenceStatusFreeForChat(
            @Mocked Presence presence)
    {
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.chat, true, "free for chat",
            "dummy@host.com/work" , presence);

        Assert.assertEquals(p.getStatus(), 85);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.chat, true, "free for chat",
            "dummy@host.com/ext_client", presence);
        Assert.assertEquals(p.getStatus(), 85);
    }

    /**
     * Do-not-disturb mode with no status text gives 29 from /work and 28 from /ext_client.
     */
    @Test
    public void testJabberStatusToPresenceStatusDND(
            @Mocked Presence presence)
    {
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.dnd, true, null,
            "dummy@host.com/work" , presence);

        Assert.assertEquals(p.getStatus(), 29);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.dnd, true, null,
            "dummy@host.com/ext_client", presence);

        Assert.assertEquals(p.getStatus(), 28);
    }

    /**
     * When the presence is not available the result is 1 whatever the mode or resource.
     */
    @Test
    public void testJabberStatusToPresenceStatusOffline(
            @Mocked Presence presence)
    {
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available, false, null,
            "dummy@host.com/work" , presence);

        Assert.assertEquals(p.getStatus(), 1);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available, false, null,
            "dummy@host.com/ext_client", presence);

        Assert.assertEquals(p.getStatus(), 1);
    }

    /**
     * Publishing a new status with a message must notify a registered listener once of the status
     * change and once of the message change.
     */
    @Test
    public void testPublishPresenceStatus(
            @Mocked ProviderPresenceStatusListener listener)
            throws OperationFailedException
    {
        operationSetPersistentPresenceJabber
            .addProviderPresenceStatusListener(listener);

        operationSetPersistentPresenceJabber
            .publishPresenceStatus(
                new PresenceStatus(65, "dummyAVAILABLE"),
                    "online");

        new Verifications()
        {{
            listener.providerStatusChanged((ProviderPresenceStatusChangeEvent)
                withInstanceOf(ProviderPresenceStatusChangeEvent.class));
            times = 1;

            listener.providerStatusMessageChanged(
                (PropertyChangeEvent)
                    withInstanceOf(PropertyChangeEvent.class));
            times = 1;
        }};
    }

    /**
     * Setting an authorization handler must add a non-null packet listener filtered by packet
     * type; the mocked Logger turns logging calls into no-ops.
     */
    @Test
    public void testSetAuthorizationHandler(
        @Mocked AuthorizationHandler authorizationHandler,
        @Mocked Logger logger)
    {
        operationSetPersistentPresenceJabber.setAuthorizationHandler(
            authorizationHandler);

        new Verifications()
        {{
            xmppConnection.addPacketListener(
                (PacketListener) withNotNull(),
                (PacketFilter) withInstanceOf(PacketTypeFilter.class));
        }};
    }

    @Test
    public void testCreateAccountPhotoPresenceInterceptor(
        @Mocked VCard vCard)
    {
        // Arbitrary bytes; only identity matters, since they are compared as the same array.
        final byte[] fakeJpg = new byte[] {
            0x01, 0x02, 0x03
        };

        new MockUp<VCardTempXUpdatePresenceExtension>()
        {
            // Replaces the extension's constructor; JUnit assertEquals on two byte arrays uses
            // Object.equals, which is reference identity, so the constructor must get the exact
            // array returned by vCard.getAvatar.
            void $init(
                @SuppressWarnings("unused")
                Invocation inv,
                byte[] imageBytes)
            {
                Assert.assertEquals(fakeJpg, imageBytes);
            }
        };

        new Expectations()
        {{
            vCard.getAvatar();
            result = fakeJpg;
        }};

        operationSetPersistentPresenceJabber
            .createAccountPhotoPresenceInterceptor();

        new Verifications()
        {{
            // Creating the interceptor must register it on the connection with a non-null filter.
            xmppConnection.addPacketInterceptor(
                (PacketInterceptor) withNotNull(),
                (PacketFilter) withNotNull());
        }};
    }

    /**
     * After the photo interceptor exists, updating the account photo with new bytes must mark the
     * current presence status as having a changed avatar.
     */
    @Test
    public void testUpdateAccountPhotoPresenceExtension(
        @Mocked VCard vCard,
        @Mocked PresenceStatus currentStatus)
    {
        final byte[] fakeJpg = new byte[] {
            0x01, 0x02, 0x03
        };

        new MockUp<VCardTempXUpdatePresenceExtension>()
        {
            // Replaces updateImage so it checks the array by identity and reports that the image
            // changed, which lets the update path go on to the status.
            boolean updateImage(byte[] imageBytes)
            {
                Assert.assertEquals(fakeJpg, imageBytes);
                return true;
            }
        };

        new Expectations()
        {{
            // PresenceStatus is mocked in this test, so status comparisons in the tested code
            // resolve to true through this recording.
            currentStatus.equals((PresenceStatus) any);
            result = true;
        }};

        // The interceptor has to be created first; the update works on the extension that creation
        // builds.
        operationSetPersistentPresenceJabber
            .createAccountPhotoPresenceInterceptor();

        operationSetPersistentPresenceJabber
            .updateAccountPhotoPresenceExtension(fakeJpg);

        new Verifications()
        {{
            currentStatus.setAvatarChanged(true);
        }};
    }

    /**
     * Checks that a presence carrying a vcard-temp:x:update photo value for a known contact loads
     * the avatar, sets it as the contact's image and notifies subscription listeners once.
     */
    @Test
    public void testParseContactPhotoPresence(
        @Mocked Packet packet,
        @Mocked ContactJabberImpl contact,
        @Mocked ServerStoredContactListJabberImpl contactList,
        @Mocked DefaultPacketExtension defaultPacketExtension,
        @Mocked VCard vCard,
        @Mocked BufferedImageFuture bufferedImageFuture,
        @Mocked SubscriptionListener listener)
    {
        final byte[] fakeJpg = new byte[] {
            0x01, 0x02, 0x03
        };

        // BufferedImageAvailableFromBytes is partially mocked, so only the recorded fromBytes call
        // is faked.
        new Expectations(BufferedImageAvailableFromBytes.class)
        {{
            packet.getFrom();
            result = "dummyfrom@host.com/home";

            // The lookup uses the bare JID, the sender address with its /home resource removed.
            contactList.findContactById("dummyfrom@host.com");
            result = contact;

            packet.getExtension("x", "vcard-temp:x:update");
            result = defaultPacketExtension;

            defaultPacketExtension.getValue("photo");
            // not the same not to be optimized and returned
            // the previous one
            result = "abcd123";

            vCard.getAvatar();
            result = fakeJpg;

            // The avatar bytes from the VCard are turned into the mocked image future that the
            // contact must receive.
            BufferedImageAvailableFromBytes.fromBytes(fakeJpg);
            result = bufferedImageFuture;
        }};

        operationSetPersistentPresenceJabber.addSubscriptionListener(listener);

        operationSetPersistentPresenceJabber.parseContactPhotoPresence(packet);

        new Verifications()
        {{
            // The contact must get exactly the future built from the avatar bytes.
            contact.setImage(bufferedImageFuture);
            listener.contactModified(
                (ContactPropertyChangeEvent) withInstanceOf(
                    ContactPropertyChangeEvent.class));
            times = 1;
        }};
    }

    /**
     * cleanUp must pass through to the auto-population engine's cleanUp.
     */
    @Test
    public void testCleanup()
    {
        operationSetPersistentPresenceJabber.cleanUp();

        new Verifications()
        {{
            bgimAutoPopulationEngine.cleanUp();
        }};
    }

    /**
     * Checks the text dump of the contact changes listener: per bare JID a shortened salted hash,
     * then each resource's presence type, mode, localized status and time processed.
     */
    @Test
    public void testContactChangesListenerStateDump()
    {
        final List<PacketListener> packetListeners =
            new ArrayList<PacketListener>();
        new Expectations()
        {{
            // Captures the packet listener that the transition into REGISTERING registers.
            xmppConnection.addPacketListener(
                withCapture(packetListeners),
                (PacketFilter) withInstanceOf(PacketTypeFilter.class));
        }};

        // move from UNREGISTERED to REGISTERING state
        RegistrationStateChangeEvent evt =
            new RegistrationStateChangeEvent(
                provider,
                RegistrationState.UNREGISTERED,
                RegistrationState.REGISTERING,
                0,
                "user request");
        registrationStateChangeListener.registrationStateChanged(evt);

        // lets register the default contact list init listener
        // check we have only one listener after restore from UNREGISTERED state
        Assert.assertEquals(1, packetListeners.size());
        final PacketListener serverStoredListInit = packetListeners.get(0);

        final List<StateDumper> stateDumpers = new ArrayList<StateDumper>();
        new Expectations()
        {{
            // DiagnosticsServiceRegistrar is a mocked field, so this static registration is
            // captured; it must happen exactly once.
            DiagnosticsServiceRegistrar.registerStateDumper(
                withCapture(stateDumpers),
                (BundleContext) any);
            times = 1;
        }};

        // register stateDumpers, check serverStoredListInit
        ((Runnable) serverStoredListInit).run();
        Assert.assertEquals(1, stateDumpers.size());

        // The single captured dumper is the contact changes listener whose state is checked below.
        OperationSetPersistentPresenceJabberImpl.ContactChangesListener ccl =
            (OperationSetPersistentPresenceJabberImpl.ContactChangesListener)
                stateDumpers.get(0);

        String bareJid1 = "alice@im.domain.com";
        String bareJid2 = "bob@im.domain.com";
        String resource1 = "AccMobAnd-123";
        String resource2 = "AccMobIOS-456";
        String resource3 = "jitsi-1a2b3";

        // new presence status updates for two contacts:
        // alice from 1 resource
        // bob from 2 resources
        Presence presence1 = new Presence(Presence.Type.available, "Away", 30,
            Presence.Mode.away);
        presence1.setFrom(bareJid1 + '/' + resource1);

        Presence presence2 = new Presence(Presence.Type.available, "Online", 30,
            Presence.Mode.available);
        presence2.setFrom(bareJid2 + '/' + resource2);

        Presence presence3 = new Presence(Presence.Type.available, "In a " +
            "Meeting", 30, Presence.Mode.xa);
        presence3.setFrom(bareJid2 + '/' + resource3);

        ccl.firePresenceStatusChanged(presence1);
        ccl.firePresenceStatusChanged(presence2);
        ccl.firePresenceStatusChanged(presence3);

        Calendar cal = Calendar.getInstance();
        // Matches a timestamp of today's date in yyyy_MM_dd followed by two-digit hours, minutes
        // and seconds.
        String approxTimeRegex = new SimpleDateFormat("yyyy_MM_dd").format(
            cal.getTime()) + " [0-9]{2}:[0-9]{2}:[0-9]{2}";

        // Brackets and parentheses are escaped because this is a regex; each bare JID appears as
        // the first ten characters of its salted hash, and the statuses are the localized names
        // recorded in init.
        String withoutTimeRegex = "Bare JID --> Presence from resources in" +
            " asc. importance \\[resource, type, mode, status, time processed" +
            "\\]:\n\n" + Hasher.logHasher(bareJid1).substring(0, 10) +
            "\\(hash\\): \\[" + resource1 + ", available, away, dummyAWAY, " +
            "TIMESTAMP\\], \n" + Hasher.logHasher(bareJid2).substring(0, 10)
            + "\\(hash\\): \\[" + resource2 + ", available, available, " +
            "dummyAVAILABLE, TIMESTAMP" +
            "\\], \\[" + resource3 + ", " +
            "available, xa, dummyIN_MEETING, TIMESTAMP\\], ";

        // Every TIMESTAMP placeholder becomes the time pattern; the replacement holds no dollar
        // sign or backslash, so it is inserted literally.
        String expectedRegex =
            withoutTimeRegex.replaceAll("TIMESTAMP", approxTimeRegex);

        // String.matches must match the whole dump, so the trailing separators and line breaks
        // must line up exactly.
        Assert.assertTrue(ccl.getState().matches(expectedRegex));
    }

    /**
     * Records the given presence values and converts the presence with
     * jabberStatusToPresenceStatus.
     */
    private PresenceStatus expectationsTestJabberStatusToPresence(
            final Presence.Mode presenceMode,
            final boolean isAvailable,
            final String statusMsg,
            final String from,
            @Mocked final Presence presence)
    {
        // Strict expectations require these four presence calls exactly once each and in this
        // order; each call of this helper records a fresh block for the shared mock.
        new StrictExpectations()
        {{
            presence.getMode();
            result = presenceMode;

            presence.isAvailable();
            result = isAvailable;

            presence.getStatus();
            result = statusMsg;

            presence.getFrom();
            result = from;
        }};

        // The static conversion reads the status enum from the provider, which returns the real
        // enum recorded in init.
        PresenceStatus p =
            OperationSetPersistentPresenceJabberImpl
                .jabberStatusToPresenceStatus(presence, provider);

        Assert.assertNotNull(helperNullPresenceStatusMSg, p);

        return p;
    }
}
