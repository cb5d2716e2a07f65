/*
 * Exercises the branding handler of the WISPA connection with JMockit, so every service the
 * handler touches is a mock. The mocks are reached through a stubbed WISPAActivator, and
 * ServiceUtils is stubbed to fire its service callback at once. Each test packs a protobuf
 * Branding message into the two arguments a request carries (serialized bytes, then a correlator),
 * calls a handler method, and then verifies the acknowledgement and any DATA or DATA_LIST event
 * sent through the mocked ElectronAPIConnector. Expected service provider messages are built field
 * by field and compared by protobuf value equality, so every field the handler sets must match.
 * Expectations recorded on the configuration, resource, credential and CDAP mocks decide which
 * branch the handler takes.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Branding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.configuration.ConfigurationService;
import org.json.JSONObject;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * JUnit test for BrandingNamespaceHandler class.
 *
 */
public class TestBrandingNamespaceHandler {
    /**
     * Handler under test, rebuilt in setUp before every test so it picks up that test's mocks; a
     * few tests build their own instance after recording expectations.
     */
    private BrandingNamespaceHandler mHandler;

    @Mocked
    WISPAService mWispaService;

    @Mocked
    ConfigurationService mConfigService;

    @Mocked
    ResourceManagementService mResourceService;

    @Mocked
    CredentialsStorageService mCredentialsStorageService;

    @Mocked
    CDAPService mCDAPService;

    @Mocked
    BundleContext mBundleContext;

    @Mocked
    ElectronAPIConnector mConnector;

    /**
     * Mocked so the static PreLoginUtils.clearBrandingInfo call does no real work and can be
     * verified; its static isBrandingChecked field is still a plain field that tests set directly.
     */
    @Mocked
    PreLoginUtils preLoginUtils;

    /**
     * Lets the static ProvisioningParams.getSubscriber be recorded; only the login-with-link test
     * gives it a result.
     */
    @Mocked
    ProvisioningParams provisioningParams;

    @Mocked
    DesktopUtilActivator desktopUtilActivator;

    @Mocked
    SocketIOServer mServer;

    @Mocked
    SocketIOClient mClient;

    @Mocked
    AckRequest mAckSender;

    @Mocked
    ImageLoaderService mImageLoaderService;

    /**
     * Configuration keys the handler is expected to read. Tests record results against these exact
     * names, and a recorded expectation that is never matched fails the test, so renaming a key on
     * either side breaks the matching test.
     */
    public static final String PROPERTY_SERVICE_PROVIDER_NAME =
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";
    /**
     * i18n resource keys for the EULA titles, prompts and privacy tab title, looked up through
     * getI18NString in the CDAP branding test.
     */
    private static final String APP_EULA_TITLE = "plugin.eula.DEFAULT_EULA_TITLE";
    private static final String CARRIER_EULA_TITLE = "plugin.eula.EXTRA_EULA_TITLE";
    private static final String APP_EULA_DEFAULT_TEXT = "plugin.eula.EULA_PROMPT_DEFAULT";
    private static final String APP_EULA_BRANDED_TEXT = "plugin.eula.EULA_PROMPT";
    private static final String CARRIER_EULA_TEXT = "plugin.eula.CARRIER_EULA_TEXT";
    private static final String PRIVACY_STATEMENT_TITLE_CDAP =
        "plugin.eula.cdap.privacy.TAB_TITLE";
    public static final String PROPERTY_SERVICE_PROVIDER_ID =
        "net.java.dalvinix.communicator.plugin.cdap.service_provider_id";
    /**
     * Default passed with the service provider ID lookup; when the same value is also recorded as
     * the result, the client is modelled as having no saved provider.
     */
    private static final String NO_SERVICE_PROVIDER = "-1";
    private static final String PROPERTY_APPLICATION_ID =
        "net.java.dalvinix.communicator.plugin.provisioning.APPLICATION_ID";
    private static final String PROPERTY_CDAP_URL =
        "net.java.dalvinix.communicator.plugin.cdap.URL";
    /**
     * Username sources: CONFIG_USERNAME and REMEMBERED_USERNAME are both read with the
     * one-argument getString, and the password is loaded from credentials storage under
     * REMEMBERED_PASSWORD.
     */
    private static final String CONFIG_USERNAME =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    private static final String REMEMBERED_USERNAME =
        "net.java.dalvinix.communicator.plugin.desktoputil.credentials.REMEMBERED_USERNAME";
    private static final String REMEMBERED_PASSWORD =
        "net.java.dalvinix.communicator.plugin.desktoputil.credentials";
    /**
     * Save-password keys read with getBoolean, with defaults true and false in the remember-me
     * test.
     */
    private static final String PNAME_ALLOW_SAVE_PASSWORD =
        "net.java.dalvinix.communicator.util.swing.auth.ALLOW_SAVE_PASSWORD";
    private static final String PNAME_SAVE_PASSWORD_TICKED =
        "net.java.dalvinix.communicator.util.swing.auth.SAVE_PASSWORD_TICKED";
    /**
     * Single value returned by the wildcard expectations, so names, titles, contents and the
     * application ID in expected messages all equal it.
     */
    private String mockValue = "mockValue";

