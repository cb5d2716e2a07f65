/*
 * Unit tests for ConferenceServiceImpl that drive its public methods against Mockito mocks of
 * every collaborator the service reaches. Platform services go into a ServiceMap before the
 * activator static mocks are prepared from it. Static utilities are replaced with MockedStatic
 * objects that are opened in setup and closed in after. Objects the service builds itself, namely
 * Conference, ReceivedConferenceDialogCreator, ErrorDialog and Timer, are intercepted with
 * mockConstruction inside try-with-resources helpers, so each test's calls and verifications have
 * to run inside the helper's callback. Each test then checks the calls reaching those mocks, or
 * the value the service returns.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.impl.unittest.PrepareProtocolProviderActivator;
import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.PrepareDesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.apache.http.auth.AuthenticationException;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension runs with strict stubs by default, so a stubbing made with plain when() that
 * the code under test never uses fails the test. Such stubs therefore act as extra assertions that
 * the service makes that call. Stubs that only some paths need are wrapped in lenient() instead.
 */
@ExtendWith({MockitoExtension.class})
public class TestConferenceServiceImpl {
    // Registry of mock services, filled at the start of setup and handed to each Prepare*Activator
    // so the static mocks they return are built from the same instances the tests stub and verify.
    private final ServiceMap serviceMap = new ServiceMap();
    // Built at the end of setup, after every mock is in place, and never shared between tests.
    private ConferenceServiceImpl conferenceService;
    // Captures the callback passed to Conference.showContactSelectDialog, so a test can call
    // onContactsReceived itself and check what the conference does with the result.
    @Captor
    ArgumentCaptor<UIService.ContactSelectorCallback> selectorCaptor;
    // Captures the TimerTask handed to Timer.schedule, so the retry after an authentication
    // failure can be run at once instead of after the scheduled delay.
    @Captor
    ArgumentCaptor<TimerTask> runnableCaptor;
    @Mock
    MetaContactListService mMetaContactListService;
    @Mock
    ClassOfServiceService mClassOfServiceService;
    @Mock
    ConfigurationService mConfigurationService;
    @Mock
    ScopedConfigurationService mUserConfig;
    @Mock
    ScopedConfigurationService mGlobalConfig;
    // Starts as the field mock, but the construction callback in prepareConferenceMock replaces it
    // with each Conference the service creates. Verifications made inside that helper therefore
    // target the most recently built conference.
    @Mock
    Conference mConference;
    @Mock
    MetaContact mMetaContact;
    @Mock
    Contact mContact;
    @Mock
    PresenceStatus mPresenceStatus;
    @Mock
    ProtocolProviderService mProtocolProviderService;
    @Mock
    OperationSetBasicInstantMessaging mOperationSetBasicInstantMessaging;
    @Mock
    OperationSetSpecialMessaging mOperationSetSpecialMessaging;
    @Mock
    AccountID mAccountID;
    @Mock
    JsonObject mJSONObject;
    @Mock
    ConferenceService.ConferenceRingingStateListener mConferenceRingingStateListener;
    @Mock
    ConferenceService.ConferenceFailureListener mConferenceFailureListener;
    @Mock
    ResourceManagementService mResourceManagementService;
    @Mock
    WISPAService mWISPAService;
    @Mock
    InsightsService mInsightsService;
    @Mock
    ConferenceServiceImpl.ConferenceIdCallback mConferenceIdCallback;
    @Mock
    GraphAPIUtils.MeetingDetails mMeetingDetails;
    @Mock
    GraphAPIUtils.JoinMeetingIdSettings mJoinMeetingIdSettings;
    @Mock
    Call mCall;
    @Mock
    OperationSetBasicTelephony mOperationSetBasicTelephony;
    @Mock
    ChatRoom mChatRoom;
    // Replaced by prepareRequestIDTimerMock with each Timer constructed while it is active, so a
    // verify on it checks the latest timer.
    @Mock
    Timer mTimer;
    // Filled only by the construction callback in prepareConferenceDialogMock. The first dialog
    // creator built goes here and any later one goes into the second field, which lets a test tell
    // an older dialog from its replacement.
    ReceivedConferenceDialogCreator mReceivedConferenceDialogCreator;
    ReceivedConferenceDialogCreator mReceivedConferenceDialogCreatorSecond;
    CallConference mCallConference;
    // Set only when an ErrorDialog is constructed inside a mockConstruction scope, so a null value
    // after the call shows the service never built one.
    ErrorDialog errorDialog;
    // Every static mock below is opened in setup and closed in after. Mockito allows only one
    // active static mock per class on a thread, so one left open would make the next registration
    // for that class fail.
    private MockedStatic<ConferenceEducationManager> conferenceEducationManagerMockedStatic;
    private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;
    private MockedStatic<GraphAPIUtils> graphAPIUtilsMockedStatic;
    private MockedStatic<DeepLinkManager> deepLinkManagerMockedStatic;
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;
    private MockedStatic<AccountUtils> accountUtilsMockedStatic;
    private MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
    private MockedStatic<WindowUtils> windowUtilsMockedStatic;
    // Configuration keys the service reads or writes through the user-scoped configuration. Tests
    // stub getBoolean on both the key and the default value, so a read that passes a different
    // default does not match and gets Mockito's default of false.
    private static final String IS_LICENCE_PROVISIONED = "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";
    private static final String SHOW_CONFERENCE_APP_DOWNLOAD =
        "net.java.dalvinix.communicator.plugin.conference.SHOW_CONFERENCE_APP_DOWNLOAD";
    private static final String FIRST_TIME_USE_CONFIRMED =
        "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_USE_CONFIRMED";
    private static final String CONFERENCING_ENABLED = "provisioning.cos.CONFERENCING_ENABLED";
    private static final String PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE =
        "net.java.dalvinix.communicator.plugin.conference.PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE";
    private static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    private static final String COS_ALLOWS_MAX_UC = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";
    // Field names inside the JSON messages the service builds and parses, used to read values back
    // out of the JsonObject it returns.
    private static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    private static final String JSON_PARAM_CALL_UPLIFT = "CallUplift";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String ACTION_CANCEL = "Cancel";
    // Template for an incoming special message, filled by String.format in this order: AutoAccept
    // (%b), Ack (%b), Action (%s) and the joinURL inside Payload (%s). A null for a %s slot
    // becomes the text "null". Several tests rename a key with String.replace to simulate a
    // message that lacks it.
    private String specialMessage = "{\"From\":\"Sender@address.com\",\"To\":\"receiver@address.com\","
        + "\"AutoAccept\":%b,\"Ack\":%b,\"Action\":\"%s\",\"Payload\":{\"joinURL\":\"%s\"}}";

