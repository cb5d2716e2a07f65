/*
 * Exercises CoreNamespaceHandler against JMockit mocks of every OSGi service it reaches through
 * WISPAActivator and ServiceUtils. Each test first calls one of three setup methods, which decide
 * which services the handler sees as registered. It then feeds the handler one input: a protobuf
 * request serialized by multiTypeArgs, a mocked property change, or a motion or notion. Finally it
 * verifies what reaches the mocked ElectronAPIConnector and ack sender. Expected Core messages are
 * built by hand and matched by protobuf value equality, so every field the handler sets must
 * appear in them. The handler's static fields mLogOutThread, sConfigService and sShutdownService
 * outlive a single test, so tests assign them before setup.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.plugin.branding.AboutWindow;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.changepw.PasswordExpiryManager;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.eula.EULAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.provisioning.RefreshSSOToken;
import net.java.dalvinix.communicator.service.provisioning.SsoError;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.apache.commons.lang3.SystemUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Unit tests for {@link CoreNamespaceHandler}
 */
public class TestCoreNamespaceHandler
{
    /**
     * Handler under test. Each test creates it afresh through one of the three setup methods,
     * after the mock-ups it depends on are installed, so no handler state is carried between tests
     * except the handler's static fields.
     */
    private CoreNamespaceHandler mHandler;

    @Mocked WISPAService mWispaService;
    @Mocked ConfigurationService mConfigService;
    @Mocked ShutdownService mShutdownService;
    @Mocked BrandingService mBrandingService;
    @Mocked UpdateService mUpdateService;
    @Mocked ChangePasswordService mChangePasswordService;
    @Mocked CommPortalService mCommPortalService;
    @Mocked ResourceManagementService mResourceService;
    @Mocked AnalyticsService mAnalyticsService;
    /**
     * Class initialization is stubbed out for this type and for the utility classes further down,
     * so their static initializers do not run when JMockit mocks them. Static calls such as
     * PreLoginUtils.isLoggedIn or EULAActivator.acceptEULA can then be recorded and verified
     * directly.
     */
    @Mocked(stubOutClassInitialization = true) ElectronAPIConnector mConnector;
    @Mocked SocketIOServer mServer;
    @Mocked SocketIOClient mClient;
    @Mocked AckRequest mAckSender;
    @Mocked PropertyChangeEvent mPropertyChangeEvent;
    @Mocked BundleContext mBundleContext;
    @Mocked UIService mUIService;
    /**
     * URL service tooling is mocked so that expectUrlServices can decide whether cloud-hosted
     * services are enabled and which services are selected, and so predict the configured URL
     * names in the account.
     */
    @Mocked UrlServiceTools mUrlServiceTools;
    @Mocked UrlServiceTools.UrlService mUrlService;
    @Mocked CredentialsStorageService mCredentialsService;
    @Mocked InsightService mInsightService;
    @Mocked(stubOutClassInitialization = true) PreLoginUtils preLoginUtils;
    @Mocked(stubOutClassInitialization = true) ConfigurationUtils configurationUtils;
    @Mocked(stubOutClassInitialization = true) EULAActivator eulaActivator;
    @Mocked(stubOutClassInitialization = true) ProvisioningParams provisioningParams;

    /**
     * Threading service handed to the handler through the WISPAActivator mock-up.
     * testLogOutOnShutdownServiceRegistered verifies that the pending logout job is submitted to
     * it.
     */
    MockThreadingService mThreadingService = new MockThreadingService();

    /**
     * Logout job that tests plant in the handler's static mLogOutThread before setup. Running it
     * would call beginShutdown(true, false) on the mocked shutdown service, the same call that
     * testLogoutUpdate expects from an update with isLoggedIn false.
     */
    WISPAProcessThread mLogOutThread = new WISPAProcessThread(() -> mShutdownService.beginShutdown(true, false));

    /**
     * Configuration keys the handler is expected to watch or read. Expectations and verifications
     * match on these exact strings, so a key changed in the handler alone makes the matching test
     * fail.
     */
    private static final String PROPERTY_ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    private static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    private static final String FORCE_UPDATE = "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";
    private static final String PASSWORD_EXPIRED = "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";
    private static final String COS_ALLOWS_MAX_UC = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";
    /**
     * Prefix of the per-service name keys. testRegisterPropertyChangeListener appends an index and
     * ".name" to it; index 0, for example, gives CLOUD_HOSTED_BASE + ".0.name".
     */
    private static final String CLOUD_HOSTED_BASE = "net.java.dalvinix.communicator.impl.gui.main.urlservices.cloudhosted";
    /**
     * Key under which a token cache received from the front-end is stored as a password in the
     * user credentials store, checked by both token-cache tests.
     */
    private static final String PROPERTY_ENCRYPTED_MSAL_CACHE = "net.java.dalvinix.communicator.plugin.provisioning.token_cache";

    /**
     * Set up for {@link CoreNamespaceHandler} when all required OSGI services are available.
     */
    public void setUpAllServices()
    {
        // ServiceUtils is replaced for the rest of the test. Here getServices reports every
        // requested service as registered at once, so the handler never waits for a service.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses, ServiceUtils.MultiServiceCallback callback)
            {
                // Clear the handler's logout thread before reporting the services as registered.
                CoreNamespaceHandler.mLogOutThread = null;
                // Runs synchronously inside getServices, so the handler's registration work has
                // finished by the time the call that asked for the services returns.
                callback.onServicesRegistered();
            }

            // Shutdown requests that go through ServiceUtils are swallowed, so a test reaching a
            // shutdown or logout path cannot stop anything real.
            @Mock
            public void shutdownAll(BundleContext callingContext, boolean logOut, boolean electronTriggered)
            {
                // NO-OP
            }
        };