    @Before
    public void setUp() {
        // Mock so that the callback runs immediately
        new MockUp<ServiceUtils>() {
            // The callback runs on the calling thread before getServices returns, so whatever the
            // handler does once its services are registered has already happened by then.
            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses,
                    ServiceUtils.MultiServiceCallback callback) {
                callback.onServicesRegistered();
            }
        };

        // Mock WISPAActivator
        new MockUp<WISPAActivator>() {
            // Each activator getter hands out this test's mock, so the services the handler looks
            // up are the same objects that the expectations and verifications use. @Mock methods
            // must match real method names and signatures, hence names such as getsCdapService
            // kept as they stand.
            @Mock
            public ThreadingService getThreadingService() {
                return new MockThreadingService();
            }

            @Mock
            public ConfigurationService getConfigurationService() {
                return mConfigService;
            }

            @Mock
            public BundleContext getBundleContext() {
                return mBundleContext;
            }

            @Mock
            public CredentialsStorageService getsCredentialsService() {
                return mCredentialsStorageService;
            }

            @Mock
            public CDAPService getsCdapService() {
                return mCDAPService;
            }

            @Mock
            public ResourceManagementService getResourceService() {
                return mResourceService;
            }

            @Mock
            public ImageLoaderService getImageLoaderService() {
                return mImageLoaderService;
            }
        };

        // minTimes = 0 makes this answer optional; without it JMockit would require at least one
        // isChannelOpen call and fail every test that never reaches the client.
        new Expectations() {{
            mClient.isChannelOpen(); result = true; minTimes = 0;
        }};

