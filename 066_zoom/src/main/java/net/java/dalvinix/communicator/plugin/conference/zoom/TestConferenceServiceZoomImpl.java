/*
 * Unit tests for ConferenceServiceZoomImpl, run under JMockit with its collaborating services,
 * platform classes and dialogs replaced by mocks. Before each test, init registers those mocks in
 * a ServiceMap, records optional defaults (minTimes = 0) and builds a fresh service. Each test
 * then drives one entry point, such as handleUri, handleSpecialMessage, joinConference, start,
 * quitMeetingClient or a headset listener callback, and verifies the calls that follow. Commands
 * to the meeting client show up as desktop.browse calls on URIs whose scheme prefix differs on
 * macOS. Static fields of the service outlive each instance and are reset in init. Private helpers
 * build JSON chat messages, fake process listings and a synchronous token fetch, so asynchronous
 * paths finish inside the test thread.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import mockit.FullVerifications;
import mockit.Injectable;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.gui.main.configforms.ConfigurationFrame;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ReceivedConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.impls.AbstractConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.impls.ExportedConference;
import net.java.dalvinix.communicator.plugin.conference.impls.JoinConferenceDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.OptionListConfigurationPanel;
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
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.UnitTestDelegates;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Assume;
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
    /**
     * Supplies formatNumberToE164 for the dial-out test; calls that no test records return mock
     * defaults.
     */
    @Mocked
    PhoneNumberUtilsService phoneNumberUtilsService;

    /**
     * Handed to start(). The upgrade tests record addServiceListener and getService on it to
     * simulate the ArgDelegationPeer service being registered after start.
     */
    @Mocked
    BundleContext mBundleContext;

    /**
     * Mocked concrete configuration service. In init it is passed to
     * ConfigurationServiceExpectations.record together with the global and user scopes below.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    /**
     * Scheduling and submission go through this mock, so scheduled or submitted work does nothing
     * unless a test installs a delegate or captures the runnable and runs it itself.
     */
    @Mocked
    ThreadingService threadingService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * Tests verify onEvent calls with exact event types and exact parameter arrays or lists, so
     * the order and spelling of parameters matter.
     */
    @Mocked
    AnalyticsService analyticsService;

    @Mocked WISPAService wispaService;

    /**
     * Returns deviceConfiguration from getDeviceConfiguration, as recorded in init.
     */
    @Mocked
    MediaService mediaService;

    /**
     * Registered in the service map; testStop verifies that the service unregisters itself from it
     * as a COS callback.
     */
    @Mocked
    ClassOfServiceService cosService;

    /**
     * Global configuration scope, wired into the configuration mock by
     * ConfigurationServiceExpectations.record.
     */
    @Mocked
    ScopedConfigurationService global;

    /**
     * User configuration scope. Init makes the EULA flag and COS_ALLOWS_MAX_UC read as true, and
     * the subscriber tests verify that ZOOM_SUBSCRIBER_EXISTS is written here.
     */
    @Mocked
    ScopedConfigurationService user;

    /**
     * Its static initializer is stubbed, so loading the class runs none of its static setup. The
     * subscriber and stop tests verify the notifications sent to it.
     */
    @Mocked(stubOutClassInitialization = true)
    ZoomAvatarUpdater zoomAvatarUpdater;

    /**
     * Reports the client as installed by default, per init.
     */
    @Mocked
    ZoomClientState zoomClientState;

    /**
     * Resolves aFriendAddress with myUniqueId to friendMetaContact. This is the first link in the
     * chain that routes outgoing special messages to friendContact.
     */
    @Mocked
    MetaContactListService metaContactListService;

    @Mocked
    DeviceConfiguration deviceConfiguration;

    @Mocked
    CommPortalService commPortalService;

    /**
     * Mocked, so deleteDirectory touches no disk and can be counted in the quit tests.
     */
    @Mocked
    FileUtils fileUtils;

    /**
     * The static getters of AccountUtils return accountID and protocolProvider, per init; its
     * static initializer is stubbed.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountUtils accountUtils;

    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    /**
     * The single provider for IM, telephony and special messaging; init maps its operation-set
     * lookups to the mocks below.
     */
    @Mocked
    ProtocolProviderService protocolProvider;

    @Mocked
    MetaContact friendMetaContact;

    @Mocked
    Contact friendContact;

    @Mocked
    OperationSetBasicInstantMessaging operationSetBasicInstantMessaging;

    /**
     * Builds outgoing special messages. Tests record createSpecialMessage("zoom", ...) to get back
     * a known ImMessage that they can then verify being sent.
     */
    @Mocked
    OperationSetSpecialMessaging operationSetSpecialMessaging;

    /**
     * Any Conference the service constructs is mocked, and calls recorded or verified on
     * mConference match it. This stands in for the service's current conference in most tests.
     */
    @Mocked(stubOutClassInitialization = true)
    Conference mConference;

    /**
     * Callback passed to onConferenceClientInstalled and startConference.
     */
    @Mocked
    ConferenceClientNotInstalledCallback confdCallback;

    @Mocked
    GlobalDisplayDetailsService globalDisplayDetailsService;

    @Mocked
    GlobalStatusService globalStatusService;

    /**
     * JNA's Windows registry helper is mocked, together with WinReg below, so its calls return
     * mock defaults instead of reading the registry.
     */
    @Mocked
    Advapi32Util advapi32Util;

    @Mocked
    WinReg winReg;

    /**
     * Static SwingUtilities calls are mocked: invokeLater does not run its argument, and
     * isEventDispatchThread reports true, per init.
     */
    @Mocked
    SwingUtilities swingUtilities;

    /**
     * Display tests verify setVisible, getConfigurationContainer and the waiting-cursor toggles on
     * this mock.
     */
    @Mocked
    UIService uiService;

    /**
     * The exit-URI test checks that beginShutdown is not called on it.
     */
    @Mocked
    ShutdownService shutdownService;

    /**
     * Desktop.getDesktop returns this mock. Commands to the meeting client are observed as browse
     * calls with a URI built from meetingUriScheme.
     */
    @Mocked
    Desktop desktop;

    /**
     * Static macOS opener with its static setup stubbed; the foreground tests count
     * applicationDidBecomeActive.
     */
    @Mocked(stubOutClassInitialization = true)
    ZoomMeetingMacOpener zoomMeetingMacOpener;

    /**
     * Headset manager mock; many tests count its incoming, answered, ended, mute and active
     * notifications.
     */
    @Mocked
    HeadsetManagerService headsetManager;

    /**
     * Placed in the service map so lookups of the delegation peer find a mock by default.
     */
    @Mocked
    ArgDelegationPeer argDelegationPeer;

    /**
     * Listener registered by the conference-progress tests to receive onConferencesChanged.
     */
    @Mocked
    ConferenceService.ConferencesListener mConferenceListener;

    /**
     * Telephony mocks for testSimultaneousMeetingAndCall: one unrelated call and one call that the
     * conference reports as uplifted, each with a single peer.
     */
    @Mocked
    OperationSetBasicTelephony opSetBasicTelephony;

    @Mocked
    Call differentCall;

    @Mocked
    Call upliftedCall;

    @Mocked
    CallPeer differentCallPeer;

    @Mocked
    CallPeer upliftedCallPeer;

    /**
     * Client-info mock chosen per test from the Windows and Mac variants by OSUtils.IS_WINDOWS, so
     * recorded getState, isRunning, isInstalled and install calls go to that one.
     */
    private ZoomClientInfo mClientInfo;
    /**
     * A fresh instance per test, created in init after the expectations are recorded.
     */
    protected ConferenceServiceZoomImpl conferenceZoom;
    private ServiceMap serviceMap;

    private String meetingUriScheme;
    /**
     * The scheme the service reports from getProtocol; the tests build inbound URIs as protocol +
     * ":/path?query".
     */
    private String protocol;
    /**
     * Real executor created by the upgrade helper; tearDown shuts it down so its threads don't
     * outlive the test.
     */
    private ExecutorService mUpgradeExecutor;

    /**
     * Runs before each test. It sets a fixed hash salt, registers the mocks, and records defaults
     * that a test can override with its own later Expectations. It then builds the service and
     * resets static state left by the previous test. The unchecked suppression covers the cast of
     * the reflectively read dialog map.
     */
    @SuppressWarnings("unchecked")
    @Before
    public void init()
    {
        // A fixed salt keeps hashed values repeatable; the expected hashed IDs in the sanitiser
        // tests depend on it.
        Hasher.setSalt("1234567890");

        // Must run first, because the activator and utility expectation helpers below are built
        // from serviceMap.
        initDependencies();

        // Each helper makes an activator or utility class hand out services from serviceMap, so
        // lookups made by the service under test return the mocks.
        new ZoomActivatorExpectations(serviceMap);
        new ConferenceActivatorExpectations(serviceMap);
        new ProtocolProviderActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global, user);
        new UtilActivatorExpectations(serviceMap);
        new ServiceUtilsExpectations(serviceMap);

        // Defaults for the whole test. minTimes = 0 makes each recorded call optional, so a test
        // that never reaches it doesn't fail, and a later Expectations block in the test can
        // replace the result.
        new Expectations()
        {{
            SwingUtilities.invokeLater(withNotNull());
            minTimes = 0;

            // Reports that callers are already on the event dispatch thread.
            SwingUtilities.isEventDispatchThread();
            result = true;
            minTimes = 0;

            // Installed by default; tests that need an uninstalled client record isInstalled on
            // the client-info mock instead.
            zoomClientState.isInstalled();
            result = true;
            minTimes = 0;

            mediaService.getDeviceConfiguration();
            result = deviceConfiguration;
            minTimes = 0;

            AccountUtils.getImAccount();
            result = accountID;
            minTimes = 0;

            AccountUtils.getImProvider();
            result = protocolProvider;
            minTimes = 0;

            // One registered telephony provider; testSimultaneousMeetingAndCall later records an
            // OperationSetBasicTelephony for it.
            AccountUtils.getRegisteredProviders(OperationSetBasicTelephony.class);
            result = Arrays.asList(protocolProvider);
            minTimes = 0;

            protocolProvider.getAccountID();
            result = accountID;
            minTimes = 0;

            protocolProvider.getOperationSet(OperationSetBasicInstantMessaging.class);
            result = operationSetBasicInstantMessaging;
            minTimes = 0;

            protocolProvider.getOperationSet(OperationSetSpecialMessaging.class);
            result = operationSetSpecialMessaging;
            minTimes = 0;

            // "myAddress" matches the To field that buildJson writes, and "myUniqueId" is the
            // account key used in the contact lookup below.
            accountID.getAccountAddress(); result = "myAddress"; minTimes = 0;
            accountID.getAccountUniqueID(); result = "myUniqueId"; minTimes = 0;

            // Resolves the sender aFriendAddress: the meta contact gives friendContact, whose
            // provider is protocolProvider, which gives the IM operation set. Tests verify
            // sendInstantMessage(friendContact, ...) through this chain.
            metaContactListService.findMetaContactByContact(
                "aFriendAddress", "myUniqueId");
            result = friendMetaContact;
            minTimes = 0;

            friendMetaContact.getIMContact();
            result = friendContact;
            minTimes = 0;

            friendContact.getProtocolProvider();
            result = protocolProvider;
            minTimes = 0;

            // Desktop.getDesktop is static and returns the desktop field, on which browse calls
            // are verified.
            Desktop.getDesktop();
            result = desktop;
            minTimes = 0;

            // The delegate echoes the key, so user-facing strings equal their resource keys. That
            // is why dialogs are verified with keys such as "service.gui.ERROR".
            resourceManagementService.getI18NString(anyString);
            result = new Delegate<Object>()
            {
                public String getI18NString(String key)
                {
                    return key;
                }
            };
            minTimes = 0;

            // EULA accepted by default; testHandleSpecialMessageAck_eulaNotAccepted records false
            // to override it.
            user.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = true; minTimes = 0;

            user.getBoolean("net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC", anyBoolean);
            result = true; minTimes = 0;
        }};
        new ConfigurationUtilsExpectations(serviceMap);

        // Created after all expectations are recorded, so its constructor already sees the mocked
        // services.
        conferenceZoom = new ConferenceServiceZoomImpl();

        // Clear mReceivedConfDialogs before each test
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogs =
            (Map<String, ReceivedConferenceDialogCreator>)
            Deencapsulation.getField(ConferenceServiceZoomImpl.class, "mReceivedConfDialogs");
        // The received-dialog map is static and is read through the class. Without this clear,
        // dialogs registered by an earlier test would still be present.
        receivedConfDialogs.clear();
        // The static first-URI flag starts false, so only the test that sets it to true exercises
        // the resend path.
        Deencapsulation.setField(ConferenceServiceZoomImpl.class, "sFirstUri", false);

        // Setup defaults
        meetingUriScheme = OSUtils.isMac() ? "meetingurischeme://" : "meetingurischeme:///";
        // Read from the service instead of hard-coded, so the inbound test URIs stay in step with
        // its scheme.
        protocol = conferenceZoom.getProtocol();

        new CallConference();
    }

    /**
     * Collects the mocked services into the ServiceMap that the activator and utility expectation
     * helpers serve from.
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
        serviceMap.put(wispaService);
        serviceMap.put(phoneNumberUtilsService);
    }

    /**
     * With sFirstUri true, the first meetingState URI after install must push the configuration
     * options to the client once and then clear the flag.
     */
    @Test
    public void TestConfigResentAfterReceivingFirstURI() throws URISyntaxException, IOException
    {
        // Set on the class because the field is static.
        Deencapsulation.setField(ConferenceServiceZoomImpl.class, "sFirstUri", true);
        // Fixes the recorded-conferences string before the service sends its URI and before the
        // expected URI is built, so both read the same value.
        new Expectations()
        {{
                resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES");
                result = "dummyMeetingsDirectory";
        }};

        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");

        // Built from the same getConfigurationParamsList the service uses, so the comparison holds
        // whatever options the list contains, as long as both read the same state.
        URI configurationOptionsUri = getDefaultConfigurationOptionsUri();

        new Verifications()
        {{
            // times = 1 pins it to a single send for the one URI handled.
            desktop.browse(configurationOptionsUri);
            times = 1;
        }};
        // Reading the static field through the instance returns the same value that the
        // class-level set changed.
        assertFalse((Boolean)Deencapsulation.getField(conferenceZoom, "sFirstUri"));
    }

    /**
     * With branding disallowed, the test feeds two error URIs and still expects the
     * non-existent-meeting error dialog to be constructed at least once.
     */
    @Test
    public void testUnbrandedIgnoringURIs(final @Mocked ErrorDialog errorDialog)
    {
        // Expectations(conferenceZoom) partially mocks this one instance: only brandingAllowsZoom
        // is replaced, and its other methods run for real.
        new Expectations(conferenceZoom)
        {{
            conferenceZoom.brandingAllowsZoom();
            result = false;
        }};

        // Uses lowercase errorType and action keys, unlike the capitalised ErrorType, Action and
        // Reason keys in the join-failure tests below.
        conferenceZoom.handleUri(protocol + ":/error?errorType=meetingDoesNotExist&action=join");
        conferenceZoom.handleUri(protocol + ":/error/?errorType=DialOut_NoCallInProgress");
        new Verifications()
        {{
            new ErrorDialog("service.gui.ERROR", "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT");
        }};
    }

    /**
     * A joinMeetingError with Reason Meeting_Not_Exist must log ACC_MEET_JOIN_FAILED with ["err",
     * reason] and show the UNABLE_TO_JOIN_NON_EXISTENT message.
     */
    @Test
    public void testAnalyticForFailingToJoinNonExistentMeeting(final @Mocked ErrorDialog errorDialog)
    {
        conferenceZoom.handleUri(protocol + ":/error?ErrorType=joinMeetingError&Action=join&Reason=Meeting_Not_Exist");
        new Verifications()
        {{
            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOIN_FAILED, new String[]{"err", "Meeting_Not_Exist"});
            new ErrorDialog("service.gui.ERROR", "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT");
        }};
    }

    /**
     * With Reason Error_Unknown, the reason is still logged as ["err", "Error_Unknown"], but the
     * dialog uses UNABLE_TO_JOIN_CLIENT instead.
     */
    @Test
    public void testAnalyticForFailingToJoinMeetingUnknownError(final @Mocked ErrorDialog errorDialog)
    {
        conferenceZoom.handleUri(protocol + ":/error?ErrorType=joinMeetingError&Action=join&Reason=Error_Unknown");
        new Verifications()
        {{
            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOIN_FAILED, new String[]{"err", "Error_Unknown"});
            new ErrorDialog("service.gui.ERROR", "plugin.conference.UNABLE_TO_JOIN_CLIENT");
        }};
    }

    /**
     * After onConferenceClientInstalled, with the client state reporting installed,
     * isConfAppInstalled must return true.
     */
    @Test
    public void testIsConfAppInstalled()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        assertTrue(conferenceZoom.isConfAppInstalled());
    }

    /**
     * Uses only the defaults recorded in init.
     */
    @Test
    public void testIsFullServiceEnabled()
    {
        assertTrue(conferenceZoom.isFullServiceEnabled());
    }

    /**
     * Even an Action of "none" gets a reply. The message from createSpecialMessage("zoom", ...) is
     * sent to friendContact, which is resolved from the From address.
     */
    @Test
    public void testHandleSpecialMessageReturnAck(
        final @Mocked Date delay,
        final @Mocked ImMessage ackMessage
    ) {
        // A non-ack message with Version 1.1 and Timeout false.
        JSONObject messageData = buildJson("none", false);

        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage(
                "zoom", anyString);
            result = ackMessage;
        }};
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);

        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(
                friendContact, (ContactResource)any, ackMessage, false);
        }};
    }

    /**
     * With the EULA not accepted, an Invite arriving directly or through a chat room must neither
     * construct a received-conference dialog nor call the headset manager.
     */
    @Test
    public void testHandleSpecialMessageAck_eulaNotAccepted(
        final @Mocked ChatRoom chatRoom,
        final @Mocked(stubOutClassInitialization=true)
        ReceivedConferenceDialogCreator rcvConfDialog
    ) {
        new Expectations()
        {{
            user.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;
        }};

        final JSONObject messageData = buildJson("Invite", false);

        // Both overloads are exercised: one without and one with a chat room.
        conferenceZoom.handleSpecialMessage(messageData.toString(), null);
        conferenceZoom.handleSpecialMessage(messageData.toString(), null, chatRoom);

        // We don't even want to create a meeting if the EULA has not been accepted.
        new Verifications()
        {{
            new ReceivedConferenceDialogCreator(
                conferenceZoom, "123456", "aFriendAddress",
                (ChatRoom)any, (CallConference)any);
            // maxTimes = 0 turns the recorded constructor into a check that it is never called.
            maxTimes = 0;
        }};

        // The headset manager shouldn't be used at all
        new FullVerifications(headsetManager)
        {};
    }

    /**
     * An ack for an Invite tells the current conference that the invitee, the From address
     * aFriendAddress, received it.
     */
    @Test
    public void testHandleSpecialMessageAckActionInvite(final @Mocked Date delay)
    {
        // Gives the service a current conference, the mocked mConference, for the message to
        // reach.
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Invite", true);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            mConference.onInviteAckReceived("aFriendAddress");
        }};
    }

    /**
     * A fresh Invite on an installed client must show the received-conference dialog.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionInvite(
        final @Mocked Date delay,
        final @Mocked(stubOutClassInitialization=true)
        ReceivedConferenceDialogCreator rcvConfDialog
    ) {
        // The invite was sent 10ms ago
        long currentTime = System.currentTimeMillis();
        new Expectations()
        {{
            // The service reads the send time from getTime; returning now minus 10 keeps the
            // message's age small.
            delay.getTime();
            result = currentTime - 10;
        }};

        conferenceZoom.onConferenceClientInstalled(confdCallback);
        final JSONObject messageData = buildJson("Invite", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications(){{
            rcvConfDialog.show();
        }};
    }

    /**
     * A non-ack Accept reaches the conference as onAcceptReceived for the sender.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAccept(final @Mocked Date delay)
    {
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Accept", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            mConference.onAcceptReceived("aFriendAddress");
        }};
    }

    /**
     * With no Version field (buildJson with null), an Accept is expected to count as a join as
     * well: both onAcceptReceived and onJoinedReceived must be called.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAcceptOldVersion(final @Mocked Date delay)
    {
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Accept", false, false, null);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            mConference.onAcceptReceived("aFriendAddress");
            mConference.onJoinedReceived("aFriendAddress");
        }};
    }

    /**
     * When the conference has already connected, an Accept must cause a special message to be sent
     * back to the sender; the verified message is the one createSpecialMessage returns.
     */
    @Test
    public void testHandleSpecialMessageNonAckActionAcceptHasConnected(
        final @Mocked Date delay,
        final @Mocked ImMessage upliftedMessage
    ) {
        new Expectations()
        {{
            mConference.hasConnected();
            result = true;

            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
            result = upliftedMessage;
        }};

        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Accept", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            // We've only hit the uplift-needed case if we've sent uplifted to the caller
            operationSetBasicInstantMessaging.sendInstantMessage(
                friendContact, (ContactResource)any,
                upliftedMessage, false);
        }};
    }

    /**
     * A Joined message reaches the conference as onJoinedReceived for the sender.
     */
    @Test
    public void testHandleSpecialMessageActionJoined(final @Mocked Date delay)
    {
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Joined", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            mConference.onJoinedReceived("aFriendAddress");
        }};
    }

    /**
     * A non-ack Reject reaches the conference as onRejectReceived for the sender.
     */
    @Test
    public void testHandleSpecialNonAckMessageActionReject(final @Mocked Date delay)
    {
        installZoomAndJoinConference();
        final JSONObject messageData = buildJson("Reject", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            mConference.onRejectReceived("aFriendAddress");
        }};
    }

    /**
     * A Reject ack for a meeting whose received dialog is showing must reset that dialog's call to
     * DEFAULT and dispose the dialog.
     */
    @Test
    public void testHandleSpecialAckMessageActionReject(
        final @Mocked Date delay,
        final @Mocked(stubOutClassInitialization=true)
        ReceivedConferenceDialogCreator rcvConfDialog,
        final @Mocked CallConference call
    ) {
        installZoomAndJoinConference();

        // Register the dialog as if it were showing
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            (Map<String, ReceivedConferenceDialogCreator>) Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        // The key matches the Payload ID that buildJson writes, which is how the message finds the
        // dialog.
        receivedConfDialogsMap.put("123456", rcvConfDialog);

        new Expectations()
        {{
            rcvConfDialog.getCall();
            result = call;
        }};

        final JSONObject messageData = buildJson("Reject", true);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications()
        {{
            call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            rcvConfDialog.dispose();
        }};
    }

    /**
     * A Cancel for a meeting whose received dialog is showing resets its call to DEFAULT and
     * disposes it, the same as a Reject ack.
     */
    @Test
    public void testHandleSpecialNonAckMessageActionCancel(
        final @Mocked Date delay,
        final @Mocked(stubOutClassInitialization=true)
        ReceivedConferenceDialogCreator rcvConfDialog,
        final @Mocked CallConference call
    ) {
        installZoomAndJoinConference();
        // Register the dialog as if it were showing
        Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            (Map<String, ReceivedConferenceDialogCreator>) Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put("123456", rcvConfDialog);

        new Expectations()
        {{
            rcvConfDialog.getCall();
            result = call;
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
     * Starts conference 123456 with token fetching made synchronous: schedule runs the getToken
     * runnable at once, and getToken answers straight away with the token "token" and an empty
     * entity. startConference therefore completes in the calling thread. Returns the conference
     * ID.
     */
    private String startConference()
    {
        String conferenceId = "123456";
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceId;

            // Schedule should run synchronously
            threadingService.schedule(
                "ConferenceServiceZoomImpl.getToken", (CancellableRunnable)any, anyLong);
            result = new UnitTestDelegates.SynchronousScheduleDelegate();

            commPortalService.getToken(
                (CPTokenGetterCallback)any,
                (CPOnNetworkErrorCallback)any,
                anyBoolean, anyBoolean); // isForeground and allowFurtherTokenGeneration

            // intercepts the token arg and instead of doing a real getToken request, directly calls
            // the callback
            result = new Delegate<Object>()
            {
                // The parameters mirror getToken's four arguments so that JMockit can bind the
                // delegate; the network-error callback is not called.
                public void getTokenDataReceived(
                    CPTokenGetterCallback callback,
                    CPOnNetworkErrorCallback networkErrorCallback,
                    boolean isForeground, boolean allowFurtherTokenGeneration)
                {
                    HashMap<String, Object> entity = new HashMap<>();
                    callback.onDataReceived("token", entity);
                }
            };
        }};

        conferenceZoom.startConference(conferenceId, confdCallback);

        return conferenceId;
    }

    /**
     * Starting a conference must store it in mConf and call ZoomMeetingOption.setValue exactly
     * once.
     */
    @Test
    public void testStartConference(final @Mocked ZoomMeetingOption zmo)
    {
        startConference();
        assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
        new Verifications()
        {{
            zmo.setValue(conferenceZoom, anyBoolean);
            times = 1;
        }};
    }

    /**
     * Joining behaves like starting: mConf is set, and meeting options are set exactly once.
     */
    @Test
    public void testJoinConference(
        final @Mocked(stubOutClassInitialization=true) CallConference call,
        final @Mocked ZoomMeetingOption zmo)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, call);
        assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
        new Verifications()
        {{
            zmo.setValue(conferenceZoom, anyBoolean);
            times = 1;
        }};
    }

    /**
     * Joining a second conference while one is current must cancel the first with cancel(false).
     */
    @Test
    public void testJoinConferenceWasInAConference(
        final @Mocked(stubOutClassInitialization=true) CallConference call)
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, call);
        conferenceZoom.joinConference("anotherConferenceId", "initiator", null, call);
        new Verifications()
        {{
            mConference.cancel(false);
        }};
    }

    /**
     * "zoom" is the same identifier that tests pass to createSpecialMessage when recording
     * outgoing messages.
     */
    @Test
    public void testGetHiddenMessageIdentifier()
    {
        assertEquals("zoom", conferenceZoom.getHiddenMessageIdentifier());
    }

    /**
     * createOrAdd(false) must construct a Conference with both boolean flags true and null for the
     * other arguments checked.
     */
    @Test
    public void testCreateMeetingWithVideo()
    {
        conferenceZoom.createOrAdd(false);
        new Verifications()
        {{
            // first parameter should be conferenceZoom, but I can't think of how to right now
            new Conference(
                (AbstractConferenceServiceImpl)withNotNull(),
                null, true, true, null, null, null, null);
        }};
    }

    /**
     * For an uplift, the third constructor flag follows whether local video is streaming on the
     * call, which is true here, and the fourth is false. The video check goes from the call to its
     * provider to OperationSetVideoTelephony.
     */
    @Test
    public void testUpliftMeetingWithVideo(
        final @Mocked CallConference callConference,
        final @Mocked Call call,
        final @Mocked ProtocolProviderService pps,
        final @Mocked OperationSetVideoTelephony opSetVideoTelephony)
    {
        new Expectations() {{
           callConference.getCalls();
           result = new Call[] {call};

            call.getProtocolProvider(); result = pps;
            pps.getOperationSet(OperationSetVideoTelephony.class); result = opSetVideoTelephony;
            opSetVideoTelephony.isLocalVideoStreaming(call); result = true;
        }};
        conferenceZoom.createOrAdd(callConference, true);
        new Verifications()
        {{
            // first parameter should be conferenceZoom, but I can't think of how to right now
            new Conference(
                (AbstractConferenceServiceImpl) withNotNull(),
                null, true, false, null, null, null, null);
        }};
    }

    /**
     * The same path with isLocalVideoStreaming returning false gives false, false.
     */
    @Test
    public void testUpliftMeetingWithoutVideo(
            final @Mocked CallConference callConference,
            final @Mocked Call call,
            final @Mocked ProtocolProviderService pps,
            final @Mocked OperationSetVideoTelephony opSetVideoTelephony)
    {
        new Expectations() {{
            callConference.getCalls();
            result = new Call[] {call};

            call.getProtocolProvider(); result = pps;
            pps.getOperationSet(OperationSetVideoTelephony.class); result = opSetVideoTelephony;
            opSetVideoTelephony.isLocalVideoStreaming(call); result = false;
        }};
        conferenceZoom.createOrAdd(callConference, true);
        new Verifications()
        {{
            // first parameter should be conferenceZoom, but I can't think of how to right now
            new Conference(
                (AbstractConferenceServiceImpl)withNotNull(),
                null, false, false, null, null, null, null);
        }};
    }

    /**
     * Captures the callback passed to getServiceIndicationLongTimeout and checks its SI name for
     * both video settings.
     */
    @Test
    public void testRequestConferenceId(
        final @Mocked AbstractConferenceServiceImpl.ConferenceIdCallback callback)
    {
        conferenceZoom.requestConferenceId(callback);

        new Verifications() {{
            CPDataGetterCallback cpCallback;
            // withCapture keeps the actual callback object, so its getSIName can be called inside
            // this block.
            commPortalService.getServiceIndicationLongTimeout(
                cpCallback = withCapture(),
                (CPOnNetworkErrorCallback)withNotNull());
            // The name is URL-encoded: %3F is ? and %26 is &. Decoded, it reads
            // Msph_Subscriber_CollaborationMeeting?topic=Meeting&joinBeforeHost=true&noVideoParticipant=false&noVideoHost=false,
            // and each noVideo flag is the inverse of the matching start-with-video answer.
            final String serviceIndicationWithVideo = "Msph_Subscriber_CollaborationMeeting%3Ftopic=Meeting%26joinBeforeHost=true%26noVideoParticipant=false%26noVideoHost=false";
            final String serviceIndicationWithoutVideo = "Msph_Subscriber_CollaborationMeeting%3Ftopic=Meeting%26joinBeforeHost=true%26noVideoParticipant=true%26noVideoHost=true";

            // Recorded inside the verification block, so getSIName, called just after, reads these
            // answers from the mocked callback. The second block flips both answers to false.
            new Expectations() { {
                callback.startWithParticipantsVideo(); result = true;
                callback.startWithHostVideo(); result = true;
            }};
            assertEquals(serviceIndicationWithVideo, cpCallback.getSIName());

            new Expectations() { {
                callback.startWithParticipantsVideo(); result = false;
                callback.startWithHostVideo(); result = false;
            }};
            assertEquals(serviceIndicationWithoutVideo, cpCallback.getSIName());
        }};
    }

    /**
     * Asks for the subscriber service indication with the third argument true, passing non-null
     * data and network-error callbacks.
     */
    @Test
    public void testDoesConferenceSubscriberExist(
            final @Mocked AbstractConferenceServiceImpl.ConferenceSubscriberExistsCallback callback)
    {
        conferenceZoom.doesConferenceSubscriberExist(callback);

        new Verifications()
        {{
            commPortalService.getServiceIndication(
                (CPDataGetterCallback)withNotNull(),
                (CPOnNetworkErrorCallback)withNotNull(),
                true);
        }};
    }

    /**
     * A missing subscriber is stored as false under ZOOM_SUBSCRIBER_EXISTS and reported to the
     * avatar updater. The key is read reflectively so it matches the service's own constant.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesNotExist()
    {
        conferenceZoom.onConferenceSubscriberExists(false);
        new Verifications()
        {{
            user.setProperty(
                (String)Deencapsulation.getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"), false);
            zoomAvatarUpdater.onSubscriberDoesNotExist();
        }};
    }

    /**
     * An existing subscriber is stored as true and reported to the avatar updater, and a getToken
     * task is scheduled.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesExist()
    {
        conferenceZoom.onConferenceSubscriberExists(true);
        new Verifications()
        {{
            user.setProperty(
                (String)Deencapsulation.getField(conferenceZoom, "ZOOM_SUBSCRIBER_EXISTS"), true);
            zoomAvatarUpdater.onSubscriberExists();
            threadingService.schedule(
                "ConferenceServiceZoomImpl.getToken", (CancellableRunnable)withNotNull(), anyLong);
        }};
    }

    /**
     * times = 1 applies only to the schedule call just before it, so a repeated true answer must
     * not schedule a second getToken. The property and avatar calls are only checked to have
     * happened.
     */
    @Test
    public void testOnConferenceSubscriberExistsDoesExistTwice()
    {
        // The result of this call should have been cached
        conferenceZoom.onConferenceSubscriberExists(true);
        conferenceZoom.onConferenceSubscriberExists(true);
        new Verifications()
        {{
            user.setProperty("net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS", true);
            zoomAvatarUpdater.onSubscriberExists();
            threadingService.schedule(
                "ConferenceServiceZoomImpl.getToken", (CancellableRunnable)withNotNull(), anyLong);
            times = 1;
        }};
    }

    /**
     * A meetingState URI with InMeeting=true followed by one with InMeeting=false must leave the
     * conference state: in-conference status false, status listener removed, pending runnable
     * cancelled, listeners told that the ID is now "".
     */
    @Test
    public void testHandleUriHandleConferenceProgressConferenceOver(
        final @Mocked CancellableRunnable cr)
    {
        conferenceZoom.addConferencesListener(mConferenceListener);
        conferenceZoom.handleUri(protocol + ":/meetingState?InConference=true&ID=0123456789&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=true");
        conferenceZoom.handleUri(protocol + ":/meetingState?InConference=true&ID=0123456789&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=false");
        new Verifications()
        {{
            globalStatusService.setIsInConference(false);
            globalStatusService.removeStatusChangeListener(conferenceZoom);
            // The mocked CancellableRunnable parameter matches any instance, so this cancel()
            // covers runnables the service creates itself.
            cr.cancel();
            mConferenceListener.onConferencesChanged("", anyString);
        }};
        assertEquals("", conferenceZoom.getCurrentConferenceId());
        conferenceZoom.removeConferencesListener(mConferenceListener);
    }

    /**
     * InMeeting=true with an ID marks the conference CONNECTED and passes the RoomConnector
     * addresses as a list. It also logs ACC_MEET_START, sets in-conference status with a status
     * listener, and reports 0123456789 as the current ID.
     */
    @Test
    public void testHandleUriHandleConferenceProgressConnected(final @Mocked CancellableRunnable cr)
    {
        conferenceZoom.addConferencesListener(mConferenceListener);
        // Assume not in a conference
        conferenceZoom.handleUri(protocol + ":/meetingState?InConference=true&ID=0123456789&RoomConnector=204.204.204.204or205.205.205.205&InMeeting=true");
        new Verifications()
        {{
            mConference.setConferenceState(ExportedConference.ConferenceState.CONNECTED);
            mConference.updateRoomConnectorIPs((ArrayList)any);
            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_START);
            globalStatusService.setIsInConference(true);
            globalStatusService.addStatusChangeListener(conferenceZoom);
            cr.cancel();
            mConferenceListener.onConferencesChanged("0123456789", anyString);
        }};
        assertEquals("0123456789", conferenceZoom.getCurrentConferenceId());
    }

    /**
     * An addParticipants URI passes its parameters as a map to the conference and logs an event
     * with the exact From and Create Immediately parameters shown.
     */
    @Test
    public void testHandleUriHandleConferenceProgressAddParticipant(final @Mocked CancellableRunnable cr)
    {
        // Assume not in a conference
        conferenceZoom.handleUri(protocol + ":/addParticipants?id=112233");
        new Verifications()
        {{
            mConference.handleAddParticipant((Map)any);
            analyticsService.onEvent(
                (AnalyticsEventType)any,
                new String[] {"From", "Accession Meeting Client", "Create Immediately", "true"});
        }};

    }

    /**
     * JoiningBeforeHost=true tells the current conference that it is waiting for the host.
     */
    @Test
    public void testHandleUriHandleConferenceState(final @Mocked CancellableRunnable cr)
    {
        installZoomAndJoinConference();
        conferenceZoom.handleUri(protocol + ":/conferenceState?JoiningBeforeHost=true&id=112233");
        new Verifications()
        {{
            mConference.onConferenceWaitingForHost();
        }};
    }

    /**
     * An authenticate URI schedules the getToken task.
     */
    @Test
    public void testHandleUriAuthenticate(final @Mocked CancellableRunnable cr)
    {
        conferenceZoom.handleUri(protocol + ":/authenticate");
        new Verifications()
        {{
            threadingService.schedule(
                "ConferenceServiceZoomImpl.getToken", (CancellableRunnable)withNotNull(), anyLong);
        }};
    }

    /**
     * A display request for the main screen with Action trayIconClicked makes the main window
     * visible.
     */
    @Test
    public void testHandleUriDisplayRequestMainScreen()
    {
        conferenceZoom.handleUri(protocol + ":/display?Screen=main&Action=trayIconClicked");
        new Verifications()
        {{
            uiService.setVisible(true);
        }};
    }

    /**
     * Screen=settings with Tab=general looks up the GENERAL title and brings the configuration
     * container to front; the echoing i18n delegate makes the looked-up title equal to its key.
     */
    @Test
    public void testHandleUriDisplayRequestConfigurationScreen(
        final @Mocked ConfigurationContainer configurationContainer)
    {
        new Expectations()
        {{
            //noinspection ResultOfMethodCallIgnored
            uiService.getConfigurationContainer();
            result = configurationContainer;
        }};
        conferenceZoom.handleUri(protocol + ":/display?Screen=settings&Tab=general");
        new Verifications()
        {{
            resourceManagementService.getI18NString("service.gui.GENERAL");
            configurationContainer.bringToFront(anyString);
        }};
    }

    /**
     * An exit URI must not begin application shutdown.
     */
    @Test
    public void testHandleUriExit(final @Mocked ConfigurationContainer configurationContainer)
    {
        conferenceZoom.handleUri(protocol + ":/exit");
        new Verifications()
        {{
            shutdownService.beginShutdown();
            maxTimes = 0;
        }};
    }

    /**
     * Cancelling a conference schedules sendPendingConfigChanges.
     */
    @Test
    public void testResetMeetingOptionsSchedulesSendPendingConfigChanges()
    {
        conferenceZoom.onConferenceCancelled();
        new Verifications()
        {{
            threadingService.schedule(
                "ConferenceServiceZoomImpl.sendPendingConfigChanges", (CancellableRunnable)withNotNull(), anyLong);
        }};
    }

    /**
     * A COS whose mashups disallow meetings must take the user out of in-conference status.
     */
    @Test
    public void testOnCosReceived(final @Mocked CPCos cos, final @Mocked CPCos.SubscribedMashups mashups)
    {
        conferenceNotAllowedExpectations(cos, mashups);
        new Verifications()
        {{
            globalStatusService.setIsInConference(false);
        }};
    }

    /**
     * With the client reported running, exitMeetingClient sends meetingUriScheme + "exit".
     */
    @Test
    public void testExitMeetingClient(
        final @Mocked Runtime runtime,
        final @Mocked Process process,
        final @Mocked InputStreamReader inputStreamReader,
        final @Mocked BufferedReader bufferedReader
    ) throws URISyntaxException, IOException
    {
        // Makes Runtime.exec return a process whose output holds one line naming the client.
        isRunningException(true, runtime, process, inputStreamReader, bufferedReader);
        conferenceZoom.exitMeetingClient();
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "exit"));
        }};
    }

    /**
     * With no client process, quitting with data clearing deletes the client directory and reports
     * completion with false.
     */
    @Test
    public void clearMeetingClientData(
        final @Mocked Runtime runtime,
        final @Mocked Process process,
        final @Mocked InputStreamReader inputStreamReader,
        final @Mocked BufferedReader bufferedReader,
        final @Mocked ConferenceService.MeetingClientQuitCallback metaDataCallback,
        final @Mocked File file) throws IOException
    {
        isRunningException(false, runtime, process, inputStreamReader, bufferedReader);
        conferenceZoom.quitMeetingClient(metaDataCallback, true);

        new Verifications()
        {{
            FileUtils.deleteDirectory((File)any);
            metaDataCallback.onMeetingClientQuitComplete(false);
        }};
    }

    /**
     * isRunning answers true, true, then false, and the last answer repeats for any later calls.
     * The recorded browse of the exit URI must happen at least once.
     */
    @Test
    public void testQuitMeetingClientWithoutCallback(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo
    ) throws IOException, URISyntaxException
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations()
        {{
            mClientInfo.isRunning();
            result = true;
            result = true;
            result = false;
            desktop.browse(new URI(meetingUriScheme + "exit"));
        }};

        conferenceZoom.quitMeetingClient(null, false); // null because we don't care about the quit callback
    }

    /**
     * With the client running, quitting submits exitMeetingClient to the threading service.
     */
    @Test
    public void clearMeetingClientDataClientRunning(
        final @Mocked Runtime runtime,
        final @Mocked Process process,
        final @Mocked InputStreamReader inputStreamReader,
        final @Mocked BufferedReader bufferedReader,
        final @Mocked ConferenceService.MeetingClientQuitCallback metaDataCallback)
    {
        isRunningException(true, runtime, process, inputStreamReader, bufferedReader);
        conferenceZoom.quitMeetingClient(metaDataCallback, true);

        new Verifications()
        {{
            threadingService.submit("ConferenceServiceZoomImpl.exitMeetingClient", (Runnable)any);
         }};
    }

    /**
     * After a COS that disallows meetings, quitting deletes nothing (times = 0) but still calls
     * back with false.
     */
    @Test
    public void clearMeetingClientMeetingNotAllowed(
        final @Mocked CPCos cos,
        final @Mocked CPCos.SubscribedMashups mashups,
        final @Mocked ConferenceService.MeetingClientQuitCallback metaDataCallback) throws IOException
    {
        conferenceNotAllowedExpectations(cos, mashups);
        conferenceZoom.quitMeetingClient(metaDataCallback, true);

        new Verifications()
        {{

            FileUtils.deleteDirectory((File)any);
            times = 0;
            metaDataCallback.onMeetingClientQuitComplete(false);
         }};
    }

    /**
     * While connected to a meeting, quitting asks for confirmation. Once the dialog is confirmed,
     * the exit runs inline and the cursor shows waiting while a scheduled task runs. Afterwards
     * the data is deleted and the callback gets false.
     */
    @Test
    public void testQuittingMeetingClientWhilstInMeeting(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo,
        final @Mocked ConferenceService.MeetingClientQuitCallback metaDataCallback,
        final @Mocked SIPCommConfirmDialog dialog)
        throws URISyntaxException, IOException
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        // Puts the mocked conference in place so hasConnected can report an active meeting.
        Deencapsulation.setField(conferenceZoom, "mConf", mConference);

        new Expectations()
        {{
            // Three true answers and then false; any later calls keep returning false.
            mClientInfo.isRunning();
            result = true;
            result = true;
            result = true;
            result = false;

            mConference.hasConnected();
            result = true;

            dialog.showDialog();
            result = true;

            // The synchronous delegates make the submitted exit task and any scheduled task run in
            // the test thread.
            threadingService.submit("ConferenceServiceZoomImpl.exitMeetingClient", (Runnable)any);
            result = new UnitTestDelegates.SynchronousRunDelegate();

            desktop.browse(new URI(meetingUriScheme + "exit"));

            uiService.enableWaitingCursor(true);

            threadingService.schedule(anyString, (CancellableRunnable)any, anyLong);
            result = new UnitTestDelegates.SynchronousScheduleDelegate();

            uiService.enableWaitingCursor(false);
        }};
        conferenceZoom.quitMeetingClient(metaDataCallback, true);

        new Verifications()
        {{
            new SIPCommConfirmDialog("service.gui.conf.QUIT_DIALOG_TITLE",
                                     "service.gui.conf.QUIT_DIALOG_MESSAGE",
                                     "service.gui.conf.QUIT_DIALOG_CONFIRM_BUTTON",
                                     "service.gui.CANCEL");

            FileUtils.deleteDirectory((File)any);

            metaDataCallback.onMeetingClientQuitComplete(false);
         }};
    }

    /**
     * Stopping cancels pending runnables, unregisters the COS callback and ends the avatar
     * updater's notifications.
     */
    @Test
    public void testStop(
        final @Mocked Runtime runtime,
        final @Mocked Process process,
        final @Mocked InputStreamReader inputStreamReader,
        final @Mocked BufferedReader bufferedReader,
        final @Mocked CancellableRunnable cancellableRunnable
    ) {
        isRunningException(false, runtime, process, inputStreamReader, bufferedReader);
        conferenceZoom.stop();
        new Verifications()
        {{
            cancellableRunnable.cancel();
            cosService.unregisterCallback(conferenceZoom);
            zoomAvatarUpdater.unregisterForNotifications();
        }};
    }

    /**
     * Setting a recordings directory creates it through mkdirs on the mocked File. On macOS,
     * getConfigurationContainer also returns the injectable ConfigurationFrame.
     */
    @Test
    public void testSetRecordingsDirectory(
        final @Mocked Desktop desktop,
        final @Mocked File file,
        final @Injectable ConfigurationFrame jDialog
    ) {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        new Expectations() {{
            resourceManagementService.getI18NString("service.gui.RECORDED_CONFERENCES");
            result = "meetings directory";

            Desktop.getDesktop(); result = desktop;
        }};

        if (OSUtils.IS_MAC) new Expectations() {{ uiService.getConfigurationContainer(); result = jDialog; }};

        conferenceZoom.setRecordingsDirectory("Z:/record");
        new Verifications()
        {{
            file.mkdirs();
        }};
    }

    /**
     * Cancelling clears mConf and the on-hold flag.
     */
    @Test
    public void testOnConferenceCancelled()
    {
        installZoomAndJoinConference();
        conferenceZoom.onConferenceCancelled();
        assertNull(Deencapsulation.getField(conferenceZoom, "mConf"));
        assertFalse((Boolean)Deencapsulation.getField(conferenceZoom, "mConferenceIsOnHold"));
    }

    /**
     * On a phone call during a meeting, a status change sends leaveVoip once. A voipUnmuted state
     * then reports unmuted and active to the headset and holds the unrelated call but not the
     * uplifted one. A second status change must leave the leaveVoip count at one.
     */
    @Test
    public void testSimultaneousMeetingAndCall(
        final @Mocked CallConference differentCallConference,
        final @Mocked CallConference upliftedCallConference
    ) throws URISyntaxException, IOException, OperationFailedException
    {
        installZoomAndJoinConference();

        new Expectations()
        {{
            // Report that we are on a call
            globalStatusService.isLocallyOnThePhone();
            result = true;

            mConference.getConfId();
            result = "123456789";
            minTimes = 0;
        }};

        conferenceZoom.onStatusChanged();

        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=leaveVoip")); times = 1;
        }};

        new Expectations()
        {{
            protocolProvider.getOperationSet(OperationSetBasicTelephony.class);
            result = opSetBasicTelephony;

            opSetBasicTelephony.getActiveCalls();
            result = Arrays.asList(differentCall, upliftedCall).iterator();

            differentCall.getCallPeers();
            result = Arrays.asList(differentCallPeer).iterator();

            upliftedCall.getCallPeers();
            result = Arrays.asList(upliftedCallPeer).iterator();

            differentCallPeer.getCall();
            result = differentCall;

            upliftedCallPeer.getCall();
            result = upliftedCall;

            differentCall.getConference();
            result = differentCallConference;

            upliftedCall.getConference();
            result = upliftedCallConference;

            // This line is the only difference between the two calls' setups, so the hold decision
            // follows from it.
            mConference.getUpliftedCall();
            result = upliftedCallConference;
        }};

        conferenceZoom.handleUri(protocol + ":/userState?status=voipUnmuted");

        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(false, "123456789");
            headsetManager.setActive("123456789", true);

            opSetBasicTelephony.putOnHold(differentCallPeer);
            // times = 0 applies only to the uplifted peer; the unrelated peer must still be put on
            // hold.
            opSetBasicTelephony.putOnHold(upliftedCallPeer);
            times = 0;
        }};

        conferenceZoom.onStatusChanged();

        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=leaveVoip")); times = 1;
        }};
    }

    /**
     * Accepting in a chat room sends the reply into the room, marks the call UPLIFTING, logs
     * ACC_MEET_JOINED with From=Invite and sets mConf. The chat variant of handleSpecialMessage is
     * then given a message for the same room.
     */
    @Test
    public void testAcceptConferenceInviteChat(
        final @Mocked ChatRoom chatRoom,
        final @Mocked CallConference call,
        final @Mocked Date delay,
        final @Mocked ImMessage message) throws OperationFailedException
    {
        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;

            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
            result = message;
        }};
        conferenceZoom.acceptConferenceInvite("conferenceId", null, chatRoom, call, null);
        new Verifications()
        {{
            chatRoom.sendMessage(message, false);
            call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);

            //noinspection unchecked
            List<AnalyticsParameter> parameters = new ArrayList<>();
            parameters.add(new AnalyticsParameterSimple("From", "Invite"));

            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED, parameters);
        }};
        assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));

        JSONObject messageData = buildJson("none", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay, chatRoom);
    }

    /**
     * Accepting a direct invite sends the reply to friendContact, and the analytics list gains an
     * "Answered with" entry carrying the input source, here "mouse".
     */
    @Test
    public void testAcceptConferenceInviteNOTChat(
        final @Mocked ImMessage message
    ) {
        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage(
                "zoom", anyString);
            result = message;
        }};
        conferenceZoom.acceptConferenceInvite("conferenceId", "aFriendAddress", null, null, "mouse");
        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(
                friendContact, (ContactResource)any, message, false);

            //noinspection unchecked
            List<AnalyticsParameter> parameters = new ArrayList<>();
            parameters.add(new AnalyticsParameterSimple("From", "Invite"));
            parameters.add(new AnalyticsParameterSimple("Answered with", "mouse"));

            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED, parameters);
        }};
        assertNotNull(Deencapsulation.getField(conferenceZoom, "mConf"));
    }

    /**
     * Rejecting in a chat room sends the reply into the room, resets the call to DEFAULT and logs
     * ACC_MEET_NOT_JOINED with "Answered with" = keyboard.
     */
    @Test
    public void testRejectConferenceInviteChat(
        final @Mocked ChatRoom chatRoom,
        final @Mocked CallConference call,
        final @Mocked ImMessage message) throws OperationFailedException
    {
        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
            result = message;
        }};

        conferenceZoom.rejectConferenceInvite("conferenceId", null, chatRoom, call, false, "keyboard");

        new Verifications()
        {{
            chatRoom.sendMessage(message, false);
            call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);

            //noinspection unchecked
            List<AnalyticsParameter> parameters = new ArrayList<>();
            parameters.add(new AnalyticsParameterSimple("Answered with", "keyboard"));

            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED, parameters);
        }};
    }

    /**
     * With a null input source, the rejection is logged with an empty parameter list.
     */
    @Test
    public void testRejectConferenceInviteNoChat(final @Mocked ImMessage message)
    {
        new Expectations()
        {{
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
            result = message;
        }};

        conferenceZoom.rejectConferenceInvite("conferenceId", "aFriendAddress", null, null, false, null);

        new Verifications()
        {{
            operationSetBasicInstantMessaging.sendInstantMessage(friendContact,
                (ContactResource)any, message, false);

            //noinspection unchecked
            List<AnalyticsParameter> parameters = new ArrayList<>();

            analyticsService.onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED, parameters);
        }};
    }

    /**
     * No conference yet, so there is no join URL.
     */
    @Test
    public void testGetJoinConferenceUrlNotInAConference()
    {
        assertNull(conferenceZoom.getJoinConferenceUrl());
    }

    /**
     * The join URL is the vanity URL, then "/j/", then the conference ID: vanity + "/j/conference
     * Id" here, with the space in the ID kept as it is.
     */
    @Test
    public void testGetJoinConferenceUrl()
    {
        installZoomAndJoinConference();
        final String confId = "conference Id";
        new Expectations()
        {{
            mConference.getConfId();
            result = confId;
        }};
        String uri = conferenceZoom.getJoinConferenceUrl();
        String vanityUrl = conferenceZoom.getVanityUrl();
        assertEquals(vanityUrl + "/j/" + confId, uri);
    }

    /**
     * A fresh Invite notifies the headset manager of an incoming meeting exactly once, using the
     * payload ID.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenReceivedInvite(
        final @Mocked Date delay,
        final @Mocked(stubOutClassInitialization=true) ReceivedConferenceDialogCreator rcvConfDialog
    ) {
        // The invite was sent 10ms ago
        long currentTime = System.currentTimeMillis();
        new Expectations()
        {{
            delay.getTime();
            result = currentTime - 10;
        }};

        conferenceZoom.onConferenceClientInstalled(confdCallback);
        final JSONObject messageData = buildJson("Invite", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        final JSONObject payload = (JSONObject) messageData.get("Payload");
        new Verifications(){{
            headsetManager.incoming((String) payload.get("ID"));
            times = 1;
        }};
    }

    /**
     * Accepting an invite reports incomingAnswered for that conference ID exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteAccepted(
        final @Mocked ChatRoom chatRoom,
        final @Mocked CallConference call,
        final @Mocked ImMessage message
    ) {
        String conferenceId = "123456";
        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
            result = message;
        }};
        conferenceZoom.acceptConferenceInvite(conferenceId, null, chatRoom, call, null);
        new Verifications()
        {{
            headsetManager.incomingAnswered(conferenceId);
            times = 1;
        }};
    }

    /**
     * A Cancel for a showing dialog reports ended for the conference ID exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteCancelled(
        final @Mocked Date delay,
        final @Mocked ChatRoom chatRoom,
        final @Mocked CallConference call,
        final @Mocked ImMessage message,
        final @Mocked(stubOutClassInitialization=true)
        ReceivedConferenceDialogCreator rcvConfDialog
    ) {
        String conferenceId = "123456";
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        // Register the dialog as if it were showing
        final Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            (Map<String, ReceivedConferenceDialogCreator>)
            Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put(conferenceId, rcvConfDialog);
        new Expectations()
        {{
            rcvConfDialog.getCall();
            result = call;
        }};
        final JSONObject messageData = buildJson("Cancel", false);
        conferenceZoom.handleSpecialMessage(messageData.toString(), delay);
        new Verifications(){{
            headsetManager.ended(conferenceId);
            times = 1;
        }};
    }

    /**
     * Rejecting an invite without a timeout reports ended for that ID exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenInviteIgnored(
        final @Mocked ChatRoom chatRoom,
        final @Mocked CallConference call,
        final @Mocked ImMessage message
    ) {
        String conferenceId = "123456";
        new Expectations()
        {{
            chatRoom.getParentProvider(); result = protocolProvider;
            operationSetSpecialMessaging.createSpecialMessage("zoom", anyString);
            result = message;
        }};
        conferenceZoom.rejectConferenceInvite(conferenceId, null, chatRoom, call, false, null);
        new Verifications()
        {{
            headsetManager.ended(conferenceId);
            times = 1;
        }};
    }

    /**
     * Creating an outgoing meeting through startConference must not report outgoingAnswered; that
     * call comes from the meetingState URI instead.
     */
    @Test
    public void testHeadsetManagerNotNotifiedWhenOutgoingMeetingCreated()
    {
        String conferenceId = startConference();
        new Verifications()
        {{
            headsetManager.outgoingAnswered(conferenceId);
            times = 0;
        }};
    }

    /**
     * The headset listener's answer for an ID with a registered dialog presses that dialog's OK
     * with the source "Headset".
     */
    @Test
    public void testMeetingAcceptedWhenHeadsetAnswersMeeting(
        final @Mocked ImMessage message,
        final @Mocked CallConference call,
        final @Mocked(stubOutClassInitialization = true)
        ReceivedConferenceDialogCreator rcvConfDialog
    ) {
        String conferenceId = "123456";
        // Register the dialog as if it were showing
        final Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            (Map<String, ReceivedConferenceDialogCreator>)
                Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put(conferenceId, rcvConfDialog);
        conferenceZoom.getHeadsetManagerListener().answer(conferenceId);
        new Verifications() {{
            rcvConfDialog.okButtonPressed("Headset");
        }};
    }

    /**
     * The headset listener's rejectIncoming presses the registered dialog's cancel with the source
     * "Headset".
     */
    @Test
    public void testMeetingIgnoredWhenHeadsetRejectsMeeting(
        final @Mocked ImMessage message,
        final @Mocked CallConference call,
        final @Mocked(stubOutClassInitialization = true) ReceivedConferenceDialogCreator rcvConfDialog
    ) {
        String conferenceId = "123456";
        // Register the dialog as if it were showing
        final Map<String, ReceivedConferenceDialogCreator> receivedConfDialogsMap =
            (Map<String, ReceivedConferenceDialogCreator>)
                Deencapsulation.getField(conferenceZoom, "mReceivedConfDialogs");
        receivedConfDialogsMap.put(conferenceId, rcvConfDialog);
        conferenceZoom.getHeadsetManagerListener().rejectIncoming(conferenceId);
        new Verifications() {{
            rcvConfDialog.cancelButtonPressed("Headset");
        }};
    }

    /**
     * A voipMuted user state reports muted to the headset manager for the current conference ID,
     * exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingMuted()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.handleUri(protocol + ":/userState?status=voipMuted");
        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(true, conferenceID);
            times = 1;
        }};
    }

    /**
     * A voipUnmuted user state reports unmuted for the current conference ID, exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingUnmuted()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.handleUri(protocol + ":/userState?status=voipUnmuted");
        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(false, conferenceID);
            times = 1;
        }};
    }

    /**
     * Without a current conference, a mute state change is not passed to the headset manager.
     */
    @Test
    public void testHeadsetManagerNotNotifiedIfNoConference()
    {
        conferenceZoom.handleUri(protocol + ":/userState?status=voipMuted");
        new Verifications()
        {{
            headsetManager.microphoneMuteChanged(anyBoolean, anyString);
            times = 0;
        }};
    }

    /**
     * A headset mute sends the muteAudio command to the client exactly once.
     */
    @Test
    public void testMeetingMutedWhenHeadsetMuted() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, conferenceID);
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=muteAudio"));
            times = 1;
        }};
    }

    /**
     * A headset unmute sends the unmuteAudio command exactly once.
     */
    @Test
    public void testMeetingUnmutedWhenHeadsetUnmuted() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(false, conferenceID);
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=unmuteAudio"));
            times = 1;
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
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, "654321");
        new Verifications()
        {{
            desktop.browse((URI)any);
            times = 0;
        }};

    }

    /**
     * With meeting audio not joined, a headset mute change sends nothing to the client.
     */
    @Test
    public void testMeetingWithAudioNotJoinedNotNotifiedWhenHeadsetMuteChanged() throws IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoined", false);
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, conferenceID);
        new Verifications()
        {{
            desktop.browse((URI)any);
            times = 0;
        }};
    }

    /**
     * With the client not installed, a headset mute sends nothing, even though audio is marked as
     * joined.
     */
    @Test
    public void testMeetingNotNotifiedWhenUninstalled(
            final @Mocked ZoomWindowsClientInfo winClientInfo,
            final @Mocked ZoomMacClientInfo macClientInfo) throws IOException
    {
        final String conferenceID = "123456";
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;
        new Expectations()
        {{
            mClientInfo.isInstalled();
            result = false;
        }};

        conferenceZoom.updateConferenceAudioJoined(true);
        conferenceZoom.getHeadsetManagerListener().muteStateChanged(true, conferenceID);

        new Verifications()
        {{
            desktop.browse((URI)any);
            times = 0;
        }};
    }

    /**
     * A headset hang-up for the current conference ID sends leaveMeeting exactly once.
     */
    @Test
    public void testLeaveMeetingOnHeadsetHangUp() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};

        conferenceZoom.getHeadsetManagerListener().hangUp(conferenceID);

        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=leaveMeeting"));
            times = 1;
        }};
    }

    /**
     * A hang-up for a different ID sends no leaveMeeting.
     */
    @Test
    public void testMeetingNotEndedOnHeadsetHangUpForOtherID() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};

        conferenceZoom.getHeadsetManagerListener().hangUp("456321");

        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=leaveMeeting"));
            times = 0;
        }};
    }

    /**
     * On a phone call with meeting audio joined, a status change sends leaveVoip exactly once.
     */
    @Test
    public void testAudioLeftWhenInCallWhileInMeeting() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;

            // Necessary to make sure we actually attempt to
            // drop audio from the meeting
            globalStatusService.isLocallyOnThePhone();
            result = true;
        }};

        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoined", true);
        conferenceZoom.onStatusChanged();

        new Verifications()
            {{
                desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=leaveVoip"));
                times = 1;
            }};
    }

    /**
     * On a phone call with meeting audio not joined, a status change sends nothing.
     */
    @Test
    public void testAudioNotChangedWhenInMeetingWithoutAudioAndInCall() throws IOException
    {
        installZoomAndJoinConference();

        // Report that we are on a call
        new Expectations()
        {{
            globalStatusService.isLocallyOnThePhone();
            result = true;
        }};

        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoined", false);
        conferenceZoom.onStatusChanged();

        new Verifications()
        {{
            desktop.browse((URI)any);
            times = 0;
        }};
    }

    /**
     * Off the phone, with the meeting on hold and audio joined before the hold, a status change
     * rejoins audio with joinVoip exactly once.
     */
    @Test
    public void testAudioJoinedWhenNoLongerInCallWhileInMeeting() throws URISyntaxException, IOException
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();

        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;

            // Necessary to make sure we actually attempt to
            // join audio to the meeting
            globalStatusService.isLocallyOnThePhone();
            result = false;
        }};

        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoinedBeforeHold", true);
        Deencapsulation.setField(conferenceZoom, "mConferenceIsOnHold", true);

        conferenceZoom.onStatusChanged();

        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=joinVoip"));
            times = 1;
        }};
    }

    /**
     * If audio was not joined before the hold, coming off the phone must not send joinVoip.
     */
    @Test
    public void testAudioNotJoinedWhenPreviouslyNotJoinedWhenNoLongerInCall() throws URISyntaxException, IOException
    {
        installZoomAndJoinConference();

        // Report that we are no longer on a call
        new Expectations()
        {{

            globalStatusService.isLocallyOnThePhone();
            result = false;
        }};

        Deencapsulation.setField(conferenceZoom, "mConferenceAudioJoinedBeforeHold", false);
        Deencapsulation.setField(conferenceZoom, "mConferenceIsOnHold", true);

        conferenceZoom.onStatusChanged();

        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "meetingCmd?action=joinVoip"));
            times = 0;
        }};
    }

    /**
     * With isMac reporting false, start must install a ConferenceHeadsetManagerListener.
     */
    @Test
    public void testConferenceHeadsetManagerListenerUsedOnWindows(
        final @Mocked OSUtils osUtils)
    {
        // Expectations(OSUtils.class) partially mocks the class so that only isMac is replaced;
        // the assert confirms the override is in effect before start runs.
        new Expectations(OSUtils.class)
        {{
            //noinspection ResultOfMethodCallIgnored
            OSUtils.isMac(); result = false;
        }};
        assertFalse(OSUtils.isMac());
        ConferenceServiceZoomImpl conference = new ConferenceServiceZoomImpl();
        conference.start(mBundleContext);

        assertTrue(conference.getHeadsetManagerListener() instanceof ConferenceServiceZoomImpl.ConferenceHeadsetManagerListener);
    }

    /**
     * With isMac reporting true, start installs the same ConferenceHeadsetManagerListener type.
     */
    @Test
    public void testConferenceHeadsetManagerListenerUsedOnMac()
    {
        new Expectations(OSUtils.class)
        {{
            //noinspection ResultOfMethodCallIgnored
            OSUtils.isMac(); result = true;
        }};
        assertTrue(OSUtils.isMac());
        ConferenceServiceZoomImpl conference = new ConferenceServiceZoomImpl();
        conference.start(mBundleContext);

        assertTrue(conference.getHeadsetManagerListener() instanceof ConferenceServiceZoomImpl.ConferenceHeadsetManagerListener);
    }

    /**
     * InMeeting=false for a connected conference reports ended with its ID exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingEnded()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
            mConference.hasConnected();
            result = true;
        }};

        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false&ID=" + conferenceID);
        new Verifications()
        {{
            headsetManager.ended(conferenceID);
            times = 1;
        }};
    }

    /**
     * Cancelling the current conference reports ended with its ID exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingCancelled()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.onConferenceCancelled();
        new Verifications()
        {{
            headsetManager.ended(conferenceID);
            times = 1;
        }};
    }

    /**
     * InMeeting=true with the conference's ID reports outgoingAnswered exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenMeetingStarted()
    {
        final String conferenceID = "123456";
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=true&ID=" + conferenceID);
        new Verifications()
        {{
            headsetManager.outgoingAnswered(conferenceID);
            times = 1;
        }};
    }

    /**
     * An audioNone user state marks the conference inactive on the headset manager exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenConferenceAudioLeft()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.handleUri(protocol + ":/userState?status=audioNone");
        new Verifications()
        {{
            headsetManager.setActive(conferenceID, false);
            times = 1;
        }};
    }

    /**
     * A voipUnmuted user state marks the conference active on the headset manager exactly once.
     */
    @Test
    public void testHeadsetManagerNotifiedWhenConferenceAudioJoined()
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.handleUri(protocol + ":/userState?status=voipUnmuted");
        new Verifications()
        {{
            headsetManager.setActive(conferenceID, true);
            times = 1;
        }};
    }

    /**
     * Meeting options are set once when joining and once more when cancelling, so setValue is
     * called two times in total.
     */
    @Test
    public void testZoomOptionsResetWhenMeetingEnded(final @Mocked ZoomMeetingOption zmo)
    {
        final String conferenceID = "123456";
        installZoomAndJoinConference();
        new Expectations()
        {{
            mConference.getConfId();
            result = conferenceID;
        }};
        conferenceZoom.onConferenceCancelled();
        new Verifications()
        {{
            zmo.setValue(conferenceZoom, anyBoolean);
            times = 2;
        }};
    }

    /**
     * Wrong client version, client still running, and the check timing out: start must still
     * install the update, with true as the second argument, exactly once.
     */
    @Test
    public void testClientExitsWhenWrongVersionWontDie(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo,
        final @Mocked FutureTask<Boolean> checkClientTask)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        // getState is required at least once and isRunning at least twice; isRunning keeps
        // answering true.
        new Expectations()
        {{
            mClientInfo.getState();
            result = ZoomClientState.WRONG_VERSION;
            minTimes = 1;

            mClientInfo.isRunning();
            result = true;
            minTimes = 2;

            // Time out immediately
            checkClientTask.get(anyLong, (TimeUnit)any);
            result = new TimeoutException();

            // Hook up URI interactions
            mBundleContext.addServiceListener((ServiceListener)any);
            minTimes = 1;
        }};

        // Don't wait between checks
        new Expectations(conferenceZoom)
        {{
            conferenceZoom.getKillClientCheckEvery();
            result = 0;
        }};

        // start runs the whole version check on the test thread.
        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 1;
        }};
    }

    /**
     * A wrong-version client that is not running is updated exactly once, and start keeps the
     * bundle context it was given.
     */
    @Test
    public void testClientUpgradesWhenWrongVersionNotRunning(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;
        new Expectations()
        {{
            mClientInfo.getState();
            result = ZoomClientState.WRONG_VERSION;
            minTimes = 1;

            mClientInfo.isRunning();
            result = false;
            minTimes = 1;
        }};

        conferenceZoom.start(mBundleContext);
        assertEquals(mBundleContext, conferenceZoom.getBundleContext());

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 1;
        }};
    }

    /**
     * Without an ArgDelegationPeer, start registers the service as a service listener and does not
     * install.
     */
    @Test
    public void testClientDoesntUpgradeWhenCantReceiveURI(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;
        new Expectations()
        {{

            mBundleContext.addServiceListener(conferenceZoom);
            times = 1;

            ZoomActivator.getArgDelegationPeer();
            result = null;
            times = 1;
        }};

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 0;
        }};
    }

    /**
     * Once a REGISTERED event delivers an ArgDelegationPeer, serviceChanged goes on to install the
     * update exactly once.
     */
    @Test
    public void testClientUpgradesOnceCanReceiveURI(
        final @Injectable ServiceEvent serviceEvent,
        final @Injectable ServiceReference<?> serviceReference,
        final @Injectable ArgDelegationPeer argDelegationPeer,
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;
        new Expectations()
        {{
            mBundleContext.addServiceListener(conferenceZoom);
            times = 1;

            ZoomActivator.getArgDelegationPeer();
            result = null;
            times = 1;

            // Returns REGISTERED value from ServiceEvent class
            serviceEvent.getType();
            result = 1;

            serviceEvent.getServiceReference();
            result = serviceReference;

            mBundleContext.getService(serviceReference);
            result = argDelegationPeer;

            mClientInfo.getState();
            result = ZoomClientState.WRONG_VERSION;
            minTimes = 1;

            mClientInfo.isRunning();
            result = false;
            minTimes = 1;

            ZoomActivator.getArgDelegationPeer();
            result = null;
            times = 1;
        }};

        conferenceZoom.start(mBundleContext);
        conferenceZoom.serviceChanged(serviceEvent);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 1;
        }};
    }

    /**
     * A client in the INSTALLED state is not reinstalled on start.
     */
    @Test
    public void testClientDoesNotUpgradeWhenCorrectVersionNotRunning(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        // The MockUp replaces initializeConfiguration with an empty body for
        // ConferenceServiceZoomImpl, and the rest of start runs for real.
        new MockUp<ConferenceServiceZoomImpl>()
        {
            @SuppressWarnings("unused")
            @Mock
            void initializeConfiguration()
            {
                // Skip configuration
            }
        };

        new Expectations()
        {{
            mClientInfo.getState();
            result = ZoomClientState.INSTALLED;
            minTimes = 1;
        }};

        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, anyBoolean);
            times = 0;
        }};
    }

    /**
     * Routes FutureTasks submitted through the mocked threading service to a real two-thread pool,
     * so upgrade checks can wait for a reply that arrives on another thread.
     */
    private void getThreadingServiceExpectationsForZoomUpgradeTesting()
    {
        // The threading service is mocked, so run submitted tasks on a real executor
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        // Kept so that tearDown can stop the pool.
        mUpgradeExecutor = executor;
        new Expectations()
        {{
            // Only submit(String, FutureTask) is redirected; other threading calls stay mocked.
            threadingService.submit(anyString, (FutureTask)any);
            result = new Delegate<Object>()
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
     * Runs after each test.
     */
    @After
    public void tearDown()
    {
        // Only tests that used the helper have an executor; shutdownNow interrupts any task still
        // waiting.
        if (mUpgradeExecutor != null)
        {
            mUpgradeExecutor.shutdownNow();
            mUpgradeExecutor = null;
        }
    }

    /**
     * A wrong-version client that is running is asked whether a meeting is in progress. A
     * background reply with InMeeting=false about 100 ms later is expected to lead to one install.
     */
    @Test
    public void testClientUpgradesWhenWrongVersionRunningNotInMeeting(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo)
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        getThreadingServiceExpectationsForZoomUpgradeTesting();

        new Expectations()
        {{
            mClientInfo.getState();
            result = ZoomClientState.WRONG_VERSION;
            minTimes = 1;

            // Client running, and not in a meeting
            mClientInfo.isRunning();
            result = true;
            minTimes = 1;
        }};

        Runnable simulateZoomReply = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Simulate a delay without making the unit test hang
                    Thread.sleep(100);
                    conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false&ID=" + "0123456789");
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // runAsync uses the common pool, so the reply arrives while start runs on the test thread.
        CompletableFuture.runAsync(simulateZoomReply);

        // The actual test
        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 1;
        }};
    }

    /**
     * The same setup, but the reply says InMeeting=true and the conference reports connected, so
     * no install may happen.
     */
    @Test
    public void testClientDoesNotUpgradeWhenWrongVersionRunningInMeeting(
        final @Mocked ZoomWindowsClientInfo winClientInfo,
        final @Mocked ZoomMacClientInfo macClientInfo)
    {
        // Check we don't try to exit Zoom mid-meeting
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        getThreadingServiceExpectationsForZoomUpgradeTesting();

        new MockUp<ConferenceServiceZoomImpl>()
        {
            @SuppressWarnings("unused")
            @Mock
            void initializeConfiguration()
            {
                // Skip configuration
            }
        };

        new Expectations()
        {{
            mClientInfo.getState();
            result = ZoomClientState.WRONG_VERSION;
            minTimes = 1;

            // Client Running, and in a meeting
            mClientInfo.isRunning();
            result = true;
            minTimes = 1;

            mConference.hasConnected();
            result = true;
            minTimes = 1;
        }};

        Runnable simulateZoomReply = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Simulate a delay without making the unit test hang
                    Thread.sleep(100);
                    conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=true&ID=" + "0123456789");
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        CompletableFuture.runAsync(simulateZoomReply);

        // The actual test
        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 0;
        }};
    }

    /**
     * Wrong version, client running and the check timing out: the client must be exited once and
     * then updated once.
     */
    @Test
    public void testClientExitsAndUpgradeWhenWrongVersionNotResponding(
            final @Mocked ZoomWindowsClientInfo winClientInfo,
            final @Mocked ZoomMacClientInfo macClientInfo,
            final @Mocked FutureTask<Boolean> checkClientTask)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        mClientInfo = OSUtils.IS_WINDOWS ? winClientInfo : macClientInfo;

        new Expectations(conferenceZoom)
        {{
            // Recorded without a result on the partially mocked instance, so the real
            // exitMeetingClient body does not run.
            conferenceZoom.exitMeetingClient();

            // Don't wait between checks
            conferenceZoom.getKillClientCheckEvery();
            result = 0;
        }};

        new Expectations()
        {{
            mClientInfo.getState();
            result = ZoomClientState.WRONG_VERSION;
            minTimes = 1;

            mClientInfo.isRunning();
            result = true;
            checkClientTask.get(anyLong, (TimeUnit)any);
            result = new TimeoutException();
        }};

        // The actual test
        conferenceZoom.start(mBundleContext);

        new Verifications()
        {{
            conferenceZoom.exitMeetingClient();
            times = 1;

            mClientInfo.install((ConferenceClientInstalledCallback)any, true);
            times = 1;
        }};
    }

    /**
     * Creating a meeting from one contact constructs a Conference without a call and invites that
     * contact set with true as the last argument.
     */
    @Test
    public void testNewConferenceWithContact()
    {
        HashSet<MetaContact> contacts = new HashSet<>();
        contacts.add(friendMetaContact);
        conferenceZoom.createOrAdd(contacts);
        new Verifications()
        {{
            new Conference(
                (AbstractConferenceServiceImpl)any, anyString,
                anyBoolean, anyBoolean, anyString, null,
                null, (ConferenceClientNotInstalledCallback)any);
            mConference.inviteParticipants(contacts, null, null, true);
        }};
    }

    /**
     * With an existing call, the same CallConference is passed both to the Conference constructor
     * and to inviteParticipants.
     */
    @Test
    public void testNewConferenceWithUplift()
    {
        HashSet<MetaContact> contacts = new HashSet<>();
        contacts.add(friendMetaContact);
        CallConference call = new CallConference();
        conferenceZoom.createOrAdd(contacts, call);
        new Verifications()
        {{
            new Conference(
                (AbstractConferenceServiceImpl)any, anyString,
                anyBoolean, anyBoolean, anyString, call,
                null, (ConferenceClientNotInstalledCallback)any);
            mConference.inviteParticipants(contacts, null, call, true);
        }};
    }

    /**
     * macOS only (Assume skips it elsewhere): bringing a connected meeting to the foreground calls
     * applicationDidBecomeActive exactly once.
     */
    @Test
    public void testBringConferenceToForegroundWhenInConferenceOnMac()
    {
        Assume.assumeTrue(OSUtils.IS_MAC);
        installZoomAndJoinConference();

        new Expectations()
        {{
            mConference.hasConnected();
            result = true;
        }};

        conferenceZoom.bringConferenceToForeground();

        new Verifications()
        {{
            ZoomMeetingMacOpener.applicationDidBecomeActive();
            times = 1;
        }};
    }

    /**
     * With no conference joined, bringing it to the foreground does not call the opener.
     */
    @Test
    public void testBringConferenceToForegroundWhenNotInConferenceOnMac()
    {
        Assume.assumeTrue(OSUtils.IS_MAC);
        conferenceZoom.onConferenceClientInstalled(confdCallback);

        conferenceZoom.bringConferenceToForeground();

        new Verifications()
        {{
            ZoomMeetingMacOpener.applicationDidBecomeActive();
            times = 0;
        }};
    }

    /**
     * Each meetingState URI schedules a fresh InMeetingCheck and cancels the one still pending.
     * The survivor, when run, asks the client for its meetingState.
     */
    @Test
    public void testOvertakingInMeetingURIs() throws URISyntaxException, IOException
    {
        // Handled before the capture below is recorded, so anything it schedules does not go into
        // runnables.
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");

        final List<CancellableRunnable> runnables = new ArrayList<>();
        new Expectations()
        {{
            // Captures each InMeetingCheck runnable scheduled with a 5000 ms delay into runnables.
            threadingService.schedule("InMeetingCheck", withCapture(runnables), 5000); // 5s
            minTimes = 0;
        }};

        // One valid meetingState request
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");
        assertEquals(1, runnables.size());
        CancellableRunnable firstRunnable = runnables.remove(0);
        assertFalse(firstRunnable.isCancelled());

        // Another meetingState request, which should cancel the first runnable
        conferenceZoom.handleUri(protocol + ":/meetingState?InMeeting=false");
        assertEquals(1, runnables.size());
        CancellableRunnable secondRunnable = runnables.remove(0);
        assertTrue(firstRunnable.isCancelled());
        assertFalse(secondRunnable.isCancelled());

        // Now if the second runnable runs, it should go browse for the InMeeting status
        secondRunnable.run();
        new Verifications()
        {{
            desktop.browse(new URI(meetingUriScheme + "request?Data=meetingState"));
        }};
    }

    /**
     * Personal fields in a meeting response are replaced: HostID, Topic, the zak query value and
     * objectIdentity's line and topic become <redacted>. The meeting ID becomes the same hashed
     * token in ID, JoinUrl and StartUrl, and other fields and the other=something parameter keep
     * their values and order.
     */
    @Test
    public void meetingJsonResponse_Sanitise_GetConfIdResponse()
    {
        final String MEETING_RESPONSE_JSON =
            "[{\"data\":{\"Timezone\":\"Europe\\/London\",\"Status\":\"0\",\"NoVideoHost\":" +
            "false,\"CreatedAt\":\"2022-03-15T11:15:25Z\",\"StartTime\":\"2022-03-15" +
            "T11:15:25Z\",\"Duration\":\"60\",\"HostID\":\"myhostid\",\"JoinBeforeHost\":true," +
            "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/123456789\"," +
            "\"NoVideoParticipants\":false,\"ID\":\"123456789\",\"StartUrl\":\"https:\\/\\/" +
            "meetings.example\\/s\\/123456789?zak=myfirstzak&other=something\"," +
            "\"StartType\":\"video\",\"Topic\":\"My Meeting\",\"Audio\":\"both\"},\"dataType\"" +
            ":\"Msph_Subscriber_CollaborationMeeting\",\"objectIdentity\":{\"noVideoParticipant" +
            "\":\"false\",\"line\":\"0123456789\",\"topic\":\"My First Meeting\",\"joinBeforeHo" +
            "st\":\"true\",\"noVideoHost\":\"false\"}}]";

        final String EXPECTED_RESPONSE_JSON =
            "[{\"data\":{\"Timezone\":\"Europe\\/London\",\"Status\":\"0\",\"NoVideoHost\":" +
            "false,\"CreatedAt\":\"2022-03-15T11:15:25Z\",\"StartTime\":\"2022-03-15" +
            "T11:15:25Z\",\"Duration\":\"60\",\"HostID\":\"<redacted>\",\"JoinBeforeHost\":true," +
            "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/33fcb99775(hash" +
            ")\",\"NoVideoParticipants\":false,\"ID\":\"33fcb99775(hash)\",\"StartUrl\":\"https:" +
            "\\/\\/meetings.example\\/s\\/33fcb99775(hash)?zak=<redacted>" +
            "&other=something\",\"StartType\":\"video\",\"Topic\":\"<redacted>\",\"Audio\":" +
            "\"both\"},\"dataType\":\"Msph_Subscriber_CollaborationMeeting\",\"objectIdentity" +
            "\":{\"noVideoParticipant\":\"false\",\"line\":\"<redacted>\",\"topic\":\"<redacted" +
            ">\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * In a subscriber-settings response, each data field shown and objectIdentity's line become
     * <redacted>; dataType is kept.
     */
    @Test
    public void meetingJsonResponse_Sanitise_CheckSubExistsResponse()
    {
        final String MEETING_RESPONSE_JSON =
            "[{\"data\":{\"UID\":\"my uid\",\"GivenName\":\"First\",\"Token\":\"token\"," +
            "\"Surname\":\"Last\",\"WebCollabID\":\"collab id\"},\"dataType\":\"Msph_Subscriber" +
            "_CollaborationSettings\",\"objectIdentity\":{\"line\":\"2345559846\"}}]";

        final String EXPECTED_RESPONSE_JSON =
            "[{\"data\":{\"UID\":\"<redacted>\",\"GivenName\":\"<redacted>\",\"Token\":" +
            "\"<redacted>\",\"Surname\":\"<redacted>\",\"WebCollabID\":\"<redacted>\"}," +
            "\"dataType\":\"Msph_Subscriber_CollaborationSettings\",\"objectIdentity\":{" +
            "\"line\":\"<redacted>\"}}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);
        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * Absent fields are skipped without error, and the remaining fields are redacted or hashed as
     * in the full response.
     */
    @Test
    public void meetingJsonResponse_Sanitise_MissingFields()
    {
        // MEETING_RESPONSE_JSON has fields 'StartUrl' and 'Topic' missing in data
        final String MEETING_RESPONSE_JSON =
            "[{\"data\":{\"Timezone\":\"Europe\\/London\",\"Status\":\"0\",\"NoVideoHost\":" +
            "false,\"CreatedAt\":\"2022-03-15T11:15:25Z\",\"StartTime\":\"2022-03-15" +
            "T11:15:25Z\",\"Duration\":\"60\",\"HostID\":\"myhostid\",\"JoinBeforeHost\":true," +
            "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/123456789\"," +
            "\"NoVideoParticipants\":false,\"ID\":\"123456789\",\"StartType\":\"video\"," +
            "\"Audio\":\"both\"},\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
            "\"objectIdentity\":{\"noVideoParticipant\":\"false\",\"line\":\"0123456789\"," +
            "\"topic\":\"My First Meeting\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}}]";

        // EXPECTED_RESPONSE_JSON has the same fields redacted as present in MEETING_RESPONSE_JSON
        final String EXPECTED_RESPONSE_JSON =
            "[{\"data\":{\"Timezone\":\"Europe\\/London\",\"Status\":\"0\",\"NoVideoHost\":" +
            "false,\"CreatedAt\":\"2022-03-15T11:15:25Z\",\"StartTime\":\"2022-03-15" +
            "T11:15:25Z\",\"Duration\":\"60\",\"HostID\":\"<redacted>\",\"JoinBeforeHost\":true," +
            "\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/33fcb99775(hash" +
            ")\",\"NoVideoParticipants\":false,\"ID\":\"33fcb99775(hash)\",\"StartType\"" +
            ":\"video\",\"Audio\":\"both\"},\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"" +
            ",\"objectIdentity\":{\"noVideoParticipant\":\"false\",\"line\":\"<redacted>\"," +
            "\"topic\":\"<redacted>\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * Without a data object, only objectIdentity's line and topic are redacted.
     */
    @Test
    public void meetingJsonResponse_Sanitise_MissingObject_Data()
    {
        // MEETING_RESPONSE_JSON has the 'data' object missing
        final String MEETING_RESPONSE_JSON =
            "[{\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
            "\"objectIdentity\":{\"noVideoParticipant\":\"false\",\"line\":\"0123456789\"," +
            "\"topic\":\"My First Meeting\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        final String EXPECTED_RESPONSE_JSON =
            "[{\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"," +
            "\"objectIdentity\":{\"noVideoParticipant\":\"false\",\"line\":\"<redacted>\"," +
            "\"topic\":\"<redacted>\",\"joinBeforeHost\":\"true\",\"noVideoHost\":\"false\"}}]";

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * Without objectIdentity, the data fields are still handled, and zak is redacted when it is
     * the last query parameter as well.
     */
    @Test
    public void meetingJsonResponse_Sanitise_MissingObject_ObjectIdentity()
    {
        // MEETING_RESPONSE_JSON has the 'objectIdentity' object missing
        final String MEETING_RESPONSE_JSON =
            "[{\"data\":{\"Timezone\":\"Europe\\/London\",\"Status\":\"0\",\"NoVideoHost\":" +
            "false,\"CreatedAt\":\"2022-03-15T11:15:25Z\",\"StartTime\":\"2022-03-" +
            "15T11:15:25Z\",\"Duration\":\"60\",\"HostID\":\"myhostid\",\"JoinBeforeHost\":" +
            "true,\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/" +
            "123456789\",\"NoVideoParticipants\":false,\"ID\":\"123456789\",\"StartUrl\":\"https" +
            ":\\/\\/meetings.example\\/s\\/123456789?other=something&zak=" +
            "myfirstzak\",\"StartType\":\"video\",\"Topic\":\"My Meeting\",\"Audio\":\"both" +
            "\"},\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"}]";

        String sanitisedJson = conferenceZoom.sanitisePersonalInformationInJsonBlob(MEETING_RESPONSE_JSON);

        final String EXPECTED_RESPONSE_JSON =
            "[{\"data\":{\"Timezone\":\"Europe\\/London\",\"Status\":\"0\",\"NoVideoHost\":" +
            "false,\"CreatedAt\":\"2022-03-15T11:15:25Z\",\"StartTime\":\"2022-03-15" +
            "T11:15:25Z\",\"Duration\":\"60\",\"HostID\":\"<redacted>\",\"JoinBeforeHost\":" +
            "true,\"JoinUrl\":\"https:\\/\\/meetings.example\\/j\\/33fcb99775" +
            "(hash)\",\"NoVideoParticipants\":false,\"ID\":\"33fcb99775(hash)\",\"StartUrl\":" +
            "\"https:\\/\\/meetings.example\\/s\\/33fcb99775(hash)?other=" +
            "something&zak=<redacted>\",\"StartType\":\"video\",\"Topic\":\"<redacted>\"," +
            "\"Audio\":\"both\"},\"dataType\":\"Msph_Subscriber_CollaborationMeeting\"}]";

        assertEquals(EXPECTED_RESPONSE_JSON, sanitisedJson);
    }

    /**
     * Each room type is passed to the client as roomType=<enum name> in the browsed URI.
     */
    @Test
    public void testInviteRoomSystem() throws URISyntaxException, IOException
    {
        conferenceZoom.inviteRoomCallOut("SIP-room", ConferenceService.RoomSystemType.SIP);

        new Verifications()
        {{
            URI target;
            desktop.browse(target = withCapture());
            //noinspection AssertBetweenInconvertibleTypes
            assertThat(target.toString(), containsString("roomType=" + ConferenceService.RoomSystemType.SIP));
        }};

        conferenceZoom.inviteRoomCallOut("H323-room", ConferenceService.RoomSystemType.H323);

        new Verifications()
        {{
            URI target;
            desktop.browse(target = withCapture());
            assertThat(target.toString(), containsString("roomType=" + ConferenceService.RoomSystemType.H323));
        }};

        conferenceZoom.inviteRoomCallOut("BOTH-room", ConferenceService.RoomSystemType.BOTH);

        new Verifications()
        {{
            URI target;
            desktop.browse(target = withCapture());
            assertThat(target.toString(), containsString("roomType=" + ConferenceService.RoomSystemType.BOTH));
        }};
    }

    /**
     * The number is formatted to E.164 and both values are URL-encoded: "+4412345678" becomes
     * number=%2B4412345678 and "Fake name" becomes username=Fake+name, with action=call.
     * cancelDialOut then sends action=cancel.
     */
    @Test
    public void testInviteDialOut() throws URISyntaxException, IOException
    {
        String number = "12345678";
        String displayName = "Fake name";
        String formattedNumber = "+4412345678";

        new Expectations()
        {{
            phoneNumberUtilsService.formatNumberToE164(number);
            result = formattedNumber;
        }};

        conferenceZoom.inviteDialOut(number, displayName);

        new Verifications()
        {{

            URI target;
            desktop.browse(target = withCapture());
            assertThat(target.toString(), containsString("action=call"));
            assertThat(target.toString(), containsString("number=" + URLEncoder.encode(formattedNumber, "UTF-8")));
            assertThat(target.toString(), containsString("username=" + URLEncoder.encode(displayName, "UTF-8")));
        }};

        conferenceZoom.cancelDialOut();

        new Verifications()
        {{
            URI target;
            desktop.browse(target = withCapture());
            assertThat(target.toString(), containsString("action=cancel"));
        }};
    }

    @Test
    public void testIsJoinEnabled()
    {
        boolean enabled = conferenceZoom.isJoinEnabled();
        System.out.println("Join is " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * Calls each display entry point once; the test passes as long as none of them throws.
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
     * The join dialog is built with the service and the options CONNECT_AUDIO_ON_JOIN and
     * DISABLE_VIDEO_ON_JOIN, in that order.
     */
    @Test
    public void testShowJoinConferenceDialog(final @Mocked JoinConferenceDialog joinConferenceDialog)
    {
        conferenceZoom.showJoinConferenceDialog();
        new Verifications()
        {{
            new JoinConferenceDialog(
                conferenceZoom,
                Arrays.asList(
                    ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN,
                    ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN));
        }};
    }

    @Ignore("Test not got working in time")
    @Test
    public void testCreateConfigPanel(final @Mocked ZoomConfigPanel zoomConfigPanel,
                                      final @Mocked (stubOutClassInitialization = true) OptionListConfigurationPanel optionListConfigurationPanel)
    {
        conferenceZoom.createConfigPanel();
    }

    @Test
    public void testOverrideAutoConnectAudio()
    {
        conferenceZoom.overrideAutoConnectAudio(true);
        conferenceZoom.overrideAutoConnectAudio(false);
    }

    @Test
    public void testInviteByPairing()
    {
        conferenceZoom.inviteByPairing("dummy pairing code");
    }

    /**
     * Fires change events for the capture, playback and video device property names, with old and
     * new values both 0.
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
     * After a conference starts, at least one of these pairing results must show
     * ROOM_PAIRING_FAILED.
     */
    @Test
    public void testMiscURIs(final @Mocked ErrorDialog errorDialog)
    {
        startConference();
        conferenceZoom.handleUri(protocol + ":/pairingRet");
        conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_success");
        conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_meeting_not_exist");
        conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_invalid_pairingcode");
        new Verifications()
        {{
            new ErrorDialog(anyString, "plugin.conference.ROOM_PAIRING_FAILED");
        }};
    }

    /**
     * pairing_no_privilege on its own shows ROOM_PAIRING_FAILED.
     */
    @Test
    public void testPairingNoPrivilege(final @Mocked ErrorDialog errorDialog)
    {
        conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_no_privilege");
        new Verifications()
        {{
            new ErrorDialog(anyString, "plugin.conference.ROOM_PAIRING_FAILED");
        }};
    }

    /**
     * pairing_failed on its own shows ROOM_PAIRING_FAILED.
     */
    @Test
    public void testPairingFailed(final @Mocked ErrorDialog errorDialog)
    {
        conferenceZoom.handleUri(protocol + ":/pairingRet?result=pairing_failed");
        new Verifications()
        {{
            new ErrorDialog(anyString, "plugin.conference.ROOM_PAIRING_FAILED");
        }};
    }

    /**
     * At least one of the first four callout results must show ROOM_CALLOUT_ERROR; callout_failed
     * is handled afterwards without a check.
     */
    @Test
    public void testCalloutRet(final @Mocked ErrorDialog errorDialog)
    {
        conferenceZoom.handleUri(protocol + ":/calloutRet");
        conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_success");
        conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_ring");
        conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_timeout");
        new Verifications()
        {{
            new ErrorDialog(anyString, "plugin.conference.ROOM_CALLOUT_ERROR");
        }};
        conferenceZoom.handleUri(protocol + ":/calloutRet?status=callout_failed");
    }

    /**
     * Feeds a series of dialOutRet statuses and other URI paths during a conference; the test
     * passes if none of them throws.
     */
    @Test
    public void testDialOutRet(final @Mocked ErrorDialog errorDialog)
    {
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
        conferenceZoom.handleUri(protocol + ":/madeUpOnTheSpot"); // Test the default case branch
    }

    /**
     * Makes Runtime.exec return a mocked process whose reader yields one client line and then end
     * of stream when running is true, or end of stream at once otherwise. Fails on a platform that
     * is neither Windows nor macOS.
     */
    private void isRunningException(
        boolean running, @Mocked Runtime runtime,
        @Mocked Process process, @Mocked InputStreamReader inputStreamReader,
        @Mocked BufferedReader bufferedReader)
    {
        // A one-element array given as a result makes readLine return its elements in turn,
        // followed by the next recorded result, null.
        final String[] readLineString = {""};
        if (running)
        {
            if (OSUtils.IS_WINDOWS)
            {
                readLineString[0] = "3210 windows exe name";
            }
            else if (OSUtils.IS_MAC)
            {
                // Simulate process name from process info
                readLineString[0] = "3210 Application Name.app/Contents/MacOS/Application Name";
            }
            else
            {
                fail("Unexpected or unknown platform");
            }
        }
        else
        {
            // No line at all: readLine returns null straight away, as for a process list without
            // the client.
            readLineString[0] = null;
        }

        new Expectations()
        {{
            // runtime.exec declares IOException, so recording it needs a try block even though the
            // mock does not throw.
            try
            {
                Runtime.getRuntime();
                result = runtime;

                runtime.exec(anyString);
                result = process;

                // Return the process line once, then end of stream
                bufferedReader.readLine();
                result = readLineString;
                result = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }};
    }

    /**
     * Builds an inbound special message. From and To match the mocked friend and account, and the
     * Payload ID 123456 is the conference ID under which tests register received dialogs.
     */
    private JSONObject buildJson(
        String action, boolean isAck, boolean timeout, String version)
    {
        JSONObject messageData = new JSONObject();
        messageData.put("To", "myAddress");
        messageData.put("From", "aFriendAddress");
        messageData.put("Ack", isAck);
        messageData.put("Action", action);
        // A null version is written as a JSON null; the Accept test uses this for a sender without
        // a Version.
        messageData.put("Version", version);
        messageData.put("Timeout", timeout);

        JSONObject payload = new JSONObject();
        payload.put("ID", "123456");
        payload.put("message", "a fine and relevant payload");
        messageData.put("Payload", payload);

        return messageData;
    }

    /**
     * Builds a message with Version 1.1 and Timeout false.
     */
    private JSONObject buildJson(
        String action, boolean isAck)
    {
        return buildJson(action, isAck, false, "1.1");
    }

    /**
     * Marks the client installed and joins "conferenceId" with no call, so mConf holds a mocked
     * Conference for the steps that follow.
     */
    private void installZoomAndJoinConference()
    {
        conferenceZoom.onConferenceClientInstalled(confdCallback);
        conferenceZoom.joinConference("conferenceId", "initiator", null, null);
    }

    /**
     * Feeds onCosReceived a COS whose mashups disallow meetings; callers verify what follows.
     */
    private void conferenceNotAllowedExpectations(final @Mocked CPCos cos, final @Mocked CPCos.SubscribedMashups mashups)
    {
        new Expectations()
        {{
            cos.getSubscribedMashups();
            result = mashups;
            mashups.isMeetingAllowed();
            result = false;
        }};

        conferenceZoom.onCosReceived(cos);
    }
    /**
     * Rebuilds the setConfigurationOptions URI the service should send: scheme meetingurischeme,
     * the action as host (with a leading slash on Windows), and query pairs from
     * getConfigurationParamsList read as key, value, key, value. For a list [a, 1, b, 2], the
     * query is a=1&b=2, so the list must have an even length.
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
        String []params = conferenceZoom.getConfigurationParamsList().
            toArray(new String[conferenceZoom.getConfigurationParamsList().size()]);

        for (int i = 0; i < params.length; i+=2)
        {
            builder.addParameter(params[i], params[i+1]);
        }

        return builder.build();
    }
}
