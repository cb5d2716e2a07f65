/*
 * Checks ConferenceServiceImpl by calling its public methods while every collaborator is a Mockito
 * mock. Service lookups go through activator static mocks that are built from a ServiceMap.
 * Utility classes are mocked statically, and new Conference, ReceivedConferenceDialogCreator,
 * Timer and ErrorDialog objects are replaced by construction mocks inside helper try blocks. Each
 * test stubs configuration flags or static results, drives the service, then verifies calls on the
 * captured mocks or asserts return values. Every static mock opened in setup must be closed in
 * after, because Mockito allows only one active static mock per class on a thread.
 */
package net.java.dalvinix.communicator.plugin.conference;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;

@RunWith(MockitoJUnitRunner.class)
public class TestConferenceServiceImpl
{
    /**
     * Holds the service mocks registered in setup; the Prepare helpers receive this map when they
     * build static mocks of the activators.
     */
    private final ServiceMap serviceMap = new ServiceMap();
    /**
     * Built anew at the end of setup for each test; tests observe it mostly through calls recorded
     * on mocks.
     */
    private ConferenceServiceImpl conferenceService;
    /**
     * Captures the callback passed to Conference.showContactSelectDialog so a test can invoke it
     * by hand and follow where the service routes the chosen contacts.
     */
    @Captor
    ArgumentCaptor<UIService.ContactSelectorCallback> selectorCaptor;
    /**
     * Captures the task handed to the mocked Timer.schedule so a delayed retry can be run at once
     * on the test thread.
     */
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
    /**
     * Starts as the runner's mock but is replaced in prepareConferenceMock by whichever Conference
     * the service constructs; tests that never trigger a construction verify against the runner's
     * instance.
     */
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
    /**
     * Opaque payload for the hidden-message tests; its content is never inspected by any assertion
     * here.
     */
    @Mock
    JSONObject mJSONObject;
    @Mock
    ConferenceService.ConferenceRingingStateListener mConferenceRingingStateListener;
    @Mock
    ConferenceService.ConferenceFailureListener mConferenceFailureListener;
    @Mock
    ResourceManagementService  mResourceManagementService;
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
    /**
     * The single active call returned by the mocked telephony operation set in the browser and
     * auto-accept tests.
     */
    @Mock
    Call mCall;
    @Mock
    OperationSetBasicTelephony mOperationSetBasicTelephony;
    @Mock
    ChatRoom mChatRoom;
    /**
     * Replaced by prepareRequestIDTimerMock with the Timer the service constructs, so schedule
     * calls can be verified on the instance actually used.
     */
    @Mock
    Timer mTimer;


    /**
     * First dialog creator constructed inside prepareConferenceDialogMock; several tests assert it
     * stays null to prove no invite dialog was built.
     */
    ReceivedConferenceDialogCreator mReceivedConferenceDialogCreator;
    /**
     * Receives every dialog creator constructed after the first, so in the double-invitation test
     * it is the one expected to be shown.
     */
    ReceivedConferenceDialogCreator mReceivedConferenceDialogCreatorSecond;
    /**
     * Created by hand in setup rather than by the runner, then passed as the existing call
     * conference in uplift, accept and reject tests.
     */
    CallConference mCallConference;
    /**
     * Set by the ErrorDialog construction mocks; stays null when the service hands the error to
     * the Conference instead of building a dialog.
     */
    ErrorDialog errorDialog;

    /**
     * Static mocks opened in setup; each must be closed in after, or the next mockStatic for the
     * same class on this thread fails.
     */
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


    /**
     * Configuration keys copied as literal strings. eq() matchers only hit when these equal
     * exactly what the service passes, so a key renamed in the service needs the same change here
     * or the stub silently stops matching.
     */
    private static final String IS_LICENCE_PROVISIONED = "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";
    private static final String SHOW_CONFERENCE_APP_DOWNLOAD = "net.java.dalvinix.communicator.plugin.conference.SHOW_CONFERENCE_APP_DOWNLOAD";
    private static final String FIRST_TIME_USE_CONFIRMED = "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_USE_CONFIRMED";
    private static final String CONFERENCING_ENABLED = "provisioning.cos.CONFERENCING_ENABLED";
    private static final String PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE = "net.java.dalvinix.communicator.plugin.conference.PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE";
    private static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    private static final String COS_ALLOWS_MAX_UC = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";
    /**
     * JSON field names and the action value read back from the invitation and cancel objects built
     * by the service.
     */
    private static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    private static final String JSON_PARAM_CALL_UPLIFT = "CallUplift";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String ACTION_CANCEL = "Cancel";

    /**
     * Template for an incoming special message. String.format fills, in order, AutoAccept (%b),
     * Ack (%b), Action (%s) and the payload joinURL (%s). For example, format(specialMessage,
     * false, true, "Accept", url) gives an acknowledged Accept with AutoAccept false. Tests drop a
     * field by renaming its key with String.replace, and a null %s argument is written as the text
     * null.
     */
    private String specialMessage = "{\"From\":\"Sender@address.com\"," +
            "\"To\":\"receiver@address.com\"," +
            "\"AutoAccept\":%b," +
            "\"Ack\":%b," +
            "\"Action\":\"%s\"," +
            "\"Payload\":{" +
            "\"joinURL\":\"%s\"" +
            "}}";

    /**
     * Registers the service mocks, opens the activator static mocks through the Prepare helpers,
     * routes user() and global() configuration to their own mocks, then opens the utility static
     * mocks. The service is built last so that any static lookup its constructor makes already
     * meets the mocks.
     */
    @Before
    public void setup()
    {
        serviceMap.put(mMetaContactListService);
        serviceMap.put(mClassOfServiceService);
        serviceMap.put(mConfigurationService);
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mWISPAService);
        serviceMap.put(mInsightsService);