        // Built after both MockUps are in place so the constructor already sees the stubbed
        // activator and ServiceUtils.
        mHandler = new BrandingNamespaceHandler(mConnector);
    }

    @Test
    public void testRegister() {
        // Register carries an empty byte array instead of a serialized message, followed by
        // correlator 1, matching the two-slot layout the helpers below build.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            // The ack must carry this exact text, and the connector must bind the client under the
            // handler's own namespace exactly once.
            mAckSender.sendAckData("REGISTERED BRANDING"); times = 1;
            mConnector.setClient(mHandler.getNamespace(), mClient); times = 1;
        }};
    }

    @Test
    public void testClearServiceProviderAction() {
        // Only clearServiceProvider is set, which should clear the image cache and the stored
        // branding, with clearBrandingInfo called with true.
        Branding.BrandingAction brandingAction = Branding.BrandingAction.newBuilder()
                .setClearServiceProvider(true).build();

        mHandler.handleAction(mClient, multiTypeArgs(brandingAction), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mImageLoaderService.clearCache(); times = 1;
            PreLoginUtils.clearBrandingInfo(true); times = 1;
        }};
    }

    @Test
    public void testUnknownAction() {
        // An action with no field set still gets an empty ack, but times = 0 proves neither the
        // image cache nor the stored branding is cleared.
        Branding.BrandingAction brandingAction = Branding.BrandingAction.newBuilder().build();

        mHandler.handleAction(mClient, multiTypeArgs(brandingAction), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mImageLoaderService.clearCache(); times = 0;
            PreLoginUtils.clearBrandingInfo(true); times = 0;
        }};
    }

    @Test
    public void testSuccessfulTailoredGetBranding() {
        // Request without a uid takes the tailored path; the expected message carries uid "0" and
        // the two default legal documents.
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder()
                .build();
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setUid("0")
                .setName(mockValue)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        // Null arguments record wildcard expectations: any settings string, any two-argument
        // global getString and any i18n string return mockValue, which is where the name,
        // application ID and document text in the expected message come from.
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);

        // The handler must ack with no data and then push the DATA event; the ack is checked once
        // while the event is checked at least once.
        mHandler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            // Verified without times, so at least one matching call; protobuf equality means any
            // extra or missing field makes this verification fail.
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testSuccessfulCDAPGetBrandingWithRememberMeEnabled() throws CDAPServiceProviderNotFoundException, IOException {
        // A request uid of "999" takes the CDAP path, where the handler must fetch and save
        // branding for that uid, with true as the second argument, exactly once.
        String mockUid = "999";
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder()
                .setUid(mockUid)
                .build();
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        // Three documents are expected here, the two defaults plus one more, all with isUpdated
        // false, against two in the tailored tests.
        legalDocuments.add(getLegalDocument(false));
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setSavePasswordAllowed(true)
                .setRememberMe(true)
                .setUid(mockUid)
                .setName(mockValue)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(PNAME_ALLOW_SAVE_PASSWORD, "true");
        expectResourcesSettingsStringValue("service.gui.APPLICATION_NAME", mockValue);
        // The CDAP URL is read with the one-argument getString and recorded as non-empty.
        expectGlobalConfigurationServiceValueWithoutDefault(PROPERTY_CDAP_URL, "mockCDAPURL");
        expectGlobalConfigurationServiceValue(PROPERTY_SERVICE_PROVIDER_NAME, mockValue, mockValue);
        // The saved provider ID is read with "-1" as default and recorded as "999", matching the
        // uid expected in the pushed message.
        expectGlobalConfigurationServiceValue(PROPERTY_SERVICE_PROVIDER_ID, mockUid, NO_SERVICE_PROVIDER);
        expectGlobalConfigurationServiceValue(PROPERTY_APPLICATION_ID, mockValue, "");
        // The branded EULA prompt is recorded as empty while the default prompt returns mockValue;
        // the expected documents all carry mockValue content.
        expectResourceString(APP_EULA_BRANDED_TEXT, "");
        expectResourceString(APP_EULA_DEFAULT_TEXT, mockValue);
        expectResourceString(APP_EULA_TITLE, mockValue);
        expectResourceString(PRIVACY_STATEMENT_TITLE_CDAP, mockValue);
        expectResourceString(CARRIER_EULA_TEXT, mockValue);
        expectResourceString(CARRIER_EULA_TITLE, mockValue);

        /* Mock the configuration service calls so that saving the password is allowed and ticked */
        new Expectations() {{
            // Both booleans recorded true, which the expected message reflects as
            // savePasswordAllowed and rememberMe both true.
            mConfigService.global().getBoolean(PNAME_ALLOW_SAVE_PASSWORD, true); result = true;
            mConfigService.global().getBoolean(PNAME_SAVE_PASSWORD_TICKED, false); result = true;
        }};

        expectPrivacyContent(mockValue);

        // A new handler is built after all recordings, and this is the instance the request and
        // verifications below use.
        BrandingNamespaceHandler handler = new BrandingNamespaceHandler(mConnector);

        handler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mCDAPService.fetchAndSaveBrandingInfo(mockUid, true); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testSuccessfulGetBrandingOnFreshInstall() {
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder().build();
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        legalDocuments.add(getLegalDocument(false));
        // With no saved provider ("-1" stored and used as default) and branding already checked,
        // the expected message has only an empty uid, so every other field must stay unset.
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder().setUid("").build();

        expectGlobalConfigurationServiceValue(PROPERTY_SERVICE_PROVIDER_ID, NO_SERVICE_PROVIDER,
                                              NO_SERVICE_PROVIDER);
        expectGlobalConfigurationServiceValueWithoutDefault(PROPERTY_CDAP_URL, "mockCDAPURL");

        // Static field, so the value set here stays in place for later tests in the same JVM until
        // another test assigns it.
        PreLoginUtils.isBrandingChecked = true;

        BrandingNamespaceHandler handler = new BrandingNamespaceHandler(mConnector);
        handler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testSuccessfulGetBrandingNotChecked() {
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder().build();
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        legalDocuments.add(getLegalDocument(false));
        // Same stored state as the fresh-install test, but with branding not yet checked the
        // expected uid is "-1" rather than "".
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder().setUid("-1").build();

        expectGlobalConfigurationServiceValue(PROPERTY_SERVICE_PROVIDER_ID, NO_SERVICE_PROVIDER,
                                              NO_SERVICE_PROVIDER);
        expectGlobalConfigurationServiceValueWithoutDefault(PROPERTY_CDAP_URL, "mockCDAPURL");

        PreLoginUtils.isBrandingChecked = false;

        BrandingNamespaceHandler handler = new BrandingNamespaceHandler(mConnector);
        handler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testSuccessfulTailoredGetBrandingForLoginWithLink() {
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder().build();
        // Login-with-link case: the username in the expected message comes from
        // ProvisioningParams.getSubscriber rather than from configuration.
        String mockUsername = "mockUsername";
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setUid("0")
                .setName(mockValue)
                .setUsername(mockUsername)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);
        new Expectations() {{
            // Recorded on the mocked static method, so any handler call to it returns
            // mockUsername.
            ProvisioningParams.getSubscriber(); result = mockUsername;
        }};

        mHandler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testSuccessfulTailoredGetBrandingWithUsername() {
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder().build();
        String mockUsername = "mockUsername";
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setUid("0")
                .setName(mockValue)
                .setUsername(mockUsername)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        // Username comes from the one-argument lookup of CONFIG_USERNAME; other fields still come
        // from the wildcards above.
        expectGlobalConfigurationServiceValueWithoutDefault(CONFIG_USERNAME, mockUsername);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);

        mHandler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testSuccessfulTailoredGetBrandingWithUsernameAndPassword() {
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder().build();
        String mockUsername = "mockUsername";
        String mockPass = "mockPass";
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        // Only the password length is expected: "mockPass" has 8 characters, so passwordLength
        // must be 8, and the password text itself is never part of the message.
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setUid("0")
                .setName(mockValue)
                .setUsername(mockUsername)
                .setPasswordLength(mockPass.length())
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        expectGlobalConfigurationServiceValueWithoutDefault(REMEMBERED_USERNAME, mockUsername);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);
        new Expectations() {{
            // The remembered password is loaded through the credentials storage mock's global()
            // under REMEMBERED_PASSWORD.
            mCredentialsStorageService.global().loadPassword(REMEMBERED_PASSWORD); result = mockPass;
        }};

        mHandler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testFetchServiceProviderListEmpty() {
        // No providers are recorded for the CDAP service, and the handler is expected to ack and
        // push an empty ServiceProviderList.
        Branding.ServiceProviderList serviceProviderList = Branding.ServiceProviderList.newBuilder()
                .build();

        // List requests carry an empty array as payload, since no message is needed.
        mHandler.handleList(mClient, multiTypeArgs(), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA_LIST, serviceProviderList);
        }};
    }

    @Test
    public void testFetchServiceProviderList() {
        String spUid = "999";
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder()
                .setUid(spUid)
                .setName(mockValue)
                .build();
        Branding.ServiceProviderList serviceProviderList = Branding.ServiceProviderList.newBuilder()
                .addServiceProvider(serviceProvider)
                .build();
        // Provider map keyed by uid; the JSON also carries region, but the expected list entry
        // holds only uid and name.
        HashMap<String, ServiceProviderDetails> serviceProviders = new HashMap<>();
        serviceProviders.put(spUid, new ServiceProviderDetails(
            new JSONObject().put("id", spUid).put("name", mockValue).put("region", mockValue)
                            .put("hidden", false)));

        new Expectations() {{
            mCDAPService.getServiceProviders(); result = serviceProviders;
        }};

        mHandler.handleList(mClient, multiTypeArgs(), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA_LIST, serviceProviderList);
        }};
    }

    /**
     * The CDAP service keys its providers by name: the list offers each visible one by its ID,
     * which choosing it sends back, and leaves the hidden ones out.
     */
    @Test
    public void testFetchServiceProviderListByIdWithoutHidden() {
        Branding.ServiceProviderList serviceProviderList = Branding.ServiceProviderList.newBuilder()
                .addServiceProvider(Branding.ServiceProvider.newBuilder()
                                        .setUid("1001").setName("Example Telecom"))
                .build();
        HashMap<String, ServiceProviderDetails> serviceProviders = new HashMap<>();
        serviceProviders.put("Example Telecom", new ServiceProviderDetails(
            new JSONObject().put("id", "1001").put("name", "Example Telecom").put("hidden", false)));
        // Hidden provider with ID 1002; the list is compared whole, so an extra entry for it, or
        // an entry keyed by name instead of ID, fails the verification.
        serviceProviders.put("Trial", new ServiceProviderDetails(
            new JSONObject().put("id", "1002").put("name", "Trial").put("hidden", true)));

        new Expectations() {{
            mCDAPService.getServiceProviders(); result = serviceProviders;
        }};

        mHandler.handleList(mClient, multiTypeArgs(), mAckSender);

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA_LIST, serviceProviderList);
        }};
    }

    @Test
    public void testFailedCDAPGetBrandingNetworkError() throws CDAPServiceProviderNotFoundException, IOException {
        String mockUid = "999";
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder()
                .setUid(mockUid)
                .build();

        new Expectations() {{
            // Assigning an exception as the result makes the mocked call throw it.
            mCDAPService.fetchAndSaveBrandingInfo(mockUid, true); result = new IOException();
        }};

        mHandler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            // The ack is still sent exactly once when fetching branding fails.
            mAckSender.sendAckData(); times = 1;
        }};
        // A network failure must look up the login network error text.
        verifyErrorPopupCalled("service.gui.LOGIN_NETWORK_ERROR");
    }

    @Test
    public void testFailedCDAPGetBrandingNoServiceProvider() throws CDAPServiceProviderNotFoundException, IOException {
        String mockUid = "999";
        Branding.ServiceProvider serviceProvider = Branding.ServiceProvider.newBuilder()
                .setUid(mockUid)
                .build();

        new Expectations() {{
            // An unknown provider must look up the internal error text rather than the network
            // one.
            mCDAPService.fetchAndSaveBrandingInfo(mockUid, true); result = new CDAPServiceProviderNotFoundException();
        }};

        mHandler.handleGet(mClient, multiTypeArgs(serviceProvider), mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
        }};
        verifyErrorPopupCalled("service.gui.LOGIN_INTERNAL_ERROR");
    }

    @Test
    public void testNotifyUpdateServiceProvider() {
        // Notify path: there is no request and no ack, and the handler pushes a DATA event on its
        // own.
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setUid("0")
                .setName(mockValue)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);

        // The no-argument form is expected to report the username as editable.
        mHandler.notifyUpdateServiceProvider();

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testNotifyUpdateServiceProviderUsernameNotEditable() {
        ArrayList<Branding.LegalDocument> legalDocuments = getLegalDocuments();
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(false)
                .setUid("0")
                .setName(mockValue)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);

        // Passing false is expected to come through as isUsernameEditable false, all else
        // unchanged.
        mHandler.notifyUpdateServiceProvider(false);

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testNotifyUpdateServiceProviderDocumentChange() {
        // APP_EULA is listed as updated, so the first document is expected with isUpdated true and
        // the second with false; repeated fields compare in order, so the app EULA must come
        // first.
        ArrayList<Branding.LegalDocument> legalDocuments = new ArrayList<>();
        legalDocuments.add(getLegalDocument(true));
        legalDocuments.add(getLegalDocument(false));
        ArrayList<LegalDocumentType> legalDocumentsUpdatedTypes = new ArrayList<>();
        legalDocumentsUpdatedTypes.add(LegalDocumentType.APP_EULA);
        Branding.ServiceProvider serviceProviderData = Branding.ServiceProvider.newBuilder()
                .setApplicationId(mockValue)
                .setIsUsernameEditable(true)
                .setUid("0")
                .setName(mockValue)
                .addAllDocument(legalDocuments)
                .build();

        /* Mock the calls to get the strings in BrandingNamespaceHandler.getServiceProviderData */
        expectResourcesSettingsStringValue(null, mockValue);
        expectGlobalConfigurationServiceValue(null, mockValue, null);
        expectResourceString(null, mockValue);
        expectPrivacyContent(mockValue);

        mHandler.notifyUpdateServiceProvider(legalDocumentsUpdatedTypes);

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA, serviceProviderData);
        }};
    }

    @Test
    public void testRemoveListeners() {
        // All three listeners (GET, LIST, ACTION) must be removed exactly once each.
        mHandler.removeListeners();

        new Verifications() {{
            mConnector.removeEventListener(WISPANamespace.BRANDING, WISPAAction.GET); times = 1;
            mConnector.removeEventListener(WISPANamespace.BRANDING, WISPAAction.LIST); times = 1;
            mConnector.removeEventListener(WISPANamespace.BRANDING, WISPAAction.ACTION); times = 1;
        }};
    }

    /**
     * Checks only that the error title and message keys were each looked up exactly once through
     * the resource mock, not that anything was shown.
     */
    private void verifyErrorPopupCalled(String errorMessageRes)
    {
        final String errorTitleRes = "service.gui.ERROR";
        new Verifications() {{
            mResourceService.getI18NString(errorTitleRes); times = 1;
            mResourceService.getI18NString(errorMessageRes); times = 1;
        }};
    }

    /**
     * Two identical documents with isUpdated false, the set expected in the tailored cases.
     */
    private ArrayList<Branding.LegalDocument> getLegalDocuments()
    {
        ArrayList<Branding.LegalDocument> legalDocuments = new ArrayList<>();
        legalDocuments.add(getLegalDocument(false));
        legalDocuments.add(getLegalDocument(false));
        return legalDocuments;
    }

    /**
     * Title and content are both mockValue, the result of the wildcard i18n and privacy content
     * expectations.
     */
    private Branding.LegalDocument getLegalDocument(boolean isUpdated)
    {
        return Branding.LegalDocument.newBuilder()
                .setTitle(mockValue)
                .setContent(mockValue)
                .setIsUpdated(isUpdated)
                .build();
    }

    /**
     * A null property or default becomes the anyString matcher, otherwise the argument must match
     * exactly; the recorded result goes back through the mocked global().
     */
    private void expectGlobalConfigurationServiceValue(final String property, final String value,
                                                       final String defaultValue) {
        new Expectations() {{
            mConfigService.global().getString(property != null ? property : anyString,
                                              defaultValue != null ? defaultValue : anyString); result = value;
        }};
    }

    /**
     * Same as above for the one-argument getString, which has no default.
     */
    private void expectGlobalConfigurationServiceValueWithoutDefault(final String property, final String value) {
        new Expectations() {{
            mConfigService.global().getString(property != null ? property : anyString); result = value;
        }};
    }

    /**
     * Records getSettingsString on the resource mock; a null property matches any key.
     */
    private void expectResourcesSettingsStringValue(final String property, final String value) {
        new Expectations() {{
            mResourceService.getSettingsString(property != null ? property : anyString); result = value;
        }};
    }

    /**
     * Records getI18NString; a null property matches any key, the same method
     * verifyErrorPopupCalled counts.
     */
    private void expectResourceString(final String property, final String value) {
        new Expectations() {{
            mResourceService.getI18NString(property != null ? property : anyString); result = value;
        }};
    }

    /**
     * Every privacy statement content request returns the given text.
     */
    private void expectPrivacyContent(final String content) {
        new Expectations() {{
            mCDAPService.getAppPrivacyStatementContent(); result = content;
        }};
    }

    /**
     * Serialized action bytes first, then correlator 1, the layout handleAction reads.
     */
    private MultiTypeArgs multiTypeArgs(Branding.BrandingAction brandingAction) {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(brandingAction.toByteArray());
        argsList.add(correlator);

        return new MultiTypeArgs(argsList);
    }

    /**
     * Same two-slot layout with a serialized ServiceProvider, as handleGet reads.
     */
    private MultiTypeArgs multiTypeArgs(Branding.ServiceProvider serviceProvider) {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(serviceProvider.toByteArray());
        argsList.add(correlator);

        return new MultiTypeArgs(argsList);
    }

    /**
     * Empty array payload plus correlator 1, for list requests that carry no message.
     */
    private MultiTypeArgs multiTypeArgs() {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new Byte[0]);
        argsList.add(correlator);

        return new MultiTypeArgs(argsList);
    }
}
