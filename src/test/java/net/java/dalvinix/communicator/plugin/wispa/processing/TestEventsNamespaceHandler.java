/*
 * Tests the events namespace handler, which turns WISPA motions, notions and meeting-invite
 * results into Events protobuf messages sent on the EVENTS namespace. setUp fakes the activator's
 * threading, configuration, conference and bundle context getters and service registration before
 * building the handler. Each test then builds the expected message by hand and verifies that the
 * connector received exactly one equal message under the MOTION or NOTION action, or that
 * registration was acknowledged.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Events;
import com.metaswitch.max.wispa.Messaging;

import java.util.ArrayList;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateDownloadState;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestEventsNamespaceHandler
{
    /**
     * A fresh handler is built in setUp for each test.
     */
    private EventsNamespaceHandler mHandler;

    @Mocked
    WISPAService mWispaService;
    @Mocked
    ConfigurationService mConfigService;
    @Mocked
    ConferenceService mConferenceService;
    @Mocked
    ElectronAPIConnector mConnector;
    @Mocked
    SocketIOServer mServer;
    @Mocked
    SocketIOClient mClient;
    @Mocked
    AckRequest mAckSender;
    @Mocked
    BundleContext mBundleContext;

    /**
     * Used as both the current and latest version in the update info test, so both proto fields
     * must carry the same string.
     */
    private static final String VERSION_STRING = "3.10.00";

    @Before
    public void setUp()
    {
        // Calls the callback at once, so service registration completes during handler
        // construction without OSGi.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses, ServiceUtils.MultiServiceCallback callback)
            {
                callback.onServicesRegistered();
            }
        };

        // Each getter returns a mock or a fresh MockThreadingService, keeping the handler away
        // from real platform services.
        new MockUp<WISPAActivator>()
        {
            @Mock
            public ThreadingService getThreadingService() { return new MockThreadingService(); }
            @Mock
            public ConfigurationService getConfigurationService() { return mConfigService; }
            @Mock
            public ConferenceService getConferenceService() { return mConferenceService; }
            @Mock
            public BundleContext getBundleContext() { return mBundleContext; }
        };

        new Expectations() {
            {
                // The client channel reports open; minTimes = 0 lets tests that never check it
                // pass.
                mClient.isChannelOpen();
                result = true;
                minTimes = 0;
            }
        };

        mHandler = new EventsNamespaceHandler(mConnector);
    }

    @Test
    public void testRegister()
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // Arguments are the payload bytes followed by the correlator; registration sends an empty
        // payload.
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                // Registration must send this exact ack text and store the client under the
                // handler's namespace.
                mAckSender.sendAckData("REGISTERED EVENTS");
                times = 1;

                mConnector.setClient(mHandler.getNamespace(), mClient);
                times = 1;
            }
        };
    }

    @Test
    public void testSendErrorMotion() {
        // The expected error carries title, text, button text, dismiss action and icon; no field
        // corresponds to the null third ErrorInfo argument.
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
                .setError(Events.Error.newBuilder()
                        .setTitle("Error")
                        .setText("Error text")
                        .setButtonText("Error button text")
                        .setDismissAction(Events.OnDismiss.FORCE_EXIT)
                        .setIcon(Events.Icon.ERROR_ICON)
                )
                .build();

        // ErrorDialog's OnDismiss and Icon values are expected to map to the Events enums of the
        // same name.
        mHandler.notifyEventsMotion(new WISPAMotion(
                WISPAMotionType.ERROR,
                new ErrorInfo(
                        "Error",
                        "Error text",
                        null,
                        "Error button text",
                        ErrorDialog.OnDismiss.FORCE_EXIT,
                        ErrorDialog.Icon.ERROR_ICON
                ))
        );

        new Verifications() {{
            // Protobuf equality is by value, so the handler's message must match every field set
            // above and leave the rest unset.
            mConnector.sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
            times = 1;
        }};
    }

    @Test
    public void testSendErrorNotion() {
        // Same error payload as the motion test, but wrapped in EventsNotion and sent with the
        // NOTION action.
        Events.EventsNotion eventsNotion = Events.EventsNotion.newBuilder()
                .setError(Events.Error.newBuilder()
                        .setTitle("Error")
                        .setText("Error text")
                        .setButtonText("Error button text")
                        .setDismissAction(Events.OnDismiss.FORCE_EXIT)
                        .setIcon(Events.Icon.ERROR_ICON)
                )
                .build();

        mHandler.notifyEventsNotion(new WISPANotion(
                WISPANotionType.ERROR,
                new ErrorInfo(
                        "Error",
                        "Error text",
                        null,
                        "Error button text",
                        ErrorDialog.OnDismiss.FORCE_EXIT,
                        ErrorDialog.Icon.ERROR_ICON
                ))
        );

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.EVENTS, WISPAAction.NOTION, eventsNotion);
            times = 1;
        }};
    }

    @Test
    public void testSendUpdateInfo(){
        // Update info is expected as a motion whose UpdateState maps UPDATE_OPTIONAL to the Events
        // enum of the same name.
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
                .setUpdateInfo(Events.UpdateInfo.newBuilder()
                        .setCurrentVersion(VERSION_STRING)
                        .setLatestVersion(VERSION_STRING)
                        .setUpdateState(Events.UpdateState.UPDATE_OPTIONAL)
                )
                .build();

        mHandler.notifyEventsMotion(new WISPAMotion(
                WISPAMotionType.UPDATE_INFO,
                new UpdateInfo(
                        VERSION_STRING,
                        VERSION_STRING,
                        UpdateState.UPDATE_OPTIONAL
                ))
        );

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
            times = 1;
        }};
    }

    @Test
    public void testSendUpdateProgressInfo(){
        // Size 1000 and transferred size 10 are expected to come through unchanged from the long
        // values passed below.
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
                .setUpdateProgressInfo(Events.UpdateProgressInfo.newBuilder()
                        .setSize(1000)
                        .setTransferredSize(10)
                        .setUpdateDownloadState(Events.UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS)
                        .setUpdateState(Events.UpdateState.UPDATE_OPTIONAL)
                )
                .build();

        // Arguments are total size 1000, transferred size 10, download state and update state,
        // matching the expected proto fields.
        mHandler.notifyEventsMotion(new WISPAMotion(
                WISPAMotionType.UPDATE_PROGRESS_INFO,
                new UpdateProgressInformation(
                        1000L,
                        10L,
                        UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS,
                        UpdateState.UPDATE_OPTIONAL
                ))
        );

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
            times = 1;
        }};
    }

    @Test
    public void testOnInviteRejection() {
        String chatAddress = "testChatAddress";
        // A rejection is expected as a MeetingFailure with cause REJECTION and the address wrapped
        // in a ChatAddress as the other party.
        Events.MeetingFailure failure = Events.MeetingFailure.newBuilder().setCause(Events.FailureCause.REJECTION)
                .setOtherParty(Messaging.ChatAddress.newBuilder().setValue(chatAddress)).build();
        Events.EventsMotion motion = Events.EventsMotion.newBuilder().setMeetingFailure(failure).build();

        // onInviteRejection takes only the address; the handler must build and send the motion
        // itself.
        mHandler.onInviteRejection(chatAddress);
        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, motion);
            times = 1;
        }};
    }

    @Test
    public void testOnInviteFailure() {
        String chatAddress = "testChatAddress";
        // Same shape as the rejection test, but the cause must be INVITE_FAILURE.
        Events.MeetingFailure failure = Events.MeetingFailure.newBuilder().setCause(Events.FailureCause.INVITE_FAILURE)
                .setOtherParty(Messaging.ChatAddress.newBuilder().setValue(chatAddress)).build();
        Events.EventsMotion motion = Events.EventsMotion.newBuilder().setMeetingFailure(failure).build();

        mHandler.onInviteFailure(chatAddress);
        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, motion);
            times = 1;
        }};
    }
}
