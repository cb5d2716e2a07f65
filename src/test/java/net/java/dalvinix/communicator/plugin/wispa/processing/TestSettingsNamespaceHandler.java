/*
 * Tests SettingsNamespaceHandler, which serves a settings namespace over Socket.IO by decoding
 * protobuf SettingsAction and Settings payloads and sending a full Settings message back through
 * ElectronAPIConnector. setUp replaces the service lookups (ServiceUtils, WISPAActivator,
 * GuiActivator) with JMockit mock-ups that hand out the mocked fields, and records optional config
 * reads before it builds the handler. Each test then records what the handler must call, invokes
 * one entry point (handleRegister, handleAction, handleGet, handleUpdate, onCosReceived or
 * notifyUpdateSettings), and checks acks, UI calls, config writes or the exact Settings message
 * sent. The helpers expectGenericSettings, expectCoSUpdateSettings and verifySettingsSentToWispa
 * share one set of inputs, so the values they record line up with the fields the message is
 * expected to carry.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.SettingsOuterClass;
import com.metaswitch.max.wispa.SettingsOuterClass.BGLineType;
import com.metaswitch.max.wispa.SettingsOuterClass.CallManagerType;
import com.metaswitch.max.wispa.SettingsOuterClass.ClickToDialType;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools.UrlService;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.notification.SoundNotificationHandler;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestSettingsNamespaceHandler {

  /**
   * Display name returned for the global display name property in setUp and expected back as the
   * general display name.
   */
  private static final String DISPLAY_NAME = "Jim Hopper";
  /**
   * Account number returned for ACTIVE_USER_PROPERTY from global config and expected as the
   * general account number.
   */
  private static final String USER_ACTIVE_NUMBER = "1345677";
  private static final String ACTIVE_USER_PROPERTY = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
  private static final String GLOBAL_DISPLAY_NAME_PROPERTY = "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME";
  /**
   * User config key for the EAS region; setUp answers it with DEFAULT_EAS_REGION whatever default
   * the handler passes.
   */
  private static final String PROPERTY_EAS_REGION = "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";
  private static final String DEFAULT_EAS_REGION = "US";
  /**
   * User config key whose string value the handler maps to the AutoLaunchCrm enum; the tests show
   * "never", "always" and "external" giving CRM_NEVER, CRM_ALWAYS and CRM_EXTERNAL.
   */
  public static final String PROPERTY_CRM_AUTOLAUNCH = "net.java.dalvinix.communicator.impl.gui.main.urlservices.crm.autolaunch";

  /**
   * Handler under test. setUp builds it again before each test, after all mocks are in place, and
   * one test replaces it again.
   */
  private SettingsNamespaceHandler mHandler;
  @Mocked UIService mUIService;
  @Mocked ConferenceService mConferenceService;
  @Mocked SelectAvatarService mSelectAvatarSerService;
  @Mocked ConfigurationContainer mConfigurationContainer;
  @Mocked GlobalDisplayDetailsService mGlobalDisplayDetailsService;
  @Mocked AnalyticsService mAnalyticsService;
  @Mocked ResourceManagementService mResourceService;
  @Mocked ClassOfServiceService mClassOfServiceService;
  @Mocked ConfigurationUtils mConfigurationUtils;
  @Mocked AccountUtils mAccountUtils;
  @Mocked ImageLoaderService mImageLoaderService;
  @Mocked ElectronAPIConnector mConnector;
  @Mocked NotificationService mNotificationService;
  @Mocked SoundNotificationHandler mSoundNotificationHandler;
  /**
   * Socket.IO objects handed to the handler's entry points; mAckSender is where acks are checked.
   */
  @Mocked SocketIOServer mServer;
  @Mocked SocketIOClient mClient;
  @Mocked AckRequest mAckSender;
  @Mocked BundleContext mBundleContext;
  @Mocked ConfigurationService mConfigurationService;
  /**
   * Two mocks of the same scoped type. setUp ties user() to the first and global() to the second,
   * so user-scoped and global reads are recorded apart.
   */
  @Mocked ScopedConfigurationService mUserConfigService;
  @Mocked ScopedConfigurationService mGlobalConfigService;
  @Mocked ProtocolProviderActivator mProtocolProviderActivator;
  @Mocked ProtocolProviderService mProtocolService;
  @Mocked AccountManager mAccountManager;
  @Mocked AccountID mAccount;
  @Mocked CPCos mClassOfService;
  @Mocked CPCos.SubscribedMashups mSubscribedMashups;
  @Mocked ContactSourceService mLdapContactSourceService;
  @Mocked UrlServiceTools mUrlServiceTools;
  /**
   * One UrlService mock per integration type. serviceTypeToSingletonListOfUrlServices sets each
   * one's name.
   */
  @Mocked UrlServiceTools.UrlService mUrlServiceCrm;
  @Mocked UrlServiceTools.UrlService mUrlServiceFileSharing;
  @Mocked UrlServiceTools.UrlService mUrlServiceWebConferencing;
  /**
   * Returned by the mocked static Desktop.getDesktop(), so browse calls can be checked without
   * opening a real browser.
   */
  @Mocked Desktop mDesktop;

  @Before
  public void setUp() {
    // getServices calls onServicesRegistered at once, so any handler logic waiting on several
    // services runs synchronously in the test thread.
    new MockUp<ServiceUtils>() {
      @Mock
      public void getServices(BundleContext context,
                              Class<?>[] serviceClasses,
                              ServiceUtils.MultiServiceCallback callback) {
        callback.onServicesRegistered();
      }

      @Mock
      public <T> void getService(BundleContext context,
                                 Class<T> serviceClass,
                                 ServiceUtils.ServiceCallback<T> callback) {

        // isAssignableFrom holds when the requested class is ConferenceService or a supertype of
        // it. A request for any other class gets no callback, so that service never arrives.
        if (serviceClass.isAssignableFrom(ConferenceService.class)) {
          callback.onServiceRegistered((T) mConferenceService);
        } else if (serviceClass.isAssignableFrom(ConfigurationService.class)) {
          callback.onServiceRegistered((T) mConfigurationService);
        }
      }
    };

    // Each accessor reads its mocked field when it is called, not when the mock-up is built. A
    // later change to a field, as testSendSettingsWithOnlyConfigurationService does with
    // mUIService, is therefore seen by the handler.
    new MockUp<WISPAActivator>() {
      @Mock
      public UIService getUIService() {
        return mUIService;
      }

      @Mock
      public ConferenceService getConferenceService() {
        return mConferenceService;
      }

      @Mock
      public ThreadingService getThreadingService() {
        // Builds a new MockThreadingService on every call instead of sharing one.
        return new MockThreadingService();
      }

      @Mock
      public SelectAvatarService getSelectAvatarService() {
        return mSelectAvatarSerService;
      }

      @Mock
      public ImageLoaderService getImageLoaderService() {
        return mImageLoaderService;
      }

      @Mock
      public GlobalDisplayDetailsService getGlobalDisplayDetailsService() {
        return mGlobalDisplayDetailsService;
      }

      @Mock
      public ClassOfServiceService getClassOfServiceService() {
        return mClassOfServiceService;
      }

      @Mock
      public BundleContext getBundleContext() {
        return mBundleContext;
      }

      @Mock
      public AnalyticsService getAnalyticsService() {
        return mAnalyticsService;
      }

      @Mock
      public ResourceManagementService getResourceService() {
        return mResourceService;
      }

      @Mock
      public NotificationService getNotificationService() {
        return mNotificationService;
      }

      // The handler sees exactly one contact source, whose getType result expectGenericSettings
      // records.
      @Mock
      public List<ContactSourceService> getContactSources() {
        return Collections.singletonList(mLdapContactSourceService);
      }

      @Mock
      public ConfigurationService getConfigurationService() {
        return mConfigurationService;
      }

    };

    // The GUI bundle's analytics and configuration lookups resolve to the same mocks as the
    // plugin's, so one expectation covers both paths.
    new MockUp<GuiActivator>() {
      @Mock
      public AnalyticsService getAnalyticsService() {
        return mAnalyticsService;
      }

      @Mock
      public ConfigurationService getConfigurationService() {
        return mConfigurationService;
      }
    };

    // minTimes = 0 makes each of these an optional stub. The handler may read the value any number
    // of times, or never, without failing a test that doesn't care about it.
    new Expectations() {
      {
        mConfigurationService.user();
        result = mUserConfigService;
        minTimes = 0;

        mConfigurationService.global();
        result = mGlobalConfigService;
        minTimes = 0;

        mUserConfigService.getString(GLOBAL_DISPLAY_NAME_PROPERTY);
        result = DISPLAY_NAME;
        minTimes = 0;

        // Default answer for the CRM auto-launch key. expectGenericSettings records it again with
        // the value a test wants.
        mUserConfigService.getString(PROPERTY_CRM_AUTOLAUNCH, "never");
        result = "never";
        minTimes = 0;

        // withInstanceOf matches whatever default string the handler supplies, so the region is
        // "US" regardless of that default.
        mUserConfigService.getString(PROPERTY_EAS_REGION,
            withInstanceOf(String.class));
        result = DEFAULT_EAS_REGION;
        minTimes = 0;

        // This is why every expected Settings message from verifySettingsSentToWispa has
        // callParkActive set to true.
        mUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.callpark.CALL_PARK_ACTIVE", false);
        result = true;
        minTimes = 0;

        // Baseline for the minimise-dialog flag; expectGenericSettings records it again per test.
        mGlobalConfigService.getBoolean("net.java.dalvinix.communicator.plugin.SEEN_MINIMISE_DIALOG", false);
        result = true;
        minTimes = 0;

        mGlobalConfigService.getString(ACTIVE_USER_PROPERTY);
        result = USER_ACTIVE_NUMBER;
        minTimes = 0;

        // Any other single-argument global string read gets an empty string rather than null.
        mGlobalConfigService.getString(withInstanceOf(String.class));
        result = "";
        minTimes = 0;

        // Makes the client report an open channel, for any code that checks before sending.
        mClient.isChannelOpen();
        result = true;
        minTimes = 0;
      }
    };

    // Built last so that its constructor already sees the mocked activators and service callbacks.
    mHandler = new SettingsNamespaceHandler(mConnector);
  }

  /**
   * Makes all three integration types (CRM, file sharing, web conferencing) enabled, each with one
   * selected service whose name the expected WebAppIntegrationsSettings then carries.
   */
  private void setupUrlServices() {
    new Expectations() {{
      // Static factory; recording it makes every call return the mocked tools instance.
      UrlServiceTools.getUrlServiceTools();
      result = mUrlServiceTools;

      mUrlServiceTools.isServiceTypeEnabled(ServiceType.CRM);
      result = true;
      mUrlServiceTools.getSelectedServices(ServiceType.CRM);
      result = serviceTypeToSingletonListOfUrlServices(ServiceType.CRM);

      mUrlServiceTools.isServiceTypeEnabled(ServiceType.FILESHARE_COLLABORATION);
      result = true;
      mUrlServiceTools.getSelectedServices(ServiceType.FILESHARE_COLLABORATION);
      result = serviceTypeToSingletonListOfUrlServices(ServiceType.FILESHARE_COLLABORATION);

      mUrlServiceTools.isServiceTypeEnabled(ServiceType.WEBCONFERENCING);
      result = true;
      mUrlServiceTools.getSelectedServices(ServiceType.WEBCONFERENCING);
      result = serviceTypeToSingletonListOfUrlServices(ServiceType.WEBCONFERENCING);

      // In JMockit a count applies only to the invocation recorded just before it. The
      // web-conferencing selection must be fetched exactly twice, while the other recorded calls
      // carry no count and so must each occur at least once.
      times = 2;
    }};
  }

  /**
   * Returns a one-element list holding the mock for the given type after setting its public name
   * field. CRM gets the name expected as crmService, and so on for the other two. Any other type
   * leaves urlService null, so the list holds a single null.
   */
  private ArrayList<UrlService> serviceTypeToSingletonListOfUrlServices(ServiceType serviceType) {
    UrlService urlService = null;

    switch (serviceType) {
      case CRM:
        urlService = mUrlServiceCrm;
        urlService.name = "Salesforce";
        break;
      case WEBCONFERENCING:
        urlService = mUrlServiceWebConferencing;
        urlService.name = "Webex";
        break;
      case FILESHARE_COLLABORATION:
        urlService = mUrlServiceFileSharing;
        urlService.name = "OneDrive";
        break;
    }

    ArrayList<UrlService> urlServices = new ArrayList<>();
    urlServices.add(urlService);

    return urlServices;
  }

  @Test
  public void testRegister() {
    // Payload is an empty byte array followed by correlator 1, the same two-argument shape every
    // entry point in these tests takes.
    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(new byte[]{});
    argsList.add(correlator);
    MultiTypeArgs args = new MultiTypeArgs(argsList);
    mHandler.handleRegister(mClient, args, mAckSender);

    new Verifications() {
      {
        // The handler must ack with this exact string and register the client under its own
        // namespace once each.
        mAckSender.sendAckData("REGISTERED SETTINGS");
        times = 1;
        mConnector.setClient(mHandler.getNamespace(), mClient);
        times = 1;
      }
    };
  }

  @Test
  public void testViewGeneralSettings() {
    // Recorded calls with times = 1 must happen exactly once. Unconstrained ones, like
    // getConfigurationContainer, must happen at least once.
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        mUIService.getConfigurationContainer();
        result = mConfigurationContainer;
        mConfigurationContainer.setVisible(true);
        times = 1;
        // The tab is chosen by its localised name. setSelected must receive exactly the string the
        // resource service returns for the GENERAL key.
        mResourceService.getI18NString("service.gui.GENERAL");
        result = "General";
        times = 1;
        mConfigurationContainer.setSelected("General");
        times = 1;
        mAnalyticsService.onEvent(AnalyticsEventType.OPENING_SETTINGS);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewSettings(SettingsOuterClass.SettingsTab.GENERAL);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testViewCallSettings() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        mUIService.getConfigurationContainer();
        result = mConfigurationContainer;
        mConfigurationContainer.setVisible(true);
        times = 1;
        // Same flow as the general tab, but the CALLS tab resolves to the key service.gui.CALLS.
        mResourceService.getI18NString("service.gui.CALLS");
        result = "Calls";
        times = 1;
        mConfigurationContainer.setSelected("Calls");
        times = 1;
        mAnalyticsService.onEvent(AnalyticsEventType.OPENING_SETTINGS);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewSettings(SettingsOuterClass.SettingsTab.CALLS);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewCallPark() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // Setting the viewCallParkOrbits flag must open the call park window once and ack.
        mUIService.showCallParkWindow(); times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewCallParkOrbits(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewCommportalAccount() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // Each view-commportal flag maps to one UrlCreatorEnum value passed to showBrowserService.
        // Here it is the account flag, giving SETTINGS.
        mUIService.showBrowserService(UrlCreatorEnum.SETTINGS);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewCommportalAccount(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewCommportalApps() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // The apps flag maps to APPLICATIONS.
        mUIService.showBrowserService(UrlCreatorEnum.APPLICATIONS);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewCommportalApps(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewCommportalGroup() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // The group flag maps to GROUPS.
        mUIService.showBrowserService(UrlCreatorEnum.GROUPS);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewCommportalGroup(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewConferenceManager() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // The conference-manager flag maps to CONFERENCE.
        mUIService.showBrowserService(UrlCreatorEnum.CONFERENCE);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
                SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewConferenceManager(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewCallManager() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // The call-manager flag maps to CALL_MANAGER.
        mUIService.showBrowserService(UrlCreatorEnum.CALL_MANAGER);
        times = 1;
      }
    };

    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewCallManager(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  /**
   * Records the flow for launching a web integration from the desktop. The handler gets the
   * selected service for the type, asks that service for its URL, opens it through
   * java.awt.Desktop, and logs an analytics event tagged with the type's analytic name.
   * URISyntaxException comes from building the URI; IOException is declared by Desktop.browse.
   */
  private void setupExpectationsForServiceType(ServiceType serviceType) throws URISyntaxException, IOException {
    String url = "https://microsoft.com";
    new Expectations() {{
      mAckSender.sendAckData();
      times = 1;

      UrlServiceTools.getUrlServiceTools();
      result = mUrlServiceTools;

      mUrlServiceTools.getSelectedServices(serviceType);
      result = serviceTypeToSingletonListOfUrlServices(serviceType);

      // Static Desktop methods are mocked, so support is reported and the mocked Desktop is
      // returned even on a headless machine.
      java.awt.Desktop.isDesktopSupported();
      result = true;
      java.awt.Desktop.getDesktop();
      result = mDesktop;

      // Only the two types with a desktop-launch test get a URL recorded. The CRM mock has none.
      if (serviceType == ServiceType.FILESHARE_COLLABORATION) {
        mUrlServiceFileSharing.getURL();
        result = url;
      } else if (serviceType == ServiceType.WEBCONFERENCING) {
        mUrlServiceWebConferencing.getURL();
        result = url;
      }

      // URI equality compares components, so the handler must browse to a URI equal to this one,
      // exactly once.
      mDesktop.browse(new URI(url));
      times = 1;

      List<AnalyticsParameter> params = new ArrayList<>();
      // One parameter, "Category", whose value is the type's analytic name, for example the
      // FILESHARE_COLLABORATION name in the file-sharing test.
      params.add(new AnalyticsParameterSimple("Category", serviceType.getAnalyticName()));
      mAnalyticsService.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, params);
      times = 1;
    }};
  }

  @Test
  public void testGetViewFileSharingService() throws IOException, URISyntaxException {
    setupExpectationsForServiceType(ServiceType.FILESHARE_COLLABORATION);

    SettingsOuterClass.SettingsAction.Builder settingsAction =
      SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewFileSharingService(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  @Test
  public void testGetViewWebConferencingService() throws IOException, URISyntaxException {
    setupExpectationsForServiceType(ServiceType.WEBCONFERENCING);

    SettingsOuterClass.SettingsAction.Builder settingsAction =
      SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewWebConferencingService(true);
    wrapAndSendSettingsAction(settingsAction.build());
  }

  /**
   * Serialises the action to protobuf bytes and sends them as the first argument with correlator
   * 1, the same shape handleRegister receives.
   */
  private void wrapAndSendSettingsAction(SettingsOuterClass.SettingsAction settingsAction) {
    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(settingsAction.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
  }

  /**
   * Records the non-CoS reads behind a Settings message. Each recorded call without a count must
   * happen at least once, so the handler is required to consult every source listed. Most flags
   * take settingsEnabled, which is why verifySettingsSentToWispa expects the matching fields to
   * equal genericSettingsEnabled.
   */
  private void expectGenericSettings(boolean settingsEnabled,
                                     boolean meetingsEnabled,
                                     boolean joinMeetingsEnabled,
                                     SettingsOuterClass.BGLineType bgLineType,
                                     String autoLaunchCrm) {
    // Line type is encoded as subscriber type plus group-list length. BG_NONE gives
    // "IndividualLine" and 0. BG_LINE gives "BusinessGroupLine" and 0. BG_GROUP_MEMBER gives
    // "BusinessGroupLine" and 2. The expected message carries bgLineType back, so the handler must
    // map these pairs back to the original type.
    final String subscriberType = BGLineType.BG_NONE.equals(bgLineType) ?
        "IndividualLine" : "BusinessGroupLine";

    final int groupListLength = BGLineType.BG_GROUP_MEMBER.equals(bgLineType) ? 2 : 0;

    new Expectations() {
      {
        mConferenceService.isFullServiceEnabled(); result = meetingsEnabled;
        mConferenceService.isJoinEnabled(); result = joinMeetingsEnabled;
        ConfigurationUtils.isWebinarsEnabled(); result = settingsEnabled;
        ConfigurationUtils.getSubscriberType(); result = subscriberType;

        // The contact source type differs between the enabled and disabled cases. The expected
        // ldapEnabled field follows settingsEnabled.
        mLdapContactSourceService.getType(); result = settingsEnabled ? 1 : 2;

        mNotificationService.getActionHandlers("SoundAction");
        result = mSoundNotificationHandler;
        // The mute state of the sound handler is what the expected ringingSuppressed field
        // reflects.
        mSoundNotificationHandler.isMute();
        result = settingsEnabled;
        // Overrides setUp's baseline so the minimise-dialog flag follows settingsEnabled.
        mGlobalConfigService.getBoolean("net.java.dalvinix.communicator.plugin.SEEN_MINIMISE_DIALOG", false);
        result = settingsEnabled;

        // Business group name and list length are recorded only for business group lines. Because
        // uncounted expectations must occur, the handler has to read them in those cases.
        if (!BGLineType.BG_NONE.equals(bgLineType)) {
          ConfigurationUtils.getEASBusinessGroup(); result = "BG_NAME";
          ConfigurationUtils.getGroupListLength(); result = groupListLength;
        }

        AccountUtils.getImAccount(); result = mAccount;

        ConfigurationUtils.isImEnabled(); result = settingsEnabled;
        mAccount.isEnabled(); result = settingsEnabled;
        ConfigurationUtils.isMultiUserChatEnabled(); result = settingsEnabled;
        ConfigurationUtils.isSmsEnabled(); result = settingsEnabled;

        ConfigurationUtils.isVoIPEnabledByUser(); result = settingsEnabled;
        ConfigurationUtils.isVoIPEnabledInCoS(); result = settingsEnabled;

        // Overrides the "never" default with the string under test, which the expected
        // autoLaunchCrm value must match.
        mUserConfigService.getString(PROPERTY_CRM_AUTOLAUNCH, "never");
        result = autoLaunchCrm;
      }
    };
  }

  /**
   * Records the class-of-service reads that onCosReceived consumes.
   */
  private void expectCoSUpdateSettings(boolean settingsEnabled, ClickToDialType clickToDialType, SettingsOuterClass.CallManagerType callManagerType) {
    // Derives the CoS booleans from the click-to-dial type. CTD_NONE gives false and false.
    // CTD_LOCAL gives true and false. CTD_REMOTE gives true and true.
    final boolean clickToDialEnabled = !ClickToDialType.CTD_NONE.equals(clickToDialType);
    final boolean clickToDialRemoteEnabled = ClickToDialType.CTD_REMOTE.equals(clickToDialType);

    final boolean ichAllowed;
    final String ichServiceLevel;
    final boolean bcmSubscribed;
    // ECM and ICM allow ICH, with service level "ecm" or "icm" and no BCM. BCM gives no ICH and
    // BCM subscribed. NONE gives all false and an empty level. The expected callManagerType must
    // come back from these flags.
    if (CallManagerType.ECM.equals(callManagerType) || CallManagerType.ICM.equals(callManagerType)) {
      ichAllowed = true;
      ichServiceLevel = (CallManagerType.ECM.equals(callManagerType)) ? "ecm" : "icm";
      bcmSubscribed = false;
    } else {
      ichAllowed = false;
      ichServiceLevel = "";
      bcmSubscribed = CallManagerType.BCM.equals(callManagerType);
    }

    new Expectations() {
      {
        mClassOfService.getSubscribedMashups(); result = mSubscribedMashups;
        mSubscribedMashups.isConferenceAllowed(); result = settingsEnabled;

        mClassOfService.getClickToDialEnabled(); result = clickToDialEnabled;

        // The remote flag is recorded only when click-to-dial is on, so the handler must read it
        // then.
        if (clickToDialEnabled) {
          mClassOfService.getClickToDialRemoteEnabled(); result = clickToDialRemoteEnabled;
        }

        mClassOfService.getIchAllowed(); result = ichAllowed;

        // Either the ICH service level or the BCM flag is recorded, matching the branch that
        // derived the values above.
        if (CallManagerType.ECM.equals(callManagerType) || CallManagerType.ICM.equals(callManagerType)) {
          mClassOfService.getIchServiceLevel(); result = ichServiceLevel;
        } else {
          mClassOfService.getBCMSubscribed(); result = bcmSubscribed;
        }

        // Conference, messaging and call-jump permissions all take settingsEnabled, so the
        // expected isNseriesConfEnabled, voicemailEnabled and callJumpEnabled fields all equal
        // cosSettingsEnabled.
        mClassOfService.getMessagingAllowed(); result = settingsEnabled;
        mSubscribedMashups.isCallJumpAllowed(); result = settingsEnabled;
      }
    };
  }

  private void verifySettingsSentToWispa(boolean genericSettingsEnabled,
                                         boolean meetingsEnabled,
                                         boolean joinMeetingsEnabled,
                                         boolean cosSettingsEnabled,
                                         SettingsOuterClass.BGLineType bgLineType,
                                         ClickToDialType clickToDialType,
                                         SettingsOuterClass.CallManagerType callManagerType,
                                         SettingsOuterClass.AutoLaunchCrm autoLaunchCrm) {
    new Verifications() {
      {
        // Protobuf message equality covers every field, so any field the handler sets differently,
        // or adds, fails this check. Fixed values come from setUp and setupUrlServices: display
        // name, account number, region "US", call park active, and the three service names. Video
        // calling is always true and the contact-center fields are empty strings.
        SettingsOuterClass.Settings expectedSettings = SettingsOuterClass.Settings.newBuilder()
            .setMeetings(SettingsOuterClass.MeetingsSettings.newBuilder()
                .setEnabled(meetingsEnabled)
                .setWebinarEnabled(genericSettingsEnabled)
                .setJoinEnabled(joinMeetingsEnabled))
            .setGeneral(SettingsOuterClass.GeneralSettings.newBuilder()
                .setDisplayName(DISPLAY_NAME)
                .setAccountNumber(USER_ACTIVE_NUMBER)
                .setBgLineType(bgLineType)
                .setIsNseriesConfEnabled(cosSettingsEnabled)
                .setEasRegion("US")
                .setLdapEnabled(genericSettingsEnabled)
                .setRingingSuppressed(genericSettingsEnabled)
                .setSeenMinimiseDialog(genericSettingsEnabled)
            )
            .setMessaging(SettingsOuterClass.MessagingSettings.newBuilder()
                .setEnabled(genericSettingsEnabled)
                .setIsSignedIn(genericSettingsEnabled)
                .setGroupChatEnabled(genericSettingsEnabled)
                .setSmsEnabled(genericSettingsEnabled)
            )
            .setCall(SettingsOuterClass.CallSettings.newBuilder()
                .setVoipAllowed(genericSettingsEnabled)
                .setClickToDialType(clickToDialType)
                .setCallManagerType(callManagerType)
                .setCallJumpEnabled(cosSettingsEnabled)
                .setVoicemailEnabled(cosSettingsEnabled)
                .setCallParkActive(true)
                .setDirectCallingEnabled(genericSettingsEnabled)
                .setVideoCallingEnabled(true))
            .setWebAppIntegrations(SettingsOuterClass.WebAppIntegrationsSettings.newBuilder()
                .setFileSharingService("OneDrive")
                .setCrmService("Salesforce")
                .setWebConferencingService("Webex")
                .setAutoLaunchCrm(autoLaunchCrm))
            .setContactCenter(SettingsOuterClass.ContactCenterSettings.newBuilder()
              .setContactCenterName("")
              .setContactCenterUrl(""))
            .build();
        // The whole message must go out exactly once, as a DATA event on the handler's namespace.
        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, expectedSettings);
        times = 1;
      }
    };
  }

  @Test
  public void testHandleGetSettingsEnabledBGGroupMember() {
    // URL services, the ack and generic settings are all recorded before handleGet, so the reply
    // built inside it uses them.
    setupUrlServices();

    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
      }
    };
    expectGenericSettings(true, true, true, BGLineType.BG_GROUP_MEMBER, "external");

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(new byte[]{});
    argsList.add(correlator);
    MultiTypeArgs args = new MultiTypeArgs(argsList);

    mHandler.handleGet(mClient, args, mAckSender);

    // No class of service was delivered, so the CoS-derived fields are expected as false, CTD_NONE
    // and NONE. "external" comes back as CRM_EXTERNAL.
    verifySettingsSentToWispa(true, true, true, false, BGLineType.BG_GROUP_MEMBER, ClickToDialType.CTD_NONE,
        SettingsOuterClass.CallManagerType.NONE, SettingsOuterClass.AutoLaunchCrm.CRM_EXTERNAL);
  }

  @Test
  public void testHandleGetSettingsDisabledIndividualLine() {
    setupUrlServices();

    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
      }
    };
    // The all-disabled individual-line case, with "always" expected to come back as CRM_ALWAYS.
    expectGenericSettings(false, false, false, BGLineType.BG_NONE, "always");

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(new byte[]{});
    argsList.add(correlator);
    MultiTypeArgs args = new MultiTypeArgs(argsList);

    mHandler.handleGet(mClient, args, mAckSender);

    verifySettingsSentToWispa(false, false, false, false, BGLineType.BG_NONE, ClickToDialType.CTD_NONE,
        SettingsOuterClass.CallManagerType.NONE, SettingsOuterClass.AutoLaunchCrm.CRM_ALWAYS);
  }

  @Test
  public void testSignInToChatBGLine() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // The sign-in-to-chat action must enable the IM account exactly once, besides acking.
        AccountUtils.enableAccount(mAccount);
        times = 1;
      }
    };
    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewSignInToChat(true);

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(settingsAction.build().toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
  }

  @Test
  public void testChangeAvatar() {
    // Only the ack is checked for the change-avatar action.
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
      }
    };
    SettingsOuterClass.SettingsAction.Builder settingsAction =
        SettingsOuterClass.SettingsAction.newBuilder();
    settingsAction.setViewChangeAvatar(true);

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(settingsAction.build().toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
  }

  /**
   * Runs one CoS scenario end to end. It records URL services, generic settings with "never" for
   * CRM auto-launch, and the CoS reads, then delivers the class of service and checks the single
   * DATA event. Recording must come before onCosReceived because the handler builds and sends the
   * message within that call.
   */
  private void genericUpdateSettingsOnCoSReceived(boolean genericSettingsEnabled,
                                                  boolean meetingsEnabled,
                                                  boolean joinMeetingsEnabled,
                                                  BGLineType bgLineType,
                                                  boolean cosSettingsEnabled,
                                                  ClickToDialType clickToDialType,
                                                  CallManagerType callManagerType) {
    setupUrlServices();

    expectGenericSettings(genericSettingsEnabled, meetingsEnabled, joinMeetingsEnabled, bgLineType, "never");
    expectCoSUpdateSettings(cosSettingsEnabled, clickToDialType, callManagerType);
    mHandler.onCosReceived(mClassOfService);

    verifySettingsSentToWispa(genericSettingsEnabled, meetingsEnabled, joinMeetingsEnabled, cosSettingsEnabled, bgLineType, clickToDialType,
        callManagerType, SettingsOuterClass.AutoLaunchCrm.CRM_NEVER);
  }

  @Test
  public void testUpdateSettingsOnCoSReceived1() {
    // Business group line with local click-to-dial and BCM, with every flag on.
    genericUpdateSettingsOnCoSReceived(true, true, true, BGLineType.BG_LINE, true,
        ClickToDialType.CTD_LOCAL, CallManagerType.BCM);
  }

  @Test
  public void testUpdateSettingsOnCoSReceived2() {
    // Group member with remote click-to-dial and ICM. Generic flags are off, but join-meeting and
    // CoS flags are on.
    genericUpdateSettingsOnCoSReceived(false, false, true, BGLineType.BG_GROUP_MEMBER, true,
        ClickToDialType.CTD_REMOTE, CallManagerType.ICM);
  }

  @Test
  public void testUpdateSettingsOnCoSReceived3() {
    // Individual line with ECM. Every other flag is off.
    genericUpdateSettingsOnCoSReceived(false, false, false, BGLineType.BG_NONE, false,
        ClickToDialType.CTD_NONE, CallManagerType.ECM);
  }

  @Test
  public void testUpdateSettingsWhenStandaloneMeetingUser() {
    // Meetings on, with no line features: generic and CoS flags off, no click-to-dial, no call
    // manager.
    genericUpdateSettingsOnCoSReceived(false, true, true, BGLineType.BG_GROUP_MEMBER, false,
        ClickToDialType.CTD_NONE, CallManagerType.NONE);
  }

  @Test
  public void testHandleUpdateSettingsSeenMinimiseDialog() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
      }
    };

    // The update carries only the minimise-dialog flag, which must be written to global config as
    // true exactly once.
    SettingsOuterClass.GeneralSettings generalSettings =
        SettingsOuterClass.GeneralSettings.newBuilder().setSeenMinimiseDialog(true).build();

    SettingsOuterClass.Settings settings =
        SettingsOuterClass.Settings.newBuilder().setGeneral(generalSettings).build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(settings.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mGlobalConfigService.setProperty("net.java.dalvinix.communicator.plugin.SEEN_MINIMISE_DIALOG", true);
        times = 1;
      }
    };
  }

  @Test
  public void testSendSettingsWithOnlyConfigurationService() {
    // Replaces getService so that only the configuration service is ever delivered, leaving the
    // conference service unset for the new handler.
    new MockUp<ServiceUtils>() {
      @Mock
      public <T> void getService(BundleContext context,
                                 Class<T> serviceClass,
                                 ServiceUtils.ServiceCallback<T> callback) {
        if (serviceClass.isAssignableFrom(ConfigurationService.class)) {
          callback.onServiceRegistered((T) mConfigurationService);
        }
      }
    };

    final String locale = "en-us";
    new Expectations() {
      {
        // Recorded through the cascaded global() call. The handler must read the Java locale key
        // and gets "en-us".
        mConfigurationService.global()
            .getString("net.java.dalvinix.communicator.service.resources.JavaLocale");
        result = locale;
      }
    };

    // The WISPAActivator mock-up returns this field at call time, so the new handler sees no UI
    // service. The handler is rebuilt after these changes so its constructor runs with them.
    mUIService = null;
    mHandler = new SettingsNamespaceHandler(mConnector);
    mHandler.notifyUpdateSettings();

    new Verifications()  {
      {
        SettingsOuterClass.GeneralSettings general = SettingsOuterClass.GeneralSettings.newBuilder()
            .setJavaLocale(locale)
            .build();
        // With only configuration available, the expected message has javaLocale in general and
        // every other section present but empty.
        SettingsOuterClass.Settings expectedSettings = SettingsOuterClass.Settings.newBuilder()
            .setGeneral(general)
            .setMeetings(SettingsOuterClass.MeetingsSettings.newBuilder().build())
            .setMessaging(SettingsOuterClass.MessagingSettings.newBuilder().build())
            .setCall(SettingsOuterClass.CallSettings.newBuilder().build())
            .setWebAppIntegrations(SettingsOuterClass.WebAppIntegrationsSettings.newBuilder().build())
            .setContactCenter(SettingsOuterClass.ContactCenterSettings.newBuilder().build())
            .build();
        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, expectedSettings);
        times = 1;
      }
    };
  }
}