        // The activator's getters all return this test's mocks, which is how the handler reaches
        // its services. getThreadingService returns the MockThreadingService instance held in this
        // class, not a JMockit mock.
        new MockUp<WISPAActivator>()
        {
            @Mock public ThreadingService getThreadingService() { return mThreadingService; }
            @Mock public ConfigurationService getConfigurationService() { return mConfigService; }
            @Mock public ShutdownService getShutdownService() { return mShutdownService; }
            @Mock public BrandingService getBrandingService() { return mBrandingService; }
            @Mock public UpdateService getUpdateService() { return mUpdateService; }
            @Mock public ChangePasswordService getChangePasswordService() { return mChangePasswordService; }
            @Mock public CommPortalService getCommPortalService() { return mCommPortalService; }
            @Mock public ResourceManagementService getResourceService() { return mResourceService; }
            @Mock public AnalyticsService getAnalyticsService() { return mAnalyticsService; }
            @Mock public BundleContext getBundleContext() { return mBundleContext; }
            @Mock public UIService getUIService() { return mUIService; }
            @Mock public WISPAService getWISPAService() { return mWispaService; }
            @Mock public CredentialsStorageService getsCredentialsService() { return mCredentialsService; }
            @Mock public InsightService getInsightService() { return mInsightService; }
        };

        // Showing the About window is reduced to nothing. testViewAbout still tolerates an Error
        // raised elsewhere in AboutWindow.
        new MockUp<AboutWindow>()
        {
            @Mock public void setVisible(boolean visible) { /* NO-OP */ }
        };

        // minTimes = 0 relaxes JMockit's default that a recorded call must happen at least once.
        // Tests in which the handler never checks the channel still pass, while any check sees an
        // open channel.
        new Expectations()
        {
            {
                mClient.isChannelOpen(); result = true; minTimes = 0;
            }
        };

