/*
 * Unit tests for ConferenceServiceZoomImpl that drive it through the URIs the meeting client sends
 * back, the hidden special IM messages exchanged with other users, headset events,
 * class-of-service updates and the start and upgrade paths. Every outside service is a Mockito
 * mock. init fills a ServiceMap with mocked services, opens static mocks for activators and
 * utilities, and then builds a fresh service; after closes every static mock so the next test can
 * reopen them. Requests to the meeting client show up as Desktop.browse calls, and the
 * verifyZoomRequest helpers check them against full URIs built from meetingUriScheme.
 * Constructor-mocking helpers such as mockConference run a test body inside a MockedConstruction
 * scope, so objects the service creates there are mocks the test can inspect.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import static java.util.Arrays.asList;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.metaswitch.maxanalytics.event.InviteMethod;
import com.metaswitch.maxanalytics.event.PageName;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.configforms.ConfigurationFrame;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.PrepareProtocolProviderActivator;
import net.java.dalvinix.communicator.impl.unittest.PrepareServiceUtils;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.AbstractConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.ExportedConference;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.JoinConferenceDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetVideoTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.StateChangeApiAckTrackerManager;
import net.java.dalvinix.communicator.util.SystemUtils;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.PrepareConfigurationUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.ThreadingServiceTestUtils;
import org.jitsi.impl.unittest.UnitTestDelegates;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.jitsi.util.RuntimeUtils;
import org.jitsi.util.ThreadUtils;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockSettings;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.verification.VerificationMode;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

@RunWith(MockitoJUnitRunner.class)
public class TestConferenceServiceZoomImpl
{
    @Mock PhoneNumberUtilsService phoneNumberUtilsService;
    @Mock BundleContext mBundleContext;
    @Mock ConfigurationServiceImpl configurationService;
    @Mock ThreadingService threadingService;
    @Mock ResourceManagementServiceImpl resourceManagementService;
    @Mock AnalyticsService analyticsService;
    @Mock InsightsService insightService;
    @Mock WISPAService wispaService;
    @Mock MediaService mediaService;

    @Mock ClassOfServiceService cosService;

    @Mock ScopedConfigurationService global;
    @Mock ScopedConfigurationService user;

    /**
     * Stubbed in init so that isInstalled() reports true for any code handed this mock.
     */
    @Mock ZoomClientState zoomClientState;

    @Mock MetaContactListService metaContactListService;
    @Mock DeviceConfiguration deviceConfiguration;
    @Mock CommPortalService commPortalService;

    AccountID accountID;

    @Mock ProtocolProviderService protocolProvider;
    @Mock MetaContact friendMetaContact;
    @Mock Contact friendContact;

    @Mock OperationSetBasicInstantMessaging operationSetBasicInstantMessaging;
    @Mock OperationSetSpecialMessaging operationSetSpecialMessaging;

    /**
     * Set by mockConference and mockConferenceArguments to the most recent Conference the service
     * constructed inside that scope. It is stale or null outside such a scope.
     */
    Conference mConference;
    /**
     * Passed to onConferenceClientInstalled and startConference wherever a test needs the client
     * to count as installed.
     */
    @Mock ConferenceClientNotInstalledCallback confdCallback;

    @Mock GlobalDisplayDetailsService globalDisplayDetailsService;
    @Mock GlobalStatusService globalStatusService;
    @Mock UIService uiService;
    @Mock ShutdownService shutdownService;
    @Mock Desktop desktop;
    @Mock HeadsetManagerService headsetManager;
    @Mock ArgDelegationPeer argDelegationPeer;
    @Mock ConferenceService.ConferencesChangedListener mConferenceListener;

    @Mock OperationSetBasicTelephony opSetBasicTelephony;

    @Mock Call differentCall;
    @Mock Call upliftedCall;
    @Mock CallPeer differentCallPeer;
    @Mock CallPeer upliftedCallPeer;

    /**
     * Installed into the static ConferenceServiceZoomImpl.mTimer by prepareTestingClass. The mute
     * rate-limit test captures the TimerTasks scheduled on it and runs them by hand.
     */
    @Mock Timer timer;

    /**
     * Replaced in prepareTestingClass by the mock the service's own constructor creates, so it
     * refers to the instance the service actually uses.
     */
    @Mock StateChangeApiAckTrackerManager<ConferenceServiceZoomImpl.RequestType> stateChangeApiAckTrackerManager;

    /**
     * One of mZoomClientInfo and mMacClientInfo becomes mClientInfo in init, chosen from the real
     * host platform, and ZoomClientInfo.getInstance is stubbed to return it.
     */
    @Mock ZoomWindowsClientInfo mZoomClientInfo;
    @Mock ZoomMacClientInfo mMacClientInfo;
    @Mock ZoomClientInfo mClientInfo;

    /**
     * Captured from the mocked construction in prepareTestingClass, so the subscriber-exists tests
     * can verify calls on the updater the service built.
     */
    private ZoomAvatarUpdater zoomAvatarUpdater;

    /**
     * Rebuilt by prepareTestingClass for each test, and again inside tests that need its internal
     * objects to be constructed under a mock scope.
     */
    protected ConferenceServiceZoomImpl conferenceZoom;

    /**
     * Taken from the service after construction. Tests call answer, rejectIncoming, hangUp and
     * muteStateChanged on it directly, as a headset would.
     */
    private net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService.HeadsetManagerListener headsetManagerListener;

    /**
     * Holds the mocked services that the Prepare*Activator and PrepareServiceUtils helpers hand
     * out when the service looks them up.
     */
    private ServiceMap serviceMap;
    private String meetingUriScheme;
    /**
     * The service's own protocol name, used to build the incoming callback URIs that the tests
     * pass to handleUri.
     */
    private String protocol;
    /**
     * Also the payload ID that buildJson writes and the ID that mocked conferences report, so
     * invites, dialogs and headset events all line up on "123456".
     */
    private String CONFERENCE_ID = "123456";
    private String TOKEN = "tokenxyz";
    private String VANITY_URL = "mytelco.meet.com";
    private String DN = "0123456789";
    private String DISPLAY_NAME = "auser";

    /**
     * Expands to "VanityURL=mytelco.meet.com&Encrypted=tokenxyz&DirectoryNumber=0123456789". The
     * token comes from expectAndRespondToTokenRequest, the vanity URL from ConfigurationUtils and
     * the number from the provisioned username.
     */
    private String AUTHENTICATION_PARAMS = "VanityURL=" + VANITY_URL +"&Encrypted=" + TOKEN +"&DirectoryNumber=" + DN;

    /**
     * Each static mock is opened in init and closed in after. Mockito allows only one active
     * static mock per class per thread, so leaving one open would break the next test.
     */
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;
    private MockedStatic<ZoomActivator> zoomActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<SwingUtilities> swingUtilitiesMockedStatic;
    private MockedStatic<AccountUtils> accountUtilsMockedStatic;
    private MockedStatic<Desktop> desktopMockedStatic;
    private MockedStatic<ZoomMeetingMacOpener> zoomMeetingMacOpenerMockedStatic;
    private MockedStatic<OSUtils> osUtilsMockedStatic;
    private MockedStatic<ZoomClientInfo> zoomClientInfoMockedStatic;
    private MockedStatic<RuntimeUtils> runtimeUtilsMockedStatic;
    private MockedStatic<FileUtils> fileUtilsMockedStatic;
    private MockedStatic<net.java.dalvinix.communicator.util.FileUtils> jitsiFileUtilsMockedStatic;
    private MockedStatic<SystemUtils> systemUtilsMockedStatic;
    private MockedStatic<ThreadUtils> threadUtilsMockedStatic;
    private MockedStatic<ZoomMeetingMacOpener.LoadNativeLib> loadNativeLibMockedStatic;

    /**
     * Runs before each test. Services must be in serviceMap before the Prepare helpers read it,
     * and every stub must be in place before prepareTestingClass builds the service, which may
     * read them in its constructor.
     */
    @Before
    public void init()
    {
        // Fixing the salt gives the sanitiser a repeatable hash, which the expected strings in the
        // sanitise tests rely on.
        Hasher.setSalt("1234567890");

        // Must run first: the Prepare*.prepareMocks calls below take serviceMap and would find it
        // null otherwise.
        initDependencies();

        // OSUtils is mocked so isUT() can report true. isMac and isWindows still return the real
        // IS_MAC and IS_WINDOWS constants, so platform branches follow the machine running the
        // tests.
        osUtilsMockedStatic = mockStatic(OSUtils.class);
        osUtilsMockedStatic.when(OSUtils::isUT).thenReturn(true);
        osUtilsMockedStatic.when(OSUtils::isMac).thenReturn(OSUtils.IS_MAC);
        osUtilsMockedStatic.when(OSUtils::isWindows).thenReturn(OSUtils.IS_WINDOWS);

        // These helpers open static mocks on the activators whose service getters return the
        // matching entries of serviceMap.
        zoomActivatorMockedStatic = PrepareZoomActivator.prepareMocks(serviceMap);
        protocolProviderActivatorMockedStatic = PrepareProtocolProviderActivator.prepareMocks(serviceMap);

        // Links the mocked configuration service to the global and user scoped mocks, so property
        // reads and writes made by the service land on global and user, where tests verify them.
        ConfigurationServiceExpectations.recordForMockito(configurationService, global, user);

        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);

        serviceUtilsMockedStatic = PrepareServiceUtils.prepareMocks(serviceMap);

        configurationUtilsMockedStatic = PrepareConfigurationUtils.prepareMocks();
        swingUtilitiesMockedStatic = mockStatic(SwingUtilities.class);
        accountUtilsMockedStatic = mockStatic(AccountUtils.class);
        desktopMockedStatic = mockStatic(Desktop.class);
        zoomClientInfoMockedStatic = mockStatic(ZoomClientInfo.class);
        runtimeUtilsMockedStatic = mockStatic(RuntimeUtils.class);
        fileUtilsMockedStatic = mockStatic(FileUtils.class);
        systemUtilsMockedStatic = mockStatic(SystemUtils.class);
        loadNativeLibMockedStatic = mockStatic(ZoomMeetingMacOpener.LoadNativeLib.class);
        zoomMeetingMacOpenerMockedStatic = mockStatic(ZoomMeetingMacOpener.class);
        jitsiFileUtilsMockedStatic = mockStatic(net.java.dalvinix.communicator.util.FileUtils.class);
        threadUtilsMockedStatic = mockStatic(ThreadUtils.class);

        // Replaces the @Mock mClientInfo with the platform-specific mock. The when() calls on
        // mClientInfo in later tests therefore stub the same object getInstance returns.
        mClientInfo = OSUtils.IS_WINDOWS ? mZoomClientInfo : mMacClientInfo;

        // Whatever argument the service passes, it always receives the same client-info mock.
        zoomClientInfoMockedStatic.when(() -> ZoomClientInfo.getInstance(any())).thenReturn(mClientInfo);

        accountID = mock(AccountID.class);

        // invokeLater returns without running its Runnable, so work the service posts to the Swing
        // thread is dropped in these tests.
        swingUtilitiesMockedStatic.when(() -> SwingUtilities.invokeLater(notNull())).thenAnswer(invocationOnMock -> null);
        // Reporting the Swing thread as current lets code that checks the thread run inline
        // instead of handing the work off.
        swingUtilitiesMockedStatic.when(SwingUtilities::isEventDispatchThread).thenReturn(true);

        // Lenient because only some tests reach code that asks this mock.
        lenient().when(zoomClientState.isInstalled()).thenReturn(true);
        lenient().when(mediaService.getDeviceConfiguration()).thenReturn(deviceConfiguration);

        accountUtilsMockedStatic.when(AccountUtils::getImAccount).thenReturn(accountID);
        accountUtilsMockedStatic.when(AccountUtils::getImProvider).thenReturn(protocolProvider);

        // Registered telephony providers resolve to the single protocolProvider, whose telephony
        // operation set is opSetBasicTelephony. The call-hold logic in
        // testSimultaneousMeetingAndCall reads its active calls there.
        accountUtilsMockedStatic.when(() -> AccountUtils.getRegisteredProviders(OperationSetBasicTelephony.class)).thenReturn(asList(protocolProvider));
        lenient().when(protocolProvider.getAccountID()).thenReturn(accountID);

        lenient().when(protocolProvider.getOperationSet(OperationSetBasicInstantMessaging.class)).thenReturn(operationSetBasicInstantMessaging);
        lenient().when(protocolProvider.getOperationSet(OperationSetSpecialMessaging.class)).thenReturn(operationSetSpecialMessaging);
        lenient().when((OperationSetBasicTelephony)protocolProvider.getOperationSet(OperationSetBasicTelephony.class)).thenReturn(opSetBasicTelephony);

        lenient().when(accountID.getAccountAddress()).thenReturn("myAddress");
        lenient().when(accountID.getAccountUniqueID()).thenReturn("myUniqueId");
        // Connects the "From" address written by buildJson to friendContact, whose provider is
        // protocolProvider. Replies to special messages therefore go out through
        // operationSetBasicInstantMessaging, where tests verify them.
        lenient().when(metaContactListService.findMetaContactByContact("aFriendAddress", "myUniqueId")).thenReturn(friendMetaContact);
        lenient().when(friendMetaContact.getIMContact()).thenReturn(friendContact);
        lenient().when(friendContact.getProtocolProvider()).thenReturn(protocolProvider);

        // Desktop.getDesktop returns the desktop mock, so every request the service opens through
        // browse is captured for the verifyZoomRequest helpers.
        desktopMockedStatic.when(Desktop::getDesktop).thenReturn(desktop);

        // The resource service echoes its key. Assertions on dialog titles and messages therefore
        // compare resource keys such as "service.gui.ERROR" rather than translated text.
        when(resourceManagementService.getI18NString(anyString())).thenAnswer(invocationOnMock -> invocationOnMock.getArgument(0));

        // Defaults for all tests: EULA accepted, class of service allows the client, and special
        // messages handled by the legacy conference path. Individual tests override these to reach
        // the refusal branches.
        lenient().when(user.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false)).thenReturn(true);
        lenient().when(user.getBoolean(eq("net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC"), anyBoolean())).thenReturn(true);
        lenient().when(user.getBoolean(eq("net.java.dalvinix.communicator.plugin.conference.PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE"), anyBoolean())).thenReturn(true);
        // Supplies VANITY_URL, which appears as the VanityURL parameter of authenticate and start
        // requests.
        configurationUtilsMockedStatic.when(ConfigurationUtils::getVanityUrl).thenReturn(VANITY_URL);

        lenient().when(globalDisplayDetailsService.getGlobalDisplayName()).thenReturn(DISPLAY_NAME);
        // The provisioned username becomes the DirectoryNumber parameter in AUTHENTICATION_PARAMS.
        lenient().when(global.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME")).thenReturn(DN);

        // Last step, because the service reads the stubs above and the static fields set in
        // prepareTestingClass.
        prepareTestingClass();
    }

    /**
     * Closes every static mock opened in init, including those from the Prepare helpers, so the
     * next test's init can open them again on this thread.
     */
    @After
    public void after()
    {
        zoomActivatorMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
        utilActivatorMockedStatic.close();
        serviceUtilsMockedStatic.close();
        configurationUtilsMockedStatic.close();
        swingUtilitiesMockedStatic.close();
        accountUtilsMockedStatic.close();
        desktopMockedStatic.close();
        zoomMeetingMacOpenerMockedStatic.close();
        osUtilsMockedStatic.close();
        zoomClientInfoMockedStatic.close();
        runtimeUtilsMockedStatic.close();
        fileUtilsMockedStatic.close();
        jitsiFileUtilsMockedStatic.close();
        systemUtilsMockedStatic.close();
        threadUtilsMockedStatic.close();
        loadNativeLibMockedStatic.close();
    }

    /**
     * Each put registers one mocked service. A service the code under test looks up but that is
     * missing here would come back from the lookup helpers as absent.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(cosService);
        serviceMap.put(shutdownService);
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(analyticsService);
        serviceMap.put(insightService);
        serviceMap.put(mediaService);
        serviceMap.put(metaContactListService);
        serviceMap.put(commPortalService);
        serviceMap.put(globalDisplayDetailsService);
        serviceMap.put(globalStatusService);
        serviceMap.put(uiService);
        serviceMap.put(headsetManager);
        serviceMap.put(argDelegationPeer);
        serviceMap.put(wispaService);
        serviceMap.put(phoneNumberUtilsService);
    }

    /**
     * Checks that the first URI received after startup makes the service send the configuration
     * options URI again and then clear sFirstUri.
     */
    @Test
    public void TestConfigResentAfterReceivingFirstURI() throws URISyntaxException, IOException
    {
        ConferenceServiceZoomImpl.sFirstUri = true;
        // The recorded-meetings folder name is stubbed before any URI arrives. The expected URI is
        // rebuilt later from getConfigurationParamsList, so both sides use the same values.
        when(resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES")).thenReturn("dummyMeetingsDirectory");

        conferenceZoom.onConferenceClientInstalled(confdCallback);

        // An ordinary meetingState URI is enough to count as the first URI once sFirstUri is true.
        conferenceZoom.handleUri(protocol +":/meetingState?InMeeting=false");

        URI configurationOptionsUri = getDefaultConfigurationOptionsUri();

        // Passes only if the browsed URI equals, parameter by parameter and in order, the one
        // getDefaultConfigurationOptionsUri builds.
        verify(desktop).browse(configurationOptionsUri);
        assertFalse(ConferenceServiceZoomImpl.sFirstUri);
    }

    /**
     * With the branded scheme cleared, two error URIs are handled. The argument check runs once
     * for each ErrorDialog built, so every dialog created here must be the non-existent-meeting
     * error; the dial-out URI must not produce a dialog with a different message.
     */
    @Test
    public void testUnbrandedIgnoringURIs()
    {
        mockErrorDialog(errorDialogMockedConstruction -> {
            ConferenceServiceZoomImpl.BRAND_ZOOM_URI_SCHEME = null;

            conferenceZoom.handleUri(protocol +":/error?errorType=meetingDoesNotExist&action=join");

            conferenceZoom.handleUri(protocol +":/error/?errorType=DialOut_NoCallInProgress");

        }, (arguments) -> {
            assertEquals("service.gui.ERROR", arguments.get(0));
            assertEquals("plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT", arguments.get(1));
        });

    }

    /**
     * A join error whose Reason is Meeting_Not_Exist logs ACC_MEET_JOIN_FAILED with "err" set to
     * the reason, and any dialog built shows the non-existent-meeting message.
     */
    @Test
    public void testAnalyticForFailingToJoinNonExistentMeeting()
    {
        mockErrorDialog(errorDialogMockedConstruction -> {
            conferenceZoom.handleUri(protocol +":/error?ErrorType=joinMeetingError&Action=join&Reason=Meeting_Not_Exist");
            verify(analyticsService).onEvent(
                  AnalyticsEventType.ACC_MEET_JOIN_FAILED, "err", "Meeting_Not_Exist");

        }, (arguments) -> {
            assertEquals("service.gui.ERROR", arguments.get(0));
            assertEquals("plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT", arguments.get(1));

        });
    }

    /**
     * The same join error with Reason Error_Unknown logs the reason unchanged but selects the
     * generic UNABLE_TO_JOIN_CLIENT message instead.
     */
    @Test
    public void testAnalyticForFailingToJoinMeetingUnknownError()
    {
        mockErrorDialog(errorDialogMockedConstruction -> {
            conferenceZoom.handleUri(protocol +":/error?ErrorType=joinMeetingError&Action=join&Reason=Error_Unknown");
            verify(analyticsService).onEvent(
                  AnalyticsEventType.ACC_MEET_JOIN_FAILED, "err", "Error_Unknown");

        }, (arguments) -> {
            assertEquals("service.gui.ERROR", arguments.get(0));
            assertEquals("plugin.conference.UNABLE_TO_JOIN_CLIENT", arguments.get(1));
        });
    }

    /**
     * Once the installed callback has run, the service reports the meeting app as installed.
     */
    @Test
    public void testIsConfAppInstalled()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        assertTrue(conferenceZoom.isConfAppInstalled());
    }

    /**
     * Holds with the COS_ALLOWS_MAX_UC flag stubbed true in init.
     */
    @Test
    public void testIsFullServiceEnabled()
    {
        assertTrue(conferenceZoom.isFullServiceEnabled());
    }

    /**
     * A non-ack message with Action "none" still gets a reply. The service creates a special
     * message under the "zoom" identifier and sends it, without the extra flag, to the sender's IM
     * contact found through the meta-contact lookup set up in init.
     */
    @Test
    public void testHandleSpecialMessageReturnAck()
    {
        Date delay = mock(Date.class);
        ImMessage ackMessage = mock(ImMessage.class);
        JSONObject messageData = buildJson("none", false);

        when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(ackMessage);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

        verify(operationSetBasicInstantMessaging).sendInstantMessage(eq(friendContact), any(ContactResource.class), eq(ackMessage), eq(false));
    }

    @Test
    public void testHandleSpecialMessageAck_eulaNotAccepted()
    {
        // RETURNS_MOCKS makes the chat room answer its getters with mocks rather than null, so the
        // chat-room overload can go deeper before the EULA check stops it.
        ChatRoom chatRoom = mock(ChatRoom.class, withSettings().defaultAnswer(RETURNS_MOCKS));

        mockReceivedConferenceDialogCreator(receivedConferenceDialogCreatorMockedConstruction -> {

            // With the EULA not accepted, neither overload of handleSpecialMessage may build an
            // invite dialog or tell the headset about an incoming meeting.
            when(user.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false)).thenReturn(false);
            JSONObject messageData = buildJson("Invite", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), null);
            conferenceZoom.handleSpecialMessage(messageData.toString(), null, chatRoom);

            assertTrue(receivedConferenceDialogCreatorMockedConstruction.constructed().isEmpty());
            verifyNoInteractions(headsetManager);
        });
    }

    /**
     * After joining, an Invite message flagged as an ack is passed to the current conference as an
     * invite ack from the sender address.
     */
    @Test
    public void testHandleSpecialMessageAckActionInvite()
    {
        Date delay = mock(Date.class);

        mockFailedToJoinDialog( mockedConstruction -> mockConference( errorDialogMockedConstruction -> {

            installZoomAndJoinConference();

            JSONObject messageData = buildJson("Invite", true);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(mConference).onInviteAckReceived("aFriendAddress");
        }));
    }

    /**
     * Turning off legacy processing stops the same ack from reaching the conference.
     */
    @Test
    public void testHandleSpecialMessageLegacyDisabled()
    {
        Date delay = mock(Date.class);

        mockConference( errorDialogMockedConstruction -> {

            installZoomAndJoinConference();

            JSONObject messageData = buildJson("Invite", true);
            when(user.getBoolean(eq("net.java.dalvinix.communicator.plugin.conference.PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE"), anyBoolean())).thenReturn(false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(mConference, never()).onInviteAckReceived("aFriendAddress");
        });
    }

    /**
     * buildJson with includeID false leaves the payload without "ID". An invite without a meeting
     * ID must not produce a received-meeting dialog.
     */
    @Test
    public void testHandleSpecialMessageWithoutID()
    {
        Date delay = mock(Date.class);

        mockReceivedConferenceDialogCreator(receivedConferenceDialogCreatorMockedConstruction -> {

            conferenceZoom.onConferenceClientInstalled(confdCallback);

            JSONObject messageData = buildJson("Invite", false, false, "1.1", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            assertTrue(receivedConferenceDialogCreatorMockedConstruction.constructed().isEmpty());
        });
    }

    /**
     * A fresh, non-ack Invite with an ID opens a received-meeting dialog and shows it.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionInvite()
    {
        Date delay = mock(Date.class);

        mockReceivedConferenceDialogCreator(receivedConferenceDialogCreatorMockedConstruction -> {

            long currentTime = System.currentTimeMillis();
            // The delay timestamp is set 10 ms in the past. A bare Date mock would report 0, an
            // instant far in the past, for getTime.
            when(delay.getTime()).thenReturn(currentTime - 10L);

            conferenceZoom.onConferenceClientInstalled(confdCallback);

            JSONObject messageData = buildJson("Invite", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            // get(0) fails if no dialog creator was constructed, so this also asserts that the
            // invite produced one.
            ReceivedConferenceDialogCreator rcvConfDialog = receivedConferenceDialogCreatorMockedConstruction.constructed().get(0);

            verify(rcvConfDialog).show();
        });
    }

    /**
     * A non-ack Accept is handed to the current conference as an accept from the sender.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAccept()
    {
        Date delay = mock(Date.class);

        mockConference( errorDialogMockedConstruction -> {

            installZoomAndJoinConference();

            JSONObject messageData = buildJson("Accept", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(mConference).onAcceptReceived("aFriendAddress");
        });
    }

    /**
     * Version is null here. For such a message an Accept is handled as both accepted and joined,
     * so both conference callbacks fire for the sender.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAcceptOldVersion()
    {
        Date delay = mock(Date.class);

        mockConference( errorDialogMockedConstruction -> {

            installZoomAndJoinConference();

            JSONObject messageData = buildJson("Accept", false, false, null, true);
            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(mConference).onAcceptReceived("aFriendAddress");
            verify(mConference).onJoinedReceived("aFriendAddress");
        });
    }

    /**
     * When the conference reports it has already connected, receiving an Accept makes the service
     * send the sender a special message of its own. The stub is applied through the created-mock
     * callback so it is present from construction.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAcceptHasConnected()
    {
        Date delay = mock(Date.class);
        ImMessage upliftedMessage = mock(ImMessage.class);

        mockConference( errorDialogMockedConstruction -> {

            when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(upliftedMessage);

            installZoomAndJoinConference();

            JSONObject messageData = buildJson("Accept", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(operationSetBasicInstantMessaging, atLeastOnce()).sendInstantMessage(eq(friendContact), any(ContactResource.class), eq(upliftedMessage), eq(false));

        }, (conferenceMock) -> when(conferenceMock.hasConnected()).thenReturn(true));
    }

    /**
     * A Joined message is passed to the current conference as a join by the sender.
     */
    @Test
    public void testHandleSpecialMessageActionJoined()
    {
        Date delay = mock(Date.class);

        mockConference( errorDialogMockedConstruction -> {

            installZoomAndJoinConference();

            JSONObject messageData = buildJson("Joined", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(mConference).onJoinedReceived("aFriendAddress");
        });
    }

    /**
     * A non-ack Reject is passed to the current conference as a rejection by the sender.
     */
    @Test
    public void testHandleSpecialNonAckMessageActionReject()
    {
        Date delay = mock(Date.class);

        mockConference( errorDialogMockedConstruction -> {

            installZoomAndJoinConference();
            JSONObject messageData = buildJson("Reject", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            verify(mConference).onRejectReceived("aFriendAddress");
        });
    }

    /**
     * A Reject flagged as ack, for a meeting with an open received dialog, resets that dialog's
     * call to DEFAULT and disposes the dialog. The dialog is stored under CONFERENCE_ID because
     * that is the ID buildJson puts in the payload.
     */
    @Test
    public void testHandleSpecialAckMessageActionReject()
    {
        Date delay = mock(Date.class);
        CallConference call = mock(CallConference.class);

        mockJLabel(mockJLabelConstruction -> {

            mockFailedToJoinDialog(mockedFailedToJoinDialogConstruction -> {
                ReceivedConferenceDialogCreator rcvConfDialog = mock(ReceivedConferenceDialogCreator.class);

                installZoomAndJoinConference();

                // mReceivedConfDialogs is static and is cleared in prepareTestingClass, so entries
                // put here do not leak into later tests.
                ConferenceServiceZoomImpl.mReceivedConfDialogs.put(CONFERENCE_ID, rcvConfDialog);

                when(rcvConfDialog.getCall()).thenReturn(call);

                JSONObject messageData = buildJson("Reject", true);
                conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

                verify(call).setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
                verify(rcvConfDialog).dispose();
            });
        });
    }

    /**
     * A non-ack Cancel for a meeting with an open received dialog has the same effect: call state
     * back to DEFAULT and dialog disposed.
     */
    @Test
    public void testHandleSpecialNonAckMessageActionCancel()
    {
        Date delay = mock(Date.class);
        CallConference call = mock(CallConference.class);

        mockJLabel(mockJLabelConstruction -> {

            mockFailedToJoinDialog(mockedFailedToJoinDialogConstruction -> {
                ReceivedConferenceDialogCreator rcvConfDialog = mock(ReceivedConferenceDialogCreator.class);

                installZoomAndJoinConference();

                ConferenceServiceZoomImpl.mReceivedConfDialogs.put(CONFERENCE_ID, rcvConfDialog);

                when(rcvConfDialog.getCall()).thenReturn(call);

                JSONObject messageData = buildJson("Cancel", false);
                conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

                verify(call).setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
                verify(rcvConfDialog).dispose();
            });
        });
    }

    /**
     * Builds a fresh service and resets its static state. The two mocked constructions capture the
     * avatar updater and ack tracker the constructor creates, and static fields shared by all
     * instances are reset so earlier tests cannot affect this one.
     */
    private void prepareTestingClass()
    {
        try (
                MockedConstruction<ZoomAvatarUpdater> zoomAvatarUpdaterMockedConstruction = mockConstruction(ZoomAvatarUpdater.class, (avatarUpdater, context) -> {
                    this.zoomAvatarUpdater = avatarUpdater;
                });
                MockedConstruction<StateChangeApiAckTrackerManager> stateChangeApiAckTrackerManagerMockedConstruction = mockConstruction(StateChangeApiAckTrackerManager.class, withSettings().useConstructor(ConferenceServiceZoomImpl.RequestType.class), (trackerManager, context) -> {
                    this.stateChangeApiAckTrackerManager = trackerManager;
                })
        )
        {
            conferenceZoom = new ConferenceServiceZoomImpl();

            // Fixes the scheme used to build client request URIs; meetingUriScheme below must
            // agree with it.
            ConferenceServiceZoomImpl.BRAND_ZOOM_URI_SCHEME = "meetingurischeme";
            // Shortens the interval between checks for a client that will not exit. The upgrade
            // tests set it to 0.
            ConferenceServiceZoomImpl.KILL_CLIENT_CHECK_EVERY = 250L;
            // Swaps in the timer mock so scheduled mute/unmute tasks are captured rather than run.
            ConferenceServiceZoomImpl.mTimer = timer;
            ConferenceServiceZoomImpl.mReceivedConfDialogs.clear();
            ConferenceServiceZoomImpl.sFirstUri = false;

            meetingUriScheme = OSUtils.IS_MAC ? "meetingurischeme://" : "meetingurischeme:///";

            protocol = conferenceZoom.getProtocol();

            headsetManagerListener = conferenceZoom.getHeadsetManagerListener();

            new CallConference();
        }
    }

    private void startConference()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        expectAndRespondToTokenRequest();
        conferenceZoom.startConference(CONFERENCE_ID, confdCallback);
        verifyAuthenticateRequestSent();
        verifyZoomRequestSent("start?id=" + CONFERENCE_ID + "&DisplayName=" + DISPLAY_NAME + "&" + AUTHENTICATION_PARAMS);
    }

    /**
     * Starting a meeting sets a current conference and stores the dual-monitor option under the
     * service's property prefix.
     */
    @Test
    public void testStartConference()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            startConference();

            assertNotNull(conferenceZoom.mConf);

            verify(user).setProperty(eq("net.java.dalvinix.communicator.plugin.conference.ConferenceServiceZoomImpl." + ZoomMeetingOption.DUAL_MONITOR_STREAMING.name()), anyBoolean());
        });
    }

    /**
     * Joining by ID sets a current conference and stores the same dual-monitor option.
     */
    @Test
    public void testJoinConference()
    {
        CallConference call = mock(CallConference.class);

        mockFailedToJoinDialog(mockedConstruction -> {
            conferenceZoom.onConferenceClientInstalled(confdCallback);

            conferenceZoom.joinConference("conferenceId", "initiator", null, call);

            assertNotNull(conferenceZoom.mConf);

            verify(user).setProperty(eq("net.java.dalvinix.communicator.plugin.conference.ConferenceServiceZoomImpl." + ZoomMeetingOption.DUAL_MONITOR_STREAMING.name()), anyBoolean());
        });
    }

    /**
     * Joining a second meeting while one is current cancels the first conference object with
     * cancel(false).
     */
    @Test
    public void testJoinConferenceWasInAConference()
    {
        CallConference call = mock(CallConference.class);

        mockConference( mockedConstruction -> {
            conferenceZoom.onConferenceClientInstalled(confdCallback);
            conferenceZoom.joinConference("conferenceId", "initiator", null, call);
            conferenceZoom.joinConference("anotherConferenceId", "initiator", null, call);

            Conference conference = mockedConstruction.constructed().get(0);

            verify(conference).cancel(false);
        });
    }

    @Test
    public void testGetHiddenMessageIdentifier()
    {
        // The identifier that tags this service's special messages. The same "zoom" value is
        // matched in createSpecialMessage stubs throughout.
        assertEquals("zoom", conferenceZoom.getHiddenMessageIdentifier());
    }

    /**
     * Creating a new meeting with video builds a Conference whose constructor arguments are
     * checked by position. stubInstalledClient makes install() report completion at once, so
     * creation continues inside the call.
     */
    @Test
    public void testCreateMeetingWithVideo()
    {
        mockConferenceArguments(mockedConstruction -> {
            stubInstalledClient();
            conferenceZoom.createOrAdd(false);
        }, (arguments) -> {
            assertNotNull(arguments.get(0)); // accession Call Handler
            assertNull(arguments.get(1)); // MetaContact
            assertTrue((Boolean)arguments.get(2)); // join with audio
            assertTrue((Boolean)arguments.get(3)); // join with video
            assertNull(arguments.get(4)); // call
            assertNull(arguments.get(5)); // connected call
            assertNull(arguments.get(6)); // parent conference
            assertNull(arguments.get(7)); // additional metacontacts
        });
    }

    /**
     * Uplifting a call whose local video is streaming passes audio true and video false, and
     * passes a connected call in position 5.
     */
    @Test
    public void testUpliftMeetingWithVideo()
    {
        CallConference callConference = mock(CallConference.class);
        Call call = mock(Call.class);
        ProtocolProviderService pps = mock(ProtocolProviderService.class);

        OperationSetVideoTelephony opSetVideoTelephony = mock(OperationSetVideoTelephony.class);

        when(callConference.getCalls()).thenReturn(Collections.singletonList(call));
        when(call.getProtocolProvider()).thenReturn(pps);
        when(pps.getOperationSet(OperationSetVideoTelephony.class)).thenReturn(opSetVideoTelephony);
        when(opSetVideoTelephony.isLocalVideoStreaming(call)).thenReturn(true);

        mockConferenceArguments(mockedConstruction -> {
            stubInstalledClient();
            conferenceZoom.createOrAdd(callConference, true);
        }, (arguments) -> {
            assertNotNull(arguments.get(0)); // accession Call Handler
            assertNull(arguments.get(1)); // MetaContact
            assertTrue((Boolean)arguments.get(2)); // join with audio
            assertFalse((Boolean)arguments.get(3)); // join without video
            assertNull(arguments.get(4)); // call
            assertNotNull(arguments.get(5)); // connected call
            assertNull(arguments.get(6)); // parent conference
            assertNull(arguments.get(7)); // additional metacontacts
        });
    }

    /**
     * With local video not streaming, both the audio and video flags are false; the connected call
     * is still passed.
     */
    @Test
    public void testUpliftMeetingWithoutVideo()
    {
        CallConference callConference = mock(CallConference.class);
        Call call = mock(Call.class);
        ProtocolProviderService pps = mock(ProtocolProviderService.class);

        OperationSetVideoTelephony opSetVideoTelephony = mock(OperationSetVideoTelephony.class);

        when(callConference.getCalls()).thenReturn(Collections.singletonList(call));
        when(call.getProtocolProvider()).thenReturn(pps);
        when(pps.getOperationSet(OperationSetVideoTelephony.class)).thenReturn(opSetVideoTelephony);
        when(opSetVideoTelephony.isLocalVideoStreaming(call)).thenReturn(false);

        mockConferenceArguments(mockedConstruction -> {
            stubInstalledClient();
            conferenceZoom.createOrAdd(callConference, true);
        }, (arguments) -> {
            assertNotNull(arguments.get(0)); // accession Call Handler
            assertNull(arguments.get(1)); // MetaContact
            assertFalse((Boolean)arguments.get(2)); // join with audio
            assertFalse((Boolean)arguments.get(3)); // join with video
            assertNull(arguments.get(4)); // call
            assertNotNull(arguments.get(5)); // connected call
            assertNull(arguments.get(6)); // parent conference
            assertNull(arguments.get(7)); // additional metacontacts
        });
    }

    /**
     * The captured data callback builds its service-indication name from the request callback's
     * video flags each time getSIName is called. Restubbing the flags after capture therefore
     * changes the name: both true gives noVideoParticipant=false&noVideoHost=false, and both false
     * gives true for each.
     */
    @Test
    public void testRequestConferenceId()
    {
        AbstractConferenceServiceZoomImpl.ConferenceIdCallback callback = mock(AbstractConferenceServiceZoomImpl.ConferenceIdCallback.class);

        // "%3F" and "%26" are the URL-encoded "?" and "&" between the object name and its
        // parameters.
        String serviceIndicationWithVideo = "Msph_Subscriber_CollaborationMeeting%3Ftopic="
                + "Meeting"
                + "%26"
                + "joinBeforeHost=true"
                + "%26"
                + "noVideoParticipant=false"
                + "%26"
                + "noVideoHost=false";

        String serviceIndicationWithoutVideo = "Msph_Subscriber_CollaborationMeeting%3Ftopic="
                + "Meeting"
                + "%26"
                + "joinBeforeHost=true"
                + "%26"
                + "noVideoParticipant=true"
                + "%26"
                + "noVideoHost=true";

        conferenceZoom.requestConferenceId(callback);

        ArgumentCaptor<CPDataGetterCallback> argumentCaptor = ArgumentCaptor.forClass(CPDataGetterCallback.class);

        verify(commPortalService).getServiceIndicationLongTimeout(argumentCaptor.capture(), notNull());

        when(callback.startWithParticipantsVideo()).thenReturn(true);
        when(callback.startWithHostVideo()).thenReturn(true);

        CPDataGetterCallback cpCallback = argumentCaptor.getValue();
        assertEquals(serviceIndicationWithVideo, cpCallback.getSIName());

        when(callback.startWithParticipantsVideo()).thenReturn(false);
        when(callback.startWithHostVideo()).thenReturn(false);
        assertEquals(serviceIndicationWithoutVideo, cpCallback.getSIName());
    }

    /**
     * Asking whether a subscriber exists issues one service-indication read with the third
     * argument true.
     */
    @Test
    public void testDoesConferenceSubscriberExist()
    {
        AbstractConferenceServiceZoomImpl.ConferenceSubscriberExistsCallback callback = mock(AbstractConferenceServiceZoomImpl.ConferenceSubscriberExistsCallback.class);

        conferenceZoom.doesConferenceSubscriberExist(callback);

        verify(commPortalService).getServiceIndication(notNull(), notNull(), eq(true));
    }

    /**
     * A missing subscriber is stored as false and reported to the avatar updater; no token request
     * is expected.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesNotExist()
    {
        conferenceZoom.onConferenceSubscriberExists(false);

        verify(user).setProperty("net.java.dalvinix.communicator.plugin.conference.zoom.ZOOM_SUBSCRIBER_EXISTS", false);
        verify(zoomAvatarUpdater).onSubscriberDoesNotExist();
    }

    /**
     * An existing subscriber is stored as true, reported to the updater, and, with the token stub
     * in place, triggers an authenticate request.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesExist()
    {
        expectAndRespondToTokenRequest();
        conferenceZoom.onConferenceSubscriberExists(true);

        verify(user).setProperty("net.java.dalvinix.communicator.plugin.conference.zoom.ZOOM_SUBSCRIBER_EXISTS", true);
        verify(zoomAvatarUpdater).onSubscriberExists();
        verifyAuthenticateRequestSent();
    }

    /**
     * Showing recordings on an installed client authenticates and then sends the display request
     * for the recorded screen with the same authentication parameters.
     */
    @Test
    public void testViewingRecordings()
    {
        stubInstalledClient();
        expectAndRespondToTokenRequest();
        conferenceZoom.showRecordedConferences();
        verifyAuthenticateRequestSent();
        verifyZoomRequestSent("display?Screen=recorded&" + AUTHENTICATION_PARAMS);
    }

    /**
     * The default verify count is one, so a second true report still tells the updater once and
     * schedules the token fetch once, even though the property may be written again.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesExistTwice()
    {
        conferenceZoom.onConferenceSubscriberExists(true);
        conferenceZoom.onConferenceSubscriberExists(true);

        verify(user, atLeastOnce()).setProperty("net.java.dalvinix.communicator.plugin.conference.zoom.ZOOM_SUBSCRIBER_EXISTS", true);
        verify(zoomAvatarUpdater).onSubscriberExists();
        verify(threadingService).schedule(eq("ConferenceServiceZoomImpl.getToken"), notNull(), anyLong());
    }

    /**
     * A meetingState URI with InMeeting true and then false notifies listeners once per URI,
     * clears the in-conference status, unregisters the status listener and cancels the running
     * check.
     */
    @Test
    public void testHandleUriHandleConferenceProgressConferenceOver()
    {
        mockMeetingClientRunningCheck(mockMeetingClientRunningCheck -> {
            mockFailedToJoinDialog(mockedConstruction -> {

                // Rebuilding the service inside the mocked construction makes any
                // MeetingClientRunningCheck it creates from here on a mock whose cancel() can be
                // verified.
                prepareTestingClass();

                String meetingId = "0123456789";

                conferenceZoom.addConferencesChangedListener(mConferenceListener);
                conferenceZoom.handleUri(protocol +":/meetingState?InConference=true&ID=" + meetingId + "&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=true");
                verify(mConferenceListener).onConferencesChanged();

                conferenceZoom.handleUri(protocol +":/meetingState?InConference=true&ID=" + meetingId + "&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=false");
                verify(mConferenceListener, times(2)).onConferencesChanged();

                verify(globalStatusService).setIsInConference(false);

                verify(globalStatusService).removeStatusChangeListener(conferenceZoom);

                ConferenceServiceZoomImpl.MeetingClientRunningCheck cr = mockMeetingClientRunningCheck.constructed().get(0);
                verify(cr).cancel();

                conferenceZoom.removeConferencesChangedListener(mConferenceListener);
            });
        });
    }

    /**
     * A meetingState URI reporting InMeeting true marks the conference CONNECTED, passes on the
     * room connector IPs, logs the meeting start, sets in-conference status, registers for status
     * changes and cancels the running check.
     */
    @Test
    public void testHandleUriHandleConferenceProgressConnected()
    {
        mockMeetingClientRunningCheck(mockMeetingClientRunningCheck -> {
            mockFailedToJoinDialog(mockedConstruction -> {
                mockConference( errorDialogMockedConstruction -> {

                    prepareTestingClass();

                    String meetingId = "0123456789";

                    conferenceZoom.addConferencesChangedListener(mConferenceListener);

                    conferenceZoom.handleUri(protocol +":/meetingState?InConference=true&ID=" + meetingId + "&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=true");

                    verify(mConferenceListener).onConferencesChanged();
                    verify(mConference).setConferenceState(ExportedConference.ConferenceState.CONNECTED);
                    verify(mConference).updateRoomConnectorIPs(any());
                    verify(analyticsService).onEvent(AnalyticsEventType.ACC_MEET_START);
                    verify(globalStatusService).setIsInConference(true);
                    verify(globalStatusService).addStatusChangeListener(conferenceZoom);

                    ConferenceServiceZoomImpl.MeetingClientRunningCheck cr = mockMeetingClientRunningCheck.constructed().get(0);
                    verify(cr).cancel();
                });
            });
        });
    }

    /**
     * An addParticipants URI is handed to the current conference and logged as coming from the
     * meeting client with immediate creation set to "true".
     */
    @Test
    public void testHandleUriHandleConferenceProgressAddParticipant()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( errorDialogMockedConstruction -> {
                conferenceZoom.handleUri(protocol + ":/addParticipants?id=112233");

                verify(mConference).handleAddParticipant(any());
                verify(analyticsService).onEvent(
                      any(),eq("From"),
                      eq("Accession Meeting Client"),
                      eq("Create Immediately"), eq("true"));
            });
        });
    }

    /**
     * A conferenceState URI with JoiningBeforeHost true tells the current conference it is waiting
     * for the host.
     */
    @Test
    public void testHandleUriHandleConferenceState()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( errorDialogMockedConstruction -> {

                installZoomAndJoinConference();
                conferenceZoom.handleUri(protocol + ":/conferenceState?JoiningBeforeHost=true&id=112233");

                verify(mConference).onConferenceWaitingForHost();
            });
        });
    }

    /**
     * The client asking to authenticate makes the service fetch the token and send the
     * authenticate request.
     */
    @Test
    public void testHandleUriAuthenticate()
    {
        expectAndRespondToTokenRequest();

        conferenceZoom.handleUri(protocol + ":/authenticate");

        verifyAuthenticateRequestSent();
    }

    /**
     * A display URI for the main screen, sent on a tray icon click, shows the main UI.
     */
    @Test
    public void testHandleUriDisplayRequestMainScreen()
    {
        conferenceZoom.handleUri(protocol + ":/display?Screen=main&Action=trayIconClicked");

        verify(uiService).setVisible(true);
    }

    /**
     * A settings display URI for the general tab looks up the GENERAL label and brings the
     * configuration container to the front.
     */
    @Test
    public void testHandleUriDisplayRequestConfigurationScreen()
    {
        ConfigurationContainer configurationContainer = mock(ConfigurationContainer.class);

        when(uiService.getConfigurationContainer()).thenReturn(configurationContainer);

        conferenceZoom.handleUri(protocol + ":/display?Screen=settings&Tab=general");

        verify(resourceManagementService).getI18NString("service.gui.GENERAL");
        verify(configurationContainer).bringToFront(anyString());
    }

    /**
     * An exit URI from the client must not begin application shutdown.
     */
    @Test
    public void testHandleUriExit()
    {
        conferenceZoom.handleUri(protocol + ":/exit");

        verify(shutdownService, never()).beginShutdown();
    }

    /**
     * Cancelling a conference schedules the sending of pending configuration changes under that
     * task name.
     */
    @Test
    public void testResetMeetingOptionsSchedulesSendPendingConfigChanges()
    {
        conferenceZoom.onConferenceCancelled();
        verify(threadingService).schedule(eq("ConferenceServiceZoomImpl.sendPendingConfigChanges"), notNull(), anyLong());
    }

    /**
     * A class of service that does not allow meetings clears the in-conference status.
     */
    @Test
    public void testOnCosReceived()
    {
        CPCos cos = mock(CPCos.class);
        CPCos.SubscribedMashups mashups = mock(CPCos.SubscribedMashups.class);

        conferenceNotAllowedExpectations(cos, mashups);

        verify(globalStatusService).setIsInConference(false);
    }

    /**
     * With the client running and a conference joined, exiting the client stops the conference
     * ringing and sends exactly one exit request.
     */
    @Test
    public void testExitMeetingClient()
    {
        Process process = mock(Process.class);
        BufferedReader bufferedReader = mock(BufferedReader.class);

        when(mClientInfo.isRunning()).thenReturn(true);

        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( errorDialogMockedConstruction -> {

                isRunningException(true, process, bufferedReader);

                installZoomAndJoinConference();
                conferenceZoom.exitMeetingClient();

                verify(mConference).setIsRinging(false);

                verifyZoomRequestSent("exit");
            });
        });
    }

    /**
     * When the client is not running, quitting with data clearing deletes the client's directory
     * and reports completion with false.
     */
    @Test
    public void clearMeetingClientData()
    {
        Process process = mock(Process.class);
        BufferedReader bufferedReader = mock(BufferedReader.class);
        ConferenceService.MeetingClientQuitCallback metaDataCallback = mock(ConferenceService.MeetingClientQuitCallback.class);
        mockFailedToJoinDialog(mockedConstruction -> {

            isRunningException(false, process, bufferedReader);

            conferenceZoom.quitMeetingClient(metaDataCallback, true);

            fileUtilsMockedStatic.verify(() -> FileUtils.deleteDirectory(any()));
            verify(metaDataCallback).onMeetingClientQuitComplete(false);
        });
    }

    /**
     * isRunning answers true, true, then false, so the quit sees the client running, sends the
     * exit request and then finds it gone; no callback is needed.
     */
    @Test
    public void testQuitMeetingClientWithoutCallback()
    {
        // Mock the zoom client continuing to run right until the the last running check.
        when(mClientInfo.isRunning())
                .thenReturn(true, true, false);
        conferenceZoom.quitMeetingClient(null, false);
        verifyZoomRequestSent("exit");
    }

    /**
     * When the client stays running, the quit hands exitMeetingClient to the threading service.
     * The service is a mock, so that work is not run here.
     */
    @Test
    public void clearMeetingClientDataClientRunning()
    {
        Process process = mock(Process.class);
        BufferedReader bufferedReader = mock(BufferedReader.class);
        ConferenceService.MeetingClientQuitCallback metaDataCallback = mock(ConferenceService.MeetingClientQuitCallback.class);

        mockFailedToJoinDialog(mockedConstruction -> {

            when(mClientInfo.isRunning()).thenReturn(true);
            isRunningException(true, process, bufferedReader);

            conferenceZoom.quitMeetingClient(metaDataCallback, true);

            verify(threadingService).submit(eq("ConferenceServiceZoomImpl.exitMeetingClient"), any(Runnable.class));
        });
    }

    /**
     * If the class of service disallows meetings, quitting reports completion with false without
     * deleting any directory.
     */
    @Test
    public void clearMeetingClientMeetingNotAllowed()
    {
        CPCos cos = mock(CPCos.class);
        CPCos.SubscribedMashups mashups = mock(CPCos.SubscribedMashups.class);
        ConferenceService.MeetingClientQuitCallback metaDataCallback = mock(ConferenceService.MeetingClientQuitCallback.class);

        conferenceNotAllowedExpectations(cos, mashups);

        conferenceZoom.quitMeetingClient(metaDataCallback, true);

        fileUtilsMockedStatic.verify(() -> FileUtils.deleteDirectory(any()), never());
        verify(metaDataCallback).onMeetingClientQuitComplete(false);
    }

    /**
     * Quitting during a connected meeting asks the user first; the confirm dialog is built with
     * the quit title, message and button keys and returns true.
     */
    @Test
    public void testQuittingMeetingClientWhilstInMeeting()
    {
        ConferenceService.MeetingClientQuitCallback metaDataCallback = mock(ConferenceService.MeetingClientQuitCallback.class);
        Conference conference = mock(Conference.class);

        try (MockedConstruction<SIPCommConfirmDialog> sipCommConfirmDialogMockedConstruction = mockConstruction(SIPCommConfirmDialog.class, (sipCommConfirmDialog, context) -> {

            when(sipCommConfirmDialog.showDialog()).thenReturn(true);

            List<?> arguments = context.arguments();

            assertEquals("service.gui.conf.QUIT_DIALOG_TITLE", arguments.get(0));
            assertEquals("service.gui.conf.QUIT_DIALOG_MESSAGE", arguments.get(1));
            assertEquals("service.gui.conf.QUIT_DIALOG_CONFIRM_BUTTON", arguments.get(2));
            assertEquals("service.gui.CANCEL", arguments.get(3));

        }))
        {
            conferenceZoom.mConf = conference;
            // isRunning answers true three times and then false, so the client is seen stopping
            // only after the exit request has gone out.
            when(mClientInfo.isRunning()).thenReturn(true, true, true, false);
            when(conference.hasConnected()).thenReturn(true);

            conferenceZoom.quitMeetingClient(metaDataCallback, true);

            verifyZoomRequestSent("exit");

            ArgumentCaptor<Runnable> runnableCaptor = ArgumentCaptor.forClass(Runnable.class);
            verify(threadingService).submit(eq("ConferenceServiceZoomImpl.exitMeetingClient"), runnableCaptor.capture());
            // Runs the submitted exit work inline, as the threading service would.
            runnableCaptor.getValue().run();

            ArgumentCaptor<CancellableRunnable> cancellableRunnableCaptor = ArgumentCaptor.forClass(CancellableRunnable.class);
            verify(threadingService, atLeastOnce()).schedule(anyString(), cancellableRunnableCaptor.capture(), anyLong());
            // getValue returns the last scheduled runnable. Running it completes the quit: the
            // waiting cursor is shown and hidden, the directory is deleted and the callback gets
            // false.
            cancellableRunnableCaptor.getValue().run();

            verify(uiService, atLeastOnce()).enableWaitingCursor(true);
            verify(uiService, atLeastOnce()).enableWaitingCursor(false);

            fileUtilsMockedStatic.verify(() -> FileUtils.deleteDirectory(any()));
            verify(metaDataCallback).onMeetingClientQuitComplete(false);
        }
    }

    /**
     * Stopping the service cancels its running check, unregisters from class-of-service updates
     * and stops the avatar updater's notifications.
     */
    @Test
    public void testStop()
    {
        Process process = mock(Process.class);
        BufferedReader bufferedReader = mock(BufferedReader.class);

        mockMeetingClientRunningCheck(mockMeetingClientRunningCheck -> {

            prepareTestingClass();

            isRunningException(false, process, bufferedReader);

            conferenceZoom.stop();

            ConferenceServiceZoomImpl.MeetingClientRunningCheck meetingClientRunningCheck = mockMeetingClientRunningCheck.constructed().get(0);

            verify(meetingClientRunningCheck).cancel();
            verify(cosService).unregisterCallback(conferenceZoom);
            verify(zoomAvatarUpdater).unregisterForNotifications();
        });
    }

    /**
     * The recordings folder is the given path plus the separator plus the localised folder name,
     * for example "Z:/record" + separator + "meetings directory". The file created for that path
     * must have mkdirs called on it.
     */
    @Test
    public void testSetRecordingsDirectory()
    {
        ConfigurationFrame jDialog = mock(ConfigurationFrame.class);
        File file = mock(File.class);

        conferenceZoom.onConferenceClientInstalled(confdCallback);

        String recordingsPath = "Z:/record";
        String meetingsDirectory = "meetings directory";
        when(resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES")).thenReturn(meetingsDirectory);
        jitsiFileUtilsMockedStatic.when(() -> net.java.dalvinix.communicator.util.FileUtils.createFile(recordingsPath + File.separator + meetingsDirectory)).thenReturn(file);

        // On Mac the configuration container is stubbed, because that branch reaches it while
        // setting the directory.
        if (OSUtils.IS_MAC)
        {
            when(uiService.getConfigurationContainer()).thenReturn(jDialog);
        }
        conferenceZoom.setRecordingsDirectory(recordingsPath);

        verify(file).mkdirs();
    }

    /**
     * Cancelling a joined conference stops it ringing, drops the current conference and clears the
     * on-hold flag.
     */
    @Test
    public void testOnConferenceCancelled()
    {
        mockConference(mockedConstruction -> {
            installZoomAndJoinConference();

            conferenceZoom.onConferenceCancelled();

            verify(mConference).setIsRinging(false);
            assertNull(conferenceZoom.mConf);
            assertFalse(conferenceZoom.mConferenceIsOnHold);
        });
    }

    /**
     * Checks a meeting alongside a phone call. isLocallyOnThePhone answers true and then false, so
     * the first status change leaves meeting audio. verifyZoomRequestSent counts all requests so
     * far, so the second status change must not send another leaveVoip.
     */
    @Test
    public void testSimultaneousMeetingAndCall()
    {
        CallConference differentCallConference = mock(CallConference.class);
        CallConference upliftedCallConference = mock(CallConference.class);

        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                when(globalStatusService.isLocallyOnThePhone()).thenReturn(true, false);
                // Overrides the default ID, so the headset checks below expect "123456789" rather
                // than CONFERENCE_ID.
                when(mConference.getConfId()).thenReturn("123456789");

                when(differentCall.getProtocolProvider()).thenReturn(protocolProvider);

                conferenceZoom.onStatusChanged();
                verifyZoomRequestSent("meetingCmd?action=leaveVoip");

                when(protocolProvider.getOperationSet(OperationSetBasicTelephony.class)).thenReturn(opSetBasicTelephony);
                when(opSetBasicTelephony.getActiveCalls()).thenReturn(asList(differentCall, upliftedCall).iterator());

                // doReturn is used for getCallPeers, and each stub returns a fresh iterator.
                doReturn(asList(differentCallPeer).iterator()).when(differentCall).getCallPeers();
                doReturn(asList(upliftedCallPeer).iterator()).when(upliftedCall).getCallPeers();

                when(differentCallPeer.getCall()).thenReturn(differentCall);
                when(upliftedCallPeer.getCall()).thenReturn(upliftedCall);

                when(differentCall.getConference()).thenReturn(differentCallConference);
                when(upliftedCall.getConference()).thenReturn(upliftedCallConference);

                when(mConference.getUpliftedCall()).thenReturn(upliftedCallConference);

                // Unmuting in the meeting puts the other call's peer on hold but leaves the
                // uplifted call's peer alone. The uplifted call is recognised because its
                // CallConference matches the conference's uplifted call.
                conferenceZoom.handleUri(protocol + ":/userState?status=voipUnmuted");

                try
                {
                    verify(opSetBasicTelephony).putOnHold(differentCallPeer);
                    verify(headsetManager).microphoneMuteChanged(false, "123456789");
                    verify(headsetManager).setActive("123456789", true);
                    verify(opSetBasicTelephony, never()).putOnHold(upliftedCallPeer);
                }
                catch (OperationFailedException e)
                {
                    fail(e.getMessage());
                }

                conferenceZoom.onStatusChanged();
                verifyZoomRequestSent("meetingCmd?action=leaveVoip");
            });
        });
    }

    /**
     * Accepting an invite that arrived in a chat room sends the reply to the room, marks the call
     * UPLIFTING, logs the join from an invite and sets a current conference.
     */
    @Test
    public void testAcceptConferenceInviteChat()
    {
        ChatRoom chatRoom = mock(ChatRoom.class);
        CallConference call = mock(CallConference.class);
        Date delay = mock(Date.class);
        ImMessage message = mock(ImMessage.class);

        mockFailedToJoinDialog(mockedConstruction -> {

            when(chatRoom.getParentProvider()).thenReturn(protocolProvider);
            when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(message);
            conferenceZoom.acceptConferenceInvite("conferenceId", null, chatRoom, call, null);

            try
            {
                verify(chatRoom).sendMessage(message, false);
            }
            catch (OperationFailedException e)
            {
                fail(e.getMessage());
            }

            verify(call).setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);

            List<AnalyticsParameter> parameters = new ArrayList<>();
            parameters.add(new AnalyticsParameterSimple("From", "Invite"));

            verify(analyticsService).onEvent(AnalyticsEventType.ACC_MEET_JOINED, parameters);

            assertNotNull(conferenceZoom.mConf);

            JSONObject messageData = buildJson("none", false);

            // A later "none" message through the chat-room overload is handled with that
            // conference in place.
            conferenceZoom.handleSpecialMessage(messageData.toString(), delay, chatRoom);
        });
    }

    /**
     * Accepting a one-to-one invite replies to the sender's IM contact. The analytics parameters
     * gain "Answered with" only because an answer method is given.
     */
    @Test
    public void testAcceptConferenceInviteNOTChat()
    {
        ImMessage message = mock(ImMessage.class);
        mockFailedToJoinDialog(mockedConstruction -> {

            when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(message);
            conferenceZoom.acceptConferenceInvite("conferenceId", "aFriendAddress", null, null, "mouse");

            verify(operationSetBasicInstantMessaging).sendInstantMessage(eq(friendContact), any(), eq(message), eq(false));

            List<AnalyticsParameter> parameters = new ArrayList<>();
            parameters.add(new AnalyticsParameterSimple("From", "Invite"));
            parameters.add(new AnalyticsParameterSimple("Answered with", "mouse"));
            verify(analyticsService).onEvent(AnalyticsEventType.ACC_MEET_JOINED, parameters);

            assertNotNull(conferenceZoom.mConf);
        });
    }

    /**
     * Rejecting a chat-room invite replies to the room, resets the call to DEFAULT and logs a
     * not-joined event carrying the answer method.
     */
    @Test
    public void testRejectConferenceInviteChat() throws OperationFailedException
    {
        ChatRoom chatRoom = mock(ChatRoom.class);
        CallConference call = mock(CallConference.class);
        ImMessage message = mock(ImMessage.class);
        when(chatRoom.getParentProvider()).thenReturn(protocolProvider);
        when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(message);

        conferenceZoom.rejectConferenceInvite("conferenceId", null, chatRoom, call, false, "keyboard");

        verify(chatRoom).sendMessage(message, false);
        verify(call).setCallState(CallConference.CallConferenceStateEnum.DEFAULT);

        List<AnalyticsParameter> parameters = new ArrayList<>();
        parameters.add(new AnalyticsParameterSimple("Answered with", "keyboard"));
        verify(analyticsService).onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED, parameters);
    }

    /**
     * Rejecting a one-to-one invite with no answer method logs the not-joined event with an empty
     * parameter list.
     */
    @Test
    public void testRejectConferenceInviteNoChat()
    {
        ImMessage message = mock(ImMessage.class);
        when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(message);

        conferenceZoom.rejectConferenceInvite("conferenceId", "aFriendAddress", null, null, false, null);
        verify(operationSetBasicInstantMessaging).sendInstantMessage(eq(friendContact), any(), eq(message), eq(false));

        List<AnalyticsParameter> parameters = new ArrayList<>();
        verify(analyticsService).onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED, parameters);
    }

    /**
     * Without a current conference there is no join URL.
     */
    @Test
    public void testGetJoinConferenceUrlNotInAConference()
    {
        assertNull(conferenceZoom.getJoinConferenceUrl());
    }

    /**
     * With a conference the join URL is the vanity URL, "/j/", then the conference ID, for example
     * vanity + "/j/123456".
     */
    @Test
    public void testGetJoinConferenceUrl()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference(mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                String uri = conferenceZoom.getJoinConferenceUrl();
                String vanityUrl = conferenceZoom.getVanityUrl();
                assertEquals(vanityUrl + "/j/" + CONFERENCE_ID, uri);
            });
        });
    }

    /**
     * An incoming invite tells the headset manager about an incoming meeting under the payload ID.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenReceivedInvite()
    {
        Date delay = mock(Date.class);

        mockReceivedConferenceDialogCreator(receivedConferenceDialogCreatorMockedConstruction -> {

            long currentTime = System.currentTimeMillis();
            when(delay.getTime()).thenReturn(currentTime - 10L);

            conferenceZoom.onConferenceClientInstalled(confdCallback);

            JSONObject messageData = buildJson("Invite", false);

            conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

            JSONObject payload = (JSONObject)messageData.get("Payload");
            String id = (String)payload.get("ID");

            verify(headsetManager).incoming(id);
        });
    }

    /**
     * Accepting an invite tells the headset the incoming meeting was answered under that ID.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteAccepted()
    {
        ChatRoom chatRoom = mock(ChatRoom.class);
        CallConference call = mock(CallConference.class);
        ImMessage message = mock(ImMessage.class);

        mockFailedToJoinDialog(mockedConstruction -> {
            when(chatRoom.getParentProvider()).thenReturn(protocolProvider);
            when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(message);
            conferenceZoom.acceptConferenceInvite(CONFERENCE_ID, null, chatRoom, call, null);

            verify(headsetManager).incomingAnswered(CONFERENCE_ID);
        });
    }

    /**
     * A Cancel for an open received dialog tells the headset the meeting ended.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteCancelled()
    {
        Date delay = mock(Date.class);
        CallConference call = mock(CallConference.class);

        mockJLabel(mockJLabelConstruction -> {
            mockFailedToJoinDialog(mockedFailedToJoinDialogConstruction -> {
                ReceivedConferenceDialogCreator rcvConfDialog = mock(ReceivedConferenceDialogCreator.class);

                conferenceZoom.onConferenceClientInstalled(confdCallback);

                ConferenceServiceZoomImpl.mReceivedConfDialogs.put(CONFERENCE_ID, rcvConfDialog);
                when(rcvConfDialog.getCall()).thenReturn(call);
                JSONObject messageData = buildJson("Cancel", false);

                conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

                verify(headsetManager).ended(CONFERENCE_ID);
            });
        });
    }

    /**
     * Rejecting an invite also reports the meeting as ended to the headset.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteIgnored()
    {
        ChatRoom chatRoom = mock(ChatRoom.class);
        CallConference call = mock(CallConference.class);
        ImMessage message = mock(ImMessage.class);

        when(chatRoom.getParentProvider()).thenReturn(protocolProvider);
        when(operationSetSpecialMessaging.createSpecialMessage(eq("zoom"), anyString())).thenReturn(message);
        conferenceZoom.rejectConferenceInvite(CONFERENCE_ID, null, chatRoom, call, false, null);

        verify(headsetManager).ended(CONFERENCE_ID);
    }

    /**
     * Starting one's own meeting must not report an outgoing answer at the point of starting.
     */
    @Test
    public void testHeadsetManagerNotNotifiedWhenOutgoingMeetingCreated()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            startConference();
            verify(headsetManager, never()).outgoingAnswered(CONFERENCE_ID);
        });
    }

    /**
     * A headset answer for a meeting with an open dialog presses the dialog's OK button, with
     * "Headset" as the source.
     */
    @Test
    public void testMeetingAcceptedWhenHeadsetAnswersMeeting()
    {
        mockJLabel(mockJLabelConstruction -> {
            mockFailedToJoinDialog(mockedFailedToJoinDialogConstruction -> {
                ReceivedConferenceDialogCreator rcvConfDialog = mock(ReceivedConferenceDialogCreator.class);

                ConferenceServiceZoomImpl.mReceivedConfDialogs.put(CONFERENCE_ID, rcvConfDialog);

                headsetManagerListener.answer(CONFERENCE_ID);

                verify(rcvConfDialog).okButtonPressed("Headset");
            });
        });
    }

    /**
     * A headset reject presses the dialog's cancel button with the same source.
     */
    @Test
    public void testMeetingIgnoredWhenHeadsetRejectsMeeting()
    {
        mockJLabel(mockJLabelConstruction -> {
            mockFailedToJoinDialog(mockedFailedToJoinDialogConstruction -> {
                ReceivedConferenceDialogCreator rcvConfDialog = mock(ReceivedConferenceDialogCreator.class);

                ConferenceServiceZoomImpl.mReceivedConfDialogs.put(CONFERENCE_ID, rcvConfDialog);

                headsetManagerListener.rejectIncoming(CONFERENCE_ID);

                verify(rcvConfDialog).cancelButtonPressed("Headset");
            });
        });
    }

    /**
     * A voipMuted status from the client reports the microphone as muted for the current
     * conference ID.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingMuted()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.handleUri(protocol + ":/userState?status=voipMuted");

                verify(headsetManager).microphoneMuteChanged(true, CONFERENCE_ID);
            });
        });
    }

    /**
     * voipUnmuted reports it unmuted.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingUnmuted()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.handleUri(protocol + ":/userState?status=voipUnmuted");

                verify(headsetManager).microphoneMuteChanged(false, CONFERENCE_ID);
            });
        });
    }

    /**
     * With no conference, mute status URIs are not passed to the headset.
     */
    @Test
    public void testHeadsetManagerNotNotifiedIfNoConference()
    {
        conferenceZoom.handleUri(protocol + ":/userState?status=voipMuted");

        verify(headsetManager, never()).microphoneMuteChanged(anyBoolean(), anyString());
    }

    /**
     * A headset mute for the current conference sends one muteAudio command to the client.
     */
    @Test
    public void testMeetingMutedWhenHeadsetMuted()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);

                verifyZoomRequestSent("meetingCmd?action=muteAudio");
            });
        });
    }

    /**
     * A headset unmute sends one unmuteAudio command.
     */
    @Test
    public void testMeetingUnmutedWhenHeadsetUnmuted()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                headsetManagerListener.muteStateChanged(false, CONFERENCE_ID);

                verifyZoomRequestSent("meetingCmd?action=unmuteAudio");
            });
        });
    }

    @Test
    @Ignore
    public void testMeetingNotNotifiedWhenHeadsetMutedForOtherCall()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                headsetManagerListener.muteStateChanged(true, "654321");

                try
                {
                    verify(desktop, never()).browse(any());
                }
                catch (IOException e)
                {
                    fail(e.getMessage());
                }
            });
        });
    }

    /**
     * If the meeting's audio is not joined, a headset mute sends no mute command.
     */
    @Test
    public void testMeetingWithAudioNotJoinedNotNotifiedWhenHeadsetMuteChanged()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.mConferenceAudioJoined = false;
                headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);

                verifyZoomRequestNotSent("meetingCmd?action=muteAudio");
            });
        });
    }

    /**
     * Checks how headset mute changes are rate limited. Each request sent starts a 2000 ms timer,
     * and changes arriving while it runs are held until it expires or the client confirms the
     * previous command.
     */
    @Test
    public void testRateLimitingMuteUnmuteRequest()
    {
        when(mClientInfo.isInstalled()).thenReturn(true);
        List<TimerTask> timerTasks = new ArrayList<>();
        assertEquals(0, timerTasks.size());

        // The first change is sent at once: one mute, no unmute.
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        verifyNumberOfMuteUnmuteZoomRequests(1, 0);

        ArgumentCaptor<TimerTask> captor = ArgumentCaptor.forClass(TimerTask.class);
        verify(timer).schedule(captor.capture(), eq(2000L));
        timerTasks = captor.getAllValues();
        assertEquals(1, timerTasks.size());

        // Running that timer with nothing held sends nothing.
        timerTasks.remove(0).run();
        assertEquals(0, timerTasks.size());
        verifyNumberOfMuteUnmuteZoomRequests(1, 0);

        // After expiry a new change goes out at once and starts a second timer, giving two mutes.
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);

        ArgumentCaptor<TimerTask> captor2 = ArgumentCaptor.forClass(TimerTask.class);
        verify(timer, atLeastOnce()).schedule(captor2.capture(), eq(2000L));
        timerTasks = captor2.getAllValues();
        assertEquals(2, timerTasks.size());
        verifyNumberOfMuteUnmuteZoomRequests(2, 0);

        // This change falls inside the second timer's window, so it is held and the count stays at
        // two.
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        verifyNumberOfMuteUnmuteZoomRequests(2, 0);

        ArgumentCaptor<TimerTask> captor3 = ArgumentCaptor.forClass(TimerTask.class);
        verify(timer, atLeastOnce()).schedule(captor3.capture(), eq(2000L));
        timerTasks = captor3.getAllValues();

        // Running the second timer sends the held mute, giving three.
        timerTasks.remove(1).run();
        assertEquals(1, timerTasks.size());
        verifyNumberOfMuteUnmuteZoomRequests(3, 0);

        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        verifyNumberOfMuteUnmuteZoomRequests(3, 0);

        // Four changes in the window, ending with unmute, send nothing yet.
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        headsetManagerListener.muteStateChanged(false, CONFERENCE_ID);

        verifyNumberOfMuteUnmuteZoomRequests(3, 0);

        ArgumentCaptor<TimerTask> captor4 = ArgumentCaptor.forClass(TimerTask.class);
        verify(timer, atLeastOnce()).schedule(captor4.capture(), eq(2000L));
        timerTasks = captor4.getAllValues();

        // When the third timer, started by the third mute, fires, only the latest state is sent:
        // one unmute, and the three held mutes collapse into it.
        timerTasks.remove(2).run();

        // Mute state has now changed to false and unmute has been issued.
        verifyNumberOfMuteUnmuteZoomRequests(3, 1);

        // This mute is held behind the unmute's timer.
        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);
        // Unmute timer set, mute should not be triggered
        verifyNumberOfMuteUnmuteZoomRequests(3, 1);

        ArgumentCaptor<TimerTask> captor5 = ArgumentCaptor.forClass(TimerTask.class);
        verify(timer, atLeastOnce()).schedule(captor5.capture(), eq(2000L));
        timerTasks = captor5.getAllValues();

        // Four timers so far; remove(0) only trims the local list.
        assertEquals(4, timerTasks.size());
        timerTasks.remove(0);

        // The client confirming the unmute with result 0 releases the held mute without any timer
        // running, giving four mutes, and starts a fifth timer.
        conferenceZoom.handleUri(protocol +":/meetingCmdRet?Action=unmuteAudio&result=0");
        verifyNumberOfMuteUnmuteZoomRequests(4, 1);

        ArgumentCaptor<TimerTask> captor6 = ArgumentCaptor.forClass(TimerTask.class);
        verify(timer, atLeastOnce()).schedule(captor6.capture(), eq(2000L));
        timerTasks = captor6.getAllValues();

        assertEquals(5, timerTasks.size());
        // Re-running the oldest task, then a second unmute confirmation, sends nothing, since no
        // change is held.
        timerTasks.remove(0).run();

        // Zoom request is only sent when previous has returned
        conferenceZoom.handleUri(protocol +":/meetingCmdRet?Action=unmuteAudio&result=0");
        verifyNumberOfMuteUnmuteZoomRequests(4, 1);
    }

    /**
     * With the client not installed, a headset mute opens no URI at all, even with meeting audio
     * marked joined.
     */
    @Test
    public void testMeetingNotNotifiedWhenUninstalled() throws IOException
    {
        when(mClientInfo.isInstalled()).thenReturn(false);

        conferenceZoom.updateConferenceAudioJoined(true);

        headsetManagerListener.muteStateChanged(true, CONFERENCE_ID);

        verify(desktop, never()).browse(any());
    }

    /**
     * A headset hang-up for the current conference ID sends leaveMeeting.
     */
    @Test
    public void testLeaveMeetingOnHeadsetHangUp()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                headsetManagerListener.hangUp(CONFERENCE_ID);

                verifyZoomRequestSent("meetingCmd?action=leaveMeeting");
            });
        });
    }

    /**
     * A hang-up for another ID sends nothing to the client.
     */
    @Test
    public void testMeetingNotEndedOnHeadsetHangUpForOtherID()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                headsetManagerListener.hangUp("456321");

                verifyZoomRequestNotSent("meetingCmd?action=leaveMeeting");
            });
        });
    }

    /**
     * Being on a phone call while meeting audio is joined makes a status change send leaveVoip.
     */
    @Test
    public void testAudioLeftWhenInCallWhileInMeeting()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                when(globalStatusService.isLocallyOnThePhone()).thenReturn(true);

                conferenceZoom.mConferenceAudioJoined = true;
                conferenceZoom.onStatusChanged();

                verifyZoomRequestSent("meetingCmd?action=leaveVoip");
            });
        });
    }

    /**
     * With meeting audio not joined, being on the phone sends no leaveVoip.
     */
    @Test
    public void testAudioNotChangedWhenInMeetingWithoutAudioAndInCall()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                when(globalStatusService.isLocallyOnThePhone()).thenReturn(true);

                conferenceZoom.mConferenceAudioJoined = false;
                conferenceZoom.onStatusChanged();

                verifyZoomRequestNotSent("meetingCmd?action=leaveVoip");
            });
        });
    }

    /**
     * Leaving the phone while on hold, with audio joined before the hold, rejoins meeting audio
     * with joinVoip.
     */
    @Test
    public void testAudioJoinedWhenNoLongerInCallWhileInMeeting()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                when(globalStatusService.isLocallyOnThePhone()).thenReturn(false);

                conferenceZoom.mConferenceAudioJoinedBeforeHold = true;
                conferenceZoom.mConferenceIsOnHold = true;
                conferenceZoom.onStatusChanged();

                verifyZoomRequestSent("meetingCmd?action=joinVoip");
            });
        });
    }

    /**
     * If audio was not joined before the hold, coming off the phone does not rejoin it.
     */
    @Test
    public void testAudioNotJoinedWhenPreviouslyNotJoinedWhenNoLongerInCall()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                when(globalStatusService.isLocallyOnThePhone()).thenReturn(false);

                conferenceZoom.mConferenceAudioJoinedBeforeHold = false;
                conferenceZoom.mConferenceIsOnHold = true;
                conferenceZoom.onStatusChanged();

                verifyZoomRequestNotSent("meetingCmd?action=joinVoip");
            });
        });
    }

    /**
     * Only isMac is restubbed; OSUtils.IS_MAC stays the real constant. Either way the service
     * provides a HeadsetManagerListener.
     */
    @Test
    public void testConferenceHeadsetManagerListenerUsedOnWindows()
    {
        osUtilsMockedStatic.when(OSUtils::isMac).thenReturn(false);
        assertFalse(OSUtils.isMac());

        ConferenceServiceZoomImpl conference = new ConferenceServiceZoomImpl();
        assertTrue(conference.getHeadsetManagerListener() instanceof HeadsetManagerService.HeadsetManagerListener);
    }

    @Test
    public void testConferenceHeadsetManagerListenerUsedOnMac()
    {
        osUtilsMockedStatic.when(OSUtils::isMac).thenReturn(true);
        assertTrue(OSUtils.isMac());

        ConferenceServiceZoomImpl conference = new ConferenceServiceZoomImpl();
        assertTrue(conference.getHeadsetManagerListener() instanceof HeadsetManagerService.HeadsetManagerListener);
    }

    /**
     * A meetingState URI with InMeeting false for a connected conference reports the meeting ended
     * to the headset.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingEnded()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                when(mConference.hasConnected()).thenReturn(true);

                conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false&ID=" + CONFERENCE_ID);
                verify(headsetManager).ended(CONFERENCE_ID);
            });
        });
    }

    /**
     * Cancelling a joined conference also reports it ended.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingCancelled()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.onConferenceCancelled();
                verify(headsetManager).ended(CONFERENCE_ID);
            });
        });
    }

    /**
     * The client reporting InMeeting true for the ID makes the headset see an outgoing call
     * answered.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingStarted()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                conferenceZoom.onConferenceClientInstalled(confdCallback);

                conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=true&ID=" + CONFERENCE_ID);
                verify(headsetManager).outgoingAnswered(CONFERENCE_ID);
            });
        });
    }

    /**
     * An audioNone status marks the meeting inactive for the headset.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenConferenceAudioLeft()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.handleUri(protocol + ":/userState?status=audioNone");
                verify(headsetManager).setActive(CONFERENCE_ID, false);
            });
        });
    }

    /**
     * voipUnmuted marks the meeting active for the headset.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenConferenceAudioJoined()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.handleUri(protocol + ":/userState?status=voipUnmuted");
                verify(headsetManager).setActive(CONFERENCE_ID, true);
            });
        });
    }

    /**
     * Ending a conference writes the connect-audio and disable-video options back under the
     * service's property prefix.
     */
    @Test
    public void testZoomOptionsResetWhenMeetingEnded()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();

                conferenceZoom.onConferenceCancelled();

                verify(user).setProperty(eq("net.java.dalvinix.communicator.plugin.conference.ConferenceServiceZoomImpl." + ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.name()), anyBoolean());
                verify(user).setProperty(eq("net.java.dalvinix.communicator.plugin.conference.ConferenceServiceZoomImpl." + ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN.name()), anyBoolean());

            });
        });
    }

    /**
     * Every FutureTask created here times out after 5 seconds, so the wait for the old client to
     * answer fails. With a zero check interval the service still installs the new version and
     * registers as a service listener.
     */
    @Test
    public void testClientExitsWhenWrongVersionWontDie()
    {
        try (MockedConstruction<FutureTask> futureTaskMockedConstruction = mockConstruction(FutureTask.class, (futureTask, context) -> {
            when(futureTask.get(5L, TimeUnit.SECONDS)).thenThrow(new TimeoutException());
        }))
        {
            when(mClientInfo.getState()).thenReturn(ZoomClientState.WRONG_VERSION);
            when(mClientInfo.isRunning()).thenReturn(true);

            ConferenceServiceZoomImpl.KILL_CLIENT_CHECK_EVERY = 0;

            conferenceZoom.start(mBundleContext);

            verify(mClientInfo).install(any(), eq(true));
            verify(mBundleContext).addServiceListener(any());
        }
    }

    /**
     * A wrong-version client that is not running is upgraded at once, and start keeps the bundle
     * context it was given.
     */
    @Test
    public void testClientUpgradesWhenWrongVersionNotRunning()
    {
        when(mClientInfo.getState()).thenReturn(ZoomClientState.WRONG_VERSION);
        when(mClientInfo.isRunning()).thenReturn(false);

        conferenceZoom.start(mBundleContext);

        assertEquals(mBundleContext, conferenceZoom.getBundleContext());

        verify(mClientInfo).install(any(), eq(true));
    }

    /**
     * Without an argument delegation peer the service cannot receive URIs, so start registers for
     * service events and does not install.
     */
    @Test
    public void testClientDoesntUpgradeWhenCantReceiveURI()
    {
        zoomActivatorMockedStatic.when(ZoomActivator::getArgDelegationPeer).thenReturn(null);

        conferenceZoom.start(mBundleContext);

        verify(mClientInfo, never()).install(any(), eq(true));
        verify(mBundleContext).addServiceListener(conferenceZoom);
    }

    /**
     * When a REGISTERED event then delivers a peer through the bundle context, the deferred
     * upgrade runs and install is called.
     */
    @Test
    public void testClientUpgradesOnceCanReceiveURI()
    {
        ServiceEvent serviceEvent = mock(ServiceEvent.class);
        ServiceReference<?> serviceReference = mock(ServiceReference.class);
        ArgDelegationPeer argDelegationPeer = mock(ArgDelegationPeer.class);

        zoomActivatorMockedStatic.when(ZoomActivator::getArgDelegationPeer).thenReturn(null);

        when(serviceEvent.getType()).thenReturn(ServiceEvent.REGISTERED);
        doReturn(serviceReference).when(serviceEvent).getServiceReference();

        doReturn(argDelegationPeer).when(mBundleContext).getService(serviceReference);

        when(mClientInfo.getState()).thenReturn(ZoomClientState.WRONG_VERSION);
        when(mClientInfo.isRunning()).thenReturn(false);


        conferenceZoom.start(mBundleContext);

        conferenceZoom.serviceChanged(serviceEvent);

        verify(mBundleContext).addServiceListener(conferenceZoom);
        verify(mClientInfo).install(any(), eq(true));
    }

    /**
     * A client already in the INSTALLED state is not reinstalled on start.
     */
    @Test
    public void testClientDoesNotUpgradeWhenCorrectVersionNotRunning()
    {
        when(mClientInfo.getState()).thenReturn(ZoomClientState.INSTALLED);

        conferenceZoom.onConferenceClientInstalled(null);

        conferenceZoom.start(mBundleContext);

        verify(mClientInfo, never()).install(any(), anyBoolean());
    }

    /**
     * Submitted work runs inline, and the service's wait is made to deliver a meetingState URI
     * with InMeeting false. The running wrong-version client is therefore found idle and upgraded,
     * and the waiting thread is released through notifyAll.
     */
    @Test
    public void testClientUpgradesWhenWrongVersionRunningNotInMeeting() throws InterruptedException
    {
        stubThreadingServiceForZoomUpgradeTesting(false);

        when(mClientInfo.getState()).thenReturn(ZoomClientState.WRONG_VERSION);
        when(mClientInfo.isRunning()).thenReturn(true);

        conferenceZoom.start(mBundleContext);

        verify(mClientInfo).install(any(), eq(true));

        threadUtilsMockedStatic.verify(() -> ThreadUtils.notifyAll(any()));
    }

    /**
     * The same path with InMeeting true must not install while a meeting is in progress; the
     * waiter is still woken.
     */
    @Test
    public void testClientDoesNotUpgradeWhenWrongVersionRunningInMeeting()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            try
            {
                stubThreadingServiceForZoomUpgradeTesting(true);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }

            when(mClientInfo.getState()).thenReturn(ZoomClientState.WRONG_VERSION);
            when(mClientInfo.isRunning()).thenReturn(true);

            conferenceZoom.start(mBundleContext);

            verify(mClientInfo, never()).install(any(), eq(true));

            threadUtilsMockedStatic.verify(() -> ThreadUtils.notifyAll(any()));
        });
    }

    /**
     * When the running wrong-version client does not answer within 5 seconds, the service sends
     * exit and then installs.
     */
    @Test
    public void testClientExitsAndUpgradeWhenWrongVersionNotResponding()
    {
        try (MockedConstruction<FutureTask> futureTaskMockedConstruction = mockConstruction(FutureTask.class, (futureTask, context) -> {
            when(futureTask.get(5L, TimeUnit.SECONDS)).thenThrow(new TimeoutException());
        }))
        {
            ConferenceServiceZoomImpl.KILL_CLIENT_CHECK_EVERY = 0;

            when(mClientInfo.getState()).thenReturn(ZoomClientState.WRONG_VERSION);
            when(mClientInfo.isRunning()).thenReturn(true);

            conferenceZoom.start(mBundleContext);

            verifyZoomRequestSent("exit");
            verify(mClientInfo).install(any(), eq(true));
        }
    }

    /**
     * Creating a meeting with one contact constructs a conference and invites that contact.
     * insightService gets two events, and the last one logged is the add-participants event with a
     * Count of 1.0 for the single contact.
     */
    @Test
    public void testNewConferenceWithContact()
    {
        mockConferenceArguments(mockedConstruction -> {
            stubInstalledClient();

            InsightsEvent[] capturedEvent = new InsightsEvent[1];

            HashSet<MetaContact> contacts = new HashSet<>();
            contacts.add(friendMetaContact);
            conferenceZoom.createOrAdd(contacts, null);

            ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
            verify(insightService, times(2)).logEvent(captor.capture());
            capturedEvent[0] = captor.getValue();

            verify(mConference).inviteParticipants(contacts, null, null, true);
            assertEquals(capturedEvent[0].getEventType(), "User - Meeting - Add participants");
            assertEquals(capturedEvent[0].getProperties(), Map.of(
                    "Method",               InviteMethod.MEETING_INVITE.getValue$maxanalytics(),
                    "On meeting creation",  String.valueOf(true),
                    "From",                 PageName.MEETING_ADD_PARTICIPANTS.getValue$maxanalytics()
            ));
            assertEquals((Double) capturedEvent[0].getMetrics().get("Count"), 1.0, 0.0);
        }, (arguments) -> {
            assertNotNull(arguments.get(0)); // accession call handler
            assertNull(arguments.get(1)); // MetaContact
            assertNull(arguments.get(4)); // call
            assertNull(arguments.get(5)); // connected call
            assertNull(arguments.get(6)); // parent conference
            assertNull(arguments.get(7)); // additional metacontacts
        });
    }

    /**
     * The same flow with an existing call passes that call as the connected-call argument and into
     * inviteParticipants.
     */
    @Test
    public void testNewConferenceWithUplift()
    {
        CallConference call = new CallConference();

        mockConferenceArguments(mockedConstruction -> {
            stubInstalledClient();

            InsightsEvent[] capturedEvent = new InsightsEvent[1];

            HashSet<MetaContact> contacts = new HashSet<>();
            contacts.add(friendMetaContact);
            conferenceZoom.createOrAdd(contacts, call);

            ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
            verify(insightService, times(2)).logEvent(captor.capture());
            capturedEvent[0] = captor.getValue();

            verify(mConference).inviteParticipants(contacts, null, call, true);
            assertEquals(capturedEvent[0].getEventType(), "User - Meeting - Add participants");
            assertEquals(capturedEvent[0].getProperties(), Map.of(
                    "Method",               InviteMethod.MEETING_INVITE.getValue$maxanalytics(),
                    "On meeting creation",  String.valueOf(true),
                    "From",                 PageName.MEETING_ADD_PARTICIPANTS.getValue$maxanalytics()
            ));
            assertEquals((Double) capturedEvent[0].getMetrics().get("Count"), 1.0, 0.0);
        }, (arguments) -> {
            assertEquals(call, arguments.get(5));
        });
    }

    /**
     * Mac only. With a connected conference, bringing it to the foreground calls the native
     * opener.
     */
    @Test
    public void testBringConferenceToForegroundWhenInConferenceOnMac()
    {
        Assume.assumeTrue(OSUtils.IS_MAC);

        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                installZoomAndJoinConference();
                when(mConference.hasConnected()).thenReturn(true);

                conferenceZoom.bringConferenceToForeground();

                zoomMeetingMacOpenerMockedStatic.verify(ZoomMeetingMacOpener::applicationDidBecomeActive);
            });
        });
    }

    /**
     * Mac only. With no conference the native opener is not called.
     */
    @Test
    public void testBringConferenceToForegroundWhenNotInConferenceOnMac()
    {
        Assume.assumeTrue(OSUtils.IS_MAC);

        mockFailedToJoinDialog(mockedConstruction -> {
            mockConference( mockedConferenceConstruction -> {

                conferenceZoom.onConferenceClientInstalled(confdCallback);
                conferenceZoom.bringConferenceToForeground();

                zoomMeetingMacOpenerMockedStatic.verify(ZoomMeetingMacOpener::applicationDidBecomeActive, never());
            });
        });
    }

    /**
     * Checks that meetingState URIs reporting InMeeting false replace one another. After two of
     * them exactly one "InMeetingCheck" is scheduled with a 5000 ms delay. A third cancels that
     * check and schedules a new one, and running the new one asks the client for its meeting
     * state.
     */
    @Test
    public void testOvertakingInMeetingURIs()
    {
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");

        List<CancellableRunnable> runnables = new ArrayList<>();
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");

        ArgumentCaptor<CancellableRunnable> captor = ArgumentCaptor.forClass(CancellableRunnable.class);
        verify(threadingService).schedule(eq("InMeetingCheck"), captor.capture(), eq(5000L));
        runnables = captor.getAllValues();
        assertEquals(1, runnables.size());
        CancellableRunnable firstRunnable = runnables.remove(0);
        assertFalse(firstRunnable.isCancelled());

        // This event should cancel the previous one and schedule the next one.
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");

        ArgumentCaptor<CancellableRunnable> captor2 = ArgumentCaptor.forClass(CancellableRunnable.class);
        verify(threadingService, times(2)).schedule(eq("InMeetingCheck"), captor2.capture(), eq(5000L));
        runnables = captor2.getAllValues();
        assertEquals(2, runnables.size());
        CancellableRunnable secondRunnable = runnables.remove(1);
        assertTrue(firstRunnable.isCancelled());
        assertFalse(secondRunnable.isCancelled());

        // Run the scheduled 2nd runnable to check that meeting state request goes out
        secondRunnable.run();
        verifyZoomRequestSent("request?Data=meetingState");
    }

    /**
     * Sanitising a meeting response redacts HostID, Topic, line, topic and the zak query value. It
     * replaces the meeting ID, including inside JoinUrl and StartUrl, with its hashed form, and
     * leaves all other fields and query parameters unchanged.
     */
    @Test
    public void meetingJsonResponse_Sanitise_GetConfIdResponse()
    {
        final String MEETING_RESPONSE_JSON = "[{\"data\":" +
                "{\"Timezone\":\"Europe\\/London\"," +
                "\"Status\":\"0\"," +
                "\"NoVideoHost\":false," +
                "\"CreatedAt\":\"2022-03-15T11:15:25Z\"," +
                "\"StartTime\":\"2022-03-15T11:15:25Z\"," +
                "\"Duration\":\"60\"," +
                "\"HostID\":\"myhostid\"," +
                "\"JoinBeforeHost\":true," +
                "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/123456789\"," +
                "\"NoVideoParticipants\":false," +
                "\"ID\":\"123456789\"," +
                "\"StartUrl\":\"https:\\/\\/meetings.example\\/s\\/123456789?zak=myfirstzak&other=something\"," +
                "\"StartType\":\"video\"," +
                "\"Topic\":\"My Meeting\"," +
                "\"Audio\":\"both\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
                "\"objectIdentity\":" +
                "{\"noVideoParticipant\":\"false\"," +
                "\"line\":\"0123456789\"," +
                "\"topic\":\"My First Meeting\"," +
                "\"joinBeforeHost\":\"true\"," +
                "\"noVideoHost\":\"false\"}" +
                "}]";
        final String EXPECTED_RESPONSE_JSON = "[{\"data\":" +
                "{\"Timezone\":\"Europe\\/London\"," +
                "\"Status\":\"0\"," +
                "\"NoVideoHost\":false," +
                "\"CreatedAt\":\"2022-03-15T11:15:25Z\"," +
                "\"StartTime\":\"2022-03-15T11:15:25Z\"," +
                "\"Duration\":\"60\"," +
                "\"HostID\":\"<redacted>\"," +
                "\"JoinBeforeHost\":true," +
                "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/33fcb99775(hash)\"," +
                "\"NoVideoParticipants\":false," +
                "\"ID\":\"33fcb99775(hash)\"," +
                "\"StartUrl\":\"https:\\/\\/meetings.example\\/s\\/33fcb99775(hash)?zak=<redacted>&other=something\"," +
                "\"StartType\":\"video\"," +
                "\"Topic\":\"<redacted>\"," +
                "\"Audio\":\"both\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
                "\"objectIdentity\":" +
                "{\"noVideoParticipant\":\"false\"," +
                "\"line\":\"<redacted>\"," +
                "\"topic\":\"<redacted>\"," +
                "\"joinBeforeHost\":\"true\"," +
                "\"noVideoHost\":\"false\"}" +
                "}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * For a settings response every field under data and the line under objectIdentity is
     * redacted, even though none of them is a meeting ID.
     */
    @Test
    public void meetingJsonResponse_Sanitise_CheckSubExistsResponse()
    {
        // The check sub exists response doesn't contain the ID as top-level key, so we want to make sure nothing gets leaked if that changes.
        final String MEETING_RESPONSE_JSON = "[{\"data\":" +
                "{\"UID\":\"my uid\"," +
                "\"GivenName\":\"First\"," +
                "\"Token\":\"token\"," +
                "\"Surname\":\"Last\"," +
                "\"WebCollabID\":\"collab id\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationSettings\"," +
                "\"objectIdentity\":" +
                "{\"line\":\"2345559846\"}" +
                "}]";
        final String EXPECTED_RESPONSE_JSON = "[{\"data\":" +
                "{\"UID\":\"<redacted>\"," +
                "\"GivenName\":\"<redacted>\"," +
                "\"Token\":\"<redacted>\"," +
                "\"Surname\":\"<redacted>\"," +
                "\"WebCollabID\":\"<redacted>\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationSettings\"," +
                "\"objectIdentity\":" +
                "{\"line\":\"<redacted>\"}" +
                "}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * A response without StartUrl and Topic is sanitised without error, and the missing fields
     * stay missing.
     */
    @Test
    public void meetingJsonResponse_Sanitise_MissingFields()
    {
        // If fields in the json document are missing, do not fail
        final String MEETING_RESPONSE_JSON = "[{\"data\":" +
                "{\"Timezone\":\"Europe\\/London\"," +
                "\"Status\":\"0\"," +
                "\"NoVideoHost\":false," +
                "\"CreatedAt\":\"2022-03-15T11:15:25Z\"," +
                "\"StartTime\":\"2022-03-15T11:15:25Z\"," +
                "\"Duration\":\"60\"," +
                "\"HostID\":\"myhostid\"," +
                "\"JoinBeforeHost\":true," +
                "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/123456789\"," +
                "\"NoVideoParticipants\":false," +
                "\"ID\":\"123456789\"," +
                "\"StartType\":\"video\"," +
                "\"Audio\":\"both\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
                "\"objectIdentity\":" +
                "{\"noVideoParticipant\":\"false\"," +
                "\"line\":\"0123456789\"," +
                "\"topic\":\"My First Meeting\"," +
                "\"joinBeforeHost\":\"true\"," +
                "\"noVideoHost\":\"false\"}" +
                "}]";
        final String EXPECTED_RESPONSE_JSON = "[{\"data\":" +
                "{\"Timezone\":\"Europe\\/London\"," +
                "\"Status\":\"0\"," +
                "\"NoVideoHost\":false," +
                "\"CreatedAt\":\"2022-03-15T11:15:25Z\"," +
                "\"StartTime\":\"2022-03-15T11:15:25Z\"," +
                "\"Duration\":\"60\"," +
                "\"HostID\":\"<redacted>\"," +
                "\"JoinBeforeHost\":true," +
                "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/33fcb99775(hash)\"," +
                "\"NoVideoParticipants\":false," +
                "\"ID\":\"33fcb99775(hash)\"," +
                "\"StartType\":\"video\"," +
                "\"Audio\":\"both\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
                "\"objectIdentity\":" +
                "{\"noVideoParticipant\":\"false\"," +
                "\"line\":\"<redacted>\"," +
                "\"topic\":\"<redacted>\"," +
                "\"joinBeforeHost\":\"true\"," +
                "\"noVideoHost\":\"false\"}" +
                "}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * A response with no data object keeps its other members and still redacts objectIdentity.
     */
    @Test
    public void meetingJsonResponse_Sanitise_MissingObject_Data()
    {
        // If objects fields in the json document are missing, do not drop the whole object, just the missing fields.
        final String MEETING_RESPONSE_JSON = "[{" +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
                "\"objectIdentity\":{\"noVideoParticipant\":\"false\",\"line\":\"0123456789\",\"topic\":\"My First Meeting\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}" +
                "}]";
        final String EXPECTED_RESPONSE_JSON = "[{" +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
                "\"objectIdentity\":{\"noVideoParticipant\":\"false\",\"line\":\"<redacted>\",\"topic\":\"<redacted>\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}" +
                "}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * A response with no objectIdentity still sanitises data; here zak is the last query parameter
     * and is redacted in that position too.
     */
    @Test
    public void meetingJsonResponse_Sanitise_MissingObject_ObjectIdentity()
    {
        // If objects fields in the json document are missing, do not drop the whole object, just the missing fields.
        final String MEETING_RESPONSE_JSON = "[{\"data\":" +
                "{\"Timezone\":\"Europe\\/London\"," +
                "\"Status\":\"0\"," +
                "\"NoVideoHost\":false," +
                "\"CreatedAt\":\"2022-03-15T11:15:25Z\"," +
                "\"StartTime\":\"2022-03-15T11:15:25Z\"," +
                "\"Duration\":\"60\"," +
                "\"HostID\":\"myhostid\"," +
                "\"JoinBeforeHost\":true," +
                "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/123456789\"," +
                "\"NoVideoParticipants\":false," +
                "\"ID\":\"123456789\"," +
                "\"StartUrl\":\"https:\\/\\/meetings.example\\/s\\/123456789?other=something&zak=myfirstzak\"," +
                "\"StartType\":\"video\"," +
                "\"Topic\":\"My Meeting\"," +
                "\"Audio\":\"both\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"" +
                "}]";
        final String EXPECTED_RESPONSE_JSON = "[{\"data\":" +
                "{\"Timezone\":\"Europe\\/London\"," +
                "\"Status\":\"0\"," +
                "\"NoVideoHost\":false," +
                "\"CreatedAt\":\"2022-03-15T11:15:25Z\"," +
                "\"StartTime\":\"2022-03-15T11:15:25Z\"," +
                "\"Duration\":\"60\"," +
                "\"HostID\":\"<redacted>\"," +
                "\"JoinBeforeHost\":true," +
                "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/33fcb99775(hash)\"," +
                "\"NoVideoParticipants\":false," +
                "\"ID\":\"33fcb99775(hash)\"," +
                "\"StartUrl\":\"https:\\/\\/meetings.example\\/s\\/33fcb99775(hash)?other=something&zak=<redacted>\"," +
                "\"StartType\":\"video\"," +
                "\"Topic\":\"<redacted>\"," +
                "\"Audio\":\"both\"}," +
                "\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"" +
                "}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * Each room call-out sends one roomCallOut request with an empty room name and E.164 number,
     * the given address as roomIP, and the room type's string form.
     */
    @Test
    public void testInviteRoomSystem()
    {
        String SIP_ROOM = "SIP-room";
        String H323_ROOM = "H323-room";
        String BOTH_ROOM = "BOTH-room";

        conferenceZoom.inviteRoomCallOut(SIP_ROOM, RoomSystemType.SIP);
        verifyZoomRequestSent("roomCallOut?roomName=&roomIP=" + SIP_ROOM + "&e164Num=&roomType=" + RoomSystemType.SIP);

        conferenceZoom.inviteRoomCallOut(H323_ROOM, RoomSystemType.H323);
        verifyZoomRequestSent("roomCallOut?roomName=&roomIP=" + H323_ROOM + "&e164Num=&roomType=" + RoomSystemType.H323);

        conferenceZoom.inviteRoomCallOut(BOTH_ROOM, RoomSystemType.BOTH);
        verifyZoomRequestSent("roomCallOut?roomName=&roomIP=" + BOTH_ROOM + "&e164Num=&roomType=" + RoomSystemType.BOTH);
    }

    /**
     * The number is formatted to E.164 before dialling out; the request carries action=call and
     * URL-encoded number and username, for example "+4412345678" becomes "%2B4412345678" and "Fake
     * name" becomes "Fake+name".
     */
    @Test
    public void testInviteDialOut() throws IOException
    {
        String number = "12345678";
        String displayName = "Fake name";
        String formattedNumber = "+4412345678";

        when(phoneNumberUtilsService.formatNumberToE164(number)).thenReturn(formattedNumber);

        conferenceZoom.inviteDialOut(number, displayName);

        ArgumentCaptor<URI> captor = ArgumentCaptor.forClass(URI.class);
        verify(desktop).browse(captor.capture());
        URI target = captor.getValue();

        assertThat(target.toString(), containsString("action=call"));
        assertThat(target.toString(), containsString("number=" + URLEncoder.encode(formattedNumber, "UTF-8")));
        assertThat(target.toString(), containsString("username=" + URLEncoder.encode(displayName, "UTF-8")));

        // Cancelling makes a second browse call; getValue returns the latest URI, which must carry
        // action=cancel.
        conferenceZoom.cancelDialOut();

        ArgumentCaptor<URI> captor2 = ArgumentCaptor.forClass(URI.class);
        verify(desktop, times(2)).browse(captor2.capture());
        target = captor2.getValue();

        assertThat(target.toString(), containsString("action=cancel"));
    }

    /**
     * Runs isJoinEnabled and prints the result; the test passes whatever value it returns.
     */
    @Test
    public void testIsJoinEnabled()
    {
        boolean enabled = conferenceZoom.isJoinEnabled();

        System.out.println("Join is " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * Runs each display and foreground action once with no conference or stubs; the test passes as
     * long as none of them throws.
     */
    @Test
    public void testShowConferences()
    {
        conferenceZoom.showScheduledConferences();
        conferenceZoom.showRecordedConferences();
        conferenceZoom.showScheduler();
        conferenceZoom.bringConferenceToForeground();
        conferenceZoom.displayActiveMeeting();
        conferenceZoom.showAdvancedSettings();
        conferenceZoom.showWebinarManagement();
    }

    /**
     * The join dialog is built with the service and exactly the connect-audio and disable-video
     * options, in that order.
     */
    @Test
    public void testShowJoinConferenceDialog()
    {
        try (MockedConstruction<JoinConferenceDialog> joinConferenceDialogMockedConstruction = mockConstruction(JoinConferenceDialog.class, (Function<MockedConstruction.Context, MockSettings>)(context) -> {
            List<?> arguments = context.arguments();

            assertEquals(conferenceZoom, arguments.get(0));
            assertEquals(List.of(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN, ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN), arguments.get(1));

            return withSettings();
        }))
        {
            conferenceZoom.showJoinConferenceDialog();
        }
    }

    @Test
    @Ignore("Test not got working in time")
    public void testCreateConfigPanel()
    {
        conferenceZoom.createConfigPanel();
    }

    /**
     * Runs both values of the auto-connect audio override; passes if neither call throws.
     */
    @Test
    public void testOverrideAutoConnectAudio()
    {
        conferenceZoom.overrideAutoConnectAudio(true);
        conferenceZoom.overrideAutoConnectAudio(false);
    }

    /**
     * Runs room pairing with a code; passes if the call does not throw.
     */
    @Test
    public void testInviteByPairing()
    {
        conferenceZoom.inviteByPairing("dummy pairing code");
    }

    /**
     * Passes capture, playback and video device property changes straight to the service; each
     * event has equal old and new values.
     */
    @Test
    public void testPropertyChange()
    {
        PropertyChangeEvent event = new PropertyChangeEvent(this, "captureDevice", 0, 0);
        conferenceZoom.propertyChange(event);

        event = new PropertyChangeEvent(this, "playbackDevice", 0, 0);
        conferenceZoom.propertyChange(event);

        event = new PropertyChangeEvent(this, "videoDevice", 0, 0);
        conferenceZoom.propertyChange(event);
    }

    /**
     * During a started meeting, pairingRet URIs are handled in turn. The counter expects the first
     * two error dialogs built to show ROOM_PAIRING_FAILED and any later one to show
     * ROOM_PAIRING_INVALID_CODE.
     */
    @Test
    public void testMiscURIs()
    {
        AtomicInteger count = new AtomicInteger(0);
        mockFailedToJoinDialog(mockedConstruction -> {
            mockErrorDialog(errorDialogMockedConstruction-> {
                startConference();
                conferenceZoom.handleUri(protocol + ":/pairingRet");
                conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_success");
                conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_meeting_not_exist");
                conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_invalid_pairingcode");

            }, (arguments) -> {
                if(count.getAndIncrement() < 2)
                {
                    assertEquals("plugin.conference.ROOM_PAIRING_FAILED", arguments.get(1));
                }
                else
                {
                    assertEquals("plugin.conference.ROOM_PAIRING_INVALID_CODE", arguments.get(1));
                }
            });
        });

    }

    /**
     * A pairing result with no privilege shows the generic pairing-failed message.
     */
    @Test
    public void testPairingNoPrivilege()
    {
        mockErrorDialog(errorDialogMockedConstruction-> {
            conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_no_privilege");

        }, (arguments) -> {
            assertEquals("plugin.conference.ROOM_PAIRING_FAILED", arguments.get(1));
        });
    }

    /**
     * An explicit pairing_failed result shows the same message.
     */
    @Test
    public void testPairingFailed()
    {
        mockErrorDialog(errorDialogMockedConstruction-> {
            conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_failed");

        }, (arguments) -> {
            assertEquals("plugin.conference.ROOM_PAIRING_FAILED", arguments.get(1));
        });
    }

    /**
     * Each calloutRet status is handled; any error dialog built must show ROOM_CALLOUT_ERROR.
     */
    @Test
    public void testCalloutRet()
    {
        mockErrorDialog(errorDialogMockedConstruction-> {
            conferenceZoom.handleUri(protocol + ":/calloutRet");
            conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_success");
            conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_ring");
            conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_timeout");
            conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_failed");

        }, (arguments) -> {
            assertEquals("plugin.conference.ROOM_CALLOUT_ERROR", arguments.get(1));
        });
    }

    /**
     * Runs each dialOutRet status plus changeDeviceNotification, a bare meetingCmdRet and an
     * unknown command during a started meeting; passes if none of them throws.
     */
    @Test
    public void testDialOutRet()
    {
        mockFailedToJoinDialog(mockedConstruction -> {
            startConference();
            conferenceZoom.handleUri(protocol + ":/dialOutRet");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=calling");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=ringing");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=accept");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=busy");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=not_available");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=user_hangup");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=other_fail");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=join_success");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=timeout");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=start_cancel");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=call_canceled_success");
            conferenceZoom.handleUri(protocol + ":/dialOutRet?status=call_canceled_fail");
            conferenceZoom.handleUri(protocol + ":/changeDeviceNotification");
            conferenceZoom.handleUri(protocol + ":/meetingCmdRet");
            conferenceZoom.handleUri(protocol + ":/madeUpOnTheSpot"); // Default condition
        });
    }

    /**
     * Stub the threading service to run subsequent callers inline - this is to avoid synchronisation
     * issues and make this test more concrete.
     * @throws InterruptedException
     */
    private void stubThreadingServiceForZoomUpgradeTesting(boolean isInMeeting) throws InterruptedException
    {
        // Work submitted to the threading service runs at once on the calling thread.
        ThreadingServiceTestUtils.stubSubmitSynchronous(threadingService);

        // This will stub the next notifyAll to fire this URI and return this value.
        UnitTestDelegates.stubWait(threadUtilsMockedStatic, () -> conferenceZoom.handleUri(protocol +":/meetingState?InMeeting=" + isInMeeting + "&ID=0123456789"));
    }

    /**
     * Prepares what a process listing returns. Running gives one platform-specific line that
     * starts with a process number; not running gives null. fail() stops the test on a host that
     * is neither Windows nor Mac. Both RuntimeUtils exec variants return the given process mock.
     */
    private void isRunningException(boolean running, @Mock Process process, @Mock BufferedReader bufferedReader)
    {
        String readLineString = "";

        if (running)
        {
            if (OSUtils.IS_WINDOWS)
            {
                readLineString = "3210 windows exe name";
            }
            else if (OSUtils.IS_MAC)
            {
                readLineString = "3210 Application Name.app/Contents/MacOS/Application Name";
            }
            else
            {
                fail("Unexpected or unknown platform");
            }
        }
        else{
            readLineString = null;
        }

        runtimeUtilsMockedStatic.when(() ->
                                        RuntimeUtils.execVarargs(Mockito.anyString())).thenReturn(process);
        runtimeUtilsMockedStatic.when(() -> RuntimeUtils.exec(Mockito.anyString()))
                                .thenReturn(process);

        try
        {
            // The first readLine gives the line built above and the next gives null, which ends a
            // read loop after at most one line.
            lenient().when(bufferedReader.readLine()).thenReturn(readLineString,null);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a special message as JSON with To, From, Ack, Action, Version, Timeout and a Payload.
     * The payload ID "123456" is added only when includeID is true. A null version is stored as a
     * null value, not left out.
     */
    private JSONObject buildJson(String action, boolean isAck, boolean timeout, String version, boolean includeID)
    {
        JSONObject messageData = new JSONObject();
        messageData.put("To", "myAddress");
        messageData.put("From", "aFriendAddress");
        messageData.put("Ack", isAck);
        messageData.put("Action", action);
        messageData.put("Version", version);
        messageData.put("Timeout", timeout);

        JSONObject payload = new JSONObject();

        if (includeID)
        {
            payload.put("ID", "123456");
        }

        payload.put("message", "a fine and relevant payload");

        messageData.put("Payload", payload);
        return messageData;
    }

    /**
     * The usual message: no timeout, version "1.1", and an ID equal to CONFERENCE_ID.
     */
    private JSONObject buildJson(String action, boolean isAck)
    {
        return buildJson(action, isAck, false, "1.1", true);
    }

    /**
     * Marks the client installed, then joins with no call, so a current conference exists. Inside
     * mockConference that conference is mConference.
     */
    private void installZoomAndJoinConference()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, null);
    }

    /**
     * Delivers a class of service whose subscribed mashups disallow meetings.
     */
    private void conferenceNotAllowedExpectations(CPCos cos, CPCos.SubscribedMashups mashups)
    {
        when(cos.getSubscribedMashups()).thenReturn(mashups);
        when(mashups.isMeetingAllowed()).thenReturn(false);
        conferenceZoom.onCosReceived(cos);
    }

    /**
     * Rebuilds the configuration URI the service is expected to send. The action is the host, with
     * a leading "/" on Windows. Parameters come from the service's list as name, value pairs:
     * ["a","1","b","2"] becomes ?a=1&b=2, and a list of odd length would overrun at params[i+1].
     */
    private URI getDefaultConfigurationOptionsUri() throws URISyntaxException
    {
        String action = "setConfigurationOptions";

        if (OSUtils.IS_WINDOWS)
        {
            action = "/" + action;
        }

        URIBuilder builder = new URIBuilder();
        builder.setScheme("meetingurischeme");
        builder.setHost(action);

        String[] params = conferenceZoom.getConfigurationParamsList().toArray(new String[conferenceZoom.getConfigurationParamsList().size()]);

        // Parameters are listed as alternating names and values
        for (int i = 0; i < params.length; i+=2)
        {
            builder.addParameter(params[i],params[i+1]);
        }

        return builder.build();
    }

    /**
     * Receives the MockedConstruction while its scope is open, so the body can look at
     * constructed() before the scope closes.
     */
    @FunctionalInterface
    private interface MockCallback<T>
    {
        public void onMockPrepared(MockedConstruction<T> construction);
    }

    /**
     * Called once for each object constructed in the scope, before the code under test uses it, so
     * stubs added here are present from the start.
     */
    @FunctionalInterface
    private interface MockCreatedCallback<T>
    {
        public void onMockCreated(T mock);
    }

    /**
     * Receives the constructor arguments of each object built in the scope, one call per
     * construction.
     */
    @FunctionalInterface
    private interface MockArgumentsCallback
    {
        public void onMockCreated(List<?> arguments);
    }

    /**
     * Expects exactly one matching request among all the browse calls made so far in the test.
     */
    private void verifyZoomRequestSent(String requestUri)
    {
        verifyZoomRequestSentNumTimes(requestUri, 1);
    }

    /**
     * Passes only if the desktop was asked to browse at least once and none of those URIs matches.
     * A test with no browse calls at all would fail here.
     */
    private void verifyZoomRequestNotSent(String requestUri)
    {
        try
        {
            ArgumentCaptor<URI> argumentCaptor = ArgumentCaptor.forClass(URI.class);
            verifyZoomRequest(requestUri, 0, atLeastOnce(), argumentCaptor);
        }
        catch (IOException e)
        {
            fail("Zoom request verify failed");
        }
    }

    /**
     * Zero expected calls verifies browse was never called at all. Any other count needs at least
     * one call and then an exact number of matching URIs.
     */
    private void verifyZoomRequestSentNumTimes(String requestUri, int expectedTimesCalled)
    {
        try
        {
            ArgumentCaptor<URI> argumentCaptor = ArgumentCaptor.forClass(URI.class);

            VerificationMode verificationMode = expectedTimesCalled == 0 ? never() : atLeastOnce();

            verifyZoomRequest(requestUri, expectedTimesCalled, verificationMode, argumentCaptor);
        }
        catch (IOException e)
        {
            fail("Zoom request verify failed");
        }
    }

    private void verifyZoomRequest(String requestUri, int expectedTimesCalled, VerificationMode verificationMode, ArgumentCaptor<URI> argumentCaptor) throws IOException
    {
        verify(desktop, verificationMode).browse(argumentCaptor.capture());

        long timesCalled = argumentCaptor.getAllValues().stream().filter(uri -> {
            String expectedUri = meetingUriScheme +requestUri;
            return uri.toString().equals(expectedUri);
        }).count();

        assertEquals(expectedTimesCalled, timesCalled);
    }

    /**
     * Expects exactly one authenticate request carrying the vanity URL, token and directory
     * number.
     */
    private void verifyAuthenticateRequestSent()
    {
        verifyZoomRequestSent("authenticate?" + AUTHENTICATION_PARAMS);
    }

    /**
     * A zero count checks that the command never went out; any other count checks the exact number
     * of matches so far. The counts therefore grow across a test.
     */
    private void verifyNumberOfMuteUnmuteZoomRequests(int numMute, int numUnmute)
    {
        if (numMute == 0)
        {
            verifyZoomRequestNotSent("meetingCmd?action=muteAudio");
        }
        else
        {
            verifyZoomRequestSentNumTimes("meetingCmd?action=muteAudio", numMute);
        }

        if (numUnmute == 0)
        {
            verifyZoomRequestNotSent("meetingCmd?action=unmuteAudio");
        }
        else
        {
            verifyZoomRequestSentNumTimes("meetingCmd?action=unmuteAudio", numUnmute);
        }
    }

    /**
     * The scheduled token fetch runs inline instead of after a delay, and the portal answers at
     * once with TOKEN and an empty entity map. The getToken stub matches only calls made without a
     * network-error callback.
     */
    private void expectAndRespondToTokenRequest()
    {
        doAnswer(invocationOnMock -> {
            CancellableRunnable runnable = (CancellableRunnable)invocationOnMock.getArgument(1);
            runnable.run();
            return null;
        }).when(threadingService).schedule(eq("ConferenceServiceZoomImpl.getToken"), any(CancellableRunnable.class), anyLong());

        doAnswer(invocationOnMock -> {
            CPTokenGetterCallback callback = (CPTokenGetterCallback) invocationOnMock.getArgument(0);
            HashMap<String, Object> entity = new HashMap<>();
            callback.onDataReceived(TOKEN, entity);

            return null;
        }).when(commPortalService).getToken(any(CPTokenGetterCallback.class), isNull(CPOnNetworkErrorCallback.class), anyBoolean(), anyBoolean());
    }

    /**
     * install() calls its callback at once with a null argument, as if installation had finished
     * immediately.
     */
    private void stubInstalledClient()
    {
        doAnswer(invocationOnMock -> {
            ConferenceClientInstalledCallback callback = (ConferenceClientInstalledCallback)invocationOnMock.getArgument(0);
            callback.onConferenceClientInstalled(null);
            return null;
        }).when(mClientInfo).install(any(), anyBoolean());
    }

    /**
     * JLabel construction is mocked with deep stubs around the dialog-creator scope, so any label
     * built while handling an invite is a mock. Both scopes close when the body returns.
     */
    private void mockReceivedConferenceDialogCreator(MockCallback<ReceivedConferenceDialogCreator> callback, MockCreatedCallback<ReceivedConferenceDialogCreator> createdCallback)
    {
        try(MockedConstruction<JLabel> jLabelMockedConstruction = mockConstruction(JLabel.class, withSettings().defaultAnswer(RETURNS_DEEP_STUBS)))
        {
            try(MockedConstruction<ReceivedConferenceDialogCreator> receivedConferenceDialogCreatorMockedConstruction = mockConstruction(ReceivedConferenceDialogCreator.class, (creator, context) -> {
                if (createdCallback != null)
                {
                    createdCallback.onMockCreated(creator);
                }
            }))
            {
                callback.onMockPrepared(receivedConferenceDialogCreatorMockedConstruction);
            }
        }
    }

    /**
     * Same scope without a per-creation hook.
     */
    private void mockReceivedConferenceDialogCreator(MockCallback<ReceivedConferenceDialogCreator> callback)
    {
        mockReceivedConferenceDialogCreator(callback, null);
    }

    /**
     * Only JLabel construction is mocked, so labels built while dialogs are closed are mocks with
     * deep stubs.
     */
    private void mockJLabel(MockCallback<JLabel> callback)
    {
        try(MockedConstruction<JLabel> jLabelMockedConstruction = mockConstruction(JLabel.class, withSettings().defaultAnswer(RETURNS_DEEP_STUBS)))
        {
            callback.onMockPrepared(jLabelMockedConstruction);
        }
    }

    /**
     * Runs the body with MeetingClientRunningCheck construction mocked. Only instances created
     * inside this scope are mocks.
     */
    private void mockMeetingClientRunningCheck(MockCallback<ConferenceServiceZoomImpl.MeetingClientRunningCheck> callback)
    {
        try (MockedConstruction<ConferenceServiceZoomImpl.MeetingClientRunningCheck> meetingClientRunningCheckMockedConstruction = mockConstruction(ConferenceServiceZoomImpl.MeetingClientRunningCheck.class))
        {
            callback.onMockPrepared(meetingClientRunningCheckMockedConstruction);
        }
    }

    /**
     * Each Conference built in the scope becomes mConference and reports CONFERENCE_ID. The
     * optional hook can add stubs before the service uses the new conference.
     */
    private void mockConference(MockCallback<Conference> callback, MockCreatedCallback<Conference> createdCallback)
    {
        try (MockedConstruction<Conference> conferenceMockedConstruction = mockConstruction(Conference.class, (conference, context) -> {
            mConference = conference;
            lenient().when(mConference.getConfId()).thenReturn(CONFERENCE_ID);
            if (createdCallback != null)
            {
                createdCallback.onMockCreated(mConference);
            }
        }))
        {
            callback.onMockPrepared(conferenceMockedConstruction);
        }
    }

    /**
     * Like mockConference, but passes each Conference's constructor arguments to a checker for
     * assertions by position.
     */
    private void mockConferenceArguments(MockCallback<Conference> callback, MockArgumentsCallback argumentsCallback)
    {
        try (MockedConstruction<Conference> conferenceMockedConstruction = mockConstruction(Conference.class, (conference, context) -> {
            mConference = conference;
            lenient().when(mConference.getConfId()).thenReturn(CONFERENCE_ID);
            argumentsCallback.onMockCreated(context.arguments());
        }))
        {
            callback.onMockPrepared(conferenceMockedConstruction);
        }
    }

    /**
     * Same scope without a per-creation hook.
     */
    private void mockConference(MockCallback<Conference> callback)
    {
        mockConference(callback, null);
    }

    /**
     * Uses the settings-function form of mockConstruction, which sees each ErrorDialog's
     * constructor arguments before the mock exists. The checker runs once per dialog, and the
     * default settings are returned.
     */
    private void mockErrorDialog(MockCallback<ErrorDialog> callback, MockArgumentsCallback argumentsCallback)
    {
        try (MockedConstruction<ErrorDialog> errorDialogMockedConstruction = mockConstruction(ErrorDialog.class,
             (Function<MockedConstruction.Context, MockSettings>)context ->
        {
            argumentsCallback.onMockCreated(context.arguments());
            return withSettings();
        }))
        {
            callback.onMockPrepared(errorDialogMockedConstruction);
        }
    }

    /**
     * Runs the body with FailedToJoinDialog construction mocked, so no real failure dialog is
     * built while a conference is set up.
     */
    private void mockFailedToJoinDialog(MockCallback<FailedToJoinDialog> callback)
    {
        try (MockedConstruction<FailedToJoinDialog> failedToJoinDialogMockedConstruction = mockConstruction(FailedToJoinDialog.class))
        {
            callback.onMockPrepared(failedToJoinDialogMockedConstruction);
        }
    }
}
