package net.java.dalvinix.communicator.plugin.conference.impls;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ReceivedConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.StateChangeApiAckTrackerManager;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaUseCase;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

public class ConferenceServiceZoomImpl extends AbstractConferenceServiceImpl implements UriHandler, CPCosGetterCallback,
        GlobalStatusService.GlobalStatusChangeListener, PropertyChangeListener,
        AbstractConferenceServiceImpl.ConferenceSubscriberExistsCallback, ServiceListener {

    /**
     * The {@link Logger} used by the {@link ConferenceServiceZoomImpl} class for logging output.
     */
    private static final Logger sLog = Logger.getLogger(ConferenceServiceZoomImpl.class);

    private BundleContext mBundleContext = null;

    private static final AnalyticsService sAnalyticsService = ConferenceActivator.getAnalyticsService();
    private static final ConfigurationService sConfigService = ConferenceActivator.getConfigService();
    private static final ThreadingService sThreadingService = ConferenceActivator.getThreadingService();
    private static final ResourceManagementService sResources = ConferenceActivator.getResources();
    private static final DeviceConfiguration sDeviceConfiguration =
            ConferenceActivator.getMediaService().getDeviceConfiguration();

    static final String BRAND_ZOOM_URI_SCHEME = ConfigurationUtils.getMeetingUriScheme();
    static final String BRAND_DESKTOP_URI_SCHEME = ConfigurationUtils.getDesktopUriScheme();
    static final String BRAND_VANITY_URL = ConfigurationUtils.getVanityUrl();
    private static final String BRAND_OUTLOOK_PLUGIN_PATH = sConfigService.global()
            .getString("plugin.conference.accessionmeeting.OUTLOOK_PLUGIN_PATH");
    private static final Boolean AD_FV_TESTS = sConfigService.global()
            .getBoolean("net.java.dalvinix.communicator.ADFV_AMEET", false);
    private static final int AD_FV_MEETING_PORT = sConfigService.global()
            .getInt("net.java.dalvinix.communicator.ADFV_AMEET.PORT", 0);
    static final String BRAND_APP_NAME = ConfigurationUtils.getApplicationName();
    static final String BRAND_MEETING_WINDOWS_VERSION = ConfigurationUtils.getWindowsInstallerVersion();
    static final String BRAND_MEETING_WINDOWS_INNER_INSTALLER_NAME = ConfigurationUtils.getWindowsInnerInstallerName();
    static final String BRAND_MEETING_WINDOWS_EXE_NAME = ConfigurationUtils.getWindowsExeName();
    static final String BRAND_MEETING_MAC_VERSION = ConfigurationUtils.getMacInstallerVersion();

    public static final String ZOOM_SUBSCRIBER_EXISTS =
            "net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS";

    /**
     * Version of the special messaging API sent by this client
     */
    private static final String API_VERSION = "2";

    private static final int MAX_GET_TOKEN_DELAY = 60000;
    /**
     * Actions used in special messaging
     */
    private static final String ACTION_REJECT = "Reject";
    private static final String ACTION_ACCEPT = "Accept";
    /**
     * Action used when invited video participant joins conference
     */
    private static final String ACTION_JOINED = "Joined";
    /**
     * Actions used in special messaging
     */
    private static final String ACTION_HOST_JOINED = "HostJoined";
    private static final String ACTION_INVITE = "Invite";
    private static final String ACTION_CANCEL = "Cancel";
    /**
     * JSON keys and values used in special message responses
     */
    private static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    private static final String JSON_PARAM_FROM = "From";
    private static final String JSON_PARAM_TO = "To";
    private static final String JSON_PARAM_ID = "ID";
    private static final String JSON_PARAM_ACK = "Ack";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String JSON_PARAM_PAYLOAD = "Payload";
    /**
     * Used to decide what actions to perform based on what each client is capable of.
     */
    private static final String JSON_PARAM_VERSION = "Version";
    private static final String JSON_PARAM_TIMEOUT = "Timeout";
    private static final String JSON_PARAM_CALL_UPLIFT = "CallUplift";
    /**
     * URI actions used by the conference client
     */
    private static final String ZOOM_AD_URI_ACTION_CONFERENCE_PROGRESS = "meetingState";
    private static final String ZOOM_AD_URI_ACTION_CONFERENCE_STATE = "conferenceState";
    private static final String ZOOM_AD_URI_ACTION_ADD_PARTICIPANTS = "addParticipants";
    private static final String ZOOM_AD_URI_ACTION_AUTHENTICATE = "authenticate";
    private static final String ZOOM_AD_URI_ACTION_DISPLAY = "display";
    private static final String ZOOM_AD_URI_ACTION_ERROR = "error";
    private static final String ZOOM_AD_URI_ACTION_EXIT = "exit";
    private static final String ZOOM_AD_URI_ACTION_PAIRING_RETURN = "pairingRet";
    private static final String ZOOM_AD_URI_ACTION_ROOM_CALLOUT_RETURN = "calloutRet";
    private static final String ZOOM_AD_URI_ACTION_DIAL_OUT_RETURN = "dialOutRet";
    private static final String ZOOM_AD_URI_ACTION_CHANGE_DEVICE = "changeDeviceNotification";
    private static final String ZOOM_AD_URI_ACTION_USER_STATE = "userState";
    private static final String ZOOM_AD_URI_ACTION_MEETING_CMD_RETURN = "meetingCmdRet";

    /**
     * URI parameters used by the conference client
     */
    private static final String ZOOM_AD_URI_PARAM_ERROR_TYPE = "ErrorType";
    private static final String ZOOM_AD_URI_PARAM_ERROR_REASON = "Reason";
    private static final String ZOOM_AD_URI_PARAM_ERROR_ACTION = "action";

    /**
     * Meeting client URI parameter keys and values
     */
    private static final String ZOOM_AD_URI_PARAM_JOIN_BEFORE_HOST = "JoiningBeforeHost";
    private static final String ZOOM_AD_URI_PARAM_CONF_ID = "id";
    private static final String ZOOM_AD_URI_PARAM_CONF_PROGRESS = "InMeeting";
    private static final String ZOOM_AD_URI_PARAM_ROOM_CONNECTOR = "RoomConnector";
    private static final String ZOOM_AD_URI_PARAM_SCREEN = "Screen";
    private static final String ZOOM_AD_URI_PARAM_TAB = "Tab";
    private static final String ZOOM_AD_URI_PARAM_ACTION = "Action";
    private static final String ZOOM_AD_URI_PARAM_RESULT = "result";
    private static final String ZOOM_AD_URI_PARAM_STATUS = "status";
    private static final String ZOOM_AD_URI_VALUE_MAIN = "main";
    private static final String ZOOM_AD_URI_VALUE_SETTINGS = "settings";
    private static final String ZOOM_AD_URI_VALUE_GENERAL = "general";
    private static final String ZOOM_AD_URI_VALUE_AUDIO = "audio";
    private static final String ZOOM_AD_URI_VALUE_VIDEO = "video";
    private static final String ZOOM_AD_URI_VALUE_CONFERENCE = "meeting";
    private static final String ZOOM_AD_URI_VALUE_TRAY_ICON_CLICKED = "TrayIconClicked";
    private static final String ZOOM_AD_URI_VALUE_MEETING_ENDED = "MeetingEnded";
    private static final String ZOOM_AD_URI_VALUE_LOGGED_IN = "LoggedIn";
    private static final String ZOOM_AD_URI_VALUE_ACTIVATE = "Activate";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_ERROR = "DialOut_Error";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_NOT_IN_MEETING = "DialOut_NotInMeeting";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS = "DialOut_AnotherCallInProgress";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS = "DialOut_NoCallInProgress";
    private static final String ZOOM_AD_URI_VALUE_VOIP_MUTED = "voipMuted";
    private static final String ZOOM_AD_URI_VALUE_VOIP_UNMUTED = "voipUnmuted";
    private static final String ZOOM_AD_URI_VALUE_AUDIO_NONE = "audioNone";

    /**
     * AD Zoom URI actions
     */
    private static final String AD_ZOOM_URI_ACTION_AUTHENTICATE = "authenticate";
    private static final String AD_ZOOM_URI_ACTION_DISPLAY = "display";
    private static final String AD_ZOOM_URI_ACTION_EXIT = "exit";
    private static final String AD_ZOOM_URI_ACTION_JOIN = "join";
    private static final String AD_ZOOM_URI_ACTION_REQUEST = "request";
    private static final String AD_ZOOM_URI_ACTION_START = "start";
    private static final String AD_ZOOM_URI_ACTION_SET_CONFIG = "setConfigurationOptions";
    private static final String AD_ZOOM_URI_ACTION_PAIRING = "pairing";
    private static final String AD_ZOOM_URI_ACTION_ROOM_CALLOUT = "roomCallOut";
    private static final String AD_ZOOM_URI_ACTION_DIAL_OUT = "dialOut";
    private static final String AD_ZOOM_URI_ACTION_MEETING_CMD = "meetingCmd";
    private static final String AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL = "dialOutCancel";
    /**
     * AD Zoom URI parameters
     */
    private static final String AD_ZOOM_URI_PARAM_DATA = "Data";
    private static final String AD_ZOOM_URI_PARAM_DN = "DirectoryNumber";
    private static final String AD_ZOOM_URI_PARAM_ENCRYPTED = "Encrypted";
    private static final String AD_ZOOM_URI_PARAM_SCREEN = "Screen";
    private static final String AD_ZOOM_URI_PARAM_VANITY_URL = "VanityURL";
    private static final String AD_ZOOM_URI_PARAM_ID = "id";
    private static final String AD_ZOOM_URI_PARAM_NAME = "DisplayName";
    private static final String AD_ZOOM_URI_PARAM_RECORDINGS_PATH = "recordingsPath";
    private static final String AD_ZOOM_URI_PARAM_AUDIO_PLAYBACK_DEVICE = "audioPlaybackDevice";
    private static final String AD_ZOOM_URI_PARAM_AUDIO_CAPTURE_DEVICE = "audioCaptureDevice";
    private static final String AD_ZOOM_URI_PARAM_VIDEO_CAPTURE_DEVICE = "videoCaptureDevice";
    private static final String AD_ZOOM_URI_PARAM_PAIRING_CODE = "pairingCode";
    private static final String AD_ZOOM_URI_PARAM_ROOM_NAME = "roomName";
    private static final String AD_ZOOM_URI_PARAM_ROOM_IP = "roomIP";
    private static final String AD_ZOOM_URI_PARAM_E164 = "e164Num";
    private static final String AD_ZOOM_URI_PARAM_ROOM_TYPE = "roomType";
    private static final String AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION = "action"; //call|cancel
    private static final String AD_ZOOM_URI_PARAM_NUMBER = "number";
    private static final String AD_ZOOM_URI_PARAM_USERNAME = "username";
    private static final String AD_ZOOM_URI_PARAM_ACTION = "action";
    /**
     * AD Zoom URI parameter values
     */
    private static final String AD_ZOOM_URI_VALUE_CONF_STATE = "meetingState";
    private static final String AD_ZOOM_URI_VALUE_SCHEDULER = "scheduler";
    private static final String AD_ZOOM_URI_VALUE_SCHEDULED = "scheduled";
    private static final String AD_ZOOM_URI_VALUE_RECORDED = "recorded";
    private static final String AD_ZOOM_URI_VALUE_ACTIVE_MEETING = "meeting";
    private static final String AD_ZOOM_URI_VALUE_CALL = "call";
    private static final String AD_ZOOM_URI_VALUE_CANCEL = "cancel";
    private static final String AD_ZOOM_URI_VALUE_MUTE = "muteAudio";
    private static final String AD_ZOOM_URI_VALUE_UNMUTE = "unmuteAudio";
    private static final String AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO = "leaveVoip";
    private static final String AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO = "joinVoip";
    private static final String AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION = "leaveMeeting";
    private static final String LOCKED = "Meeting_Locked";
    private static final String FULL = "Meeting_Full";


    /**
     * Token is valid for this long (in milliseconds)
     */
    private static final int TOKEN_VALID_FOR = 300000;
    /**
     * Invites delayed by more than this (in milliseconds) are not displayed
     */
    private static final int MAX_INVITE_DELAY = 29000;
    /**
     * How often to check the meeting progress while in / out of a meeting
     */
    private static final long IN_MEETING_CHECK_EVERY = 30000;
    private static final long OUT_MEETING_CHECK_EVERY = 600000;
    /**
     * How often to check while waiting for the client to die
     */
    private static final long KILL_CLIENT_CHECK_EVERY = 250;
    private static final int NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING = 10;
    private static final int NUM_CLIENT_KILL_CHECK_RETRIES_IN_A_MEETING = 30;

    /**
     * How long to wait between failed attempts to get token for authenticate.
     * Initial retry delay is 1s, and we double this for every failure, up
     * to a limit of MAX_GET_TOKEN_DELAY
     */
    private static int mGetTokenDelay = 0;

    protected static final ImageIconFuture INSTALL_LOGO =
            sResources.getImage("service.gui.logo.conf.ACCESSION_MEETINGS_INSTALL");
    private final Object mHoldLock = new Object();
    private static final int DIAL_OUT_TIMEOUT = 60 * 1000;
    private static Timer mTimer = new Timer();

    private static final long MEETING_STATUS_REQUEST_TIMEOUT = 5;

    private CancellableRunnable mMeetingCheck = new MeetingCheck();
    private final Object mMeetingCheckLock = new Object();
    /**
     * Map of conferenceIDs to conference dialogs so we can associate requests to answer/ignore
     * with the relevant dialog
     */
    private static final Map<String, ReceivedConferenceDialogCreator> mReceivedConfDialogs = new WeakHashMap<>();
    private final Map<String, String> mPendingConfigChanges = new HashMap<>();
    private boolean mConferenceIsOnHold;
    private boolean mConferenceAudioJoined = true;
    private boolean mConferenceAudioJoinedBeforeHold = true;
    private boolean mZoomConferenceAllowed = true;
    private boolean mCosPromptedToInstall = false;
    private final ZoomClientInfo mClientInfo = ZoomClientInfo.getInstance(this);
    private final ZoomAvatarUpdater mAvatarUpdater = new ZoomAvatarUpdater(this);
    private JoinConferenceDialog mJoinConferenceDialog;
    private ZoomAccountStatus mZoomAccountStatus = new ZoomAccountStatus();
    private TimerTask mDialOutTimeoutTask;
    private final ZoomSSOWebpageOpener mWebpageOpener = new ZoomSSOWebpageOpener();
    private final Object mWaitingForConferenceProgressLock = new Object();
    private Boolean mWaitingForConferenceProgress = new Boolean(false);
    /* URL paths for settings and webinar management */
    private static final String ZOOM_SETTINGS_PATH = "/profile/setting";
    private static final String WEBINAR_MANAGEMENT_PATH = "/webinar/list";
    /* Headset manager listener */
    private HeadsetManagerService.HeadsetManagerListener headsetManagerListener = new ConferenceHeadsetManagerListener(this);

    /**
     * gets the url for outlook plugin from the branding
     *
     * @return url for outlook plugin
     */
    public static String getOutlookPluginUrl() {
        return (BRAND_VANITY_URL != null && BRAND_OUTLOOK_PLUGIN_PATH != null)
                ? BRAND_VANITY_URL + BRAND_OUTLOOK_PLUGIN_PATH : null;
    }

    /**
     * Whether this is the first URI. Used to filter whether or not to do first
     * time things like initializing device configuration.
     */
    private static boolean sFirstUri = true;

    public static enum RequestType {
        MUTE_TRUE, MUTE_FALSE
    }

    /* expiry time used for our Zoom ack tracking */
    private static final int ACK_TIMEOUT = 1500; // 1.5 seconds
    /* tracks acks for state change requests sent to the meeting client */
    protected final StateChangeApiAckTrackerManager<RequestType> ackTrackerManager =
            new StateChangeApiAckTrackerManager<>(RequestType.class);

    /**
     * Starts the service
     */
    public void start(BundleContext bundleContext) {
        mBundleContext = bundleContext;
        if (!brandingAllowsZoom()) {
            sLog.info("Zoom not allowed by branding (branding is Desktop URI=" + BRAND_DESKTOP_URI_SCHEME +
                    ",  Zoom URI=" + BRAND_ZOOM_URI_SCHEME + ",  App name=" + BRAND_APP_NAME
                    + ",  Vanity URI=" + BRAND_VANITY_URL + ",  Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION
                    + ",  Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");
            mZoomConferenceAllowed = false;
        } else {
            ConferenceActivator.getCosService().getClassOfService(this);
            // Only do this on a mac once the service starts
            if (OSUtils.isMac()) {
                ZoomMeetingMacOpener.registerForNotifications();
            }
            mAvatarUpdater.registerForNotifications();
            ackTrackerManager.setAckTimeout(ACK_TIMEOUT);
        }
        sLog.debug("Waiting for ArgDelegationPeer");
        mBundleContext.addServiceListener(this);
        if (ConferenceActivator.getArgDelegationPeer() != null) {
            handleArgDelegationRegistered();
        }
    }

    private void handleArgDelegationRegistered() {
        mBundleContext.removeServiceListener(this);
        maybeUpgradeClient();
    }

    @Override
    public void serviceChanged(ServiceEvent serviceEvent) {
        if (serviceEvent.getType() == ServiceEvent.REGISTERED) {
            Object service = mBundleContext.getService(serviceEvent.getServiceReference());
            if (service instanceof ArgDelegationPeer) {
                handleArgDelegationRegistered();
            }
        }

    }

    private void maybeUpgradeClient() {
        ZoomClientState state = mClientInfo.getState();
        sLog.info("Client " + mClientInfo + " is in state: " + state);
        if (state == ZoomClientState.WRONG_LOCATION || state == ZoomClientState.WRONG_VERSION) {
            if (mClientInfo.isRunning()) {
                sLog.info("Client is running in state: " + state);
                FutureTask<Boolean> isInMeeting = new FutureTask<>(new Callable<Boolean>() {
                    public Boolean call() {
                        synchronized (mWaitingForConferenceProgressLock) {
                            mWaitingForConferenceProgress = true;
                            makeRequest(AD_ZOOM_URI_ACTION_REQUEST, AD_ZOOM_URI_PARAM_DATA,
                                    ZOOM_AD_URI_ACTION_CONFERENCE_PROGRESS);
                            sLog.info("Waiting for Meeting client to return meeting state");
                            while (mWaitingForConferenceProgress) {
                                try {
                                    mWaitingForConferenceProgressLock.wait();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    sLog.info("Conference Progress Check interrupted");
                                }
                            }
                            sLog.info("Meeting client has returned the meeting state");
                            /* Set this to false as there is a race condition between several threads to get
                            the lock */
                            mWaitingForConferenceProgress = false;
                            return mConf != null ? mConf.hasConnected() : false;
                        }
                    }
                });
                sThreadingService.submit("CSZI.Conference_Progress_Check", isInMeeting);
                try {
                    if (isInMeeting.get(MEETING_STATUS_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {
                        initializeConfiguration();
                    } else {
                        upgradeClient();
                    }
                } catch (InterruptedException ignore) {
                } catch (ExecutionException e) {
                    sLog.error("Conference Progress Check encountered an unknown error");
                } catch (TimeoutException e) {
                    sLog.info("Meeting client did not respond to the status request");
                    sLog.info("Asking meeting client to close");
                    exitMeetingClient();
                    int retries = 0;
                    while (retries <= NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING && mClientInfo.isRunning()) {
                        sLog.warn("Meeting client still running, attempt " + retries);
                        retries++;
                        try {
                            Thread.sleep(getKillClientCheckEvery());
                        } catch (InterruptedException ignorei) {
                            sLog.debug("Interrupted waiting for AMeet to die.");
                        }
                        if (retries == NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING) {
                            // Hard kill AMeet
                            mClientInfo.killProcess();
                        }
                    }
                    if (mClientInfo.isRunning()) {
                        sLog.error("Could not kill meeting client. Upgrade anyway");
                    }
                    upgradeClient();
                } finally {
                    synchronized (mWaitingForConferenceProgressLock) {
                        mWaitingForConferenceProgress = false;
                        mWaitingForConferenceProgressLock.notifyAll();
                    }
                }
            } else {
                sLog.info("Client isn't running - fine to upgrade.");
                upgradeClient();
            }
        } else if (state == ZoomClientState.INSTALLED) {
            // Client is already in the correct location at the correct version.  Ensure app is
            // running now we know we can.
            sLog.info("Ensure new client is running");
            initializeConfiguration();
        }
    }

    /**
     * Upgrades the client to the correct location and version if needed
     */
    private void upgradeClient() {
        sLog.info("Attempting to upgrade Meeting client");
        ZoomClientState state = mClientInfo.getState();
        if (state == ZoomClientState.WRONG_LOCATION) {
            sLog.info("Client is in the wrong location");
            mClientInfo.removeIncorrectClient();
            state = mClientInfo.getState();
            if (!state.isInstalled()) {
                sLog.info("Installing client to correct location");
                mClientInfo.install(this, true);
            } else {
                sLog.warn("Continuing to use incorrect client");
                initializeConfiguration();
            }
        } else if (state == ZoomClientState.WRONG_VERSION) {
            sLog.info("Upgrading the client to expected version: " +
                    mClientInfo.getExpectedVersionString());
            mClientInfo.install(this, true);
        } else {
            // Client is already in the correct location at the correct version.  Ensure app is
            // running now we know we can.
            sLog.info("Ensure new client is running");
            initializeConfiguration();
        }
    }

    /**
     * Checks that the desktop URL and that Zoom is allowed in the branding
     *
     * @return true if the branding allows us to have Zoom
     */
    @VisibleForTesting
    boolean brandingAllowsZoom() {
        boolean allowZoom = BRAND_DESKTOP_URI_SCHEME != null && BRAND_ZOOM_URI_SCHEME != null &&
                BRAND_APP_NAME != null && BRAND_VANITY_URL != null && BRAND_MEETING_MAC_VERSION != null &&
                BRAND_MEETING_WINDOWS_VERSION != null;
        sLog.debug("Zoom allowed: " + allowZoom + "(branding is Desktop URI=" + BRAND_DESKTOP_URI_SCHEME +
                ",  Zoom URI=" + BRAND_ZOOM_URI_SCHEME + ",  App name=" + BRAND_APP_NAME + ",  Vanity URI="
                + BRAND_VANITY_URL + ",  Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION +
                ",  Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");
        return allowZoom;
    }

    public void onCosReceived(CPCos cos) {
        mZoomConferenceAllowed = cos.getSubscribedMashups().isZoomMeetingAllowed();
        sLog.info("Cos received, now allowed? " + mZoomConferenceAllowed);

        // Installs client if necessary for full service
        if (isFullServiceEnabledInCoS()) {
            if (!isConfAppInstalled()) {
                sLog.info("Zoom client not installed");
                if (!mCosPromptedToInstall) {
                    mClientInfo.install(this, false);
                    mCosPromptedToInstall = true;
                } else {
                    sLog.info("Ignoring request to install client as we've already attempted to " +
                            "install the client");
                }
            } else {
                sLog.info("Zoom client already installed");
                onConferenceClientInstalled(null);
            }
        } else {
            // If we don't have full service, then the conferencing client is definitely not in conference.
            GlobalStatusService statusService = ConferenceActivator.getGlobalStatusService();
            if (statusService != null) {
                statusService.setIsInConference(false);
            } else {
                sLog.debug("Status service null - cannot set isInConference to false");
            }
            // We are no longer allowed a Zoom account
            mZoomAccountStatus.setHaveAccount(false);
        }
    }

    public boolean isConfAppInstalled() {
        boolean installed = mClientInfo.isInstalled();
        if (installed) {
            onConferenceClientInstalled(new ConferenceClientNotInstalledCallback() {
                public void onConferenceClientNotInstalled() {
                    sLog.error("Client not installed: ",
                            new Exception("Client claims to be installed but failed!"));
                }
            });
        }
        sLog.info("App installed? " + mClientInstalled);
        return mClientInstalled;
    }

    public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback) {
        boolean wasInstalled = mClientInstalled;
        super.onConferenceClientInstalled(callback);
        if (!wasInstalled && mClientInstalled) {
            sLog.info("Client is now installed");
            // Schedule first meeting progress check.  All further checks
            // will be initiated by handleConferenceProgress
            sLog.info("Scheduling meeting progress check");
            scheduleMeetingCheck("CSZI.onConferenceClientInstalled", IN_MEETING_CHECK_EVERY);
            // Check whether a Zoom account exists for this subscriber
            doesConferenceSubscriberExist(this);
        }
    }

    private void scheduleMeetingCheck(String name, long delay) {
        synchronized (mMeetingCheckLock) {
            if (mMeetingCheck != null) {
                mMeetingCheck.cancel();
            }
            mMeetingCheck = new MeetingCheck();
            sThreadingService.schedule(name, mMeetingCheck, delay);
        }
    }

    protected synchronized void withInstalledClient(final ConferenceClientInstalledCallback callback) {
        if (mClientInstalled) {
            callback.onConferenceClientInstalled(new ConferenceClientNotInstalledCallback() {
                public void onConferenceClientNotInstalled() {
                    sLog.warn("Unexpected client not installed for callback: " + callback);
                    mClientInfo.install(callback, false);
                }
            });
        } else {
            sLog.info("Installing client to handle callback: " + callback);
            mClientInfo.install(callback, false);
        }
    }

    public boolean isFullServiceEnabledInCoS() {
        return brandingAllowsZoom() && mZoomConferenceAllowed;
    }

    public boolean isJoinEnabled() {
        return brandingAllowsZoom();
    }

    /**
     * Whether this subscriber is known to have a Zoom account
     *
     * @return true if subscriber has an account
     */
    protected boolean haveZoomAccount() {
        return mZoomAccountStatus.haveAccount();
    }

    /* JSON handling code for participant messaging */

    @Override
    protected JSONObject createParticipantInvitation(String imAddress, boolean autoAccept, boolean callUplift) {
        String confId;
        synchronized (mConfLock) {
            if (mConf == null) {
                sLog.warn("Asked to create invite to null conference");
                return null;
            }
            confId = mConf.getConfId();
            sLog.info("Creating participant invitation for " + imAddress + " to " + mConf);
        }
        JSONObject invite = createSpecialMessageJson(confId, ACTION_INVITE, false, imAddress);
        invite.put(JSON_PARAM_AUTO_ACCEPT, autoAccept);
        invite.put(JSON_PARAM_CALL_UPLIFT, callUplift);
        return invite;
    }

    /**
     * Creates the message which is sent to control when audio is joined to the conference
     * by an invited participant
     */
    @Override
    protected JSONObject createJoinedMessage(String conferenceId, String imAddress) {
        return createSpecialMessageJson(conferenceId, ACTION_JOINED, false, imAddress);
    }

    /**
     * Create the message which is sent
     * to control's contact when audio is joined to the
     * conference when control's contact is a participant
     */
    @Override
    protected JSONObject createHostJoinedMessage(String conferenceId, String imAddress) {
        return createSpecialMessageJson(conferenceId, ACTION_HOST_JOINED, false, imAddress);
    }

    @Override
    protected JSONObject createCancelMessage(String imAddress) {
        String confId;
        synchronized (mConfLock) {
            if (mConf == null) {
                sLog.warn("Asked to create cancel message for null conference");
                return null;
            }
            confId = mConf.getConfId();
            sLog.info("Creating cancel message for " + imAddress + " and conf " + mConf);
        }
        return createSpecialMessageJson(confId, ACTION_CANCEL, false, imAddress);
    }

    private JSONObject createSpecialMessageJson(String conferenceId, String action, boolean isAck, String imAddress) {
        sLog.info("Creating " + action + " message JSON for " + imAddress + " in conference "
                + conferenceId + ", isAck = " + isAck);
        JSONObject mainJson = new JSONObject();
        JSONObject payloadJson = new JSONObject();
        payloadJson.put(JSON_PARAM_ID, conferenceId);
        mainJson.put(JSON_PARAM_ACTION, action);
        mainJson.put(JSON_PARAM_ACK, isAck);
        mainJson.put(JSON_PARAM_PAYLOAD, payloadJson);
        mainJson.put(JSON_PARAM_TO, imAddress);
        mainJson.put(JSON_PARAM_FROM, getOurAddress());
        mainJson.put(JSON_PARAM_VERSION, API_VERSION);
        return mainJson;
    }

    /**
     * Handles a received hidden message
     */
    public void handleSpecialMessage(String data, Date delay) {
        sLog.info("Special message received " + data);
        processSpecialMessage(data, delay, null);
    }


    public void handleSpecialMessage(String data, Date delay, ChatRoom chatRoom) {
        sLog.info("Special message received " + data + " from " + chatRoom.getIdentifier());
        processSpecialMessage(data, delay, chatRoom);
    }

    /**
     * Handles special message from peer
     *
     * @param data     JSON data from server which started the conference
     * @param delay    the time the invite was delayed from, or null
     * @param chatRoom The chat room the message was received on.
     *                 Can be null if the message originated as a non-multi
     *                 user chat-based message
     */
    private void processSpecialMessage(String data, Date delay, ChatRoom chatRoom) {
        if (!brandingAllowsZoom()) {
            sLog.info("Ignore message, branding doesn't allow Zoom");
        } else {
            JSONParser parser = new JSONParser();
            JSONObject message;
            try {
                message = (JSONObject) parser.parse(data);
                String to = (String) message.get(JSON_PARAM_TO);
                if (!getOurAddress().equalsIgnoreCase(to)) {
                    return;
                }
                String action = (String) message.get(JSON_PARAM_ACTION);
                Boolean ack = (Boolean) message.get(JSON_PARAM_ACK);
                String from = (String) message.get(JSON_PARAM_FROM);
                Boolean autoAccept = (Boolean) message.get(JSON_PARAM_AUTO_ACCEPT);
                Boolean timeout = (Boolean) message.get(JSON_PARAM_TIMEOUT);
                String version = (String) message.get(JSON_PARAM_VERSION);
                Boolean callUplift = (Boolean) message.get(JSON_PARAM_CALL_UPLIFT);
                JSONObject payload = (JSONObject) message.get(JSON_PARAM_PAYLOAD);
                String id = (String) payload.get(JSON_PARAM_ID);
                if (action != null) {
                    // Defensive - if someone has sent us an invalid message then they will not have
                    // included an ack field.  Treat this as false.
                    if (ack == null) {
                        sLog.warn("JSON included no ack, assuming ack = false: " + message);
                        ack = false;
                    }
                    if (!ack) {
                        sLog.debug("Sending ack to " + action + " from " + from);
                        JSONObject response = createSpecialMessageJson(id, action, true, from);
                        if (chatRoom != null) {
                            sendHiddenMessage(chatRoom, response);
                        } else {
                            sendHiddenMessage(from, response);
                        }
                    }
                    switch (action) {
                        case ACTION_INVITE:
                            handleInviteAction(id, from, delay, chatRoom, ack, autoAccept, callUplift);
                            break;
                        case ACTION_ACCEPT:
                            // Clients on version 0 don't send joined messages, so
                            // treat accept as joined
                            boolean expectJoined;
                            try {
                                expectJoined = version != null && Integer.parseInt(version) >= 1;
                            } catch (NumberFormatException e) {
                                sLog.info("Exception " + e + ". Can't parse API version "
                                        + version + ". Assume latest version");
                                expectJoined = true;
                            }
                            handleAcceptAction(id, from, ack, expectJoined);
                            break;
                        case ACTION_JOINED:
                            handleJoinedAction(id, from, ack);
                            break;
                        case ACTION_HOST_JOINED:
                            sLog.debug("Received a Host Joined message from "
                                    + from + " for conf ID " + id);
                            // Currently Zoom doesn't need to do anything here
                            break;
                        case ACTION_REJECT:
                            handleRejectAction(id, from, ack, timeout);
                            break;
                        case ACTION_CANCEL:
                            handleCancelAction(id, from, ack);
                            break;
                        default:
                            sLog.error("JSON included unrecognised action: " + action);
                    }
                } else {
                    sLog.error("JSON included no action: " + message);
                }
            } catch (ParseException | ClassCastException e) {
                sLog.error("Unable to parse JSON", e);
            }
        }
    }

    protected void handleCancelAction(String id, String from, Boolean ack) {
        if (ack) {
            sLog.debug("Received a cancel ack from " + from + " for conf id " + id);
            // Currently Zoom doesn't need to do anything here
        } else {
            sLog.debug("Received cancel to invite to " + id + " from " + from);
            cancelMeetingInvite(id, from);
        }
    }

    protected void handleRejectAction(String id, String from, Boolean ack, Boolean timeout) {
        if (ack) {
            sLog.debug("Received a reject ack from " + from + " for conf id " + id);
            cancelMeetingInvite(id, from);
        } else {
            sLog.debug("Received reject to invite to " + id + " from "
                    + from + " timeout " + timeout);
            synchronized (mConfLock) {
                if (mConf != null) {
                    mConf.onRejectReceived(from);
                }
            }
        }

    }

    /**
     * Handle an accept action from the meeting with the specified id
     *
     * @param id            the id of the meeting to which the accept action is received
     * @param from          the sender of the action
     * @param ack           was the action an ack?
     * @param expectJoined if the recipient does not support a 'joined' message, the
     *                      accept itself is treated as a 'joined'
     */
    protected void handleAcceptAction(String id, String from, Boolean ack, Boolean expectJoined) {
        if (ack) {
            sLog.debug("Received an accept ack from " + from + " for conf id " + id);
            cancelMeetingInvite(id, from);
        } else {
            sLog.debug("Received accept to invite to "
                    + id + " from " + from);
            synchronized (mConfLock) {
                if (mConf != null) {
                    mConf.onAcceptReceived(from);
                    if (isConferenceJoined()) {
                        // If we are already in the conference, send a HostJoined to the contact
                        JSONObject msgJson = createHostJoinedMessage(mConf.getConfId(), from);
                        sLog.debug("Sending HostJoined to contact " + from);
                        sendHiddenMessage(from, msgJson);
                    }
                    if (!expectJoined) {
                        // Older versions of the client don't send a 'joined' message,
                        // treat the 'accept' as the 'joined'.
                        sLog.info("Treating 'accept' also as 'joined'");
                        mConf.onJoinedReceived(from);
                    }
                }
            }
        }
    }

    /**
     * Handle a joined action from the meeting with the specified id
     *
     * @param id   the id of the meeting to which the joined action is received
     * @param from the sender of the action
     * @param ack  was the action an ack?
     */
    protected void handleJoinedAction(String id, String from, Boolean ack) {
        if (ack) {
            sLog.debug("Received a joined ack from " + from + " for conf id " + id);
            // Currently Zoom doesn't need to do anything here
        } else {
            sLog.debug("Received joined for invite to "
                    + id + " from " + from);
            synchronized (mConfLock) {
                if (mConf != null) {
                    mConf.onJoinedReceived(from);
                }
            }
        }
    }

    /**
     * Handle invite action
     *
     * @param id         the invite ID
     * @param from       messages's sender
     * @param delay      how long the invite has been delayed (or null)
     * @param chatRoom   the chat room in which the message was received
     * @param ack        is this an ack?
     * @param autoAccept should the invite be auto accepted?
     * @param callUplift is this an invite to uplift a call?
     */
    private void handleInviteAction(String id, String from, Date delay,
                                    ChatRoom chatRoom, Boolean ack,
                                    Boolean autoAccept, Boolean callUplift) {
        if (ack) {
            sLog.debug("Received ack for invite to "
                    + id + " from " + from);
            handleInviteActionAck(from);
        } else {
            sLog.debug("Received invite to "
                    + id + " from " + from);
            handleInviteActionNonAck(id, from, delay, chatRoom, autoAccept, callUplift);
        }
    }

    /**
     * Handle invite action ack
     *
     * @param from messages's sender
     */
    private void handleInviteActionAck(String from) {
        synchronized (mConfLock) {
            if (mConf != null) {
                mConf.onInviteAckReceived(from);
            } else {
                sLog.warn("Received ack for invite when stored conference is null");
            }
        }
    }

    /**
     * Handle invite action non-ack.
     * Forwards the invite to the headset manager so they know there is an
     * incoming meeting.
     *
     * @param id         the invite ID
     * @param from       messages's sender
     * @param delay      how long the invite has been delayed (or null)
     * @param chatRoom   the chat room in which the message was received
     * @param autoAccept should the invite be auto accepted?
     * @param callUplift is this an invite to uplift a call?
     */
    private void handleInviteActionNonAck(String id, String from, Date delay,
                                          ChatRoom chatRoom, Boolean autoAccept,
                                          Boolean callUplift) {
        if (delay != null && System.currentTimeMillis() - delay.getTime() > MAX_INVITE_DELAY) {
            sLog.debug("Not displaying invite dialog to " + id + " from "
                    + from + " as delay = " + delay);
        } else {
            synchronized (mConfLock) {
                if (mConf != null && id.equals(mConf.getConfId())) {
                    // UI has sent invite to same conf ID
                    // as current conference
                    sLog.debug("Not displaying invite dialog to "
                            + id + " from " + from + " as already in conference");
                    return;
                }
            }
            CallConference call = null;
            boolean doAutoAccept = false;
            boolean autoAcceptRequested = autoAccept != null && autoAccept;
            if (autoAcceptRequested || (callUplift != null && callUplift)) {
                List<CallPeer> matchingCallPeers = getMatchingCallPeers(from);
                if (matchingCallPeers.size() == 1) {
                    CallPeer peer = matchingCallPeers.get(0);
                    call = ((peer.getCall()).getConference());
                    if (autoAcceptRequested) {
                        doAutoAccept = shouldAutoAccept(peer);
                        sLog.debug("Auto accept flag has been passed, following it? " + doAutoAccept);
                    }
                }
            }
            if (doAutoAccept) {
                sLog.debug("Auto-accepting invite to "
                        + id + " from " + from);
                acceptConferenceInvite(id, from, chatRoom, call);
            } else {
                synchronized (mReceivedConfDialogs) {
                    if (!mReceivedConfDialogs.containsKey(id)) {
                        for (Map.Entry<String, ReceivedConferenceDialogCreator> entry :
                                mReceivedConfDialogs.entrySet()) {
                            // Found another conference invite from the same user
                            ReceivedConferenceDialogCreator existingDialog = entry.getValue();
                            if (from.equalsIgnoreCase(existingDialog.
                                    getFromAddress())) {
                                String existingId = entry.getKey();
                                sLog.debug("Disposing invite dialog to "
                                        + existingId + " from " + from
                                        + " as have received new invitation to " + id);
                                removeReceivedConfDialog(existingId);
                                existingDialog.dispose();
                                ConferenceActivator.getHeadsetManager().ended(existingId);
                                break;
                            }
                        }
                        sLog.debug("Displaying new invite dialog to "
                                + id + " from " + from);
                        ReceivedConferenceDialogCreator receivedConfDialog =
                                new ReceivedConferenceDialogCreator(this, id, from, chatRoom, call);
                        mReceivedConfDialogs.put(id, receivedConfDialog);
                        receivedConfDialog.show();
                        ConferenceActivator.getHeadsetManager().incoming(id);
                    } else {
                        sLog.debug("Already displaying invite dialog to "
                                + id + " from " + from);
                    }
                }
            }
        }
    }

    private void cancelMeetingInvite(String id, String from) {
        ReceivedConferenceDialogCreator receivedConfDialog = removeReceivedConfDialog(id);
        if (receivedConfDialog != null) {
            CallConference call = receivedConfDialog.getCall();
            if (call != null) {
                sLog.debug("Setting call state to default for CallConference:" + call.hashCode());
                call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            }
            // Close dialogs for this ID
            sLog.debug("Disposing invite dialog to " + id + " from " + from);

            receivedConfDialog.dispose();
            ConferenceActivator.getHeadsetManager().ended(id);
        }

    }

    /**
     * We should auto accept the invite if we are not already setting up or in a
     * meeting, and the call with the peer is connected and not muted
     *
     * @param callPeer callPeer object from call
     * @return true if peer should be auto-accepted from, else false
     */
    private boolean shouldAutoAccept(CallPeer callPeer) {
        // If we were already in a conference, auto accept won't work.
        if (isConferenceCreated()) {
            sLog.debug("Ignoring auto-accept request as we're either already " +
                    "in a meeting or in the process of setting one up");
            return false;
        }
        boolean shouldAutoAccept = true;
        CallPeerState state = callPeer.getState();
        String address = callPeer.getAddress();
        boolean isMuted = callPeer.isMute();
        boolean isConnected = CallPeerState.CONNECTED.equals(state);
        sLog.debug("Checking whether peer with address " + address +
                " is connected and not muted: state = " + state + ", muted = "
                + isMuted);
        if (isMuted || !isConnected) {
            sLog.debug("Not connected or muted call with " + address);
            shouldAutoAccept = false;
        }
        return shouldAutoAccept;
    }

    /**
     * Get a list of the active call peers whose IM contact matches the
     * specified from address
     *
     * @param from the address to match
     * @return the list of matching call peers
     */
    private List<CallPeer> getMatchingCallPeers(String from) {
        List<CallPeer> matchingCallPeers = new ArrayList<>();
        List<CallPeer> activeCallPeers = getActiveCallPeers();
        for (CallPeer peer : activeCallPeers) {
            MetaContact metaContact = peer.getMetaContact();
            sLog.debug("Looking at peer with address " + peer.getAddress() +
                    " and contact " + metaContact);
            if (metaContact != null) {
                Contact imContact = metaContact.getIMContact();
                sLog.debug("Peer metacontact has IM contact " + imContact);
                if (imContact != null) {
                    if ((imContact.getAddress()).equalsIgnoreCase(from)) {
                        sLog.debug("Found matching call peer " +
                                peer + " for " + from);
                        matchingCallPeers.add(peer);
                    }
                }
            }
        }
        return matchingCallPeers;
    }

    /**
     * Get the list of active call peers for all registered telephony providers
     *
     * @return list of active call peers
     */
    private List<CallPeer> getActiveCallPeers() {
        List<CallPeer> activeCallPeers = new ArrayList<>();
        Class<OperationSetBasicTelephony> opSetClass = OperationSetBasicTelephony.class;
        List<ProtocolProviderService> providers = AccountUtils.getRegisteredProviders(opSetClass);
        if (providers != null) {
            sLog.debug("Registered call providers " + providers.size());
            for (ProtocolProviderService provider : providers) {
                sLog.debug("Examining provider " + provider);
                OperationSetBasicTelephony<?> opSet = (OperationSetBasicTelephony<?>)
                        provider.getOperationSet(opSetClass);
                Iterator<? extends Call> calls = opSet.getActiveCalls();
                if (calls != null) {
                    while (calls.hasNext()) {
                        Call call = calls.next();
                        Iterator<? extends CallPeer> peers = call.getCallPeers();
                        while (peers.hasNext()) {
                            CallPeer peer = peers.next();
                            activeCallPeers.add(peer);
                        }
                    }
                } else {
                    sLog.debug("Provider has no calls " + provider);
                }
            }
            sLog.debug("Found some active calls: " +
                    activeCallPeers.size());
        } else {
            sLog.debug("No registered call providers");
        }
        return activeCallPeers;
    }

    @Override
    public String getHiddenMessageIdentifier() {
        return "zoom";
    }

    public String getProtocol() {
        return BRAND_DESKTOP_URI_SCHEME;
    }

    /**
     * Gets a conference ID from CommPortal
     */
    @Override
    public void requestConferenceId(final ConferenceIdCallback idCallback) {
        sLog.info("Asked to request a conference ID from CommPortal");

        // Called back by requestConferenceId when we have the data
        CPDataGetterCallback cpCallback = new CPDataGetterCallback() {

            public void onDataError(CPDataError error) {
                sLog.error("Unable to get conference ID " + error);
                if(error == CPDataError.badRequest || error == CPDataError.invalidValue) {
                    handleErrorDialog("plugin.conference.UNABLE_TO_START_COS");
                    mZoomConferenceAllowed = false;
                } else if (error == CPDataError.internalError) {
                    mConf.handleIdError("plugin.conference.UNABLE_TO_START_SERVER");
                } else {
                    mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
                }
            }

            public String getSIName() {
                return "Msph_Subscriber_CollaborationMeeting" +
                        "%3Ftopic=Meeting" +
                        "%26joinBeforeHost=true" +
                        "%26noVideoParticipant=" + (!idCallback.startWithParticipantsVideo()) +
                        "%26noVideoHost=" + !(idCallback.startWithHostVideo());
            }

            public String getCommPortalVersion() {
                return "9.1.10";
            }

            public boolean onDataReceived(String data) {
                sLog.debug("Got data: " + data);
                JSONParser parser = new JSONParser();
                String id = null;

                try {
                    // The returned data is an array whose first element holds
                    // a "data" object containing the conference ID.
                    JSONArray parsedArray = (JSONArray) parser.parse(data);
                    JSONObject parsedServerData = (JSONObject) parsedArray.get(0);
                    JSONObject parsedData = (JSONObject) parsedServerData.get("data");
                    id = (String) parsedData.get(JSON_PARAM_ID);
                    sLog.info("Got an ID " + id);
                } catch (ParseException | ClassCastException e) {
                    sLog.error("Invalid data received from server: " + data, e);
                }
                if (id == null) {
                    mConf.handleIdError("plugin.conference.UNABLE_TO_START_SERVER");
                } else {
                    idCallback.onConferenceId(id);
                }
                return true;
            }

            public DataFormat getDataFormat() {
                return DataFormat.DATA_JS;
            }
        };

        CPOnNetworkErrorCallback networkCallback = new CPOnNetworkErrorCallback() {
            public void onNetworkError(CPNetworkError error) {
                sLog.info("Network error getting new conference ID " + error);
                mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
            }
        };
        ConferenceActivator.getCommPortalService().
                getServiceIndicationLongTimeout(cpCallback, networkCallback);
    }

    /**
     * Check whether a Zoom subscriber exists for this account
     *
     * @param subscriberExistsCallback called back with whether subscriber exists
     */
    public void doesConferenceSubscriberExist(final ConferenceSubscriberExistsCallback subscriberExistsCallback) {
        sLog.info("Asked to check with CommPortal if a Zoom subscriber exists");

        // Called back when we have data from a request to
        // check if a Zoom subscriber exists
        CPDataGetterCallback cpCallback = new CPDataGetterCallback() {

            public void onDataError(CPDataError error) {
                if (error == CPDataError.noSuchObject) {
                    sLog.info("Zoom account does not exist " + error);
                    subscriberExistsCallback.onConferenceSubscriberExists(false);
                } else {
                    sLog.error("Unable to determine if Zoom account " +
                            "exists: " + error);
                }

            }

            public String getSIName() {
                return "Msph_Subscriber_CollaborationSettings";
            }

            public String getCommPortalVersion() {
                return "9.1.10";
            }

            public boolean onDataReceived(String data) {
                sLog.debug("Got data: " + data);
                subscriberExistsCallback.onConferenceSubscriberExists(true);
                return true;
            }

            public DataFormat getDataFormat() {
                return DataFormat.DATA_JS;
            }
        };

        CPOnNetworkErrorCallback networkCallback = new CPOnNetworkErrorCallback() {
            public void onNetworkError(CPNetworkError error) {
                sLog.error("Network error checking whether Zoom " +
                        "subscriber exists " + error);
            }
        };

        ConferenceActivator.getCommPortalService().
                getServiceIndication(cpCallback, networkCallback, true);
    }

    @Override
    public void onConferenceSubscriberExists(boolean exists) {
        boolean hadAccount = mZoomAccountStatus.haveAccount();
        sLog.info("onConferenceSubscriberExists: " + exists
                + ", haveZoomAccount: " + hadAccount);
        mZoomAccountStatus.setHaveAccount(exists);
        if (!hadAccount && exists) {
            loginToConfClient();
        }
    }

    public void handleUri(String uri) {
        if (sFirstUri) {
            // Initializes configuration settings in conference app
            initializeConfiguration((ConferenceClientNotInstalledCallback) null);
            sFirstUri = false;
        }
        sLog.info("Handling uri " + uri);
        String data = uri.replaceFirst("^" + BRAND_DESKTOP_URI_SCHEME + ":/+", "");
        sLog.info("Received URI: " + data);
        String[] parts = data.split("\\?", 2);
        String type = parts[0];

        Map<String, String> params = Collections.emptyMap();
        if (parts.length == 2) {
            // Sort params in a case-insensitive way as Windows and OSX clients
            // can send the same Uri parameters with different casing
            params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            params.putAll(Splitter.on("&").trimResults().withKeyValueSeparator("=").split(parts[1]));
        }

        if (type != null && type.endsWith("/")) {
            type = type.substring(0, type.length() - 1);
        }
        if (!brandingAllowsZoom() && uriRequiresZoomBranding(type, params)) {
            sLog.info("Branding doesn't allow Zoom and this URI requires it");
        } else {
            if (!ZOOM_AD_URI_ACTION_ERROR.equals(type)) {
                mGetTokenDelay = 0;
            }

            if (ZOOM_AD_URI_ACTION_CONFERENCE_PROGRESS.equals(type)) {
                handleConferenceProgress(params);
            } else if (ZOOM_AD_URI_ACTION_ADD_PARTICIPANTS.equals(type)) {
                handleAddParticipant(params);
            } else if (ZOOM_AD_URI_ACTION_CONFERENCE_STATE.equals(type)) {
                handleConferenceState(params);
            } else if (ZOOM_AD_URI_ACTION_AUTHENTICATE.equals(type)) {
                handleAuthenticate();
            } else if (ZOOM_AD_URI_ACTION_DISPLAY.equals(type)) {
                handleDisplayRequest(params);
            } else if (ZOOM_AD_URI_ACTION_ERROR.equals(type)) {
                handleError(params);
            } else if (ZOOM_AD_URI_ACTION_EXIT.equals(type)) {
                sLog.warn("Ignorning exit URI call from meeting client. " +
                        "Temporary mitigation for SFR547277.");
            } else if (ZOOM_AD_URI_ACTION_PAIRING_RETURN.equals(type)) {
                handlePairingReturn(params);
            } else if (ZOOM_AD_URI_ACTION_ROOM_CALLOUT_RETURN.equals(type)) {
                handleRoomCallOutReturn(params);
            } else if (ZOOM_AD_URI_ACTION_DIAL_OUT_RETURN.equals(type)) {
                handleDialOutReturn(params);
            } else if (ZOOM_AD_URI_ACTION_CHANGE_DEVICE.equals(type)) {
                // Do nothing, URI sent as notification client has
                // changed device
            } else if (ZOOM_AD_URI_ACTION_USER_STATE.equals(type)) {
                handleUserStateChange(params);
            } else if (ZOOM_AD_URI_ACTION_MEETING_CMD_RETURN.equals(type)) {
                sLog.debug("Received meeting command return: " + data);
                if (OSUtils.isMac()) {
                    // Bring the active meeting to the front
                    displayActiveMeeting();
                }
            } else {
                sLog.error("Unknown type received " + uri);
            }
        }
    }

    /**
     * Whether the URI requires Zoom to be in the branding as some errors may
     * occur while Zoom is in the CoS but we are not yet branded for it.
     *
     * @param uriType the type of URI
     * @param params  the URI params
     * @return does the URI require Zoom to be in the branding
     */
    boolean uriRequiresZoomBranding(String uriType, Map<String, String> params) {
        boolean requiresZoomBranding = true;
        if (ZOOM_AD_URI_ACTION_ERROR.equals(uriType)) {
            ZoomClientErrorType error = null;
            String errorType = params.get(ZOOM_AD_URI_PARAM_ERROR_TYPE);
            if (errorType != null) {
                error = ZoomClientErrorType.getErrorType(errorType);
            }
            if (error != null) {
                requiresZoomBranding = error.requiresZoomBranding;
            }
        }
        sLog.info("Does URI require Zoom in the branding? " + requiresZoomBranding);
        return requiresZoomBranding;
    }

    private void handleError(Map<String, String> params) {
        // Some error messages use action, some Action
        String action = params.get(ZOOM_AD_URI_PARAM_ERROR_ACTION);
        if (action == null) {
            action = params.get(ZOOM_AD_URI_PARAM_ACTION);
        }
        String reason = params.get(ZOOM_AD_URI_PARAM_ERROR_REASON);
        ZoomClientErrorType error = null;
        String type = params.get(ZOOM_AD_URI_PARAM_ERROR_TYPE);
        if (type == null) {
            sLog.error("No error type");
        } else {
            error = ZoomClientErrorType.getErrorType(type);
        }
        if (error != null) {
            sLog.error("Error (" + error + ") occurred on Zoom client with action: " + action
                    + " and reason " + reason);
            error.handle(action, reason, this);
        } else {
            sLog.error("Unknown error type: " + type);
        }
    }

    private void handleExit() {
        sLog.info("Attempting to shutdown.");
        ConferenceActivator.getShutdownService().beginShutdown();
    }

    private void handlePairingReturn(Map<String, String> params) {
        String result = params.get(ZOOM_AD_URI_PARAM_RESULT);
        ZoomClientPairingResult resultValue = null;
        if (result == null) {
            sLog.error("Missing result parameter");
        } else {
            try {
                resultValue = ZoomClientPairingResult.valueOf(result);
            } catch (IllegalArgumentException e) {
                // Unrecognised result, reported below
            }
            if (resultValue == null) {
                sLog.error("Unknown pairing result: " + result);
            } else {
                sLog.debug("Received pairing result " + resultValue +
                        " from Zoom client");
                resultValue.handle(this);
            }
        }
    }

    private void handleRoomCallOutReturn(Map<String, String> params) {
        String status = params.get(ZOOM_AD_URI_PARAM_STATUS);
        ZoomClientRoomCallOutStatus statusValue = null;
        if (status == null) {
            sLog.error("Missing status parameter");
        } else {
            try {
                statusValue = ZoomClientRoomCallOutStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                // Unrecognised status, reported below
            }
        }
        if (statusValue == null) {
            sLog.error("Unknown room call-out status: " + status);
        } else {
            sLog.debug("Received room call-out status " + statusValue +
                    " from Zoom client");
            statusValue.handle(this);
        }
    }

    private void handleDialOutReturn(Map<String, String> params) {
        // Cancel dial-out timer
        cancelDialOutTimeout();
        String status = params.get(ZOOM_AD_URI_PARAM_STATUS);
        sLog.info("Handling dial-out return, status: " + status);
        ZoomClientPhoneDialOutStatus statusValue = null;
        if (status == null) {
            sLog.error("Missing status parameter");
        } else {
            try {
                statusValue = ZoomClientPhoneDialOutStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                sLog.error("Unknown phone dial-out status: " + status);
                return;
            }
            sLog.debug("Received phone dial-out status " + statusValue +
                    " from Zoom client");
            statusValue.handle(this);
        }
    }

    private void handleUserStateChange(Map<String, String> params) {
        String status = params.get(ZOOM_AD_URI_PARAM_STATUS);
        if (conferenceIsValid(mConf)) {
            if (OSUtils.isMac()) {
                // Bring the active meeting to the front
                displayActiveMeeting();
            }
            switch (status) {
                case ZOOM_AD_URI_VALUE_VOIP_MUTED:
                    boolean isAck = ackTrackerManager.isReceivedMessageAnAck(RequestType.MUTE_TRUE);
                    if (!isAck) {
                        ConferenceActivator.getHeadsetManager().microphoneMuteChanged(true, mConf.getConfId());
                        sLog.debug("Meeting mute state changed to: true");
                        sLog.debug("Computer audio joined in meeting");
                        updateConferenceAudioJoined(true);
                    } else {
                        sLog.debug("Not forwarding muted event to headset manager"
                                + "as this event was received as a result of a mute request we sent.");
                    }
                    break;
                case ZOOM_AD_URI_VALUE_VOIP_UNMUTED:
                    boolean isAck2 = ackTrackerManager.isReceivedMessageAnAck(RequestType.MUTE_FALSE);
                    if (!isAck2) {
                        ConferenceActivator.getHeadsetManager().microphoneMuteChanged(false, mConf.getConfId());
                        sLog.debug("Meeting mute state changed to: false");
                        sLog.debug("Computer audio joined in meeting");
                        updateConferenceAudioJoined(true);
                    } else {
                        sLog.debug("Not forwarding unmuted event to headset manager"
                                + "as this event was received as a result of a unmute request we sent.");
                    }
                    break;
                case ZOOM_AD_URI_VALUE_AUDIO_NONE:
                    updateConferenceAudioJoined(false);
                    break;
                // Other user states need no action
            }
        } else {
            sLog.debug("User state changed to "
                    + status + " but there was no valid conference. So not performing any actions.");
        }
    }

    private void handleDialOutError(String errorType, String action, String reason) {
        // Cancel dial-out timer
        cancelDialOutTimeout();
        sLog.error("Handling dial-out error, ErrorType: " + errorType
                + " Action: " + action + " Reason: " + reason);
        boolean handled = true;
        if (AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action)) {
            if (ZOOM_AD_URI_REASON_DIAL_OUT_ERROR.equals(reason)) {
                mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
            } else if (ZOOM_AD_URI_REASON_DIAL_OUT_NOT_IN_MEETING.equals(reason)) {
                // Do nothing for now
            } else if (ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS.equals(reason)) {
                cancelDialOut();
                mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
            } else if (ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(reason)
                    || ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(errorType)) {
                // Client has raised an error saying there's no dial-out in progress, even
                // though we weren't trying to cancel a dial-out attempt
                mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            } else {
                handled = false;
            }
        } else if (AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL.equals(action)) {
            if (ZOOM_AD_URI_REASON_DIAL_OUT_ERROR.equals(reason)) {
                mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            } else if (ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(reason)) {
                mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            throw new IllegalArgumentException("Unrecognized dial-out error, ErrorType: "
                    + errorType
                    + " Action: " + action + " Reason: " + reason);
        }
    }

    private void cancelDialOutTimeout() {
        if (mDialOutTimeoutTask != null) {
            sLog.debug("Cancelling dial-out timer task");
            mDialOutTimeoutTask.cancel();
            mDialOutTimeoutTask = null;
        }
    }

    /**
     * Exits the meeting client if it is running
     */
    public void exitMeetingClient() {
        // If application is running, ask it to exit.
        if (mClientInfo.isRunning()) {
            sLog.debug("Application is running, so asking it to exit");
            makeRequest(ZOOM_AD_URI_ACTION_EXIT);
        }
        // Acknowledge locally that conference is over.
        synchronized (mConfLock) {
            if (mConf != null) {
                sLog.info("Left conference: " + mConf +
                        " as we are exiting the client");
                notifyHeadsetManagerMeetingEnded();
                resetZoomJoinMeetingOptions();
                mConf = null;
            }
        }
    }

    public void quitMeetingClient(final ConferenceService.MeetingClientQuitCallback callback,
                                  final boolean clearMeetingData) {
        sLog.info("Asked to quit the meeting client.  Also asked to clear its data? " +
                clearMeetingData);
        if (mClientInfo.isRunning()) {
            boolean cancelShutdown = false;
            boolean inMeeting = isConferenceJoined();
            final int numWaitForKills = inMeeting ? NUM_CLIENT_KILL_CHECK_RETRIES_IN_A_MEETING
                    : NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING;
            if (inMeeting) {
                sLog.info("Asked to shut down when conference in progress");
                SIPCommConfirmDialog dialog = new SIPCommConfirmDialog(
                        "service.gui.conf.QUIT_DIALOG_TITLE",
                        "service.gui.conf.QUIT_DIALOG_MESSAGE",
                        "service.gui.conf.QUIT_DIALOG_CONFIRM_BUTTON",
                        "service.gui.CANCEL");
                cancelShutdown = !dialog.showDialog();
                sLog.info("User cancelled shutdown due to conference in progress? "
                        + cancelShutdown);
            }
            if (!cancelShutdown) {
                exitMeetingClient();
                String name = "ConferenceServiceZoomImpl.exitMeetingClient";
                sThreadingService.submit(name,
                        new CancellableRunnable() {
                            private int retries = 0;

                            public void run() {
                                try {
                                    ConferenceActivator.getUIService().enableWaitingCursor(true);
                                    if (retries <= numWaitForKills &&
                                            mClientInfo.isRunning()) {
                                        sLog.warn("Meeting client still running, attempt " +
                                                retries);
                                        if (retries == numWaitForKills) {
                                            // Hard kill AMeet if its not stopped after a number
                                            // retries.
                                            sLog.warn("Max number of retries - kill the client");
                                            mClientInfo.killProcess();
                                        }
                                        retries++;
                                        sThreadingService.schedule(name + retries, this,
                                                getKillClientCheckEvery());
                                    } else {
                                        ConferenceActivator.getUIService().enableWaitingCursor(false);
                                        if (mClientInfo.isRunning()) {
                                            sLog.error("Could not kill meeting client.");
                                        }
                                        meetingClientQuitComplete(callback, clearMeetingData, false);
                                    }
                                } catch (Exception e) {
                                    sLog.error("Exception caught waiting for meeting client to quit", e);
                                    ConferenceActivator.getUIService().enableWaitingCursor(false);
                                }
                            }
                        });
            } else { // Quit cancelled
                sLog.info("User cancelled - not stopping meeting client or clearing meeting data.");
                meetingClientQuitComplete(callback, false, true);
            }
        } else {
            sLog.info("Meeting client already stopped.  Clearing meeting data? " + clearMeetingData);
            meetingClientQuitComplete(callback, clearMeetingData, false);
        }
    }

    private void meetingClientQuitComplete(final ConferenceService.MeetingClientQuitCallback callback,
                                           final boolean clearMeetingData,
                                           final boolean cancelled) {
        sLog.info("onMeetingClientQuitComplete. Cancelled? " + cancelled +
                " Clearing meeting data? " + clearMeetingData);
        if (!cancelled && clearMeetingData) {
            deleteMeetingDirectory();
        }
        callback.onMeetingClientQuitComplete(cancelled);
    }

    /**
     * Deletes the directory containing the meeting client's data
     */
    private void deleteMeetingDirectory() {
        if (!isFullServiceEnabledInCoS()) {
            sLog.info("Conference not allowed, not clearing data");
        } else {
            /* The user's Zoom data is being deleted, so we no longer
             know of an account
             */
            mZoomAccountStatus.setHaveAccount(false);
            sLog.info("Attempting to delete meeting directory");
            String homeDir = sConfigService.global().getScHomeDirLocation();
            // Delete meeting log and data
            File appDataDirectory = new File(homeDir + File.separator +
                    BRAND_APP_NAME);
            try {
                FileUtils.deleteDirectory(appDataDirectory);
                sLog.info("Deleted directory:  "
                        + appDataDirectory.getAbsolutePath());
            } catch (IOException e) {
                sLog.error("Failed to delete directory:  "
                        + appDataDirectory.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Logs in to the meeting client if Zoom is allowed in the CoS, otherwise
     * shows an error and exits the meeting client
     */
    private void handleAuthenticate() {
        if (!mZoomConferenceAllowed) {
            sLog.warn("Ignoring request to authenticate as conference does not allow Zoom");
            handleErrorDialog("plugin.conference.UNABLE_TO_AUTHENTICATE_COS");
            exitMeetingClient();
        } else {
            loginToConfClient();
        }
    }

    /**
     * Updates the state of the conference with the newest value received
     *
     * @param params parameters from the conference state URI
     */
    private void handleConferenceState(Map<String, String> params) {
        boolean joiningBeforeHost = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_JOIN_BEFORE_HOST));
        String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);

        if (joiningBeforeHost) {
            sLog.info("Told that conference " + id + " is waiting for host");
            if (!mZoomAccountStatus.haveAccount()) {
                // If we weren't online at start up, we may have come online
                // since then. Check now.
                doesConferenceSubscriberExist(this);
            }
            synchronized (mConfLock) {
                if (mConf != null) {
                    mConf.onConferenceWaitingForHost();
                }
            }
        }
    }

    /**
     * Get a token and log in to the meeting client
     */
    private void loginToConfClient() {
        if (mZoomConferenceAllowed) {
            getToken(new TokenHandler() {
                public void onTokenReceived(String token, String dn) {
                    makeAuthenticatedRequest(ZOOM_AD_URI_ACTION_AUTHENTICATE,
                            token, dn,
                            AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL);
                }
            });
        }
    }

    /**
     * Get a token from the commPortal server
     *
     * @param tokenhandler object notified when we have a token
     */
    private void getToken(final TokenHandler tokenhandler) {
        // Called back when we have a token
        CPTokenGetterCallback callback =
                new CPTokenGetterCallback() {
                    public void onDataReceived(String token) {
                        sLog.info("Token received");
                        String dn = sConfigService.global().getString(
                                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
                        tokenhandler.onTokenReceived(token, dn);
                    }

                    public void onDataError(CPDataError error) {
                        sLog.error("Data error getting token for authenticate " + error);
                    }

                    public int getValidFor() {
                        return TOKEN_VALID_FOR;
                    }

                    public Capability getCapability() {
                        return Capability.AccessionMeetingSSO;
                    }
                };

        if (isFullServiceEnabledInCoS()) {
            String name = "ConferenceServiceZoomImpl.getToken";
            CancellableRunnable cr = new CancellableRunnable() {
                public void run() {
                    ConferenceActivator.getCommPortalService().getToken(callback, null, true);
                }
            };
            sThreadingService.schedule(name, cr, mGetTokenDelay);
        } else {
            sLog.error("User without AMeet in CoS attempting to get authentication token.",
                    new Exception());
        }
    }

    private static interface TokenHandler {
        public void onTokenReceived(String token, String dn);
    }

    /**
     * Handles a request from Zoom to return info about the contacts
     * to which they can add participants
     *
     * @param params list of query params
     */
    private void handleAddParticipant(Map<String, String> params) {
        String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
        setConfId(id, new ConferenceClientNotInstalledCallback() {
            public void onConferenceClientNotInstalled() {
                sLog.error("Unexpected conference client not installed " +
                        "following Add Participant URI callback");
            }
        });
        sendCreateOrAddAnalyticsEvent("Accession Meeting Client", true);
        mConf.handleAddParticipant(params);
    }

    /**
     * Update the internals of this version of the conference service. Ensures the UI notifies
     * the tray icon etc. to display when Accession Meeting is in progress
     *
     * @param params list of query params
     */
    private void handleConferenceProgress(Map<String, String> params) {
        boolean inConference = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_CONF_PROGRESS));
        String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
        String roomConnectorValue = params.get(ZOOM_AD_URI_PARAM_ROOM_CONNECTOR);
        String roomConnectorDecoded = null;
        ArrayList<String> roomConnectorIPs = null;
        if (roomConnectorValue != null) {
            try {
                roomConnectorDecoded = URLDecoder.decode(roomConnectorValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                sLog.error("Failed to decode URL with room connector details: " + roomConnectorValue);
            }
        }
        if (roomConnectorDecoded != null) {
            roomConnectorIPs = new ArrayList<>();
            String[] parts = roomConnectorDecoded.split("or", 2);
            for (String part : parts) {
                String extractedIP = part.split(" ", 2)[0];
                if (!StringUtils.isNullOrEmpty(extractedIP)) {
                    if (NetworkUtils.isIPv4Address(extractedIP)) {
                        roomConnectorIPs.add(extractedIP);
                    } else {
                        sLog.error("Malformatted IP address from meetingState URI: "
                                + extractedIP);
                    }
                }
            }
        }
        if (inConference) {
            sLog.info("Told that conference " + id + " is in progress");
            if (!mZoomAccountStatus.haveAccount()) {
                sLog.info("Don't know if we have a Zoom account yet, check now");
                //  If we weren't online at start up, we may have come online
                // since then. Check now.
                doesConferenceSubscriberExist(this);
            }
            boolean wasInConf;
            synchronized (mConfLock) {
                wasInConf = mConf != null && mConf.hasConnected();
                setConfId(id, new ConferenceClientNotInstalledCallback() {
                    public void onConferenceClientNotInstalled() {
                        sLog.error("Unexpected conference client not installed " +
                                "following Conference Progress URI callback");
                    }
                });
                mConf.setConferenceState(ConferenceService.ConferenceState.CONNECTED);
                ackTrackerManager.resetAckTrackers();
                // Regardless of whether we were already in the meeting, handle headset manager(s).
                ConferenceActivator.getHeadsetManager().outgoingAnswered(mConf.getConfId());
            }
            sLog.info("Already in conference? " + wasInConf);
            if (!wasInConf) {
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_START);
                sendDeviceSettingsToClient();
                // Update the audio join state as we now know whether the client is in automatic audio mode or not
                updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());

                synchronized (mConfLock) {
                    mConf.onConferenceJoined();
                    if (roomConnectorIPs != null) {
                        mConf.updateRoomConnectorIPs(roomConnectorIPs);
                    }
                }
            }
            setIsInConferenceGlobalStatus(true);
        } else {
            sLog.info("Told that conference " + id + " is over");
            onNotInConference();
        }
        // Schedule meeting progress check - further checks will be initiated
        // by handleConferenceProgress
        long delay = inConference ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;
        scheduleMeetingCheck("CSZI.handleConferenceProgress", delay);
        synchronized (mWaitingForConferenceProgressLock) {
            if (mWaitingForConferenceProgress) {
                mWaitingForConferenceProgress = false;
                mWaitingForConferenceProgressLock.notifyAll();
            }
        }

    }

    private void setIsInConferenceGlobalStatus(boolean inConference) {
        GlobalStatusService statusService = ConferenceActivator.getGlobalStatusService();
        if (statusService != null) {
            statusService.setIsInConference(inConference);
            synchronized (mHoldLock) {
                if (inConference) {
                    statusService.addStatusChangeListener(this);
                } else {
                    statusService.removeStatusChangeListener(this);
                }
            }
        } else {
            sLog.warn("Status service null - cannot set isInConference to "
                    + inConference + " or add/remove status change listener");
        }
    }

    /**
     * set conference to not in progress
     */
    private void onNotInConference() {
        synchronized (mConfLock) {
            boolean confIsJoined = isConferenceJoined();
            if (confIsJoined) {
                // If we believed we were in a conference, set to not
                boolean wereInConference = isConferenceCreated();
                notifyHeadsetManagerMeetingEnded();
                resetZoomJoinMeetingOptions();
                mConf.cancel(false);
                if (wereInConference) {
                    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_ENDED);
                }
            }
        }
        setIsInConferenceGlobalStatus(false);
    }

    /**
     * Handles display request for GUI from the meeting client
     *
     * @param params list of query parameters from URI
     */
    private void handleDisplayRequest(Map<String, String> params) {
        // Ensure requested screen is included, and display relevant screen if so
        String screen = params.get(ZOOM_AD_URI_PARAM_SCREEN);
        if (screen != null) {
            if (ZOOM_AD_URI_VALUE_MAIN.equalsIgnoreCase(screen)) {
                handleMainFrameRequest(params);
            } else if (ZOOM_AD_URI_VALUE_SETTINGS.equalsIgnoreCase(screen)) {
                handleSettingsRequest(params);
            } else {
                sLog.error("Unknown request for screen " + screen);
            }
        } else {
            sLog.error("No screen provided with display request.");
        }
    }

    private void handleMainFrameRequest(Map<String, String> params) {
        String action = params.get(ZOOM_AD_URI_PARAM_ACTION);
        if (action != null) {
            if (ZOOM_AD_URI_VALUE_TRAY_ICON_CLICKED.equalsIgnoreCase(action)) {
                ConferenceActivator.getUIService().setVisible(true);
            } else if (ZOOM_AD_URI_VALUE_MEETING_ENDED.equalsIgnoreCase(action)) {
                // Do nothing
            } else if (ZOOM_AD_URI_VALUE_LOGGED_IN.equalsIgnoreCase(action)) {
                // Do nothing
            } else if (ZOOM_AD_URI_VALUE_ACTIVATE.equalsIgnoreCase(action)) {
                // Do nothing
            } else {
                sLog.error("Unknown request for action: " + params);
                // Bring the UI to the front
                ConferenceActivator.getUIService().setVisible(true);
            }
        } else {
            sLog.error("No action provided with main display request:" + params);
        }
    }

    private void handleSettingsRequest(Map<String, String> params) {
        String tab = params.get(ZOOM_AD_URI_PARAM_TAB);
        if (tab != null) {
            String tabID;
            if (ZOOM_AD_URI_VALUE_GENERAL.equalsIgnoreCase(tab)) {
                tabID = "service.gui.GENERAL";
            } else if (ZOOM_AD_URI_VALUE_AUDIO.equalsIgnoreCase(tab)) {
                tabID = "impl.neomedia.configform.AUDIO";
            } else if (ZOOM_AD_URI_VALUE_VIDEO.equalsIgnoreCase(tab)) {
                tabID = "impl.neomedia.configform.VIDEO";
            } else if (ZOOM_AD_URI_VALUE_CONFERENCE.equalsIgnoreCase(tab)) {
                tabID = "service.gui.conf.CONFERENCES";
            } else {
                sLog.error("Unknown request for settings tab: " + params);
                return;
            }
            ConfigurationContainer container = ConferenceActivator.getUIService().getConfigurationContainer();
            container.bringToFront(sResources.getI18NString(tabID));
        } else {
            sLog.error("No tab provided with settings display request:" + params);
        }
    }

    /**
     * Wrapper for makeRequest for authenticated actions. Will ensure DN
     * and token are provided as parts of the request.
     *
     * @param action zoom action
     * @param token  the authentication token
     * @param dn     the directory number
     * @param params sequence of action parameters, such as
     *               dn=XXX9999&id=ZYX123ZXCZ&event=MEETINGSTART
     * @return whether the request was made successfully
     */
    private boolean makeAuthenticatedRequest(String action, String token,
                                             String dn,
                                             String... params) {
        // Must pass Encrypted token and DN to enable event to be linked to an
        // individual user
        params = (String[]) ArrayUtils.addAll(params,
                new String[]{AD_ZOOM_URI_PARAM_ENCRYPTED, token,
                        AD_ZOOM_URI_PARAM_DN, dn}
        );
        boolean success = makeRequest(action, params);
        if (success && !mZoomAccountStatus.haveAccount()) {
            // This request has meant the AMeet client is just about to set up
            // a Zoom account for this user
            sLog.info("The AMeet client is about to create a Zoom account");
            mZoomAccountStatus.setHaveAccount(true);
        }
        return success;
    }

    /**
     * Make request to Zoom GUI
     *
     * @param action zoom action
     * @param params sequence of action parameters, such as
     *               dn=XXX9999&id=ZYX123ZXCZ&event=MEETINGSTART
     * @return whether the request was made successfully
     */
    private boolean makeRequest(String action, String... params) {
        if (OSUtils.isWindows()) {
            // Windows needs a slash separating the URI scheme from the
            // type of request
            action = "/" + action;
        }
        boolean success = false;
        URI uri = null;
        try {
            URIBuilder builder = new URIBuilder();
            if (!AD_FV_TESTS) {
                builder.setScheme(BRAND_ZOOM_URI_SCHEME);
                builder.setHost(action);
            } else {
                // When testing, we bring the test server in to play with a
                // relative path to the URL.
                builder.setScheme("http");
                builder.setHost(BRAND_ZOOM_URI_SCHEME);
                builder.setPort(AD_FV_MEETING_PORT);
                builder.setPath(action);
            }

            // Add query parameters as required - parameters have sequence of
            // key, value so adjacent items in the array should be processed as
            // a single pair
            if (params != null) {
                for (int i = 0; i < params.length; i += 2) {
                    builder.addParameter(params[i], params[i + 1]);
                }
            }

            uri = builder.build();

            sLog.info("Requesting URI " + uri);

            if (!AD_FV_TESTS) {
                Desktop.getDesktop().browse(uri);
            } else {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(uri);
                httpclient.execute(httpget);
            }
            success = true;
        } catch (URISyntaxException e) {
            sLog.error("Unable to create uri from " + action, e);
        } catch (IOException e) {
            sLog.info("Unable to browse to " + uri + ", error: " + e);
            // If the conference client is marked as installed, but is not open
            // then mark it as not installed now
            mClientInstalled = false;
        }

        return success;
    }

    /**
     * Zoom client has no special handling for when a selected window needs to
     * regain focus (e.g. when Zoom changed the audio device under OSX). We can
     * however send ourselves a display URI and use that to bring focus back
     * to the window that needs to have focus.
     */
    private void maybeRegainFocus() {
        JDialog configurationFrame =
                (JDialog) ConferenceActivator.getUIService().getConfigurationContainer();
        if (OSUtils.isMac() && configurationFrame.isVisible() && !AD_FV_TESTS) {
            // Tell ourselves to bring ourselves to the front
            URI uri = null;
            try {
                URIBuilder builder = new URIBuilder();
                builder.setScheme(BRAND_DESKTOP_URI_SCHEME);
                builder.setHost(AD_ZOOM_URI_ACTION_DISPLAY);
                uri = builder.build();
                sLog.info("Sending ourselves a URI " + uri);
                Desktop.getDesktop().browse(uri);
            } catch (URISyntaxException e) {
                sLog.error("Attempting to send ourselves a URI with illegal syntax: " + uri, e);
            } catch (IOException e) {
                sLog.error("User default browser not found.", e);
            }
        }
    }

    /**
     * Clean up
     */
    public void stop() {
        sLog.info("Exit");
        if (OSUtils.isMac()) {
            ZoomMeetingMacOpener.unregisterForNotifications();
        }

        exitMeetingClient();
        mClientInfo.stopInstaller();
        synchronized (mMeetingCheckLock) {
            mMeetingCheck.cancel();
            mMeetingCheck = null;
        }
        ClassOfServiceService cosService = ConferenceActivator.getCosService();
        if (cosService != null) {
            cosService.unregisterCallback(this);
        }
        mAvatarUpdater.unregisterForNotifications();
    }

    /**
     * Ask the Zoom client to display scheduled conferences
     */
    public void showScheduledConferences() {
        sLog.info("Requesting scheduled conferences panel.");
        withInstalledClient(new ConferenceClientInstalledCallback() {
            public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                getToken(new TokenHandler() {
                    public void onTokenReceived(String token, String dn) {
                        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULED);
                        if (!makeAuthenticatedRequest(ZOOM_AD_URI_ACTION_DISPLAY,
                                token, dn,
                                AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_SCHEDULED,
                                AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL)) {
                            callback.onConferenceClientNotInstalled();
                        }
                    }
                });
            }
        });
    }

    /**
     * Ask the Zoom client to display recorded conferences
     */

    public void showRecordedConferences() {
        sLog.info("Requesting recorded conferences panel.");
        withInstalledClient(new ConferenceClientInstalledCallback() {
            public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                getToken(new TokenHandler() {
                    public void onTokenReceived(String token, String dn) {
                        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_RECORDED);
                        if (!makeAuthenticatedRequest(ZOOM_AD_URI_ACTION_DISPLAY,
                                token, dn,
                                AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_RECORDED,
                                AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL)) {
                            callback.onConferenceClientNotInstalled();
                        }
                    }
                });
            }
        });
    }

    /**
     * Show a dialog where a user can enter information to join a conference
     */
    public void showJoinConferenceDialog() {
        withInstalledClient(new ConferenceClientInstalledCallback() {
            public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                if (!SwingUtilities.isEventDispatchThread()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            showJoinConferenceDialog();
                        }
                    });
                    return;
                }
                if (mJoinConferenceDialog != null) {
                    mJoinConferenceDialog.dispose();
                }
                sLog.info("Creating new Join Conference dialog.");
                mJoinConferenceDialog = new JoinConferenceDialog(ConferenceServiceZoomImpl.this);
                mJoinConferenceDialog.setVisible(true);
            }
        });
    }

    /**
     * Ask the Zoom client to display the meeting scheduler
     */
    public void showScheduler() {
        sLog.info("Show scheduler");
        withInstalledClient(new ConferenceClientInstalledCallback() {
            public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                getToken(new TokenHandler() {
                    public void onTokenReceived(String token, String dn) {
                        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULER);
                        if (!makeAuthenticatedRequest(ZOOM_AD_URI_ACTION_DISPLAY,
                                token, dn,
                                AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_SCHEDULER,
                                AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL)) {
                            callback.onConferenceClientNotInstalled();
                        }
                    }
                });
            }
        });
    }

    /**
     * Initialisation routine which sends default settings to the conference client
     */
    protected void initializeConfiguration() {
        initializeConfiguration(null);
    }

    /**
     * Initialisation routine which sends default settings to the conference client
     *
     * @param callback used if it's not possible to send settings to the client
     */
    void initializeConfiguration(final ConferenceClientNotInstalledCallback callback) {
        List<String> paramsList = getConfigurationParamsList();
        /* If we're in a conference, then we will have missed messages
         when we were initialised. So, add the device config to the
         commands that we're going to send
         */
        if (isConferenceJoined()) {
            addDeviceConfigToSettingsList(paramsList);
        }
        sendSettingsToClient(paramsList, callback);
        sDeviceConfiguration.addPropertyChangeListener(this);
    }

    /**
     * Gather initial configuration settings that all clients require and which do
     * not concern a specific meeting
     *
     * @return List of settings to apply to client
     */
    protected List<String> getConfigurationParamsList() {
        List<String> paramsList = new ArrayList<>();
        for (ZoomMeetingOption option : ZoomMeetingOption.values()) {
            paramsList.add(option.getParam());
            paramsList.add(Boolean.toString(option.getValue()));
        }
        // Set the recordings path to be a subdirectory in the saved calls
        // directory
        String recordingsPath = sConfigService.user().
                getString("net.java.dalvinix.communicator.impl.neomedia.SAVED_CALLS_PATH",
                        ConfigurationUtils.DEFAULT_SAVED_CALLS_PATH);
        String meetingsDirectory =
                sResources.getI18NString("service.gui.RECORDED_CONFERENCES");
        File meetingsPath = new File(recordingsPath, meetingsDirectory);
        meetingsPath.mkdirs();
        paramsList.add(AD_ZOOM_URI_PARAM_RECORDINGS_PATH);
        paramsList.add(meetingsPath.getAbsolutePath());
        return paramsList;
    }

    /**
     * Sends current configured device settings to client
     */
    private void sendDeviceSettingsToClient() {
        List<String> paramsList = new ArrayList<>();
        addDeviceConfigToSettingsList(paramsList);
        sendSettingsToClient(paramsList);
    }

    /**
     * Adds the current audio and video device settings to the list of params in paramsList
     */
    private void addDeviceConfigToSettingsList(List<String> paramsList) {
        for (DeviceType deviceType : DeviceType.values()) {
            paramsList.add(deviceType.toString());
            paramsList.add(deviceType.getUID());
        }
    }

    /**
     * Send configuration settings to the meeting client
     *
     * @param paramsList List of key/value pairs to send - pairs represented sequentially
     */
    private void sendSettingsToClient(final List<String> paramsList) {
        sendSettingsToClient(paramsList, null);
    }

    /**
     * Send configuration settings to the meeting client
     *
     * @param paramsList List of key/value pairs to send - pairs represented sequentially
     * @param callback   used if it's not possible to send settings to the client
     */
    private void sendSettingsToClient(final List<String> paramsList,
                                      final ConferenceClientNotInstalledCallback callback) {
        if (callback == null) {
            withInstalledClient(new ConferenceClientInstalledCallback() {
                public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                    sendSettingsToClient(paramsList, callback);
                }
            });
        } else {
            sLog.info("Attempting to update conference service settings "
                    + "with parameters: " + paramsList);
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG, "Settings changed",
                    StringUtils.joinEvenIndexedElements(",", paramsList));
            if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, paramsList.
                    toArray(new String[]{}))) {
                callback.onConferenceClientNotInstalled();
            }
        }
    }

    /**
     * Overrides whether the client connects audio automatically on joining
     *
     * @param overriden override whether the client connects audio automatically or not
     */
    public void overrideAutoConnectAudio(boolean overriden) {
        ZoomMeetingOption option = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;
        if (overriden && !option.getValue()) {
            sLog.info("Overriding automatic connection of audio");
            makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                    option.getParam(), Boolean.toString(true));
        } else if (!overriden) {
            sLog.info("Clearing override to automatically connect audio");
            makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                    option.getParam(), Boolean.toString(option.getValue()));
        } else {
            sLog.info("Overriding automatic connection of audio, but " +
                    "already configured as connecting automatically");
        }
    }

    /**
     * Put a configuration change into our cache so that it can be sent in
     * a batch.
     *
     * @param configParam the configuration parameter
     * @param value       the value to use for the parameter
     */
    void setPendingConfigValue(String configParam, boolean value) {
        sLog.info("Saving pending conference service setting: "
                + configParam + "=" + value);
        synchronized (mPendingConfigChanges) {
            mPendingConfigChanges.put(configParam, Boolean.toString(value));
        }
    }

    /**
     * Send whatever config changes we have cached.
     */
    void sendPendingConfigChanges() {
        if (mPendingConfigChanges.isEmpty()) {
            sLog.info("No pending config changes to send.");
        } else {
            final ArrayList<String> params = new ArrayList<>();
            synchronized (mPendingConfigChanges) {
                for (Map.Entry<String, String> entry : mPendingConfigChanges.entrySet()) {
                    params.add(entry.getKey());
                    params.add(entry.getValue());
                }
                sLog.info("Attempting to send pending conference "
                        + "service settings: " + params);
                mPendingConfigChanges.clear();
            }
            withInstalledClient(new ConferenceClientInstalledCallback() {
                public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                            "Settings changed", StringUtils.joinEvenIndexedElements(",", params));
                    if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                            params.toArray(new String[]{}))) {
                        callback.onConferenceClientNotInstalled();
                    }
                }
            });
        }
    }

    /**
     * Set the directory saved conferences will be recorded to
     *
     * @param recordingsPath The path to set as the directory
     */
    public void setRecordingsDirectory(String recordingsPath) {
        if (isConfAppInstalled()) {
            String meetingsDirectory =
                    sResources.getI18NString("service.gui.RECORDED_CONFERENCES");
            File meetingsPath = new File(recordingsPath
                    + File.separator + meetingsDirectory);
            meetingsPath.mkdirs();
            String path = meetingsPath.getAbsolutePath();
            sLog.info("Attempting to set recorded conferences directory " + path);
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG, "Settings changed", AD_ZOOM_URI_PARAM_RECORDINGS_PATH);
            makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                    AD_ZOOM_URI_PARAM_RECORDINGS_PATH, path);
            maybeRegainFocus();
        } else {
            sLog.debug("Conference client not installed: Not attempting to set recorded conference directory.");
        }
    }

    /**
     * Called when media devices have changed. If a conference is in progress,
     * ensure the conference service configuration is updated. If not, save the device
     * preferences so they are picked up when the next meeting starts
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Should we send these requests to the client or should we just save
        // the values for later?
        boolean sendConfig = isConferenceConnectingOrConnected();
        String name = evt.getPropertyName();
        if ("captureDevice".equals(name)) {
            DeviceType.AUDIO_CAPTURE.setDevice(this, sendConfig);
        } else if ("playbackDevice".equals(name)) {
            DeviceType.AUDIO_PLAYBACK.setDevice(this, sendConfig);
        } else if ("videoDevice".equals(name)) {
            DeviceType.VIDEO_CAPTURE.setDevice(this, sendConfig);
        }
    }

    /**
     * Request the active meeting display on the conference client, if we're in a meeting
     */
    public void displayActiveMeeting() {
        if (isConferenceJoined()) {
            sLog.debug("Request the conference client to display " +
                    "the active meeting");
            makeRequest(ZOOM_AD_URI_ACTION_DISPLAY,
                    AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_ACTIVE_MEETING);
        } else {
            sLog.debug("No active meeting to display");
        }
    }

    /**
     * Tell the conference client to join the meeting with a given conference ID
     */
    public void joinConference(final String conferenceId, final String initiator,
                               final ChatRoom chatRoom, final CallConference call) {
        sLog.info("joinConference with ID " + conferenceId
                + " initiator: " + initiator + " chatRoom: " + chatRoom + " call: " + call);
        setConfId(conferenceId, initiator, call, chatRoom, new ConferenceClientNotInstalledCallback() {
            public void onConferenceClientNotInstalled() {
                sLog.error("Conference client not installed following Join Conference!");
                notifyHeadsetManagerMeetingEnded();
                resetZoomJoinMeetingOptions();
            }
        });
        withInstalledClient(new ConferenceClientInstalledCallback() {
            public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback) {
                mConf.preparingToJoinConference();
                boolean requestSucceeded = makeRequest(AD_ZOOM_URI_ACTION_JOIN,
                        AD_ZOOM_URI_PARAM_ID, conferenceId, AD_ZOOM_URI_PARAM_NAME, getDisplayName());
                sLog.debug("Request succeeded? " + requestSucceeded);
                if (!requestSucceeded) {
                    // Something has gone wrong making the request despite us thinking the client was
                    // installed. Revert to previous state so we can try again.
                    sLog.warn("Attempt to join meeting, believing client was installed, but request failed");
                    mConf.failedToPrepareToJoinConference();
                    notifyHeadsetManagerMeetingEnded();
                    resetZoomJoinMeetingOptions();
                    callback.onConferenceClientNotInstalled();
                } else {
                    sendDeviceSettingsToClient();
                    synchronized (mConfLock) {
                        if (mConf != null) {
                            // Set the state of the conference
                            mConf.setConferenceState(ConferenceService.ConferenceState.JOINING);
                        }
                    }
                    // Schedule meeting progress check
                    scheduleMeetingCheck("CSZI.joinConference", IN_MEETING_CHECK_EVERY);
                    List<CallPeer> callPeers = getActiveCallPeers();
                    for (CallPeer callPeer : callPeers) {
                        Call activeCall = callPeer.getCall();
                        if (activeCall != null && !activeCall.getConference().equals(call)) {
                            // This isn't the call which is being uplifted
                            sLog.debug("Putting peer on hold " + callPeer);
                            ProtocolProviderService provider = activeCall.getProtocolProvider();
                            OperationSetBasicTelephony<?> telephony =
                                    (OperationSetBasicTelephony<?>)
                                            provider.getOperationSet(OperationSetBasicTelephony.class);
                            try {
                                telephony.putOnHold(callPeer);
                            } catch (OperationFailedException e) {
                                sLog.info("Unable to hold " + callPeer, e);
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Asks the commPortal service for an authentication token, then asks
     * the conference client to start a meeting using the provided conference ID
     * and true authentication credentials if the token was obtained successfully.
     *
     * @param conferenceId the ID of the conference
     * @param callback     used if it's not possible to start the conference
     */
    public void startConference(final String conferenceId, final ConferenceClientNotInstalledCallback callback) {
        sLog.info("startConference with ID " + conferenceId);
        setConfId(conferenceId, callback);

        mConf.onConferenceStarted();

        getToken(new TokenHandler() {
            public void onTokenReceived(String token, String dn) {
                sLog.info("Received token from server, starting conference");
                mConf.preparingToJoinConference();
                if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_START,
                        token, dn,
                        AD_ZOOM_URI_PARAM_ID, conferenceId,
                        AD_ZOOM_URI_PARAM_NAME, getDisplayName(),
                        AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL)) {
                    callback.onConferenceClientNotInstalled();
                    mConf.failedToPrepareToJoinConference();
                } else {
                    sendDeviceSettingsToClient();
                    synchronized (mConfLock) {
                        if (mConf != null) {
                            // Set the state of the conference
                            mConf.setConferenceState(ConferenceService.ConferenceState.STARTING);
                            // Update the audio join state as we now know whether the client is in automatic audio mode or not
                            updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());
                        }
                    }
                }
                // Schedule meeting progress check
                scheduleMeetingCheck("CSZI.startConference", IN_MEETING_CHECK_EVERY);
            }
        });
    }

    /**
     * Invite a room to a meeting using pairing code
     */
    public void inviteByPairing(final String pairingCode) {
        getToken(new TokenHandler() {
            public void onTokenReceived(final String token, final String dn) {
                // Make the request to the Zoom client
                sLog.debug("Request the conference client to invite " +
                        "using pairing");
                String confId;
                synchronized (mConfLock) {
                    confId = mConf.getConfId();
                }
                makeRequest(AD_ZOOM_URI_ACTION_PAIRING,
                        AD_ZOOM_URI_PARAM_PAIRING_CODE, pairingCode,
                        AD_ZOOM_URI_PARAM_ID, confId,
                        AD_ZOOM_URI_PARAM_ENCRYPTED, token,
                        AD_ZOOM_URI_PARAM_DN, dn);
            }
        });
    }

    /**
     * Invite a room to a meeting by getting it to call us
     *
     * @param roomDetails E164/IP address of the room
     * @param roomType    type of room system
     */
    public void inviteRoomCallOut(final String roomDetails, final ConferenceService.RoomSystemType roomType) {
        sLog.debug("Request to invite room by callout");
        makeRequest(AD_ZOOM_URI_ACTION_ROOM_CALLOUT,
                AD_ZOOM_URI_PARAM_ROOM_NAME, "",
                AD_ZOOM_URI_PARAM_ROOM_IP, roomDetails,
                AD_ZOOM_URI_PARAM_E164, "",
                AD_ZOOM_URI_PARAM_ROOM_TYPE, roomType.name());
    }

    /**
     * Invite a phone participant to join the conference
     *
     * @param number      the telephone number of the participant
     * @param displayName the display name of the person at the number
     */
    @Override
    public void inviteDialOut(final String number, final String displayName) {
        sLog.debug("Request to invite participant by dial-out");
        makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT,
                AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION, AD_ZOOM_URI_VALUE_CALL,
                AD_ZOOM_URI_PARAM_NUMBER, number,
                AD_ZOOM_URI_PARAM_USERNAME, displayName);
        // Start timer to cancel dial-out if we don't hear from the Zoom client
        // within a sensible time
        mDialOutTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                sLog.error("Zoom client didn't respond to dial-out " +
                        "request.");
                // Cancel the dial-out attempt and report the timeout
                cancelDialOut();
                ZoomClientPhoneDialOutStatus.timeout.handle(ConferenceServiceZoomImpl.this);
            }
        };
        mTimer.schedule(mDialOutTimeoutTask, DIAL_OUT_TIMEOUT);
    }

    public void cancelDialOut() {
        sLog.debug("Request to cancel dial-out attempt");
        makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT,
                AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION, AD_ZOOM_URI_VALUE_CANCEL);
    }

    private static String getDisplayName() {
        return ConferenceActivator.getGlobalDisplayDetailsService().getGlobalDisplayName();
    }

    public void onStatusChanged() {
        synchronized (mHoldLock) {
            GlobalStatusService statusService = ConferenceActivator.getGlobalStatusService();
            if (statusService.isLocallyOnThePhone() && !mConferenceIsOnHold) {
                // Put the meeting on hold, leaving audio if it was joined
                mConferenceAudioJoinedBeforeHold = mConferenceAudioJoined;
                if (mConferenceAudioJoined) {
                    makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                            AD_ZOOM_URI_PARAM_ACTION, AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO);
                    updateConferenceAudioJoined(false);
                }
                mConferenceIsOnHold = true;
            } else if (!statusService.isLocallyOnThePhone() && mConferenceIsOnHold) {
                // Take the meeting off hold, rejoining audio if it was joined before
                if (mConferenceAudioJoinedBeforeHold) {
                    makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                            AD_ZOOM_URI_PARAM_ACTION, AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO);
                    updateConferenceAudioJoined(true);
                }
                mConferenceIsOnHold = false;
            }
        }
    }

    public void onConferenceCancelled() {
        notifyHeadsetManagerMeetingEnded();
        resetZoomJoinMeetingOptions();
        synchronized (mConfLock) {
            sLog.info("Conference cancelled " + mConf);
            mConf = null;
        }
        synchronized (mHoldLock) {
            mConferenceIsOnHold = false;
        }
    }

    private ReceivedConferenceDialogCreator removeReceivedConfDialog(String conferenceId) {
        ReceivedConferenceDialogCreator receivedConfDialog;
        synchronized (mReceivedConfDialogs) {
            sLog.info("Removing received conf dialog for " + conferenceId);
            receivedConfDialog = mReceivedConfDialogs.remove(conferenceId);
        }
        return receivedConfDialog;
    }

    public void acceptConferenceInvite(String conferenceId,
                                       String from,
                                       ChatRoom chatRoom,
                                       CallConference call) {
        sLog.info("Accepting invite to " + conferenceId + " from " + from + " chat room " + chatRoom);
        removeReceivedConfDialog(conferenceId);
        ConferenceActivator.getHeadsetManager().incomingAnswered(conferenceId);

        // Pre-emptively set the audio joined state from the auto-connect setting
        updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());

        JSONObject msgJson = createSpecialMessageJson(
                conferenceId, ACTION_ACCEPT, false, from);
        if (chatRoom == null) {
            sendHiddenMessage(from, msgJson);
        } else {
            sendHiddenMessage(chatRoom, msgJson);
        }
        if (call != null) {
            sLog.debug("Setting call state to uplifting for CallConference:" + call.hashCode());
            call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
        }
        // Pass 'invite' here as it can't be an outbound invite
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED, JSON_PARAM_FROM, "Invite");
        // Join the meeting
        joinConference(conferenceId, from, chatRoom, call);
    }

    public void rejectConferenceInvite(String conferenceId,
                                       String from, ChatRoom chatRoom,
                                       CallConference call,
                                       boolean isTimeout) {
        sLog.info("Rejecting invite to " + conferenceId + " from "
                + from + " chat room " + chatRoom + " isTimeout " + isTimeout);
        removeReceivedConfDialog(conferenceId);
        ConferenceActivator.getHeadsetManager().ended(conferenceId);
        JSONObject msgJson = createSpecialMessageJson(
                conferenceId, ACTION_REJECT, false, from);
        msgJson.put(JSON_PARAM_TIMEOUT, isTimeout);
        if (chatRoom == null) {
            sendHiddenMessage(from, msgJson);
        } else {
            sendHiddenMessage(chatRoom, msgJson);
        }
        if (call != null) {
            sLog.debug("Setting call state to default for CallConference:" + call.hashCode());
            call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
        }
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED);
    }

    /**
     * If the current conference contains a conference ID,
     * get the URL for joining the conference
     *
     * @return the URL for joining the conference, or null
     * if it was not possible to get the ID
     */
    public String getJoinConferenceUrl() {
        String confUrl = null;
        if (mConf != null && mConf.getConfId() != null) {
            confUrl = createJoinConfUrl(mConf.getConfId());
        }
        sLog.debug("Returning conference URL: " + confUrl);
        return confUrl;
    }

    private String createJoinConfUrl(String confId) {
        return BRAND_VANITY_URL + "/" + "j" + "/" + confId;
    }

    public ConfigurationPanel createConfigPanel() {
        return new ZoomConfigPanel(this);
    }

    public void showAdvancedSettings() {
        mWebpageOpener.getZPKAndOpenPage(ZOOM_SETTINGS_PATH);
    }

    /**
     * Opens webinar management page in a browser from our standardly branded
     * webpage and logs user in to the relevant website
     */
    public void showWebinarManagement() {
        mWebpageOpener.getZPKAndOpenPage(WEBINAR_MANAGEMENT_PATH);
    }

    public HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener() {
        return headsetManagerListener;
    }

    public void setConferenceMute(boolean mute, String conferenceID) {
        if (isConfAppInstalled()) {
            // Only send an audio mute/unmute if audio has been joined
            if (mConferenceAudioJoined) {
                String action = mute ? AD_ZOOM_URI_VALUE_MUTE : AD_ZOOM_URI_VALUE_UNMUTE;
                makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                        AD_ZOOM_URI_PARAM_ACTION, action);
                ackTrackerManager.requestSent(mute ? RequestType.MUTE_TRUE : RequestType.MUTE_FALSE);
                sLog.debug("Setting conference mute state to: " + mute);
            } else {
                sLog.debug("Not pushing headset mute state to Accession Meeting as audio is not joined");
            }
            String currentConfId = mConf == null ? null : mConf.getConfId();
            if (!conferenceIsValid(mConf) || !(conferenceID.equals(currentConfId))) {
                sLog.warn("Request to set meeting mute state with mismatching "
                        + "IDs. Input ID: " + conferenceID
                        + " and current ID: " + currentConfId + " should match");
            }
        } else {
            sLog.debug("Not pushing headset mute state to Accession Meeting as Meeting is not installed");
        }
    }

    public void endMeeting(String conferenceID) {
        if (conferenceIsValid(mConf) && mConf.getConfId().equals(conferenceID)) {
            sLog.debug("Ending/leaving the meeting");
            makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD, AD_ZOOM_URI_PARAM_ACTION,
                    AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION);
        }
    }

    private void notifyHeadsetManagerMeetingEnded() {
        if (conferenceIsValid(mConf)) {
            ConferenceActivator.getHeadsetManager().ended(mConf.getConfId());
        }
    }

    private void resetZoomJoinMeetingOptions() {
        sLog.debug("Resetting Zoom join meeting options");
        // Reset join-meeting/startup options to their current values
        ZoomMeetingOption connectAudio = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;
        connectAudio.setValue(this, connectAudio.getValue());
        ZoomMeetingOption disableVideo = ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN;
        disableVideo.setValue(this, disableVideo.getValue());
        ZoomMeetingOption dualMonitors = ZoomMeetingOption.DUAL_MONITOR_STREAMING;
        dualMonitors.setValue(this, dualMonitors.getValue());
        // Send any config changes still pending
        sendPendingConfigChanges();
    }

    /**
     * Checks whether a conference is valid (a conference that exists and has a conference ID)
     *
     * @param conference conference object to test
     * @return true if the conference is valid, else false
     */
    private static boolean conferenceIsValid(Conference conference) {
        return conference != null && conference.getConfId() != null;
    }

    /**
     * Update the internal state which tracks if we've joined audio and ping the
     * headset manager
     *
     * @param joined whether the audio is joined or not
     */
    @VisibleForTesting
    protected void updateConferenceAudioJoined(boolean joined) {
        mConferenceAudioJoined = joined;
        if (conferenceIsValid(mConf)) {
            ConferenceActivator.getHeadsetManager().setActive(mConf.getConfId(), joined);
        }
    }

    @VisibleForTesting
    long getKillClientCheckEvery() {
        return KILL_CLIENT_CHECK_EVERY;
    }

    private class MeetingCheck extends CancellableRunnable {
        private int mRunCount = 0;

        @Override
        public void run() {
            //Only check for running app
            boolean appRunning = mClientInfo.isRunning();

            if (!appRunning) {
                sLog.debug("Conf app is not running");
                onNotInConference();
            }
            // Schedule next check
            String name = "CSZI.mMeetingCheck-" + ++mRunCount;
            long delay = appRunning && isConferenceJoined()
                    ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;

            synchronized (mMeetingCheckLock) {
                if (!isCancelled()) {
                    sThreadingService.schedule(name, this, delay);
                }
            }
        }
    }

    /**
     * Enum describing the various possible results of sending a pairing request to the meeting
     * client
     */
    private static enum ZoomClientPairingResult {
        pairing_success {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Pairing succeeded");
                // No need to do anything
            }
        },
        pairing_meeting_not_exist {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Pairing failed: Meeting doesn't exist");
                handleFailed(cszi);
            }
        },
        pairing_invalid_pairingcode {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Pairing failed: Invalid pairing code");
                cszi.showErrorDialog("service.gui.conf.TITLE_INVALID_PAIRING_ERROR",
                        "plugin.conference.ROOM_PAIRING_INVALID_CODE");
            }
        },
        pairing_no_privilege {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Pairing failed: No privilege");
                handleFailed(cszi);
            }
        },
        pairing_failed {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Pairing failed: Unknown reason");
                handleFailed(cszi);
            }
        };

        public void handle(ConferenceServiceZoomImpl cszi) {
            sLog.error("Unhandled pairing result");
        }

        private static void handleFailed(ConferenceServiceZoomImpl cszi) {
            cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                    "plugin.conference.ROOM_PAIRING_FAILED");
        }
    }

    /**
     * Enum describing the various possible results when checking on the status
     * of a room call-out
     */
    private static enum ZoomClientRoomCallOutStatus {
        callout_success {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Room call-out succeeded");
                // Do nothing
            }
        },

        callout_ring {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Room call-out status: ringing");
                // Do nothing
            }
        },

        callout_timeout {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.error("Room call-out failed: timeout");
                handleFailed(cszi);
            }
        },

        callout_failed {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.error("Room call-out failed: unknown reason");
                handleFailed(cszi);
            }
        };

        public void handle(ConferenceServiceZoomImpl cszi) {
            sLog.error("Unhandled room call-out status");
        }

        private static void handleFailed(ConferenceServiceZoomImpl cszi) {
            cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                    "plugin.conference.ROOM_CALLOUT_ERROR");
        }
    }

    /**
     * Enum describing the various possible results when checking on the status
     * of a phone call-out
     */
    private static enum ZoomClientPhoneDialOutStatus {
        calling {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Dial-out status: calling");
                // Do nothing
            }
        },
        ringing {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Dial-out status: ringing");
                // Do nothing
            }
        },
        accept {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Dial-out status: accept");
                // Do nothing - even though the remote end has accepted, may choose not to
                // connect to audio
            }
        },
        busy {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Dial-out attempt failed: participant busy");
                // Participant was busy, don't try to cancel attempt
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.BUSY);
            }
        },
        not_available {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.error("Dial-out attempt failed: participant not available");
                // Participant was not available, don't try to cancel attempt
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.UNAVAILABLE);
            }
        },
        user_hangup {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.error("Dial-out attempt failed: hung up");
                // Participant hung up, don't try to cancel attempt
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.HUNGUP);
            }
        },
        other_fail {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.error("Dial-out attempt failed: other fail");
                // This may or may not mean the call is established.
                switch (cszi.mConf.getDialOutState()) {
                    case ATTEMPTING:
                        cszi.mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
                        break;
                    case CANCELLING:
                        cszi.mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
                        break;
                    default:
                        break;
                }
            }
        },
        join_success {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Dial-out attempt succeeded.");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.SUCCESS);
            }
        },
        timeout {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.error("Dial-out attempt failed: timeout");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.TIMEOUT);
            }
        },

        start_cancel {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Cancelling dial-out");
            }
        },
        call_canceled_success {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Cancel dial-out succeeded.");
                cszi.mConf.onDialOutCancelStateChange(Conference.DialOutResult.SUCCESS);
            }
        },
        call_canceled_fail {
            public void handle(ConferenceServiceZoomImpl cszi) {
                sLog.debug("Cancel dial-out failed: unknown reason");
                cszi.mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            }
        };

        public void handle(ConferenceServiceZoomImpl cszi) {
            sLog.error("Unhandled phone dial-out status");
        }
    }

    /**
     * Enum describing the various errors which can occur on the Zoom client
     */
    private static enum ZoomClientErrorType {
        Already_In_A_Call(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (isJoin || isStart(action)) {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_IN_PROG" :
                            "plugin.conference.UNABLE_TO_START_IN_PROG");
                } else {
                    sLog.error("Conference full but bad action: " + action);
                }
            }
        },
        clientError(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (isJoin || isStart(action)) {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_CLIENT" :
                            "plugin.conference.UNABLE_TO_START_CLIENT");
                }
                cszi.exitMeetingClient();
            }
        },
        serverError(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (isJoin || isStart(action)) {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_NETWORK" :
                            "plugin.conference.UNABLE_TO_START_NETWORK");
                }
            }
        },
        meetingFull(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (isJoin || isStart(action)) {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_FULL" :
                            "plugin.conference.UNABLE_TO_START_FULL");
                    // Conference no longer going ahead, so set as cancelled
                    cszi.onConferenceCancelled();
                } else {
                    sLog.error("Conference full but bad action: " + action);
                }
            }
        },
        meetingDoesNotExist(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                String errorMessageId = isJoin(action) ? "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT" :
                        "plugin.conference.UNABLE_TO_START_NON_EXISTENT";
                handleNoMeeting(cszi, action, errorMessageId);
            }
        },
        joinMeetingError(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action + " and reason " + reason);
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOIN_FAILED, "err", reason);
                if (LOCKED.equals(reason)) {
                    cszi.handleErrorDialog("plugin.conference.UNABLE_TO_JOIN_LOCKED");
                } else if (FULL.equals(reason)) {
                    meetingFull.handle(action, reason, cszi);
                } else {
                    meetingDoesNotExist.handle(action, reason, cszi);
                }
            }
        },
        meetingHasEnded(false) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                String errorMessageId = isJoin(action) ? "plugin.conference.UNABLE_TO_JOIN_ENDED" :
                        "plugin.conference.UNABLE_TO_START_ENDED";
                handleNoMeeting(cszi, action, errorMessageId);
            }
        },
        requestInvalid(true),
        unknownRequest(true),
        badRequest(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                if (AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action)
                        || AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL.equals(action)) {
                    cszi.handleDialOutError(this.toString(), action, reason);
                } else {
                    super.handle(action, reason, cszi);
                }
            }
        },
        No_Meeting_ID(true),
        No_Pair_Code(true),
        Not_In_Meeting(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                cszi.onNotInConference();
            }
        },
        authenticationError(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                if (isStart(action)) { // User was trying to start conference
                    String confId;
                    synchronized (cszi.mConfLock) {
                        confId = (cszi.mConf != null) ? cszi.mConf.getConfId() : null;
                    }
                    cszi.startConference(confId, new ConferenceClientNotInstalledCallback() {
                        public void onConferenceClientNotInstalled() {
                            sLog.error("Zoom client which sent authentication error not installed!",
                                    new Exception());
                        }
                    });
                } else if (isDisplay(action)) {
                    // User was trying to open a page in the web client (e.g. scheduler)
                    cszi.showScheduler();
                } else {
                    mGetTokenDelay = (mGetTokenDelay == 0) ? 1000 :
                            Math.min(mGetTokenDelay * 2, MAX_GET_TOKEN_DELAY);
                    sLog.info("GetToken back-off delay now "
                            + mGetTokenDelay + "ms");
                    cszi.handleAuthenticate();
                }
            }
        },
        Pairing_Error(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                handleRoomFailed(cszi, "plugin.conference.ROOM_PAIRING_FAILED");
            }
        },
        H323_Not_Enabled(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                sLog.error(this + " handling error with action " + action);
                handleRoomFailed(cszi, "plugin.conference.H323_NOT_ENABLED");
            }

            @Override
            public String toString() {
                return "323_Not_Enabled";
            }
        },
        dialoutError(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                cszi.handleDialOutError(this.toString(), action, reason);
            }
        },
        DialOut_Error(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                dialoutError.handle(action, this.toString(), cszi);
            }
        },
        DialOut_NotInMeeting(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                dialoutError.handle(action, this.toString(), cszi);
            }
        },
        DialOut_AnotherCallInProgress(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                dialoutError.handle(action, this.toString(), cszi);
            }
        },
        DialOut_NoCallInProgress(true) {
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
                dialoutError.handle(action, this.toString(), cszi);
            }
        };


        public final boolean requiresZoomBranding;

        private ZoomClientErrorType(boolean requiresZoomBranding) {
            this.requiresZoomBranding = requiresZoomBranding;
        }

        /**
         * Get the Zoom error type associated with the string code
         *
         * @param error the string code for the error type
         * @return the associated Zoom error type, or null
         */
        public static ZoomClientErrorType getErrorType(String error) {
            ZoomClientErrorType type = null;
            for (ZoomClientErrorType t : ZoomClientErrorType.values()) {
                if (t.toString().equals(error)) {
                    type = t;
                    break;
                }
            }
            return type;
        }

        public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
            sLog.error("Unknown request, action: " + action + " reason: " + reason);
        }


        // Request actions
        private static boolean isJoin(String action) {
            return AD_ZOOM_URI_ACTION_JOIN.equals(action);
        }

        private static boolean isStart(String action) {
            return AD_ZOOM_URI_ACTION_START.equals(action);
        }

        private static boolean isDisplay(String action) {
            return AD_ZOOM_URI_ACTION_DISPLAY.equals(action);
        }

        /**
         * Event handled for when a Zoom client in the process of joining/starting
         * a conference is informed that the conference doesn't exist.
         *
         * @param cszi   the ConferenceServiceZoomImpl that made the request
         * @param action  the action attempted - join or start
         * @param errorMessageId the current error message id
         */
        private static void handleNoMeeting(ConferenceServiceZoomImpl cszi,
                                            String action, String errorMessageId) {
            if (isJoin(action) || isStart(action)) {
                cszi.handleErrorDialog(errorMessageId);
                synchronized (cszi.mConfLock) {
                    if (cszi.mConf != null) {
                        cszi.mConf.cancel(false);
                    }
                }
            } else {
                sLog.error("Unexpected 'no meeting' error for action: " + action);
            }
        }

        private static void handleRoomFailed(ConferenceServiceZoomImpl cszi, String messageId) {
            cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE", messageId);
        }

    }

    /**
     * The various device types
     */
    private static enum DeviceType {
        AUDIO_CAPTURE(AD_ZOOM_URI_PARAM_AUDIO_CAPTURE_DEVICE) {
            protected Device getDevice() {
                return sDeviceConfiguration.getAudioCaptureDevice();
            }
        },
        AUDIO_PLAYBACK(AD_ZOOM_URI_PARAM_AUDIO_PLAYBACK_DEVICE) {
            protected Device getDevice() {
                return sDeviceConfiguration.getAudioPlaybackDevice();
            }
        },
        VIDEO_CAPTURE(AD_ZOOM_URI_PARAM_VIDEO_CAPTURE_DEVICE) {
            protected Device getDevice() {
                return sDeviceConfiguration.getVideoCaptureDevice(MediaUseCase.CALL);
            }
        };

        /**
         * Cached value of UID in original format
         */
        protected String mUID;
        /**
         * Parameter to supply to Zoom URI
         */
        private String mParam;

        /**
         * Construct a device type
         *
         * @param param the URI parameter associated with this device type
         */
        private DeviceType(String param) {
            mParam = param;
        }

        /**
         * Return the device object for this device type.
         *
         * @return this device type's device object
         */
        protected abstract Device getDevice();

        /**
         * Gets this device type's UID, or its name for Mac audio devices
         *
         * @return this device type's UID
         */
        private String getUID() {
            Device device = getDevice();
            String uid = null;
            if (device != null) {
                // On Mac, audio devices are identified by name rather than UID
                uid = (OSUtils.isMac() && this != VIDEO_CAPTURE)
                        ? device.getName() : device.getUID();
            }
            return uid;
        }

        @Override
        public String toString() {
            return mParam;
        }

        /**
         * Notify the conference service of a change in one of the device listeners
         * relevant to this device type.
         * If we have a different device UID to the one previously set, cache it and,
         * if requested, send it to the conference client
         *
         * @param cszi       the conference service to notify
         * @param sendConfig Should this config change be sent immediately? If not, should be
         *                   saved for sending later
         */
        private void setDevice(ConferenceServiceZoomImpl cszi, boolean sendConfig) {
            if (cszi.isConfAppInstalled()) {
                String uid = getUID();
                if (mUID == null || !mUID.equals(uid)) {
                    mUID = uid;
                    if (sendConfig) {
                        sLog.info("Updating Zoom client with  " +
                                this + " for device: " + mUID);
                        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                                "Settings changed", mParam);
                        cszi.makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                                mParam, mUID);
                        cszi.maybeRegainFocus();
                    } else {
                        sLog.info("Caching updated audio device with  " +
                                this + " for device: " + mUID);
                    }
                }
            } else {
                sLog.debug("Conference client not installed: Not attempting to set device.");
            }
        }
    }

    private class ZoomAccountStatus {
        private boolean mHaveZoomAccount = false;

        /**
         * Sets the flag for whether this Zoom subscriber has an account, stores it
         * in the user config and updates the avatar updater
         *
         * @param haveAccount does this user have an account?
         */
        public void setHaveAccount(boolean haveAccount) {
            boolean hadAccount = mHaveZoomAccount;
            mHaveZoomAccount = haveAccount;
            sConfigService.user().setProperty(
                    ZOOM_SUBSCRIBER_EXISTS, haveAccount);
            if (!hadAccount && haveAccount) {
                mAvatarUpdater.onSubscriberExists();
            } else if (!haveAccount) {
                mAvatarUpdater.onSubscriberDoesNotExist();
            }
        }

        public boolean haveAccount() {
            return mHaveZoomAccount;
        }
    }

    public static class ConferenceHeadsetManagerListener implements HeadsetManagerService.HeadsetManagerListener {

        private ConferenceServiceZoomImpl conferenceService;

        public ConferenceHeadsetManagerListener(ConferenceServiceZoomImpl conferenceService) {
            this.conferenceService = conferenceService;
        }

        @Override
        public void muteStateChanged(boolean mute, String conferenceID) {
            conferenceService.setConferenceMute(mute, conferenceID);
        }

        @Override
        public void hangUp(String conferenceID) {
            conferenceService.endMeeting(conferenceID);
        }

        @Override
        public void answer(String conferenceID) {
            sLog.debug("Trying to answer conference " + conferenceID);
            synchronized (mReceivedConfDialogs) {
                if (mReceivedConfDialogs.containsKey(conferenceID)) {
                    sLog.debug("Answering conference " + conferenceID);
                    ReceivedConferenceDialogCreator dialog = mReceivedConfDialogs.get(conferenceID);
                    conferenceService.acceptConferenceInvite(conferenceID, dialog.getFromAddress(),
                            dialog.getChatRoom(), dialog.getCall());
                    dialog.dispose();
                } else {
                    sLog.debug("Not answering meeting as no incoming meeting with ID " + conferenceID);
                }
            }
        }

        @Override
        public void rejectIncoming(String conferenceID) {
            sLog.debug("Trying to ignore conference " + conferenceID);
            synchronized (mReceivedConfDialogs) {
                if (mReceivedConfDialogs.containsKey(conferenceID)) {
                    sLog.debug("Ignoring conference " + conferenceID);
                    ReceivedConferenceDialogCreator dialog = mReceivedConfDialogs.get(conferenceID);
                    conferenceService.rejectConferenceInvite(conferenceID, dialog.getFromAddress(),
                            dialog.getChatRoom(), dialog.getCall(), false);
                    dialog.dispose();
                } else {
                    sLog.debug("Not rejecting meeting as no incoming meeting with ID " + conferenceID);
                }
            }

        }

        public void cancelOutgoing(String ID) {

        }
    }

    public BundleContext getBundleContext() {
        return mBundleContext;
    }

}