        // Built after the mock-ups are installed, so every service lookup the handler makes is
        // answered by them.
        mHandler = new CoreNamespaceHandler(mConnector);
    }

    /**
     * Set up for {@link CoreNamespaceHandler} when only the {@link ShutdownService} is available.
     */
    public void setUpWithShutdownService()
    {
        // Only ShutdownService is delivered by getService. Requests for any other class are
        // dropped and their callbacks never fire, so the handler gets the shutdown service and
        // nothing else.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public <T> void getService(BundleContext context, Class<T> serviceClass, ServiceUtils.ServiceCallback<T> callback)
            {
                if (serviceClass == ShutdownService.class)
                {
                    callback.onServiceRegistered(mShutdownService);
                }
            }

            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses, ServiceUtils.MultiServiceCallback callback)
            {
                // getServices never calls its callback and instead clears the static configuration
                // service. A value left by an earlier test therefore cannot make this handler look
                // configured; canRunActions is then expected to be false.
                CoreNamespaceHandler.sConfigService = null;
            }

            @Mock
            public void shutdownAll(BundleContext callingContext, boolean logOut, boolean electronTriggered) { /* NO-OP */ }
        };

        // Only three activator getters are replaced in this configuration, matching the single
        // service it delivers.
        new MockUp<WISPAActivator>()
        {
            @Mock public ThreadingService getThreadingService() { return mThreadingService; }
            @Mock public ShutdownService getShutdownService() { return mShutdownService; }
            @Mock public BundleContext getBundleContext() { return mBundleContext; }
        };

        // A handler built this way has a shutdown service but no configuration service. Logout
        // updates and shutdown actions are then expected to go through beginShutdown.
        mHandler = new CoreNamespaceHandler(mConnector);
    }

    /**
     * Set up for {@link CoreNamespaceHandler} when only the {@link ConfigurationService} is available.
     */
    public void setUpWithConfigService()
    {
        // Mirror of the shutdown-only setup: only ConfigurationService is delivered by getService,
        // and getServices never fires its callback.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public <T> void getService(BundleContext context, Class<T> serviceClass, ServiceUtils.ServiceCallback<T> callback)
            {
                if (serviceClass == ConfigurationService.class)
                {
                    callback.onServiceRegistered(mConfigService);
                }
            }

            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses, ServiceUtils.MultiServiceCallback callback)
            {
                // Clearing the static shutdown service leaves the handler without one, which is
                // the condition the manual-logout and early-shutdown tests need.
                CoreNamespaceHandler.sShutdownService = null;
            }

            @Mock
            public void shutdownAll(BundleContext callingContext, boolean logOut, boolean electronTriggered) { /* NO-OP */ };
        };

        new MockUp<WISPAActivator>()
        {
            @Mock public ThreadingService getThreadingService() { return mThreadingService; }
            @Mock public ConfigurationService getConfigurationService() { return mConfigService; }
            @Mock public BundleContext getBundleContext() { return mBundleContext; }
        };

        // A handler built this way is expected to log out by hand, as checked by
        // verifyManualLogout, whenever it is asked to log out.
        mHandler = new CoreNamespaceHandler(mConnector);
    }

    @Test
    public void testRegister()
    {
        setUpAllServices();

        // The register payload is an empty byte array followed by correlator 1, the same
        // two-element layout that multiTypeArgs builds for real requests.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                // Registration is confirmed by the literal ack text and by attaching this client
                // to the connector under the handler's own namespace; each must happen exactly
                // once.
                mAckSender.sendAckData("REGISTERED CORE"); times = 1;
                mConnector.setClient(mHandler.getNamespace(), mClient); times = 1;
            }
        };
    }

    /**
     * Test that the logout thread is submitted once the shutdown service is registered.
     */
    @Test
    public void testLogOutOnShutdownServiceRegistered()
    {
        // A pending logout is planted before construction. With only the shutdown service
        // delivered, its registration is expected to submit that exact job under the name
        // "processAccountUpdate".
        CoreNamespaceHandler.mLogOutThread = mLogOutThread;
        setUpWithShutdownService();

        new Verifications()
        {
            {
                mThreadingService.submit("processAccountUpdate", CoreNamespaceHandler.mLogOutThread); times = 1;
            }
        };
    }

    /**
     * Test that a manual logout is performed when only the config service is registered.
     */
    @Test
    public void testLogOutOnConfigServiceRegistered()
    {
        CoreNamespaceHandler.mLogOutThread = mLogOutThread;
        // The shutdown service is cleared as well, so the config-only setup cannot inherit one
        // from an earlier test. With a pending logout and no shutdown service, the handler is
        // expected to log out by hand.
        CoreNamespaceHandler.sShutdownService = null;
        setUpWithConfigService();

        verifyManualLogout();
    }

    /**
     * Verify manual logout
     */
    public void verifyManualLogout()
    {
        // Manual logout is checked as three calls made once each: forget stored credentials, flush
        // pending user configuration, then shut all bundles down through the mocked bundle
        // context.
        new Verifications()
        {
            {
                ConfigurationUtils.forgetUserCredentials(true); times = 1;
                mConfigService.user().storePendingConfigurationNow(true); times = 1;
                ServiceUtils.shutdownAll(mBundleContext); times = 1;
            }
        };
    }

    @Test
    public void testRegisterPropertyChangeListener()
    {
        setUpAllServices();

        new Verifications()
        {
            {
                // The active-user key is watched on global configuration, while every other key is
                // watched on the user scope.
                mConfigService.global().addPropertyChangeListener(PROPERTY_ACTIVE_USER, (PropertyChangeListener)any); times = 1;
                mConfigService.user().addPropertyChangeListener(LATEST_EULA_ACCEPTED, (PropertyChangeListener)any); times = 1;
                mConfigService.user().addPropertyChangeListener(PASSWORD_EXPIRED, (PropertyChangeListener)any); times = 1;
                mConfigService.user().addPropertyChangeListener(FORCE_UPDATE, (PropertyChangeListener)any); times = 1;
                mConfigService.user().addPropertyChangeListener(COS_ALLOWS_MAX_UC, (PropertyChangeListener)any); times = 1;
                // Indices 0 to 4 must each be registered once; index 3, for example, is
                // CLOUD_HOSTED_BASE + ".3.name". The loop records one verification per key, so a
                // missing index fails its own check.
                for (int i = 0; i < 5; i++)
                {
                    mConfigService.user().addPropertyChangeListener(CLOUD_HOSTED_BASE + "." + i + ".name",
                                                                    (PropertyChangeListener)any);
                    times = 1;
                }
            }
        };
    }

    @Test
    public void testRegisterMissingLocationListener()
    {
        setUpAllServices();

        new Verifications()
        {
            {
                // The handler must subscribe to CommPortal's missing-location updates exactly once
                // while it registers with the fully available services.
                mCommPortalService.addMissingLocationUpdateListener((PropertyChangeListener)any); times = 1;
            }
        };
    }

    @Test
    public void testConnectionChange()
    {
        setUpAllServices();
        // Both flags are false here and must come out as a ConnectivityState with both false,
        // which createDefaultConnectivityState builds.
        ConnectionState connectionState = new ConnectionState();
        connectionState.callsDisconnected = false;
        connectionState.chatDisconnected = false;

        // The expected message has login true, EULA accepted and COS allowed, giving
        // AVAILABLE_TO_USE. Because protobuf equality compares every field, the connectivity state
        // must be present as well.
        Core.Account request = Core.Account.newBuilder()
                                            .setIsLoggedIn(true)
                                            .setAvailabilityState(Core.AvailabilityState.AVAILABLE_TO_USE)
                                            .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                            .setConnectivityState(createDefaultConnectivityState())
                                            .setAskForRatings(false)
                                            .build();

        expectUserLoggedIn(true);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        // With URL services disabled the selected list is empty, so no configured URL name appears
        // in the expected account.
        expectUrlServices(false);

        mHandler.notifyConnectivityChanged(connectionState);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, request); times = 1;
            }
        };
    }

    @Test
    public void testReceiveShutdown()
    {
        setUpWithShutdownService();

        // A shutdown action with the shutdown service present must be acknowledged and passed to
        // beginShutdown(false, true), unlike the logout path, which passes (true, false).
        Core.CoreAction request = Core.CoreAction.newBuilder().setShutdown(true).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mShutdownService.beginShutdown(false, true); times = 1;
            }
        };
    }

    @Test
    public void testEarlyShutdown()
    {
        // No pending logout and no shutdown service: the shutdown action must fall back to
        // ServiceUtils.shutdownAll and must never call beginShutdown.
        CoreNamespaceHandler.mLogOutThread = null;
        setUpWithConfigService();

        Core.CoreAction request = Core.CoreAction.newBuilder().setShutdown(true).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                ServiceUtils.shutdownAll(mBundleContext); times = 1;
                mShutdownService.beginShutdown(false, true); times = 0;
            }
        };
    }

    @Test
    public void testSendShutdown()
    {
        setUpAllServices();

        // A SHUTDOWN motion is expected to become a CoreMotion with only the shutdown flag set,
        // sent as a MOTION event on the core namespace.
        Core.CoreMotion coreMotion = Core.CoreMotion.newBuilder().setShutdown(true).build();
        mHandler.notifyCoreMotion(new WISPAMotion(WISPAMotionType.SHUTDOWN));

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.MOTION, coreMotion); times = 1;
            }
        };
    }

    @Test
    public void testShowLoggingIn()
    {
        setUpAllServices();

        Core.CoreMotion coreMotion = Core.CoreMotion.newBuilder().setShowLoggingIn(true).build();
        mHandler.notifyCoreMotion(new WISPAMotion(WISPAMotionType.SHOW_LOGGING_IN));

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.MOTION, coreMotion); times = 1;
            }
        };
    }

    @Test
    public void testRefreshSSOToken()
    {
        setUpAllServices();

        String mockTkn = "mockTkn";
        String mockCache = "mockCache";
        Core.RefreshSSOToken ssoToken = Core.RefreshSSOToken.newBuilder()
                                                            .setToken(mockTkn)
                                                            .setTokenCache(mockCache)
                                                            .build();
        // The domain RefreshSSOToken carries the same token and cache strings, and the handler is
        // expected to copy both into the CoreMotion's refresh field.
        RefreshSSOToken refreshSSOToken = new RefreshSSOToken(mockTkn, mockCache);
        Core.CoreMotion coreMotion = Core.CoreMotion.newBuilder().setRefreshSsoToken(ssoToken).build();

        mHandler.notifyCoreMotion(new WISPAMotion(WISPAMotionType.REFRESH_SSO_TOKEN, refreshSSOToken));

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.MOTION, coreMotion); times = 1;
            }
        };
    }

    @Test
    public void testUndefinedMotion()
    {
        setUpAllServices();

        // An ERROR motion has no CoreMotion mapping. The verification only forbids sending an
        // empty CoreMotion for it.
        Core.CoreMotion coreMotion = Core.CoreMotion.newBuilder().build();
        mHandler.notifyCoreMotion(new WISPAMotion(WISPAMotionType.ERROR));

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.MOTION, coreMotion); times = 0;
            }
        };
    }

    @Test
    public void testUndefinedNotion()
    {
        setUpAllServices();

        // Same check for notions: an ERROR notion must not produce an empty CoreNotion.
        Core.CoreNotion coreNotion = Core.CoreNotion.newBuilder().build();
        mHandler.notifyCoreNotion(new WISPANotion(WISPANotionType.ERROR));

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.NOTION, coreNotion); times = 0;
            }
        };
    }

    @Test
    public void testSendNotion()
    {
        setUpAllServices();

        // A SEND_SALT notion with payload "salt" must come out as a CoreNotion whose salt field,
        // set through setSetSalt, holds that string.
        WISPANotion wispaNotion = new WISPANotion(WISPANotionType.SEND_SALT, "salt");
        mHandler.notifyCoreNotion(wispaNotion);

        new Verifications()
        {
            {
                Core.CoreNotion coreNotion = Core.CoreNotion.newBuilder().setSetSalt("salt").build();
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.NOTION, coreNotion); times = 1;
            }
        };
    }

    @Test
    public void testRequestRateTheApp()
    {
        setUpAllServices();

        // A RATING motion is expected to produce two events. One is the motion asking the
        // front-end to show the ratings prompt. The other is a refreshed Account whose
        // askForRatings follows the analytics service's waiting flag, true here.
        Core.CoreMotion coreMotion = Core.CoreMotion.newBuilder().setShowAskForRatings(true).build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(true))
                                           .setAskForRatings(true)
                                           .build();

        expectUserAcceptedEula(true);
        expectAskForRating(true);
        expectUserLoggedIn(true);
        expectCosAllowed(true);
        // The branded instructions come back null, yet the expected state carries "", so the
        // handler is expected to send an empty string in that case.
        expectMissingLocation(true, null);
        expectUrlServices(false);

        mHandler.notifyCoreMotion(new WISPAMotion(WISPAMotionType.RATING));

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.MOTION, coreMotion); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testNotifyUpdateRemoteCallsWithData()
    {
        setUpAllServices();

        String callNumber = "1234";
        String callId = "ID1234";
        // An in-progress call with a number and an ID must be sent as a remote RemoteCall carrying
        // both values unchanged.
        Core.RemoteCall remoteCall = Core.RemoteCall.newBuilder().setRemote(true).setRemoteParty(callNumber).setRemoteCallId(callId).build();

        expectCosAllowed(true);
        expectUserAcceptedEula(true);

        CallData data = new CallData(CallState.CALL_IN_PROGRESS.toString(), callNumber, "Call Pull", callId);

        mHandler.notifyUpdateRemoteCalls(data);
        verifyRemoteCallData(remoteCall);
    }

    @Test
    public void testNotifyUpdateRemoteCallsWithSomeData()
    {
        setUpAllServices();

        // Empty number and ID strings are expected to yield remote false with no party or ID. This
        // is the same result as when no call data is given at all.
        Core.RemoteCall remoteCall = Core.RemoteCall.newBuilder().setRemote(false).build();

        expectCosAllowed(true);
        expectUserAcceptedEula(true);

        CallData data = new CallData(CallState.CALL_IN_PROGRESS.toString(), "", "Call Pull", "");

        mHandler.notifyUpdateRemoteCalls(data);
        verifyRemoteCallData(remoteCall);
    }

    @Test
    public void testNotifyUpdateRemoteCallsWithNoData()
    {
        setUpAllServices();

        Core.RemoteCall remoteCall = Core.RemoteCall.newBuilder().setRemote(false).build();

        expectCosAllowed(true);
        expectUserAcceptedEula(true);

        // A null payload is expected to be treated like a call with no data, producing a
        // non-remote RemoteCall.
        Object data = null;

        mHandler.notifyUpdateRemoteCalls(data);
        verifyRemoteCallData(remoteCall);
    }

    public void verifyRemoteCallData(Core.RemoteCall remoteCall)
    {
        // The expected Account for remote-call updates holds only the emergency state,
        // askForRatings and the call. isLoggedIn is not recorded in these tests, so the mocked
        // PreLoginUtils answers false.
        Core.Account account = Core.Account.newBuilder()
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .setRemoteCall(remoteCall)
                                           .build();

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testNotifyLoggedIn()
    {
        setUpAllServices();

        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(true))
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(true);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        expectMissingLocation(true, null);
        expectUrlServices(false);

        // A change to the active-user property is expected to re-send the whole account. The event
        // is a mock and no value is recorded for it in this test.
        mHandler.onActiveUserConfigChanged(mPropertyChangeEvent);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testNotifyLoggedOut()
    {
        setUpAllServices();

        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(false)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(false);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        expectMissingLocation(false, null);
        expectUrlServices(false);

        mHandler.onActiveUserConfigChanged(mPropertyChangeEvent);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testNotifyPasswordIsExpiring()
    {
        setUpAllServices();

        // Three days until expiry must appear in daysTillPasswordExpiry. No EULA result is
        // recorded, so the mocked getBoolean returns false and the expected availability is
        // TERMS_AND_PRIVACY_NOT_ACCEPTED.
        new MockUp<PasswordExpiryManager>()
        {
            @Mock
            public int getDaysUntilExpiry() { return 3; }
        };

        Core.Account account = Core.Account.newBuilder()
                                           .setAvailabilityState(Core.AvailabilityState.TERMS_AND_PRIVACY_NOT_ACCEPTED)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .setDaysTillPasswordExpiry(3)
                                           .build();

        expectUrlServices(false);
        expectCosAllowed(true);

        mHandler.notifyAccountUpdated();

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testDoNotNotifyPasswordIsNotExpiring()
    {
        setUpAllServices();

        // A value of -1 days stands for no pending expiry here. The verification only forbids this
        // particular message carrying -1, so other account messages may still be sent.
        new MockUp<PasswordExpiryManager>()
        {
            @Mock
            public int getDaysUntilExpiry() { return -1; }
        };

        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(false)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setDaysTillPasswordExpiry(-1)
                                           .build();

        expectUrlServices(false);
        expectCosAllowed(true);

        mHandler.notifyAccountUpdated();

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 0;
            }
        };
    }

    @Test
    public void testHandleGetAccountLoggedIn()
    {
        setUpAllServices();

        // A get request carries an empty Account. The handler is expected to send a bare ack and
        // then push the current account separately as a DATA event.
        Core.Account request = Core.Account.newBuilder().build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(true);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        expectMissingLocation(false, null);
        expectUrlServices(false);

        mHandler.handleGet(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testHandleGetAccountLoggedOut()
    {
        setUpAllServices();

        Core.Account request = Core.Account.newBuilder().build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(false)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .build();

        expectUserAcceptedEula(true);
        expectUserLoggedIn(false);
        expectCosAllowed(true);
        expectMissingLocation(false, null);
        expectUrlServices(false);

        mHandler.handleGet(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testHandleGetMissingLocation()
    {
        setUpAllServices();

        Core.Account request = Core.Account.newBuilder().build();
        // With the location missing, the branded instructions string must be copied into
        // instructionsIfMissing.
        Core.EmergencyLocationState emergencyLocationState = Core.EmergencyLocationState.newBuilder().setIsMissing(true).setInstructionsIfMissing("Some branded string").build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setEmergencyLocationState(emergencyLocationState)
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(true);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        expectMissingLocation(true, "Some branded string");
        expectUrlServices(false);

        mHandler.handleGet(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testNotifyEULAAccepted()
    {
        // Each of these paired tests runs one parameterised helper further down with both values
        // of its flag.
        notifyEULAConfig(true);
    }

    @Test
    public void testNotifyEULANotAccepted()
    {
        notifyEULAConfig(false);
    }

    @Test
    public void testNotifyCosAllowed()
    {
        notifyCosConfig(true);
    }

    @Test
    public void testNotifyCosNotAllowed()
    {
        notifyCosConfig(false);
    }

    @Test
    public void testNotifyLocationMissing()
    {
        notifyLocationConfig(true);
    }

    @Test
    public void testNotifyLocationNotMissing()
    {
        notifyLocationConfig(false);
    }

    @Test
    public void testSPUrlsStateChange()
    {
        setUpAllServices();

        // The cloud-hosted service selected in expectUrlServices is named "Test service name", and
        // that name must appear as the single spConfiguredUrlName entry.
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setAvailabilityState(Core.AvailabilityState.AVAILABLE_TO_USE)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .addSpConfiguredUrlName("Test service name")
                                           .build();

        expectUserAcceptedEula(true);
        expectUserLoggedIn(true);
        expectMissingLocation(false, null);
        expectUrlServices(true);
        expectCosAllowed(true);

        mHandler.onSpURLsStateChange(mPropertyChangeEvent);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testViewAbout()
    {
        setUpAllServices();

        // The ack is recorded before the call with times = 1, so JMockit checks the count when the
        // test ends, including on the path where an Error is caught.
        new Expectations()
        {
            {
                mAckSender.sendAckData(); times = 1;
            }
        };

        Core.CoreAction request = Core.CoreAction.newBuilder().setViewAbout(true).build();

        try
        {
            mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);
        }
        catch (Error e)
        {
            // An error here is accepted as long as the stack contains AboutWindow
            StringWriter sw = new StringWriter();
            // The full trace, including causes, is printed into a string so that any frame
            // mentioning AboutWindow is found; any other Error fails the assertion.
            e.printStackTrace(new PrintWriter(sw));
            Assert.assertTrue(sw.toString().contains("AboutWindow"));
        }
    }

    @Test
    public void testViewChangePasswordService()
    {
        setUpAllServices();

        Core.CoreAction request = Core.CoreAction.newBuilder().setViewChangePassword(true).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                // Viewing change password must reach the change-password service exactly once,
                // after the action is acknowledged.
                mChangePasswordService.showChangePassword(); times = 1;
            }
        };
    }

    @Test
    public void testManualLogin()
    {
        setUpAllServices();

        String mockUsername = "Mock";
        String mockPass = "1234";
        // The four login fields must reach PreLoginUtils unchanged, followed by a SERVICE_PROVIDER
        // event and a LOGIN event.
        Core.ManualLogin manualLogin = Core.ManualLogin.newBuilder()
                                                       .setUsername(mockUsername)
                                                       .setPassword(mockPass)
                                                       .setRememberPassword(true)
                                                       .setUseRememberedLogin(true)
                                                       .build();
        Core.CoreAction request = Core.CoreAction.newBuilder().setManualLogin(manualLogin).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                PreLoginUtils.setManualLoginData(mockUsername, mockPass, true, true); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.SERVICE_PROVIDER); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN); times = 1;
            }
        };
    }

    @Test
    public void testManualLoginWithConfigServiceNotAvailable()
    {
        // The same manual-login flow, run without a configuration service, must still hand over
        // the data and fire both events.
        setUpWithShutdownService();

        String mockUsername = "Mock";
        String mockPass = "1234";
        Core.ManualLogin manualLogin = Core.ManualLogin.newBuilder()
                                                       .setUsername(mockUsername)
                                                       .setPassword(mockPass)
                                                       .setRememberPassword(true)
                                                       .setUseRememberedLogin(true)
                                                       .build();
        Core.CoreAction request = Core.CoreAction.newBuilder().setManualLogin(manualLogin).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                PreLoginUtils.setManualLoginData(mockUsername, mockPass, true, true); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.SERVICE_PROVIDER); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN); times = 1;
            }
        };
    }

    @Test
    public void testSSOLogin()
    {
        setUpAllServices();

        new MockUp<PreLoginUtils>()
        {
            // hasSSOToken is forced true. In this case the successful SSO login is also expected
            // to store the token in the user credentials store.
            @Mock public boolean hasSSOToken() { return true; }
        };

        String mockUsername = "Mock";
        String mockToken = "MockTkn";
        Core.SSOLogin ssoLogin = Core.SSOLogin.newBuilder()
                                              .setUsername(mockUsername)
                                              .setToken(mockToken)
                                              .setSsoErrorValue(-1)
                                              .build();
        Core.CoreAction request = Core.CoreAction.newBuilder().setSsoLogin(ssoLogin).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                PreLoginUtils.setSSOData(mockUsername, mockToken, null); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.SERVICE_PROVIDER); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN); times = 1;

                mCredentialsService.user().storePassword("net.java.dalvinix.communicator.plugin.provisioning.sso_token", mockToken); times = 1;
            }
        };
    }

    @Test
    public void testFailedSOLogin_networkError()
    {
        testFailedSSOLogin(Core.SsoError.NETWORK_ERROR);
    }

    @Test
    public void testFailedSOLogin_authError()
    {
        testFailedSSOLogin(Core.SsoError.AUTH_ERROR);
    }

    private void testFailedSSOLogin(Core.SsoError wispaSsoError)
    {
        setUpAllServices();

        String mockUsername = "Mock";
        String mockToken = "MockTkn";
        Core.SSOLogin ssoLogin = Core.SSOLogin.newBuilder()
                                              .setUsername(mockUsername)
                                              .setToken(mockToken)
                                              .setSsoError(wispaSsoError)
                                              .build();
        Core.CoreAction request = Core.CoreAction.newBuilder().setSsoLogin(ssoLogin).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        // Maps the protobuf error onto the provisioning enum the handler is expected to pass. Only
        // the two values used by the tests are covered.
        SsoError provisioningSsoError = (wispaSsoError == Core.SsoError.NETWORK_ERROR ?
                net.java.dalvinix.communicator.service.provisioning.SsoError.NETWORK_ERROR :
                net.java.dalvinix.communicator.service.provisioning.SsoError.AUTH_ERROR);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                PreLoginUtils.setSSOData(mockUsername, mockToken, provisioningSsoError); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.SERVICE_PROVIDER); times = 1;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN); times = 1;

                // A failed SSO login must not touch the user credentials store at all.
                mCredentialsService.user(); times = 0;
            }
        };
    }

    @Test
    public void testHasTokenHashLoggedIn()
    {
        setUpAllServices();

        String mockToken = "MockTkn";
        // A token-cache action must be acknowledged and stored under PROPERTY_ENCRYPTED_MSAL_CACHE
        // in the user credentials store.
        Core.CoreAction request = Core.CoreAction.newBuilder().setTokenCache(mockToken).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;

                mCredentialsService.user().storePassword(PROPERTY_ENCRYPTED_MSAL_CACHE, mockToken); times = 1;
            }
        };
    }

    @Test
    public void testHasTokenHashLoggedOut()
    {
        setUpAllServices();

        String mockToken = "MockTkn";
        Core.CoreAction request = Core.CoreAction.newBuilder().setTokenCache(mockToken).build();

        // user() on every ConfigurationService returns null, modelling no logged-in user. The
        // cache must still be stored, because it goes to the credentials store rather than to user
        // configuration.
        new MockUp<ConfigurationService>()
        {
            @Mock
            ScopedConfigurationService user() { return null; }
        };

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;

                mCredentialsService.user().storePassword(PROPERTY_ENCRYPTED_MSAL_CACHE, mockToken); times = 1;
            }
        };
    }

    @Test
    public void testUpdateCheck()
    {
        setUpAllServices();

        // Update handling is only exercised on Windows; elsewhere JUnit marks the test as skipped.
        // The assumption comes after setup, so setup still runs on every platform.
        Assume.assumeTrue(SystemUtils.IS_OS_WINDOWS);

        Core.CheckForUpdates checkForUpdates = Core.CheckForUpdates.newBuilder().setIsUserTriggered(true).build();
        Core.CoreAction request = Core.CoreAction.newBuilder().setCheckForUpdates(checkForUpdates).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mUpdateService.checkForUpdates(true); times = 1;
            }
        };
    }

    @Test
    public void testUpdateEvent()
    {
        setUpAllServices();

        Assume.assumeTrue(SystemUtils.IS_OS_WINDOWS);

        // UPDATE must trigger updateIfAvailable, while CANCEL in the next test must force the
        // application to quit.
        Core.CoreAction request = Core.CoreAction.newBuilder().setUpdateEvent(Core.UpdateEvent.UPDATE).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mUpdateService.updateIfAvailable(); times = 1;
            }
        };
    }

    @Test
    public void testUpdateCancelEvent()
    {
        setUpAllServices();

        Assume.assumeTrue(SystemUtils.IS_OS_WINDOWS);

        Core.CoreAction request = Core.CoreAction.newBuilder().setUpdateEvent(Core.UpdateEvent.CANCEL).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mUpdateService.forceQuitApplication(); times = 1;
            }
        };
    }

    @Test
    public void testUpdateDownloadCancelEvent()
    {
        setUpAllServices();

        Assume.assumeTrue(SystemUtils.IS_OS_WINDOWS);

        // Cancelling a download is a separate action field from the update event, and it maps to
        // cancelUpdateDownload.
        Core.CoreAction request = Core.CoreAction.newBuilder().setCancelUpdateDownload(true).build();

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mUpdateService.cancelUpdateDownload(); times = 1;
            }
        };
    }

    @Test
    public void testStopAskingForRatingsTemporarily()
    {
        setUpAllServices();

        // TEMPORARILY counts as a submitted rating for analytics, while PERMANENTLY counts as
        // refused. Both then re-send the account with askForRatings false, taken from the recorded
        // waiting flag.
        Core.CoreAction request = Core.CoreAction.newBuilder().setStopAskingForRatings(Core.StopAskingForRatings.TEMPORARILY).build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(true))
                                           .setAskForRatings(false)
                                           .build();

        expectUserAcceptedEula(true);
        expectAskForRating(false);
        expectUserLoggedIn(true);
        expectCosAllowed(true);
        expectMissingLocation(true, null);
        expectUrlServices(false);

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mAnalyticsService.onAppRatingSubmitted(); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testStopAskingForRatingsPermanently()
    {
        setUpAllServices();

        Core.CoreAction request = Core.CoreAction.newBuilder().setStopAskingForRatings(Core.StopAskingForRatings.PERMANENTLY).build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(true))
                                           .setAskForRatings(false)
                                           .build();

        expectAskForRating(false);
        expectUserAcceptedEula(true);
        expectUserLoggedIn(true);
        expectCosAllowed(true);
        expectMissingLocation(true, null);
        expectUrlServices(false);

        mHandler.handleAction(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mAnalyticsService.onAppRatingRefused(); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    @Test
    public void testLogoutUpdate()
    {
        setUpWithShutdownService();

        // An update with isLoggedIn false is a logout request. With the shutdown service present
        // it must begin a shutdown with (true, false).
        Core.Account request = Core.Account.newBuilder().setIsLoggedIn(false).build();

        mHandler.handleUpdate(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                mShutdownService.beginShutdown(true, false); times = 1;
            }
        };
    }

    @Test
    public void testEarlyLogoutUpdate()
    {
        // Without a pending logout thread or a shutdown service, the same logout update must end
        // in the manual logout sequence.
        CoreNamespaceHandler.mLogOutThread = null;
        setUpWithConfigService();

        Core.Account request = Core.Account.newBuilder().setIsLoggedIn(false).build();

        mHandler.handleUpdate(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
            }
        };

        verifyManualLogout();
    }

    @Test
    public void testHandleEULAUpdate()
    {
        setUpAllServices();

        // An update carrying AVAILABLE_TO_USE is expected to accept the EULA and echo the
        // resulting account. With the recorded values, that account equals the request itself.
        Core.Account request = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setAvailabilityState(Core.AvailabilityState.AVAILABLE_TO_USE)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(false))
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(true);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        expectUrlServices(false);

        mHandler.handleUpdate(mClient, multiTypeArgs(request), mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData(); times = 1;
                EULAActivator.acceptEULA(); times = 1;
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, request); times = 1;
            }
        };
    }

    @Test
    public void testCanRunActionsLoggedOutAndNotUsingLoginLink()
    {
        setUpAllServices();

        // Logged out, because isLoggedIn is unrecorded and so false, and not logging in through a
        // link; with all services up, actions are still allowed.
        Assert.assertTrue(mHandler.canRunActions());
    }

    @Test
    public void testCanRunActionsWhenLoginWithLinkAndServicesAreUp()
    {
        setUpAllServices();

        new Expectations()
        {
            {
                // Recorded with times = 1, so canRunActions must consult the login-link flag
                // exactly once.
                ProvisioningParams.shouldAutomaticallyLoginViaLink();
                result = true;
                times = 1;
            }
        };

        Assert.assertTrue(mHandler.canRunActions());
    }

    @Test
    public void testCanRunActionsWhenLoggedInAndServicesAreUp()
    {
        setUpAllServices();

        expectUserLoggedIn(true);

        Assert.assertTrue(mHandler.canRunActions());
    }

    @Test
    public void testCanRunActionsWhenConfigServiceIsDown()
    {
        setUpWithShutdownService();

        // No configuration service, so actions must be refused regardless of login state.
        Assert.assertFalse(mHandler.canRunActions());
    }

    @Test
    public void testCanRunActionsWhenOtherServiceIsDown()
    {
        setUpWithConfigService();

        // Logged in but without the shutdown and other services, so actions must still be refused.
        expectUserLoggedIn(true);

        Assert.assertFalse(mHandler.canRunActions());
    }

    /**
     * Test configuration that is sent to the Electron front-end when a new EULA value is received.
     *
     * @param isAccepted True if the EULA has been accepted.
     */
    public void notifyEULAConfig(boolean isAccepted)
    {
        setUpAllServices();

        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setAvailabilityState(isAccepted ?
                                                                     Core.AvailabilityState.AVAILABLE_TO_USE :
                                                                     Core.AvailabilityState.TERMS_AND_PRIVACY_NOT_ACCEPTED)
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(true))
                                           .setAskForRatings(false)
                                           .build();

        new Expectations()
        {
            {
                // The event's new value is recorded as true and must be read at least once. The
                // expected availability, though, follows the stored EULA flag, so for isAccepted
                // false the handler is expected to report TERMS_AND_PRIVACY_NOT_ACCEPTED despite
                // the event.
                mPropertyChangeEvent.getNewValue(); result = true;
            }
        };

        expectUserLoggedIn(true);
        expectUserAcceptedEula(isAccepted);
        expectCosAllowed(true);
        expectMissingLocation(true, "");
        expectUrlServices(false);

        mHandler.onEulaAcceptanceStateChange(mPropertyChangeEvent);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    /**
     * Test configuration that is sent to the Electron front-end when a new COS value is received.
     *
     * @param isAllowed True if MaX UC is allowed in the COS
     */
    public void notifyCosConfig(boolean isAllowed)
    {
        setUpAllServices();

        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setAvailabilityState(isAllowed ?
                                                                     Core.AvailabilityState.AVAILABLE_TO_USE :
                                                                     Core.AvailabilityState.MAX_UC_NOT_ALLOWED_IN_COS )
                                           .setEmergencyLocationState(createDefaultEmergencyLocationState(true))
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(true);
        // The EULA read is recorded only when COS is allowed. A recorded call must occur at least
        // once, so recording it for the disallowed case would demand a read that this test does
        // not expect; MAX_UC_NOT_ALLOWED_IN_COS is expected then.
        if (isAllowed) { expectUserAcceptedEula(true); }
        expectCosAllowed(isAllowed);
        expectMissingLocation(true, "");
        expectUrlServices(false);

        mHandler.onCosAllowedStateChange(mPropertyChangeEvent);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    /**
     * Test configuration that is sent to the Electron front-end when a new location missing value is received.
     *
     * @param isMissing True if the location is missing.
     */
    public void notifyLocationConfig(boolean isMissing)
    {
        setUpAllServices();

        // Both cases record the same branded string, so the expected state carries it whether or
        // not the location is missing.
        Core.EmergencyLocationState state = Core.EmergencyLocationState.newBuilder()
                                                             .setIsMissing(isMissing)
                                                             .setInstructionsIfMissing("Some branded string")
                                                             .build();
        Core.Account account = Core.Account.newBuilder()
                                           .setIsLoggedIn(true)
                                           .setAvailabilityState(Core.AvailabilityState.AVAILABLE_TO_USE)
                                           .setEmergencyLocationState(state)
                                           .setAskForRatings(false)
                                           .build();

        expectUserLoggedIn(true);
        expectUserAcceptedEula(true);
        expectCosAllowed(true);
        expectMissingLocation(isMissing, "Some branded string");
        expectUrlServices(false);

        mHandler.onMissingLocationStateChange(mPropertyChangeEvent);

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.DATA, account); times = 1;
            }
        };
    }

    /**
     * Set the logged in status expectation for the mocked {@link PreLoginUtils#isLoggedIn()} method.
     *
     * @param loggedIn
     */
    public void expectUserLoggedIn(boolean loggedIn)
    {
        new Expectations()
        {
            {
                // Records a static call on the mocked PreLoginUtils. As with every helper below,
                // the recorded call must happen at least once or the test fails.
                PreLoginUtils.isLoggedIn(); result = loggedIn;
            }
        };
    }

    /**
     * Set the EULA acceptance state expectation for the mocked {@link ConfigurationService#user()} method.
     *
     * @param eulaAccepted
     */
    public void expectUserAcceptedEula(boolean eulaAccepted)
    {
        new Expectations()
        {
            {
                // Matches only the EULA key read with default false. A read with another default
                // would not match and would get the mock's false.
                mConfigService.user().getBoolean(LATEST_EULA_ACCEPTED, false); result = eulaAccepted;
            }
        };
    }

    /**
     * Set the Cos allowed state expectation for the mocked {@link ConfigurationService#user()} method
     *
     * @param cosAllowed
     */
    public void expectCosAllowed(boolean cosAllowed)
    {
        new Expectations()
        {
            {
                // The COS key is read with default true. A call with a different default would
                // fall through to the mock's false.
                mConfigService.user().getBoolean(COS_ALLOWS_MAX_UC, true); result = cosAllowed;
            }
        };
    }

    /**
     * Set the missing location expectations for the mocked {@link CommPortalService#isMissingEmergencyLocationInformation()}
     * and {@link ResourceManagementService#getI18NString(String)} methods.
     *
     * @param isMissing
     * @param instructionsIfMissing
     */
    public void expectMissingLocation(boolean isMissing, String instructionsIfMissing)
    {
        new Expectations()
        {
            {
                // Both results are recorded together and each must be requested at least once.
                // Tests using this helper therefore expect the handler to look up the branded
                // instructions even when the location is not missing.
                mCommPortalService.isMissingEmergencyLocationInformation(); result = isMissing;
                mResourceService.getI18NString("BRAND_EMERGENCY_LOCATION_INSTRUCTIONS"); result = instructionsIfMissing;
            }
        };
    }

    /**
     * Set the URL services expectation for mocked {@link UrlServiceTools} and {@link UrlServiceTools.UrlService} methods.
     *
     * @param isEnabled
     */
    public void expectUrlServices(boolean isEnabled)
    {
        new Expectations()
        {
            {
                // The list is built inside the recording block and holds the single mocked
                // service. Its name is assigned straight to the field, and that name later appears
                // in the account.
                ArrayList<UrlServiceTools.UrlService> urlServices = new ArrayList<>();
                urlServices.add(mUrlService);
                mUrlService.name = "Test service name";
                UrlServiceTools.getUrlServiceTools(); result = mUrlServiceTools;
                mUrlServiceTools.isServiceTypeEnabled(ServiceType.CLOUD_HOSTED); result = isEnabled;
                // When disabled an empty list is returned, so the expected account lists no
                // configured URL names.
                mUrlServiceTools.getSelectedServices(ServiceType.CLOUD_HOSTED); result = isEnabled ?
                                                                                        urlServices :
                                                                                        new ArrayList<UrlServiceTools.UrlService>();
            }
        };
    }

    /**
     * Set expectations for the analytics service's waiting-for-rating state.
     *
     * @param askForRating True if the user should be asked for a rating.
     */
    public void expectAskForRating(boolean askForRating)
    {
        new Expectations()
        {
            {
                // Drives askForRatings in the expected account: true in testRequestRateTheApp,
                // false in the stop-asking tests.
                mAnalyticsService.getWaitingForUserRating(); result = askForRating;
            }
        };
    }

    /**
     * Create an {@link Core.EmergencyLocationState} object with default settings and the specified missing value.
     *
     * @param missing          Is emergency location missing.
     * @return An {@link Core.EmergencyLocationState} object.
     */
    public Core.EmergencyLocationState createDefaultEmergencyLocationState(boolean missing)
    {
        // Instructions default to "". Tests whose branded lookup returns null or "" still expect
        // this empty string.
        return Core.EmergencyLocationState.newBuilder()
                                     .setIsMissing(missing)
                                     .setInstructionsIfMissing("")
                                     .build();
    }

    /**
     * Create an {@link Core.ConnectivityState} object with default settings.
     *
     * @return An {@link Core.ConnectivityState} object.
     */
    public Core.ConnectivityState createDefaultConnectivityState()
    {
        // Both disconnected flags are false, matching the ConnectivityState built in
        // testConnectionChange.
        return Core.ConnectivityState.newBuilder()
                                .setCallsDisconnected(false)
                                .setChatDisconnected(false)
                                .build();
    }

    /**
     * Create a {@link MultiTypeArgs} object to simulate an action received from the Electron front-end
     *
     * @param account The {@link com.metaswitch.max.wispa.Core.Account} being received.
     */
    public MultiTypeArgs multiTypeArgs(Core.Account account)
    {
        // Builds the argument layout the handler parses: the serialized protobuf bytes first, then
        // the correlator. No test here checks the correlator value.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(account.toByteArray());
        argsList.add(correlator);
        return new MultiTypeArgs(argsList);
    }

    /**
     * Create a {@link MultiTypeArgs} object to simulate an action received from the Electron front-end
     *
     * @param coreAction The {@link Core.CoreAction} main object data received.
     */
    public MultiTypeArgs multiTypeArgs(Core.CoreAction coreAction)
    {
        // Same two-element layout for a CoreAction, used for every action request in these tests.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(coreAction.toByteArray());
        argsList.add(correlator);
        return new MultiTypeArgs(argsList);
    }
}