    // Runs before each test. Mocks are built in a fixed order: services into the map, activator
    // static mocks from the map, configuration scopes, remaining static mocks, and only then the
    // service.
    @BeforeEach
    public void setup() {
        // Fill serviceMap with mock services needed for the code to run
        serviceMap.put(mMetaContactListService);
        serviceMap.put(mClassOfServiceService);
        serviceMap.put(mConfigurationService);
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mWISPAService);
        serviceMap.put(mInsightsService);

        // Each Prepare*Activator receives the already-filled map, which is why the put calls come
        // first. The MockedStatic it returns is kept in a field so after can close it.
        conferenceActivatorMockedStatic = PrepareConferenceActivator.prepareMocks(serviceMap);
        protocolProviderActivatorMockedStatic = PrepareProtocolProviderActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic = PrepareDesktopUtilActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);

        mCallConference = mock(CallConference.class);

        // Lenient because many tests never touch configuration, and strict stubbing would report
        // these stubs as unused.
        lenient().when(mConfigurationService.user()).thenReturn(mUserConfig);
        lenient().when(mConfigurationService.global()).thenReturn(mGlobalConfig);

        // Once mocked, every static method of these classes returns Mockito defaults (null, false,
        // empty) unless a test stubs it. For example, PreLoginUtils.isLoggedInViaSSO reads as
        // false until stubSpecialMessageDependencies or a test sets it to true.
        graphAPIUtilsMockedStatic = mockStatic(GraphAPIUtils.class);
        deepLinkManagerMockedStatic = mockStatic(DeepLinkManager.class);
        conferenceEducationManagerMockedStatic = mockStatic(ConferenceEducationManager.class);
        configurationUtilsMockedStatic = mockStatic(ConfigurationUtils.class);
        windowUtilsMockedStatic = mockStatic(WindowUtils.class);

        preLoginUtilsMockedStatic = mockStatic(PreLoginUtils.class);
        accountUtilsMockedStatic = mockStatic(AccountUtils.class);

        // A plain write to a static field. Static mocking intercepts methods, not fields, so this
        // assignment still takes effect while ConfigurationUtils is mocked.
        ConfigurationUtils.configService = mConfigurationService;

        // Construct conference service (after all mocks !)
        conferenceService = new ConferenceServiceImpl();
    }

    // Closes every static mock opened in setup and its helpers, restoring the real static methods
    // for whatever runs next on this thread.
    @AfterEach
    public void after() {
        preLoginUtilsMockedStatic.close();
        graphAPIUtilsMockedStatic.close();
        conferenceActivatorMockedStatic.close();
        conferenceEducationManagerMockedStatic.close();
        deepLinkManagerMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
        accountUtilsMockedStatic.close();
        configurationUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        windowUtilsMockedStatic.close();

        // Clears the captured dialog and error-dialog references, so the first dialog creator
        // built afterwards is again stored in the first field rather than the second.
        mReceivedConferenceDialogCreatorSecond = null;
        mReceivedConferenceDialogCreator = null;
        errorDialog = null;
    }

    // Starting the service has to ask the class-of-service service for the current class of
    // service, with any callback.
    @Test
    public void testStartService() {
        // when
        conferenceService.start();

        // then
        verify(mClassOfServiceService).getClassOfService(Mockito.any());
    }

    // Stopping the service has to unregister whatever callback it gave the class-of-service
    // service.
    @Test
    public void testStopService() {
        // when
        conferenceService.stop();

        // then
        verify(mClassOfServiceService).unregisterCallback(Mockito.any());
    }

    // With the licence flag stored as provisioned and the fetched licence status also PROVISIONED,
    // receiving a class of service, even a null one, leads to the education popup being offered
    // with true.
    @Test
    public void testOnCOSReceived() {
        // given
        when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false)))
            .thenReturn(true);
        // Method-reference stubbing of a static call. It overrides the default null return for the
        // licence fetch only while this static mock is open.
        graphAPIUtilsMockedStatic.when(GraphAPIUtils::fetchLicenceStatus)
            .thenReturn(GraphAPILicenceStatus.PROVISIONED);

        // when
        conferenceService.onCosReceived(null);

        // then
        conferenceEducationManagerMockedStatic
            .verify(() -> ConferenceEducationManager.maybeShowEndUserEducationPopup(true));
    }

    // With no conference created, the service reports that nothing is ringing.
    @Test
    public void testIsRingingFalse() {
        // then
        Assertions.assertFalse(conferenceService.isRinging());
    }

    // createOrAdd(false) has to construct a Conference inside the helper's scope. isRinging on the
    // service then follows the stubbed conference and returns true.
    @Test
    public void testIsRingingTrue() {
        // given
        prepareConferenceMock(c -> when(c.isRinging()).thenReturn(true), () -> {
            // when
            conferenceService.createOrAdd(false);

            // then
            Assertions.assertTrue(conferenceService.isRinging());
        });
    }

    // With no conference, the conference id is the empty string rather than null.
    @Test
    public void testGetConfIDEmpty() {
        // then
        Assertions.assertEquals("", conferenceService.getConfId());
    }

    @Test
    public void testGetConfID() {
        // given
        String confId = "confId";
        // The id comes from the current conference, so the stub is applied during construction,
        // before createOrAdd returns.
        prepareConferenceMock(c -> when(c.getConfId()).thenReturn(confId), () -> {
            // when
            conferenceService.createOrAdd(false);

            // then
            Assertions.assertEquals(confId, conferenceService.getConfId());
        });
    }

    // Downloading the conference app is passed straight to DeepLinkManager.
    @Test
    public void testDownload() {
        // when
        conferenceService.downloadConferenceApp();

        // then
        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager.downloadConferenceApp());
    }

    // An unstubbed getBoolean returns false, so FIRST_TIME_USE_CONFIRMED reads as unconfirmed
    // here. Across showScheduler and the confirmation, two education motions are expected, and the
    // opt-out is stored as SHOW_CONFERENCE_APP_DOWNLOAD set to false.
    @Test
    public void testConfirmDontShowAgain() {
        // when
        conferenceService.showScheduler();
        conferenceService.confirmDontShowConfAppDownload();

        // then
        verify(mUserConfig).setProperty(eq(SHOW_CONFERENCE_APP_DOWNLOAD), eq(false));
        conferenceEducationManagerMockedStatic
            .verify(() -> ConferenceEducationManager.sendEducationMotion(any()), times(2));
    }

    // Builds one active call: registered telephony provider, its telephony operation set, one
    // active call, and one peer whose MetaContact has the IM contact. startCall runs first so the
    // service has something to switch away from, and useInBrowser must then put that peer on hold
    // and open a link with true as the second argument.
    @Test
    public void testUseInBrowser() throws OperationFailedException {
        // given
        accountUtilsMockedStatic.when(() -> AccountUtils.getRegisteredProviders(OperationSetBasicTelephony.class))
            .thenReturn(List.of(mProtocolProviderService));
        when(mProtocolProviderService.getOperationSet(OperationSetBasicTelephony.class))
            .thenReturn(mOperationSetBasicTelephony);
        // thenReturn hands back the same iterator object on every call, so only the first
        // traversal sees the call, and any later traversal finds the iterator already used up.
        when(mOperationSetBasicTelephony.getActiveCalls()).thenReturn(List.of(mCall).iterator());
        CallPeer peer = generateMockPeer(true);
        doReturn(List.of(peer).iterator()).when(mCall).getCallPeers();
        when(peer.getCall()).thenReturn(mCall);
        when(mCall.getConference()).thenReturn(mCallConference);
        when(mCall.getProtocolProvider()).thenReturn(mProtocolProviderService);
        deepLinkManagerMockedStatic.when(
                () -> DeepLinkManager.openLinkInAppOrBrowser(anyString(), eq(true)))
            .thenReturn(true);
        conferenceService.startCall("Sender@address.com");

        // when
        conferenceService.useInBrowser();

        // then
        verify(mOperationSetBasicTelephony).putOnHold(peer);
        deepLinkManagerMockedStatic.verify(
            () -> DeepLinkManager.openLinkInAppOrBrowser(anyString(), eq(true)));
    }

    // Same flow as the download opt-out test, except that confirming first-time use has to store
    // FIRST_TIME_USE_CONFIRMED as true.
    @Test
    public void testConfirmFirstTimeUse() {
        // when
        conferenceService.showScheduler();
        conferenceService.confirmFirstTimeUseEducation();

        // then
        verify(mUserConfig).setProperty(eq(FIRST_TIME_USE_CONFIRMED), eq(true));
        conferenceEducationManagerMockedStatic
            .verify(() -> ConferenceEducationManager.sendEducationMotion(any()), times(2));
    }

    // Passing a call conference with a null first argument invites participants directly with true
    // as the third argument, without opening a selector.
    @Test
    public void testCreateOrAdd() {
        // given
        prepareConferenceMock(null, () -> {
            // when
            conferenceService.createOrAdd(null, mCallConference);

            // then
            verify(mConference).inviteParticipants(null, mCallConference, true);
        });
    }

    // A non-immediate uplift opens the contact selector with true. The captured callback is then
    // fired with null contacts, which has to reach handleContactsReceived with false.
    @Test
    public void testCreateOrAddUplift() {
        // given
        prepareConferenceMock(null, () -> {
            List<CallPeer> callPeerList = new ArrayList<>();
            // The peer is built offline, so its MetaContact has no IM contact.
            callPeerList.add(generateMockPeer(false));
            when(mCallConference.getCallPeers()).thenReturn(callPeerList);

            // when
            conferenceService.createOrAdd(mCallConference, false);

            // then
            verify(mConference).showContactSelectDialog(any(), selectorCaptor.capture(), eq(true));
            UIService.ContactSelectorCallback callback = selectorCaptor.getValue();
            callback.onContactsReceived(null);
            verify(mConference).handleContactsReceived(any(), any(), eq(false));
        });
    }

    // An immediate uplift skips the selector and invites at once for the given call conference.
    @Test
    public void testCreateOrAddUpliftImmediately() {
        // given
        prepareConferenceMock(null, () -> {
            List<CallPeer> callPeerList = new ArrayList<>();
            callPeerList.add(generateMockPeer(true));
            when(mCallConference.getCallPeers()).thenReturn(callPeerList);

            // when
            conferenceService.createOrAdd(mCallConference, true);

            // then
            verify(mConference).inviteParticipants(any(), eq(mCallConference), eq(true));
        });
    }

    // A peer with an IM contact that cannot be uplifted is preselected in the selector, but is
    // not invited by an immediate uplift.
    @Test
    public void testCreateOrAddPreselectsImContactsOnly() {
        // The generated peer's MetaContact has an IM contact but an unstubbed isImCapable, which
        // reads false. That is the first check testCanContactBeUpliftedTrue has to satisfy, so the
        // immediate uplift invites an empty set while the selector still preselects the contact.
        prepareConferenceMock(null, () -> {
            CallPeer peer = generateMockPeer(true);
            when(mCallConference.getCallPeers()).thenReturn(List.of(peer));

            conferenceService.createOrAdd(mCallConference, false);
            verify(mConference).showContactSelectDialog(
                eq(Set.of(peer.getMetaContact())), any(), eq(true));

            conferenceService.createOrAdd(mCallConference, true);
            verify(mConference).inviteParticipants(eq(Set.of()), eq(mCallConference), eq(true));
        });
    }

    // A bare MetaContact mock reads false from isImCapable, so the contact cannot be uplifted.
    @Test
    public void testCanContactBeUpliftedFalse() {
        // then
        Assertions.assertFalse(conferenceService.canContactBeUplifted(mMetaContact));
    }

    // All four stubs must hold for an uplift: IM capable, an IM contact present, a presence
    // status, and that status online. Strict stubbing also proves each of them is consulted.
    @Test
    public void testCanContactBeUpliftedTrue() {
        // given
        when(mMetaContact.isImCapable()).thenReturn(true);
        when(mMetaContact.getIMContact()).thenReturn(mContact);
        when(mContact.getPresenceStatus()).thenReturn(mPresenceStatus);
        when(mPresenceStatus.isOnline()).thenReturn(true);

        // then
        Assertions.assertTrue(conferenceService.canContactBeUplifted(mMetaContact));
    }

    // The lookup uses the IM provider's account unique id together with the target address, both
    // "mock" here. The message has to go out over basic instant messaging to the contact's base
    // resource with false. The special-messaging stub is strict, so that operation set has to be
    // looked up too.
    @Test
    public void testSendHiddenMessage() {
        // given
        accountUtilsMockedStatic.when(AccountUtils::getImProvider).thenReturn(mProtocolProviderService);
        when(mProtocolProviderService.getAccountID()).thenReturn(mAccountID);
        when(mAccountID.getAccountUniqueID()).thenReturn("mock");
        when(mMetaContactListService.findMetaContactByContact(eq("mock"), eq("mock"))).thenReturn(mMetaContact);
        when(mMetaContact.getIMContact()).thenReturn(mContact);
        when(mContact.getProtocolProvider()).thenReturn(mProtocolProviderService);
        when(mProtocolProviderService.getOperationSet(OperationSetBasicInstantMessaging.class))
            .thenReturn(mOperationSetBasicInstantMessaging);
        when(mProtocolProviderService.getOperationSet(OperationSetSpecialMessaging.class))
            .thenReturn(mOperationSetSpecialMessaging);

        // when
        conferenceService.sendHiddenMessage("mock", mJSONObject);

        // then
        verify(mOperationSetBasicInstantMessaging).sendInstantMessage(eq(mContact),
            eq(ContactResource.BASE_RESOURCE), any(), eq(false));
    }

    // A non-null id set on the service is returned by getConfId when no conference exists.
    @Test
    public void testSetNewConfId() {
        // given
        String confId = "confId";

        // when
        conferenceService.setConfId(confId);

        // then
        Assertions.assertEquals(confId, conferenceService.getConfId());
    }

    // A null id is ignored, so the earlier id "confId" is kept.
    @Test
    public void testSetNewConfIdNull() {
        // given
        String confId = "confId";

        // when
        conferenceService.setConfId(confId);
        conferenceService.setConfId(null);

        // then
        Assertions.assertEquals(confId, conferenceService.getConfId());
    }

    // The conference is created inside the helper but verified after the scope closes. The mock
    // built in that scope stays a mock, so setting a new id while it exists has to cancel it with
    // false.
    @Test
    public void testChangeConfId() {
        // given
        String confId = "confId";
        prepareConferenceMock(null, () -> conferenceService.createOrAdd(false));

        // when
        conferenceService.setConfId(confId);

        // then
        verify(mConference).cancel(false);
    }

    // The first notification reaches the registered listener, and the second comes after removal,
    // so exactly one call is expected.
    @Test
    public void testRingingListeners() {
        // when
        conferenceService.addConferenceRingingStateListener(mConferenceRingingStateListener);
        conferenceService.notifyListenersRingingStateChanged();
        conferenceService.removeConferenceRingingStateListener(mConferenceRingingStateListener);
        conferenceService.notifyListenersRingingStateChanged();

        // then
        verify(mConferenceRingingStateListener, times(1)).onRingingStateChanged();
    }

    // Only the rejection callback fires, once, before the listener is removed. The failure
    // callback is never used for a rejection.
    @Test
    public void testRejectListeners() {
        // given
        String userMock = "userMock";
        conferenceService.addConferenceFailureListener(mConferenceFailureListener);

        // when
        conferenceService.notifyListenersOfInviteRejection(userMock);
        conferenceService.removeConferenceFailureListener(mConferenceFailureListener);
        conferenceService.notifyListenersOfInviteRejection(userMock);

        // then
        verify(mConferenceFailureListener, times(1)).onInviteRejection(userMock);
        verify(mConferenceFailureListener, times(0)).onInviteFailure(userMock);
    }

    // Mirror of the rejection test: a failure notification reaches onInviteFailure once and never
    // onInviteRejection.
    @Test
    public void testFailureListeners() {
        // given
        String userMock = "userMock";
        conferenceService.addConferenceFailureListener(mConferenceFailureListener);

        // when
        conferenceService.notifyListenersOfInviteFailure(userMock);
        conferenceService.removeConferenceFailureListener(mConferenceFailureListener);
        conferenceService.notifyListenersOfInviteFailure(userMock);

        // then
        verify(mConferenceFailureListener, times(0)).onInviteRejection(userMock);
        verify(mConferenceFailureListener, times(1)).onInviteFailure(userMock);
    }

    // Cancelling the meeting passes true to the conference, where changing the id passes false.
    @Test
    public void testCancelMeeting() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);

            // when
            conferenceService.cancelMeeting();

            // then
            verify(mConference).cancel(true);
        });
    }

    // Our address is the account address of the IM account returned by AccountUtils.getImAccount.
    @Test
    public void testGetOurAddress() {
        // given
        String address = "address";
        accountUtilsMockedStatic.when(AccountUtils::getImAccount)
            .thenReturn(mAccountID);
        when(mAccountID.getAccountAddress()).thenReturn(address);

        // then
        Assertions.assertEquals(address, conferenceService.getOurAddress());
    }

    // With a conference present, the error goes to the conference, which also stops ringing, and
    // no standalone ErrorDialog is built, so errorDialog stays null.
    @Test
    public void testHandleErrorDialogThroughConference() {
        // given
        prepareConferenceMock(null, () -> {
            try (MockedConstruction<ErrorDialog> mockedConstruction =
                     mockConstruction(ErrorDialog.class,
                         (dialog, context) -> errorDialog = dialog)) {
                conferenceService.createOrAdd(false);
                // when
                conferenceService.handleErrorDialog("message");

                // then
                Assertions.assertNull(errorDialog);
                verify(mConference).setIsRinging(false);
                verify(mConference).handleErrorDialog(anyString());
            }
        });
    }

    // No createOrAdd call here, so the service has no conference and has to build an ErrorDialog
    // itself. Its construction is seen through the mockConstruction callback.
    @Test
    public void testHandleErrorDialog() {
        // given
        prepareConferenceMock(null, () -> {
            try (MockedConstruction<ErrorDialog> mockedConstruction =
                     mockConstruction(ErrorDialog.class,
                         (dialog, context) -> errorDialog = dialog)) {

                // when
                conferenceService.handleErrorDialog("message");

                // then
                Assertions.assertNotNull(errorDialog);
                verify(mConference, never()).handleErrorDialog(anyString());
                verify(mConference, never()).setIsRinging(false);
            }
        });
    }

    // With getImAccount unstubbed on the static mock it returns null, and the service's address is
    // null as well.
    @Test
    public void testGetOurAddressNull() {
        // then
        Assertions.assertNull(conferenceService.getOurAddress());
    }

    // Full service needs three things in turn: the class-of-service flag CONFERENCING_ENABLED, an
    // SSO login and a provisioned licence. Each test records the inverse of the result in
    // PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE. Here the first flag is false, so the result
    // is false and legacy handling is stored as true.
    @Test
    public void testFullServiceDisabledInCOS() {
        // given
        when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false)))
            .thenReturn(false);

        // then
        Assertions.assertFalse(conferenceService.isFullServiceEnabled());
        verify(mUserConfig).setProperty(PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE, true);
    }

    // Class of service allows conferencing, but isLoggedInViaSSO keeps its static-mock default of
    // false, so the service is still not fully enabled.
    @Test
    public void testFullServiceDisabledDueToStandardLogin() {
        // given
        when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false)))
            .thenReturn(true);

        // then
        Assertions.assertFalse(conferenceService.isFullServiceEnabled());
        verify(mUserConfig).setProperty(PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE, true);
    }

    // Conferencing is allowed and SSO is on, but the licence flag reads its default of false.
    @Test
    public void testFullServiceDisabledDueToNonProvisionedLicence() {
        // given
        when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false)))
            .thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO)
            .thenReturn(true);

        // then
        Assertions.assertFalse(conferenceService.isFullServiceEnabled());
        verify(mUserConfig).setProperty(PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE, true);
    }

    // All three conditions hold, so the service is fully enabled and legacy processing is stored
    // as false.
    @Test
    public void testFullServiceEnabled() {
        // given
        when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false)))
            .thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO)
            .thenReturn(true);
        when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false)))
            .thenReturn(true);

        // then
        Assertions.assertTrue(conferenceService.isFullServiceEnabled());
        verify(mUserConfig).setProperty(PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE, false);
    }

    // The first call runs with first-time use unconfirmed, and the next two run after it reads as
    // confirmed. The test passes as long as none of the three calls throws.
    @Test
    public void testStartCallMoreTimesOnFirstLogin() {
        // given
        String email = "mock@mock.com";
        // when
        conferenceService.startCall(email);
        when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
            .thenReturn(true);
        conferenceService.startCall(email);
        conferenceService.startCall(email);
    }

    // The fixed https host prefix is stripped, so the link opened is only the suffix, "mockURL",
    // with false.
    @Test
    public void testJoinConference() {
        // given
        String urlSufix = "mockURL";
        when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
            .thenReturn(true);

        // when
        conferenceService.joinConference("https://teams.microsoft.com" + urlSufix, "", null, null);

        // then
        deepLinkManagerMockedStatic
            .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(urlSufix, false));
    }

    // A URL without that prefix opens nothing.
    @Test
    public void testJoinConferenceInvalidURL() {
        // given
        String mockURL = "mockURL";

        // when
        conferenceService.joinConference(mockURL, "", null, null);

        // then
        deepLinkManagerMockedStatic
            .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(mockURL, false), never());
    }

    // Without a conference there is nothing to invite to, so the invitation is null.
    @Test
    public void testCreateInvitationNoConference() {
        // then
        Assertions.assertNull(conferenceService.createParticipantInvitation("mock@address.com", true, false));
    }

    // With arguments true and false, the invitation JSON carries AutoAccept true and CallUplift
    // false.
    @Test
    public void testCreateInvitation() {
        // given
        prepareConferenceMock(c -> when(c.isRinging()).thenReturn(true), () -> {
            conferenceService.createOrAdd(false);

            // when
            JsonObject invite = conferenceService.createParticipantInvitation("mock@address.com", true, false);

            // then
            Assertions.assertTrue(invite.get(JSON_PARAM_AUTO_ACCEPT).getAsBoolean());
            Assertions.assertFalse(invite.get(JSON_PARAM_CALL_UPLIFT).getAsBoolean());
        });
    }

    // As with invitations, there is no cancel message without a conference.
    @Test
    public void testCreateCancelMessageNoConference() {
        // then
        Assertions.assertNull(conferenceService.createCancelMessage("mock@address.com"));
    }

    // The cancel message for a participant carries the Action value "Cancel".
    @Test
    public void testCreateCancelMessage() {
        // given
        prepareConferenceMock(c -> when(c.isRinging()).thenReturn(true), () -> {
            conferenceService.createOrAdd(false);

            // when
            JsonObject message = conferenceService.createCancelMessage("mock@address.com");

            // then
            Assertions.assertEquals(ACTION_CANCEL, message.get(JSON_PARAM_ACTION).getAsString());
        });
    }

    // Each special-message test first calls stubSpecialMessageDependencies, so the service sees
    // itself as the "To" address with full service enabled. A non-ack Accept is then handed to the
    // current conference.
    @Test
    public void testHandleSpecialMessageAccept() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, false, "Accept", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            verify(mConference).onAcceptReceived(anyString());
        });
    }

    // The Invite is built through the mocked dialog constructor, so it lands in the first dialog
    // field. The acknowledged Accept that follows, with Ack set to true, has to dispose that
    // dialog.
    @Test
    public void testHandleSpecialMessageAcceptAck() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            // when
            // we create dialog object with a standard invite
            String message = String.format(specialMessage, false, false, "Invite", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            // we receive the ack message, the dialog is disposed
            message = String.format(specialMessage, false, true, "Accept", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());
            verify(mReceivedConferenceDialogCreator).dispose();

            // the dalog can not be shown anymore
            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    // An empty Action value is not treated as Accept.
    @Test
    public void testHandleSpecialMessageAcceptWithoutAction() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, false, "", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            verify(mConference, never()).onAcceptReceived(anyString());
        });
    }

    // Renaming the "Action" key leaves the message with no action at all, and nothing is accepted.
    @Test
    public void testHandleSpecialMessageAcceptWithoutActionProperty() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, false, "Accept", "https://teams.microsoft.com");
            String messageWithoutAction = message.replace(JSON_PARAM_ACTION, "Replace");
            conferenceService.handleSpecialMessage(messageWithoutAction, new Date());

            // then
            verify(mConference, never()).onAcceptReceived(anyString());
        });
    }

    // Renaming "Ack" removes the ack flag, so the Reject counts as a fresh rejection and is passed
    // to the conference.
    @Test
    public void testHandleSpecialMessageReject() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, false, "Reject", "https://teams.microsoft.com");
            String messageNonAck = message.replace("Ack", "Replace");
            conferenceService.handleSpecialMessage(messageNonAck, new Date());

            // then
            verify(mConference).onRejectReceived(anyString());
        });
    }

    // An acknowledged Reject disposes the dialog opened by the earlier Invite, just as an
    // acknowledged Accept does.
    @Test
    public void testHandleSpecialMessageRejectAck() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            // when
            String message = String.format(specialMessage, false, false, "Invite", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            message = String.format(specialMessage, false, true, "Reject", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());
            verify(mReceivedConferenceDialogCreator).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    // A non-ack Cancel from the inviter closes the pending invite dialog.
    @Test
    public void testHandleSpecialMessageCancel() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            // when
            String message = String.format(specialMessage, false, false, "Invite", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            message = String.format(specialMessage, false, false, ACTION_CANCEL, "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());
            verify(mReceivedConferenceDialogCreator).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    // Unlike Cancel without Ack, an acknowledged Cancel leaves the invite dialog open.
    @Test
    public void testHandleSpecialMessageCancelAck() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            // when
            String message = String.format(specialMessage, false, false, "Invite", "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            message = String.format(specialMessage, false, true, ACTION_CANCEL, "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());
            verify(mReceivedConferenceDialogCreator, never()).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    // A plain Invite with full service enabled builds a dialog creator and shows it.
    @Test
    public void testHandleSpecialMessageInvite() {
        // given
        prepareConferenceDialogMock(() -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);

            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            // when
            String message = String.format(specialMessage, false, false, "Invite", mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            verify(mReceivedConferenceDialogCreator).show();
            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    // AutoAccept is true here, and there is a connected, unmuted call whose peer's IM contact has
    // the same address as the message's "From" field. Under those conditions the invite is joined
    // without a dialog, and a link containing the URL suffix is opened.
    @Test
    public void testHandleSpecialMessageInviteAutoAccept() {
        // given
        prepareConferenceDialogMock(() -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);

            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            // Strict here, unlike the lenient copies elsewhere, so this path has to check that the
            // latest EULA was accepted.
            when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
                .thenReturn(true);

            accountUtilsMockedStatic.when(() -> AccountUtils.getRegisteredProviders(OperationSetBasicTelephony.class))
                .thenReturn(List.of(mProtocolProviderService));
            when(mProtocolProviderService.getOperationSet(OperationSetBasicTelephony.class))
                .thenReturn(mOperationSetBasicTelephony);
            when(mOperationSetBasicTelephony.getActiveCalls()).thenReturn(List.of(mCall).iterator());
            CallPeer peer = generateMockPeer(true);

            doReturn(List.of(peer).iterator()).when(mCall).getCallPeers();
            when(peer.getCall()).thenReturn(mCall);
            when(peer.isMute()).thenReturn(false);
            doReturn(CallPeerState.CONNECTED).when(peer).getState();
            when(mContact.getAddress()).thenReturn("Sender@address.com");

            // when
            String message =
                String.format(specialMessage, true, false, "Invite", "https://teams.microsoft.com" + mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            deepLinkManagerMockedStatic.verify(
                () -> DeepLinkManager.openLinkInAppOrBrowser(contains(mockURL), anyBoolean()));
        });
    }

    // An Invite carrying Ack true is an acknowledgement of our own invite and goes to the
    // conference's onInviteAckReceived.
    @Test
    public void testHandleSpecialMessageInviteAck() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, true, "Invite", "mockURL");
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            verify(mConference).onInviteAckReceived(anyString());
        });
    }

    // Renaming "joinURL" produces an invite without a join link. It is treated as a legacy invite,
    // which sends the legacy education motion and builds no dialog.
    @Test
    public void testHandleLegacyInvite() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, false, "Invite", "");
            String messageWithoutJoinURL = message.replace("joinURL", "Remove");
            conferenceService.handleSpecialMessage(messageWithoutJoinURL, new Date());

            // then
            conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_LEGACY));
            Assertions.assertNull(mReceivedConferenceDialogCreator);
        });
    }

    // The same legacy invite dated 30,000 ms (30 seconds) before now sends no education motion.
    @Test
    public void testHandleExpiredLegacyInvite() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            // when
            String message = String.format(specialMessage, false, false, "Invite", "");
            String messageWithoutJoinURL = message.replace("joinURL", "Remove");
            conferenceService.handleSpecialMessage(messageWithoutJoinURL,
                new Date(System.currentTimeMillis() - 30_000L));

            // then
            conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_LEGACY), never());
            Assertions.assertNull(mReceivedConferenceDialogCreator);
        });
    }

    // With full service otherwise set up, switching SSO off turns a normal invite into the no-SSO
    // education motion, and no dialog is created.
    @Test
    public void testHandleNoSSOInvite() {
        // given
        prepareConferenceDialogMock(() -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);

            stubSpecialMessageDependencies();
            preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO)
                .thenReturn(false);

            // when
            String message = String.format(specialMessage, false, false, "Invite", mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_SSO));
            Assertions.assertNull(mReceivedConferenceDialogCreator);

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    // For a legacy invite, a missing SSO login does not lead to the no-SSO motion. The null passed
    // to format becomes the text "null", and that key is then renamed away anyway.
    @Test
    public void testHandleNoSSOForLegacyInvite() {
        // given
        prepareConferenceDialogMock(() -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);

            stubSpecialMessageDependencies();
            preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO)
                .thenReturn(false);

            // when
            String message = String.format(specialMessage, false, false, "Invite", null);
            String messageWithoutJoinURL = message.replace("joinURL", "Remove");
            conferenceService.handleSpecialMessage(messageWithoutJoinURL, new Date());

            // then
            conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_SSO), never());
            Assertions.assertNull(mReceivedConferenceDialogCreator);

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    // A later stub on the same arguments replaces the lenient one from
    // stubSpecialMessageDependencies, so the licence reads false and the no-licence motion is
    // sent.
    @Test
    public void testHandleNoLicenceInvite() {
        // given
        prepareConferenceDialogMock(() -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);

            stubSpecialMessageDependencies();
            when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false)))
                .thenReturn(false);

            // when
            String message = String.format(specialMessage, false, false, "Invite", mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            // then
            conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_LICENCE));
            Assertions.assertNull(mReceivedConferenceDialogCreator);

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    // The first dialog reports the same sender as the second invite. A new invite from that sender
    // disposes the first dialog and shows the second, which the construction callback stored in
    // the second field.
    @Test
    public void testHandleSpecialMessageInviteDoubleInvitation() {
        // given
        prepareConferenceDialogMock(() -> {
            conferenceService.createOrAdd(false);

            stubSpecialMessageDependencies();
            lenient().when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            lenient().when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            // when
            // we create dialog object with a standard invite
            String message = String.format(specialMessage, false, false, "Invite", "mockURLOne");
            String secondMessage = String.format(specialMessage, false, false, "Invite",
                "mockURLSecond");
            conferenceService.handleSpecialMessage(message, new Date());
            lenient().when(mReceivedConferenceDialogCreator.getFromAddress()).thenReturn("Sender@address.com");
            conferenceService.handleSpecialMessage(secondMessage, new Date());

            // then
            verify(mReceivedConferenceDialogCreator).dispose();
            verify(mReceivedConferenceDialogCreatorSecond).show();
        });
    }

    // The meeting details are stubbed to return "mockId" for both the id and the join meeting id,
    // and the callback has to receive "mockId".
    @Test
    public void testRequestConfId() {
        // given
        String mockId = "mockId";
        conferenceService.createOrAdd(false);
        graphAPIUtilsMockedStatic.when(() -> GraphAPIUtils.createMeetingID(any(), any()))
            .thenReturn(mMeetingDetails);
        when(mMeetingDetails.getId()).thenReturn(mockId);
        when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
        when(mJoinMeetingIdSettings.getJoinMeetingId()).thenReturn(mockId);

        // when
        conferenceService.requestConferenceId(mConferenceIdCallback);

        // then
        verify(mConferenceIdCallback).onConferenceId(mockId);
    }

    // Only the details are stubbed, so getJoinMeetingIdSettings returns null, and the request ends
    // in the conference's error dialog.
    @Test
    public void testRequestConfIdWithoutMeetingDetails() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(() -> GraphAPIUtils.createMeetingID(any(), any()))
                .thenReturn(mMeetingDetails);

            // when
            conferenceService.requestConferenceId(mConferenceIdCallback);

            // then
            verify(mConference).handleErrorDialog(anyString());
        });
    }

    // A JSON parse failure while creating the meeting id is also shown through the conference's
    // error dialog.
    @Test
    public void testRequestConfIdJSONException() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(() -> GraphAPIUtils.createMeetingID(any(), any()))
                .thenThrow(new JsonSyntaxException(""));

            // when
            conferenceService.requestConferenceId(mConferenceIdCallback);

            // then
            verify(mConference).handleErrorDialog(anyString());
        });
    }

    // An IOException takes a different route, to handleIdError instead of the error dialog.
    @Test
    public void testRequestConfIdIOException() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(() -> GraphAPIUtils.createMeetingID(any(), any()))
                .thenThrow(new IOException(""));

            // when
            conferenceService.requestConferenceId(mConferenceIdCallback);

            // then
            verify(mConference).handleIdError(anyString());
        });
    }

    // Timer construction is intercepted around the conference helper, so the retry timer the
    // service creates is a mock. One authentication failure schedules a retry, and running that
    // task asks the conference to request its id again instead of reporting an error.
    @Test
    public void testRequestConfIdAuthenticationException() {
        // given
        prepareRequestIDTimerMock(() -> {
            prepareConferenceMock(null, () -> {
                conferenceService.createOrAdd(false);

                // when
                requestMeetingIDWithTimerExecution();

                // then
                verify(mConference, never()).handleIdError(anyString());
                verify(mConference).requestId();
            });
        });
    }

    // Four authentication failures in a row, each followed by running the scheduled task, have to
    // end in handleIdError.
    @Test
    public void testRequestConfIdMultipleAuthenticationException() {
        // given
        prepareRequestIDTimerMock(() -> {
            prepareConferenceMock(null, () -> {
                conferenceService.createOrAdd(false);

                // when
                requestMeetingIDWithTimerExecution();
                requestMeetingIDWithTimerExecution();
                requestMeetingIDWithTimerExecution();
                requestMeetingIDWithTimerExecution();

                // then
                verify(mConference).handleIdError(anyString());
            });
        });
    }

    // Re-stubs createMeetingID to throw AuthenticationException, then makes the request. It checks
    // that exactly one schedule call reached the Timer that mTimer currently refers to, and runs
    // the captured task on this thread so the retry happens without a real delay.
    private void requestMeetingIDWithTimerExecution() {
        graphAPIUtilsMockedStatic.when(() -> GraphAPIUtils.createMeetingID(any(), any()))
            .thenThrow(new AuthenticationException(""));
        conferenceService.requestConferenceId(mConferenceIdCallback);
        verify(mTimer).schedule(runnableCaptor.capture(), anyLong());
        TimerTask task = runnableCaptor.getValue();
        task.run();
    }

    // Once first-time use is confirmed, the scheduler opens a link containing "meeting".
    @Test
    public void testOpenScheduler() {
        // given
        when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
            .thenReturn(true);

        // when
        conferenceService.showScheduler();

        // then
        deepLinkManagerMockedStatic
            .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("meeting"), anyBoolean()));
    }

    // Opening a chat with a contact opens a link containing "chat".
    @Test
    public void testOpenChat() {
        // given
        when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
            .thenReturn(true);

        // when
        conferenceService.openChat("mock@address.com");

        // then
        deepLinkManagerMockedStatic
            .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("chat"), anyBoolean()));
    }

    // Scheduled conferences open a link containing "calendar".
    @Test
    public void testShowScheduled() {
        // given
        when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
            .thenReturn(true);

        // when
        conferenceService.showScheduledConferences();

        // then
        deepLinkManagerMockedStatic
            .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("calendar"), anyBoolean()));
    }

    // Starting a conference reads the current meeting's passcode and opens a link containing
    // "meet".
    @Test
    public void testStartConference() {
        // given
        prepareConferenceMock(null, () -> {
            when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
                .thenReturn(true);
            graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails)
                .thenReturn(mMeetingDetails);
            when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
            when(mJoinMeetingIdSettings.getPasscode()).thenReturn("mock");

            // when
            conferenceService.startConference("confId");

            // then
            deepLinkManagerMockedStatic
                .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("meet"), anyBoolean()));
        });
    }

    // Accepting an invite with a call conference has to change that conference's call state and
    // open a link containing the URL suffix.
    @Test
    public void testAcceptConferenceInvite() {
        // given
        String urlSufix = "mock";
        when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false)))
            .thenReturn(true);

        // when
        conferenceService.acceptConferenceInvite("https://teams.microsoft.com" + urlSufix, "Sender@address.com", null,
            mCallConference);

        // then
        verify(mCallConference).setCallState(any());
        deepLinkManagerMockedStatic
            .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains(urlSufix), anyBoolean()));
    }

    // Rejecting an invite puts the call conference back to the DEFAULT state.
    @Test
    public void testRejectConferenceInvite() {
        // given
        String urlSufix = "mock";

        // when
        conferenceService.rejectConferenceInvite("https://teams.microsoft.com" + urlSufix, "Sender@address.com",
            mCallConference, true);

        // then
        verify(mCallConference).setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
    }

    // The short URL is assembled from the host, "/meet/", the conference id and "?p=" with the
    // passcode. With id "confId" and passcode "mock" this gives the expected string shown below.
    @Test
    public void testGetJoinConferenceShortURL() {
        // given
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails)
                .thenReturn(mMeetingDetails);
            when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
            when(mJoinMeetingIdSettings.getPasscode()).thenReturn("mock");
            when(mConference.getConfId()).thenReturn("confId");
            String mockURL = "https://teams.microsoft.com/meet/confId?p=mock";

            // then
            Assertions.assertEquals(mockURL, conferenceService.getJoinConferenceShortUrl());
        });
    }

    // Without a conference there is no join URL.
    @Test
    public void testGetJoinConferenceURLNull() {
        // then
        Assertions.assertNull(conferenceService.getJoinConferenceUrl());
    }

    // The join URL comes unchanged from the current meeting details.
    @Test
    public void testGetJoinConferenceURL() {
        // given
        prepareConferenceMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails)
                .thenReturn(mMeetingDetails);
            when(mMeetingDetails.getJoinUrl()).thenReturn(mockURL);

            // then
            Assertions.assertEquals(mockURL, conferenceService.getJoinConferenceUrl());
        });
    }

    // A hidden message to a chat room needs the room provider's special-messaging operation set.
    // When it is present, the room's sendMessage is called with null and false.
    @Test
    public void testSendHiddenMessageChatRoom() throws OperationFailedException {
        // when
        when(mChatRoom.getParentProvider()).thenReturn(mProtocolProviderService);
        when(mProtocolProviderService.getOperationSet(OperationSetSpecialMessaging.class))
            .thenReturn(mOperationSetSpecialMessaging);
        conferenceService.sendHiddenMessage(mChatRoom, mJSONObject);

        // then
        verify(mChatRoom).sendMessage(null, false);
    }

    // With getOperationSet unstubbed it returns null, and nothing is sent to the room.
    @Test
    public void testSendHiddenMessageChatRoomNoOperationSet() throws OperationFailedException {
        // when
        when(mChatRoom.getParentProvider()).thenReturn(mProtocolProviderService);
        conferenceService.sendHiddenMessage(mChatRoom, mJSONObject);

        // then
        verify(mChatRoom, never()).sendMessage(null, false);
    }

    // An Accept arriving through a chat room with no date results in a hidden message being sent
    // back to that same room.
    @Test
    public void testHandleChatRoomMessage() throws OperationFailedException {
        // given
        stubSpecialMessageDependencies();
        String message = String.format(specialMessage, false, false, "Accept", "https://teams.microsoft.com");

        // when
        when(mChatRoom.getParentProvider()).thenReturn(mProtocolProviderService);
        when(mProtocolProviderService.getOperationSet(OperationSetSpecialMessaging.class))
            .thenReturn(mOperationSetSpecialMessaging);
        conferenceService.handleSpecialMessage(message, null, mChatRoom);

        // then
        verify(mChatRoom).sendMessage(null, false);
    }

    // Sets the conditions most special-message tests need: our IM account address equals the
    // template's "To" value, and the three full-service conditions all read true. Most stubs are
    // lenient because only some message paths read them.
    private void stubSpecialMessageDependencies() {
        String address = "receiver@address.com";
        accountUtilsMockedStatic.when(AccountUtils::getImAccount)
            .thenReturn(mAccountID);
        lenient().when(mAccountID.getAccountAddress()).thenReturn(address);
        lenient().when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false)))
            .thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO)
            .thenReturn(true);
        lenient().when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false)))
            .thenReturn(true);
    }

    /**
     * Helper method to prepare a mock peer with a mock contact.
     */
    private CallPeer generateMockPeer(boolean isOnline) {
        // Only the IM contact depends on isOnline. Presence and isImCapable stay unstubbed, so
        // they read null and false.
        CallPeer peer = mock(CallPeer.class);
        MetaContact contact = mock(MetaContact.class);
        if (isOnline) {
            lenient().when(contact.getIMContact()).thenReturn(mContact);
        }
        lenient().when(peer.getMetaContact()).thenReturn(contact);
        return peer;
    }

    /**
     * Helper method to avoid code duplication and instantly have the mock Conference available.
     */
    private void prepareConferenceMock(ConferenceMocker mocker, ConferenceVerifier verifier) {
        // While this scope is open, every new Conference is a mock. The optional mocker stubs it
        // before it is stored in mConference, and the verifier has to run inside the scope,
        // because a Conference constructed after close is a real object.
        try (MockedConstruction<Conference> conferenceMockedConstruction =
                 mockConstruction(Conference.class, (mock, context) -> {
                     if (mocker != null) {
                         mocker.stub(mock);
                     }
                     mConference = mock;
                 })) {
            if (verifier != null) {
                verifier.verify();
            }
        }
    }

    /**
     * Helper method to avoid code duplication and prepare mock dialog.
     */
    private void prepareConferenceDialogMock(ConferenceVerifier verifier) {
        // Dialog creators built in this scope are stored in order: the first into
        // mReceivedConferenceDialogCreator and any later one into the second field, each later one
        // replacing the one before.
        try (MockedConstruction<ReceivedConferenceDialogCreator> dialogCreatorMockedConstruction =
                 mockConstruction(ReceivedConferenceDialogCreator.class, (mock, contex) -> {
                     if (mReceivedConferenceDialogCreator == null) {
                         mReceivedConferenceDialogCreator = mock;
                     } else {
                         mReceivedConferenceDialogCreatorSecond = mock;
                     }
                 })) {
            if (verifier != null) {
                verifier.verify();
            }
        }
    }

    /**
     * Helper method to avoid code duplication and prepare mocked {@link Timer}.
     */
    private void prepareRequestIDTimerMock(ConferenceVerifier verifier) {
        // Unlike the other helpers, this one calls the verifier without a null check, so every
        // caller has to pass one.
        try (MockedConstruction<Timer> mockedConstruction =
                 mockConstruction(Timer.class, (mock, context) -> mTimer = mock)) {
            verifier.verify();
        }
    }

    /**
     * Functional interface for mocking the conference in various ways.
     */
    interface ConferenceMocker {
        /**
         * Applied to each intercepted Conference before it is stored, for stubbing only.
         */
        void stub(Conference conference);
    }

    /**
     * Functional interface for verifying the conference in various ways.
     */
    interface ConferenceVerifier {
        /**
         * Takes no arguments and declares no checked exceptions, so a test body passed as this
         * lambda has to work with the fields and static mocks directly.
         */
        void verify();
    }
}
