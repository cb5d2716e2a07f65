/*
 * Unit-tests the Jabber persistent presence operation set with JMockit, replacing its provider,
 * XMPP connection, status enum, configuration and other collaborators with mocks. Before each
 * test, init puts mocked services into a ServiceMap, records lenient default expectations and the
 * activator expectation helpers, and then builds a fresh object under test. Each test records more
 * expectations for its own case, calls one method, and checks the outcome either by assertion or
 * by Verifications on the mocks. The status-mapping tests share one helper. It feeds a mocked
 * Presence through the static jabberStatusToPresenceStatus and requires exactly one getStatus call
 * with a given integer code.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.beans.PropertyChangeEvent;
import java.util.LinkedList;
import java.util.List;

import mockit.Expectations;
import mockit.Invocation;
import mockit.MockUp;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.imageloader.BufferedImageAvailableFromBytes;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.event.ContactPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusListener;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionListener;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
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

    /**
     * Passed together with user to ConfigurationServiceExpectations as the global and per-user
     * scoped configuration mocks.
     */
    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ThreadingServiceImpl threadingService;

    /**
     * stubOutClassInitialization stops the enum class's static initializer from running, so its
     * statuses come only from recorded expectations.
     */
    @Mocked(stubOutClassInitialization = true)
    JabberStatusEnum jabberStatusEnum;

    @Mocked
    DiagnosticsServiceRegistrar diagnosticsServiceRegistrar;

    @Mocked
    ConfigurationServiceImpl confserv;

    @Mocked
    GlobalStatusService globalStatusService;

    /**
     * Class initialization is stubbed out here too, so loading this engine runs none of its static
     * setup.
     */
    @Mocked(stubOutClassInitialization = true)
    BGIMAutoPopulationEngine bgimAutoPopulationEngine;

    @Mocked
    XMPPConnection xmppConnection;

    /**
     * By default, init makes jabberStatusEnum.getStatus(1) return this mock, and later tests
     * record equals and getStatusName results on it.
     */
    @Mocked
    JabberStatusEnum.JabberPresenceStatus currentStatus;

    /**
     * Shared by expectationsTestJabberStatusToPresence, which re-records its mode, availability,
     * status text and sender on every call.
     */
    @Mocked
    Presence presence;

    /**
     * The value the status-mapping helper and testPublishPresenceStatus make getStatus return and
     * then expect back from the code under test.
     */
    @Mocked
    JabberStatusEnum.JabberPresenceStatus presenceStatus;

    /**
     * Rebuilt in init before every test, so no state carries over between tests.
     */
    OperationSetPersistentPresenceJabberImpl operationSetPersistentPresenceJabber;

    private ServiceMap serviceMap;

    /**
     * Shown when a mapped status comes back null, which happens when the code passed to getStatus
     * differs from the one the test recorded.
     */
    private static final String helperNullPresenceStatusMSg
        = "Null PresenceStatus. Chances are the jabberStatusEnum.getStatus "
          + "expectationparameters does not matched.";

    /**
     * Initial setup
     */
    @Before
    public void init()
    {
        initDependencies();

        // A one-element array, because a local captured by the anonymous expectation block must be
        // effectively final, while its element can still be incremented there.
        final int[] i = { 0 };
        // Non-strict expectations allow any order and any number of calls, so these act as
        // defaults for every test. A later block can override them, as
        // testQueryContactStatusNoConnection does with getConnection.
        new NonStrictExpectations()
        {
            {
                resourceManagementService.getI18NString(anyString);
                result = "dummyString" + i[0]++;
                
                provider.getJabberStatusEnum();
                result = jabberStatusEnum;
                
                provider.getConnection();
                result = xmppConnection;

                provider.isRegistered();
                result = true;

                jabberStatusEnum.getStatus(1);
                result = currentStatus;
            }
        };

        // The helper classes record what the activators hand out from serviceMap, so serviceMap
        // must already be filled by initDependencies.
        new UtilActivatorExpectations(serviceMap);
        new ConfigurationServiceExpectations(
            configurationService, global, user);

        new ProtocolProviderActivatorExpectations(serviceMap);
        new JabberStatusEnumExpectations(jabberStatusEnum);

        new JabberActivatorExpectations(serviceMap);

        // Construction comes last, so any calls the constructor makes already meet the recorded
        // expectations.
        operationSetPersistentPresenceJabber
            = new OperationSetPersistentPresenceJabberImpl(
                provider, infoRetreiver);
    }

    /**
     * Registers the four mocked services that the activator expectation helpers look up.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(globalStatusService);
    }

    /**
     * Test for creating unresolved contacts with a default group
     * @param parentGroup
     */
    @Test
    public void testCreateUnresolvedContact(
        @Mocked ContactGroupJabberImpl parentGroup)
    {
        // The parent group is a mocked Jabber-specific group, and the test only checks that the
        // new contact keeps the given address.
        Contact c = operationSetPersistentPresenceJabber
            .createUnresolvedContact("dummycontact", "persistentData",
                parentGroup);

        Assert.assertEquals("dummycontact", c.getAddress());
    }

    /**
     * Test for creating unresolved contacts with an invalid (not
     * jabber specific) group
     * @param parentGroup
     */
    @Test(expected = IllegalArgumentException.class)
    public void testCreateUnresolvedContactInvalidGroup(
        @Mocked final ContactGroup parentGroup )
    {
        // A plain ContactGroup mock is not a Jabber group, and the test passes only if
        // IllegalArgumentException is thrown.
        operationSetPersistentPresenceJabber.createUnresolvedContact(
            "dummycontact", "persistentData", parentGroup);
    }

    /**
     * Test querying a contact status, if no jabber connection exists
     * @throws OperationFailedException
     */
    @Test(expected = IllegalArgumentException.class)
    public void testQueryContactStatusNoConnection()
        throws OperationFailedException
    {
        // Strict expectations override the default from init, so getConnection returns null here
        // and the query is expected to throw IllegalArgumentException.
        new Expectations()
        {
            {
                provider.getConnection();
                result = null;
            }
        };

        operationSetPersistentPresenceJabber.queryContactStatus("dummyid");
    }

    /**
     * testQueryContactStatus when the roster contains no such contact
     * @param roster
     * @throws OperationFailedException
     */
    @Test
    public void testQueryContactStatusNoPresence(
        @Mocked final Roster roster,
        @Mocked final JabberStatusEnum.JabberPresenceStatus presenceStatus)
        throws OperationFailedException
    {
        // The presenceStatus parameter shadows the field of the same name. A null roster presence
        // must lead to exactly one getStatus(1) call, whose result is returned unchanged.
        new NonStrictExpectations()
        {
            {
                xmppConnection.getRoster();
                result = roster;

                roster.getPresence("dummyid");
                result = null;
                times = 1;

                jabberStatusEnum.getStatus(1);
                result = presenceStatus;
                times = 1;
            }
        };

        PresenceStatus p = operationSetPersistentPresenceJabber
            .queryContactStatus("dummyid");

        Assert.assertNotNull(helperNullPresenceStatusMSg, p);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * testQueryContactStatus happy flow
     * @param roster
     * @param presenceStatus
     * @throws OperationFailedException
     */
    @Test
    public void testQueryContactStatus(
        @Mocked final Roster roster,
        @Mocked final JabberStatusEnum.JabberPresenceStatus presenceStatus,
        @Mocked final Presence presence)
        throws OperationFailedException
    {
        // A contact that is available in away mode from a work resource must be mapped through
        // exactly one getStatus(40) call.
        new NonStrictExpectations()
        {
            {
                xmppConnection.getRoster();
                result = roster;

                roster.getPresence("dummyid");
                result = presence;
                times = 1;

                presence.getMode();
                result = Presence.Mode.away;

                presence.isAvailable();
                result = true;

                presence.getFrom();
                result = "dummy@host.com/work";

                jabberStatusEnum.getStatus(
                        40 /* mode == Away */);
                result = presenceStatus;
                times = 1;
            }
        };

        PresenceStatus p = operationSetPersistentPresenceJabber
            .queryContactStatus("dummyid");

        Assert.assertNotNull(helperNullPresenceStatusMSg, p);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * Test for presence status name AVAILABLE. Couple of efforts for a few
     * different combinations of resources. Expected result is a predefined
     * method parameter.
     */
    @Test
    public void testJabberStatusToPresenceStatusAvalible()
    {
        // The two calls differ only in the resource of the sender address. Mode available gives
        // code 65 for the work resource and 46 for ext_client.
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available,
            true /* isAvailable*/,
            "avalible to chat",
            "dummy@host.com/work",
            65);
        Assert.assertEquals(presenceStatus, p);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.available,
            true /* isAvailable*/,
            "avalible to chat",
            "dummy@host.com/ext_client",
            46);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * Test for presence status name AWAY. Couple of efforts for a few
     * different combinations of resources. Expected result is a predefined
     * method parameter.
     */
    @Test
    public void testJabberStatusToPresenceStatusAway()
    {
        // Away mode without a special status text gives code 40 for both resources.
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away,
            true /* isAvailable*/,
            "away",
            "dummy@host.com/work",
            40 /* away */);
        Assert.assertEquals(presenceStatus, p);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away,
            true /* isAvailable*/,
            "away",
            "dummy@host.com/ext_client",
            40 /* away */);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * Test for presence status name ON_THE_PHONE. Couple of efforts for a few
     * different combinations of resources. Expected result is a predefined
     * method parameter.
     */
    @Test
    public void testJabberStatusToPresenceStatusAwayOnThePhone()
    {
        // The same away mode with a status text containing on_the_phone gives 33 for the work
        // resource and 32 for ext_client, so the text changes the chosen code.
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away,
            true /* isAvailable*/,
            "dummyon_the_phone",
            "dummy@host.com/work",
            33 /* on the phone*/);
        Assert.assertEquals(presenceStatus, p);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.away,
            true /* isAvailable*/,
            "dummyon_the_phone",
            "dummy@host.com/ext_client",
            32 /* on the phone*/);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * Test for presence status name FREE_FOR_CHAT. Couple of efforts for a few
     * different combinations of resources. Expected result is a predefined
     * method parameter.
     */
    @Test
    public void testJabberStatusToPresenceStatusFreeForChat()
    {
        // Chat mode gives code 85 whatever the resource.
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.chat,
            true /* isAvailable*/,
            "free for chat",
            "dummy@host.com/work",
            85);
        Assert.assertEquals(presenceStatus, p);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.chat,
            true /* isAvailable*/,
            "free for chat",
            "dummy@host.com/ext_client",
            85);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * Test for presence status name DND. Couple of efforts for a few
     * different combinations of resources. Expected result is a predefined
     * method parameter.
     */
    @Test
    public void testJabberStatusToPresenceStatusDND()
    {
        // A null status message is passed here, and dnd mode still gives 29 for the work resource
        // and 28 for ext_client.
        PresenceStatus p = expectationsTestJabberStatusToPresence(
            Presence.Mode.dnd,
            true /* isAvailable*/,
            null,
            "dummy@host.com/work",
            29);
        Assert.assertEquals(presenceStatus, p);

        p = expectationsTestJabberStatusToPresence(
            Presence.Mode.dnd,
            true /* isAvailable*/,
            null,
            "dummy@host.com/ext_client",
            28);
        Assert.assertEquals(presenceStatus, p);
    }

    /**
     * <p>
     * testPublishPresenceStatus happy flow.
     * </p>
     *
     * <p>
     * Success criteria are:
     * - Provided PresenceStatus is applied to {@link JabberStatusEnum}
     * - ProviderPresenceStatusChangeEvent is fired (verified by mock listener)
     * - PropertyChangeEvent is fired (verified by mock listener)
     * </p>
     *
     * @param listener
     */
    @Test
    public void testPublishPresenceStatus(
        @Mocked final PresenceStatus ps,
        @Mocked final JabberStatusEnum.JabberPresenceStatus jbps1,
        @Mocked final JabberStatusEnum.JabberPresenceStatus jbps2,
        @Mocked final JabberStatusEnum.JabberPresenceStatus jbps3,
        @Mocked final ProviderPresenceStatusListener listener)
        throws OperationFailedException
    {
        // The listener is registered before publishing so that it can receive the events checked
        // in the Verifications block below.
        operationSetPersistentPresenceJabber.addProviderPresenceStatusListener(
            listener);

        // Three mocked statuses make up the supported set, and only jbps2 is recorded as equal to
        // ps, so ps counts as a supported status.
        final List<JabberStatusEnum.JabberPresenceStatus> supportedStatusSet
            = new LinkedList<JabberStatusEnum.JabberPresenceStatus>();
        supportedStatusSet.add(jbps1);
        supportedStatusSet.add(jbps2);
        supportedStatusSet.add(jbps3);

        new NonStrictExpectations()
        {
            {
                jabberStatusEnum.getStatus(2 /* AVALIBLE */);
                // classes returned by the configured get methods must be
                // deeply mocked
                result = presenceStatus;
                times = 1;

                jabberStatusEnum.getSupportedStatusSet();
                // The result is an iterator over a copy of the list, so the list itself is never
                // consumed by the code under test.
                result = (new LinkedList<JabberStatusEnum.JabberPresenceStatus>(
                    supportedStatusSet)).iterator();

                jbps2.equals(ps);
                result = true;
                ps.getStatusName();
                result = "dummyAVAILABLE";

                // currentStatus is geted via getStatus so
                // it is deep mocked
                currentStatus.equals(ps);
                // Since currentStatus is not equal to ps, publishing ps is seen as a change of
                // status rather than a repeat.
                result = false;
            }
        };

        // ps is published with the status message "online".
        operationSetPersistentPresenceJabber.publishPresenceStatus(
            ps, "online");

        // Passes only if the listener got exactly one provider status change event and exactly one
        // status message change event.
        new Verifications()
        {
            {
                listener.providerStatusChanged(
                    (ProviderPresenceStatusChangeEvent)
                        withInstanceOf(ProviderPresenceStatusChangeEvent.class));
                times = 1;

                listener.providerStatusMessageChanged(
                    (PropertyChangeEvent)
                            withInstanceOf(
                        PropertyChangeEvent.class));
                times = 1;
            }
        };
    }

    /**
     * Tests adding of authorization handler and the packet listener,
     * subscription presence packets.
     * @param authorizationHandler
     * @param logger
     */
    @Test
    public void testSetAuthorizationHandler(
        @Mocked final AuthorizationHandler authorizationHandler,
        @Mocked final Logger logger)
    {
        // Static Logger.getLogger for the class under test is recorded to return the mocked
        // logger.
        new NonStrictExpectations()
        {

            {
                Logger.getLogger(
                    OperationSetPersistentPresenceJabberImpl.class);
                result = logger;
            }
        };

        operationSetPersistentPresenceJabber.setAuthorizationHandler(
            authorizationHandler);

        // Setting a handler must register a non-null packet listener on the connection, filtered
        // by packet type.
        new Verifications()
        {
            {
                xmppConnection.addPacketListener(
                    (PacketListener) withNotNull(),
                    (PacketFilter) withInstanceOf(PacketTypeFilter.class));
            }
        };
    }

    /**
     * Tests creating the photo packet interceptor which is used to wrap
     * our own image bytes in the packet.
     * @param vCard
     */
    @Test
    public void testCreateAccountPhotoPresenceInterceptor(
        @Mocked final VCard vCard)
    {
        // Three arbitrary bytes stand in for avatar image data.
        final byte[] fakeJpg = new byte[]{1,2,3};

        // The MockUp replaces the extension's constructor. assertEquals on two arrays uses
        // Object.equals, so the constructor must receive the very array that getAvatar returns.
        new MockUp<VCardTempXUpdatePresenceExtension>()
        {
            void $init(Invocation inv, byte[] imageBytes)
            {
                Assert.assertEquals(fakeJpg, imageBytes);
            }
        };

        new NonStrictExpectations()
        {
            {
                vCard.getAvatar();
                result = fakeJpg;        
            }
        };

        operationSetPersistentPresenceJabber
            .createAccountPhotoPresenceInterceptor();

        // Creating the interceptor must register it on the connection with a non-null filter.
        new Verifications()
        {
            {
                xmppConnection.addPacketInterceptor(
                    (PacketInterceptor) withNotNull(),
                    (PacketFilter) withNotNull());
            }
        };
    }

    /**
     * Test updating the photo packet interceptor
     */
    @Test
    public void testUpdateAccountPhotoPresenceExtension(
        @Mocked final VCard vCard,
        @Mocked final JabberStatusEnum.JabberPresenceStatus jbps1)
    {
        final byte[] fakeJpg = new byte[]{1,2,3};

        // The faked updateImage checks that it receives the same array and reports a change by
        // returning true.
        new MockUp<VCardTempXUpdatePresenceExtension>()
        {
            boolean updateImage(byte[] imageBytes)
            {
                Assert.assertEquals(fakeJpg, imageBytes);
                return true;
            }
        };

        final List<JabberStatusEnum.JabberPresenceStatus> supportedStatusSet
            = new LinkedList<JabberStatusEnum.JabberPresenceStatus>();

        supportedStatusSet.add(jbps1);

        new NonStrictExpectations()
        {
            {
                jabberStatusEnum.getStatus(2 /* AVALIBLE */);
                // classes returned by the configured get methods must be
                // deeply mocked
                result = presenceStatus;
                times = 1;

                jabberStatusEnum.getSupportedStatusSet();
                result = (new LinkedList<JabberStatusEnum.JabberPresenceStatus>(
                    supportedStatusSet)).iterator();

                // jbps1, the only supported status, is recorded as equal to currentStatus, and
                // currentStatus as equal to itself, so the current status is found in the
                // supported set.
                jbps1.equals(currentStatus);
                result = true;

                // currentStatus is geted via getStatus so
                // it is deep mocked
                currentStatus.getStatusName();
                result = "dummyAVAILABLE";

                currentStatus.equals(currentStatus);
                result = true;
            }
        };

        // The interceptor is created first, so the update call below has an extension to update.
        operationSetPersistentPresenceJabber
            .createAccountPhotoPresenceInterceptor();

        operationSetPersistentPresenceJabber
            .updateAccountPhotoPresenceExtension(fakeJpg);

        // Passes only if the current status was marked as having a changed avatar.
        new Verifications()
        {
            {
                currentStatus.setAvatarChanged(true);
            }
        };
    }

    /**
     * Test the packet listener which handles the update of all the contact
     * photos
     * @param packet
     * @param contact
     * @param contactList
     * @param defaultPacketExtension
     * @param vCard
     * @param bufferedImageFuture
     * @param listener
     */
    @Test
    public void testParseContactPhotoPresence(
        @Mocked final Packet packet,
        @Mocked final ContactJabberImpl contact,
        @Mocked final ServerStoredContactListJabberImpl contactList,
        @Mocked final DefaultPacketExtension defaultPacketExtension,
        @Mocked final VCard vCard,
        @Mocked final BufferedImageFuture bufferedImageFuture,
        @Mocked final SubscriptionListener listener)
    {
        final byte[] fakeJpg = new byte[]{1,2,3};

        // Passing the class makes BufferedImageAvailableFromBytes partially mocked, so its static
        // fromBytes can be recorded, while its other methods keep their real behaviour.
        new NonStrictExpectations(BufferedImageAvailableFromBytes.class)
        {
            {
                // The sender carries the resource /home, but the contact lookup is recorded only
                // for the bare address, so the code must drop the resource to find the contact.
                packet.getFrom();
                result = "dummyfrom@host.com/home";

                contactList.findContactById("dummyfrom@host.com");
                result = contact;

                // The photo hash is read from the x extension in the vcard-temp:x:update
                // namespace.
                packet.getExtension("x", "vcard-temp:x:update");
                result = defaultPacketExtension;

                // The value will be considered valid
                defaultPacketExtension.getValue("photo");
                result = "abcd123";

                vCard.getAvatar();
                result = fakeJpg;

                BufferedImageAvailableFromBytes.fromBytes(fakeJpg);
                result = bufferedImageFuture;
            }
        };

        // Added before parsing, so the contactModified notification can be verified.
        operationSetPersistentPresenceJabber.addSubscriptionListener(listener);

        operationSetPersistentPresenceJabber
            .parseContactPhotoPresence(packet);

        // Passes only if the contact gets the image built from the avatar bytes and listeners get
        // exactly one contactModified event.
        new Verifications()
        {
            {
                contact.setImage(bufferedImageFuture);

                listener.contactModified(
                    (ContactPropertyChangeEvent)
                        withInstanceOf(ContactPropertyChangeEvent.class));
                times = 1;
            }
        };
    }

    /**
     * Helper method for jabberStatusToPresenceStatus testing.
     *
     * @param presenceMode
     * @param isAvalible
     * @param statusMsg
     * @param from
     * @param expectedQueryStatus expected queriying status
     * @return PresenceStatus returned by jabberStatusToPresenceStatus
     */
    private PresenceStatus expectationsTestJabberStatusToPresence(
        final Presence.Mode presenceMode,
        final boolean isAvalible,
        final String statusMsg,
        final String from,
        final int expectedQueryStatus)
    {
        // Strict expectations are recorded on every call, so each call sets its own mode,
        // availability, status text and sender. It also requires exactly one getStatus call with
        // expectedQueryStatus.
        new Expectations()
        {
            {
                presence.getMode();
                result = presenceMode;

                presence.isAvailable();
                result = isAvalible;

                presence.getStatus();
                result = statusMsg;

                presence.getFrom();
                result = from;

                // expect return presence status based on the input parameters
                jabberStatusEnum.getStatus(expectedQueryStatus);
                result = presenceStatus;
                times = 1;
            }
        };

        // The mapping method is static and receives the mocked provider, whose getJabberStatusEnum
        // returns the mocked enum recorded in init.
        PresenceStatus p = OperationSetPersistentPresenceJabberImpl
            .jabberStatusToPresenceStatus(presence, provider);

        Assert.assertNotNull(helperNullPresenceStatusMSg, p);

        return p;
    }
}
