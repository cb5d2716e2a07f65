/*
 * Unit tests for CommPortalServiceImpl, run through the MockCommPortalServiceImpl subclass, whose
 * dependency provider hands back one fixed HttpClient, dummy credential and certificate services,
 * and the shared DummyConfigurationService. setUp swaps in Mockito mocks for the static activators
 * and the authentication window, and intercepts construction of the network listener and comet
 * threads, so tests can grab those mocks and the constructor arguments they received. tearDown
 * closes every static and construction mock before stopping the service. The tests cover emergency
 * location state, URL overrides and backoff resets, session ID checks, the order of items on the
 * work queues, comet thread reuse per data ID, captive portal pause and wake, and token and
 * session error handling.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import net.java.dalvinix.communicator.impl.commportal.emergencylocation.EmergencyLocation;
import net.java.dalvinix.communicator.impl.commportal.emergencylocation.EmergencyLocationsDataHandler;
import net.java.dalvinix.communicator.impl.commportal.emergencylocation.MockEmergencyLocationsDataHandler;
import net.java.dalvinix.communicator.plugin.desktoputil.AuthenticationWindow;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.certificate.DummyCertificateService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPFileUploadCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPShortLivedTokenForBrowserCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.credentialsstorage.DummyCredentialsService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServerBackoff;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestCommPortalServiceImpl
{
    @Mock
    NetworkAddressManagerService networkService;

    @Mock
    ResourceManagementService resourceManagementService;

    @Mock
    ThreadingService threadingService;

    @Mock
    CPDataRegistrationWithoutDataCallback cpDataRegistrationWithoutDataCallback;

    @Mock
    CPDataRegistrationWithoutDataCallback cpDataRegistrationWithoutDataCallback2;

    /**
     * The construction callback in setUp overwrites this field with the listener mock the service
     * builds, so stubbing it (as the captive portal session test does) changes what the service
     * sees.
     */
    @Mock
    CommPortalNetworkListener commPortalNetworkListener;

    @Mock
    AuthenticationWindow.AuthenticationWindowResult authenticationWindowResult;

    @Mock
    ErrorDialog errorDialog;

    @Mock
    InternalCommPortalService internalCommPortalService;

    /**
     * Reassigned inside the construction callbacks of the session ID tests, so after a request it
     * refers to the most recently intercepted work item.
     */
    @Mock
    WorkItemGetSessionId workItemGetSessionIdMock;

    CPOnNetworkErrorCallback networkErrorCallbackMock =
        Mockito.mock(CPOnNetworkErrorCallback.class);

    CPTokenGetterCallback callbackMock =
        Mockito.mock(CPTokenGetterCallback.class);

    InternalCommPortalService commPortalServiceMock =
        Mockito.mock(InternalCommPortalService.class);

    WorkType workTypeMock = Mockito.mock(WorkType.class);

    /**
     * Mockito spies this pre-built instance; the token tests later replace the field with whatever
     * mock their construction interception produces.
     */
    @Spy
    WorkItemGetToken workItemGetToken =
        new WorkItemGetToken(networkErrorCallbackMock, callbackMock,
                             commPortalServiceMock, workTypeMock);

    /**
     * Kept so tearDown can close it; while open, every CommPortalNetworkListener built on this
     * thread is a mock.
     */
    MockedConstruction<CommPortalNetworkListener>
        commPortalNetworkListenerMockedConstruction;

    /**
     * Each static mock must be closed in tearDown, because Mockito refuses to register a second
     * static mock for the same class on the same thread and the next setUp would fail.
     */
    MockedStatic<AuthenticationWindow> authenticationWindowMockedStatic;
    MockedStatic<CommPortalActivator> commPortalActivatorMockedStatic;
    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;

    /**
     * Key under which the default CommPortal URL is stored; the subclass constructor writes
     * DEFAULT_TEST_CP_URL here, and the setUrl tests check that it stays unchanged.
     */
    private static final String CONFIG_CP_URL = "net.java.dalvinix.communicator.impl.commportal.URL";

    /**
     * Key for the override URL that setUrl writes; configureOverrideUrl writes it directly to
     * simulate an override that already exists.
     */
    private static final String CONFIG_CP_URL_OVERRIDE =
        "net.java.dalvinix.communicator.impl.commportal.URL.override";

    // Test constants
    private static final String DUMMY_SESSION_ID = "deadbeef_session_id";
    /**
     * Seeded as the long-lived token by the subclass constructor;
     * assertThatHaveOriginalLoginDetails checks that setUrl leaves it alone.
     */
    private static final String DUMMY_TOKEN = "deadbeef_token";
    /**
     * Written to the default URL key at construction, and the value getUrl returns once the
     * override is cleared.
     */
    private static final String DEFAULT_TEST_CP_URL = "DEFAULT_TEST_CP_URL";

    // Instance being tested
    private MockCommPortalServiceImpl mCPSI;

    // Test config service
    private final ConfigurationService mConfigService =
        new DummyConfigurationService();

    // Test cases should define the HttpClient they want to be used.
    private final HttpClient mHttpClient = new HttpClientSkeleton();

    /**
     * Updated by the listener in testOnMissingLocationUpdateListeners with the new value of each
     * published change event.
     */
    boolean lastPublishedMissingLocationValue = false;

    /**
     * Captured from the most recent construction of a comet thread without data, so tests can stub
     * removeCallback and verify addCallback on it.
     */
    private CommPortalCometWithoutDataThread commPortalCometWithoutDataThread;

    /**
     * The second constructor argument of the most recently built comet thread, used to check which
     * registration callback created it.
     */
    private CPDataRegistrationWithoutDataCallback cpDataCallback;

    private MockedConstruction<CommPortalCometWithoutDataThread>
        workItemCometWithoutDataMockedConstruction;

    private MockedConstruction<CommPortalCometWithDataThread>
        workItemCometWithDataMockedConstruction;

    /**
     * The construction and static mocks are opened before the service is built, so any listener or
     * comet thread it creates, and any activator lookup it makes, goes to a mock.
     */
    @BeforeEach
    public void setUp()
        throws IOException
    {

        // Each intercepted listener is built as a mock with settings that name
        // internalCommPortalService as its constructor argument.
        commPortalNetworkListenerMockedConstruction
            = mockConstruction(CommPortalNetworkListener.class,
                               withSettings().useConstructor(internalCommPortalService),
                               (mock, context) -> {
                                   // Holds the latest constructed listener, replacing the @Mock
                                   // instance injected by the extension.
                                   commPortalNetworkListener = mock;
                               });

        // While this is open, no real comet thread is created; each construction records the mock
        // and its callback argument.
        workItemCometWithoutDataMockedConstruction
            = Mockito.mockConstruction(CommPortalCometWithoutDataThread.class,
                                       (mock, context) -> {
                                           commPortalCometWithoutDataThread = mock;
                                           // Index 1 of the constructor arguments is cast to the
                                           // registration callback; the registration tests rely on
                                           // this position.
                                           cpDataCallback
                                               = (CPDataRegistrationWithoutDataCallback)
                                               context.arguments().get(1);
                                       });

        // Comet threads with data are intercepted too, but nothing is captured because no test
        // inspects them.
        workItemCometWithDataMockedConstruction =
            Mockito.mockConstruction(CommPortalCometWithDataThread.class);

        desktopUtilActivatorMockedStatic =
            Mockito.mockStatic(DesktopUtilActivator.class);
        // Any desktop utility resource lookup returns the mocked resource service.
        desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getResources)
            .thenReturn(resourceManagementService);

        authenticationWindowMockedStatic =
            Mockito.mockStatic(AuthenticationWindow.class);
        // Every authentication prompt, whatever its arguments, returns the mocked result instead
        // of showing a window.
        authenticationWindowMockedStatic.when(() -> AuthenticationWindow.getAuthenticationResult(
                anyString(), any(char[].class), anyString(), anyBoolean(),
                any(ImageIconFuture.class), anyString(), anyString()))
            .thenReturn(authenticationWindowResult);
        // Lenient because most tests never prompt, and strict stubs would otherwise report this
        // stubbing as unused.
        lenient().when(authenticationWindowResult.isCanceled()).thenReturn(false);

        // The subclass constructor writes the default URL into mConfigService and seeds the
        // session ID and long-lived token.
        mCPSI = new MockCommPortalServiceImpl(mHttpClient);
        utilActivatorMockedStatic = mockStatic(UtilActivator.class);
        // Utility lookups for resources and configuration resolve to the same mocked resource
        // service and the shared dummy configuration.
        utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(resourceManagementService);
        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(mConfigService);


        commPortalActivatorMockedStatic =
            mockStatic(CommPortalActivator.class);
        // Registered after the service is built; the static mocks for network, threading,
        // configuration and resources are all in place before any test calls the service.
        commPortalActivatorMockedStatic.when(CommPortalActivator::getNetworkService)
            .thenReturn(networkService);
        commPortalActivatorMockedStatic.when(CommPortalActivator::getThreadingService)
            .thenReturn(threadingService);
        commPortalActivatorMockedStatic.when(CommPortalActivator::getConfigService)
            .thenReturn(mConfigService);
        commPortalActivatorMockedStatic.when(CommPortalActivator::getResourceService)
            .thenReturn(resourceManagementService);

        // Runs the subclass override, which installs a MockEmergencyLocationsDataHandler that
        // tests reach through the subclass field.
        mCPSI.startEmergencyLocationsHandler();

        // Points ConfigurationUtils at the same dummy configuration, so values written by the
        // service and values read through ConfigurationUtils agree.
        ConfigurationUtils.configService = mConfigService;
    }

    /**
     * Tears down a test after completion.
     */
    @AfterEach
    public void tearDown()
    {
        // deconstruct mocked static
        commPortalNetworkListenerMockedConstruction.close();
        // Static mocks are closed before stop, so the calls stop makes resolve to the real static
        // methods.
        utilActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        commPortalActivatorMockedStatic.close();
        authenticationWindowMockedStatic.close();
        workItemCometWithoutDataMockedConstruction.close();
        workItemCometWithDataMockedConstruction.close();

        // Stops the instance currently held, which in
        // testRequestSessionIdNotCalledOnErrorIfShutdownInProgress is the replacement built inside
        // that test.
        mCPSI.stop();
        mCPSI = null;
    }

    @Test
    public void testEmergencyLocationSupportNotNeeded()
    {
        // The flag is set on the mock handler; the assertion shows the service reads
        // support-needed from the handler it got from getEmergencyLocationsDataHandler.
        mCPSI.emergencyLocationsDataHandler.setEmergencyLocationSupportNeeded(false);

        Assertions.assertFalse(mCPSI.isEmergencyLocationSupportNeeded());
    }

    @Test
    public void testOnMissingLocationUpdateListeners()
    {
        // Records the new value of each property change so the test can see what the service
        // published.
        PropertyChangeListener missingLocationListener =
            changeEvent -> lastPublishedMissingLocationValue =
                (Boolean)changeEvent.getNewValue();

        mCPSI.addMissingLocationUpdateListener(missingLocationListener);

        // Going from false to true should publish true; the second argument becomes the published
        // new value.
        mCPSI.onMissingLocationUpdated(false, true);

        Assertions.assertTrue(lastPublishedMissingLocationValue);

        // The reverse transition must publish false, which shows the listener fires on both edges.
        mCPSI.onMissingLocationUpdated(true, false);

        Assertions.assertFalse(lastPublishedMissingLocationValue);
    }

    @Test
    public void testDoesCallRequireLocationInformation()
    {
        // try-with-resources closes the static mock at the end of the block, so other tests keep
        // the real ConfigurationUtils.
        try (
            MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic =
                mockStatic(ConfigurationUtils.class)
        ) {
            // The configured list separates numbers with semicolons, so "911;112" yields two
            // numbers that need location information.
            configurationUtilsMockedStatic.when(
                ConfigurationUtils::numbersRequiringLocationInfo
            ).thenReturn("911;112");

            Assertions.assertTrue(mCPSI.doesCallRequireLocationInformation("911"));
            Assertions.assertTrue(mCPSI.doesCallRequireLocationInformation("112"));
            // A number missing from the list, such as "123", must not require location
            // information.
            Assertions.assertFalse(mCPSI.doesCallRequireLocationInformation("123"));
        }
    }

    @Test
    public void testIsMissingEmergencyLocationInformation()
    {
        // Moving from not missing to missing should leave the service reporting missing location
        // information.
        EmergencyLocation.updateMissingLocation(false, true, mCPSI);

        Assertions.assertTrue(mCPSI.isMissingEmergencyLocationInformation());
    }

    @Test
    public void testIsNotMissingEmergencyLocationInformation()
    {
        // Moving from missing to not missing should clear the flag.
        EmergencyLocation.updateMissingLocation(true, false, mCPSI);

        Assertions.assertFalse(mCPSI.isMissingEmergencyLocationInformation());
    }

    @Test
    public void testTokenConverterToString()
    {
        // The version is set so the converter can append it; the test expects "&version=9.6.60".
        mCPSI.mLatestVersion = new CommPortalVersion("9.6.60");

        HashMap<String, Object> mockToken = new HashMap<>();
        String directoryNumber = "12345";
        // This token contains '+', '!' and '=', which must be URL-encoded; the assertion compares
        // against URLEncoder.encode of the same text in UTF-8.
        String token = "pwd3+13!==";
        mockToken.put("DirectoryNumber", directoryNumber);
        mockToken.put("Token", token);
        mockToken.put("Password", "Mock_Password");

        String tokenUrlString = mCPSI.tokenConverterToString(mockToken);

        Assertions.assertTrue(tokenUrlString.contains("&DirectoryNumber=" + directoryNumber));
        // The stored password text is not expected in the output; the value after "&Password="
        // must begin with an asterisk.
        Assertions.assertTrue(tokenUrlString.contains("&Password=*"));
        Assertions.assertTrue(tokenUrlString.contains("&Token=" + URLEncoder.encode(token,
                                                                           StandardCharsets.UTF_8)));
        Assertions.assertTrue(tokenUrlString.contains("&version=9.6.60"));
        // The converter must also ask the server for authentication cookies.
        Assertions.assertTrue(tokenUrlString.contains("&requireAuthCookies=True"));
    }

    @Test
    public void testSetUrlThatWhenNoOverrideUrl()
    {
        // Test preconditions
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            // Two errors in a row are enough to put each work type's backoff into the waiting
            // state; later steps check whether setUrl resets it.
            ServerBackoff backoff = workType.getBackoff();
            backoff.onError(); // 1st
            backoff.onError(); // 2nd
            Assertions.assertTrue(backoff.shouldWait());
        }

        // Test override URL setup
        String newUrl = "NEW_OVERRIDE_URL";
        // With no override stored yet, setUrl saves the new override and keeps the default URL.
        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertThat(mConfigService.user().getString(CONFIG_CP_URL),
                   is(DEFAULT_TEST_CP_URL));
        assertThat(mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE),
                   is(newUrl));

        for (WorkType workType : mCPSI.mWorkTypes)
        {
            ServerBackoff backoff = workType.getBackoff();
            // The backoff has not been reset.
            Assertions.assertTrue(backoff.shouldWait());
        }
    }

    @Test
    public void testSetUrlThatWhenHaveDifferentOverrideUrl()
    {
        // Test preconditions
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            ServerBackoff backoff = workType.getBackoff();
            backoff.onError(); // 1st
            backoff.onError(); // 2nd
            Assertions.assertTrue(backoff.shouldWait());
        }

        // Test emulate federated or GR setup.
        emulateFederatedOrGrSystem();

        // Test override URL setup
        String newUrl = "NEW_OVERRIDE_URL";
        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertThat(mConfigService.user().getString(CONFIG_CP_URL),
                   is(DEFAULT_TEST_CP_URL));
        assertThat(mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE),
                   is(newUrl));

        for (WorkType workType : mCPSI.mWorkTypes)
        {
            ServerBackoff backoff = workType.getBackoff();
            // The backoff has been reset so that the comms portal server
            // has a chance to resurect.
            Assertions.assertFalse(backoff.shouldWait());
        }
    }

    @Test
    public void testSetUrlThatWhenHaveSameOverrideUrl()
    {
        // Test preconditions
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            ServerBackoff backoff = workType.getBackoff();
            backoff.onError(); // 1st
            backoff.onError(); // 2nd
            Assertions.assertTrue(backoff.shouldWait());
        }

        // Test override URL setup
        String newUrl = "NEW_OVERRIDE_URL";
        // The same override is written beforehand, so setUrl receives a value that is already in
        // place.
        configureOverrideUrl(newUrl);

        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertThat(mConfigService.user().getString(CONFIG_CP_URL),
                   is(DEFAULT_TEST_CP_URL));
        assertThat(mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE),
                   is(newUrl));

        for (WorkType workType : mCPSI.mWorkTypes)
        {
            ServerBackoff backoff = workType.getBackoff();
            // The backoff has not been reset so that the comms portal server
            // has not been hammered by multiple requests which will probably fail.
            Assertions.assertTrue(backoff.shouldWait());
        }
    }

    @Test
    public void testGetValidSessionIdWhenSessionIsValid()
    {
        // A known latest version plus the seeded session ID makes the session count as valid.
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");

        String sessionId = mCPSI.getValidSessionId();

        Assertions.assertEquals(DUMMY_SESSION_ID, sessionId,
                                "Null session ID is not valid");
        // A valid session must be returned without queuing a new session ID request, so the
        // subclass counter stays at zero.
        assertThat(mCPSI.mSessionIdRequests, is(0));
    }

    @Test
    public void testGetValidSessionIdWhenNoSessionId()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        // With no session ID, getValidSessionId returns null and triggers exactly one request
        // through the counted override.
        mCPSI.mSessionId = null;

        String sessionId = mCPSI.getValidSessionId();

        Assertions.assertNull(sessionId, "Invalid session ID should be null");
        assertThat(mCPSI.mSessionIdRequests, is(1));
    }

    @Test
    public void testGetValidSessionIdWhenCaptivePortal()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        // A captive portal reported by the intercepted listener makes the session invalid, and no
        // request is made, since the server cannot be reached.
        when(commPortalNetworkListener.isCaptivePortal()).thenReturn(true);

        String sessionId = mCPSI.getValidSessionId();

        Assertions.assertNull(sessionId, "Invalid session ID should be null");
        assertThat(mCPSI.mSessionIdRequests, is(0));
    }

    @Test
    public void testGetValidSessionIdWhenNoLatestVersion()
    {
        // A missing latest version invalidates an otherwise present session ID and triggers a
        // single request.
        mCPSI.mLatestVersion = null;

        String sessionId = mCPSI.getValidSessionId();

        Assertions.assertNull(sessionId, "Invalid session ID should be null");
        assertThat(mCPSI.mSessionIdRequests, is(1));
    }

    @Test
    public void testClearingOverrideUrl()
    {
        String newUrl = "NEW_OVERRIDE_URL";
        mCPSI.setUrl(newUrl);

        assertThat(mCPSI.getUrl(), is(newUrl));

        // Passing null clears the override, and getUrl falls back to the default URL.
        mCPSI.setUrl(null);

        assertThat(mCPSI.getUrl(), is(DEFAULT_TEST_CP_URL));
    }

    @Test
    public void testCorrectingRedirectToUrlWithSessionId()
    {
        String newUrl = "https://portal.example/cust/sessionABC123/line";
        mCPSI.setUrl(newUrl);

        assertThat(mCPSI.getUrl(), is("https://portal.example/cust"));
    }

    private void assertThatHaveOriginalLoginDetails()
    {
        // setUrl must not discard the existing token or session ID.
        assertThat(mCPSI.mLongLivedToken, is(DUMMY_TOKEN));
        assertThat(mCPSI.mSessionId, is(DUMMY_SESSION_ID));
    }

    private void emulateFederatedOrGrSystem()
    {
        // Uses a value different from the override the tests set later, so that later setUrl call
        // sees a changed override.
        configureOverrideUrl("DEFAULT_TEST_CP_URL_OVERRIDE");
    }

    private void configureOverrideUrl(String overrideUrl)
    {
        // Writes straight to the user configuration, bypassing setUrl and its backoff handling.
        mConfigService.user().setProperty(CONFIG_CP_URL_OVERRIDE, overrideUrl);
    }

    /**
     * An extension of CommPortalServiceImpl dedicated to being tested.
     *
     * The tests are responsible for setting up the HttpClient to be used.
     */
    private class MockCommPortalServiceImpl extends CommPortalServiceImpl
    {
        /**
         * Incremented by the requestSessionId override, including calls made from inside the
         * service; the outer test class reads this private field directly.
         */
        private int mSessionIdRequests = 0;

        /**
         * Typed as the mock handler so tests can call its test-only setters without casting.
         */
        private MockEmergencyLocationsDataHandler emergencyLocationsDataHandler;

        /**
         * The dependency provider must be passed to the super constructor; the test URL and login
         * details are written only after the superclass has finished building.
         */
        public MockCommPortalServiceImpl(HttpClient httpClient)
        {
            super(new MockCommPortalDependencyProvider(httpClient));

            // The direct access of the setProperty needed here to initialise
            // the test service is not done in the same way as the actual plugin
            // because we're not injecting the properties in the normal way.
            mConfigService.user().setProperty(CONFIG_CP_URL, DEFAULT_TEST_CP_URL);
            mSessionId = DUMMY_SESSION_ID;
            mLongLivedToken = DUMMY_TOKEN;
        }

        @Override
        public void startEmergencyLocationsHandler()
        {
            // Built with null as its second argument, and kept in the subclass field instead of
            // whatever the superclass would start.
            emergencyLocationsDataHandler = new MockEmergencyLocationsDataHandler(this, null);
        }

        @Override
        EmergencyLocationsDataHandler getEmergencyLocationsDataHandler()
        {
            // Returns the mock handler, so every service method that gets the handler through this
            // method works against test state.
            return emergencyLocationsDataHandler;
        }

        @Override
        public synchronized void requestSessionId()
        {
            // Counted before delegating, so calls that the superclass then ignores still show in
            // the count.
            mSessionIdRequests++;

            super.requestSessionId();
        }
    }

    /**
     * Supplies the service's collaborators from test state so the tests need no real network,
     * credential store or certificate handling.
     */
    private final class MockCommPortalDependencyProvider
        implements CommPortalServiceDependencyProvider
    {
        private final HttpClient httpClient;

        MockCommPortalDependencyProvider(HttpClient httpClient)
        {
            this.httpClient = httpClient;
        }

        @Override
        public HttpClient getHttpClientWithTimeout(ClientConnectionManager connectionManager,
                                                   int socketTimeout)
        {
            // The connection manager and timeout are ignored; both client getters return the same
            // test-supplied client.
            return httpClient;
        }

        @Override
        public HttpClient getHttpClient(ClientConnectionManager connectionManager)
        {
            return httpClient;
        }

        @Override
        public CredentialsStorageService getCredentialStorageService()
        {
            // A new dummy credential service is returned on every call, so nothing stored through
            // it persists between calls.
            return new DummyCredentialsService();
        }

        @Override
        public ConfigurationService getConfigService()
        {
            return mConfigService;
        }

        @Override
        public CertificateService getCertificateService()
        {
            return new DummyCertificateService();
        }

        @Override
        public ResourceManagementService getResourceService()
        {
            return resourceManagementService;
        }
    }

    @Test
    public void testGetServiceIndication()
    {
        // Set up test conditions.
        mCPSI.mSessionId = "abcdef123456";
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");

        // Stop processing so that the work queues can be inspected.
        mCPSI.stop();

        // true selects the foreground work type and false the background one, matching the flag
        // passed to getServiceIndication.
        boolean[] workTypes = {true, false};
        for (boolean workType : workTypes)
        {
            WorkType workTypeUnderTest =
                workType ? mCPSI.mForegroundWorkType : mCPSI.mBackgroundWorkType;
            Deque<WorkItem> workQueue = workTypeUnderTest.getWorkQueue();

            GetCallback callback1 = new GetCallback();
            // Each call queues one get work item carrying its callback; the null URI does not
            // matter, because nothing is executed.
            mCPSI.getServiceIndication(callback1,
                                       null, // uri - don't care
                                       workType);
            GetCallback callback2 = new GetCallback();
            mCPSI.getServiceIndication(callback2,
                                       null, // uri - don't care
                                       workType);
            GetCallback callback3 = new GetCallback();
            mCPSI.getServiceIndication(callback3,
                                       null, // uri - don't care
                                       workType);

            // Three calls give three items, and popping from the head must return them in the
            // order they were queued.
            assertThat(workQueue.size(), is(3));
            assertThat("work item 1 wrong", workQueue.pop().mCallBack, is(callback1));
            assertThat("work item 2 wrong", workQueue.pop().mCallBack, is(callback2));
            assertThat("work item 3 wrong", workQueue.pop().mCallBack, is(callback3));

            // Due to the nature of the work queue it is also possible that
            // work items are being placed on the wrong queue.
            assertOtherWorkTypesHaveEmptyWorkQueues(workTypeUnderTest);

            workQueue.clear(); // Required as not processing the work queue
        }
    }

    @Test
    public void testSendServiceIndication()
    {
        // Set up test conditions.
        mCPSI.mSessionId = "abcdef123456";
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");

        // Stop processing so that the work queues can be inspected.
        mCPSI.stop();

        // The same foreground and background pair as the get test, this time for post work items.
        boolean[] workTypes = {true, false};
        for (boolean workType : workTypes)
        {
            WorkType workTypeUnderTest =
                workType ? mCPSI.mForegroundWorkType : mCPSI.mBackgroundWorkType;
            Deque<WorkItem> workQueue = workTypeUnderTest.getWorkQueue();

            PostCallback callback1 = new PostCallback();
            // Each post is queued with null data, because the stopped service never sends
            // anything.
            mCPSI.postServiceIndication(callback1,
                                        null, // data - don't care
                                        workType);
            PostCallback callback2 = new PostCallback();
            mCPSI.postServiceIndication(callback2,
                                        null, // data - don't care
                                        workType);
            PostCallback callback3 = new PostCallback();
            mCPSI.postServiceIndication(callback3,
                                        null, // data - don't care
                                        workType);

            // The queue keeps posts in call order, so the head is callback1.
            assertThat(workQueue, hasSize(3));
            assertThat("work item 1 wrong", workQueue.pop().mCallBack, is(callback1));
            assertThat("work item 2 wrong", workQueue.pop().mCallBack, is(callback2));
            assertThat("work item 3 wrong", workQueue.pop().mCallBack, is(callback3));

            // Due to the nature of the work queue it is also possible that
            // work items are being placed on the wrong queue.
            assertOtherWorkTypesHaveEmptyWorkQueues(workTypeUnderTest);

            workQueue.clear(); // Required as not processing the work queue
        }
    }

    @Test
    public void testUploadFile()
    {
        // File uploads have their own work type, separate from the foreground and background
        // queues.
        Deque<WorkItem> workQueue = mCPSI.mFileUploadWorkType.getWorkQueue();

        // Set up test conditions.
        mCPSI.mSessionId = "abcdef123456";
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");

        // Stop processing so that the work queue can be inspected.
        mCPSI.stop();

        UploadCallback callback1 = new UploadCallback();
        // Each upload queues a WorkItemUploadFile holding its callback; no file is read, because
        // the service is stopped.
        mCPSI.uploadFile(callback1);
        UploadCallback callback2 = new UploadCallback();
        mCPSI.uploadFile(callback2);
        UploadCallback callback3 = new UploadCallback();
        mCPSI.uploadFile(callback3);

        assertThat(workQueue, hasSize(3));

        // Streaming the deque walks from head to tail, so list index 0 is the first queued upload.
        List<CPFileUploadCallback> callbacks
            = workQueue.stream()
            .map(item -> (WorkItemUploadFile)item)
            .map(fileUploadWorkItem -> fileUploadWorkItem.mFileUploadCallback)
            .toList();

        assertThat("work item 1 wrong", callbacks.get(0), is(callback1));
        assertThat("work item 2 wrong", callbacks.get(1), is(callback2));
        assertThat("work item 3 wrong", callbacks.get(2), is(callback3));

        // Due to the nature of the work queue it is also possible that
        // work items are being placed on the wrong queue.
        assertOtherWorkTypesHaveEmptyWorkQueues(mCPSI.mFileUploadWorkType);

        workQueue.clear(); // Required as not processing the work queue
    }

    @Test
    public void testRegistrationCometWithoutData()
    {
        // The comet map starts empty, because setUp registers nothing.
        assertThatNumberOfCometThreadsCreatedIs(0);

        // Register callback
        RegistrationCallback callback1 = new RegistrationCallback("first");
        // A new data ID makes the service build a comet thread without data, whose second
        // constructor argument the test captures as cpDataCallback.
        mCPSI.registerForNotifications(callback1, null); // uri - don't care

        assertThatNumberOfCometThreadsCreatedIs(1);

        CommPortalCometThread firstThread = mCPSI.mCometMap.get("first");

        Assertions.assertNotNull(firstThread, "First comet thread null");
        Assertions.assertEquals(callback1, cpDataCallback,
                                        "Added callback not as expected");

        // Add callback that already exists
        when(this.commPortalCometWithoutDataThread.removeCallback(callback1)).thenReturn(false);

        // A second callback with the same name shares the data ID "first", because
        // RegistrationCallback returns its name as the ID.
        RegistrationCallback callback2 = new RegistrationCallback("first");
        // Registering under an existing ID reuses that thread and adds the callback to it rather
        // than building another.
        mCPSI.registerForNotifications(callback2, null); // uri - don't care

        // No new threads have been started
        assertThatNumberOfCometThreadsCreatedIs(1);

        // But the callback has been added to the existing thread
        verify(commPortalCometWithoutDataThread).addCallback(callback2, null);

        // Remove the callback that already exists
        when(this.commPortalCometWithoutDataThread.removeCallback(callback2)).thenReturn(true);

        // Registering callback2 again, with removeCallback now returning true, still builds no new
        // thread.
        mCPSI.registerForNotifications(callback2, null); // uri - don't care

        assertThatNumberOfCometThreadsCreatedIs(1);

        // Add callback with new id
        RegistrationCallback callback3 = new RegistrationCallback("second");
        // A different ID, "second", builds a second thread and a second map entry.
        mCPSI.registerForNotifications(callback3, null); // uri - don't care

        assertThatNumberOfCometThreadsCreatedIs(2);

        // unregister the callbacks with the first id
        mCPSI.unregisterForNotifications(callback1);
        // Both callbacks for "first" are unregistered before re-registering, so that ID can be
        // built again.
        mCPSI.unregisterForNotifications(callback2);

        // register again
        mCPSI.registerForNotifications(callback1, null); // uri - don't care

        // The count is back at two and the newest constructed thread received callback1, which
        // shows the "first" entry was removed and rebuilt.
        assertThatNumberOfCometThreadsCreatedIs(2);
        Assertions.assertEquals(callback1, cpDataCallback,
                                        "Callback wrong");
    }

    @Test
    public void testThatSessionIdRequestIsPlacedAtFrontOfForegroundWorkQueue()
    {
        // Pausing both work types keeps everything on the queues, so their order can be checked.
        mCPSI.mForegroundWorkType.pause(); // stop processing
        mCPSI.mBackgroundWorkType.pause(); // stop processing

        // Add some work to the front of the foreground work queue
        PostCallback callback1 = new PostCallback();
        mCPSI.postServiceIndication(callback1,
                                    null, // data - don't care
                                    true);
        // The same callback also goes to the background queue, which should end up holding exactly
        // this one item.
        mCPSI.postServiceIndication(callback1,
                                    null, // data - don't care
                                    false);
        PostCallback callback2 = new PostCallback();
        mCPSI.postServiceIndication(callback2,
                                    null, // data - don't care
                                    true);

        /*
            Request session id.
            As a session has not been established,
            these steps are usually done on "registerForNotifications"
         */
        mCPSI.onSessionExpired();

        // The session request should jump ahead of the three foreground posts already queued,
        // instead of going to the tail.
        mCPSI.requestSessionId();

        // Queue more work. This should be placed after the session id request
        PostCallback callback3 = new PostCallback();
        // Work queued after the session request goes to the tail as usual.
        mCPSI.postServiceIndication(callback3,
                                    null, // data - don't care
                                    true);

        Deque<WorkItem> foregroundWorkQueue = mCPSI.mForegroundWorkType.getWorkQueue();
        Deque<WorkItem> backgroundWorkQueue = mCPSI.mBackgroundWorkType.getWorkQueue();
        // Four foreground items (session request plus three posts) and one background item are
        // expected.
        assertThat(foregroundWorkQueue, hasSize(4));
        assertThat(backgroundWorkQueue, hasSize(1));

        // The head must be the session ID request, because everything else depends on a valid
        // session.
        assertThat("Work item 0 not a get session id work item",
                   (foregroundWorkQueue.pop() instanceof WorkItemGetSessionId));

        assertThat("work item 1 wrong", foregroundWorkQueue.pop().mCallBack, is(callback1));
        assertThat("work item 2 wrong", foregroundWorkQueue.pop().mCallBack, is(callback2));
        assertThat("work item 3 wrong", foregroundWorkQueue.pop().mCallBack, is(callback3));

        assertThat(backgroundWorkQueue, hasSize(1));

        foregroundWorkQueue.clear(); // Required as not processing the work queue
    }

    @Test
    public void testBackoffOnNetworkErrorRequestingSessionID()
    {
        List<CPOnNetworkErrorCallback> errorCallbacks = new ArrayList<>();
        List<CPDataGetterCallback> dataCallbacks = new ArrayList<>();

        // Every WorkItemGetSessionId built in this block is a mock; argument 0 is captured as its
        // network error callback and argument 1 as its data callback.
        try (MockedConstruction<WorkItemGetSessionId> workItemGetSessionIdMockedConstruction
            = Mockito.mockConstruction(WorkItemGetSessionId.class,
                                       (mock, context) -> {
                                           workItemGetSessionIdMock = mock;
                                           CPOnNetworkErrorCallback networkErrorCallback
                                               = (CPOnNetworkErrorCallback) context.arguments().get(0);
                                           errorCallbacks.add(networkErrorCallback);
                                           dataCallbacks.add(
                                               (CPDataGetterCallback)context.arguments().get(1));

                                           // The mock reports that its work succeeded and returns
                                           // the error callback it was built with, so errors sent
                                           // through that callback are attributed to this request.
                                           when(workItemGetSessionIdMock.doWork()).thenReturn(true);
                                           when(workItemGetSessionIdMock.getNetworkErrorCallback()).thenReturn(
                                               networkErrorCallback);
                                       })
        )
        {
            mCPSI.mSessionId = null;
            mCPSI.requestSessionId();

            assertThat(errorCallbacks, hasSize(1));
            CPOnNetworkErrorCallback errorCallback = errorCallbacks.get(0);
            CPDataGetterCallback dataCallback = dataCallbacks.get(0);

            // Notify network unavailable.
            errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
            for (WorkType workType : mCPSI.mWorkTypes)
            {
                ServerBackoff backoff = workType.getBackoff();
                // No backoff applied.
                Assertions.assertFalse(backoff.shouldWait());
            }

            // Repeated errors from the same request are not counted again.
            errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
            // A second error for the same request still doesn't trigger
            // the backoff procedure.
            for (WorkType workType : mCPSI.mWorkTypes)
            {
                ServerBackoff backoff = workType.getBackoff();
                // No backoff applied.
                Assertions.assertFalse(backoff.shouldWait());
            }

            // Request session id again
            mCPSI.mSessionId = null;
            // A fresh request builds a new work item, and its first error is what starts the
            // backoff.
            mCPSI.requestSessionId();

            // Notify network unavailable again
            assertThat(errorCallbacks, hasSize(2));
            errorCallback = errorCallbacks.get(1);
            errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);

            for (WorkType workType : mCPSI.mWorkTypes)
            {
                ServerBackoff backoff = workType.getBackoff();
                assertThat(backoff.shouldWait(), is(true)); // Backoff applied 1st time
                // The first backoff step is 1000 milliseconds for each work type.
                Assertions.assertEquals(1000L, backoff.getBackOffTime());
            }

            // ... and once more (just for completeness) getting the cyclic
            // redirect response which successfully sets the session id
            dataCallback.onDataReceived(
                                        "https://domain.com/cust?session=123&latestVersion=9.6.60");

            // A successful reply carrying a session and latest version in its redirect URL resets
            // every backoff, so no work type waits.
            for (WorkType workType : mCPSI.mWorkTypes)
            {
                ServerBackoff backoff = workType.getBackoff();
                // Reset the backoff on successful response
                assertThat(backoff.shouldWait(), is(false));
            }
        }
    }

    @Test
    public void testGetShortLivedTokenForBrowser()
    {
        CPShortLivedTokenForBrowserCallback cpShortLivedTokenForBrowserCallback =
            Mockito.mock(CPShortLivedTokenForBrowserCallback.class);
        List<CPTokenGetterCallback> captureCallbacks = new ArrayList<>();
        // Argument 1 of each WorkItemGetToken construction is captured as the token callback, and
        // the mocked doWork reports success.
        try (MockedConstruction<WorkItemGetToken> workItemGetSessionIdMockedConstruction
                 = Mockito.mockConstruction(WorkItemGetToken.class,
                                            (mock, context) -> {
                                                workItemGetToken = mock;
                                                captureCallbacks.add(
                                                    (CPTokenGetterCallback) context.arguments().get(1));
                                                when(workItemGetToken.doWork()).thenReturn(true);
                                            })
        )
        {
            // Requesting a browser token must build exactly one token work item.
            mCPSI.getShortLivedTokenForBrowser(cpShortLivedTokenForBrowserCallback);
            assertThat(captureCallbacks, hasSize(1));
            CPTokenGetterCallback captureCallback = captureCallbacks.get(0);

            HashMap<String, Object> empty = new HashMap<>();
            // Delivering an empty string and an empty map is enough for the service to call the
            // browser callback with the current URL and some token string.
            captureCallback.onDataReceived( "", empty);
            verify(cpShortLivedTokenForBrowserCallback)
                .onShortLivedTokenReceivedForBrowser(eq(mCPSI.getUrl()), anyString());
        }
    }

    @Test
    public void testGetShortLivedTokenForBrowserWhileNetworkDown()
    {
        CPShortLivedTokenForBrowserCallback cpShortLivedTokenForBrowserCallback =
            Mockito.mock(CPShortLivedTokenForBrowserCallback.class);
        // This time argument 0, the network error callback, is captured, so the test can simulate
        // a network failure.
        List<CPOnNetworkErrorCallback> errorCallbacks = new ArrayList<>();

        try (MockedConstruction<WorkItemGetToken> workItemGetSessionIdMockedConstruction
                 = Mockito.mockConstruction(WorkItemGetToken.class,
                                            (mock, context) -> {
                                                workItemGetToken = mock;
                                                errorCallbacks.add(
                                                    (CPOnNetworkErrorCallback) context.arguments().get(0));
                                                when(workItemGetToken.doWork()).thenReturn(true);
                                            });
             MockedConstruction<ErrorDialog> errorDialogMockedConstruction
                 = Mockito.mockConstruction(ErrorDialog.class,
                                            (mock, context) -> {
                                                // Any ErrorDialog the service builds is kept, so the
                                                // test can verify it was shown.
                                                this.errorDialog = mock;
                                            })
        )
        {
            mCPSI.getShortLivedTokenForBrowser(cpShortLivedTokenForBrowserCallback);
            assertThat(errorCallbacks, hasSize(1));
            CPOnNetworkErrorCallback errorCallback = errorCallbacks.get(0);

            // Notify network unavailable.
            errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
            // A network failure while fetching the browser token should show an error dialog and
            // never reach the browser callback.
            verify(errorDialog).showDialog();
            verify(cpShortLivedTokenForBrowserCallback, never())
                .onShortLivedTokenReceivedForBrowser(eq(mCPSI.getUrl()), anyString());
        }
    }

    @Test
    public void testAddingCallbacks()
    {
        // Two different data IDs are used, so each registration should get its own comet thread.
        when(this.cpDataRegistrationWithoutDataCallback.getCPDataID())
            .thenReturn("ConnectionCallID1");

        when(this.cpDataRegistrationWithoutDataCallback2.getCPDataID())
            .thenReturn("ConnectionCallID2");

        mCPSI.registerForNotifications(this.cpDataRegistrationWithoutDataCallback,
                                       null); // uri - don't care

        // Stubs removeCallback on the first thread mock to return true, which the unregister path
        // treats as that entry being removable.
        when(commPortalCometWithoutDataThread.removeCallback(
            cpDataRegistrationWithoutDataCallback)).thenReturn(true);

        // Kept before the second registration replaces the captured field with a new mock.
        CommPortalCometWithoutDataThread firstThread = commPortalCometWithoutDataThread;
        mCPSI.registerForNotifications(this.cpDataRegistrationWithoutDataCallback2,
                                       null); // uri - don't care

        // The second ID must map to a different thread than the first one.
        Assertions.assertNotEquals(firstThread, mCPSI.mCometMap.get("ConnectionCallID2"));

        // for testing simplicity we just need to make sure that there's a current connection to remove
        when(commPortalCometWithoutDataThread.removeCallback(
            cpDataRegistrationWithoutDataCallback2)).thenReturn(true);

        assertThatNumberOfCometThreadsCreatedIs(2);

        // Removing the callback whose removeCallback returns true drops its map entry, taking the
        // count from two to one.
        mCPSI.unregisterForNotifications(this.cpDataRegistrationWithoutDataCallback);

        assertThatNumberOfCometThreadsCreatedIs(1);

        mCPSI.unregisterForNotifications(this.cpDataRegistrationWithoutDataCallback2);

        assertThatNumberOfCometThreadsCreatedIs(0);
        // TODO - test we've taken the correct callbacks out again?
    }

    @Test
    public void testAddingCallbacksForSameIDs()
    {
        final String result = "CurrentCalls";
        // Both mocks return the same data ID, so the second registration should reuse the first
        // thread.
        when(this.cpDataRegistrationWithoutDataCallback.getCPDataID())
            .thenReturn(result);

        when(this.cpDataRegistrationWithoutDataCallback2.getCPDataID())
            .thenReturn(result);

        mCPSI.registerForNotifications(this.cpDataRegistrationWithoutDataCallback,
                                       null); // uri - don't care

        // Unsure why needed by the test
        when(this.commPortalCometWithoutDataThread.removeCallback(
            cpDataRegistrationWithoutDataCallback)).thenReturn(false);

        // Declared as Thread, since the comet thread types extend it; this reference is compared
        // with the field after the second registration.
        Thread firstThread = commPortalCometWithoutDataThread;
        mCPSI.registerForNotifications(this.cpDataRegistrationWithoutDataCallback2,
                                       null); // uri - don't care

        // for testing simplicity we just need to make sure that there's a current connection to remove
        when(this.commPortalCometWithoutDataThread.removeCallback(
            cpDataRegistrationWithoutDataCallback2)).thenReturn(true);

        // No construction took place for the second registration, so the captured field still
        // holds the first mock.
        Assertions.assertEquals(firstThread, commPortalCometWithoutDataThread);

        assertThatNumberOfCometThreadsCreatedIs(1);

        // removeCallback returns false for the first callback, and the map entry is kept because
        // the other callback still uses the thread.
        mCPSI.unregisterForNotifications(this.cpDataRegistrationWithoutDataCallback);

        assertThatNumberOfCometThreadsCreatedIs(1);

        mCPSI.unregisterForNotifications(this.cpDataRegistrationWithoutDataCallback2);

        // Once removeCallback returns true, the shared entry goes away.
        assertThatNumberOfCometThreadsCreatedIs(0);
        // TODO - test we've taken the correct callbacks out again?
    }

    @Test
    public void testCaptivePortal()
    {
        // Only WorkTypeImpl instances built while this block is open are mocks and checked below.
        try (MockedConstruction<WorkTypeImpl> workTypeMockedConstruction
                 = Mockito.mockConstruction(WorkTypeImpl.class))
        {
            when(this.cpDataRegistrationWithoutDataCallback.getCPDataID())
                .thenReturn("CurrentCalls");

            // A current version is set before registering, so the registration works against a
            // known server version.
            mCPSI.mLatestVersion = new CommPortalVersion("9.6.60");
            mCPSI.registerForNotifications(this.cpDataRegistrationWithoutDataCallback,
                                           null); // uri - don't care

            when(commPortalNetworkListener.isCaptivePortal()).thenReturn(false);

            // Entering a captive portal should pause each intercepted work type.
            mCPSI.onCaptivePortal(true);

            for (WorkTypeImpl workType : workTypeMockedConstruction.constructed())
            {
                verify(workType).pause();
            }

            // Leaving the captive portal should wake each intercepted work type again.
            mCPSI.onCaptivePortal(false);

            for (WorkTypeImpl workType : workTypeMockedConstruction.constructed())
            {
                verify(workType).wake();
            }
        }
    }

    @Test
    public void testRequestSessionIdNotCalledOnErrorIfShutdownInProgress()
    {
        HttpResponse httpResponse = mock(HttpResponse.class);

        // Mocking WorkItemGetSessionId to return Data error in "doWork" method
        try (MockedConstruction<WorkItemGetSessionId> workItemGetSessionIdMockedConstruction
                 = Mockito.mockConstruction(WorkItemGetSessionId.class,
                                            (mock, context) -> {
                                                workItemGetSessionIdMock = mock;
                                                // Argument 1 is the data callback; the mocked doWork
                                                // reports a bad request error through it and then
                                                // returns false, as a failed request would.
                                                CPDataGetterCallback callback = (CPDataGetterCallback) context.arguments().get(1);

                                                when(workItemGetSessionIdMock.doWork()).thenAnswer((invocationOnMock) -> {
                                                    callback.onDataError(CPDataError.badRequest);
                                                    return false;
                                                });
                                            });
             MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic =
                 Mockito.mockStatic(PreLoginUtils.class)
        )
        {
            // A static field, so it is reset in finally to keep other tests from seeing a shutdown
            // in progress.
            PreLoginUtils.isShutdownInitiated = true;

            MockHttpClientSkeleton httpClient =
                new MockHttpClientSkeleton(httpResponse);

            // The setUp instance is stopped and replaced by one that uses a client returning the
            // mocked response; tearDown then stops this replacement.
            mCPSI.stop();
            mCPSI = new MockCommPortalServiceImpl(httpClient);
            // The replacement instance needs the emergency handler installed again, as setUp did
            // for the original.
            mCPSI.startEmergencyLocationsHandler();

            HttpContext httpContext = new BasicHttpContext();

            httpContext.setAttribute(ClientContext.COOKIE_STORE,
                                     CommPortalServiceImpl.sCookieStore);

            // With shutdown flagged, the bad request error must not trigger another session
            // request, so exactly one work item is built.
            mCPSI.requestSessionId();
            assertThat(workItemGetSessionIdMockedConstruction.constructed(),
                       hasSize(1));
        }
        finally
        {
            PreLoginUtils.isShutdownInitiated = false;
        }
    }

    /**
     * Returns the same response for every request and context, so the replaced service never
     * touches the network.
     */
    private class MockHttpClientSkeleton extends HttpClientSkeleton
    {
        private HttpResponse response;

        MockHttpClientSkeleton(HttpResponse response)
        {
            this.response = response;
        }

        @Override
        public HttpResponse execute(HttpUriRequest request, HttpContext context)
        {
            return response;
        }
    }

    /**
     * getCPDataID returns the name, so instances with equal names register under the same comet
     * map key.
     */
    private static class RegistrationCallback
        implements CPDataRegistrationWithoutDataCallback
    {
        private final String mName;

        private RegistrationCallback(String name)
        {
            mName = name;
        }

        @Override
        public String getSIName()
        {
            return mName;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            // not needed
        }

        @Override
        public void onDataChanged()
        {
            // not needed
        }

        @Override
        public String getCommPortalVersion()
        {
            // Returns no version; the registration tests do not depend on one.
            return null;
        }

        @Override
        public String getCPDataID()
        {
            return getSIName();
        }

        @Override
        public String getUrlSpecifier()
        {
            return null;
        }
    }

    /**
     * Every getter returns null and every handler does nothing; only object identity matters when
     * the queued callbacks are checked.
     */
    private static class UploadCallback
        implements CPFileUploadCallback
    {

        @Override
        public File getFile()
        {
            return null;
        }

        @Override
        public String getUploadLocation()
        {
            return null;
        }

        @Override
        public void onUploadSuccess()
        {
            // not needed
        }

        @Override
        public void onDataFailure(CPDataError error)
        {
            // not needed
        }
    }

    /**
     * Returns a fixed service indication name, and onDataReceived always returns true.
     */
    private static class GetCallback
        implements CPDataGetterCallback
    {

        @Override
        public String getSIName()
        {
            return "SIName";
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return null;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            // Not needed
        }

        @Override
        public boolean onDataReceived(String data)
        {
            return true;
        }

        @Override
        public String getCommPortalVersion()
        {
            return null;
        }
    }

    /**
     * Used only as an identity to track on the queues; getData returns null and onDataSent returns
     * false.
     */
    private class PostCallback
        implements CPDataSenderCallback
    {

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return null;
        }

        @Override
        public String getSIName()
        {
            return null;
        }

        @Override
        public String getCommPortalVersion()
        {
            return null;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            // not needed
        }

        @Override
        public boolean onDataSent(String result)
        {
            return false;
        }

        @Override
        public String getData(String commPortalVersion)
        {
            return null;
        }
    }

    /**
     * Counts the entries in the service's comet map, which is the number of live comet threads,
     * not how many were ever built.
     */
    private void assertThatNumberOfCometThreadsCreatedIs(int expectedNumberOfThreads)
    {
        Assertions.assertEquals(expectedNumberOfThreads, mCPSI.mCometMap.size(),
                                        "Incorrect number of COMET created");
    }

    /**
     * Compares work types by reference and requires every other queue to be empty, which catches
     * items placed on the wrong queue.
     */
    private void assertOtherWorkTypesHaveEmptyWorkQueues(WorkType referenceWorkType)
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            if (workType != referenceWorkType)
            {
                assertThat(workType + " queue is not empty",
                           workType.getWorkQueue(), is(empty()));
            }
        }
    }
}
