/*
 * Exercises ConferenceServiceZoomImpl under JMockit, with its OSGi services, platform helpers and
 * meeting-client classes mocked, so each test drives one entry point and then checks the calls the
 * service makes outward. init builds a ServiceMap of the mocked services, records shared
 * expectations, creates a fresh service and resets the static dialog map and first-URI flag, which
 * would otherwise carry over between tests. Tests feed in handleUri strings, JSON special messages
 * from buildJson, headset listener callbacks, CoS updates and start calls. They then read private
 * fields through Deencapsulation or verify calls to desktop.browse, the headset manager, analytics
 * and messaging. Upgrade tests run submitted FutureTasks on a real thread pool, which tearDown
 * shuts down.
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import mockit.Deencapsulation;
import mockit.Delegate;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.StrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.gui.main.configforms.ConfigurationFrame;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ReceivedConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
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
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.util.OSUtils;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

@RunWith(JMockit.class)
public class TestConferenceServiceZoomImpl
{
    @Mocked BundleContext mBundleContext;
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ThreadingServiceImpl threadingService;
    @Mocked ResourceManagementServiceImpl resourceManagementService;
    @Mocked AnalyticsService analyticsService;
    @Mocked MediaService mediaService;
    @Mocked ClassOfServiceService cosService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    /**
     * stubOutClassInitialization stops the static initialiser of the mocked class from running. It
     * is used here and on AccountUtils, AccountID, Conference and ZoomMeetingMacOpener.
     */
    @Mocked(stubOutClassInitialization = true) ZoomAvatarUpdater zoomAvatarUpdater;
    /**
     * With ZoomClientState mocked, isInstalled is stubbed to true in init, so the service treats
     * the meeting client as present unless a test records otherwise.
     */
    @Mocked ZoomClientState zoomClientState;
    @Mocked MetaContactListService metaContactListService;
    @Mocked DeviceConfiguration deviceConfiguration;
    @Mocked CommPortalService commPortalService;
    @Mocked FileUtils fileUtils;
    @Mocked(stubOutClassInitialization = true) AccountUtils accountUtils;
    @Mocked(stubOutClassInitialization = true) AccountID accountID;
    @Mocked ProtocolProviderService protocolProvider;
    @Mocked MetaContact friendMetaContact;
    @Mocked Contact friendContact;
    @Mocked OperationSetBasicInstantMessaging operationSetBasicInstantMessaging;
    @Mocked OperationSetSpecialMessaging operationSetSpecialMessaging;
    /**
     * Conference is mocked, so joinConference, acceptConferenceInvite and headset answers build
     * mocks. Verifications such as conference.onAcceptReceived check calls on whichever conference
     * the service holds in mConf.
     */
    @Mocked(stubOutClassInitialization = true) Conference conference;
    /**
     * Passed to onConferenceClientInstalled and startConference in place of a real not-installed
     * callback. No test records behaviour on it.
     */
    @Mocked ConferenceClientNotInstalledCallback confdCallback;
    @Mocked GlobalDisplayDetailsService globalDisplayDetailsService;
    @Mocked GlobalStatusService globalStatusService;
    @Mocked Advapi32Util advapi32Util;
    @Mocked WinReg winReg;
    /**
     * SwingUtilities is mocked, so invokeLater does nothing and UI work the service queues is
     * never run during these tests.
     */
    @Mocked SwingUtilities swingUtilities;
    @Mocked UIService uiService;
    @Mocked ShutdownService shutdownService;
    /**
     * desktop.browse is where the tests observe URIs the service sends to the meeting client:
     * exit, set-config, mute, unmute, leave and join-audio commands.
     */
    @Mocked Desktop desktop;
    @Mocked(stubOutClassInitialization = true) ZoomMeetingMacOpener zoomMeetingMacOpener;
    @Mocked HeadsetManagerService headsetManager;
    @Mocked ArgDelegationPeer argDelegationPeer;
    /**
     * Set by each client-info test to the Windows or the Mac mocked type, chosen from
     * OSUtils.IS_WINDOWS. One set of expectations then covers whichever platform the tests run on.
     */
    private ZoomClientInfo mClientInfo;

    /**
     * A fresh instance is created in init for every test, after all expectations are recorded, so
     * its constructor sees the stubbed services.
     */
    protected ConferenceServiceZoomImpl conferenceZoom;
    private ServiceMap serviceMap;
    private String meetingUriScheme;
    /**
     * Non-null only after getThreadingServiceExpectationsForZoomUpgradeTesting has run, so
     * tearDown knows there is a pool to stop.
     */
    private ExecutorService mUpgradeExecutor;

    /**
     * shutdownNow interrupts any upgrade check still running on the pool, so its threads do not
     * outlive the test that started them.
     */
    @After
    public void tearDown()
    {
        if (mUpgradeExecutor != null)
        {
            mUpgradeExecutor.shutdownNow();
            mUpgradeExecutor = null;
        }
    }

    @Before
    public void init()
    {
        // Sets Hasher's salt before any service code runs, so anything hashed during the tests
        // uses the same salt.
        Hasher.setSalt("1234567890");
        // The ServiceMap has to be filled before the expectation helpers below are built, because
        // each of them takes serviceMap.
        initDependencies();
        new ConferenceActivatorExpectations(serviceMap);
        new ProtocolProviderActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global, user);
        new UtilActivatorExpectations(serviceMap);
        new ServiceUtilsExpectations(serviceMap);
        // minTimes = 0 makes every stub in this block optional. Tests that never reach these calls
        // still pass, and tests that do reach them get the stubbed results.
        new Expectations()
        {{
            SwingUtilities.invokeLater((Runnable) withNotNull());
            this.minTimes = 0;
            
            // Defaults the client state to installed. Tests about missing or outdated clients
            // record isInstalled or getState on the client-info mocks instead.
            zoomClientState.isInstalled(); this.result = true; this.minTimes = 0;
            mediaService.getDeviceConfiguration(); this.result = deviceConfiguration; this.minTimes = 0;
            AccountUtils.getImAccount(); this.result = accountID; this.minTimes = 0;
            AccountUtils.getImProvider(); this.result = protocolProvider; this.minTimes = 0;
            protocolProvider.getAccountID(); this.result = accountID; this.minTimes = 0;
            protocolProvider.getOperationSet(OperationSetBasicInstantMessaging.class); this.result = operationSetBasicInstantMessaging; this.minTimes = 0;
            protocolProvider.getOperationSet(OperationSetSpecialMessaging.class); this.result = operationSetSpecialMessaging; this.minTimes = 0;
            // These stubs form the chain from a peer address to a sendable contact: accountID
            // gives "myUniqueId"; findMetaContactByContact("aFriendAddress", "myUniqueId") gives
            // friendMetaContact; its IM contact is friendContact, whose provider supplies the
            // messaging operation sets. buildJson uses "aFriendAddress" as the sender so that
            // replies reach friendContact.
            accountID.getAccountAddress(); this.result = "myAddress"; this.minTimes = 0;
            accountID.getAccountUniqueID(); this.result = "myUniqueId"; this.minTimes = 0;
            metaContactListService.findMetaContactByContact("aFriendAddress", "myUniqueId"); this.result = friendMetaContact; this.minTimes = 0;
            friendMetaContact.getIMContact(); this.result = friendContact; this.minTimes = 0;
            friendContact.getProtocolProvider(); this.result = protocolProvider; this.minTimes = 0;

            // Makes Desktop.getDesktop return the mocked desktop field, which is the instance the
            // browse verifications check.
            Desktop.getDesktop(); this.result = desktop; this.minTimes = 0;
        }};
        new ConfigurationUtilsExpectations(serviceMap);
        
        // The service is built only after every shared expectation above is in place.
        this.conferenceZoom = new ConferenceServiceZoomImpl();
        // mReceivedConfDialogs is static, so dialogs that earlier tests put in it (keyed by
        // conference ID, such as "123456") would otherwise leak into this one.
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogs = Deencapsulation.getField(ConferenceServiceZoomImpl.class, "mReceivedConfDialogs");
        receivedConfDialogs.clear();
        
        // Clears the static first-URI flag so that the first handleUri in a test does not also
        // resend configuration. TestConfigResentAfterReceivingFirstURI sets it back to true.
        Deencapsulation.setField(ConferenceServiceZoomImpl.class, "sFirstUri", false);
        // Chooses the prefix by the same isMac test used elsewhere, so the expected URIs match
        // what the service builds on the current OS.
        this.meetingUriScheme = OSUtils.isMac() ? "meetingurischeme://" : "meetingurischeme:///";
        new CallConference();
    }

    /**
     * Registers each mocked service in the ServiceMap. The activator and utility expectation
     * helpers created in init look the services up there.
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
        serviceMap.put(mediaService);
        serviceMap.put(metaContactListService);
        serviceMap.put(commPortalService);
        serviceMap.put(globalDisplayDetailsService);
        serviceMap.put(globalStatusService);
        serviceMap.put(uiService);
        serviceMap.put(headsetManager);
        serviceMap.put(argDelegationPeer);
    }
    
    /**
     * With sFirstUri true, the first incoming URI must also push the configuration options to the
     * client once, through desktop.browse, and clear the flag.
     */
    @Test
    public void TestConfigResentAfterReceivingFirstURI() throws URISyntaxException, IOException
    {
        Deencapsulation.setField(ConferenceServiceZoomImpl.class, "sFirstUri", true);
        new Expectations()
        {{
            // Stubs the recorded-conferences folder name, which the configuration parameters
            // appear to read.
            resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES"); result = "dummyMeetingsDirectory";
        }};
        
        // Marks the client installed first. The configuration URI is expected only after this
        // call.
        this.conferenceZoom.onConferenceClientInstalled(confdCallback);
        
        // Test field is reset after first incoming uri
        this.conferenceZoom.handleUri("urischeme:/meetingState?InMeeting=false");
        
        // Builds the expected URI from the service's own getConfigurationParamsList, so the test
        // follows whatever parameters the service currently sends.
        final URI configurationOptionsUri = getDefaultConfigurationOptionsUri();
        
        new Verifications()
        {{
            desktop.browse(configurationOptionsUri); times = 1;
        }};

        // After the URI is handled, sFirstUri must be false, so later URIs do not resend the
        // configuration.
        Assert.assertFalse(Deencapsulation.getField(this.conferenceZoom, "sFirstUri"));
    }

    /**
     * With branding disallowing the meeting client, each error URI still calls brandingAllowsZoom.
     */
    @Test
    public void testUnbrandedIgnoringURIs()
    {
        // StrictExpectations on the partially mocked service require exactly this sequence: a
        // branding check, the non-existent-meeting error dialog, then a second branding check. Any
        // other recorded call, or a change in the order, fails the test.
        new StrictExpectations(new Object[] {this.conferenceZoom})
        {{
            conferenceZoom.brandingAllowsZoom(); result = false;
            Deencapsulation.invoke(conferenceZoom, "handleErrorDialog", new Object[] {"plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT"});
            conferenceZoom.brandingAllowsZoom(); result = false;
            
        }};
        // The first URI is a join error for a missing meeting, and it produces the dialog recorded
        // above. The second is a dial-out error, and only the branding check is recorded for it.
        conferenceZoom.handleUri("urischeme:/error?errorType=meetingDoesNotExist&action=join");
        conferenceZoom.handleUri("urischeme:/error?errorType=DialOut_NoCallInProgress");
    }

    /**
     * A join failure reported by URI must fire ACC_MEET_JOIN_FAILED, with the Reason value passed
     * as "err".
     */
    @Test
    public void testAnalyticForFailingToJoinMeeting()
    {
        // Recording handleErrorDialog on the partially mocked service replaces the real method, so
        // no dialog is built while the analytics call is checked.
        new Expectations(new Object[] {this.conferenceZoom})
        {{
            Deencapsulation.invoke(conferenceZoom, "handleErrorDialog", new Object[] {"plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT"});
        }};
        conferenceZoom.handleUri("urischeme:/error?ErrorType=joinMeetingError&Action=join&Reason=Meeting_Not_Exist");
        new Verifications()
        {{
            // The expected arguments come from the URI: Reason=Meeting_Not_Exist becomes the pair
            // {"err", "Meeting_Not_Exist"}.
            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOIN_FAILED, new String[] {"err", "Meeting_Not_Exist"});
        }};
    }
    
    /**
     * After onConferenceClientInstalled, isConfAppInstalled must report true.
     */
    @Test
    public void testIsConfAppInstalled()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        Assert.assertTrue(conferenceZoom.isConfAppInstalled());
    }

    /**
     * Relies on the mocked CoS service and the default stubs from init; the test only checks that
     * full service reports as enabled.
     */
    @Test
    public void testIsFullServiceEnabled()
    {
        Assert.assertTrue(conferenceZoom.isFullServiceEnabledInCoS());
    }

    /**
     * A non-ack message with action "none" from "aFriendAddress" must be answered with an ack sent
     * to friendContact.
     */
    @Test
    public void testHandleSpecialMessageReturnAck(@Mocked final Date delay, @Mocked final Message ackMessage)
    {
        final JSONObject messageData = buildJson("none", false);
        
        new Expectations()
        {{
            // Any special message the service builds with the "zoom" identifier comes back as
            // ackMessage, so the verification can match the exact object that was sent.
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = ackMessage;
        }};
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(friendContact, (ContactResource) any, ackMessage, false);
        }};
    }

    /**
     * An ack for an Invite must be passed to the current conference as onInviteAckReceived with
     * the sender's address.
     */
    @Test
    public void testHandleSpecialMessageAckActionInvite(@Mocked final Date delay)
    {
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Invite", true);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            conference.onInviteAckReceived("aFriendAddress");
        }};
    }

    /**
     * A fresh non-ack Invite must show the incoming-meeting dialog, which is mocked here through
     * ReceivedConferenceDialogCreator.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionInvite(@Mocked final Date delay, @Mocked(stubOutClassInitialization = true) ReceivedConferenceDialogCreator rcvConfDialog)
    {
        final long currentTime = System.currentTimeMillis();
        
        new Expectations()
        {{
        	// The message delay is set to 10 ms before now, so the invite looks recent when the
        	// service checks the delay.
        	delay.getTime(); result = currentTime - 10L;
        }};
        
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        final JSONObject messageData = buildJson("Invite", false);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            rcvConfDialog.show();
        }};
    }

    /**
     * A non-ack Accept from the peer must reach the conference as onAcceptReceived.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAccept(@Mocked final Date delay)
    {
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Accept", false);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            conference.onAcceptReceived("aFriendAddress");
        }};
    }

    /**
     * With the Version field null, an Accept must also count as Joined, so both onAcceptReceived
     * and onJoinedReceived are expected.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAcceptOldVersion(@Mocked final Date delay)
    {
        installZoomAndJoinConference();
        // The four-argument buildJson is used here so that Version can be null; the short form
        // always sends "1.1".
        final JSONObject messageData = buildJson("Accept", false, false, null);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            conference.onAcceptReceived("aFriendAddress");
            conference.onJoinedReceived("aFriendAddress");
        }};
    }

    /**
     * When the conference has already connected, an Accept must trigger a special message back to
     * the peer, here called upliftedMessage.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAcceptHasConnected(@Mocked final Date delay, @Mocked final Message upliftedMessage)
    {
        new Expectations()
        {{
            // hasConnected is recorded before installZoomAndJoinConference, so the conference the
            // service creates returns true as well.
            conference.hasConnected(); result = true;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = upliftedMessage;
        }};
        
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Accept", false);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(friendContact, (ContactResource) any, upliftedMessage, false);
        }};
    }
    
    /**
     * A Joined message must reach the conference as onJoinedReceived.
     */
    @Test
    public void testHandleSpecialMessageActionJoined(@Mocked final Date delay)
    {
        installZoomAndJoinConference();
        
        final JSONObject messageData = buildJson("Joined", false);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            conference.onJoinedReceived("aFriendAddress");
        }};
    }
    
    /**
     * A non-ack Reject from the peer must reach the conference as onRejectReceived.
     */
    @Test
    public void testHandleSpecialNonAckMessageActionReject(@Mocked final Date delay)
    {
        installZoomAndJoinConference();
        
        final JSONObject messageData = buildJson("Reject", false);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            conference.onRejectReceived("aFriendAddress");
        }};
    }
    
    /**
     * An ack for a Reject must close the pending incoming dialog for that meeting and reset its
     * call state.
     */
    @Test
    public void testHandleSpecialAckMessageActionReject(
            @Mocked final Date delay,
            @Mocked(stubOutClassInitialization = true) final ReceivedConferenceDialogCreator rcvConfDialog,
            @Mocked final CallConference call)
    {
        installZoomAndJoinConference();
        
        // The dialog is stored under "123456", the payload ID that buildJson always writes, so the
        // service can find it by conference ID.
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap = Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put("123456", rcvConfDialog);
        
        new Expectations()
        {{
            rcvConfDialog.getCall(); result = call;
        }};
        
        // The Reject ack for ID "123456" must set the dialog's call to DEFAULT and dispose of the
        // dialog.
        final JSONObject messageData = buildJson("Reject", true);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            rcvConfDialog.dispose();
        }};
    }
    
    /**
     * A non-ack Cancel for a pending invite has the same effect as a Reject ack: the call goes
     * back to DEFAULT and the dialog is disposed of.
     */
    @Test
    public void testHandleSpecialNonAckMessageActionCancel(
            @Mocked final Date delay,
            @Mocked(stubOutClassInitialization = true) final ReceivedConferenceDialogCreator rcvConfDialog,
            @Mocked final CallConference call)
    {
        installZoomAndJoinConference();
        
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap = Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put("123456", rcvConfDialog);
        
        new Expectations()
        {{
            rcvConfDialog.getCall(); result = call;
        }};
        
        final JSONObject messageData = buildJson("Cancel", false);
        
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        
        new Verifications()
        {{
            call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            rcvConfDialog.dispose();
        }};
    }
    
    /**
     * Joining with no chat room must still create and store a conference in mConf.
     */
    @Test
    public void testJoinConference(@Mocked(stubOutClassInitialization = true) final CallConference call)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, call);
        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    /**
     * Joining a second meeting while one is held must cancel the first with cancel(false).
     */
    @Test
    public void testJoinConferenceWasInAConference(@Mocked(stubOutClassInitialization = true) final CallConference call)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, call);
        conferenceZoom.joinConference("anotherConferenceId", "initiator", null, call);
        new Verifications()
        {{
            conference.cancel(false);
        }};
    }
    
    /**
     * Special messages are tagged with the "zoom" identifier. Other tests stub
     * createSpecialMessage("zoom", ...) to match it.
     */
    @Test
    public void testGetHiddenMessageIdentifier()
    {
        Assert.assertEquals("zoom", conferenceZoom.getHiddenMessageIdentifier());
    }
    
    /**
     * With no call to uplift, createConferenceObject must construct a Conference whose third and
     * fourth booleans are both true.
     */
    @Test
    public void testCreateMeetingWithVideo()
    {
        new StrictExpectations()
        {{
            new Conference((AbstractConferenceServiceImpl) withNotNull(), null, true, true, null, null, null, null);
        }};
        // Passing Class objects to Deencapsulation.invoke supplies null arguments of those types,
        // so the call, chat room and callback are all null here.
        Deencapsulation.invoke(conferenceZoom, "createConferenceObject", CallConference.class, ChatRoom.class, ConferenceClientNotInstalledCallback.class);
    }

    /**
     * Uplifting a call whose local video is streaming must give a Conference with the third
     * boolean true and the fourth false.
     */
    @Test
    public void testUpliftMeetingWithVideo(
            @Mocked final CallConference callConference,
            @Mocked final Call call,
            @Mocked final ProtocolProviderService pps,
            @Mocked final OperationSetVideoTelephony opSetVideoTelephony)
    {
        // Strict order: the service reads the calls, takes the first call's provider, fetches its
        // video operation set and asks whether local video is streaming, and only then constructs
        // the Conference.
        new StrictExpectations()
        {{
            callConference.getCalls(); result = new Call[] {call};
            call.getProtocolProvider(); result = pps;
            pps.getOperationSet(OperationSetVideoTelephony.class); result = opSetVideoTelephony;
            opSetVideoTelephony.isLocalVideoStreaming(call);
            result = true;
            new Conference((AbstractConferenceServiceImpl) withNotNull(), null, true, false, null, null, null, null);
        }};
        
        Deencapsulation.invoke(conferenceZoom, "createConferenceObject", callConference, ChatRoom.class, ConferenceClientNotInstalledCallback.class);
    }

    /**
     * The same uplift path with local video not streaming must give false for both booleans.
     */
    @Test
    public void testUpliftMeetingWithoutVideo(
            @Mocked final CallConference callConference,
            @Mocked final Call call,
            @Mocked final ProtocolProviderService pps,
            @Mocked final OperationSetVideoTelephony opSetVideoTelephony)
    {
        new StrictExpectations()
        {{
            callConference.getCalls(); result = new Call[] {call};
            call.getProtocolProvider(); result = pps;
            pps.getOperationSet(OperationSetVideoTelephony.class); result = opSetVideoTelephony;
            opSetVideoTelephony.isLocalVideoStreaming(call);
            result = false;
            new Conference((AbstractConferenceServiceImpl) withNotNull(), null, false, false, null, null, null, null);
        }};
        
        Deencapsulation.invoke(conferenceZoom, "createConferenceObject", callConference, ChatRoom.class, ConferenceClientNotInstalledCallback.class);
    }

    /**
     * Requesting a conference ID must ask CommPortal for a service indication with the long
     * timeout. The SI name must reflect the callback's video choices each time it is read.
     */
    @Test
    public void testRequestConferenceId(
            @Mocked final AbstractConferenceServiceImpl.ConferenceIdCallback callback)
    {
        conferenceZoom.requestConferenceId(callback);

        new Verifications()
        {{
            // withCapture grabs the data-getter callback the service passed, so its getSIName can
            // be called directly afterwards.
            CPDataGetterCallback cpCallback;
            commPortalService.getServiceIndicationLongTimeout(cpCallback = withCapture(), (CPOnNetworkErrorCallback) withNotNull());
            
            // Test Si name with all video enabled
            String serviceIndicationWithVideo =
                    "Msph_Subscriber_CollaborationMeeting%3Ftopic=Meeting%26joinBeforeHost=true%26noVideoParticipant=false%26noVideoHost=false";
            final String serviceIndiciationWithoutVideo =
                    "Msph_Subscriber_CollaborationMeeting%3Ftopic=Meeting%26joinBeforeHost=true%26noVideoParticipant=true%26noVideoHost=true";
            
            // Re-records the callback's answers between reads. The percent-encoded names show each
            // noVideo flag as the inverse: startWithParticipantsVideo true gives
            // noVideoParticipant=false, and false gives noVideoParticipant=true.
            new Expectations()
            {{
                callback.startWithParticipantsVideo(); result = true;
                callback.startWithHostVideo(); result = true;
            }};
            // getSIName is evaluated at the moment it is called, so the two asserts see different
            // answers from the same captured callback.
            Assert.assertEquals(serviceIndicationWithVideo, cpCallback.getSIName());

            // Test Si name with all video disabled
            new Expectations()
            {{
                callback.startWithParticipantsVideo(); result = false;
                callback.startWithHostVideo(); result = false;
            }};
            Assert.assertEquals(serviceIndiciationWithoutVideo, cpCallback.getSIName());
            
        }};
    }
    
    /**
     * The subscriber check must go through getServiceIndication with both callbacks non-null and
     * the third argument true.
     */
    @Test
    public void testDoesConferenceSubscriberExist(
            @Mocked final AbstractConferenceServiceImpl.ConferenceSubscriberExistsCallback callback)
    {
        conferenceZoom.doesConferenceSubscriberExist(callback);
        
        new Verifications()
        {{
            commPortalService.getServiceIndication((CPDataGetterCallback) withNotNull(), (CPOnNetworkErrorCallback) withNotNull(), true);
        }};
    }
    
    /**
     * A missing subscriber must be stored as false under the service's ZOOM_SUBSCRIBER_EXISTS key,
     * and the avatar updater must be told.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesNotExist()
    {
        conferenceZoom.onConferenceSubscriberExists(false);
        
        new Verifications()
        {{
            // The property key is read from the private constant by reflection, so renaming its
            // value does not break the test.
            user.setProperty((String) Deencapsulation.getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"), false);
            zoomAvatarUpdater.onSubscriberDoesNotExist();
        }};
    }
    
    /**
     * An existing subscriber must be stored as true, the avatar updater must be told, and a token
     * fetch named "ConferenceServiceZoomImpl.getToken" must be scheduled.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesExist()
    {
        conferenceZoom.onConferenceSubscriberExists(true);
        
        new Verifications()
        {{
            user.setProperty((String) Deencapsulation.getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"), true);
            zoomAvatarUpdater.onSubscriberExists();
            threadingService.schedule("ConferenceServiceZoomImpl.getToken", (CancellableRunnable) withNotNull(), anyLong);
        }};
    }
    
    /**
     * Two reports in a row must schedule the token fetch only once. times = 1 counts every
     * schedule call with that name.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesExistTwice()
    {
        conferenceZoom.onConferenceSubscriberExists(true);
        conferenceZoom.onConferenceSubscriberExists(true);
        
        new Verifications()
        {{
            user.setProperty((String) Deencapsulation.getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"), true);
            zoomAvatarUpdater.onSubscriberExists();
            threadingService.schedule("ConferenceServiceZoomImpl.getToken", (CancellableRunnable) withNotNull(), anyLong); times = 1;
        }};
    }
    
    /**
     * A meetingState URI with InMeeting=false must clear the in-conference status, stop listening
     * for status changes and cancel a pending runnable.
     */
    @Test
    public void testHandleUriHandleConferenceProgressConferenceOver(@Mocked final CancellableRunnable cr)
    {
        // RoomConnector carries two addresses joined by "or". The InMeeting value, not
        // InConference, decides which path is taken.
        conferenceZoom.handleUri("urischeme:/meetingState?InConference=true&ID=0123456789&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=false");
        new Verifications()
        {{
            globalStatusService.setIsInConference(false);
            globalStatusService.removeStatusChangeListener(conferenceZoom);
            // cr is a @Mocked parameter, so cancel on any CancellableRunnable the service holds
            // satisfies this verification.
            cr.cancel();
        }};
    }
    
    /**
     * InMeeting=true must mark the conference CONNECTED, pass the parsed connector addresses as a
     * list, log ACC_MEET_START, set the in-conference status and listen for status changes.
     */
    @Test
    public void testHandleUriHandleConferenceProgressConnected(@Mocked final CancellableRunnable cr)
    {
        conferenceZoom.handleUri("urischeme:/meetingState?InConference=true&ID=0123456789&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=true");
        new Verifications()
        {{
            conference.setConferenceState(ConferenceService.ConferenceState.CONNECTED);
            conference.updateRoomConnectorIPs((ArrayList<String>) any);
            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_START);
            globalStatusService.setIsInConference(true);
            globalStatusService.addStatusChangeListener(conferenceZoom);
            cr.cancel();
        }};
    }

    /**
     * An addParticipants URI must be passed to the conference as a parameter map and logged with
     * the four analytics arguments shown.
     */
    @Test
    public void testHandleUriHandleConferenceProgressAddParticipant(@Mocked final CancellableRunnable cr)
    {
        conferenceZoom.handleUri("urischeme:/addParticipants?id=112233");
        
        new Verifications()
        {{
            conference.handleAddParticipant((Map) any);
            analyticsService.onEvent((AnalyticsEventType) any, new String[] {"From", "Accession Meeting Client", "Create Immediately", "true"});
        }};
    }
    
    /**
     * A conferenceState URI with JoiningBeforeHost=true must tell the conference that it is
     * waiting for the host.
     */
    @Test
    public void testHandleUriHandleConferenceState(@Mocked final CancellableRunnable cr)
    {
        installZoomAndJoinConference();

        conferenceZoom.handleUri("urischeme:/conferenceState?JoiningBeforeHost=true&id=112233");
        
        new Verifications()
        {{
            conference.onConferenceWaitingForHost();
        }};
    }

    /**
     * An authenticate URI must schedule the same getToken task used after the subscriber check.
     */
    @Test
    public void testHandleUriAuthenticate(@Mocked final CancellableRunnable cr)
    {
        conferenceZoom.handleUri("urischeme:/authenticate");
        
        new Verifications()
        {{
            threadingService.schedule("ConferenceServiceZoomImpl.getToken", (CancellableRunnable) withNotNull(), anyLong);
        }};
    }
    
    /**
     * A display request for the main screen must make the main UI visible.
     */
    @Test
    public void testHandleUriDisplayRequestMainScreen()
    {
        conferenceZoom.handleUri("urischeme:/display?Screen=main&Action=trayIconClicked");
        
        new Verifications()
        {{
            uiService.setVisible(true);
        }};
    }
    
    /**
     * A display request for the settings tab "general" must look up the localised tab name and
     * bring the configuration window to the front.
     */
    @Test
    public void testHandleUriDisplayRequestConfigurationScreen(@Mocked final ConfigurationContainer configurationContainer)
    {
        new Expectations()
        {{
            uiService.getConfigurationContainer(); result = configurationContainer;
        }};
        
        conferenceZoom.handleUri("urischeme:/display?Screen=settings&Tab=general");
        
        new Verifications()
        {{
            // "service.gui.GENERAL" is the resource key the tab parameter resolves to in this
            // case.
            resourceManagementService.getI18NString("service.gui.GENERAL");
            configurationContainer.bringToFront(anyString);
        }};
    }
    
    /**
     * An exit URI must not begin application shutdown; maxTimes = 0 fails the test on any call.
     */
    @Test
    public void testHandleUriExit(@Mocked final ConfigurationContainer configurationContainer)
    {
        conferenceZoom.handleUri("urischeme:/exit");
        
        new Verifications()
        {{
            shutdownService.beginShutdown(); maxTimes = 0;
        }};
    }

    /**
     * A CoS that forbids meetings must clear the in-conference status.
     */
    @Test
    public void testOnCosReceived(@Mocked final CPCos cos, @Mocked final CPCos.SubscribedMashups mashups)
    {
        conferenceNotAllowedExpectations(cos, mashups);
        
        new Verifications()
        {{
            globalStatusService.setIsInConference(false);
        }};
    }

    /**
     * With the client reported running, exitMeetingClient must send the exit command URI.
     */
    @Test
    public void testExitMeetingClient(
            @Mocked Runtime runtime, @Mocked Process process, @Mocked InputStreamReader inputStreamReader, @Mocked BufferedReader bufferedReader) throws URISyntaxException, IOException
    {
        // Stubs the process listing so the client appears to be running.
        isRunningException(true, runtime, process, inputStreamReader, bufferedReader);

        conferenceZoom.exitMeetingClient();
        
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "exit"));
        }};
    }

    /**
     * With the client not running, quitting with data clearing must delete the client's data
     * folder and report completion with false.
     */
    @Test
    public void clearMeetingClientData(
            @Mocked Runtime runtime, @Mocked Process process, @Mocked InputStreamReader inputStreamReader, @Mocked BufferedReader bufferedReader,
            @Mocked final ConferenceService.MeetingClientQuitCallback metaDataCallback,
            @Mocked final File file) throws IOException
    {
        // readLine returns null at once, so no client process is found.
        isRunningException(false, runtime, process, inputStreamReader, bufferedReader);

        conferenceZoom.quitMeetingClient(metaDataCallback, true);
        
        new Verifications()
        {{
            FileUtils.deleteDirectory((File) any);
            metaDataCallback.onMeetingClientQuitComplete(false);
        }};
    }
    
    /**
     * When the client is running, quitting must hand the exit to the threading service as
     * "ConferenceServiceZoomImpl.exitMeetingClient".
     */
    @Test
    public void clearMeetingClientDataClientRunning(
            @Mocked Runtime runtime, @Mocked Process process, @Mocked InputStreamReader inputStreamReader, @Mocked BufferedReader bufferedReader,
            @Mocked final ConferenceService.MeetingClientQuitCallback metaDataCallback)
    {
        isRunningException(true, runtime, process, inputStreamReader, bufferedReader);

        conferenceZoom.quitMeetingClient(metaDataCallback, true);
        
        new Verifications()
        {{
            threadingService.submit("ConferenceServiceZoomImpl.exitMeetingClient", (Runnable) any);
        }};
    }

    /**
     * When CoS forbids meetings, quitting must skip the folder deletion (times = 0) but still
     * report completion with false.
     */
    @Test
    public void clearMeetingClientMeetingNotAllowed(
            @Mocked final CPCos cos, @Mocked final CPCos.SubscribedMashups mashups,
            @Mocked final ConferenceService.MeetingClientQuitCallback metaDataCallback) throws IOException
    {
        conferenceNotAllowedExpectations(cos, mashups);
        
        conferenceZoom.quitMeetingClient(metaDataCallback, true);
        
        new Verifications()
        {{
            FileUtils.deleteDirectory((File) any); times = 0;
            metaDataCallback.onMeetingClientQuitComplete(false);
        }};
    }

    /**
     * Quitting during a connected meeting must ask the user first. Once confirmed, the service
     * exits the client, waits until it stops, deletes its data and reports completion with false.
     */
    @Test
    public void testQuittingMeetingClientWhilstInMeeting(
            @Mocked final ZoomWindowsClientInfo winClientInfo,
            @Mocked final ZoomMacClientInfo macClientInfo,
            @Mocked final ConferenceService.MeetingClientQuitCallback metaDataCallback,
            @Mocked final SIPCommConfirmDialog dialog) throws URISyntaxException, IOException
    {
        // Only the type matching the current OS gets the expectations below; the other mocked type
        // is unused.
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;
        // mConf is set directly, so hasConnected is answered by the conference field without a
        // join.
        conferenceZoom.mConf = conference;
        
        new Expectations()
        {{
            // Consecutive results: isRunning gives true three times and then false, so the
            // service's wait for the client to stop ends on the fourth check.
            mClientInfo.isRunning(); result = true; result = true; result = true; result = false;
    
            conference.hasConnected(); result = true;
            dialog.showDialog(); result = true;
            // The delegate runs the submitted runnable on the test thread, so the exit runs before
            // quitMeetingClient returns.
            threadingService.submit("ConferenceServiceZoomImpl.exitMeetingClient", (CancellableRunnable) any); result = new Delegate<ThreadingServiceImpl>()
            {
                @SuppressWarnings("unused")
                public void run(String name, CancellableRunnable runnable)
                {
                    System.out.println("run " + name);
                    runnable.run();
                }
            };
    
            // The exit URI and the waiting-cursor calls are recorded without results. With plain
            // Expectations they must each happen at least once.
            desktop.browse(new URI(meetingUriScheme + "exit"));
            
            uiService.enableWaitingCursor(true);
            // The scheduled wait checks also run inline through this delegate, so each schedule
            // call consumes one isRunning result at once.
            threadingService.schedule(anyString, (CancellableRunnable) any, anyLong); result = new Delegate<ThreadingServiceImpl>()
            {
                @SuppressWarnings("unused")
                public void run(String name, CancellableRunnable runnable, long delay)
                {
                    System.out.println("run " + name);
                    runnable.run();
                }
            };
            uiService.enableWaitingCursor(false);
        }};
        
        conferenceZoom.quitMeetingClient(metaDataCallback, true);
        
        new Verifications()
        {{
            // The confirmation dialog must be constructed with these resource keys for the title,
            // message, confirm button and cancel button.
            new SIPCommConfirmDialog("service.gui.conf.QUIT_DIALOG_TITLE", "service.gui.conf.QUIT_DIALOG_MESSAGE", "service.gui.conf.QUIT_DIALOG_CONFIRM_BUTTON", "service.gui.CANCEL");
            FileUtils.deleteDirectory((File) any);
            metaDataCallback.onMeetingClientQuitComplete(false);
        }};
    }

    /**
     * Stopping the service must cancel its pending runnable, unregister from CoS updates and stop
     * avatar notifications.
     */
    @Test
    public void testStop(
            @Mocked Runtime runtime,
            @Mocked Process process,
            @Mocked InputStreamReader inputStreamReader,
            @Mocked BufferedReader bufferedReader,
            @Mocked CancellableRunnable cancellableRunnable)
    {
        // The client is reported not running, so stop has no client to exit.
        isRunningException(false, runtime, process, inputStreamReader, bufferedReader);
        
        this.conferenceZoom.stop();
        
        new Verifications()
        {{
            cancellableRunnable.cancel();
            cosService.unregisterCallback(conferenceZoom);
            zoomAvatarUpdater.unregisterForNotifications();
        }};
    }

    /**
     * Setting a recordings folder must create it with mkdirs. The local desktop parameter hides
     * the field of the same name.
     */
    @Test
    public void testSetRecordingsDirectory(@Mocked Desktop desktop, @Mocked File file, @Injectable ConfigurationFrame jDialog)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        
        new Expectations()
        {{
            resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES"); result = "meetings directory";
            Desktop.getDesktop(); result = desktop;
        }};
        
        // Only on Mac does the service fetch the configuration container here, so the stub is
        // recorded only there.
        if (OSUtils.IS_MAC)
        {
            new Expectations()
            {{
                uiService.getConfigurationContainer(); result = jDialog;
            }};
        }
        
        conferenceZoom.setRecordingsDirectory("Z:/record");
        
        new Verifications()
        {{
            file.mkdirs();
        }};
    }
    
    /**
     * Stubs Runtime.exec and the reader over its output, so a process check sees either one
     * matching process line or nothing.
     */
    private void isRunningException(boolean running, @Mocked Runtime runtime, @Mocked Process process, @Mocked InputStreamReader inputStreamReader, @Mocked BufferedReader bufferedReader)
    {
        // A one-element array lets the anonymous Expectations block see the platform-specific
        // value chosen below.
        final String[] readLineString = {""};
        
        if (running)
        {
            // The line gives a process ID followed by the executable path for the OS. Any platform
            // other than Windows or Mac fails the test immediately.
            if (OSUtils.IS_WINDOWS)
                readLineString[0] = "3210 windows exe name";
            else if (OSUtils.IS_MAC)
                readLineString[0] = "3210 Application Name.app/Contents/MacOS/Application Name";
            else
                Assert.fail("Unexpected or unknown platform");
        }
        else
            readLineString[0] = null;
        
        // Recording runtime.exec must sit inside try/catch because exec declares IOException.
        new Expectations()
        {{
            try
            {
                Runtime.getRuntime(); result = runtime;
                runtime.exec(anyString); result = process;
                // Given an array for a String method, JMockit returns its elements one per call.
                // readLine therefore returns the line (or null when not running) and then null,
                // which ends the read loop.
                bufferedReader.readLine(); result = readLineString; result = null;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }};
    }

    /**
     * Cancelling must drop mConf and clear the on-hold flag.
     */
    @Test
    public void testOnConferenceCancelled()
    {
        installZoomAndJoinConference();
        conferenceZoom.onConferenceCancelled();
        Assert.assertNull(conferenceZoom.mConf);
        Assert.assertFalse((Boolean) Deencapsulation.getField(conferenceZoom, "mConferenceIsOnHold"));
    }

    /**
     * Accepting from a chat room must send the accept message into the room, move the call to
     * UPLIFTING and create a conference.
     */
    @Test
    public void testAcceptConferenceInviteChat(
            @Mocked final ChatRoom chatRoom, @Mocked final CallConference call, @Mocked final Message message)
            throws OperationFailedException
    {
        new Expectations()
        {{
            // The chat room's provider is the stubbed protocolProvider, so createSpecialMessage
            // comes from operationSetSpecialMessaging.
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.acceptConferenceInvite("conferenceId", null, chatRoom, call);

        new Verifications()
        {{
            chatRoom.sendMessage(message, false);
            call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
        }};

        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    /**
     * Accepting a one-to-one invite must send the accept as an instant message to friendContact,
     * which is resolved from "aFriendAddress".
     */
    @Test
    public void testAcceptConferenceInviteNOTChat(@Mocked final Message message)
    {
        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.acceptConferenceInvite("conferenceId", "aFriendAddress", null, null);

        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(friendContact, (ContactResource) any, message, false);
        }};

        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    /**
     * Rejecting from a chat room must send the reject message into the room and return the call to
     * DEFAULT.
     */
    @Test
    public void testRejectConferenceInviteChat(
            @Mocked final ChatRoom chatRoom, @Mocked final CallConference call, @Mocked final Message message)
            throws OperationFailedException
    {
        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.rejectConferenceInvite("conferenceId", null, chatRoom, call, false);

        new Verifications()
        {{
            chatRoom.sendMessage(message, false);
            call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
        }};
    }

    /**
     * Rejecting a one-to-one invite must send the reject as an instant message to friendContact.
     */
    @Test
    public void testRejectConferenceInviteNoChat(@Mocked final Message message)
    {
        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.rejectConferenceInvite("conferenceId", "aFriendAddress", null, null, false);

        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(friendContact, (ContactResource) any, message, false);
        }};
    }

    /**
     * With no conference held, there is no join URL and the result is null.
     */
    @Test
    public void testGetJoinConferenceUrlNotInAConference()
    {
        Assert.assertNull(conferenceZoom.getJoinConferenceUrl());
    }

    /**
     * With a conference held, the URL is the configured prefix, then "/j/", then the conference
     * ID. With getConfId stubbed to "confID" the expected value is "vanity uri/j/confID".
     */
    @Test
    public void testGetJoinConferenceUrl()
    {
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = "confID";
        }};

        String uri = conferenceZoom.getJoinConferenceUrl();
        Assert.assertEquals("vanity uri/j/confID", uri);
    }

    /**
     * A received invite must alert the headset manager once, using the payload ID "123456" as the
     * call identifier.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenReceivedInvite(
            @Mocked final Date delay,
            @Mocked(stubOutClassInitialization = true) final ReceivedConferenceDialogCreator rcvConfDialog)
    {
        final long currentTime = System.currentTimeMillis();

        new Expectations()
        {{
            delay.getTime(); result = currentTime - 10L;
        }};

        conferenceZoom.onConferenceClientInstalled(confdCallback);
        final JSONObject messageData = buildJson("Invite", false);

        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        // The ID is read back from the message itself, so the expected argument always matches
        // what buildJson wrote.
        final JSONObject payload = (JSONObject) messageData.get("Payload");

        new Verifications()
        {{
            headsetManager.incoming((String) payload.get("ID")); times = 1;
        }};
    }

    /**
     * Accepting an invite must tell the headset manager once that the incoming call with that
     * conference ID was answered.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteAccepted(
            @Mocked final ChatRoom chatRoom,
            @Mocked final CallConference call,
            @Mocked final Message message)
    {
        final String conferenceId = "123456";

        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.acceptConferenceInvite(conferenceId, null, chatRoom, call);
        new Verifications()
        {{
            headsetManager.incomingAnswered(conferenceId); times = 1;
        }};
    }

    /**
     * A Cancel for a pending invite must tell the headset manager once that the call with that ID
     * has ended.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteCancelled(
        @Mocked final Date delay,
        @Mocked final ChatRoom chatRoom,
        @Mocked final CallConference call,
        @Mocked final Message message,
        @Mocked(stubOutClassInitialization = true) final ReceivedConferenceDialogCreator rcvConfDialog)
    {
        final String conferenceId = "123456";
        conferenceZoom.onConferenceClientInstalled(confdCallback);

        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap = Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        // The dialog is keyed by "123456" so that the Cancel, whose payload ID comes from
        // buildJson, finds it.
        receivedConfDialogsMap.put(conferenceId, rcvConfDialog);

        new Expectations()
        {{
            rcvConfDialog.getCall(); result = call;
        }};

        final JSONObject messageData = buildJson("Cancel", false);

        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

        new Verifications()
        {{
            headsetManager.ended(conferenceId); times = 1;
        }};
    }

    /**
     * Rejecting an invite must end the headset call for that conference ID once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteIgnored(
            @Mocked final ChatRoom chatRoom,
            @Mocked final CallConference call,
            @Mocked final Message message)
    {
        final String conferenceId = "123456";

        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.rejectConferenceInvite(conferenceId, null, chatRoom, call, false);
        new Verifications()
        {{
            headsetManager.ended(conferenceId); times = 1;
        }};
    }

    /**
     * Starting one's own meeting must not report an answered outgoing call to the headset manager.
     */
    @Test
    public void testHeadsetManagerNotNotifiedWhenOutgoingMeetingCreated()
    {
        final String conferenceId = "123456";

        conferenceZoom.onConferenceClientInstalled(confdCallback);

        new Expectations()
        {{
            conference.getConfId(); result = conferenceId;
            // Runs the scheduled token task inline, and the next delegate answers getToken at once
            // with "token", so startConference finishes its token step before the verification.
            threadingService.schedule("ConferenceServiceZoomImpl.getToken", (CancellableRunnable) any, anyLong); result  = new Delegate<ThreadingServiceImpl>()
            {
                @SuppressWarnings("unused")
                public void run(String name, CancellableRunnable runnable, long delay)
                {
                    runnable.run();
                }
            };
            commPortalService.getToken((CPTokenGetterCallback) any , (CPOnNetworkErrorCallback) any, anyBoolean); result = new Delegate<CommPortalService>()
            {
                @SuppressWarnings("unused")
                public void dataReceived(CPTokenGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback, boolean isForeground)
                {
                    callback.onDataReceived("token");
                }
            };
        }};

        conferenceZoom.startConference(conferenceId, confdCallback);

        new Verifications()
        {{
            headsetManager.outgoingAnswered(conferenceId); times = 0;
        }};
    }

    /**
     * Answering on the headset must accept the pending invite for that ID, which leaves a
     * conference in mConf.
     */
    @Test
    public void testMeetingAcceptedWhenHeadsetAnswersMeeting(
            @Mocked final Message message,
            @Mocked final CallConference call,
            @Mocked(stubOutClassInitialization = true) final ReceivedConferenceDialogCreator rcvConfDialog)
    {
        final String conferenceId = "123456";

        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap = Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put(conferenceId, rcvConfDialog);

        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.getHeadsetManagerListener().answer(conferenceId);
        Assert.assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    /**
     * Rejecting on the headset must leave mConf null.
     */
    @Test
    public void testMeetingIgnoredWhenHeadsetRejectsMeeting(
            @Mocked final Message message,
            @Mocked final CallConference call,
            @Mocked(stubOutClassInitialization = true) final ReceivedConferenceDialogCreator rcvConfDialog)
    {
        final String conferenceId = "123456";

        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap = Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put(conferenceId, rcvConfDialog);

        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString); result = message;
        }};

        conferenceZoom.getHeadsetManagerListener().rejectIncoming(conferenceId);
        Assert.assertNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    /**
     * A user-state URI with the VoIP-muted status must report mute true to the headset manager for
     * the current conference ID.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingMuted()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};

        // The action, parameter and value are read from private constants, so the URI follows
        // their current values.
        String ZOOM_AD_URI_ACTION_USER_STATE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_ACTION_USER_STATE");
        String ZOOM_AD_URI_PARAM_STATUS = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_PARAM_STATUS");
        String ZOOM_AD_URI_VALUE_VOIP_MUTED = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_VALUE_VOIP_MUTED");
        conferenceZoom.handleUri("urischeme:/" + ZOOM_AD_URI_ACTION_USER_STATE + "?" + ZOOM_AD_URI_PARAM_STATUS + "=" + ZOOM_AD_URI_VALUE_VOIP_MUTED);
        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(true, conferenceID); times = 1;
        }};
    }

    /**
     * The VoIP-unmuted status must report mute false for the current conference.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingUnmuted()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};

        String ZOOM_AD_URI_ACTION_USER_STATE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_ACTION_USER_STATE");
        String ZOOM_AD_URI_PARAM_STATUS = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_PARAM_STATUS");
        String ZOOM_AD_URI_VALUE_VOIP_UNMUTED = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_VALUE_VOIP_UNMUTED");
        conferenceZoom.handleUri("urischeme:/" + ZOOM_AD_URI_ACTION_USER_STATE + "?" + ZOOM_AD_URI_PARAM_STATUS + "=" + ZOOM_AD_URI_VALUE_VOIP_UNMUTED);
        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(false, conferenceID); times = 1;
        }};
    }

    /**
     * Without a conference, a mute status URI must not reach the headset manager at all.
     */
    @Test
    public void testHeadsetManagerNotNotifiedIfNoConference()
    {
        String ZOOM_AD_URI_ACTION_USER_STATE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_ACTION_USER_STATE");
        String ZOOM_AD_URI_PARAM_STATUS = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_PARAM_STATUS");
        String ZOOM_AD_URI_VALUE_VOIP_MUTED = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_VALUE_VOIP_MUTED");
        conferenceZoom.handleUri("urischeme:/" + ZOOM_AD_URI_ACTION_USER_STATE + "?" + ZOOM_AD_URI_PARAM_STATUS + "=" + ZOOM_AD_URI_VALUE_VOIP_MUTED);
        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(anyBoolean, anyString); times = 0;
        }};
    }

    /**
     * A headset mute must send the meeting command URI with the mute action, once.
     */
    @Test
    public void testMeetingMutedWhenHeadsetMuted() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, conferenceID);

        // The expected URI is the OS prefix, then the command action, then "?" + parameter + "=" +
        // value, all taken from the service's constants.
        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_MUTE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_MUTE");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_MUTE)); times = 1;
        }};
    }

    /**
     * A headset unmute must send the meeting command URI with the unmute action, once.
     */
    @Test
    public void testMeetingUnmutedWhenHeadsetUnmuted() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(false, conferenceID);

        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_UNMUTE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_UNMUTE");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_UNMUTE)); times = 1;
        }};
    }

    @Test
    @Ignore
    public void testMeetingNotNotifiedWhenHeadsetMutedForOtherCall() throws IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, "654321");
        new Verifications()
        {{
            desktop.browse((URI) any); times = 0;
        }};
    }

    /**
     * When the meeting audio has not been joined, a headset mute must send nothing to the client.
     */
    @Test
    public void testMeetingWithAudioNotJoinedNotNotifiedWhenHeadsetMuteChanged() throws IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        // Clears the audio-joined flag directly, after the join has run.
        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoined", false);
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, conferenceID);
        new Verifications()
        {{
            desktop.browse((URI) any); times = 0;
        }};
    }

    /**
     * When the client is reported not installed, a mute must send nothing, even with audio marked
     * as joined.
     */
    @Test
    public void testMeetingNotNotifiedWhenUninstalled(@Mocked final ZoomWindowsClientInfo winClientInfo, @Mocked final ZoomMacClientInfo macClientInfo) throws IOException
    {
        final String conferenceID = "123456";
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations()
        {{
            mClientInfo.isInstalled(); result = false;
        }};
        conferenceZoom.updateConferenceAudioJoined(true);
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, conferenceID);
        new Verifications()
        {{
            desktop.browse((URI) any); times = 0;
        }};
    }

    /**
     * A headset hang-up for the current conference ID must send the default leave action, once.
     */
    @Test
    public void testLeaveMeetingOnHeadsetHangUp() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        conferenceZoom.getHeadsetManagerListener().hangUp(conferenceID);

        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION)); times = 1;
        }};
    }

    /**
     * A hang-up for a different ID ("456321" against "123456") must not send the leave action.
     */
    @Test
    public void testMeetingNotEndedOnHeadsetHangUpForOtherID() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        conferenceZoom.getHeadsetManagerListener().hangUp("456321");

        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION)); times = 0;
        }};
    }

    /**
     * When a phone call starts while meeting audio is joined, the status change must send the
     * leave-VoIP-audio command once.
     */
    @Test
    public void testAudioLeftWhenInCallWhileInMeeting() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
            globalStatusService.isLocallyOnThePhone(); result = true;
        }};
        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoined", true);
        conferenceZoom.onStatusChanged();
        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO)); times = 1;
        }};
    }

    /**
     * When meeting audio was not joined, a phone call starting must not send any command.
     */
    @Test
    public void testAudioNotChangedWhenInMeetingWithoutAudioAndInCall() throws IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            globalStatusService.isLocallyOnThePhone(); result = true;
        }};
        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoined", false);
        conferenceZoom.onStatusChanged();

        new Verifications()
        {{
            desktop.browse((URI) any); times = 0;
        }};
    }

    /**
     * When the phone call ends while the meeting is on hold and audio was joined before the hold,
     * the join-VoIP-audio command must be sent once.
     */
    @Test
    public void testAudioJoinedWhenNoLongerInCallWhileInMeeting() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
            globalStatusService.isLocallyOnThePhone(); result = false;
        }};
        // The two flags describe the state left by an earlier hold: audio was joined, then the
        // call put the meeting on hold.
        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoinedBeforeHold", true);
        Deencapsulation.setField(conferenceZoom, "mConferenceIsOnHold", true);
        conferenceZoom.onStatusChanged();
        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO)); times = 1;
        }};
    }

    /**
     * When audio was not joined before the hold, ending the call must not rejoin audio.
     */
    @Test
    public void testAudioNotJoinedWhenPreviouslyNotJoinedWhenNoLongerInCall() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            globalStatusService.isLocallyOnThePhone(); result = false;
        }};
        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoinedBeforeHold", false);
        Deencapsulation.setField(conferenceZoom, "mConferenceIsOnHold", true);
        conferenceZoom.onStatusChanged();
        final String AD_ZOOM_URI_ACTION_MEETING_CMD = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_MEETING_CMD");
        final String AD_ZOOM_URI_PARAM_ACTION = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_PARAM_ACTION");
        final String AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO");
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + AD_ZOOM_URI_ACTION_MEETING_CMD + "?" + AD_ZOOM_URI_PARAM_ACTION + "=" + AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO)); times = 0;
        }};
    }

    /**
     * With isMac false, start must still install a ConferenceHeadsetManagerListener.
     */
    @Test
    public void testConferenceHeadsetManagerListenerUsedOnWindows(@Mocked final OSUtils osUtils)
    {
        new Expectations()
        {{
            OSUtils.isMac(); result = false;
        }};
        ConferenceServiceZoomImpl conference = new ConferenceServiceZoomImpl();
        conference.start(mBundleContext);
        Assert.assertTrue(conference.getHeadsetManagerListener() instanceof ConferenceServiceZoomImpl.ConferenceHeadsetManagerListener);
    }

    @Test
    public void testConferenceHeadsetManagerListenerUsedOnMac()
    {
        // Partial mocking of OSUtils alters only isMac and leaves the other members real; the
        // previous test mocks the whole class.
        new Expectations(OSUtils.class)
        {{
            OSUtils.isMac();
            result = true;
        }};
        ConferenceServiceZoomImpl conference = new ConferenceServiceZoomImpl();
        conference.start(mBundleContext);
        Assert.assertTrue(conference.getHeadsetManagerListener() instanceof ConferenceServiceZoomImpl.ConferenceHeadsetManagerListener);
    }

    /**
     * A meetingState URI with InMeeting=false for a connected conference must end the headset call
     * for that ID once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingEnded()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
            conference.hasConnected(); result = true;
        }};
        conferenceZoom.handleUri("urischeme:/meetingState?InMeeting=false" + "&ID=" + conferenceID);
        new Verifications()
        {{
            headsetManager.ended(conferenceID); times = 1;
        }};
    }

    /**
     * Cancelling a held conference must end its headset call once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingCancelled()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        conferenceZoom.onConferenceCancelled();
        new Verifications()
        {{
            headsetManager.ended(conferenceID); times = 1;
        }};
    }

    /**
     * InMeeting=true for the conference ID must report the outgoing call as answered, once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingStarted()
    {
        final String conferenceID = "123456";
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        conferenceZoom.handleUri("urischeme:/meetingState?InMeeting=true" + "&ID=" + conferenceID);
        new Verifications()
        {{
            headsetManager.outgoingAnswered(conferenceID); times = 1;
        }};
    }

    /**
     * The audio-none status must mark the headset call inactive.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenConferenceAudioLeft()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        String ZOOM_AD_URI_ACTION_USER_STATE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_ACTION_USER_STATE");
        String ZOOM_AD_URI_PARAM_STATUS = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_PARAM_STATUS");
        String ZOOM_AD_URI_VALUE_AUDIO_NONE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_VALUE_AUDIO_NONE");
        conferenceZoom.handleUri("urischeme:/" + ZOOM_AD_URI_ACTION_USER_STATE + "?" + ZOOM_AD_URI_PARAM_STATUS + "=" + ZOOM_AD_URI_VALUE_AUDIO_NONE);
        new Verifications()
        {{
            headsetManager.setActive(conferenceID, false); times = 1;
        }};
    }

    /**
     * The VoIP-unmuted status must mark the headset call active.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenConferenceAudioJoined()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        String ZOOM_AD_URI_ACTION_USER_STATE = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_ACTION_USER_STATE");
        String ZOOM_AD_URI_PARAM_STATUS = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_PARAM_STATUS");
        String ZOOM_AD_URI_VALUE_VOIP_UNMUTED = (String) Deencapsulation.getField(ConferenceServiceZoomImpl.class, "ZOOM_AD_URI_VALUE_VOIP_UNMUTED");
        conferenceZoom.handleUri("urischeme:/" + ZOOM_AD_URI_ACTION_USER_STATE + "?" + ZOOM_AD_URI_PARAM_STATUS + "=" + ZOOM_AD_URI_VALUE_VOIP_UNMUTED);
        new Verifications()
        {{
            headsetManager.setActive(conferenceID, true); times = 1;
        }};
    }

    /**
     * Cancelling must reset the meeting options. times = 3 counts setValue calls across every
     * ZoomMeetingOption instance.
     */
    @Test
    public void testZoomOptionsResetWhenMeetingEnded(@Mocked final ZoomMeetingOption zmo)
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            conference.getConfId(); result = conferenceID;
        }};
        conferenceZoom.onConferenceCancelled();
        new Verifications()
        {{
            zmo.setValue(conferenceZoom, anyBoolean); times = 3;
        }};
    }

    /**
     * When an outdated client is running and the check task times out, start must still force an
     * install.
     */
    @Test
    public void testClientExitsWhenWrongVersionWontDie(@Mocked final ZoomWindowsClientInfo winClientInfo,
                                                                @Mocked final ZoomMacClientInfo macClientInfo,
                                                                @Mocked final FutureTask<Boolean> checkClientTask)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations()
        {{
            // getState reports WRONG_VERSION, and isRunning stays true for at least two checks, so
            // the client looks as if it will not stop.
            mClientInfo.getState(); result = ZoomClientState.WRONG_VERSION; minTimes = 1;
            mClientInfo.isRunning(); result = true; minTimes = 2;

            // Every FutureTask is mocked, so the check's get throws TimeoutException at once,
            // without waiting.
            checkClientTask.get(anyLong, (TimeUnit) any);
            result = new TimeoutException();

            mBundleContext.addServiceListener((ServiceListener) any); minTimes = 1;
        }};

        // Partial expectations on the service class return 0 for the kill-check interval, so
        // repeated checks do not wait between them.
        new Expectations(ConferenceServiceZoomImpl.class)
        {{
            conferenceZoom.getKillClientCheckEvery(); result = 0;
        }};

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 1;
        }};
    }

    /**
     * An outdated client that is not running must be upgraded at once with install(..., true).
     */
    @Test
    public void testClientUpgradesWhenWrongVersionNotRunning(@Mocked final ZoomWindowsClientInfo winClientInfo, @Mocked final ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations()
        {{
            mClientInfo.getState(); result = ZoomClientState.WRONG_VERSION; minTimes = 1;
            mClientInfo.isRunning(); result = false; minTimes = 1;
        }};

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
           mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 1;
        }};
    }

    /**
     * When no ArgDelegationPeer is available yet, start must register as a service listener and
     * must not install.
     */
    @Test
    public void testClientDoesntUpgradeWhenCantReceiveURI(final @Mocked ZoomWindowsClientInfo winClientInfo, final @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations()
        {{
            mBundleContext.addServiceListener(conferenceZoom); times = 1;

            ConferenceActivator.getArgDelegationPeer(); result = null; times = 1;
        }};

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 0;
        }};
    }

    /**
     * After a peer registration event arrives, serviceChanged must go on to install the outdated
     * client once.
     */
    @Test
    public void testClientUpgradesOnceCanReceiveURI(
            @Injectable ServiceEvent serviceEvent,
            @Injectable ServiceReference<?> serviceReference,
            @Injectable ArgDelegationPeer argDelegationPeer,
            @Mocked ZoomWindowsClientInfo winClientInfo, @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations()
        {{
            mBundleContext.addServiceListener(conferenceZoom); times = 1;

            ConferenceActivator.getArgDelegationPeer(); result = null; times = 1;

            // Type 1 is ServiceEvent.REGISTERED in OSGi, and the event's reference resolves to the
            // injectable ArgDelegationPeer.
            serviceEvent.getType(); result = 1;
            serviceEvent.getServiceReference(); result = serviceReference;
            mBundleContext.getService(serviceReference); result = argDelegationPeer;

            mClientInfo.getState(); result = ZoomClientState.WRONG_VERSION; minTimes = 1;
            mClientInfo.isRunning(); result = false; minTimes = 1;
            ConferenceActivator.getArgDelegationPeer(); result = null; times = 1;
        }};

        conferenceZoom.start(mBundleContext);
        conferenceZoom.serviceChanged(serviceEvent);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 1;
        }};
    }
    
    /**
     * With the client at the right version, start must never call install, with either flag value.
     */
    @Test
    public void testClientDoesNotUpgradeWhenCorrectVersionNotRunning(@Mocked final ZoomWindowsClientInfo winClientInfo, @Mocked final ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        // The MockUp replaces initializeConfiguration with an empty body, so start does not run
        // the configuration step.
        new MockUp<ConferenceServiceZoomImpl>()
        {
            @Mock
            void initializeConfiguration()
            {
            }
        };

        new Expectations()
        {{
            mClientInfo.getState(); result = ZoomClientState.INSTALLED; minTimes = 1;
        }};

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback) any, anyBoolean); times = 0;
        }};
    }

    /**
     * Routes FutureTasks submitted to the threading service onto a real two-thread pool, so the
     * client check actually runs while start proceeds.
     */
    private void getThreadingServiceExpectationsForZoomUpgradeTesting()
    {
    	ExecutorService executor = Executors.newFixedThreadPool(2);
    	// Kept in the field so tearDown can shut the pool down after the test.
    	mUpgradeExecutor = executor;
    	
	    new Expectations()
	    {{
	        // The delegate's parameters match submit(String, FutureTask), which JMockit needs in
	        // order to route the call to it.
	        threadingService.submit(anyString, (FutureTask<Boolean>) any);
	        result = new Delegate<ThreadingServiceImpl>()
	        {
	            @SuppressWarnings("unused")
	            void submit(String s, FutureTask<Boolean> task)
	            {
	            	executor.submit(task);
	            }
	        };
	    }};
    }
    
    /**
     * An outdated client that is running but not in a meeting must be upgraded once.
     */
    @Test
    public void testClientUpgradesWhenWrongVersionRunningNotInMeeting(@Mocked final ZoomWindowsClientInfo winClientInfo, @Mocked final ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        getThreadingServiceExpectationsForZoomUpgradeTesting();
        
        new Expectations()
        {{
            mClientInfo.getState(); result = ZoomClientState.WRONG_VERSION; minTimes = 1;
            mClientInfo.isRunning(); result = true; minTimes = 1;
        }};
        
        // After a 100 ms pause on another thread, this posts a meetingState URI with
        // InMeeting=false while start runs on the test thread. It is the client's answer to the
        // service's check.
        Runnable simulateZoomReply = new Runnable()
        {
            @Override
            public void run()
            {
            	try
				{
					Thread.sleep(100);
					conferenceZoom.handleUri("urischeme:/meetingState?InMeeting=false&ID=0123456789");
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
            }
        };

        // runAsync uses the common pool, so the reply does not depend on the upgrade pool's
        // threads.
        CompletableFuture.runAsync(simulateZoomReply);

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 1;
        }};
    }

    /**
     * An outdated client that replies InMeeting=true for a connected conference must not be
     * upgraded.
     */
    @Test
    public void testClientDoesNotUpgradeWhenWrongVersionRunningInMeeting(@Mocked final ZoomWindowsClientInfo winClientInfo, @Mocked final ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        getThreadingServiceExpectationsForZoomUpgradeTesting();
        
        new MockUp<ConferenceServiceZoomImpl>()
        {
            @Mock
            void initializeConfiguration()
            {
            }
        };

        new Expectations()
        {{
            mClientInfo.getState(); result = ZoomClientState.WRONG_VERSION; minTimes = 1;
            mClientInfo.isRunning(); result = true; minTimes = 1;
            conference.hasConnected(); result = true; minTimes = 1;
        }};

        Runnable simulateZoomReply = new Runnable()
        {
            @Override
            public void run()
            {
            	try
				{
					Thread.sleep(100);
					conferenceZoom.handleUri("urischeme:/meetingState?InMeeting=true&ID=0123456789");
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
            }
        };

        CompletableFuture.runAsync(simulateZoomReply);

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 0;
        }};
    }
    
    /**
     * When an outdated running client does not answer in time, start must exit it once and then
     * install once.
     */
    @Test
    public void testClientExitsAndUpgradeWhenWrongVersionNotResponding(@Mocked final ZoomWindowsClientInfo winClientInfo,
                                                                @Mocked final ZoomMacClientInfo macClientInfo,
                                                                @Mocked final FutureTask<Boolean> checkClientTask)
            throws InterruptedException, ExecutionException, TimeoutException
    {
    	mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        // Recording exitMeetingClient on the partially mocked service replaces the real exit, so
        // the later verification only counts calls. The interval stub returns 0L so the checks do
        // not wait.
        new Expectations(ConferenceServiceZoomImpl.class)
        {{
        	conferenceZoom.exitMeetingClient();
            conferenceZoom.getKillClientCheckEvery(); result = 0L;
        }};
        
        new Expectations()
        {{
            mClientInfo.getState(); result = ZoomClientState.WRONG_VERSION; minTimes = 1;
            mClientInfo.isRunning(); result = true;

            checkClientTask.get(anyLong, (TimeUnit) any);
            result = new TimeoutException();
        }};
        
        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
        	conferenceZoom.exitMeetingClient(); times = 1;
            mClientInfo.install((ConferenceClientInstalledCallback) any, true); times = 1;
        }};
    }

    /**
     * Builds a special message from "aFriendAddress" to "myAddress". It always carries payload ID
     * "123456", the key several tests use for stored dialogs and headset IDs.
     */
    private JSONObject buildJson(String action, boolean isAck, boolean timeout, String version)
    {
        final JSONObject messageData = new JSONObject();
        messageData.put("To", "myAddress");
        messageData.put("From", "aFriendAddress");
        messageData.put("Ack", isAck);
        messageData.put("Action", action);
        // A null version is stored as is. The Accept handling reads a null version as an older
        // peer and also treats the message as Joined.
        messageData.put("Version", version);
        messageData.put("Timeout", timeout);
        final JSONObject payload = new JSONObject();
        payload.put("ID", "123456");
        payload.put("message", "a fine and relevant payload");

        messageData.put("Payload", payload);
        
        return messageData;
    }
    
    /**
     * The short form used by most tests: no timeout and version "1.1".
     */
    private JSONObject buildJson(String action, boolean isAck) 
    {
    	return buildJson(action, isAck, false /* Timeout */, "1.1" /* Version */);
    }

    /**
     * Marks the client installed, then joins with no chat room and no call, so a mocked Conference
     * sits in mConf for the rest of the test.
     */
    private void installZoomAndJoinConference()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, null);
    }
    
    /**
     * Records a CoS whose mashups forbid meetings, then delivers it, so the rest of the test runs
     * with meetings disabled.
     */
    private void conferenceNotAllowedExpectations(@Mocked CPCos cos, @Mocked CPCos.SubscribedMashups mashups)
    {
        new Expectations()
        {{
            cos.getSubscribedMashups(); result = mashups;
            mashups.isZoomMeetingAllowed(); result = false;
        }};
    
        this.conferenceZoom.onCosReceived(cos);
    }

    /**
     * Rebuilds the set-config URI the service is expected to browse to when sFirstUri is set.
     */
    private URI getDefaultConfigurationOptionsUri() throws URISyntaxException
    {
        String action = Deencapsulation.getField(ConferenceServiceZoomImpl.class, "AD_ZOOM_URI_ACTION_SET_CONFIG");
        // On Windows the action gets a leading "/", matching the three-slash prefix used there.
        if (OSUtils.IS_WINDOWS)
            action = "/" + action;
        
        final URIBuilder builder = new URIBuilder();
        builder.setScheme("meetingurischeme");
        builder.setHost(action);
        
        // The list must hold name, value pairs in order. For example ["a", "1", "b", "2"] gives
        // "?a=1&b=2". An odd count makes params[i + 1] run past the end of the array.
        String[] params = conferenceZoom.getConfigurationParamsList().toArray(new String[conferenceZoom.getConfigurationParamsList().size()]);

        for (int i = 0; i < params.length; i += 2)
            builder.addParameter(params[i], params[i + 1]);
        
        return builder.build();
    }
}
