/*
 * Tests ProtocolProviderServiceJabberImpl with JMockit, replacing its services, operation sets,
 * connection, DNS lookups and credentials with mocks. initDependencies puts the mocked services
 * into a ServiceMap handed to JabberActivatorExpectations, and init then records constructor and
 * static-method expectations so the objects the provider builds are matched to the mocked fields.
 * Each test builds a fresh provider and calls initialize before anything else, then checks calls
 * on the mocks. One test checks that unregister cleans up the presence and multi-user chat sets;
 * the other checks that repeated login failures drive a doubling backoff and a single analytics
 * event.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.net.InetSocketAddress;
import java.text.ParseException;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.jabber.debugger.SmackPacketDebugger;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.credentialsstorage.ScopedCredentialsStorageService;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.service.protocol.UserCredentials;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.SRVRecord;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PasswordFuture;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class TestProtocolProviderServiceJabberImpl
{
    // ProtocolProviderService being tested
    ProtocolProviderServiceJabberImpl provider;

    /**
     * Registry of mocked services, built anew by initDependencies before each test, so no entries
     * carry over from one test to the next.
     */
    ServiceMap serviceMap;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    AnalyticsService analyticsService;

    @Mocked
    UIService uiService;

    @Mocked
    CredentialsStorageService credentialsStorageService;

    @Mocked
    AuthorizationHandler authorizationHandler;

    @Mocked
    NetworkAddressManagerService networkAddressManagerService;

    @Mocked
    ThreadingService threadingService;

    @Mocked
    BundleContext bundleContext;

    /**
     * stubOutClassInitialization keeps the static initializer of the mocked class from running, so
     * none of its real static setup takes place.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ScopedCredentialsStorageService credentialsStorageServiceUser;

    @Mocked
    ProtocolProviderActivator protocolProviderActivator;

    @Mocked
    OperationSetMultiUserChatJabberImpl opSetMuc;

    @Mocked(stubOutClassInitialization = true)
    OperationSetPersistentPresenceJabberImpl opSetPresence;

    @Mocked
    ProtocolIconJabberImpl jabberIcon;

    @Mocked(stubOutClassInitialization = true)
    JabberStatusEnum jabberStatusEnum;

    @Mocked(stubOutClassInitialization = true)
    ChatRoomManager chatRoomManager;

    @Mocked
    OperationSetBasicInstantMessagingJabberImpl opSetIM;

    @Mocked
    OperationSetSpecialMessagingJabberImpl opSetSMS;

    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils configUtils;

    @Mocked(stubOutClassInitialization = true)
    ProtocolProviderFactoryJabberImpl protocolProviderFactory;

    @Mocked(stubOutClassInitialization = true)
    XMPPConnection xmppConnection;

    @Mocked(stubOutClassInitialization = true)
    SecurityAuthority securityAuthority;

    @Mocked(stubOutClassInitialization = true)
    UserCredentials mockCredentials;

    @Mocked(stubOutClassInitialization = true)
    JabberActivator jabberActivator;

    @Mocked(stubOutClassInitialization = true)
    NetworkUtils networkUtils;

    @Mocked(stubOutClassInitialization = true)
    SRVRecord srvRecord;

    @Mocked(stubOutClassInitialization = true)
    InetSocketAddress inetAddress;

    @Mocked(stubOutClassInitialization = true)
    ConnectionConfiguration connectionConfiguration;

    @Mocked(stubOutClassInitialization = true)
    SmackPacketDebugger smackPacketDebugger;

    @Mocked(stubOutClassInitialization = true)
    CarbonManager carbonManager;

    @Mocked(stubOutClassInitialization = true)
    ServiceReference serviceReference;

    @Mocked(stubOutClassInitialization = true)
    CertificateService certificateService;

    @Mocked(stubOutClassInitialization = true)
    ScServiceDiscoveryManager sscServiceDiscoveryManager;

    /**
     * Message carried by every XMPPException that the mocked login throws in the backoff test.
     */
    private static final String authErrorString =
                                            "SASL authentication failed using mechanism PLAIN";

    /**
     * Runs before each test, so both tests share these recordings. Expectations with minTimes = 0
     * may go unused, while the others must each be met at least once or the test fails.
     */
    @Before
    public void init()
            throws DnssecException,
                   ParseException
    {
        initDependencies();
        new Expectations()
        {{
            // Recording a constructor with a mocked instance as its result maps new instances onto
            // that field. Calls the provider makes on objects it builds itself can then be checked
            // through the fields, as the cleanup test does.
            new ProtocolIconJabberImpl(anyString);
            result = jabberIcon;

            JabberStatusEnum.getJabberStatusEnum(anyString);
            result = JabberStatusEnum.AVAILABLE;

            new ChatRoomManager((ProtocolProviderServiceJabberImpl) any);
            result = chatRoomManager;

            new OperationSetBasicInstantMessagingJabberImpl(
                    (ProtocolProviderServiceJabberImpl) any);
            result = opSetIM;

            new OperationSetSpecialMessagingJabberImpl();
            result = opSetSMS;

            new OperationSetMultiUserChatJabberImpl(
                    (ProtocolProviderServiceJabberImpl) any);
            result = opSetMuc;

            new OperationSetPersistentPresenceJabberImpl(
                    (ProtocolProviderServiceJabberImpl)any,
                    (InfoRetreiver) any);
            result = opSetPresence;

            // Message correction is reported as disabled in every test.
            ConfigurationUtils.isImCorrectionEnabled();
            result = false;

            JabberStatusEnum.getJabberStatusEnum(anyString);
            result = JabberStatusEnum.AVAILABLE;

            JabberActivator.getProtocolProviderFactory();
            result = protocolProviderFactory;
            // minTimes = 0 makes the expectation optional, so the cleanup test, which never calls
            // register, does not fail when these connection-related calls are skipped.
            minTimes = 0;

            // The server lookup yields one mocked SRV record and one mocked address.
            NetworkUtils.getSRVRecords(anyString, anyString, anyString);
            result = new SRVRecord[]{srvRecord};
            minTimes = 0;

            NetworkUtils.getAandAAAARecords(
                    anyString, anyInt);
            result = new InetSocketAddress[]{inetAddress};
            minTimes = 0;

            // Non-secure connections are allowed for the account, and the mocked connection
            // reports itself as connected and secure.
            accountID.getAccountPropertyBoolean(
                    "ALLOW_NON_SECURE", false);
            result = true;
            minTimes = 0;

            xmppConnection.isConnected();
            result = true;
            minTimes = 0;

            xmppConnection.isSecureConnection();
            result = true;
            minTimes = 0;

            xmppConnection.getConfiguration();
            result = connectionConfiguration;
            minTimes = 0;

            // The account is enabled, and the user-scoped credentials store returns a password for
            // any key.
            accountID.isEnabled();
            result = true;
            minTimes = 0;

            credentialsStorageService.user();
            result = credentialsStorageServiceUser;
            minTimes = 0;

            // We return a password in all cases
            credentialsStorageServiceUser.loadPassword(anyString);
            result = "password";
            minTimes = 0;
        }};
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(uiService);
        serviceMap.put(credentialsStorageService);
        serviceMap.put(authorizationHandler);
        serviceMap.put(networkAddressManagerService);
        serviceMap.put(bundleContext);
        serviceMap.put(threadingService);
        serviceMap.put(analyticsService);
        new JabberActivatorExpectations(serviceMap);
    }

    @Test
    public void testCleanUpOpSets()
    {
        // initialize has to come before unregister. The verification passes only if unregister
        // calls cleanUp on the presence and multi-user chat sets that init mapped onto
        // opSetPresence and opSetMuc.
        provider = new ProtocolProviderServiceJabberImpl();
        provider.initialize("screenname", accountID);
        provider.unregister();

        new Verifications()
        {{
            opSetPresence.cleanUp();
            opSetMuc.cleanUp();
        }};
    }

    @Test
    public void testServerAuthFailureBackoff()
            throws OperationFailedException,
                   XMPPException
    {
        // Three doublings of a 1000 ms start give 1000 × 2^3 = 8000 ms, which is the final backoff
        // the analytics event must report.
        final int numberDoubles = 3;
        final long initialBackoff = 1000;

        new Expectations()
        {{
            ConfigurationUtils.getImProvSource();
            result = "CommPortal";

            // JMockit cascades the chained global() call to a mock. The recorded keys return 3 for
            // the number of doublings and 1000 for the initial backoff.
            configurationService.global().getInt(
                    "net.java.dalvinix.communicator.impl.protocol.jabber.maxnumberfailuredoubles",
                    anyInt);
            result = numberDoubles;

            configurationService.global().getLong(
                    "net.java.dalvinix.communicator.impl.protocol.jabber.intialfailbackoff",
                    anyLong);
            result = initialBackoff;

            // Every login attempt throws the SASL failure, and times makes the test demand exactly
            // 3 + 3 = 6 attempts; one attempt more or fewer fails the test.
            xmppConnection.login(anyString,
                                 (PasswordFuture) any,
                                 anyString);
            result = new XMPPException(authErrorString);
            times = 3 + numberDoubles;

            threadingService.submit("ReregisterJabber", (Runnable)any);
            // The delegate runs the submitted task at once on the test thread, so the
            // reregistration happens inside register instead of later on another thread. Exactly
            // one submit is expected.
            result = new Delegate<ThreadingService>()
            {
                void delegateSubmit(String name, Runnable runnable)
                {
                    runnable.run();
                }
            };
            times = 1;

            threadingService.schedule("ReregisterJabber",
                                      (CancellableRunnable) any,
                                      anyLong);
            // Scheduled retries work the same way: the delay is ignored and the task runs
            // immediately. The whole retry chain therefore finishes before register returns, so
            // the verification below can check its outcome. Exactly 1 + 3 = 4 scheduled runs are
            // required.
            result = new Delegate<ThreadingService>()
            {
                void delegateSchedule(String name,
                                      CancellableRunnable runnable,
                                      long delay)
                {
                    runnable.run();
                }
            };
            times = 1 + numberDoubles;

        }};

        provider = new ProtocolProviderServiceJabberImpl();
        provider.initialize("screenname", accountID);
        provider.onAllUnresovledContactsLoaded();
        provider.register(securityAuthority);

        // The event must carry both backoff values as strings. The first is "1000"; the second is
        // 1000 × (long) 2.0^3 = 1000 × 8 = "8000". times = 1 requires the event to be sent exactly
        // once.
        new Verifications()
        {{
            // Verify that the analytics event was sent after max retry attempts
            // were made
            analyticsService.onEvent(
                    AnalyticsEventType
                            .XMPP_AUTHENTICATION_BACKOFF_HIT_MAX_FAILURES,
                    new String[]{"Initial backoff ms",
                            String.valueOf(initialBackoff),
                            "Final backoff ms",
                            String.valueOf(initialBackoff *
                                    (long)Math.pow(2.0, numberDoubles))});
            times = 1;
        }};
    }
}
