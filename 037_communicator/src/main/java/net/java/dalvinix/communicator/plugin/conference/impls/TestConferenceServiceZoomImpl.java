/*
 * Unit tests drive ConferenceServiceZoomImpl through its entry points: custom URIs from the
 * meeting client, JSON special messages from other users, invite accept and reject,
 * class-of-service and subscriber callbacks, data clearing and stop. Collaborators are JMockit
 * mocks. The @Before method fills a ServiceMap with the mocked services and records shared
 * non-strict expectations for the installed client, the IM account and provider, the
 * friend-contact lookup and the desktop. Only after that does it build a fresh service, so each
 * test starts from the same state. Most tests act on the service and then use Verifications to
 * check which mocked calls it made. Private helpers build the JSON messages, fake the process
 * listing used to detect a running client, and put the service into a joined conference.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.swing.SwingUtilities;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.gui.main.configforms.ConfigurationFrame;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ReceivedConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.Message;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetVideoTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.apache.commons.io.FileUtils;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.util.OSUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestConferenceServiceZoomImpl
{
    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ThreadingServiceImpl threadingService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * Analytics calls are only checked in the URI tests that verify onEvent with specific event
     * types and attribute arrays.
     */
    @Mocked
    AnalyticsService analyticsService;

    @Mocked
    MediaService mediaService;

    @Mocked
    ClassOfServiceService cosService;

    /**
     * Two mocks of the same type are both handed to ConfigurationServiceExpectations; the
     * subscriber-exists tests verify property writes on user, not on global.
     */
    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    /**
     * stubOutClassInitialization keeps the class's static initializer from running, so the mocked
     * type can load without its static dependencies; the subscriber and stop tests verify calls on
     * this mock.
     */
    @Mocked(stubOutClassInitialization = true)
    ZoomAvatarUpdater zoomAvatarUpdater;

    @Injectable
    ZoomClientState zoomClientState;

    @Mocked
    MetaContactListService metaContactListService;

    /**
     * The setup returns this mock from every Logger.getLogger(Class) call, so logging inside the
     * service does nothing.
     */
    @Mocked
    Logger loger;

    @Mocked
    OSUtils osUtils;

    @Mocked
    DeviceConfiguration deviceConfiguration;

    @Mocked
    CommPortalService commPortalService;

    @Mocked(stubOutClassInitialization = true)
    AccountUtils accountUtils;

    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    @Mocked
    ProtocolProviderService protocolProvider;

    @Mocked
    MetaContact friendMetaContact;

    @Mocked
    Contact friendContact;

    @Mocked
    OperationSetBasicInstantMessaging operationSetBasicInstantMessaging;

    @Mocked
    OperationSetSpecialMessaging operationSetSpecialMessaging;

    @Mocked(stubOutClassInitialization = true)
    Conference conference;

    @Mocked
    ConferenceClientNotInstalledCallback confdCallback;

    @Mocked
    GlobalDisplayDetailsService globalDisplayDetailsService;

    @Mocked
    GlobalStatusService globalStatusService;

    /**
     * The registry helpers are mocked so that Windows registry access made by the service during a
     * test has no effect.
     */
    @Mocked
    Advapi32Util advapi32Util;

    @Mocked
    WinReg winReg;

    /**
     * With SwingUtilities mocked, invokeLater does not run the Runnable it is given, so work the
     * service posts to the event thread never executes in these tests.
     */
    @Mocked
    SwingUtilities swingUtilities;

    @Mocked
    UIService uiService;

    @Mocked
    ShutdownService shutdownService;

    /**
     * The exit test verifies browse() on this mock; setup makes Desktop.getDesktop() return it.
     */
    @Mocked
    Desktop desktop;

    @Mocked(stubOutClassInitialization = true)
    ZoomMeetingMacOpener zoomMeetingMacOpener;

    /**
     * Rebuilt by init() before every test, after all shared expectations are recorded.
     */
    protected ConferenceServiceZoomImpl conferenceZoom;

    private ServiceMap serviceMap;

    /**
     * Runs before each test; the order of steps matters, because the expectation helpers read
     * serviceMap and the constructor already triggers the recorded calls.
     */
    @Before
    public void init()
    {
        // Must run first: each expectation helper below is given serviceMap, so the map has to be
        // filled before they are created.
        initDependencies();

        // Each helper records its expectations against the same map of mocked services; their
        // effects stay active for the whole test.
        new ConferenceActivatorExpectations(serviceMap);
        new ProtocolProviderActivatorExpectations(serviceMap);
        new ConfigurationServiceExpectations(configurationService,
            global, user);
        new UtilActivatorExpectations(serviceMap);
        new ServiceUtilsExpectations(serviceMap);
        // Non-strict recordings may be matched any number of times, in any order, or not at all.
        // The inline comments mark which stage of the service's work uses each recording.
        new NonStrictExpectations()
        {
            /*
             * after ConferenceServiceZoomImpl constructor is called
             */
            {
                // withNotNull() matches any non-null Runnable; since SwingUtilities is mocked, the
                // posted task is swallowed instead of run.
                SwingUtilities.invokeLater((Runnable)withNotNull());
                // asyncClientIsInstalled
                zoomClientState.isInstalled();
                // Makes the client count as installed, which the invite, join and accept paths
                // rely on.
                result = true;
                // after asyncClientIsInstalled
                Logger.getLogger((Class) any);
                result = loger;
                mediaService.getDeviceConfiguration();
                result = deviceConfiguration;
                // initAccountProperties
                AccountUtils.getImAccount();
                // The IM account and provider returned here are the ones the service uses to send
                // special messages back to other users.
                result = accountID;
                AccountUtils.getImProvider();
                result = protocolProvider;
                protocolProvider.getAccountID();
                result = accountID;
                protocolProvider.
                    getOperationSet(OperationSetBasicInstantMessaging.class);
                // The basic IM operation set is the channel verified for acknowledgements, uplift
                // messages and non-chat accept or reject replies.
                result = operationSetBasicInstantMessaging;
                protocolProvider.
                    getOperationSet(OperationSetSpecialMessaging.class);
                result = operationSetSpecialMessaging;
                accountID.getAccountAddress();
                // Matches the To field written by buildJson, so the test messages are addressed to
                // this account.
                result = "myAddress";
                accountID.getAccountUniqueID();
                result = "myUniqueId";
                // handleMessageSpecialMessageBody
                metaContactListService.findMetaContactByContact(
                    "aFriendAddress", "myUniqueId");
                result = friendMetaContact;
                friendMetaContact.getIMContact();
                result = friendContact;
                friendContact.getProtocolProvider();
                result = protocolProvider;
                Desktop.getDesktop();
                result = desktop;
            }
        };
        new ConfigurationUtilsExpectations(serviceMap);
        // The constructor runs with every recording above active; a new instance per test keeps
        // conference, dialog and subscriber state from leaking between tests.
        conferenceZoom = new ConferenceServiceZoomImpl();
    }

    /**
     * Registers each mocked service so the expectation helpers can return them by type.
     */
    private void initDependencies()
    {
        // A new map per test, so services registered in one test never reach another.
        serviceMap = new ServiceMap();

        serviceMap.put(cosService);
        serviceMap.put(shutdownService);
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(analyticsService);
        serviceMap.put(mediaService);
        serviceMap.put(metaContactListService);
        serviceMap.put(commPortalService);
        serviceMap.put(globalDisplayDetailsService);
        serviceMap.put(globalStatusService);
        serviceMap.put(uiService);
    }

    /**
     * Neither error URI should lead anywhere while branding disallows the meeting client, except
     * for the one error dialog recorded below.
     */
    @Test
    public void testUnbrandedIgnoringURIs()
    {
        // Passing the instance makes this a partial mock: only the private methods recorded below
        // are replaced, and every other method of conferenceZoom runs its real code.
        new Expectations(conferenceZoom)
        {
            {
                // The recordings expect a branding check that returns false and the
                // non-existent-meeting error dialog for the first URI, then one more false
                // branding check for the second URI.
                Deencapsulation.invoke(conferenceZoom, "brandingAllowsZoom");
                returns(false);
                Deencapsulation.invoke(conferenceZoom,
                    "handleErrorDialog",
                    "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT");
                Deencapsulation.invoke(conferenceZoom, "brandingAllowsZoom");
                returns(false);
            }
        };
        conferenceZoom.handleUri(
            "urischeme:/error?errorType=meetingDoesNotExist&action=join");
        conferenceZoom.handleUri(
            "urischeme:/error?errorType=DialOut_NoCallInProgress");
    }

    /**
     * The callback is registered first so the installed state recorded on zoomClientState is taken
     * into account before the assertion.
     */
    @Test
    public void testIsConfAppInstalled()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        Assert.assertTrue(conferenceZoom.isConfAppInstalled());
    }

    @Test
    public void testisServiceEnabled()
    {
        // Passes with only the setup recordings, so under default configuration the service
        // reports itself enabled.
        Assert.assertTrue(conferenceZoom.isServiceEnabled());
    }

    @Test
    public void testHandleSpecialMessageReturnAck(
        @Mocked Date delay,
        @Mocked Message ackMessage)
            throws ParseException
    {
        // Action none with Ack false is a message the service acknowledges. From is
        // aFriendAddress, so the reply resolves through the recorded lookup to friendContact.
        JSONObject messageData = buildJson("none", false);
        new NonStrictExpectations()
        {
            {
                // Any body created with the zoom identifier becomes ackMessage, so the
                // verification checks where the reply is sent, not what it contains.
                operationSetSpecialMessaging.createSpecialMessage(
                    "zoom", anyString);
                result = ackMessage;
            }
        };
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // The resource argument is left open with any; the test only fixes recipient,
                // message and the false flag.
                operationSetBasicInstantMessaging.sendInstantMessage(
                    friendContact, (ContactResource)any, ackMessage, false);
            }
        };
    }

    @Test
    public void testHandleSpecialMessageAckActionInvite(
        @Mocked Date delay)
            throws ParseException
    {
        // A conference must exist before the ack arrives, since the expected callback is on the
        // Conference object.
        installZoomAndJoinConference();
        JSONObject messageData = buildJson("Invite", true);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // The sender address from the From field is passed through to the conference
                // callback.
                conference.onInviteAckReceived("aFriendAddress");
            }
        };
    }

    @Test
    public void testHandleSpecialMessageNonAckActionInvite(
        @Mocked Date delay,
        @Mocked(stubOutClassInitialization = true)
            ReceivedConferenceDialogCreator rcvConfDialog)
                throws ParseException
    {
        // Captured once so the recorded delay is exactly 10 ms before the moment the test starts.
        long currentTime = System.currentTimeMillis();
        new NonStrictExpectations()
        {
            {
                delay.getTime();
                // Gives the message's delay timestamp a value 10 ms before the captured current
                // time.
                result = currentTime - 10L;
            }
        };
        // Only the client is marked installed; no conference is joined, so the invite arrives
        // while idle.
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        JSONObject messageData = buildJson("Invite", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // Because the dialog creator type is mocked with @Mocked, the dialog the service
                // builds is a mock and show() on it can be checked.
                rcvConfDialog.show();
            }
        };
    }

    @Test
    public void testHandleSpecialMessageNonAckActionAccept(
        @Mocked Date delay)
            throws ParseException
    {
        installZoomAndJoinConference();
        JSONObject messageData = buildJson("Accept", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // A non-ack Accept from aFriendAddress is forwarded to the current conference.
                conference.onAcceptReceived("aFriendAddress");
            }
        };
    }

    @Test
    public void testHandleSpecialMessageNonAckActionAcceptOldVersion(
        @Mocked Date delay)
            throws ParseException
    {
        installZoomAndJoinConference();
        // Version is null here; this path expects both accept and joined callbacks for the one
        // message.
        JSONObject messageData = buildJson("Accept", false, false, null);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                conference.onAcceptReceived("aFriendAddress");
                // Both callbacks must be seen for the versionless Accept, unlike the versioned
                // case above, which only checks onAcceptReceived.
                conference.onJoinedReceived("aFriendAddress");
            }
        };
    }

    @Test
    public void testHandleSpecialMessageNonAckActionAcceptHasConnected(
        @Mocked Date delay,
        @Mocked Message upliftedMessage)
            throws ParseException
    {
        // Recorded before the join on purpose: @Mocked recordings apply to any Conference
        // instance, including the one the join creates.
        new NonStrictExpectations()
        {
            {
                conference.hasConnected();
                result = true;
                operationSetSpecialMessaging.createSpecialMessage(
                    "zoom", anyString);
                result = upliftedMessage;
            }
        };
        installZoomAndJoinConference();
        JSONObject messageData = buildJson("Accept", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // With the conference already connected, an Accept leads to a special message
                // being sent straight back to the friend's contact.
                operationSetBasicInstantMessaging.sendInstantMessage(
                    friendContact, (ContactResource)any, upliftedMessage, false);
            }
        };
    }

    @Test
    public void testHandleSpecialMessageActionJoined(
        @Mocked Date delay)
            throws ParseException
    {
        installZoomAndJoinConference();
        JSONObject messageData = buildJson("Joined", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // A Joined action goes to onJoinedReceived whether or not Version is set.
                conference.onJoinedReceived("aFriendAddress");
            }
        };
    }

    @Test
    public void testHandleSpecialNonAckMessageActionReject(
        @Mocked Date delay)
            throws ParseException
    {
        installZoomAndJoinConference();
        JSONObject messageData = buildJson("Reject", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // A non-ack Reject is passed to the conference; the ack variant below instead acts
                // on the received-invite dialog.
                conference.onRejectReceived("aFriendAddress");
            }
        };
    }

    @Test
    public void testHandleSpecialAckMessageActionReject(
        @Mocked Date delay,
        @Mocked(stubOutClassInitialization = true)
            ReceivedConferenceDialogCreator rcvConfDialog,
        @Mocked CallConference call)
        throws ParseException
    {
        // Gives the mocked call's private mResources field the mocked resource service before the
        // handler runs.
        Deencapsulation.setField(call, "mResources", resourceManagementService);
        installZoomAndJoinConference();
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        // The key 123456 equals the payload ID that buildJson writes, so the handler looks up this
        // dialog.
        receivedConfDialogsMap.put("123456", rcvConfDialog);
        new NonStrictExpectations()
        {
            {
                rcvConfDialog.getCall();
                result = call;
            }
        };
        JSONObject messageData = buildJson("Reject", true);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                // An acked Reject resets the dialog's call to DEFAULT and closes the dialog.
                call.setCallState(
                    CallConference.CallConferenceStateEnum.DEFAULT);
                rcvConfDialog.dispose();
            }
        };
    }

    @Test
    public void testHandleSpecialNonAckMessageActionCancel(
        @Mocked Date delay,
        @Mocked(stubOutClassInitialization = true)
            ReceivedConferenceDialogCreator rcvConfDialog,
        @Mocked CallConference call)
        throws ParseException
    {
        Deencapsulation.setField(call, "mResources", resourceManagementService);
        installZoomAndJoinConference();
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put("123456", rcvConfDialog);
        new NonStrictExpectations()
        {
            {
                rcvConfDialog.getCall();
                result = call;
            }
        };
        // A non-ack Cancel must have the same effect on the planted dialog as an acked Reject.
        JSONObject messageData = buildJson("Cancel", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {
            {
                call.setCallState(
                    CallConference.CallConferenceStateEnum.DEFAULT);
                rcvConfDialog.dispose();
            }
        };
    }

    @Test
    public void testJoinConference(
        @Mocked(stubOutClassInitialization = true) CallConference call)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference(
                "conferenceId", "initiator", null, call);
        // mConf holds the current conference object; joining must set it.
        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    @Test
    public void testJoinConferenceWasInAConference(
        @Mocked(stubOutClassInitialization = true) CallConference call)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference(
                "conferenceId", "initiator", null, call);
        // A second join with a different id while mConf is set must end the first conference.
        conferenceZoom.joinConference(
                "anotherConferenceId", "initiator", null, call);
        new Verifications()
        {
            {
                // cancel(false) is the call expected on the earlier conference; since Conference
                // is mocked, this matches the instance created by the first join.
                conference.cancel(false);
            }
        };
    }

    @Test
    public void testGetHiddenMessageIdentifier()
    {
        // The identifier must be zoom, the same one the special-message expectations use when they
        // create messages.
        Assert.assertEquals("zoom", conferenceZoom.getHiddenMessageIdentifier());
    }

    @Test
    public void testCreateMeetingWithVideo()
    {
        // The test fails unless the service constructs a Conference with exactly these arguments;
        // withNotNull() stands for the service itself.
        new Expectations()
        {
            {
                new Conference(
                    (AbstractConferenceServiceImpl)withNotNull(),
                    null, true, true, null, null, null, null);
            }
        };
        // Class objects given to Deencapsulation.invoke stand for null arguments of those types,
        // so createConferenceObject gets no call, chat room or callback, and the expected flags
        // are true and true.
        Deencapsulation.invoke(conferenceZoom, "createConferenceObject",
            CallConference.class,
            ChatRoom.class,
            ConferenceClientNotInstalledCallback.class);
    }

    @Test
    public void testUpliftMeetingWithVideo(
        @Mocked CallConference callConference,
        @Mocked Call call,
        @Mocked ProtocolProviderService pps,
        @Mocked OperationSetVideoTelephony opSetVideoTelephony)
    {
        // This traces an existing call with local video streaming: the expected constructor flags
        // are true and false, compared with true and true when there is no call.
        new Expectations()
        {
            {
                callConference.getCalls();
                result = new Call[] {call};
                call.getProtocolProvider();
                result = pps;
                pps.getOperationSet(OperationSetVideoTelephony.class);
                result = opSetVideoTelephony;
                opSetVideoTelephony.isLocalVideoStreaming(call);
                result = true;
                new Conference(
                    (AbstractConferenceServiceImpl)withNotNull(),
                    null, true, false, null, null, null, null);
            }
        };
        // Only the CallConference is a real argument; the other two Class objects again pass null.
        Deencapsulation.invoke(conferenceZoom, "createConferenceObject",
            callConference,
            ChatRoom.class,
            ConferenceClientNotInstalledCallback.class);
    }

    @Test
    public void testUpliftMeetingWithoutVideo(
        @Mocked CallConference callConference,
        @Mocked Call call,
        @Mocked ProtocolProviderService pps,
        @Mocked OperationSetVideoTelephony opSetVideoTelephony)
    {
        // The same trace with local video off: the first constructor flag becomes false and the
        // second stays false.
        new Expectations()
        {
            {
                callConference.getCalls();
                result = new Call[] {call};
                call.getProtocolProvider();
                result = pps;
                pps.getOperationSet(OperationSetVideoTelephony.class);
                result = opSetVideoTelephony;
                opSetVideoTelephony.isLocalVideoStreaming(call);
                result = false;
                new Conference(
                    (AbstractConferenceServiceImpl)withNotNull(),
                    null, false, false, null, null, null, null);
            }
        };
        Deencapsulation.invoke(conferenceZoom, "createConferenceObject",
            callConference,
            ChatRoom.class,
            ConferenceClientNotInstalledCallback.class);
    }

    /**
     * The service is expected to pass a callback to getServiceIndicationLongTimeout; the test
     * captures it and checks the service-indication name it reports.
     */
    @Test
    public void testRequestConferenceId(
        @Mocked AbstractConferenceServiceImpl.ConferenceIdCallback callback)
    {
        conferenceZoom.requestConferenceId(callback);
        new Verifications()
        {
            {
                // withCapture() stores the exact callback the service passed, so its getSIName()
                // can be called afterwards.
                CPDataGetterCallback cpCallback;
                //noinspection unchecked
                commPortalService.getServiceIndicationLongTimeout(
                        cpCallback = withCapture(),
                        (CPOnNetworkErrorCallback)withNotNull()
                );
                // %3F and %26 are the percent-encodings of ? and &. With both video flags true,
                // noVideoParticipant and noVideoHost are false.
                String serviceIndicationWithVideo = "Msph_Subscriber_" +
                        "CollaborationMeeting%3F" +
                        "topic=Meeting%26" +
                        "joinBeforeHost=true%26" +
                        "noVideoParticipant=false%26" +
                        "noVideoHost=false";
                String serviceIndiciationWithoutVideo = "Msph_Subscriber_" +
                        "CollaborationMeeting%3F" +
                        "topic=Meeting%26" +
                        "joinBeforeHost=true%26" +
                        "noVideoParticipant=true%26" +
                        "noVideoHost=true";
                // Recording new answers inside the verification changes what the mocked callback
                // returns from now on. Because one captured callback yields both names,
                // getSIName() must read the flags on every call.
                new NonStrictExpectations()
                {
                    {
                        callback.startWithParticipantsVideo();
                        result = true;
                        callback.startWithHostVideo();
                        result = true;
                    }
                };
                Assert.assertEquals(serviceIndicationWithVideo,
                        cpCallback.getSIName());
                // After this recording both flags are false, so the name flips to
                // noVideoParticipant=true and noVideoHost=true.
                new NonStrictExpectations()
                {
                    {
                        callback.startWithParticipantsVideo();
                        result = false;
                        callback.startWithHostVideo();
                        result = false;
                    }
                };
                Assert.assertEquals(serviceIndiciationWithoutVideo,
                        cpCallback.getSIName());
            }
        };
    }

    @Test
    public void testDoesConferenceSubscriberExist(
        @Mocked AbstractConferenceServiceImpl
            .ConferenceSubscriberExistsCallback callback)
    {
        conferenceZoom.doesConferenceSubscriberExist(callback);
        new Verifications()
        {
            {
                // The trailing true is part of the expected call; both callbacks only need to be
                // non-null.
                commPortalService.getServiceIndication(
                    (CPDataGetterCallback)withNotNull(),
                    (CPOnNetworkErrorCallback)withNotNull(),
                    true);
            }
        };
    }

    @Test
    public void testOnConferenceSubscriberExistsDoesNotExist()
    {
        // A false result must be stored in user-scoped config and passed on to the avatar updater.
        conferenceZoom.onConferenceSubscriberExists(false);
        new Verifications()
        {
            {
                user.setProperty(
                    Deencapsulation.
                        getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"),
                    false);
                zoomAvatarUpdater.onSubscriberDoesNotExist();
            }
        };
    }

    @Test
    public void testOnConferenceSubscriberExistsDoesExist()
    {
        // A true result also schedules the getToken task; anyInt leaves the delay open.
        conferenceZoom.onConferenceSubscriberExists(true);
        new Verifications()
        {
            {
                user.setProperty(
                    Deencapsulation.
                        getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"),
                    true);
                zoomAvatarUpdater.onSubscriberExists();
                threadingService.schedule(
                    "ConferenceServiceZoomImpl.getToken",
                    (CancellableRunnable)withNotNull(), anyInt);
            }
        };
    }

    @Test
    public void testOnConferenceSubscriberExistsDoesExistTwice()
    {
        conferenceZoom.onConferenceSubscriberExists(true);
        // Reports the same true result twice; the task must still be scheduled only once.
        conferenceZoom.onConferenceSubscriberExists(true);
        new Verifications()
        {
            {
                user.setProperty(
                    Deencapsulation.
                        getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"),
                    true);
                zoomAvatarUpdater.onSubscriberExists();
                threadingService.schedule(
                    "ConferenceServiceZoomImpl.getToken",
                    (CancellableRunnable)withNotNull(), anyInt);
                // times applies only to the expectation just before it, so exactly one getToken
                // schedule is allowed across both calls.
                times = 1;
            }
        };
    }

    @Test
    public void testHandleUriHandleConferenceProgressConferenceOver(
        @Mocked CancellableRunnable cr)
    {
        // InConference=true but InMeeting=false: this is the expected route to leaving the
        // in-conference status.
        conferenceZoom.handleUri(
            "urischeme:/meetingState" +
                "?InConference=true" +
                "&ID=0123456789" +
                "&RoomConnector=204.204.204.204or205.205.205.205" +
                "&InMeeting=false");
        new Verifications()
        {
            {
                // The status is cleared and the service stops listening for status changes.
                globalStatusService.setIsInConference(false);
                globalStatusService.removeStatusChangeListener(
                    conferenceZoom);
                // cr is a mocked CancellableRunnable parameter, so this matches cancel() on any
                // such runnable the service holds.
                cr.cancel();
            }
        };
    }

    @Test
    public void testHandleUriHandleConferenceProgressConnected(
        @Mocked CancellableRunnable cr)
    {
        // The same URI with InMeeting=true should make the service treat the meeting as connected.
        conferenceZoom.handleUri(
            "urischeme:/meetingState" +
                "?InConference=true" +
                "&ID=0123456789" +
                "&RoomConnector=204.204.204.204or205.205.205.205" +
                "&InMeeting=true");
        new Verifications()
        {
            {
                conference.setConferenceState(
                    ConferenceService.ConferenceState.CONNECTED);
                // The RoomConnector value lists two addresses joined by or; the test only checks
                // that some list is passed.
                conference.updateRoomConnectorIPs(
                    (ArrayList<String>) any);
                analyticsService.onEvent(
                    AnalyticsEventType.ACC_MEET_START);
                // Entering the meeting sets the status and adds the service as a listener, the
                // reverse of the conference-over case.
                globalStatusService.setIsInConference(true);
                globalStatusService.addStatusChangeListener(
                    conferenceZoom);
                cr.cancel();
            }
        };
    }

    @Test
    public void testHandleUriHandleConferenceProgressAddParticipant(
        @Mocked CancellableRunnable cr)
    {
        // An addParticipants URI is forwarded to the conference as a map of its query parameters.
        conferenceZoom.handleUri("urischeme:/addParticipants?id=112233");
        new Verifications()
        {
            {
                conference.handleAddParticipant((Map)any);
                // The attribute array must match exactly, pairing names and values in order.
                analyticsService.onEvent((AnalyticsEventType)any,
                    new String[]{"From", "Accession Meeting Client",
                        "Create Immediately", "true"});
            }
        };
    }

    @Test
    public void testHandleUriHandleConferenceState(
        @Mocked CancellableRunnable cr)
    {
        // JoiningBeforeHost=true needs a joined conference so the waiting-for-host callback has a
        // target.
        installZoomAndJoinConference();
        conferenceZoom.handleUri(
                "urischeme:/conferenceState?JoiningBeforeHost=true&id=112233");
        new Verifications()
        {
            {
                conference.onConferenceWaitingForHost();
            }
        };
    }

    @Test
    public void testHandleUriAuthenticate(@Mocked CancellableRunnable cr)
    {
        // An authenticate URI uses the same getToken scheduling as the subscriber-exists path.
        conferenceZoom.handleUri("urischeme:/authenticate");
        new Verifications()
        {
            {
                threadingService.schedule(
                        "ConferenceServiceZoomImpl.getToken",
                        (CancellableRunnable)withNotNull(), anyInt);
            }
        };
    }

    @Test
    public void testHandleUriDisplayRequestMainScreen()
    {
        // Screen=main only needs the main window shown; the Action value is not part of any check.
        conferenceZoom.handleUri(
                "urischeme:/display?Screen=main&Action=trayIconClicked");
        new Verifications()
        {
            {
                uiService.setVisible(true);
            }
        };
    }

    @Test
    public void testHandleUriDisplayRequestConfigurationScreen(
        @Mocked ConfigurationContainer configurationContainer)
    {
        // Without this recording, getConfigurationContainer() would return the mock's default
        // result instead of the container verified below.
        new NonStrictExpectations()
        {
            {
                uiService.getConfigurationContainer();
                result = configurationContainer;
            }
        };

        conferenceZoom.handleUri("urischeme:/display?Screen=settings&Tab=general");
        new Verifications()
        {
            {
                // Tab=general leads to a lookup of the GENERAL label, and the container is brought
                // to front with a tab name.
                resourceManagementService.getI18NString("service.gui.GENERAL");
                configurationContainer.bringToFront(anyString);
            }
        };
    }

    @Test
    public void testHandleUriExit(
            @Mocked ConfigurationContainer configurationContainer)
    {
        // The exit URI must start application shutdown.
        conferenceZoom.handleUri("urischeme:/exit");
        new Verifications()
        {
            {
                shutdownService.beginShutdown();
            }
        };
    }

    @Test
    public void testOnCosReceived(
            @Mocked CPCos cos,
            @Mocked CPCos.SubscribedMashups mashups)
    {
        // The helper both records a class of service that disallows meetings and delivers it to
        // the service.
        conferenceNotAllowedExpectations(cos, mashups);

        new Verifications()
        {
            {
                // When meetings are not allowed, the in-conference status is cleared.
                globalStatusService.setIsInConference(false);
            }
        };
    }

    @Test
    public void testExitMeetingClient(
            @Mocked Runtime runtime,
            @Mocked Process process,
            @Mocked InputStreamReader inputStreamReader,
            @Mocked BufferedReader bufferedReader)
            throws URISyntaxException, IOException
    {
        // Should ask the app to exit.
        isRunningException(true, runtime, process, inputStreamReader, bufferedReader);
        // With a process line present the client counts as running, so the service asks it to exit
        // through a URI.
        conferenceZoom.exitMeetingClient();

        // The expected exit URI differs by platform: three slashes on Windows, two elsewhere.
        if(OSUtils.IS_WINDOWS)
        {
            new Verifications()
            {
                {
                    desktop.browse(new URI("meetingurischeme:///exit"));
                }
            };
        }
        else
        {
            new Verifications()
            {
                {
                    desktop.browse(new URI("meetingurischeme://exit"));
                }
            };
        }
    }

    @Test
    public void clearMeetingClientData(
            @Mocked Runtime runtime,
            @Mocked Process process,
            @Mocked InputStreamReader inputStreamReader,
            @Mocked BufferedReader bufferedReader,
            @Mocked ConferenceService.MeetingDataClearedCallback metaDataCallback,
            @Mocked File file,
            @Mocked FileUtils fileUtils) throws IOException {
        // Should clear the data.
        isRunningException(false, runtime, process, inputStreamReader, bufferedReader);
        // No process line is returned, so the client counts as stopped and the data directory can
        // be deleted right away.
        conferenceZoom.clearMeetingClientData(metaDataCallback);
        new Verifications()
        {
            {
                // FileUtils and File are mocked, so deleteDirectory only records the call and
                // touches no disk.
                FileUtils.deleteDirectory((File) any);
                metaDataCallback.onMeetingDataCleared();
            }
        };
    }

    @Test
    public void clearMeetingClientDataClientRunning(
            @Mocked Runtime runtime,
            @Mocked Process process,
            @Mocked InputStreamReader inputStreamReader,
            @Mocked BufferedReader bufferedReader,
            @Mocked ConferenceService.MeetingDataClearedCallback metaDataCallback)
    {
        // Should ask the app to exit and add the thread to clear meeting data
        isRunningException(true, runtime, process, inputStreamReader, bufferedReader);
        // A running client means clearing cannot happen in place; the service is expected to
        // submit its exitMeetingClient task to the threading service.
        conferenceZoom.clearMeetingClientData(metaDataCallback);
        new Verifications()
        {
            {
                threadingService.submit("ConferenceServiceZoomImpl.exitMeetingClient", (Runnable) any);
            }
        };
    }

    @Test
    public void clearMeetingClientMeetingNotAllowed(
            @Mocked CPCos cos,
            @Mocked CPCos.SubscribedMashups mashups,
            @Mocked FileUtils fileUtils,
            @Mocked ConferenceService.MeetingDataClearedCallback metaDataCallback) throws IOException
    {
        // With meetings disallowed by class of service, clearing must skip the directory but still
        // report completion.
        conferenceNotAllowedExpectations(cos, mashups);
        conferenceZoom.clearMeetingClientData(metaDataCallback);
        new Verifications() {
            {
                FileUtils.deleteDirectory((File) any);
                // times = 0 asserts the directory deletion never happens; the callback after it is
                // still required at least once.
                times = 0;
                metaDataCallback.onMeetingDataCleared();
            }
        };
    }

    @Test
    public void testStop(
            @Mocked Runtime runtime,
            @Mocked Process process,
            @Mocked InputStreamReader inputStreamReader,
            @Mocked BufferedReader bufferedReader,
            @Mocked CancellableRunnable cancellableRunnable)
    {
        // The client is reported as not running, so stop() has no client to shut down.
        isRunningException(false, runtime, process, inputStreamReader, bufferedReader);
        conferenceZoom.stop();
        new Verifications()
        {
            {
                // Stopping must cancel scheduled work and unregister from both the
                // class-of-service and avatar notifications.
                cancellableRunnable.cancel();
                cosService.unregisterCallback(conferenceZoom);
                zoomAvatarUpdater.unregisterForNotifications();
            }
        };
    }

    @Test
    public void testSetRecordingsDirectory(
            @Mocked Desktop desktop,
            @Mocked File file,
            @Injectable ConfigurationFrame jDialog)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        new NonStrictExpectations()
        {
            {
                resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES");
                result = "meetings directory";
                Desktop.getDesktop();
                result = desktop;
            }
        };
        // On macOS the configuration container is used as the parent window, so it has to be
        // recorded as the injectable dialog.
        if (OSUtils.IS_MAC)
        {
            new NonStrictExpectations()
            {
                {
                    uiService.getConfigurationContainer();
                    result = jDialog;
                }
            };
        }
        // The path is passed in as given; the check below only shows that the service tries to
        // create the directory.
        conferenceZoom.setRecordingsDirectory("Z:/record");
        new Verifications()
        {
            {
                // Just makes sure it gets that far.
                file.mkdirs();
            }
        };
    }

    @Test
    public void testOnConferenceCancelled()
    {
        installZoomAndJoinConference();
        conferenceZoom.onConferenceCancelled();
        // Cancelling clears the current conference and resets the on-hold flag to false.
        Assert.assertNull(Deencapsulation.getField(conferenceZoom, "mConf"));
        Assert.assertFalse(
            (Boolean)Deencapsulation.getField(conferenceZoom,
                "mConferenceIsOnHold"));
    }

    @Test
    public void testAcceptConferenceInviteChat(
            @Mocked ChatRoom chatRoom,
            @Mocked CallConference call,
            @Mocked Message message) throws OperationFailedException {
        new NonStrictExpectations()
        {
            {
                // Supplying the chat room's provider lets the service find the special-messaging
                // operation set that creates the accept message.
                chatRoom.getParentProvider();
                result = protocolProvider;
                operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
                result = message;
            }
        };
        conferenceZoom.acceptConferenceInvite(
            "conferenceId", null, chatRoom, call);
        new Verifications()
        {
            {
                // In a chat the accept goes to the room, and the call moves to UPLIFTING.
                chatRoom.sendMessage(message, false);
                call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
            }
        };
        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    @Test
    public void testAcceptConferenceInviteNOTChat(
        @Mocked Message message) throws OperationFailedException
    {
        new NonStrictExpectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
                result = message;
            }
        };
        // With no chat room, the address resolves through the recorded lookup to friendContact,
        // and the reply goes by instant message.
        conferenceZoom.acceptConferenceInvite(
                "conferenceId", "aFriendAddress", null, null);
        new Verifications()
        {
            {
                operationSetBasicInstantMessaging.sendInstantMessage(
                    friendContact, (ContactResource)any, message, false);
            }
        };
        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    @Test
    public void testRejectConferenceInviteChat(
        @Mocked ChatRoom chatRoom,
        @Mocked CallConference call,
        @Mocked Message message) throws OperationFailedException
    {
        new NonStrictExpectations()
        {
            {
                chatRoom.getParentProvider();
                result = protocolProvider;
                operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
                result = message;
            }
        };
        // The trailing false is passed through to rejectConferenceInvite, and the call must be
        // reset to DEFAULT after the room message.
        conferenceZoom.rejectConferenceInvite(
            "conferenceId", null, chatRoom, call, false);
        new Verifications()
        {
            {
                chatRoom.sendMessage(message, false);
                call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            }
        };
    }

    @Test
    public void testRejectConferenceInviteNoChat(
            @Mocked Message message) throws OperationFailedException
    {
        new NonStrictExpectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
                result = message;
            }
        };
        // No chat room, so the rejection is sent as an instant message to friendContact.
        conferenceZoom.rejectConferenceInvite(
            "conferenceId", "aFriendAddress", null, null, false);
        new Verifications()
        {
            {
                operationSetBasicInstantMessaging.sendInstantMessage(
                    friendContact, (ContactResource)any, message, false);
            }
        };
    }

    @Test
    public void testGetJoinConferenceUrlNotInAConference()
    {
        // With mConf unset no join URL exists, so null is expected.
        Assert.assertNull(conferenceZoom.getJoinConferenceUrl());
    }

    @Test
    public void testGetJoinConferenceUrl()
    {
        installZoomAndJoinConference();
        new NonStrictExpectations()
        {
            {
                conference.getConfId();
                result = "confID";
            }
        };
        String uri = conferenceZoom.getJoinConferenceUrl();
        // With getConfId returning confID, the URL is the prefix from the shared setup followed by
        // /j/ and the id.
        Assert.assertEquals("vanity uri/j/confID", uri);
    }

    /**
     * Mock running a process-listing command so that the meeting client
     * looks either running or not running.
     *
     * @param running whether the meeting client will be "running"
     * @param runtime the mocked runtime
     * @param process the mocked process
     * @param inputStreamReader the mocked input stream reader
     * @param bufferedReader the mocked reader
     */
    private void isRunningException(
            boolean running,
            @Mocked Runtime runtime,
            @Mocked Process process,
            @Mocked InputStreamReader inputStreamReader,
            @Mocked BufferedReader bufferedReader)
    {
        // A one-element array gives an effectively final reference the anonymous expectation block
        // can capture while its element is set per case.
        String[] readLineString = {""};
        if (running)
        {
            if (OSUtils.IS_WINDOWS)
            {
                // On Windows and macOS the faked line has a pid and an executable path the service
                // is expected to recognise as the meeting client.
                readLineString[0] = "3210 windows exe name";
            }
            else if (OSUtils.IS_MAC)
            {
                readLineString[0] = "3210 Application Name.app/Contents/MacOS/Application Name";
            }
            else
            {
                // Other platforms have no faked listing, so tests that use a running client only
                // pass on Windows or macOS.
                Assert.fail("Unexpected or unknown platform");
            }
        }
        else
        {
            // A null first line means the listing is empty, so the client counts as not running.
            readLineString[0] = null;
        }
        new NonStrictExpectations()
        {
            {
                // runtime.exec declares IOException, so the recording must catch it even though a
                // mock never throws here.
                try
                {
                    Runtime.getRuntime();
                    result = runtime;
                    runtime.exec(anyString);
                    result = process;
                    bufferedReader.readLine();
                    // Assigning an array to a String-returning method makes JMockit return its
                    // elements in turn; the next assignment appends null, so readLine yields the
                    // line (or null) and then end of stream.
                    result = readLineString;
                    result = null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    /*
     * Build a special message as sent between clients about a conference.
     */
    private JSONObject buildJson(
            String action,
            boolean isAck,
            boolean timeout,
            String version)
    {
        JSONObject messageData = new JSONObject();
        // To and From match the recorded account address and the friend address used by the
        // contact lookup.
        messageData.put("To", "myAddress");
        messageData.put("From", "aFriendAddress");
        messageData.put("Ack", isAck);
        messageData.put("Action", action);
        // Version may be null; the old-version accept test relies on that.
        messageData.put("Version", version);
        messageData.put("Timeout", timeout);
        JSONObject payload = new JSONObject();
        // ID 123456 is the key the Reject and Cancel tests use for the planted dialog.
        payload.put("ID", "123456");
        payload.put("message", "a fine and relevant payload");
        messageData.put("Payload", payload);
        return messageData;
    }

    private JSONObject buildJson(String action, boolean isAck)
    {
        // The default message has Version 1.1 and Timeout false.
        return buildJson(action, isAck, false, "1.1");
    }
    /**
     * Tells the service the Zoom client is installed and joins a conference.
     */
    private void installZoomAndJoinConference()
    {
        // The client must be marked installed before joining; the join passes a null call, and the
        // Conference it creates is a mock the tests can verify.
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference(
                "conferenceId", "initiator", null, null);
    }
    /**
     * Sets up the expectations that would mean meetings are not allowed by
     * the user's Class of Service and call onCosReceived() with mocks.
     * @param cos the mocked cos
     * @param mashups the mocked SubscribedMashups
     */
    private void conferenceNotAllowedExpectations(
            @Mocked CPCos cos,
            @Mocked CPCos.SubscribedMashups mashups)
    {
        // Recorded before onCosReceived so that when the service reads the mashups it finds
        // meetings disallowed.
        new NonStrictExpectations()
        {
            {
                cos.getSubscribedMashups();
                result = mashups;
                mashups.isZoomMeetingAllowed();
                result = false;
            }
        };
        conferenceZoom.onCosReceived(cos);
    }
}