        // Each helper returns a MockedStatic that after closes; the four must be opened after the
        // map is filled so they see every registered mock.
        conferenceActivatorMockedStatic = PrepareConferenceActivator.prepareMocks(serviceMap);
        protocolProviderActivatorMockedStatic = PrepareProtocolProviderActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic = PrepareDesktopUtilActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);

        mCallConference = Mockito.mock(CallConference.class);

        // All configuration reads in these tests go through mUserConfig or mGlobalConfig;
        // unstubbed getBoolean calls on them return false, which several tests rely on as the off
        // state.
        Mockito.when(mConfigurationService.user()).thenReturn(mUserConfig);
        Mockito.when(mConfigurationService.global()).thenReturn(mGlobalConfig);

        // From here every static method of these classes returns Mockito defaults unless a test
        // stubs it. For example, PreLoginUtils.isLoggedInViaSSO returns false and
        // AccountUtils.getImAccount returns null.
        graphAPIUtilsMockedStatic = Mockito.mockStatic(GraphAPIUtils.class);
        deepLinkManagerMockedStatic = Mockito.mockStatic(DeepLinkManager.class);
        conferenceEducationManagerMockedStatic = Mockito.mockStatic(ConferenceEducationManager.class);
        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);
        windowUtilsMockedStatic = Mockito.mockStatic(WindowUtils.class);
        preLoginUtilsMockedStatic = Mockito.mockStatic(PreLoginUtils.class);
        accountUtilsMockedStatic = Mockito.mockStatic(AccountUtils.class);

        conferenceService = new ConferenceServiceImpl();
    }

    /**
     * Closes every static mock opened in setup; leaving one open keeps it registered on the thread
     * and breaks the next test's mockStatic of that class. Then clears the references captured by
     * the construction mocks.
     */
    @After
    public void after()
    {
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
        mReceivedConferenceDialogCreatorSecond = null;
        mReceivedConferenceDialogCreator = null;
        errorDialog = null;
    }

    /**
     * Starting the service is expected to request the class of service once, with any callback
     * argument.
     */
    @Test
    public void testStartService()
    {
        conferenceService.start();

        Mockito.verify(mClassOfServiceService).getClassOfService(ArgumentMatchers.any());
    }

    /**
     * Stopping the service is expected to unregister its class-of-service callback.
     */
    @Test
    public void testStopService()
    {
        conferenceService.stop();

        Mockito.verify(mClassOfServiceService).unregisterCallback(ArgumentMatchers.any());
    }

    /**
     * With the licence flag stored as provisioned and the licence fetch returning PROVISIONED, a
     * received class of service (null here) must ask the education manager to maybe show the
     * end-user popup with true.
     */
    @Test
    public void testOnCOSReceived()
    {
        Mockito.when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false))).thenReturn(true);
        graphAPIUtilsMockedStatic.when(GraphAPIUtils::fetchLicenceStatus).thenReturn(GraphAPILicenceStatus.PROVISIONED);

        conferenceService.onCosReceived(null);

        conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.maybeShowEndUserEducationPopup(true));
    }

    /**
     * A fresh service has no conference, so it reports not ringing.
     */
    @Test
    public void testIsRingingFalse()
    {
        Assert.assertFalse(conferenceService.isRinging());
    }

    /**
     * createOrAdd runs inside the verifier so the Conference it builds is the mock stubbed to
     * ring; the service must report that conference's ringing state.
     */
    @Test
    public void testIsRingingTrue()
    {
        prepareConferenceMock(conf -> Mockito.when(conf.isRinging()).thenReturn(true),
                () -> {
                    conferenceService.createOrAdd(false);

                    Assert.assertTrue(conferenceService.isRinging());
                });
    }

    @Test
    public void testGetConfIDEmpty()
    {
        // With no conference the id is the empty string, not null.
        Assert.assertEquals("", conferenceService.getConfId());
    }

    /**
     * The id is read from the conference created by createOrAdd, here stubbed to return "confId".
     */
    @Test
    public void testGetConfID()
    {
        String confId = "confId";
        prepareConferenceMock(conf -> Mockito.when(conf.getConfId()).thenReturn(confId),
                () -> {
                    conferenceService.createOrAdd(false);

                    Assert.assertEquals(confId, conferenceService.getConfId());
                });
    }

    @Test
    public void testIsConferenceCreated()
    {
        // A fresh service reports that no conference has been created.
        Assert.assertFalse(conferenceService.isConferenceCreated());
    }

    @Test
    public void testIsLegacy()
    {
        // A fresh service does not report the legacy implementation.
        Assert.assertFalse(conferenceService.isLegacyImplementation());
    }

    /**
     * Downloading the conference app is expected to be handed to DeepLinkManager.
     */
    @Test
    public void testDownload()
    {
        conferenceService.downloadConferenceApp();

        deepLinkManagerMockedStatic.verify(DeepLinkManager::downloadConferenceApp);
    }

    /**
     * showScheduler runs first with first-time use not confirmed. Across the two calls exactly two
     * education motions must be sent, and the opt-out must be stored as
     * SHOW_CONFERENCE_APP_DOWNLOAD false in user config.
     */
    @Test
    public void testConfirmDontShowAgain()
    {
        conferenceService.showScheduler();

        conferenceService.confirmDontShowConfAppDownload();

        Mockito.verify(mUserConfig).setProperty(eq(SHOW_CONFERENCE_APP_DOWNLOAD), eq(false));
        conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(any()), times(2));
    }

    /**
     * Builds one registered telephony provider with one active call holding one online peer.
     * thenReturn hands back the same iterator on every call, so a second walk over the active
     * calls or peers would find it already exhausted. After startCall to the sender address,
     * useInBrowser must put that peer on hold and open a link with the second argument true.
     */
    @Test
    public void testUseInBrowser() throws OperationFailedException
    {
        accountUtilsMockedStatic
                .when(() -> AccountUtils.getRegisteredProviders(OperationSetBasicTelephony.class))
                .thenReturn(List.of(mProtocolProviderService));
        Mockito.when(mProtocolProviderService.getOperationSet(OperationSetBasicTelephony.class))
                .thenReturn(mOperationSetBasicTelephony);
        Mockito.when(mOperationSetBasicTelephony.getActiveCalls()).thenReturn(List.of(mCall).iterator());
        CallPeer peer = generateMockPeer(true);
        Mockito.doReturn(List.of(peer).iterator()).when(mCall).getCallPeers();
        Mockito.when(peer.getCall()).thenReturn(mCall);
        Mockito.when(mCall.getConference()).thenReturn(mCallConference);
        Mockito.when(mCall.getProtocolProvider()).thenReturn(mProtocolProviderService);
        deepLinkManagerMockedStatic
                .when(() -> DeepLinkManager.openLinkInAppOrBrowser(anyString(), eq(true)))
                .thenReturn(true);

        conferenceService.startCall("Sender@address.com");
        conferenceService.useInBrowser();

        Mockito.verify(mOperationSetBasicTelephony).putOnHold(peer);
        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager.openLinkInAppOrBrowser(anyString(), eq(true)));
    }

    /**
     * With showScheduler run first, confirming first-time use must store FIRST_TIME_USE_CONFIRMED
     * as true and the two calls together must send two education motions.
     */
    @Test
    public void testConfirmFirstTimeUse()
    {
        conferenceService.showScheduler();

        conferenceService.confirmFirstTimeUseEducation();

        Mockito.verify(mUserConfig).setProperty(eq(FIRST_TIME_USE_CONFIRMED), eq(true));
        conferenceEducationManagerMockedStatic
                .verify(() -> ConferenceEducationManager.sendEducationMotion(any()), times(2));
    }

    /**
     * createOrAdd with no contacts and an existing call conference must forward both to
     * inviteParticipants on the new Conference, with true as the last argument.
     */
    @Test
    public void testCreateOrAdd()
    {
        prepareConferenceMock(null,
                () -> {
                    conferenceService.createOrAdd(null, mCallConference);

                    Mockito.verify(mConference).inviteParticipants(null, mCallConference, true);
                });
    }

    /**
     * The single peer is offline (no IM contact), so uplifting without the immediate flag must
     * open the contact selector with true. Invoking the captured callback with null contacts must
     * then reach handleContactsReceived with false.
     */
    @Test
    public void testCreateOrAddUplift()
    {
        prepareConferenceMock(null, () -> {
            List<CallPeer> callPeerList = new ArrayList<>();
            callPeerList.add(generateMockPeer(false));
            Mockito.when(mCallConference.getCallPeers()).thenReturn(callPeerList);

            conferenceService.createOrAdd(mCallConference, false);

            Mockito.verify(mConference).showContactSelectDialog(ArgumentMatchers.any(),
                    selectorCaptor.capture(),
                    eq(true));
            // The callback is called by hand because the mocked Conference never calls it.
            UIService.ContactSelectorCallback callback = selectorCaptor.getValue();
            callback.onContactsReceived(null);
            Mockito.verify(mConference)
                    .handleContactsReceived(ArgumentMatchers.any(), ArgumentMatchers.any(), eq(false));
        });
    }

    /**
     * With an online peer and the immediate flag true, the call conference must go straight to
     * inviteParticipants, with no selector step.
     */
    @Test
    public void testCreateOrAddUpliftImmediately()
    {
        prepareConferenceMock(null, () -> {
            List<CallPeer> callPeerList = new ArrayList<>();
            callPeerList.add(generateMockPeer(true));
            Mockito.when(mCallConference.getCallPeers()).thenReturn(callPeerList);

            conferenceService.createOrAdd(mCallConference, true);

            Mockito.verify(mConference).inviteParticipants(ArgumentMatchers.any(), eq(mCallConference), eq(true));
        });
    }

    @Test
    public void testCanContactBeUpliftedFalse()
    {
        // A bare MetaContact mock reports not IM capable, so the contact cannot be uplifted.
        Assert.assertFalse(conferenceService.canContactBeUplifted(mMetaContact));
    }

    @Test
    public void testCanContactBeUpliftedTrue()
    {
        // Stubs each link the check walks: the contact is IM capable, has an IM contact, that
        // contact has a presence status, and that status is online.
        Mockito.when(mMetaContact.isImCapable()).thenReturn(true);
        Mockito.when(mMetaContact.getIMContact()).thenReturn(mContact);
        Mockito.when(mContact.getPresenceStatus()).thenReturn(mPresenceStatus);
        Mockito.when(mPresenceStatus.isOnline()).thenReturn(true);

        Assert.assertTrue(conferenceService.canContactBeUplifted(mMetaContact));
    }

    /**
     * The IM provider's account unique ID "mock" and the target "mock" locate the meta contact,
     * whose IM contact's provider supplies both messaging operation sets. The message must go to
     * that contact's base resource with the final flag false; its body is matched with any().
     */
    @Test
    public void testSendHiddenMessage()
    {
        accountUtilsMockedStatic.when(AccountUtils::getImProvider).thenReturn(mProtocolProviderService);
        Mockito.when(mProtocolProviderService.getAccountID()).thenReturn(mAccountID);
        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("mock");
        Mockito.when(mMetaContactListService.findMetaContactByContact("mock", "mock")).thenReturn(mMetaContact);
        Mockito.when(mMetaContact.getIMContact()).thenReturn(mContact);
        Mockito.when(mContact.getProtocolProvider()).thenReturn(mProtocolProviderService);
        Mockito.when(mProtocolProviderService.getOperationSet(OperationSetBasicInstantMessaging.class))
                .thenReturn(mOperationSetBasicInstantMessaging);
        Mockito.when(mProtocolProviderService.getOperationSet(OperationSetSpecialMessaging.class))
                .thenReturn(mOperationSetSpecialMessaging);

        conferenceService.sendHiddenMessage("mock", mJSONObject);

        Mockito.verify(mOperationSetBasicInstantMessaging).sendInstantMessage(
                eq(mContact),
                eq(ContactResource.BASE_RESOURCE),
                ArgumentMatchers.any(),
                eq(false));
    }

    @Test
    public void testSetNewConfId()
    {
        // A non-null id set directly is returned as is by getConfId.
        String confId = "confId";

        conferenceService.setConfId(confId);

        Assert.assertEquals(confId, conferenceService.getConfId());
    }

    /**
     * Setting null after a real id must leave the earlier id in place rather than clear it.
     */
    @Test
    public void testSetNewConfIdNull()
    {
        String confId = "confId";
        conferenceService.setConfId(confId);

        conferenceService.setConfId(null);

        Assert.assertEquals(confId, conferenceService.getConfId());
    }

    /**
     * The conference is built inside the construction mock; after that block closes, mConference
     * still refers to it. Setting a new id must then cancel the existing conference with false.
     */
    @Test
    public void testChangeConfId()
    {
        String confId = "confId";
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
        });

        conferenceService.setConfId(confId);

        Mockito.verify(mConference).cancel(false);
    }

    /**
     * The listener is notified while registered and not after removal, so times(1) covers both
     * notify calls together.
     */
    @Test
    public void testRingingListeners()
    {
        conferenceService.addConferenceRingingStateListener(mConferenceRingingStateListener);
        conferenceService.notifyListenersRingingStateChanged();

        conferenceService.removeConferenceRingingStateListener(mConferenceRingingStateListener);
        conferenceService.notifyListenersRingingStateChanged();

        Mockito.verify(mConferenceRingingStateListener, times(1)).onRingingStateChanged();
    }

    /**
     * An invite rejection must reach only onInviteRejection, never onInviteFailure, and stop once
     * the listener is removed.
     */
    @Test
    public void testRejectListeners()
    {
        String userMock = "userMock";
        conferenceService.addConferenceFailureListener(mConferenceFailureListener);
        conferenceService.notifyListenersOfInviteRejection(userMock);

        conferenceService.removeConferenceFailureListener(mConferenceFailureListener);
        conferenceService.notifyListenersOfInviteRejection(userMock);

        Mockito.verify(mConferenceFailureListener, times(1)).onInviteRejection(userMock);
        Mockito.verify(mConferenceFailureListener, times(0)).onInviteFailure(userMock);
    }

    /**
     * The converse of the rejection test: a failure reaches only onInviteFailure, once.
     */
    @Test
    public void testFailureListeners()
    {
        String userMock = "userMock";
        conferenceService.addConferenceFailureListener(mConferenceFailureListener);
        conferenceService.notifyListenersOfInviteFailure(userMock);

        conferenceService.removeConferenceFailureListener(mConferenceFailureListener);
        conferenceService.notifyListenersOfInviteFailure(userMock);

        Mockito.verify(mConferenceFailureListener, times(0)).onInviteRejection(userMock);
        Mockito.verify(mConferenceFailureListener, times(1)).onInviteFailure(userMock);
    }

    /**
     * cancelMeeting must cancel the conference with true, unlike the false used when the id
     * changes.
     */
    @Test
    public void testCancelMeeting()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);

            conferenceService.cancelMeeting();

            Mockito.verify(mConference).cancel(true);
        });
    }

    /**
     * Our address is the account address of the IM account returned by AccountUtils.
     */
    @Test
    public void testGetOurAddress()
    {
        String address = "address";
        accountUtilsMockedStatic.when(AccountUtils::getImAccount).thenReturn(mAccountID);
        Mockito.when(mAccountID.getAccountAddress()).thenReturn(address);

        Assert.assertEquals(address, conferenceService.getOurAddress());
    }

    /**
     * With a conference present, handling an error must stop its ringing and pass the message to
     * it. Because the conference handles it, no ErrorDialog is constructed and errorDialog stays
     * null.
     */
    @Test
    public void testHandleErrorDialogThroughConference(){
        prepareConferenceMock(null, () ->
                    {
                        try (MockedConstruction<ErrorDialog> mockedConstruction =
                                     Mockito.mockConstruction(
                                             ErrorDialog.class,
                                             (dialog, context) -> {
                                                 errorDialog = (ErrorDialog) dialog;
                                             })
                        ) {
                            conferenceService.createOrAdd(false);
                            conferenceService.handleErrorDialog("message");
                            Assert.assertNull(errorDialog);
                            Mockito.verify(mConference).setIsRinging(false);
                            Mockito.verify(mConference).handleErrorDialog(anyString());
                        }
                    }
                );
    }
    /**
     * createOrAdd is not called, so no Conference exists and the service must build its own
     * ErrorDialog, captured here. The never() checks run against the runner's Conference mock.
     */
    @Test
    public void testHandleErrorDialog()
    {
        prepareConferenceMock(null, () ->
        {
            try (MockedConstruction<ErrorDialog> mockedConstruction =
                         Mockito.mockConstruction(
                                 ErrorDialog.class,
                                 (dialog, context) ->
                                 {
                                     errorDialog = (ErrorDialog) dialog;
                                 })
            ) {
                conferenceService.handleErrorDialog("message");
                Assert.assertNotNull(errorDialog);
                Mockito.verify(mConference, Mockito.never()).handleErrorDialog(anyString());
                Mockito.verify(mConference, Mockito.never()).setIsRinging(false);
            }
        });
    }
    /**
     * getImAccount is unstubbed and the static mock returns null, so the address is null.
     */
    @Test
    public void testGetOurAddressNull()
    {
        Assert.assertNull(conferenceService.getOurAddress());
    }

    /**
     * With conferencing disabled in the class of service, full service is off and the
     * legacy-conference flag for secret messages is stored as true.
     */
    @Test
    public void testFullServiceDisabledInCOS()
    {
        Mockito.when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false))).thenReturn(false);

        Assert.assertFalse(conferenceService.isFullServiceEnabled());
        Mockito.verify(mUserConfig)
                .setProperty(
                        PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE,
                        true);
    }

    /**
     * Conferencing is enabled but isLoggedInViaSSO keeps its static-mock default of false, so full
     * service is still off.
     */
    @Test
    public void testFullServiceDisabledDueToStandardLogin()
    {
        Mockito.when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false))).thenReturn(true);

        Assert.assertFalse(conferenceService.isFullServiceEnabled());
        Mockito.verify(mUserConfig)
                .setProperty(
                        PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE,
                        true);
    }

    /**
     * SSO login is stubbed, but the licence flag is unstubbed and reads false, so full service
     * stays off.
     */
    @Test
    public void testFullServiceDisabledDueToNonProvisionedLicence()
    {
        Mockito.when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false))).thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        Assert.assertFalse(conferenceService.isFullServiceEnabled());
        Mockito.verify(mUserConfig)
                .setProperty(
                        PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE,
                        true);
    }

    /**
     * All three conditions hold, so full service is on and the legacy flag is stored as false.
     * stubSpecialMessageDependencies sets the same three stubs.
     */
    @Test
    public void testFullServiceEnabled()
    {
        Mockito.when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false))).thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        Mockito.when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false))).thenReturn(true);

        Assert.assertTrue(conferenceService.isFullServiceEnabled());
        Mockito.verify(mUserConfig)
                .setProperty(
                        PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE,
                        false);
    }

    @Test
    public void testIsJoinEnabled()
    {
        // Join is reported as enabled with every flag left at its default.
        Assert.assertTrue(conferenceService.isJoinEnabled());
    }

    /**
     * The first call runs before first-time use is confirmed and the next two after. Nothing is
     * verified, so the test fails only if a call throws.
     */
    @Test
    public void testStartCallMoreTimesOnFirstLogin()
    {
        String email = "mock@mock.com";

        conferenceService.startCall(email);

        Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);

        conferenceService.startCall(email);
        conferenceService.startCall(email);
    }

    /**
     * Worked example: the recognised host prefix followed by "mockURL" must lead to
     * openLinkInAppOrBrowser("mockURL", false), so only the part after the prefix is passed on.
     */
    @Test
    public void testJoinConference()
    {
        String urlSufix = "mockURL";
        Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);

        conferenceService.joinConference("https://teams.microsoft.com" + urlSufix, "", null, null);

        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager.openLinkInAppOrBrowser(urlSufix, false));
    }

    /**
     * A URL without the recognised prefix must never be opened.
     */
    @Test
    public void testJoinConferenceInvalidURL()
    {
        String mockURL = "mockURL";

        conferenceService.joinConference(mockURL, "", null, null);

        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager.openLinkInAppOrBrowser(mockURL, false), Mockito.never());
    }

    @Test
    public void testCreateInvitationNoConference()
    {
        // With no conference there is nothing to invite into, so no invitation object is built.
        Assert.assertNull(conferenceService.createParticipantInvitation("mock@address.com", true, false));
    }

    /**
     * With a ringing conference, the invitation must carry AutoAccept true and CallUplift false,
     * matching the true and false passed in.
     */
    @Test
    public void testCreateInvitation()
    {
        prepareConferenceMock(conf -> Mockito.when(conf.isRinging()).thenReturn(true),
                () -> {
                    conferenceService.createOrAdd(false);

                    JSONObject invite = conferenceService.createParticipantInvitation("mock@address.com", true, false);

                    Assert.assertTrue((boolean) invite.get(JSON_PARAM_AUTO_ACCEPT));
                    Assert.assertFalse((boolean) invite.get(JSON_PARAM_CALL_UPLIFT));
                });
    }

    @Test
    public void testCreateCancelMessageNoConference()
    {
        // Without a conference no cancel message is built.
        Assert.assertNull(conferenceService.createCancelMessage("mock@address.com"));
    }

    /**
     * With a ringing conference the cancel message must carry the Cancel action.
     */
    @Test
    public void testCreateCancelMessage()
    {
        prepareConferenceMock(conf -> Mockito.when(conf.isRinging()).thenReturn(true),
                () -> {
                    conferenceService.createOrAdd(false);

                    JSONObject message = conferenceService.createCancelMessage("mock@address.com");

                    Assert.assertEquals(ACTION_CANCEL, message.get(JSON_PARAM_ACTION));
                });
    }

    /**
     * An unacknowledged Accept from the sender must reach the conference's onAcceptReceived.
     */
    @Test
    public void testHandleSpecialMessageAccept()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Accept",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mConference).onAcceptReceived(anyString());
        });
    }

    /**
     * An Invite, with max UC allowed by the class of service and the EULA accepted, builds the
     * first dialog creator. An acknowledged Accept must then dispose it. The final
     * acceptConferenceInvite call is not checked.
     */
    @Test
    public void testHandleSpecialMessageAcceptAck()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            message = String.format(specialMessage,
                    false,
                    true,
                    "Accept",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mReceivedConferenceDialogCreator).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    /**
     * An empty Action value must not be treated as an accept.
     */
    @Test
    public void testHandleSpecialMessageAcceptWithoutAction()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    false,
                    "",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mConference, Mockito.never()).onAcceptReceived(anyString());
        });
    }

    /**
     * Renaming the key to "Replace" removes the Action property; String.replace changes every
     * occurrence, but "Action" appears only as that key.
     */
    @Test
    public void testHandleSpecialMessageAcceptWithoutActionProperty()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Accept",
                    "https://teams.microsoft.com");
            message = message.replace(JSON_PARAM_ACTION, "Replace");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mConference, Mockito.never()).onAcceptReceived(anyString());
        });
    }

    /**
     * The Ack key is renamed so the message has no Ack field; an unacknowledged Reject must reach
     * onRejectReceived.
     */
    @Test
    public void testHandleSpecialMessageReject()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Reject",
                    "https://teams.microsoft.com");
            message = message.replace("Ack", "Replace");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mConference).onRejectReceived(anyString());
        });
    }

    /**
     * After an Invite builds the dialog, an acknowledged Reject must dispose it.
     */
    @Test
    public void testHandleSpecialMessageRejectAck()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            message = String.format(specialMessage,
                    false,
                    true,
                    "Reject",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mReceivedConferenceDialogCreator).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    /**
     * After an Invite, an unacknowledged Cancel must dispose the invite dialog.
     */
    @Test
    public void testHandleSpecialMessageCancel()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            message = String.format(specialMessage,
                    false,
                    false,
                    "Cancel",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mReceivedConferenceDialogCreator).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    /**
     * After an Invite, an acknowledged Cancel must leave the invite dialog in place, so dispose is
     * never called.
     */
    @Test
    public void testHandleSpecialMessageCancelAck()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            message = String.format(specialMessage,
                    false,
                    true,
                    "Cancel",
                    "https://teams.microsoft.com");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mReceivedConferenceDialogCreator, Mockito.never()).dispose();

            conferenceService.acceptConferenceInvite("https://teams.microsoft.com", null, null, null);
        });
    }

    /**
     * An Invite with max UC allowed and the EULA accepted must show the dialog built for it.
     */
    @Test
    public void testHandleSpecialMessageInvite()
    {
        prepareConferenceDialogMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mReceivedConferenceDialogCreator).show();

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    /**
     * AutoAccept is true and first-time use is confirmed. There is one active, connected, unmuted
     * call whose peer's IM contact address equals the From field. The invite must open a link
     * containing the URL suffix, with any flag.
     */
    @Test
    public void testHandleSpecialMessageInviteAutoAccept()
    {
        prepareConferenceDialogMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);
            accountUtilsMockedStatic
                    .when(() -> AccountUtils.getRegisteredProviders(OperationSetBasicTelephony.class))
                    .thenReturn(List.of(mProtocolProviderService));
            Mockito.when(mProtocolProviderService.getOperationSet(OperationSetBasicTelephony.class))
                    .thenReturn(mOperationSetBasicTelephony);
            Mockito.when(mOperationSetBasicTelephony.getActiveCalls()).thenReturn(List.of(mCall).iterator());
            CallPeer peer = generateMockPeer(true);
            Mockito.doReturn(List.of(peer).iterator()).when(mCall).getCallPeers();
            Mockito.when(peer.getCall()).thenReturn(mCall);
            Mockito.when(peer.isMute()).thenReturn(false);
            Mockito.doReturn(CallPeerState.CONNECTED).when(peer).getState();
            Mockito.when(mContact.getAddress()).thenReturn("Sender@address.com");

            String message = String.format(specialMessage,
                    true,
                    false,
                    "Invite",
                    "https://teams.microsoft.com" + mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            deepLinkManagerMockedStatic
                    .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains(mockURL), anyBoolean()));
        });
    }

    /**
     * An acknowledged Invite must reach the conference's onInviteAckReceived rather than build a
     * dialog.
     */
    @Test
    public void testHandleSpecialMessageInviteAck()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    true,
                    "Invite",
                    "mockURL");
            conferenceService.handleSpecialMessage(message, new Date());

            Mockito.verify(mConference).onInviteAckReceived(anyString());
        });
    }

    /**
     * The joinURL key is renamed, so the payload has no join URL. A fresh Invite like this must
     * send the MEETING_INVITE_LEGACY education motion and build no dialog creator.
     */
    @Test
    public void testHandleLegacyInvite()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "");
            message = message.replace("joinURL", "Remove");
            conferenceService.handleSpecialMessage(message, new Date());

            conferenceEducationManagerMockedStatic
                    .verify(() -> ConferenceEducationManager
                            .sendEducationMotion(ConferenceEducationType.MEETING_INVITE_LEGACY));
            Assert.assertNull(mReceivedConferenceDialogCreator);
        });
    }

    /**
     * Same legacy invite, but stamped 30000 ms (30 seconds) before now. No education motion may be
     * sent for it, and still no dialog is built.
     */
    @Test
    public void testHandleExpiredLegacyInvite()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "");
            message = message.replace("joinURL", "Remove");
            conferenceService.handleSpecialMessage(message, new Date(System.currentTimeMillis() - 30000));

            conferenceEducationManagerMockedStatic
                    .verify(() -> ConferenceEducationManager
                            .sendEducationMotion(ConferenceEducationType.MEETING_INVITE_LEGACY), Mockito.never());
            Assert.assertNull(mReceivedConferenceDialogCreator);
        });
    }

    /**
     * SSO is stubbed false after stubSpecialMessageDependencies set it true; the later stubbing
     * wins. The invite must then send MEETING_INVITE_NO_SSO education and build no dialog.
     */
    @Test
    public void testHandleNoSSOInvite()
    {
        prepareConferenceDialogMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(false);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            conferenceEducationManagerMockedStatic
                    .verify(() -> ConferenceEducationManager
                            .sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_SSO));
            Assert.assertNull(mReceivedConferenceDialogCreator);

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    /**
     * A legacy invite (join URL key removed; the null argument was written as the text null)
     * without SSO must not send the NO_SSO education motion.
     */
    @Test
    public void testHandleNoSSOForLegacyInvite()
    {
        prepareConferenceDialogMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(false);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    null);
            message = message.replace("joinURL", "Remove");
            conferenceService.handleSpecialMessage(message, new Date());

            conferenceEducationManagerMockedStatic
                    .verify(() -> ConferenceEducationManager
                            .sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_SSO), Mockito.never());
            Assert.assertNull(mReceivedConferenceDialogCreator);

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    /**
     * The licence flag is stubbed false again, overriding the helper's true. The invite must then
     * send MEETING_INVITE_NO_LICENCE education and build no dialog.
     */
    @Test
    public void testHandleNoLicenceInvite()
    {
        prepareConferenceDialogMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false))).thenReturn(false);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    mockURL);
            conferenceService.handleSpecialMessage(message, new Date());

            conferenceEducationManagerMockedStatic
                    .verify(() -> ConferenceEducationManager
                            .sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_LICENCE));
            Assert.assertNull(mReceivedConferenceDialogCreator);

            conferenceService.acceptConferenceInvite(mockURL, null, null, null);
        });
    }

    /**
     * Two invites from the same sender with different URLs. The first dialog's sender is stubbed
     * only after the first message, because that mock exists only once constructed. The second
     * invite must dispose the first dialog and show the second.
     */
    @Test
    public void testHandleSpecialMessageInviteDoubleInvitation()
    {
        prepareConferenceDialogMock(null, () -> {
            conferenceService.createOrAdd(false);
            stubSpecialMessageDependencies();
            Mockito.when(mUserConfig.getBoolean(COS_ALLOWS_MAX_UC, true)).thenReturn(true);
            Mockito.when(mUserConfig.getBoolean(LATEST_EULA_ACCEPTED, false)).thenReturn(true);

            String message = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "mockURLOne");
            String secondMessage = String.format(specialMessage,
                    false,
                    false,
                    "Invite",
                    "mockURLSecond");

            conferenceService.handleSpecialMessage(message, new Date());
            Mockito.when(mReceivedConferenceDialogCreator.getFromAddress()).thenReturn("Sender@address.com");
            conferenceService.handleSpecialMessage(secondMessage, new Date());

            Mockito.verify(mReceivedConferenceDialogCreator).dispose();
            Mockito.verify(mReceivedConferenceDialogCreatorSecond).show();
        });
    }

    /**
     * No Conference construction mock is open here. The meeting id and the join meeting id are
     * both "mockId", and the callback must receive that value.
     */
    @Test
    public void testRequestConfId()
    {
        String mockId = "mockId";
        conferenceService.createOrAdd(false);
        graphAPIUtilsMockedStatic
                .when(() -> GraphAPIUtils.createMeetingID(anyString(), ArgumentMatchers.any()))
                .thenReturn(mMeetingDetails);
        Mockito.when(mMeetingDetails.getId()).thenReturn(mockId);
        Mockito.when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
        Mockito.when(mJoinMeetingIdSettings.getJoinMeetingId()).thenReturn(mockId);

        conferenceService.requestConferenceId(mConferenceIdCallback);

        Mockito.verify(mConferenceIdCallback).onConferenceId(mockId);
    }

    /**
     * The meeting details leave getId unstubbed (null), which must be reported through the
     * conference's handleErrorDialog.
     */
    @Test
    public void testRequestConfIdWithoutMeetingDetails()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic
                    .when(() -> GraphAPIUtils.createMeetingID(anyString(), ArgumentMatchers.any()))
                    .thenReturn(mMeetingDetails);

            conferenceService.requestConferenceId(mConferenceIdCallback);

            Mockito.verify(mConference).handleErrorDialog(anyString());
        });
    }

    /**
     * A JSON parse failure while creating the meeting id must be reported through
     * handleErrorDialog.
     */
    @Test
    public void testRequestConfIdJSONException()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic
                    .when(() -> GraphAPIUtils.createMeetingID(anyString(), ArgumentMatchers.any()))
                    .thenThrow(new JsonSyntaxException(""));

            conferenceService.requestConferenceId(mConferenceIdCallback);

            Mockito.verify(mConference).handleErrorDialog(anyString());
        });
    }

    /**
     * An IOException is reported through handleIdError instead of the error dialog.
     */
    @Test
    public void testRequestConfIdIOException()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic
                    .when(() -> GraphAPIUtils.createMeetingID(anyString(), ArgumentMatchers.any()))
                    .thenThrow(new IOException(""));
            conferenceService.requestConferenceId(mConferenceIdCallback);
            Mockito.verify(mConference).handleIdError(anyString());
        });
    }

    /**
     * The Timer construction mock wraps the Conference one so both are active together. After one
     * authentication failure and running the scheduled retry, the conference must be asked for
     * requestId, and no id error may be reported yet.
     */
    @Test
    public void testRequestConfIdAuthenticationException()
    {
        prepareRequestIDTimerMock(() ->
                prepareConferenceMock(null, () -> {
                    conferenceService.createOrAdd(false);
                    requestMeetingIDWithTimerExecution();
                    Mockito.verify(mConference, Mockito.never()).handleIdError(anyString());
                    Mockito.verify(mConference).requestId();
                })
        );
    }

    /**
     * After four rounds of authentication failure and retry, handleIdError must have been called
     * exactly once, since verify defaults to times(1).
     */
    @Test
    public void testRequestConfIdMultipleAuthenticationException()
    {
        prepareRequestIDTimerMock(() ->
                prepareConferenceMock(null, () -> {
                            conferenceService.createOrAdd(false);
                            requestMeetingIDWithTimerExecution();
                            requestMeetingIDWithTimerExecution();
                            requestMeetingIDWithTimerExecution();
                            requestMeetingIDWithTimerExecution();
                            Mockito.verify(mConference).handleIdError(anyString());
                        }
                )
        );
    }

    /**
     * Re-stubs the meeting-id request to fail authentication, then triggers a request. verify
     * without times expects exactly one schedule call on the latest mTimer, so each round must
     * leave that Timer with a single scheduled task. The captured task is run at once instead of
     * waiting for its delay.
     */
    private void requestMeetingIDWithTimerExecution()
    {
        graphAPIUtilsMockedStatic
                .when(() ->
                        GraphAPIUtils.createMeetingID(anyString(), ArgumentMatchers.any()))
                .thenThrow(new AuthenticationException(""));

        conferenceService.requestConferenceId(mConferenceIdCallback);
        Mockito.verify(mTimer).schedule(runnableCaptor.capture(), anyLong());
        TimerTask task = runnableCaptor.getValue();
        task.run();
    }

    /**
     * With first-time use confirmed, the scheduler is opened as a link containing "meeting".
     */
    @Test
    public void testOpenScheduler()
    {
        Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);

        conferenceService.showScheduler();

        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("meeting"), anyBoolean()));
    }

    /**
     * With first-time use confirmed, opening a chat opens a link containing "chat".
     */
    @Test
    public void testOpenChat()
    {
        Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);

        conferenceService.openChat("mock@address.com");

        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("chat"), anyBoolean()));
    }

    /**
     * With first-time use confirmed, scheduled conferences open as a link containing "calendar".
     */
    @Test
    public void testShowScheduled()
    {
        Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);

        conferenceService.showScheduledConferences();

        deepLinkManagerMockedStatic.verify(() -> DeepLinkManager
                .openLinkInAppOrBrowser(contains("calendar"), anyBoolean()));
    }

    /**
     * The current meeting details supply a passcode; starting a conference by id must open a link
     * containing "meet".
     */
    @Test
    public void testStartConference()
    {
        prepareConferenceMock(null, () -> {
            Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);
            graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails).thenReturn(mMeetingDetails);
            Mockito.when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
            Mockito.when(mJoinMeetingIdSettings.getPasscode()).thenReturn("mock");

            conferenceService.startConference("confId");

            deepLinkManagerMockedStatic
                    .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains("meet"), anyBoolean()));
        });
    }

    /**
     * Accepting an invite for an existing call conference must update its call state and open a
     * link containing the URL suffix.
     */
    @Test
    public void testAcceptConferenceInvite()
    {
        String urlSufix = "mock";
        Mockito.when(mUserConfig.getBoolean(eq(FIRST_TIME_USE_CONFIRMED), eq(false))).thenReturn(true);

        conferenceService.acceptConferenceInvite("https://teams.microsoft.com" + urlSufix,
                "Sender@address.com",
                null,
                mCallConference);

        Mockito.verify(mCallConference).setCallState(ArgumentMatchers.any());
        deepLinkManagerMockedStatic
                .verify(() -> DeepLinkManager.openLinkInAppOrBrowser(contains(urlSufix), anyBoolean()));
    }

    /**
     * Rejecting an invite must return the call conference to the DEFAULT state.
     */
    @Test
    public void testRejectConferenceInvite()
    {
        String urlSufix = "mock";

        conferenceService.rejectConferenceInvite("https://teams.microsoft.com" + urlSufix,
                "Sender@address.com",
                mCallConference,
                true);

        Mockito.verify(mCallConference).setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
    }

    /**
     * Worked example: conf id "confId" and passcode "mock" must give the host prefix followed by
     * /meet/confId?p=mock.
     */
    @Test
    public void testGetJoinConferenceShortURL()
    {
        prepareConferenceMock(null, () -> {
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails).thenReturn(mMeetingDetails);
            Mockito.when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
            Mockito.when(mJoinMeetingIdSettings.getPasscode()).thenReturn("mock");
            Mockito.when(mConference.getConfId()).thenReturn("confId");
            String mockURL = "https://teams.microsoft.com/meet/confId?p=mock";

            Assert.assertEquals(mockURL, conferenceService.getJoinConferenceShortUrl());
        });
    }

    @Test
    public void testGetJoinConferenceURLNull()
    {
        // With no conference there is no join URL.
        Assert.assertNull(conferenceService.getJoinConferenceUrl());
    }

    /**
     * The join URL is taken from the current meeting details, here "mockURL".
     */
    @Test
    public void testGetJoinConferenceURL()
    {
        prepareConferenceMock(null, () -> {
            String mockURL = "mockURL";
            conferenceService.createOrAdd(false);
            graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails).thenReturn(mMeetingDetails);
            Mockito.when(mMeetingDetails.getJoinUrl()).thenReturn(mockURL);

            Assert.assertEquals(mockURL, conferenceService.getJoinConferenceUrl());
        });
    }

    /**
     * When the chat room's provider offers special messaging, the hidden message is sent through
     * the chat room; the check matches a null message argument and false.
     */
    @Test
    public void testSendHiddenMessageChatRoom() throws OperationFailedException
    {
        Mockito.when(mChatRoom.getParentProvider()).thenReturn(mProtocolProviderService);
        Mockito.when(mProtocolProviderService.getOperationSet(OperationSetSpecialMessaging.class))
                .thenReturn(mOperationSetSpecialMessaging);

        conferenceService.sendHiddenMessage(mChatRoom, mJSONObject);

        Mockito.verify(mChatRoom).sendMessage(null, false);
    }

    /**
     * With no special-messaging operation set on the provider, nothing is sent to the chat room.
     */
    @Test
    public void testSendHiddenMessageChatRoomNoOperationSet() throws OperationFailedException
    {
        Mockito.when(mChatRoom.getParentProvider()).thenReturn(mProtocolProviderService);

        conferenceService.sendHiddenMessage(mChatRoom, mJSONObject);

        Mockito.verify(mChatRoom, Mockito.never()).sendMessage(null, false);
    }

    /**
     * An Accept received in a chat room, with a null date, must be answered through that chat
     * room's sendMessage.
     */
    @Test
    public void testHandleChatRoomMessage() throws OperationFailedException
    {
        stubSpecialMessageDependencies();
        String message = String.format(specialMessage,
                false,
                false,
                "Accept",
                "https://teams.microsoft.com");
        Mockito.when(mChatRoom.getParentProvider()).thenReturn(mProtocolProviderService);
        Mockito.when(mProtocolProviderService.getOperationSet(OperationSetSpecialMessaging.class))
                .thenReturn(mOperationSetSpecialMessaging);

        conferenceService.handleSpecialMessage(message, null, mChatRoom);

        Mockito.verify(mChatRoom).sendMessage(null, false);
    }

    /**
     * Sets our IM address to the template's To value and switches on the three conditions
     * isFullServiceEnabled needs: conferencing enabled, SSO login and licence provisioned. Tests
     * override single flags afterwards, and the later stubbing wins.
     */
    private void stubSpecialMessageDependencies()
    {
        String address = "receiver@address.com";
        accountUtilsMockedStatic.when(AccountUtils::getImAccount).thenReturn(mAccountID);
        Mockito.when(mAccountID.getAccountAddress()).thenReturn(address);
        Mockito.when(mUserConfig.getBoolean(eq(CONFERENCING_ENABLED), eq(false))).thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        Mockito.when(mUserConfig.getBoolean(eq(IS_LICENCE_PROVISIONED), eq(false))).thenReturn(true);
    }

    /**
     * Each peer gets its own MetaContact. Only online peers get mContact as their IM contact;
     * offline ones return null from getIMContact.
     */
    private CallPeer generateMockPeer(boolean isOnline)
    {
        CallPeer peer = Mockito.mock(CallPeer.class);
        MetaContact contact = Mockito.mock(MetaContact.class);
        if (isOnline) {
            Mockito.when(contact.getIMContact()).thenReturn(mContact);
        }
        Mockito.when(peer.getMetaContact()).thenReturn(contact);
        return peer;
    }

    /**
     * While the verifier runs, every Conference the service constructs becomes a mock. The mocker,
     * when given, stubs it before the service uses it, and the mock is stored in mConference; a
     * later construction overwrites the field. Construction mocking ends when the try block
     * closes, but the stored mock stays usable for verification.
     */
    private void prepareConferenceMock(ConferenceMocker mocker, ConferenceVerifier verifier)
    {
        try (MockedConstruction<Conference> conferenceMockedConstruction =
                     Mockito.mockConstruction(Conference.class, (conference, context) -> {
                         if (mocker != null) {
                             mocker.stub(conference);
                         }
                         mConference = conference;
                     })) {
            if (verifier != null) {
                verifier.verify();
            }
        }
    }

    /**
     * Hook that stubs each Conference mock as it is constructed.
     */
    interface ConferenceMocker
    {
        void stub(Conference conference);
    }

    /**
     * Body run while the construction mocks are active, holding the test's calls and checks.
     */
    interface ConferenceVerifier
    {
        void verify();
    }


    /**
     * While the verifier runs, the first dialog creator constructed goes to the first field and
     * each later one overwrites the second. Which slot a dialog lands in therefore depends on the
     * first field being null at the start.
     */
    private void prepareConferenceDialogMock(ConferenceMocker mocker, ConferenceVerifier verifier)
    {
        try (MockedConstruction<ReceivedConferenceDialogCreator> dialogCreatorMockedConstruction =
                     Mockito.mockConstruction(ReceivedConferenceDialogCreator.class, (dialog, context) -> {
                         if (mReceivedConferenceDialogCreator == null) {
                             mReceivedConferenceDialogCreator = dialog;
                         } else mReceivedConferenceDialogCreatorSecond = dialog;
                     })) {
            if (verifier != null) {
                verifier.verify();
            }
        }
    }

    /**
     * Captures into mTimer each Timer constructed while the verifier runs; unlike the other
     * helpers, the verifier here must not be null.
     */
    private void prepareRequestIDTimerMock(ConferenceVerifier verifier)
    {
        try (MockedConstruction<Timer> mockedConstruction =
                     Mockito.mockConstruction(Timer.class, (timer, context) -> {
                         mTimer = timer;
                     })) {
            verifier.verify();
        }
    }
}
