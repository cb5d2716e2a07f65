/*
 * Connects the desktop app to an external meeting client. Requests go out as custom-scheme URIs
 * built by makeRequest, or as HTTP GETs in test mode. The client answers by opening URIs that
 * handleUri parses and dispatches to per-type handlers and to the error, pairing, call-out and
 * dial-out enums. Peers coordinate invites, accepts, rejects, joins and cancels through hidden
 * JSON chat messages, and every non-ack message is acknowledged back to its sender. Start-up
 * checks branding and asks for class of service; once the client is installed, a self-rescheduling
 * running check starts and account existence is looked up, and most logged-in actions first fetch
 * a token asynchronously. Shared state is touched from URI handlers, timers and worker threads, so
 * each part has its own lock: the current conference under mConfLock, hold flags under mHoldLock,
 * invite dialogs under their map, pending config and the mute rate-limit task.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.AbstractConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.ExportedConference;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.JoinConferenceDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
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
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.StateChangeApiAckTrackerManager;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jitsi.impl.neomedia.device.DataFlow;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaUseCase;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.jitsi.util.SanitiseUtils;
import org.jitsi.util.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Implements Zoom integration.
 */
public class ConferenceServiceZoomImpl extends AbstractConferenceServiceZoomImpl implements
        UriHandler,
        CPCosGetterCallback,
        GlobalStatusService.GlobalStatusChangeListener,
        PropertyChangeListener,
        AbstractConferenceServiceZoomImpl.ConferenceSubscriberExistsCallback,
        ServiceListener
{

    private static final Logger sLog = Logger.getLogger(ConferenceServiceZoomImpl.class);

    /**
     * Runs once when the class is initialized, so the log records that this implementation was
     * loaded.
     */
    static
    {
        sLog.info("Loaded " + ConferenceServiceZoomImpl.class.getName());
    }

    /**
     * Set by start and used to add, and later remove, the service listener that waits for the arg
     * delegation peer; null until start runs, so serviceChanged and handleArgDelegationRegistered
     * must not run before start.
     */
    private BundleContext mBundleContext = null;

    /**
     * These services are fetched once from the activator when the class loads, so the activator
     * must have them ready before this class is first touched; later replacements in the activator
     * are not seen through these fields.
     */
    private static final AnalyticsService sAnalyticsService = ZoomActivator.getAnalyticsService();
    private static final ConfigurationService sConfigService = ZoomActivator.getConfigService();
    private static final ThreadingService sThreadingService = ZoomActivator.getThreadingService();
    private static final ResourceManagementService sResources = ZoomActivator.getResources();
    private static final DeviceConfiguration sDeviceConfiguration =
            ZoomActivator.getMediaService().getDeviceConfiguration();

    // Branding constants

    static final String BRAND_ZOOM_URI_SCHEME = ConfigurationUtils.getMeetingUriScheme();
    /**
     * If any of the desktop scheme, meeting scheme, app name, vanity URL or installer versions is
     * null, brandingAllowsZoom returns false and the meeting features are turned off.
     */
    static final String BRAND_DESKTOP_URI_SCHEME = ConfigurationUtils.getDesktopUriScheme();
    static final String BRAND_VANITY_URL = ConfigurationUtils.getVanityUrl();
    /**
     * Read once from global config when the class loads; the public getter below combines it with
     * the vanity URL.
     */
    private static final String BRAND_OUTLOOK_PLUGIN_PATH =
            sConfigService.global().getString("plugin.conference.accessionmeeting.OUTLOOK_PLUGIN_PATH");

    /**
     * Test mode: requests to the meeting client go as HTTP GETs to
     * http://&lt;meeting scheme&gt;:&lt;AD_FV_MEETING_PORT&gt;/&lt;action&gt;?... instead of
     * being opened as URIs, and the client is taken as installed.
     */
    private static final Boolean AD_FV_TESTS = sConfigService.global()
            .getBoolean("net.java.dalvinix.communicator.ADFV_AMEET", false);
    /**
     * Port of the local test server, used only when the test flag above is true; it defaults to 0
     * when the property is not set.
     */
    private static final int AD_FV_MEETING_PORT = sConfigService.global()
            .getInt("net.java.dalvinix.communicator.ADFV_AMEET.PORT", 0);

    /**
     * Returns null unless both the vanity URL and the plugin path are configured; otherwise it
     * joins them with no separator, e.g. vanity "V" and path "/p" give "V/p".
     */
    public static String getOutlookPluginUrl() {
        return BRAND_VANITY_URL != null && BRAND_OUTLOOK_PLUGIN_PATH != null ?
                BRAND_VANITY_URL + BRAND_OUTLOOK_PLUGIN_PATH : null;
    }

    /**
     * Used by inviteDialOut to reformat the dialled number to E.164 before it is sent to the
     * client.
     */
    private static final PhoneNumberUtilsService phoneNumberUtils = ZoomActivator.getPhoneNumberUtilsService();

    // User config keys which must allow user interaction before invites are shown
    private static final String LATEST_EULA_ACCEPTED =
        "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    /**
     * FORCE_UPDATE and PASSWORD_EXPIRED must be false, and LATEST_EULA_ACCEPTED true, for
     * handleInviteActionNonAck to show or accept an invite.
     */
    private static final String FORCE_UPDATE =
        "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";

    private static final String PASSWORD_EXPIRED =
        "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";

    /**
     * Unlike the other three keys, this one defaults to true when absent, so a user with no stored
     * value is not blocked by it.
     */
    private static final String COS_ALLOWS_MAX_UC =
        "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";

    /**
     * App name branding; it is part of the branding check and also names the meeting data folder
     * deleted by deleteMeetingDirectory.
     */
    static final String BRAND_APP_NAME = ConfigurationUtils.getApplicationName();
    static final String BRAND_MEETING_WINDOWS_VERSION = ConfigurationUtils.getWindowsInstallerVersion();
    static final String BRAND_MEETING_WINDOWS_INNER_INSTALLER_NAME =
            ConfigurationUtils.getWindowsInnerInstallerName();
    static final String BRAND_MEETING_WINDOWS_EXE_NAME = ConfigurationUtils.getWindowsExeName();
    /**
     * The Mac and Windows installer versions are both required by brandingAllowsZoom.
     */
    static final String BRAND_MEETING_MAC_VERSION = ConfigurationUtils.getMacInstallerVersion();

    /**
     * User config key written by ZoomAccountStatus every time the account flag is set, so the
     * stored value always mirrors the in-memory flag.
     */
    public static final String ZOOM_SUBSCRIBER_EXISTS =
            "net.java.dalvinix.communicator.plugin.conference.zoom.ZOOM_SUBSCRIBER_EXISTS";

    /**
     * Substrings checked by isSensitiveURIParameter. A request parameter whose name contains any
     * of them has its value hashed in the logged URI. The match is case-sensitive and by
     * substring, so "videoCaptureDevice" is hashed too, because "video" contains "id".
     */
    private static final Set<String> SENSITIVE_URI_PROPERTIES = Set.of(
            "id", "DisplayName", "DirectoryNumber", "number", "username");

    // Constants for peer-to-peer messages

    private static final String API_VERSION = "2"; // Version of the peer-to-peer message API.

    /**
     * Values of the Action field in peer messages; processSpecialMessage switches on these exact,
     * case-sensitive strings.
     */
    private static final String ACTION_REJECT = "Reject";
    private static final String ACTION_ACCEPT = "Accept";
    private static final String ACTION_JOINED = "Joined";
    private static final String ACTION_HOST_JOINED = "HostJoined";
    private static final String ACTION_INVITE = "Invite";
    private static final String ACTION_CANCEL = "Cancel";

    /**
     * Keys of the peer message JSON. The top level carries Action, Ack, To, From and Version, and
     * optionally AutoAccept, CallUplift and Timeout; the conference ID sits under Payload.ID.
     */
    private static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    private static final String JSON_PARAM_FROM = "From";
    private static final String JSON_PARAM_TO = "To";
    private static final String JSON_PARAM_ID = "ID";
    private static final String JSON_PARAM_ACK = "Ack";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String JSON_PARAM_PAYLOAD = "Payload";
    private static final String JSON_PARAM_VERSION = "Version";
    private static final String JSON_PARAM_TIMEOUT = "Timeout";
    private static final String JSON_PARAM_CALL_UPLIFT = "CallUplift";

    // URIs from the Zoom client to us

    private static final String ZOOM_AD_URI_ACTION_MEETING_STATE = "meetingState";
    /**
     * Path part of URIs sent by the client. handleUriSynchronized compares them exactly, after it
     * has stripped the scheme and any trailing slash.
     */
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
     * Parameter names in URIs from the client. handleUriSynchronized stores parameters in a
     * case-insensitive TreeMap, so lookups ignore case and "id" and "ID" find the same entry.
     */
    private static final String ZOOM_AD_URI_PARAM_ERROR_TYPE = "ErrorType";
    private static final String ZOOM_AD_URI_PARAM_ERROR_REASON = "Reason";
    private static final String ZOOM_AD_URI_PARAM_ERROR_ACTION = "action";
    private static final String ZOOM_AD_URI_PARAM_JOIN_BEFORE_HOST = "JoiningBeforeHost";
    private static final String ZOOM_AD_URI_PARAM_CONF_ID = "id";
    private static final String ZOOM_AD_URI_PARAM_IN_MEETING = "InMeeting";
    private static final String ZOOM_AD_URI_PARAM_ROOM_CONNECTOR = "RoomConnector";
    private static final String ZOOM_AD_URI_PARAM_SCREEN = "Screen";
    private static final String ZOOM_AD_URI_PARAM_TAB = "Tab";
    private static final String ZOOM_AD_URI_PARAM_ACTION = "Action";
    private static final String ZOOM_AD_URI_PARAM_RESULT = "result";
    private static final String ZOOM_AD_URI_PARAM_STATUS = "status";
    private static final String ZOOM_AD_URI_PARAM_DEVICE_TYPE = "type";
    private static final String ZOOM_AD_URI_PARAM_DEVICE_ID = "id";

    /**
     * Values compared with equalsIgnoreCase against the Screen, Action and Tab parameters of
     * display URIs.
     */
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
    /**
     * Reason strings compared in handleDialOutError; the same texts are also ZoomClientErrorType
     * constant names, so they may arrive as either ErrorType or Reason.
     */
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_ERROR = "DialOut_Error";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_NOT_IN_MEETING = "DialOut_NotInMeeting";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS = "DialOut_AnotherCallInProgress";
    private static final String ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS = "DialOut_NoCallInProgress";

    /**
     * Status values in userState URIs, handled by handleUserStateChange.
     */
    private static final String ZOOM_AD_URI_VALUE_VOIP_MUTED = "voipMuted";
    private static final String ZOOM_AD_URI_VALUE_VOIP_UNMUTED = "voipUnmuted";
    private static final String ZOOM_AD_URI_VALUE_AUDIO_NONE = "audioNone";

    /**
     * Device type values in changeDeviceNotification URIs; each selects which device in our
     * configuration is changed.
     */
    private static final String ZOOM_AD_URI_VALUE_AUDIO_PLAYBACK_DEVICE_TYPE = "audioPlaybackDevice";
    private static final String ZOOM_AD_URI_VALUE_AUDIO_CAPTURE_DEVICE_TYPE = "audioCaptureDevice";
    private static final String ZOOM_AD_URI_VALUE_VIDEO_CAPTURE_DEVICE_TYPE = "videoCaptureDevice";

    // URIs from us to the Zoom client

    private static final String AD_ZOOM_URI_ACTION_AUTHENTICATE = "authenticate";
    /**
     * Actions sent to the client. makeRequest uses the action as the URI host, or as the HTTP path
     * in test mode, and puts a slash in front of it on Windows.
     */
    private static final String AD_ZOOM_URI_ACTION_DISPLAY      = "display";
    private static final String AD_ZOOM_URI_ACTION_EXIT         = "exit";
    private static final String AD_ZOOM_URI_ACTION_JOIN         = "join";
    private static final String AD_ZOOM_URI_ACTION_REQUEST      = "request";
    private static final String AD_ZOOM_URI_ACTION_START        = "start";
    private static final String AD_ZOOM_URI_ACTION_SET_CONFIG   = "setConfigurationOptions";
    private static final String AD_ZOOM_URI_ACTION_PAIRING      = "pairing";
    private static final String AD_ZOOM_URI_ACTION_ROOM_CALLOUT = "roomCallOut";
    private static final String AD_ZOOM_URI_ACTION_DIAL_OUT     = "dialOut";
    private static final String AD_ZOOM_URI_ACTION_MEETING_CMD  = "meetingCmd";
    private static final String AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL = "dialOutCancel";

    /**
     * Request parameter names. VanityURL, Encrypted and DirectoryNumber form the auth triple that
     * makeAuthenticatedRequest sends and then appends to the follow-up request.
     */
    private static final String AD_ZOOM_URI_PARAM_DATA           = "Data";
    private static final String AD_ZOOM_URI_PARAM_DN             = "DirectoryNumber";
    private static final String AD_ZOOM_URI_PARAM_ENCRYPTED      = "Encrypted";
    private static final String AD_ZOOM_URI_PARAM_SCREEN         = "Screen";
    private static final String AD_ZOOM_URI_PARAM_VANITY_URL     = "VanityURL";
    private static final String AD_ZOOM_URI_PARAM_ID             = "id";
    private static final String AD_ZOOM_URI_PARAM_NAME           = "DisplayName";

    /**
     * Config parameter names for setConfigurationOptions. The three device names also serve as
     * DeviceType's toString, so the enum can be written straight into a parameter list.
     */
    private static final String AD_ZOOM_URI_PARAM_RECORDINGS_PATH           = "recordingsPath";
    private static final String AD_ZOOM_URI_PARAM_AUDIO_PLAYBACK_DEVICE      = "audioPlaybackDevice";
    private static final String AD_ZOOM_URI_PARAM_AUDIO_CAPTURE_DEVICE       = "audioCaptureDevice";
    private static final String AD_ZOOM_URI_PARAM_VIDEO_CAPTURE_DEVICE       = "videoCaptureDevice";

    /**
     * Parameters of the pairing, room call-out and dial-out requests; the dial-out action
     * parameter and the meeting command action parameter share the text "action".
     */
    private static final String AD_ZOOM_URI_PARAM_PAIRING_CODE   = "pairingCode";
    private static final String AD_ZOOM_URI_PARAM_ROOM_NAME      = "roomName";
    private static final String AD_ZOOM_URI_PARAM_ROOM_IP        = "roomIP";
    private static final String AD_ZOOM_URI_PARAM_E164           = "e164Num";
    private static final String AD_ZOOM_URI_PARAM_ROOM_TYPE      = "roomType";
    private static final String AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION = "action";
    private static final String AD_ZOOM_URI_PARAM_NUMBER         = "number";
    private static final String AD_ZOOM_URI_PARAM_USERNAME       = "username";
    private static final String AD_ZOOM_URI_PARAM_ACTION         = "action";

    /**
     * Values sent as Screen, dial-out action or meeting command action; muteAudio and unmuteAudio
     * are also matched in meetingCmdRet URIs to close the mute rate-limit window.
     */
    private static final String AD_ZOOM_URI_VALUE_CONF_STATE       = "meetingState";
    private static final String AD_ZOOM_URI_VALUE_SCHEDULER        = "scheduler";
    private static final String AD_ZOOM_URI_VALUE_SCHEDULED        = "scheduled";
    private static final String AD_ZOOM_URI_VALUE_RECORDED         = "recorded";
    private static final String AD_ZOOM_URI_VALUE_ACTIVE_MEETING   = "meeting";
    private static final String AD_ZOOM_URI_VALUE_CALL             = "call";
    private static final String AD_ZOOM_URI_VALUE_CANCEL           = "cancel";
    private static final String AD_ZOOM_URI_VALUE_MUTE             = "muteAudio";
    private static final String AD_ZOOM_URI_VALUE_UNMUTE           = "unmuteAudio";
    private static final String AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO = "leaveVoip";
    private static final String AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO  = "joinVoip";
    private static final String AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION = "leaveMeeting";

    // Zoom errors

    private static final String LOCKED = "Meeting_Locked";
    /**
     * Reason texts compared in joinMeetingError to choose between a locked-meeting dialog, the
     * meetingFull handler and the meetingDoesNotExist handler.
     */
    private static final String FULL = "Meeting_Full";
    private static final String MEETING_NOT_EXIST = "Meeting_Not_Exist";

    // Miscellaneous

    private static final int TOKEN_VALID_FOR = 1000 * 60 * 5;
    /**
     * handleInviteActionNonAck drops invites whose delivery delay exceeds this. For example, an
     * invite stamped 30 s ago is ignored, while one stamped 20 s ago is processed.
     */
    private static final int MAX_INVITE_DELAY = 29000; // just under 30 secs

    /**
     * Intervals for MeetingClientRunningCheck and scheduleMeetingCheck: every 30 s while a meeting
     * is joined, every 10 minutes otherwise.
     */
    private static final long IN_MEETING_CHECK_EVERY = 30 * 1000; // 30 secs
    private static final long OUT_MEETING_CHECK_EVERY = 10 * 60 * 1000; // 10 minutes
    /**
     * Poll interval while waiting for the client to exit. With 10 retries outside a meeting, the
     * kill comes after about 2.5 s; with 30 inside a meeting, after about 7.5 s.
     */
    private static final long KILL_CLIENT_CHECK_EVERY = 250; // 250ms
    private static final int NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING = 10;
    private static final int NUM_CLIENT_KILL_CHECK_RETRIES_IN_A_MEETING = 30;

    /**
     * Back-off in ms that getToken waits before each token request. It is static, so all instances
     * share it. authenticationError raises it from 1000 ms by doubling up to MAX_GET_TOKEN_DELAY,
     * and any non-error URI from the client resets it to 0.
     */
    private static int mGetTokenDelay = 0;
    private static final int MAX_GET_TOKEN_DELAY = 60000; // 1 min

    /**
     * Install logo loaded from resources under a fixed key when the class loads.
     */
    protected static final ImageIconFuture INSTALL_LOGO =
        sResources.getImage("service.gui.logo.conf."+"ACCESSION_MEETINGS"+"_INSTALL");

    /**
     * Guards mConferenceIsOnHold, the audio snapshot taken in onStatusChanged, and adding or
     * removing the status listener in setIsInConferenceGlobalStatus.
     */
    private final Object mHoldLock = new Object();

    /**
     * handleUri holds this lock for the whole of each call, so URIs from the client are handled
     * one at a time, each seeing the state the previous one left.
     */
    private final Object uriProcessingLock = new Object();

    // Track the current dial-out timeout task so it can be cancelled if not
    // required.
    private static final int DIAL_OUT_TIMEOUT = 60 * 1000;
    /**
     * One static java.util.Timer serves both the dial-out timeout and the mute rate-limit task. A
     * Timer runs its tasks one after another on a single thread, so one slow task delays the
     * other.
     */
    private static Timer mTimer = new Timer();
    /**
     * Set by inviteDialOut; cancelDialOutTimeout cancels it and resets it to null when any
     * dial-out return or dial-out error arrives from the client.
     */
    private TimerTask mDialOutTimeoutTask;

    /**
     * Number of seconds maybeUpgradeClient waits for a meetingState answer before treating the
     * client as unresponsive.
     */
    private static final long MEETING_STATUS_REQUEST_TIMEOUT = 5; // seconds

    // Keep track of received conference invite dialogs so we can dispose of
    // them if the invite is cancelled.
    private static final Map<String, ReceivedConferenceDialogCreator> mReceivedConfDialogs =
            new HashMap<>();

    /**
     * Maps a config parameter to its value as "true" or "false". setPendingConfigValue fills it
     * and sendPendingConfigChanges drains it; a later value for the same parameter overwrites the
     * earlier one, so only the newest is sent.
     */
    private final Map<String, String> mPendingConfigChanges = new HashMap<>();

    // Keep track of whether the held conference is on hold.
    private boolean mConferenceIsOnHold;

    // Keep track of whether audio is joined:
    // * by Zoom client
    // * by us on behalf of Headset Manager
    private boolean mConferenceAudioJoined = true;
    /**
     * Snapshot of mConferenceAudioJoined taken when onStatusChanged puts the meeting on hold, so
     * that coming off hold rejoins computer audio only if it was joined before.
     */
    private boolean mConferenceAudioJoinedBeforeHold = true;

    // Keep track of whether Zoom is allowed by CoS. We must be prepared to deal
    // with this changing without warning.
    private final AtomicBoolean mZoomAllowedInCoS = new AtomicBoolean(true);

    /**
     * Set after onCosReceived first starts an install, so later class-of-service updates in this
     * session do not prompt to install again.
     */
    private boolean mCosPromptedToInstall = false;

    /**
     * Source of install state, running state, install, removal and kill operations for the client;
     * it is obtained with this service as its owner.
     */
    private final ZoomClientInfo mClientInfo = ZoomClientInfo.getInstance(this);
    private final ZoomAvatarUpdater mAvatarUpdater = new ZoomAvatarUpdater(this);
    /**
     * Holds the latest join dialog; showJoinConferenceDialog disposes the previous one before it
     * creates a new one, so at most one is open from here.
     */
    private JoinConferenceDialog mJoinConferenceDialog;

    /**
     * Tracks whether a meeting account exists. Changes are written to user config and passed to
     * the avatar updater.
     */
    private final ZoomAccountStatus mZoomAccountStatus = new ZoomAccountStatus();

    /**
     * Self-rescheduling poll. Each run clears local conference state if the client process is
     * gone, then reschedules itself after 30 s when the client runs and a meeting is joined, and
     * after 10 minutes otherwise. It reschedules under mMeetingClientRunningCheckLock and only
     * while not cancelled, so cancelling under the same lock ends the chain.
     */
    private class MeetingClientRunningCheck extends CancellableRunnable {

        /**
         * Counts runs only to give each scheduled run a distinct name, e.g.
         * "CSZI.MeetingClientRunningCheck-3" for the third run.
         */
        private int mRunCount = 0;

        public void run() {
            boolean appRunning = mClientInfo.isRunning();
            if (!appRunning) {
                sLog.debug("Conf app is not running");
                onNotInConference();
            }

            String name = "CSZI.MeetingClientRunningCheck-" + ++mRunCount;

            long delay = (appRunning && isConferenceJoined()) ?
                    IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;

            // Checking cancellation and rescheduling under the lock closes the gap in which
            // scheduleMeetingCheck could cancel this instance and start a new one while this one
            // still reschedules.
            synchronized (ConferenceServiceZoomImpl.this.mMeetingClientRunningCheckLock) {
                if (!this.isCancelled()) {
                    sThreadingService.schedule(name, this, delay);
                }
            }
        }
    }

    /**
     * Guards replacing, cancelling and rescheduling of mMeetingClientRunningCheck, so at most one
     * uncancelled chain exists.
     */
    private final Object mMeetingClientRunningCheckLock = new Object();
    /**
     * Starts as an unscheduled instance, so stop can cancel it even if no check was ever
     * scheduled.
     */
    private CancellableRunnable mMeetingClientRunningCheck = new MeetingClientRunningCheck();

    /**
     * One-shot task scheduled by inMeetingUriReceived. It asks the client again for its meeting
     * state and logs in again, so that state settles after two inMeeting URIs arrived close
     * together.
     */
    private class InMeetingCheck extends CancellableRunnable {
        @Override
        public void run() {
            sLog.info("InMeetingCheck firing");
            sendQueryInMeetingStateRequest();
            loginToConfClient();
        }
    }

    /**
     * Non-null while a rate-limit window is open after a mute or unmute request was sent; it is
     * read and replaced only under muteUnmuteRequestLock.
     */
    private MuteUnmuteRequestTimerTask muteUnmuteRequestTimerTask;
    private Object muteUnmuteRequestLock = new Object();

    /**
     * Request kinds recorded by ackTrackerManager and carried by the rate-limit task, so a later
     * voipMuted or voipUnmuted URI can be matched to a request we sent.
     */
    public enum RequestType {
        MUTE_TRUE,
        MUTE_FALSE
    }

    // Minimum time between mute/unmute requests sent to the Zoom client
    private static final int MUTE_UNMUTE_RATE_LIMIT_MS = 2000;

    /**
     * Opens account web pages, such as settings and webinar management, for the paths given by
     * showAdvancedSettings and showWebinarManagement.
     */
    private final ZoomSSOWebpageOpener mWebpageOpener = new ZoomSSOWebpageOpener();

    /**
     * Monitor shared by maybeUpgradeClient's waiting task and handleMeetingState: the task waits
     * on it while the flag is true, and handleMeetingState clears the flag and notifies.
     */
    private final Object mWaitingForConferenceProgressLock = new Object();
    private Boolean mWaitingForConferenceProgress = false;

    private static final String ZOOM_SETTINGS_PATH = "/profile/setting";
    private static final String WEBINAR_MANAGEMENT_PATH = "/webinar/list";

    /**
     * Created once and handed out by getHeadsetManagerListener; it forwards headset mute, hang-up,
     * answer and reject to this service.
     */
    private final HeadsetManagerService.HeadsetManagerListener headsetManagerListener =
            new ConferenceHeadsetManagerListener(this);

    /**
     * Static flag, so the first URI handled after class load pushes the full configuration to the
     * client before that URI is processed.
     */
    private static boolean sFirstUri = true;

    // How long we wait for an ack before we give up
    private static final int ACK_TIMEOUT = 1500;

    /**
     * Records mute and unmute requests sent to the client, so the resulting userState URI can be
     * told apart from a change the user made in the client. start sets its timeout to ACK_TIMEOUT
     * (1500 ms).
     */
    protected final StateChangeApiAckTrackerManager<ConferenceServiceZoomImpl.RequestType> ackTrackerManager =
            new StateChangeApiAckTrackerManager<>(ConferenceServiceZoomImpl.RequestType.class);

    // If two inMeeting URIs arrive within a short time of each other, we
    // schedule a check of the current meeting state shortly afterwards.
    private long lastInMeetingUriMessageTime = 0L;
    /**
     * Two inMeeting URIs less than 3 s apart schedule an InMeetingCheck 5 s later. For example,
     * URIs at t=0 and t=2 s schedule a check at about t=7 s, while a second URI at t=4 s schedules
     * none.
     */
    private static final long URI_POSSIBLE_OVERLAP_TIME_MS = 3000L;
    private static final long URI_POSSIBLE_OVERLAP_FIX_DELAY_TIME_MS = 5000L;
    /**
     * Pending InMeetingCheck. Each new schedule cancels the previous one under
     * mInMeetingCheckLock, so at most one is live.
     */
    private CancellableRunnable mInMeetingCheck;
    private final Object mInMeetingCheckLock = new Object();

    /**
     * Used only to mask values in logs: the zak pattern masks the token in StartUrl from portal
     * data, and the id pattern masks the ID in URIs logged by handleUriSynchronized. Each matches
     * the key, "=", and everything up to the next ampersand.
     */
    private static final Pattern URL_ZAK_PARAM_PATTERN = Pattern.compile("(?:zak)=([^&]+)");
    private static final Pattern URL_ID_PARAM_PATTERN = Pattern.compile("(?:id)=([^&]+)");

    /**
     * Entry point. With full branding it asks for class of service (the answer arrives in
     * onCosReceived), registers Mac notifications and avatar updates, and sets the ack timeout;
     * without it, it marks meetings disallowed. In both cases it then waits for the arg delegation
     * peer.
     */
    @Override
    public void start(BundleContext bundleContext)
    {
        mBundleContext = bundleContext;

        if (!brandingAllowsZoom())
        {
            sLog.info("Zoom not allowed by branding (branding is Desktop URI=" + BRAND_DESKTOP_URI_SCHEME +
                    ",  Zoom URI=" + BRAND_ZOOM_URI_SCHEME +
                    ",  App name=" + BRAND_APP_NAME +
                    ",  Vanity URI=" + BRAND_VANITY_URL +
                    ",  Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION +
                    ",  Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");
            updateZoomConferenceAllowed(false);
        }
        else
        {
            ClassOfServiceService cosService = ZoomActivator.getCosService();
            // Passes this service as the callback; the result arrives later in onCosReceived, not
            // before this call returns.
            cosService.getClassOfService(this);

            if (OSUtils.isMac())
            {
                ZoomMeetingMacOpener.registerForNotifications();
            }

            mAvatarUpdater.registerForNotifications();

            ackTrackerManager.setAckTimeout(ACK_TIMEOUT);
        }

        sLog.debug("Waiting for ArgDelegationPeer");
        // The listener is added before checking whether the peer already exists, so a peer
        // registering between the two steps is still caught; handleArgDelegationRegistered removes
        // the listener, so the upgrade check runs once in either path.
        mBundleContext.addServiceListener(this);
        if (ZoomActivator.getArgDelegationPeer() != null)
        {
            handleArgDelegationRegistered();
        }
    }

    /**
     * getAndSet makes reading the old value and storing the new one a single step, so of two
     * concurrent identical changes only one sends the settings update. The flag starts true, so a
     * first call with true sends nothing.
     */
    private void updateZoomConferenceAllowed(boolean isAllowed)
    {
        boolean wasAllowed = mZoomAllowedInCoS.getAndSet(isAllowed);

        if (wasAllowed != isAllowed)
        {
            sLog.info("Zoom conference allowed changed to " + isAllowed + " - notifying Electron.");

            WISPAService wispaService = ZoomActivator.getWISPAService();
            if (wispaService != null)
            {
                // Only a change is announced; listeners re-read the settings, including whether
                // meetings are allowed.
                wispaService.notify(WISPANamespace.SETTINGS,
                                    WISPAAction.UPDATE);
            }
            else
            {
                sLog.warn("Unable to send Zoom config change over WISPA. ZoomConfAllowed? " + isAllowed);
            }
        }
    }

    /**
     * Handles registration of the ArgDelegationPeer - after it is registered
     * Meeting URIs can be handled correctly.
     */
    private void handleArgDelegationRegistered()
    {
        // Only need to know if Peer has registered once so remove listener.
        mBundleContext.removeServiceListener(this);

        // Check whether Meeting client needs to be upgraded.
        maybeUpgradeClient();
    }

    /**
     * Reacts only to REGISTERED events. The service object is fetched and released straight away,
     * because only its type is needed to recognise the arg delegation peer.
     */
    public void serviceChanged(ServiceEvent serviceEvent)
    {
        if (serviceEvent.getType() == ServiceEvent.REGISTERED)
        {
            Object service = mBundleContext.getService(serviceEvent.getServiceReference());
            mBundleContext.ungetService(serviceEvent.getServiceReference());

            if (service instanceof ArgDelegationPeer)
            {
                handleArgDelegationRegistered();
            }
        }
    }

    /**
     * Asks the client to report its meeting state. The answer arrives later as a meetingState URI,
     * which handleMeetingState processes and which also wakes any waiter in maybeUpgradeClient.
     */
    private void sendQueryInMeetingStateRequest()
    {
        makeRequest(AD_ZOOM_URI_ACTION_REQUEST,
                    AD_ZOOM_URI_PARAM_DATA,
                    ZOOM_AD_URI_ACTION_MEETING_STATE);
    }

    /**
     * Make any necessary upgrades to the Meeting client.
     */
    private void maybeUpgradeClient()
    {

        // For a wrong location or version while the client runs, the client is first asked whether
        // a meeting is in progress, so the upgrade does not cut a live meeting off. A stopped
        // client is upgraded at once, and an installed client only gets its settings.
        ZoomClientState state = mClientInfo.getState();
        sLog.info("Client " + mClientInfo + " is in state: " + state);

        if (state == ZoomClientState.WRONG_LOCATION || state == ZoomClientState.WRONG_VERSION)
        {
            if (mClientInfo.isRunning())
            {
                sLog.info("Client is running in state: " + state);

                // Runs on a worker thread. It sets the waiting flag and sends the query while
                // holding the lock, then waits until handleMeetingState clears the flag and
                // notifies; wait releases the lock meanwhile so handleMeetingState can take it.
                // The result is whether a conference exists and has connected.
                FutureTask<Boolean> isInMeeting = new FutureTask<>(() -> {
                    synchronized (mWaitingForConferenceProgressLock) {
                        mWaitingForConferenceProgress = true;

                        sendQueryInMeetingStateRequest();

                        sLog.info("Waiting for Meeting client to return meeting state");

                        while(mWaitingForConferenceProgress) {
                            try {
                                mWaitingForConferenceProgressLock.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                sLog.info("Conference Progress Check interrupted");
                            }
                        }

                        sLog.info("Meeting client has returned the meeting state");

                        mWaitingForConferenceProgress = false;

                        return ((mConf != null) && (mConf.hasConnected()));
                    }
                });

                // The submitter then blocks for at most 5 s on the future, so this method can
                // stall start-up paths that call it for that long.
                sThreadingService.submit("CSZI.Conference_Progress_Check", isInMeeting);

                try
                {
                    // Wait for Conference Progress callback to arrive
                    if (isInMeeting.get(MEETING_STATUS_REQUEST_TIMEOUT, TimeUnit.SECONDS))
                    {
                        initializeConfiguration();
                    }
                    else
                    {
                        upgradeClient();
                    }
                }
                catch (InterruptedException e) {
                    // Nothing more to do other than clearing the waiting flag
                }
                catch (ExecutionException e) {
                    sLog.error("Conference Progress Check encountered an unknown error");
                }
                catch (TimeoutException e1) {
                    // No answer within 5 s: the client is treated as unresponsive, asked to exit,
                    // polled every 250 ms and killed on the tenth retry, then upgraded whether or
                    // not it stopped.
                    sLog.info("Meeting client did not respond to the status request");

                    sLog.info("Asking meeting client to close");
                    exitMeetingClient();

                    int retries = 0;
                    // The kill comes right after the tenth sleep. Because the bound is <=, one
                    // more 250 ms wait is allowed for the killed process to go, so there are at
                    // most 11 sleeps before the loop ends.
                    while (retries <= NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING && mClientInfo.isRunning()) {
                        sLog.warn("Meeting client still running, attempt " + retries);
                        retries++;
                        try
                        {
                            Thread.sleep(getKillClientCheckEvery());
                        }
                        catch (InterruptedException e)
                        {
                            sLog.debug("Interrupted waiting for AMeet to die.");
                        }
                        if (retries == NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING) {
                            // Out of retries, so kill the client
                            mClientInfo.killProcess();
                        }
                    }

                    if (mClientInfo.isRunning()) {
                        sLog.error("Could not kill meeting client. Upgrade anyway");
                    }
                    upgradeClient();
                }
                finally {
                    // Clears the flag and wakes the worker on every exit path, including timeout
                    // and interruption, so the task does not stay blocked on the monitor after
                    // this method returns.
                    synchronized (mWaitingForConferenceProgressLock) {
                        mWaitingForConferenceProgress = false;
                        mWaitingForConferenceProgressLock.notifyAll();
                    }
                }

            }
            else
            {
                sLog.info("Client isn't running - fine to upgrade.");
                upgradeClient(); // client isn't running so upgrade
            }
        }
        else if (state == ZoomClientState.INSTALLED)
        {
            sLog.info("Ensure new client is running");
            initializeConfiguration(); // send our settings but don't install the client on callback
        }
    }

    /**
     * Re-reads the state rather than trusting the caller, since it may have changed during the
     * wait above. For a wrong location it removes that copy first; if a client still appears
     * installed afterwards it is kept and only configured. Installs pass this service as the
     * installed callback.
     */
    private void upgradeClient()
    {
        sLog.info("Attempting to upgrade Meeting client");

        ZoomClientState state = mClientInfo.getState();

        if (state == ZoomClientState.WRONG_LOCATION) {
            sLog.info("Client is in the wrong location");
            mClientInfo.removeIncorrectClient();
            state = mClientInfo.getState();
            if (!state.isInstalled()) {
                sLog.info("Installing client to correct location");
                mClientInfo.install(this, true);
            }
            else {
                sLog.warn("Continuing to use incorrect client");
                initializeConfiguration();
            }
        }
        else if (state == ZoomClientState.WRONG_VERSION)
        {
            sLog.info("Upgrading the client to expected version: " + mClientInfo.getExpectedVersionString());
            mClientInfo.install(this, true);
        }
        else
        {
            sLog.info("Ensure new client is running");
            initializeConfiguration(); // send our settings but don't install the client on callback
        }
    }

    /**
     * Determines whether Zoom is allowed by branding.
     *
     * Branding is effectively off if any of these required branding elements is null.
     */
    @VisibleForTesting
    boolean brandingAllowsZoom()
    {
        // All six values must be non-null. The inner installer name and the exe name are not part
        // of this check.
        boolean allowZoom =
                BRAND_DESKTOP_URI_SCHEME != null &&
                BRAND_ZOOM_URI_SCHEME != null &&
                BRAND_APP_NAME != null &&
                BRAND_VANITY_URL != null &&
                BRAND_MEETING_MAC_VERSION != null &&
                BRAND_MEETING_WINDOWS_VERSION != null;

        sLog.debug("Zoom allowed: " + allowZoom +
                  "(branding is Desktop URI=" + BRAND_DESKTOP_URI_SCHEME +
                  ",  Zoom URI=" + BRAND_ZOOM_URI_SCHEME +
                  ",  App name=" + BRAND_APP_NAME +
                  ",  Vanity URI=" + BRAND_VANITY_URL +
                  ",  Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION +
                  ",  Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");

        return allowZoom;
    }

    /**
     * Called by the class-of-service service whenever class of service arrives, possibly more than
     * once. It updates the allowed flag first so the checks below see the new value. With full
     * service it installs a missing client at most once per session, or treats an installed client
     * as just installed; otherwise it clears in-conference status and the account flag.
     */
    public void onCosReceived(CPCos cos)
    {
        updateZoomConferenceAllowed(cos.getSubscribedMashups().isMeetingAllowed());

        sLog.info("Cos received, now allowed? " + mZoomAllowedInCoS.get());

        if (isFullServiceEnabled())
        {
            if (!isConfAppInstalled())
            {
                sLog.info("Zoom client not installed");
                if (!mCosPromptedToInstall)
                {
                    mClientInfo.install(this, false);
                    mCosPromptedToInstall = true;
                }
                else
                {
                    sLog.info("Ignoring request to install client as we've already attempted to install the client");
                }
            }
            else
            {
                sLog.info("Zoom client already installed");
                // Null because there is nothing to call here if the client then proves absent.
                onConferenceClientInstalled(null);
            }
        }
        else
        {
            GlobalStatusService statusService = ZoomActivator.getGlobalStatusService();
            if (statusService != null) {
                statusService.setIsInConference(false);
            }
            else {
                sLog.debug("Status service null - cannot set isInConference to false");
            }
            // Clearing the account flag also tells the avatar updater that no subscriber exists.
            mZoomAccountStatus.setHaveAccount(false);
        }
    }

    /**
     * Returns mClientInstalled, not the installer's answer. When the installer says installed,
     * onConferenceClientInstalled runs first and may update mClientInstalled, and on a first
     * transition starts the poll and the account lookup. When it says not installed, the previous
     * value of mClientInstalled is returned unchanged.
     */
    public boolean isConfAppInstalled()
    {
        boolean installed = mClientInfo.isInstalled();

        if (installed)
        {
            // If we've been told that the client is installed, check once more.
            onConferenceClientInstalled(() ->
                    sLog.error("Client not installed: ",
                            new Exception("Client claims to be installed but failed!")));
        }

        sLog.info("App installed? " + mClientInstalled);
        return mClientInstalled;
    }

    /**
     * Wraps the superclass version to detect the change from not installed to installed. Only on
     * that change does it start the 30 s meeting poll and ask the portal whether an account
     * exists, so repeated calls do not reschedule.
     */
    @Override
    public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
    {
        boolean wasInstalled = mClientInstalled;

        super.onConferenceClientInstalled(callback);

        // If the app wasn't installed earlier and is now installed...
        if (!wasInstalled && mClientInstalled) {
            sLog.info("Client is now installed");
            sLog.info("Scheduling meeting progress check");
            scheduleMeetingCheck("CSZI.onConferenceClientInstalled", IN_MEETING_CHECK_EVERY);

            doesConferenceSubscriberExist(this);
        }
    }

    /**
     * Replaces any running poll. The old instance is cancelled under the lock, so even if it is
     * mid-run it will not reschedule, and a fresh instance starts after delay; this keeps at most
     * one live chain.
     */
    private void scheduleMeetingCheck(String name, long delay) {
        synchronized (mMeetingClientRunningCheckLock) {
            if (mMeetingClientRunningCheck != null) {
                mMeetingClientRunningCheck.cancel();
            }
            mMeetingClientRunningCheck = new MeetingClientRunningCheck();
            sThreadingService.schedule(name, mMeetingClientRunningCheck, delay);
        }
    }

    /**
     * Executes a callback inside this service's 'onConferenceClientInstalled' callback.
     */
    @Override
    protected synchronized void withInstalledClient(ConferenceClientInstalledCallback callback)
    {
        // The method is synchronized on this service, so concurrent callers see a consistent
        // mClientInstalled. When installed, the callback runs now on the caller's thread with a
        // fallback that reinstalls if a request then fails; otherwise the installer is started and
        // handed the callback.
        if (mClientInstalled)
        {
            callback.onConferenceClientInstalled(() -> {
                sLog.warn("Unexpected client not installed for callback: " + callback);
                mClientInfo.install(callback, false);
            });
        }
        else
        {
            sLog.info("Installing client to handle callback: " + callback);
            mClientInfo.install(callback, false);
        }
    }

    /**
     * Needs both branding and class of service, whereas isJoinEnabled needs branding only, so join
     * checks can pass where full-service checks fail.
     */
    public boolean isFullServiceEnabled()
    {
        return brandingAllowsZoom() && (mZoomAllowedInCoS.get() == true);
    }

    public boolean isJoinEnabled()
    {
        return brandingAllowsZoom();
    }

    /**
     * Reflects the in-memory account flag kept by mZoomAccountStatus.
     */
    protected boolean haveZoomAccount()
    {
        return mZoomAccountStatus.haveAccount();
    }

    // Methods for creating/processing peer-to-peer messages

    /**
     * Creates a JSON object which can be sent to a peer via chat to inform them
     * that a conference is about to start.
     *
     * @param imAddress Address of chat to send invitation to
     * @param autoAccept Whether we should ask the recipient to start the conference immediately
     * @param callUplift Whether we caused our phone call to be uplifted
     * @return JSON object to send to peer
     */
    @Override
    protected JSONObject createParticipantInvitation(String imAddress, boolean autoAccept, boolean callUplift)
    {
        // Reads the conference ID under mConfLock and builds the message outside it. It returns
        // null when there is no conference, so callers must handle null.
        String confId;
        synchronized (mConfLock)
        {
            if (mConf == null)
            {
                sLog.warn("Asked to create invite to null conference");
                return null;
            }

            confId = mConf.getConfId();
            sLog.info("Creating participant invitation for " + PrivacyUtils.sanitiseChatAddress(imAddress) + " to " + mConf);
        }

        JSONObject invite = createSpecialMessageJson(confId, ACTION_INVITE, false, imAddress);

        // The receiving side reads AutoAccept and CallUplift in handleInviteActionNonAck to decide
        // between joining at once and showing a dialog.
        invite.put(JSON_PARAM_AUTO_ACCEPT, autoAccept);
        invite.put(JSON_PARAM_CALL_UPLIFT, callUplift);

        return invite;
    }

    /**
     * Told to a peer once we have joined the conference with the given ID.
     */
    @Override
    protected JSONObject createJoinedMessage(String conferenceId, String imAddress)
    {
        return createSpecialMessageJson(conferenceId, ACTION_JOINED, false, imAddress);
    }

    /**
     * Sent to a peer who accepted while we are already in the meeting, so they know the host is
     * there.
     */
    @Override
    protected JSONObject createHostJoinedMessage(String conferenceId, String imAddress)
    {
        return createSpecialMessageJson(conferenceId, ACTION_HOST_JOINED, false, imAddress);
    }

    /**
     * Create a cancel message to send to peer after our invitation was not
     * actually sent to a peer.
     *
     * @param imAddress Address of chat to send cancel message to
     * @return A JSON object for the cancel message
     */
    @Override
    protected JSONObject createCancelMessage(String imAddress)
    {
        // Returns null with no current conference; otherwise a Cancel for that conference's ID,
        // which makes the peer close its invite dialog.
        String confId;
        synchronized (mConfLock)
        {
            if (mConf == null)
            {
                sLog.warn("Asked to create cancel message for null conference");
                return null;
            }

            confId = mConf.getConfId();
            sLog.info("Creating cancel message for " + PrivacyUtils.sanitiseChatAddress(imAddress) + " and conf " + mConf);
        }

        return createSpecialMessageJson(confId, ACTION_CANCEL, false, imAddress);
    }

    /**
     * Builds the common envelope, e.g. {Action:"Invite", Ack:false, Payload:{ID:<conf>},
     * To:<peer>, From:<us>, Version:"2"}. Acks reuse this builder with isAck true and the original
     * action, which is how processSpecialMessage tells an ack from a request.
     */
    private JSONObject createSpecialMessageJson(String conferenceId, String action, boolean isAck, String imAddress)
    {
        sLog.info("Creating " + action + " message JSON for " + PrivacyUtils.sanitiseChatAddress(imAddress) +
                " in conference " + Hasher.logHasher(conferenceId) + ", isAck = " + isAck);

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
     * Processes JSON data received from a peer outside of a chat room.
     *
     * @param data JSON data received from a peer.
     * @param delay Time taken to receive this data
     */
    public void handleSpecialMessage(String data, Date delay)
    {
        // Direct messages have no room, so any ack is sent back to the From address.
        sLog.info("Special message received " + PrivacyUtils.sanitiseHiddenMessage(data));

        processSpecialMessage(data, delay, null);
    }

    /**
     * Processes JSON data received from a peer inside a chat room.
     *
     * @param data JSON data received from a peer.
     * @param delay Time taken to receive this data
     * @param chatRoom Chat room from which the data was received.
     */
    public void handleSpecialMessage(String data, Date delay, ChatRoom chatRoom)
    {
        // chatRoom must not be null here, because its identifier is read for this log line.
        sLog.info("Special message received " + PrivacyUtils.sanitiseChatAddress(data) + " from " +
                PrivacyUtils.sanitiseChatRoom(chatRoom.getIdentifier()));

        processSpecialMessage(data, delay, chatRoom);
    }

    /**
     * Steps: drop the message if branding is off, parse it, drop it silently if it is not
     * addressed to us, ack any non-ack back through the channel it came in on, then dispatch on
     * the action. Parse and type errors are logged and the message is dropped.
     */
    private void processSpecialMessage(String data, Date delay, ChatRoom chatRoom)
    {
        if (!brandingAllowsZoom())
        {
            sLog.info("Ignore message, branding doesn't allow Zoom");
            return;
        }

        JSONParser parser = new JSONParser();

        try
        {
            JSONObject message = (JSONObject) parser.parse(data);

            String to = (String) message.get(JSON_PARAM_TO);
            // The address match ignores case; in a shared chat room, messages addressed to others
            // stop here, before any ack is sent.
            if (!getOurAddress().equalsIgnoreCase(to))
            {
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

            if (action != null)
            {
                // An absent Ack is read as a request, so the message is acknowledged and handled
                // as new.
                if (ack == null)
                {
                    sLog.warn("JSON included no ack, assuming ack = false: " + message);
                    ack = false;
                }

                // The ack goes out before the action is handled, and acks are never acknowledged
                // themselves, which prevents an endless ack exchange.
                if (!ack)
                {
                    sLog.debug("Sending ack to " + action + " from " + PrivacyUtils.sanitiseChatAddress(from));
                    JSONObject reponse = createSpecialMessageJson(id, action, true, from);
                    if (chatRoom != null)
                    {
                        sendHiddenMessage(chatRoom, reponse);
                    }
                    else
                    {
                        sendHiddenMessage(from, reponse);
                    }
                }

                switch (action)
                {
                    case ACTION_INVITE:
                        handleInviteAction(id, from, delay, chatRoom, ack, autoAccept, callUplift);
                        break;

                    case ACTION_ACCEPT:
                        // Peers with API version 1 or later send a separate
                        // 'Joined' message; for older peers 'Accept' also
                        // counts as 'Joined'.
                        boolean expectJoined = true; // assume latest version if unparseable
                        try
                        {
                            expectJoined = (version != null) && (Integer.parseInt(version) >= 1);
                        }
                        catch (NumberFormatException e)
                        {
                            sLog.info("Exception " + e + ". Can't parse API version " +
                                    version + ". Assume latest version");
                        }

                        handleAcceptAction(id, from, ack, expectJoined);
                        break;

                    case ACTION_JOINED:
                        handleJoinedAction(id, from, ack);
                        break;

                    case ACTION_HOST_JOINED:
                        sLog.debug("Received a Host Joined " + (ack ? "ack" : "message") + " from " +
                                PrivacyUtils.sanitiseChatAddress(from) + " for conf ID " + Hasher.logHasher(id));
                        break;

                    case ACTION_REJECT:
                        handleRejectAction(id, from, ack, timeout);
                        break;

                    case ACTION_CANCEL:
                        handleCancelAction(id, from, ack);
                        break;

                    default:
                        sLog.error("JSON included unrecognised action: " + action);
                        break;
                }
            }
            else
            {
                sLog.error("JSON included no action: " + message);
            }
        }
        catch (ParseException | ClassCastException e)
        {
            sLog.error("Unable to parse JSON", e);
        }
    }

    /**
     * Only a request, not an ack, closes our invite dialog for that ID.
     */
    protected void handleCancelAction(String id, String from, Boolean ack)
    {
        if (ack)
        {
            sLog.debug("Received a cancel ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf id " + Hasher.logHasher(id));
        }
        else
        {
            sLog.debug("Received cancel to invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            cancelMeetingInvite(id, from);
        }
    }

    /**
     * The ack of a reject we sent closes our own invite dialog for that ID; a reject from a peer
     * is passed to the current conference, if any, which tracks per-peer responses.
     */
    protected void handleRejectAction(String id, String from, Boolean ack, Boolean timeout)
    {
        if (ack)
        {
            sLog.debug("Received a reject ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf id " + Hasher.logHasher(id));
            cancelMeetingInvite(id, from);
        }
        else
        {
            sLog.debug("Received reject to invite to " + Hasher.logHasher(id) +
                    " from " + PrivacyUtils.sanitiseChatAddress(from) + " timeout " +
                    timeout);

            synchronized (mConfLock)
            {
                if (mConf != null)
                {
                    mConf.onRejectReceived(from);
                }
            }
        }
    }

    /**
     * The ack of an accept we sent closes our invite dialog for that ID. A peer's accept is
     * recorded on the conference; if we are already in the meeting we send HostJoined, and for
     * older peers the accept is also recorded as a join.
     */
    protected void handleAcceptAction(String id, String from, Boolean ack, Boolean expectJoined)
    {
        if (ack)
        {
            sLog.debug("Received an accept ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf id " + Hasher.logHasher(id));
            cancelMeetingInvite(id, from);
        }
        else
        {
            sLog.debug("Received accept to invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));

            synchronized (mConfLock)
            {
                if (mConf != null)
                {
                    mConf.onAcceptReceived(from);

                    if (isConferenceJoined())
                    {
                        JSONObject msgJson = createHostJoinedMessage(mConf.getConfId(), from);
                        sLog.debug("Sending HostJoined to contact " + PrivacyUtils.sanitiseChatAddress(from));
                        sendHiddenMessage(from, msgJson);
                    }

                    if (!expectJoined)
                    {
                        sLog.info("Treating 'accept' also as 'joined'");
                        mConf.onJoinedReceived(from);
                    }
                }
            }
        }
    }

    /**
     * Only a peer's Joined request updates the conference; acks of our own Joined are just logged.
     */
    protected void handleJoinedAction(String id, String from, Boolean ack)
    {
        if (ack)
        {
            sLog.debug("Received a joined ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf id " + Hasher.logHasher(id));
        }
        else
        {
            sLog.debug("Received joined for invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            synchronized (mConfLock)
            {
                if (mConf != null)
                {
                    mConf.onJoinedReceived(from);
                }
            }
        }
    }

    /**
     * Handles a received meeting invite or acknowledgement.
     *
     * @param id ID of conference to which we have been invited or which is being acknowledged
     * @param from Address of person inviting us to or acknowledging the meeting
     * @param delay Time at which we received the invite or acknowledgement
     * @param chatRoom Chat room, if any, via which we received the invite or acknowledgement
     * @param ack Indicates if received message is an acknowledgement
     * @param autoAccept Indicates if we were instructed to automatically join the conference
     * @param callUplift True if our phone call was caused to be uplifted by our peer's Zoom client
     */
    private void handleInviteAction(String id,
                                    String from,
                                    Date delay,
                                    ChatRoom chatRoom,
                                    Boolean ack,
                                    Boolean autoAccept,
                                    Boolean callUplift)
    {
        // Splits on the Ack flag: an ack confirms delivery of our invite, a request may show a
        // dialog or join at once.
        if (ack)
        {
            sLog.debug("Received ack for invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            handleInviteActionAck(from);
        }
        else
        {
            sLog.debug("Received invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            handleInviteActionNonAck(id, from, delay, chatRoom, autoAccept, callUplift);
        }
    }

    /**
     * Handles receipt of an acknowledgement of our meeting invite.
     *
     * @param from Person from whom the acknowledgement was received
     */
    private void handleInviteActionAck(String from)
    {
        // The ack for our invite goes to the current conference, which tracks which peers received
        // it; with no conference it is logged and dropped.
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                mConf.onInviteAckReceived(from);
            }
            else
            {
                sLog.warn("Received ack for invite when stored conference is null");
            }
        }
    }

    /**
     * Handles receipt of a meeting invitation.
     *
     * @param id ID of conference to which we have been invited
     * @param from Address of person inviting us to the meeting
     * @param delay Time at which we received the invite
     * @param chatRoom Chat room, if any, via which we received the invite
     * @param autoAccept Indicates if we were instructed to automatically join the conference
     * @param callUplift True if our phone call was  caused to be uplifted by our peer's Zoom client
     */
    private void handleInviteActionNonAck(String id,
                                          String from,
                                          Date delay,
                                          ChatRoom chatRoom,
                                          Boolean autoAccept,
                                          Boolean callUplift)
    {
        // Checks in order: user interaction allowed, invite fresh enough, not already in that
        // conference. Then it chooses between auto-accept and a dialog. Auto-accept needs the
        // sender to match exactly one active call peer that is connected and unmuted, with no
        // meeting being set up; a call uplift without auto-accept still attaches that call to the
        // dialog.
        ScopedConfigurationService userConfig = sConfigService.user();

        boolean userInteractionAllowed =
            // Invites are ignored until the EULA has been accepted and no
            // password change, forced update or CoS block is outstanding.
            (userConfig.getBoolean(LATEST_EULA_ACCEPTED, false) &&
             !userConfig.getBoolean(PASSWORD_EXPIRED, false) &&
             !userConfig.getBoolean(FORCE_UPDATE, false) &&
              userConfig.getBoolean(COS_ALLOWS_MAX_UC, true));

        if (!userInteractionAllowed)
        {
            sLog.info("User interaction is not allowed yet, ignore incoming meeting invite");
            return;
        }

        // Ignore invites which were received too long ago as they are
        // probably stale.
        if (delay != null && ((System.currentTimeMillis() - delay.getTime()) > MAX_INVITE_DELAY))
        {
            sLog.debug("Not displaying invite dialog to " + Hasher.logHasher(id) + " from " +
                    PrivacyUtils.sanitiseChatAddress(from) + " as delay = " + delay);
            return;
        }
        else
        {
            synchronized (mConfLock)
            {
                // An invite for the conference we already hold is ignored, e.g. a repeat invite
                // from another participant.
                if ((mConf != null) && (id.equals(mConf.getConfId())))
                {
                    sLog.debug("Not displaying invite dialog to " + Hasher.logHasher(id)
                            + " from " + PrivacyUtils.sanitiseChatAddress(from) + " as already in conference");
                    return;
                }
            }

            CallConference call = null;
            boolean doAutoAccept = false;
            // A missing AutoAccept counts as false.
            boolean autoAcceptRequested = (autoAccept != null) && autoAccept;

            if (autoAcceptRequested || callUplift != null && callUplift)
            {
                // With zero or several matching peers, call stays null and doAutoAccept false, so
                // the invite falls through to the dialog with no call attached.
                List<CallPeer> matchingCallPeers = getMatchingCallPeers(from);

                if (matchingCallPeers.size() == 1)
                {
                    CallPeer peer = matchingCallPeers.get(0);
                    // The dialog and the accept path keep the whole call conference, so its state
                    // can later be set to UPLIFTING or back to DEFAULT.
                    call = peer.getCall().getConference();

                    if (autoAcceptRequested)
                    {
                        doAutoAccept = shouldAutoAccept(peer);
                        sLog.debug("Auto accept flag has been passed, following it? " + doAutoAccept);
                    }
                }
            }

            if (doAutoAccept)
            {
                sLog.debug("Auto-accepting invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
                // The null analytics parameter means no "Answered with" entry is recorded for
                // auto-accepts.
                acceptConferenceInvite(id, from, chatRoom, call, null);
            }
            else
            {
                synchronized (mReceivedConfDialogs)
                {
                    // Don't display the dialog again if it is already
                    // displayed for the received ID.
                    if (!mReceivedConfDialogs.containsKey(id))
                    {
                        // If we're already showing a dialog for this user, dispose of
                        // that (we have a new invitation, so it is stale).
                        for (Map.Entry<String, ReceivedConferenceDialogCreator> entry : mReceivedConfDialogs.entrySet()) {
                            ReceivedConferenceDialogCreator existingDialog = entry.getValue();
                            if (from.equalsIgnoreCase(existingDialog.getFromAddress()))
                            {
                                String existingId = entry.getKey();
                                sLog.debug("Disposing invite dialog to " + Hasher.logHasher(existingId) +
                                        " from " + PrivacyUtils.sanitiseChatAddress(from) +
                                        " as have received new invitation to " + Hasher.logHasher(id));
                                // Removing from the map while iterating it would break the
                                // iteration, so the loop stops right after this one removal.
                                removeReceivedConfDialog(existingId);
                                existingDialog.dispose();
                                // The headset manager is told that the replaced invite ended,
                                // matching the incoming call made when it was shown.
                                ZoomActivator.getHeadsetManager().ended(existingId);
                                break;
                            }
                        }
                        sLog.debug("Displaying new invite dialog to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
                        ReceivedConferenceDialogCreator receivedConfDialog =
                                new ReceivedConferenceDialogCreator(this, id, from, chatRoom, call);
                        // Stored before show, so a cancel or a headset answer that arrives while
                        // the dialog is up can find it by ID.
                        mReceivedConfDialogs.put(id, receivedConfDialog);
                        receivedConfDialog.show();
                        // The headset manager sees the invite as an incoming call under the
                        // conference ID; removal paths later call ended with the same ID.
                        ZoomActivator.getHeadsetManager().incoming(id);
                    }
                    else
                    {
                        sLog.debug("Already displaying invite dialog to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
                    }
                }
            }
        }
    }

    /**
     * Removes and disposes the dialog for the ID and restores any attached call to DEFAULT. With
     * no stored dialog nothing happens, e.g. for an ack that arrives after the user already
     * answered. from is used only for logging.
     */
    private void cancelMeetingInvite(String id, String from)
    {
        ReceivedConferenceDialogCreator receivedConfDialog = removeReceivedConfDialog(id);

        if (receivedConfDialog != null)
        {

            CallConference call = receivedConfDialog.getCall();
            if (call != null)
            {
                sLog.debug("Setting call state to default for CallConference:" + call.hashCode());
                call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            }

            sLog.debug("Disposing invite dialog to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            receivedConfDialog.dispose();
            ZoomActivator.getHeadsetManager().ended(id);
        }
    }

    /**
     * Examines the call peer to check it is connected and not muted.
     *
     * If we're already joining/in a conference then we return false.
     *
     * @param callPeer The peer to examine.
     * @return True if the peer should be treated as available for auto accept.
     */
    private boolean shouldAutoAccept(CallPeer callPeer)
    {
        // A conference that is already created, or being set up, blocks auto-accept, so an invite
        // cannot replace a meeting in progress.
        if (isConferenceCreated())
        {
            sLog.debug("Ignoring auto-accept request as we're either already in a meeting " +
                    "or in the process of setting one up");
            return false;
        }

        boolean shouldAutoAccept = true;

        CallPeerState state = callPeer.getState();
        String address = callPeer.getAddress();
        boolean isMuted = callPeer.isMute();
        boolean isConnected = CallPeerState.CONNECTED.equals(state);
        sLog.debug("Checking whether peer with address " + PrivacyUtils.sanitiseChatAddress(address) +
                " is connected and not muted: state = " + state + ", muted = " + isMuted);

        // Both a muted peer and any state other than CONNECTED (e.g. ringing or on hold) refuse
        // auto-accept.
        if (isMuted || !isConnected)
        {
            sLog.debug("Not connected or muted call with " + PrivacyUtils.sanitiseChatAddress(address));
            shouldAutoAccept = false;
        }

        return shouldAutoAccept;
    }

    /**
     * Returns a list (hopefully of length 1) of call peers for a given address,
     * provided the call is active.
     *
     * @param from Address string used to match IM contact address.
     * @return List of matching call peers.
     */
    private List<CallPeer> getMatchingCallPeers(String from)
    {
        // Matches by comparing the sender address, ignoring case, with the IM contact of each
        // active peer's meta contact; peers without a meta contact or IM contact never match.
        // Returns an empty list when nothing matches.
        List<CallPeer> matchingCallPeers = new ArrayList<>();
        List<CallPeer> activeCallPeers = getActiveCallPeers();
        MetaContact metaContact;
        Contact imContact;

        for (CallPeer peer : activeCallPeers)
        {
            metaContact = peer.getMetaContact();
            sLog.debug("Looking at peer with address " + peer.getLoggableAddress() +  " and contact " + metaContact);

            if (metaContact != null)
            {
                imContact = metaContact.getIMContact();
                sLog.debug("Peer metacontact has IM contact " + PrivacyUtils.sanitiseChatAddress(String.valueOf(imContact)));

                if ((imContact != null) && (imContact.getAddress().equalsIgnoreCase(from)))
                {
                    sLog.debug("Found matching call peer " + peer + " for " + PrivacyUtils.sanitiseChatAddress(from));
                    matchingCallPeers.add(peer);
                }
            }
        }

        return matchingCallPeers;
    }

    /**
     * Gets a list of active call peers for all active call providers.
     *
     * @return List of active call peers
     */
    private List<CallPeer> getActiveCallPeers()
    {
        // Walks every registered provider with basic telephony, every active call and every peer;
        // a null provider list or a null call iterator counts as empty.
        final List<CallPeer> activeCallPeers = new ArrayList<>();

        Class<OperationSetBasicTelephony> opSetClass = OperationSetBasicTelephony.class;
        List<ProtocolProviderService> providers = AccountUtils.getRegisteredProviders(opSetClass);

        if (providers == null)
        {
            sLog.debug("No registered call providers");
            return activeCallPeers;
        }

        sLog.debug("Registered call providers " + providers.size());

        for (ProtocolProviderService provider : providers)
        {
            sLog.debug("Examining provider " + provider);
            OperationSetBasicTelephony<?> opSet = (OperationSetBasicTelephony<?>) provider.getOperationSet(opSetClass);

            Iterator<? extends Call> calls = opSet.getActiveCalls();
            if (calls == null)
            {
                sLog.debug("Provider has no calls " + provider);
                continue;
            }

            while (calls.hasNext())
            {
                Call call = calls.next();

                Iterator<? extends CallPeer> peers = call.getCallPeers();
                while (peers.hasNext())
                {
                    CallPeer peer = peers.next();
                    activeCallPeers.add(peer);
                }
            }
        }

        sLog.debug("Found some active calls: " + activeCallPeers.size());

        return activeCallPeers;
    }

    @Override
    public String getHiddenMessageIdentifier()
    {
        return "zoom";
    }

    /**
     * Returns the desktop URI scheme, the same scheme handleUriSynchronized strips from incoming
     * URIs.
     */
    public String getProtocol()
    {
        return BRAND_DESKTOP_URI_SCHEME;
    }

    /**
     * Asks the portal for a new meeting ID using a long-timeout service indication. Success hands
     * the ID to idCallback; each failure either shows a dialog or calls mConf.handleIdError, so
     * mConf must exist before this is called.
     */
    @Override
    public void requestConferenceId(ConferenceIdCallback idCallback)
    {
        sLog.info("Asked to request a conference ID from CommPortal");

        CPDataGetterCallback cpCallback = new CPDataGetterCallback()
        {

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.error("Unable to get conference ID " + error);

                // Bad request or invalid value means class of service refuses meetings, so the
                // allowed flag is also turned off, which announces the change to settings
                // listeners.
                if (error == CPDataError.badRequest || error == CPDataError.invalidValue)
                {
                    handleErrorDialog("plugin.conference.UNABLE_TO_START_COS");
                    updateZoomConferenceAllowed(false);
                }
                else if (error == CPDataError.internalError)
                {
                    mConf.handleIdError("plugin.conference.UNABLE_TO_START_SERVER");
                }
                else
                {
                    mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
                }
            }

            @Override
            public String getSIName()
            {
                // Options are percent-encoded into the indication name: %3F is "?" and %26 is "&".
                // With participant video off and host video on, the name ends in
                // "noVideoParticipant=true&noVideoHost=false" once decoded.
                return "Msph_Subscriber_CollaborationMeeting%3Ftopic=" +
                            "Meeting%26joinBeforeHost=true" +
                            "%26noVideoParticipant=" + !idCallback.startWithParticipantsVideo() +
                            "%26noVideoHost=" + !idCallback.startWithHostVideo();
            }

            public String getCommPortalVersion()
            {
                return "9.1.10";
            }

            @Override
            public boolean onDataReceived(String data)
            {
                String id = null;

                // Only a redacted copy is logged; the raw data is parsed below but never written
                // to the log.
                String loggableData = SanitiseUtils.sanitiseJSON(sanitisePersonalInformationInJsonBlob(data),
                                                                 Set.of("id", "line"),
                                                                 Collections.emptySet());

                sLog.debug("Got data: " + loggableData);

                JSONParser parser = new JSONParser();
                try
                {
                    // The data is a JSON array whose first element holds a
                    // "data" object containing the conference "ID".
                    JSONArray parsedArray = (JSONArray) parser.parse(data);
                    // Expected shape is [{"data":{"ID":...}}]. Any other shape throws and is
                    // caught below, leaving id null.
                    JSONObject parsedServerData = (JSONObject) parsedArray.get(0);
                    JSONObject parsedData = (JSONObject) parsedServerData.get("data");

                    id = (String) parsedData.get("ID");
                    sLog.info("Got an ID " + Hasher.logHasher(id));
                } catch (ParseException | ClassCastException | IndexOutOfBoundsException
                         | NullPointerException e)
                {
                    sLog.error("Invalid data received from server: " + loggableData, e);
                }

                if (id == null)
                {
                    // An ID that is missing or not parseable is reported as a server error rather
                    // than a network error.
                    mConf.handleIdError("plugin.conference.UNABLE_TO_START_SERVER");
                }
                else
                {
                    idCallback.onConferenceId(id);
                }

                // Returns true in both branches, after any error has been reported through mConf.
                return true;
            }

            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }
        };

        // A network failure also reaches the conference through handleIdError, so the start flow
        // always receives either an ID or an error, except for the class-of-service case, which
        // shows its own dialog.
        CPOnNetworkErrorCallback networkCallback = error -> {
            sLog.info("Network error getting new conference ID " + error);
            mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
        };

        ZoomActivator.getCommPortalService().getServiceIndicationLongTimeout(cpCallback, networkCallback);
    }

    /**
     * Only the first array element is kept in the result. On a parse error or an empty array an
     * empty string is returned, so unredacted data is never logged.
     */
    @VisibleForTesting
    public String sanitisePersonalInformationInJsonBlob(String jsonData)
    {
        // Works on a parsed copy. It hashes data.ID and its occurrences in JoinUrl and StartUrl,
        // masks only the zak value inside StartUrl, and replaces the other listed data fields and
        // objectIdentity's topic and line with "<redacted>". For example, {ID:"123", Topic:"x"}
        // becomes {ID:<hash of 123>, Topic:"<redacted>"}.
        String dataField = "data";
        String[] dataFieldsToRedact = {"HostID", "Topic", "StartUrl", "UID", "GivenName", "Token", "Surname", "WebCollabID"};
        String objectIdentityField = "objectIdentity";
        String[] objectIdentityFieldsToRedact = {"topic", "line"};

        try
        {
            JSONParser parser = new JSONParser();
            JSONArray jsonArray = (JSONArray) parser.parse(jsonData);
            JSONObject jsonObject = (JSONObject) jsonArray.get(0);

            JSONObject data = (JSONObject) jsonObject.get(dataField);

            if (data != null)
            {
                String id = (String) data.get(JSON_PARAM_ID);
                if (id != null)
                {
                    data.put(JSON_PARAM_ID, Hasher.logHasher(id));
                    if (data.containsKey("JoinUrl"))
                    {
                        // JoinUrl keeps its shape, but each occurrence of the ID is replaced by
                        // its hash, so logs can still be correlated with the hashed ID.
                        data.put("JoinUrl", data.get("JoinUrl").toString().replaceAll(id, Hasher.logHasher(id)));
                    }
                }

                for (String field : dataFieldsToRedact)
                {
                    if (data.containsKey(field))
                    {
                        // StartUrl keeps its structure with the zak value masked and the ID
                        // hashed; every other listed field is replaced whole.
                        String redacted = field.equals("StartUrl")
                                ? SanitiseUtils.sanitise((String) data.get(field),
                                                         URL_ZAK_PARAM_PATTERN,
                                                         s -> "<redacted>").replaceAll(id, Hasher.logHasher(id))
                                : "<redacted>";
                        data.put(field, redacted);
                    }
                }

                jsonObject.put(dataField, data);
            }

            JSONObject objectIdentity = (JSONObject) jsonObject.get(objectIdentityField);
            if (objectIdentity != null)
            {
                for (String field : objectIdentityFieldsToRedact)
                {
                    if (objectIdentity.containsKey(field))
                    {
                        objectIdentity.put(field, "<redacted>");
                    }
                }

                jsonObject.put(objectIdentityField, objectIdentity);
            }

            JSONArray justThisJsonObject = new JSONArray();
            justThisJsonObject.add(jsonObject);

            return justThisJsonObject.toJSONString();
        }
        catch (ParseException | IndexOutOfBoundsException exception)
        {
            sLog.error("Hit issue removing personal data from JSON string - err on side of caution and return blank string", exception);
            return "";
        }
    }

    /**
     * Any data returned for the collaboration settings indication means the account exists; only
     * noSuchObject proves it does not. Other errors and network errors report nothing to the
     * callback, so the account flag keeps its last value.
     */
    @Override
    public void doesConferenceSubscriberExist(ConferenceSubscriberExistsCallback subscriberExistsCallback)
    {
        sLog.info("Asked to check with CommPortal if a Zoom subscriber exists");

        CPDataGetterCallback cpCallback = new CPDataGetterCallback()
        {
            @Override
            public void onDataError(CPDataError error)
            {
                if (error == CPDataError.noSuchObject)
                {
                    sLog.info("Zoom account does not exist " + error);
                    subscriberExistsCallback.onConferenceSubscriberExists(false);
                }
                else
                {
                    sLog.error("Unable to determine if Zoom account exists: " + error);
                }
            }

            @Override
            public String getSIName()
            {
                return "Msph_Subscriber_CollaborationSettings";
            }

            public String getCommPortalVersion()
            {
                return "9.1.10";
            }

            @Override
            public boolean onDataReceived(String data)
            {
                // Data is logged through the redactor; its content is not inspected, because any
                // reply means the subscriber exists.
                sLog.debug("Got data: " + sanitisePersonalInformationInJsonBlob(data));
                subscriberExistsCallback.onConferenceSubscriberExists(true);
                return true;
            }

            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }
        };

        CPOnNetworkErrorCallback networkCallback = error -> {
            sLog.error("Network error checking whether Zoom subscriber exists " + error);
        };

        ZoomActivator.getCommPortalService().getServiceIndication(cpCallback, networkCallback, true);
    }

    /**
     * Logs in to the client only when the account flag goes from false to true, e.g. on the first
     * positive answer after start; repeated positive answers do not log in again.
     */
    @Override
    public void onConferenceSubscriberExists(boolean exists)
    {
        boolean hadAccount = mZoomAccountStatus.haveAccount();

        sLog.info("onConferenceSubscriberExists: " + exists + ", haveZoomAccount: " + hadAccount);
        mZoomAccountStatus.setHaveAccount(exists);
        if (!hadAccount && exists) {
            loginToConfClient();
        }
    }

    /**
     * Process URIs passed to us by Zoom client.
     *
     * @param uri Data passed to us by Zoom client (or us)
     */
    public void handleUri(String uri)
    {
        // The uriProcessingLock serializes the processing of URIs and prevents
        // races to this function.
        synchronized (uriProcessingLock)
        {
            handleUriSynchronized(uri);
        }
    }

    /**
     * Parses "<scheme>:/type?k=v&k=v". For example, ".../meetingState?InMeeting=true&id=123" gives
     * type meetingState and params {InMeeting:true, id:123}; then it dispatches on the exact type.
     * Values are not URL-decoded here; handlers that need decoding do it themselves.
     */
    private void handleUriSynchronized(String uri)
    {
        if (sFirstUri)
        {
            // The first URI since class load triggers a full settings push before it is handled.
            initializeConfiguration(null);
            sFirstUri = false;
        }

        sLog.info("Handling uri " + SanitiseUtils.sanitise(uri, URL_ID_PARAM_PATTERN));
        // The scheme is used as a regular expression prefix here; it and any run of slashes after
        // the colon are removed, so both "<scheme>:/x" and "<scheme>:///x" give "x".
        String data = uri.replaceFirst("^" + BRAND_DESKTOP_URI_SCHEME + ":/+", "");
        sLog.info("Received URI: " + SanitiseUtils.sanitise(data, URL_ID_PARAM_PATTERN));

        String[] parts = data.split("\\?", 2);
        String type = parts[0];
        Map<String, String> params = Collections.emptyMap();
        if (parts.length == 2) {
            params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Each "&" segment must contain "="; a segment without one, or a repeated key, makes
            // the Guava splitter throw IllegalArgumentException out of this method.
            params.putAll(Splitter.on("&").trimResults().withKeyValueSeparator("=").split(parts[1]));
        }

        // A trailing slash is dropped, so "meetingState/" dispatches the same as "meetingState".
        if (type != null && type.endsWith("/")) {
            type = type.substring(0, type.length()-1);
        }

        // When branding lacks meeting support, only error URIs whose error type does not require
        // branding get past this check.
        if (!brandingAllowsZoom() && uriRequiresZoomBranding(type, params))
        {
            sLog.info("Branding doesn't allow Zoom and this URI requires it");
            return;
        }

        // Any URI other than an error resets the token back-off, so a good exchange ends the
        // increase started by authenticationError.
        if (!ZOOM_AD_URI_ACTION_ERROR.equals(type)) {
            mGetTokenDelay = 0;
        }

        if (ZOOM_AD_URI_ACTION_MEETING_STATE.equals(type)) {
            handleMeetingState(params);
        }
        else if (ZOOM_AD_URI_ACTION_ADD_PARTICIPANTS.equals(type)) {
            handleAddParticipant(params);
        }
        else if (ZOOM_AD_URI_ACTION_CONFERENCE_STATE.equals(type)) {
            handleConferenceState(params);
        }
        else if (ZOOM_AD_URI_ACTION_AUTHENTICATE.equals(type)) {
            handleAuthenticate();
        }
        else if (ZOOM_AD_URI_ACTION_DISPLAY.equals(type)) {
            handleDisplayRequest(params);
        }
        else if (ZOOM_AD_URI_ACTION_ERROR.equals(type)) {
            handleError(params);
        }
        else if (ZOOM_AD_URI_ACTION_EXIT.equals(type)) {
            // Exit URIs from the meeting client are ignored.
            sLog.warn("Ignoring exit URI call from meeting client. Temporary mitigation for SFR547277.");
        }
        else if (ZOOM_AD_URI_ACTION_PAIRING_RETURN.equals(type)) {
            handlePairingReturn(params);
        }
        else if (ZOOM_AD_URI_ACTION_ROOM_CALLOUT_RETURN.equals(type)) {
            handleRoomCallOutReturn(params);
        } else if (ZOOM_AD_URI_ACTION_DIAL_OUT_RETURN.equals(type)) {
            handleDialOutReturn(params);
        }
        else if (ZOOM_AD_URI_ACTION_CHANGE_DEVICE.equals(type)) {
            handleDeviceConfigUpdate(params);
        }
        else if (ZOOM_AD_URI_ACTION_USER_STATE.equals(type)) {
            handleUserStateChange(params);
        }
        else if (ZOOM_AD_URI_ACTION_MEETING_CMD_RETURN.equals(type)) {
            handleMeetingCommandReturn(params);
        }
        else {
            sLog.error("Unknown type received " + uri);
        }
    }

    /**
     * A mute or unmute return ends the rate-limit window early: the pending task is cancelled and
     * run now, which clears the field and sends any request queued in the meantime. On Mac the
     * active meeting is shown again after every command return.
     */
    private void handleMeetingCommandReturn(Map<String, String> params) {
        sLog.debug("Received meeting command return: " + params);

        String action = params.get(ZOOM_AD_URI_PARAM_ACTION);
        if (AD_ZOOM_URI_VALUE_MUTE.equals(action) ||
                AD_ZOOM_URI_VALUE_UNMUTE.equals(action)) {
            // Cancel the mute/unmute TimerTask, and run it immediately
            sLog.debug("Response to mute/unmute request, run the TimerTask now " + muteUnmuteRequestTimerTask);
            synchronized (muteUnmuteRequestLock) {
                if (muteUnmuteRequestTimerTask != null) {
                    muteUnmuteRequestTimerTask.cancel();
                    muteUnmuteRequestTimerTask.run();
                }
            }
        }

        if (OSUtils.isMac())
        {
            displayActiveMeeting();
        }
    }

    /**
     * Indicates whether URI requires Zoom branding.
     *
     * Computes value of URI of type 'error' but most others just require
     * Zoom branding.
     *
     * @param uriType The type of the URI.
     * @param params Parameters of the URI as a map.
     * @return True if Zoom branding is required.
     */
    boolean uriRequiresZoomBranding(String uriType, Map<String, String> params)
    {
        // Non-error types always require branding. Error types use their enum flag, and missing or
        // unknown error types default to required; for example ErrorType=clientError gives false
        // and ErrorType=badRequest gives true.
        boolean requiresZoomBranding = true;

        if (ZOOM_AD_URI_ACTION_ERROR.equals(uriType))
        {
            ZoomClientErrorType error = null;
            String errorType = params.get(ZOOM_AD_URI_PARAM_ERROR_TYPE);

            if (errorType != null)
            {
                error = ZoomClientErrorType.getErrorType(errorType);
            }

            if (error != null)
            {
                requiresZoomBranding = error.requiresZoomBranding;
            }
        }

        sLog.info("Does URI require Zoom in the branding? " + requiresZoomBranding);
        return requiresZoomBranding;
    }

    /**
     * Handles error URIs received from the Zoom app. See handlers in ZoomClientErrorType.
     *
     * @param params Zoom error details.
     */
    private void handleError(Map<String, String> params)
    {
        // Missing or unknown error types are only logged; a known type runs its handle with the
        // action, the reason and this service.
        String action = params.get(ZOOM_AD_URI_PARAM_ERROR_ACTION);
        if (action == null) {
            action = params.get(ZOOM_AD_URI_PARAM_ACTION);
        }

        String reason = params.get(ZOOM_AD_URI_PARAM_ERROR_REASON);
        ZoomClientErrorType error = null;
        String type = params.get(ZOOM_AD_URI_PARAM_ERROR_TYPE);
        if (type == null) {
            sLog.error("No error type");
        }
        else {
            error = ZoomClientErrorType.getErrorType(type);
        }

        if (error == null) {
            sLog.error("Unknown error type: " + type);
        }
        else {
            sLog.error("Error (" + error + ") occurred on Zoom client with action: " + action +
                    " and reason " + reason);
            error.handle(action, reason, this);
        }
    }

    /**
     * Maps the ErrorType parameter to a handler. The constructor flag says whether the URI still
     * needs meeting branding; types with false can be handled when branding is off. Constants
     * without a body use the base handle, which only logs. Matching is by toString, so the H323
     * constant matches the text "323_Not_Enabled".
     */
    private enum ZoomClientErrorType
    {
        Already_In_A_Call(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                // Only join and start get a dialog; any other action is just logged.
                if (!isJoin && !isStart(action))
                {
                    sLog.error("Conference full but bad action: " + action);
                }
                else
                {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_IN_PROG"
                                                  : "plugin.conference.UNABLE_TO_START_IN_PROG");
                }
            }
        },
        clientError(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (isJoin || isStart(action))
                {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_CLIENT"
                                                  : "plugin.conference.UNABLE_TO_START_CLIENT");
                }
                // Asks the client to exit and clears local conference state for every action, not
                // only after join or start.
                cszi.exitMeetingClient();
            }
        },
        serverError(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (isJoin || isStart(action))
                {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_NETWORK"
                                                  : "plugin.conference.UNABLE_TO_START_NETWORK");
                }
            }
        },
        meetingFull(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                boolean isJoin = isJoin(action);
                if (!isJoin && !isStart(action))
                {
                    sLog.error("Conference full but bad action: " + action);
                }
                else
                {
                    cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_FULL"
                                                  : "plugin.conference.UNABLE_TO_START_FULL");
                    // The local conference is cancelled after the dialog, so the app no longer
                    // waits for a meeting that cannot start.
                    cszi.onConferenceCancelled();
                }
            }
        },
        meetingDoesNotExist(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                String errorMessageId = isJoin(action) ? "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT"
                                                       : "plugin.conference.UNABLE_TO_START_NON_EXISTENT";
                handleNoMeeting(cszi, action, errorMessageId);
            }
        },
        joinMeetingError(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action + " and reason " + reason);
                // Reports the reason to analytics, then delegates. Meeting_Full and
                // Meeting_Not_Exist reuse the meetingFull and meetingDoesNotExist handlers, a
                // locked meeting gets its own dialog, and any other reason is treated as a client
                // error with no meeting.
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOIN_FAILED,
                                          new String[]{"err", reason});

                if (LOCKED.equals(reason))
                {
                    cszi.handleErrorDialog("plugin.conference.UNABLE_TO_JOIN_LOCKED");
                }
                else if (FULL.equals(reason))
                {
                    meetingFull.handle(action, reason, cszi);
                }
                else if (MEETING_NOT_EXIST.equals(reason))
                {
                    meetingDoesNotExist.handle(action, reason, cszi);
                }
                else
                {
                    String errorMessageId = isJoin(action) ? "plugin.conference.UNABLE_TO_JOIN_CLIENT"
                                                           : "plugin.conference.UNABLE_TO_START_CLIENT";
                    handleNoMeeting(cszi, action, errorMessageId);
                }
            }
        },
        meetingHasEnded(false) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                String errorMessageId = isJoin(action) ? "plugin.conference.UNABLE_TO_JOIN_ENDED"
                                                       : "plugin.conference.UNABLE_TO_START_ENDED";
                handleNoMeeting(cszi, action, errorMessageId);
            }
        },
        /**
         * Both use the base handler, which only logs; both still require branding.
         */
        requestInvalid(true),
        unknownRequest(true),
        badRequest(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                // Dial-out and dial-out-cancel requests go to dial-out error handling with this
                // constant's name as the error type; other actions fall back to the logging base
                // handler.
                if (!AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action) &&
                    !AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL.equals(action))
                {
                    super.handle(action, reason, cszi);
                }
                else
                {
                    cszi.handleDialOutError(toString(), action, reason);
                }
            }
        },
        /**
         * Handled by the base handler, which only logs.
         */
        No_Meeting_ID(true),
        No_Pair_Code(true),
        Not_In_Meeting(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                // The client reports it is not in a meeting, so local conference state is ended
                // just as when the process disappears.
                sLog.error(this + " handling error with action " + action);
                cszi.onNotInConference();
            }
        },
        authenticationError(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                // Retries what failed. A start is retried with the current conference ID (null if
                // none), a display opens the scheduler, and anything else re-authenticates after a
                // longer back-off.
                if (isStart(action))
                {
                    String confId;
                    synchronized (cszi.mConfLock)
                    {
                        confId = cszi.mConf != null ? cszi.mConf.getConfId() : null;
                    }
                    cszi.startConference(confId, () ->
                            sLog.error("Zoom client which sent authentication error not installed!",
                                       new Exception()));
                }
                else if (isDisplay(action))
                {
                    cszi.showScheduler();
                }
                else
                {
                    // Back off before requesting another token
                    mGetTokenDelay = mGetTokenDelay == 0 ? 1000
                                                         : Math.min(mGetTokenDelay * 2, MAX_GET_TOKEN_DELAY);
                    sLog.info("GetToken back-off delay now " + mGetTokenDelay + "ms");
                    cszi.handleAuthenticate();
                }
            }
        },
        Pairing_Error(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                handleRoomFailed(cszi, "plugin.conference.ROOM_PAIRING_FAILED");
            }
        },
        H323_Not_Enabled(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                sLog.error(this + " handling error with action " + action);
                handleRoomFailed(cszi, "plugin.conference.H323_NOT_ENABLED");
            }

            @Override
            public String toString()
            {
                // The name a Java constant cannot start with a digit, so the client's text is
                // returned here for getErrorType to match.
                return "323_Not_Enabled";
            }
        },
        dialoutError(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                // Passes its own name as the error type; the action and reason go to
                // handleDialOutError unchanged.
                cszi.handleDialOutError(toString(), action, reason);
            }
        },
        DialOut_Error(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                // Puts its own name in place of the reason, so handleDialOutError sees error type
                // "dialoutError" and reason "DialOut_Error". The same pattern applies to the three
                // constants below.
                dialoutError.handle(action, toString(), cszi);
            }
        },
        DialOut_NotInMeeting(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                dialoutError.handle(action, toString(), cszi);
            }
        },
        DialOut_AnotherCallInProgress(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                dialoutError.handle(action, toString(), cszi);
            }
        },
        DialOut_NoCallInProgress(true) {
            @Override
            public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
            {
                dialoutError.handle(action, toString(), cszi);
            }
        };

        /**
         * Read by uriRequiresZoomBranding to decide whether an error URI may be handled when
         * branding is off.
         */
        public final boolean requiresZoomBranding;

        ZoomClientErrorType(boolean requiresZoomBranding)
        {
            this.requiresZoomBranding = requiresZoomBranding;
        }

        /**
         * Linear scan comparing toString with exact case; returns null when nothing matches, e.g.
         * for "ClientError".
         */
        public static ZoomClientErrorType getErrorType(String error)
        {
            for (ZoomClientErrorType type : values())
            {
                if (type.toString().equals(error))
                {
                    return type;
                }
            }
            return null;
        }

        /**
         * Used by constants without a body; it only logs.
         */
        public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
        {
            sLog.error("Unknown request, action: " + action + " reason: " + reason);
        }

        private static boolean isJoin(String action)
        {
            return AD_ZOOM_URI_ACTION_JOIN.equals(action);
        }

        private static boolean isStart(String action)
        {
            return AD_ZOOM_URI_ACTION_START.equals(action);
        }

        private static boolean isDisplay(String action)
        {
            return AD_ZOOM_URI_ACTION_DISPLAY.equals(action);
        }

        /**
         * For a join or start it shows the dialog and cancels the current conference, if any,
         * under mConfLock; other actions only log.
         */
        private static void handleNoMeeting(ConferenceServiceZoomImpl cszi, String action, String errorMessageId)
        {
            if (!isJoin(action) && !isStart(action))
            {
                sLog.error("Unexpected 'no meeting' error for action: " + action);
            }
            else
            {
                cszi.handleErrorDialog(errorMessageId);
                synchronized (cszi.mConfLock)
                {
                    if (cszi.mConf != null)
                    {
                        cszi.mConf.cancel(false);
                    }
                }
            }
        }

        private static void handleRoomFailed(ConferenceServiceZoomImpl cszi, String messageId)
        {
            // Every room failure uses the same title; only the message key differs.
            cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE", messageId);
        }
    }

    /**
     * Applies a device change made in the client to our device configuration, so both sides stay
     * on the same device. The id is URL-decoded as UTF-8 first, and a playback device is also set
     * as the notification device.
     */
    private void handleDeviceConfigUpdate(Map<String, String> params)
    {
        sLog.info("Received Meeting device info: " + params);

        String type = params.get(ZOOM_AD_URI_PARAM_DEVICE_TYPE);
        String id = params.get(ZOOM_AD_URI_PARAM_DEVICE_ID);

        // A blank or missing type or id ends processing before any device is touched.
        if (StringUtils.isNullOrEmpty(type, true) || StringUtils.isNullOrEmpty(id, true))
        {
            sLog.warn("Ignoring device config update with missing id or type");
            return;
        }

        String decodedId = URLDecoder.decode(id, StandardCharsets.UTF_8);

        switch (type)
        {
            case ZOOM_AD_URI_VALUE_AUDIO_PLAYBACK_DEVICE_TYPE:
                sDeviceConfiguration.setSelectedAudioDevice(decodedId, DataFlow.PLAYBACK);
                sDeviceConfiguration.setSelectedAudioDevice(decodedId, DataFlow.NOTIFY);
                break;

            case ZOOM_AD_URI_VALUE_AUDIO_CAPTURE_DEVICE_TYPE:
                sDeviceConfiguration.setSelectedAudioDevice(decodedId, DataFlow.CAPTURE);
                break;

            case ZOOM_AD_URI_VALUE_VIDEO_CAPTURE_DEVICE_TYPE:
                sDeviceConfiguration.setSelectedVideoDevice(decodedId);
                break;

            default:
                sLog.warn("Unrecognised device type: " + type);
                break;
        }
    }

    /**
     * Starts the application's shutdown through the shutdown service.
     */
    private void handleExit()
    {
        sLog.info("Attempting to shutdown.");
        ZoomActivator.getShutdownService().beginShutdown();
    }

    /**
     * Constant names match the result texts sent by the client exactly, because
     * handlePairingReturn uses valueOf. Only an invalid code gets its own dialog; other failures
     * share the generic pairing-failed dialog, and success only logs.
     */
    private enum ZoomClientPairingResult
    {
        pairing_success {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Pairing succeeded");
            }
        },
        pairing_meeting_not_exist {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Pairing failed: Meeting doesn't exist");
                handleFailed(cszi);
            }
        },
        pairing_invalid_pairingcode {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Pairing failed: Invalid pairing code");
                cszi.showErrorDialog("service.gui.conf.TITLE_INVALID_PAIRING_ERROR",
                                     "plugin.conference.ROOM_PAIRING_INVALID_CODE");
            }
        },
        pairing_no_privilege {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Pairing failed: No privilege");
                handleFailed(cszi);
            }
        },
        pairing_failed {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Pairing failed: Unknown reason");
                handleFailed(cszi);
            }
        };

        public void handle(ConferenceServiceZoomImpl cszi)
        {
            sLog.error("Unhandled pairing result");
        }

        private static void handleFailed(ConferenceServiceZoomImpl cszi)
        {
            cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                                 "plugin.conference.ROOM_PAIRING_FAILED");
        }
    }

    /**
     * Missing and unknown results are only logged. valueOf is case-sensitive, so "Pairing_success"
     * counts as unknown.
     */
    private void handlePairingReturn(Map<String, String> params)
    {
        String result = params.get(ZOOM_AD_URI_PARAM_RESULT);

        ZoomClientPairingResult resultValue = null;
        if (result == null)
        {
            sLog.error("Missing result parameter");
        }
        else
        {
            try
            {
                resultValue = ZoomClientPairingResult.valueOf(result);
            }
            catch (IllegalArgumentException e)
            {
                resultValue = null;
            }
            if (resultValue == null)
            {
                sLog.error("Unknown pairing result: " + result);
            }
            else
            {
                sLog.debug("Received pairing result " + resultValue + " from Zoom client");
                resultValue.handle(this);
            }
        }
    }

    /**
     * Status texts from calloutRet URIs; success and ringing only log, while timeout and failure
     * share one error dialog.
     */
    private enum ZoomClientRoomCallOutStatus
    {
        callout_success {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Room call-out succeeded");
            }
        },
        callout_ring {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Room call-out status: ringing");
            }
        },
        callout_timeout {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.error("Room call-out failed: timeout");
                handleFailed(cszi);
            }
        },
        callout_failed {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.error("Room call-out failed: unknown reason");
                handleFailed(cszi);
            }
        };

        public void handle(ConferenceServiceZoomImpl cszi)
        {
            sLog.error("Unhandled room call-out status");
        }

        private static void handleFailed(ConferenceServiceZoomImpl cszi)
        {
            cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                                 "plugin.conference.ROOM_CALLOUT_ERROR");
        }
    }

    /**
     * Both a missing status and an unknown one reach the single error log line below.
     */
    private void handleRoomCallOutReturn(Map<String, String> params)
    {
        String status = params.get(ZOOM_AD_URI_PARAM_STATUS);

        ZoomClientRoomCallOutStatus statusValue = null;
        if (status == null)
        {
            sLog.error("Missing status parameter");
        }
        else
        {
            try
            {
                statusValue = ZoomClientRoomCallOutStatus.valueOf(status);
            }
            catch (IllegalArgumentException e)
            {
                statusValue = null;
            }
        }

        if (statusValue == null)
        {
            sLog.error("Unknown room call-out status: " + status);
        }
        else
        {
            sLog.debug("Received room call-out status " + statusValue + " from Zoom client");
            statusValue.handle(this);
        }
    }

    /**
     * Progress states (calling, ringing, accept, start_cancel) only log; outcome states report a
     * result to the current conference's dial-out or cancel state. Those handlers read cszi.mConf
     * directly, so a conference must exist when a dial-out return arrives.
     */
    private enum ZoomClientPhoneDialOutStatus
    {
        calling {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Dial-out status: calling");
            }
        },
        ringing {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Dial-out status: ringing");
            }
        },
        accept {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Dial-out status: accept");
            }
        },
        busy {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Dial-out attempt failed: participant busy");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.BUSY);
            }
        },
        not_available {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.error("Dial-out attempt failed: participant not available");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.UNAVAILABLE);
            }
        },
        user_hangup {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.error("Dial-out attempt failed: hung up");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.HUNGUP);
            }
        },
        other_fail {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.error("Dial-out attempt failed: other fail");

                // "other_fail" may refer to either a dial-out or a dial-out
                // cancel request, so use the dial-out state to decide what
                // action to take.
                switch (cszi.mConf.getDialOutState())
                {
                    // ATTEMPTING means the failure belongs to a dial-out and CANCELLING means it
                    // belongs to a cancel; in any other state the failure is ignored.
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
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Dial-out attempt succeeded.");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.SUCCESS);
            }
        },
        timeout {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.error("Dial-out attempt failed: timeout");
                cszi.mConf.onDialOutStateChange(Conference.DialOutResult.TIMEOUT);
            }
        },
        start_cancel {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Cancelling dial-out");
            }
        },
        call_canceled_success {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Cancel dial-out succeeded.");
                cszi.mConf.onDialOutCancelStateChange(Conference.DialOutResult.SUCCESS);
            }
        },
        call_canceled_fail {
            @Override
            public void handle(ConferenceServiceZoomImpl cszi)
            {
                sLog.debug("Cancel dial-out failed: unknown reason");
                cszi.mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            }
        };

        public void handle(ConferenceServiceZoomImpl cszi)
        {
            sLog.error("Unhandled phone dial-out status");
        }
    }

    /**
     * Any return, even one with an unknown status, cancels the 60 s timeout first, because the
     * client has answered.
     */
    private void handleDialOutReturn(Map<String, String> params)
    {
        cancelDialOutTimeout();

        String status = params.get(ZOOM_AD_URI_PARAM_STATUS);
        sLog.info("Handling dial-out return, status: " + status);

        ZoomClientPhoneDialOutStatus statusValue = null;
        if (status == null)
        {
            sLog.error("Missing status parameter");
        }
        else
        {
            try
            {
                statusValue = ZoomClientPhoneDialOutStatus.valueOf(status);
            }
            catch (IllegalArgumentException e)
            {
                sLog.error("Unknown phone dial-out status: " + status);
                return;
            }
            sLog.debug("Received phone dial-out status " + statusValue + " from Zoom client");
            statusValue.handle(this);
        }
    }

    /**
     * Acts only while a conference with an ID exists. voipMuted and voipUnmuted caused by our own
     * requests are recognised through the ack tracker and not echoed to the headset; changes the
     * user made are forwarded and mark computer audio as joined. audioNone marks it as not joined.
     */
    private void handleUserStateChange(Map<String, String> params)
    {
        String status = params.get(ZOOM_AD_URI_PARAM_STATUS);
        if (conferenceIsValid(mConf)) {
            if (OSUtils.isMac())
            {
                displayActiveMeeting();
            }
            // status comes from the URI and is switched on directly; other values match the
            // default case and do nothing.
            switch (status) {
                case ZOOM_AD_URI_VALUE_VOIP_MUTED:
                    boolean isAck = ackTrackerManager.isReceivedMessageAnAck(RequestType.MUTE_TRUE);
                    if (!isAck) {
                        ZoomActivator.getHeadsetManager().microphoneMuteChanged(true, mConf.getConfId());
                        sLog.debug("Meeting mute state changed to: true");
                        sLog.debug("Computer audio joined in meeting");
                        updateConferenceAudioJoined(true);
                    } else {
                        sLog.debug("Not forwarding muted event to headset manager as this event was received as a result of a mute request we sent.");
                    }
                    break;
                case ZOOM_AD_URI_VALUE_VOIP_UNMUTED:
                    isAck = ackTrackerManager.isReceivedMessageAnAck(RequestType.MUTE_FALSE);
                    if (!isAck) {
                        ZoomActivator.getHeadsetManager().microphoneMuteChanged(false, mConf.getConfId());
                        sLog.debug("Meeting mute state changed to: false");
                        sLog.debug("Computer audio joined in meeting");
                        updateConferenceAudioJoined(true);

                        // Restore call uplift status
                        CallConference uplifted = mConf.getUpliftedCall();
                        // Unmuting in the meeting means the user is back in it, so other calls are
                        // held again, except the uplifted one, and the hold flag is cleared.
                        putAllOtherCallsOnHold(uplifted);
                        synchronized (mHoldLock) {
                            mConferenceIsOnHold = false;
                        }
                    } else {
                        sLog.debug("Not forwarding unmuted event to headset manager as this event was received as a result of a unmute request we sent.");
                    }
                    break;
                case ZOOM_AD_URI_VALUE_AUDIO_NONE:
                    // Meeting audio is not connected to the computer.
                    updateConferenceAudioJoined(false);
                    break;
                default:
                    break;
            }
        }
        else {
            sLog.debug("User state changed to " + status + " but there was no valid conference. So not performing any actions.");
        }
    }

    /**
     * Cancels the timeout, then maps the action and reason to a result. For example, action
     * dialOut with reason DialOut_AnotherCallInProgress cancels the dial-out in progress and
     * reports UNKNOWN. Combinations not listed throw IllegalArgumentException, which propagates
     * out of handleUri.
     */
    private void handleDialOutError(String errorType, String action, String reason)
    {
        cancelDialOutTimeout();
        sLog.error("Handling dial-out error, ErrorType: " + errorType + " Action: " + action + " Reason: " + reason);

        boolean handled = true;
        if (AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action))
        {
            if (ZOOM_AD_URI_REASON_DIAL_OUT_ERROR.equals(reason))
            {
                mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
            }
            else if (ZOOM_AD_URI_REASON_DIAL_OUT_NOT_IN_MEETING.equals(reason))
            {
                // Ignore this - it appears that we won't be able to do much
                // better here in any case.
            }
            else if (ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS.equals(reason))
            {
                // There was already a dial-out in progress, so cancel it.
                cancelDialOut();

                // Pop up the relevant dial-out error dialog.
                mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
            }
            else if (ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(reason) ||
                     ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(errorType))
            {
                // We have asked Zoom to cancel a dial-out it didn't think it was performing
                mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            }
            else
            {
                handled = false;
            }
        }
        else if (AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL.equals(action))
        {
            if (ZOOM_AD_URI_REASON_DIAL_OUT_ERROR.equals(reason))
            {
                mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            }
            else if (ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(reason))
            {
                mConf.onDialOutCancelStateChange(Conference.DialOutResult.CANCEL_FAILED);
            }
            else
            {
                handled = false;
            }
        }
        else
        {
            handled = false;
        }

        if (!handled)
        {
            throw new IllegalArgumentException("Unrecognized dial-out error, ErrorType: " + errorType +
                    " Action: " + action + " Reason: " + reason);
        }
    }

    /**
     * Cancelling and clearing the field means a second call does nothing, and a cancelled task
     * never reports a timeout.
     */
    private void cancelDialOutTimeout()
    {
        if (mDialOutTimeoutTask != null)
        {
            sLog.debug("Cancelling dial-out timer task");
            mDialOutTimeoutTask.cancel();
            mDialOutTimeoutTask = null;
        }
    }

    /**
     * Sends exit only when the process runs, but always clears local conference state: the headset
     * is told the meeting ended, join options are reset, ringing is stopped and mConf is set to
     * null under mConfLock.
     */
    @Override
    public void exitMeetingClient()
    {
        if (mClientInfo.isRunning())
        {
            sLog.info("Application is running, so asking it to exit");
            makeRequest(AD_ZOOM_URI_ACTION_EXIT);
        }
        synchronized (mConfLock)
        {
            if (mConf != null) {
                sLog.info("Left conference: " + mConf + " as we are exiting the client");
                notifyHeadsetManagerMeetingEnded();
                resetZoomJoinMeetingOptions();
                mConf.setIsRinging(false);
                mConf = null;
            }
        }
    }

    /**
     * Quit the meeting client.
     *
     * @param callback will be called once the client has quit
     * @param clearMeetingData if true the meeting folder will be deleted
     */
    public void quitMeetingClient(
            @CustomAnnotations.Nullable ConferenceService.MeetingClientQuitCallback callback,
            boolean clearMeetingData)
    {
        // When the client runs during a joined meeting, the user confirms first; cancelling
        // reports cancelled=true and clears nothing. Otherwise the client is told to exit and a
        // worker polls every 250 ms, killing it on retry 10 without a meeting or 30 in one. The
        // callback runs on a worker thread after polling, or on the caller's thread when nothing
        // is running or the user cancels.
        sLog.info("Asked to quit the meeting client.  Also asked to clear its data? " + clearMeetingData);

        if (mClientInfo.isRunning())
        {
            boolean cancelShutdown = false;

            boolean inMeeting = isConferenceJoined();

            int numWaitForKills = (inMeeting) ? NUM_CLIENT_KILL_CHECK_RETRIES_IN_A_MEETING :
                                                NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING;

            if (inMeeting)
            {
                sLog.info("Asked to shut down when conference in progress");
                SIPCommConfirmDialog dialog = new SIPCommConfirmDialog(
                        "service.gui.conf.QUIT_DIALOG_TITLE",
                        "service.gui.conf.QUIT_DIALOG_MESSAGE",
                        "service.gui.conf.QUIT_DIALOG_CONFIRM_BUTTON",
                        "service.gui.CANCEL");
                // showDialog returning false, e.g. when the user picks Cancel, cancels the
                // shutdown.
                cancelShutdown = !dialog.showDialog();
                sLog.info("User cancelled shutdown due to conference in progress? " + cancelShutdown);
            }

            if (!cancelShutdown)
            {
                exitMeetingClient();

                String name = "ConferenceServiceZoomImpl.exitMeetingClient";
                sThreadingService.submit(name, new CancellableRunnable()
                {
                    // Kept in the runnable because the same instance is rescheduled for every
                    // poll.
                    private int retries = 0;

                    @Override
                    public void run()
                    {
                        try
                        {
                            // The waiting cursor is switched on at each poll and off when polling
                            // ends or throws.
                            ZoomActivator.getUIService().enableWaitingCursor(true);

                            if (retries <= numWaitForKills &&
                                mClientInfo.isRunning())
                            {
                                sLog.warn("Meeting client still running, attempt " + retries);

                                // The kill is sent on the last allowed retry, and one more poll
                                // then checks the result; with 10, the kill happens on the run
                                // with retries 10 and the run with retries 11 finishes.
                                if (retries == numWaitForKills)
                                {
                                    sLog.warn("Max number of retries - kill the client");

                                    // Kill the Meeting client, and then check again
                                    mClientInfo.killProcess();
                                }

                                retries++;
                                sThreadingService.schedule(name + retries,
                                                           this,
                                                           getKillClientCheckEvery());
                            }
                            else
                            {
                                ZoomActivator.getUIService().enableWaitingCursor(false);

                                if (mClientInfo.isRunning())
                                {
                                    sLog.error("Could not kill meeting client.");
                                }

                                meetingClientQuitComplete(callback, clearMeetingData, false);
                            }
                        }
                        catch (Exception e)
                        {
                            // On an exception polling stops and meetingClientQuitComplete is not
                            // reached, so the callback is not called.
                            sLog.error("Exception caught waiting for meeting client to quit", e);
                            ZoomActivator.getUIService().enableWaitingCursor(false);
                        }
                    }
                });
            }
            else
            {
                sLog.info("User cancelled - not stopping meeting client or clearing meeting data.");
                meetingClientQuitComplete(callback, false, true);
            }
        }
        else
        {
            sLog.info("Meeting client already stopped.  Clearing meeting data? " + clearMeetingData);
            meetingClientQuitComplete(callback, clearMeetingData, false);
        }
    }

    /**
     * Package-visible so tests can shorten the poll interval used by both kill loops.
     */
    @VisibleForTesting
    long getKillClientCheckEvery()
    {
        return KILL_CLIENT_CHECK_EVERY;
    }

    /**
     * Deletes meeting data only when not cancelled and asked to; a null callback is allowed.
     */
    private void meetingClientQuitComplete(
            @CustomAnnotations.Nullable ConferenceService.MeetingClientQuitCallback callback,
            boolean clearMeetingData,
            boolean cancelled)
    {
        sLog.info("onMeetingClientQuitComplete. Cancelled? " + cancelled + " Clearing meeting data? " + clearMeetingData);

        if (!cancelled && clearMeetingData)
        {
            deleteMeetingDirectory();
        }

        if (callback != null)
        {
            callback.onMeetingClientQuitComplete(cancelled);
        }
    }

    /**
     * Acts only with full service enabled. It clears the account flag first, then deletes the
     * folder named after the app under the home directory; a deletion failure is logged and
     * otherwise ignored, leaving the flag cleared.
     */
    private void deleteMeetingDirectory()
    {
        if (isFullServiceEnabled())
        {
            mZoomAccountStatus.setHaveAccount(false);

            sLog.info("Attempting to delete meeting directory");
            String homeDir = sConfigService.global().getScHomeDirLocation();
            File appDataDirectory = new File(homeDir + File.separator + BRAND_APP_NAME);

            try
            {
                FileUtils.deleteDirectory(appDataDirectory);
                sLog.info("Deleted directory:  " +
                        PrivacyUtils.sanitiseFilePath(appDataDirectory.getAbsolutePath()));
            }
            catch (IOException e)
            {
                sLog.error("Failed to delete directory:  " +
                           PrivacyUtils.sanitiseFilePath(appDataDirectory.getAbsolutePath()),
                           e);
            }
        }
        else
        {
            sLog.info("Conference not allowed, not clearing data");
        }
    }

    /**
     * When the client asks to authenticate but class of service forbids meetings, the user is told
     * and the client is shut down; otherwise a fresh token login starts.
     */
    private void handleAuthenticate()
    {
        if (!mZoomAllowedInCoS.get())
        {
            sLog.warn("Ignoring request to authenticate as conference does not allow Zoom");
            handleErrorDialog("plugin.conference.UNABLE_TO_AUTHENTICATE_COS");
            exitMeetingClient();
        }
        else
        {
            loginToConfClient();
        }
    }

    private void handleConferenceState(Map<String, String> params)
    {
        // Atm we only handle the case where waiting for host is true.
        boolean joiningBeforeHost = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_JOIN_BEFORE_HOST));
        // Only JoiningBeforeHost=true does anything; a missing or other value parses to false and
        // the URI is ignored.
        String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);

        if (joiningBeforeHost)
        {
            sLog.info("Told that conference " + Hasher.logHasher(id) + " is waiting for host");
            // An unknown account is looked up first, because a meeting waiting for its host can
            // mean the account is now in use.
            if (!mZoomAccountStatus.haveAccount())
            {
                doesConferenceSubscriberExist(this);
            }
            synchronized (mConfLock)
            {
                if (mConf != null)
                {
                    mConf.onConferenceWaitingForHost();
                }
            }
        }
    }

    /**
     * Receives the token and dn on the token callback's thread, not on the caller's.
     */
    private interface TokenHandler
    {
        void onTokenReceived(String token, String dn);
    }

    /**
     * Does nothing when class of service forbids meetings; otherwise it sends a bare authenticate
     * with a fresh token.
     */
    private void loginToConfClient()
    {
        if (mZoomAllowedInCoS.get())
        {
            getToken((tk, dn) -> {
                // Authenticate without a further action
                makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_AUTHENTICATE, tk, dn);
            });
        }
    }

    /**
     * Asynchronous. With full service on it schedules the portal token request after the current
     * back-off; on success the handler receives the token and a dn read from the provisioning
     * username setting. On a data error, or with full service off, the handler is never called, so
     * the caller's follow-up step does not happen.
     */
    private void getToken(TokenHandler tokenHandler)
    {
        CPTokenGetterCallback callback = new CPTokenGetterCallback()
        {
            @Override
            public void onDataReceived(String token, HashMap<String, Object> tokenObject)
            {
                sLog.info("Token received");
                String dn = sConfigService.global().getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
                tokenHandler.onTokenReceived(token, dn);
            }

            public void onDataError(CPDataError error)
            {
                sLog.error("Data error getting token for authenticate " + error);
            }

            // Asks for a token valid for five minutes (1000 × 60 × 5 ms).
            public int getValidFor()
            {
                return TOKEN_VALID_FOR;
            }

            public CPTokenGetterCallback.Capability getCapability()
            {
                return CPTokenGetterCallback.Capability.AccessionMeetingSSO;
            }
        };

        if (isFullServiceEnabled())
        {
            String name = "ConferenceServiceZoomImpl.getToken";
            CancellableRunnable cr = new CancellableRunnable() {
                @Override
                public void run() {
                    ZoomActivator.getCommPortalService().getToken(callback, null, true, false);
                }
            };
            // The delay is 0 unless authentication errors raised it, so normally the request runs
            // as soon as the threading service picks it up.
            sThreadingService.schedule(name, cr, mGetTokenDelay);
        }
        else
        {
            sLog.error("User without AMeet in CoS attempting to get authentication token.", new Exception());
        }
    }

    /**
     * The client reports participants added from its side. The conference ID is recorded,
     * analytics logged and the parameters passed to the conference, which must exist by then.
     */
    private void handleAddParticipant(Map<String, String> params)
    {
        String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);

        setConfId(id, () -> {
            sLog.error("Unexpected conference client not installed following Add Participant URI callback");
        });

        sendCreateOrAddAnalyticsEvent("Accession Meeting Client", true);

        mConf.handleAddParticipant(params);
    }

    /**
     * The timestamp is updated on every call, so the 3 s window is measured from the most recent
     * inMeeting URI.
     */
    private void inMeetingUriReceived()
    {
        long timeNow = System.currentTimeMillis();
        long timeSinceLastInMeetingUri = (timeNow - lastInMeetingUriMessageTime);

        if (timeSinceLastInMeetingUri < URI_POSSIBLE_OVERLAP_TIME_MS)
        {
            sLog.info("Received 2 inMeeting URIs within " + timeSinceLastInMeetingUri +
                      "ms, < " + URI_POSSIBLE_OVERLAP_TIME_MS + "ms");

            synchronized (mInMeetingCheckLock)
            {
                if (mInMeetingCheck != null)
                {
                    sLog.info("Cancel existing InMeetingCheck runnable");
                    mInMeetingCheck.cancel();
                }

                mInMeetingCheck = new InMeetingCheck();

                sThreadingService.schedule("InMeetingCheck",
                                           mInMeetingCheck,
                                           URI_POSSIBLE_OVERLAP_FIX_DELAY_TIME_MS);
            }
        }

        lastInMeetingUriMessageTime = timeNow;
    }

    /*
     * Handles a meetingState URI from the Meeting client, updating the
     * conference state and waking anyone waiting for the meeting state.
     */
    private void handleMeetingState(Map<String, String> params)
    {
        // Only URIs that carry InMeeting count toward overlap detection.
        if (params.get(ZOOM_AD_URI_PARAM_IN_MEETING) != null)
        {
            inMeetingUriReceived();
        }

        // A missing InMeeting parses to false, so a meetingState URI without it is handled as
        // meeting over.
        boolean inConference = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_IN_MEETING));
        String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
        String roomConnectorValue = params.get(ZOOM_AD_URI_PARAM_ROOM_CONNECTOR);
        String roomConnectorDecoded = null;
        ArrayList<String> roomConnectorIPs = null;

        // The value is URL-decoded once here; a decode failure leaves roomConnectorDecoded null
        // and no IPs are collected.
        if (roomConnectorValue != null)
        {
            try
            {
                roomConnectorDecoded = URLDecoder.decode(roomConnectorValue, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                sLog.error("Failed to decode URL with room connector details: " + roomConnectorValue);
            }
        }

        // Extract the IPs from the room connector details taking care to check
        // that the string is formatted as follows: "<IPAddress> <R|H><H323>
        // or <IPAddress> <R|H><H323>".
        if (roomConnectorDecoded != null)
        {
            roomConnectorIPs = new ArrayList<>();
            // Splits on the first "or" only, so "<ip1> H323 or <ip2> R" gives two parts; the first
            // word of each part is kept if it is an IPv4 address and logged otherwise.
            String[] parts = roomConnectorDecoded.split("or", 2);

            for (String part : parts)
            {
                String extractedIP = part.trim().split(" ", 2)[0];

                if (!StringUtils.isNullOrEmpty(extractedIP))
                {
                    if (NetworkUtils.isIPv4Address(extractedIP))
                    {
                        roomConnectorIPs.add(extractedIP);
                    }
                    else
                    {
                        sLog.error("Malformatted IP address from meetingState URI: " + extractedIP);
                    }
                }
            }
        }

        if (inConference)
        {
            sLog.info("Told that conference " + Hasher.logHasher(id) + " is in progress");
            // Listeners are told before mConf is updated below; notifyConferencesChanged publishes
            // the ID held at that moment.
            notifyConferencesChanged();

            if (!mZoomAccountStatus.haveAccount())
            {
                sLog.info("Don't know if we have a Zoom account yet, check now");
                doesConferenceSubscriberExist(this);
            }

            boolean wasInConf;
            // wasInConf is read before setConfId updates mConf, so it reflects the state before
            // this URI; both steps share one lock hold.
            synchronized (mConfLock)
            {
                wasInConf = (mConf != null) && (mConf.hasConnected());

                setConfId(id, () -> {
                    sLog.error("Unexpected conference client not installed following Conference Progress URI callback");
                });

                mConf.setConferenceState(ExportedConference.ConferenceState.CONNECTED);

                // Ack tracking starts fresh for each meetingState, so a stale pending mute request
                // cannot mask a later user change.
                ackTrackerManager.resetAckTrackers();
                ZoomActivator.getHeadsetManager().outgoingAnswered(mConf.getConfId());
            }

            sLog.info("Already in conference? " + wasInConf);
            // Runs on the first connection only: analytics, device settings, the audio flag from
            // the connect-audio option, onConferenceJoined and room IPs. Later meetingState URIs
            // for the same meeting skip these.
            if (!wasInConf)
            {
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_START);
                sendDeviceSettingsToClient();

                updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());

                // Register the room connector IPs with the conference.
                synchronized (mConfLock)
                {
                    mConf.onConferenceJoined();
                    if (roomConnectorIPs != null)
                    {
                        mConf.updateRoomConnectorIPs(roomConnectorIPs);
                    }
                }
            }

            // Marks the user as in a conference and registers for status changes, which drive hold
            // handling in onStatusChanged.
            setIsInConferenceGlobalStatus(true);
        }
        else
        {
            sLog.info("Told that conference " + Hasher.logHasher(id) + " is over");
            notifyConferencesChanged();
            onNotInConference();
        }

        // Every meetingState URI restarts the poll, with 30 s in a meeting and 10 minutes
        // otherwise.
        long delay = inConference ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;
        scheduleMeetingCheck("CSZI.handleConferenceProgress", delay);

        // Wakes maybeUpgradeClient's waiting task whatever the reported state; the task then reads
        // mConf to decide.
        synchronized (mWaitingForConferenceProgressLock)
        {
            if (mWaitingForConferenceProgress) {
                mWaitingForConferenceProgress = false;
                mWaitingForConferenceProgressLock.notifyAll();
            }
        }
    }

    /**
     * The listener is added when entering a conference and removed when leaving, so hold handling
     * follows status changes only during a meeting.
     */
    private void setIsInConferenceGlobalStatus(boolean inConference)
    {
        GlobalStatusService statusService = ZoomActivator.getGlobalStatusService();
        if (statusService != null)
        {
            statusService.setIsInConference(inConference);
            synchronized (mHoldLock)
            {
                if (inConference)
                {
                    statusService.addStatusChangeListener(this);
                }
                else {
                    statusService.removeStatusChangeListener(this);
                }
            }
        }
        else {
            sLog.warn("Status service null - cannot set isInConference to " + inConference +
                    " or add/remove status change listener");
        }
    }

    /**
     * Ends the local conference if one is joined: the headset is told, join options are reset, the
     * conference is cancelled, and analytics are logged if it was created. The global
     * in-conference status is cleared in every case.
     */
    private void onNotInConference()
    {
        synchronized (mConfLock)
        {
            boolean confIsJoined = isConferenceJoined();
            if (confIsJoined)
            {
                boolean wereInConference = isConferenceCreated();

                notifyHeadsetManagerMeetingEnded();
                resetZoomJoinMeetingOptions();

                mConf.cancel(false);

                if (wereInConference)
                {
                    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_ENDED);
                }
            }
        }

        setIsInConferenceGlobalStatus(false);
    }

    /**
     * Screen chooses our main window or a settings tab; any other or missing screen is only
     * logged.
     */
    private void handleDisplayRequest(Map<String, String> params) {
        String screen = params.get(ZOOM_AD_URI_PARAM_SCREEN);
        if (screen != null) {
            if (ZOOM_AD_URI_VALUE_MAIN.equalsIgnoreCase(screen)) {
                handleMainFrameRequest(params);
            }
            else if (ZOOM_AD_URI_VALUE_SETTINGS.equalsIgnoreCase(screen)) {
                handleSettingsRequest(params);
            }
            else {
                sLog.error("Unknown request for screen " + screen);
            }
        }
        else {
            sLog.error("No screen provided with display request.");
        }
    }

    /**
     * A tray click or an unknown action shows our window; MeetingEnded, LoggedIn and Activate are
     * accepted and ignored.
     */
    private void handleMainFrameRequest(Map<String, String> params) {
        String action = params.get(ZOOM_AD_URI_PARAM_ACTION);
        if (action != null) {
            if (ZOOM_AD_URI_VALUE_TRAY_ICON_CLICKED.equalsIgnoreCase(action)) {
                ZoomActivator.getUIService().setVisible(true);
            }
            else if (ZOOM_AD_URI_VALUE_MEETING_ENDED.equalsIgnoreCase(action) ||
                     ZOOM_AD_URI_VALUE_LOGGED_IN.equalsIgnoreCase(action) ||
                     ZOOM_AD_URI_VALUE_ACTIVATE.equalsIgnoreCase(action)) {
                // Do nothing
            }
            else {
                sLog.error("Unknown request for action: " + params);
                ZoomActivator.getUIService().setVisible(true);
            }
        }
        else {
            sLog.error("No action provided with main display request:" + params);
        }
    }

    /**
     * Maps the Tab value to a resource key and brings that tab of our configuration window to the
     * front, matched by its localized title.
     */
    private void handleSettingsRequest(Map<String, String> params) {
        String tab = params.get(ZOOM_AD_URI_PARAM_TAB);
        if (tab != null) {
            String tabID;
            if (ZOOM_AD_URI_VALUE_GENERAL.equalsIgnoreCase(tab)) {
                tabID = "service.gui.GENERAL";
            }
            else if (ZOOM_AD_URI_VALUE_AUDIO.equalsIgnoreCase(tab)) {
                tabID = "impl.neomedia.configform.AUDIO";
            }
            else if (ZOOM_AD_URI_VALUE_VIDEO.equalsIgnoreCase(tab)) {
                tabID = "impl.neomedia.configform.VIDEO";
            }
            else if (ZOOM_AD_URI_VALUE_CONFERENCE.equalsIgnoreCase(tab)) {
                tabID = "service.gui.conf.CONFERENCES";
            }
            else {
                sLog.error("Unknown request for settings tab: " + params);
                return;
            }
            ConfigurationContainer container = ZoomActivator.getUIService().getConfigurationContainer();
            container.bringToFront(sResources.getI18NString(tabID));
        }
        else {
            sLog.error("No tab provided with settings display request:" + params);
        }
    }

    /**
     * Always sends authenticate first; for any other action the original request follows with the
     * auth parameters appended. For example, display with Screen=scheduled sends
     * authenticate(VanityURL, Encrypted, DirectoryNumber), then display(Screen, VanityURL,
     * Encrypted, DirectoryNumber).
     */
    private boolean makeAuthenticatedRequest(String action, String token, String dn, String ...params)
    {
        String[] authParams = {
                AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL,
                AD_ZOOM_URI_PARAM_ENCRYPTED, token,
                AD_ZOOM_URI_PARAM_DN, dn
        };

        boolean success = makeRequest(AD_ZOOM_URI_ACTION_AUTHENTICATE, authParams);

        // Now authenticated - forward on original request
        if (success && !AD_ZOOM_URI_ACTION_AUTHENTICATE.equals(action))
        {
            sLog.debug("Successfully sent 'authenticate' request. Now send " + action);
            params = ArrayUtils.addAll(params, authParams);
            success = makeRequest(action, params);
        }

        // A successful send sets the account flag when none was known, because the first login
        // creates the account on the server.
        if (success && !mZoomAccountStatus.haveAccount())
        {
            sLog.info("The AMeet client is about to create a Zoom account");
            // If it's the first time logging in, the server will create the account
            mZoomAccountStatus.setHaveAccount(true);
        }

        return success;
    }

    /*
     * Send requests to Zoom client
     */

    private boolean makeRequest(String action, String... params)
    {
        // On Windows the action is prefixed with a slash.
        if (OSUtils.isWindows())
        {
            action = "/" + action;
        }

        // params are key, value pairs: params[0] is a key, params[1] its value, and so on, so an
        // odd count throws ArrayIndexOutOfBoundsException. For example, ("request", "Data",
        // "meetingState") builds "<meeting scheme>://request?Data=meetingState", with "/request"
        // as host on Windows.
        boolean success = false;
        URI uri = null;
        String loggableURI = null;

        try
        {
            URIBuilder builder = new URIBuilder();
            if (!AD_FV_TESTS)
            {
                builder.setScheme(BRAND_ZOOM_URI_SCHEME);
                builder.setHost(action);
            }
            else
            {
                // When testing, the test server stands in for the client, with
                // the action as the path.
                builder.setScheme("http");
                // In test mode the meeting scheme becomes the host name and the action the path,
                // so the test server receives the same action and parameters.
                builder.setHost(BRAND_ZOOM_URI_SCHEME);
                builder.setPort(AD_FV_MEETING_PORT);
                builder.setPath(action.startsWith("/") ? action : "/" + action);
            }

            // The loggable copy starts from the same scheme and host, then receives the same keys
            // with sensitive values hashed.
            URIBuilder loggableBuilder = new URIBuilder(builder.build());

            if (params != null)
            {
                for (int i = 0; i < params.length; i += 2)
                {
                    builder.addParameter(params[i], params[i+1]);
                    loggableBuilder.addParameter(
                            params[i],
                            isSensitiveURIParameter(params[i]) ? Hasher.logHasher(params[i+1]) : params[i+1]);
                }
            }

            uri = builder.build();
            // Undoes the URI encoding of "(hash)", "/" and "\" so the logged URI stays readable
            // before file paths in it are masked.
            loggableURI = PrivacyUtils.sanitiseFilePath(loggableBuilder
                    .build()
                    .toString()
                    .replace("%28hash%29", "(hash)")
                    .replace("%2F", "/")
                    .replace("%5C", "\\"));
            sLog.info("Requesting URI " + loggableURI);

            if (!AD_FV_TESTS)
            {
                // Desktop.browse hands the URI to the operating system's handler for the scheme,
                // which launches or signals the client; it returns without waiting for an answer.
                Desktop.getDesktop().browse(uri);
            }
            else
            {
                try (CloseableHttpClient httpClient = HttpClients.createDefault())
                {
                    httpClient.execute(new HttpGet(uri)).close();
                }
            }
            success = true;
        }
        catch (URISyntaxException e)
        {
            sLog.error("Unable to create uri from " + action, e);
        }
        catch (IOException e)
        {
            // An IOException means the OS could not open the URI. It is taken as the client being
            // absent, so mClientInstalled is cleared, and the next withInstalledClient goes to the
            // installer.
            sLog.info("Unable to browse to " + loggableURI + ", error: " + e.getClass());
            mClientInstalled = false;
        }

        return success;
    }

    /**
     * True when the name contains any listed substring, e.g. "DisplayName" or
     * "videoCaptureDevice"; "recordingsPath" does not match.
     */
    private boolean isSensitiveURIParameter(String string)
    {
        return SENSITIVE_URI_PROPERTIES.stream().anyMatch(string::contains);
    }

    /**
     * On Mac, when our configuration window is visible, it sends a display URI on our own scheme
     * so that window comes back to the front after a settings request. Skipped in test mode.
     */
    private void maybeRegainFocus()
    {
        JDialog configurationFrame = (JDialog) ZoomActivator.getUIService().getConfigurationContainer();

        if (OSUtils.isMac() && configurationFrame.isVisible() && !AD_FV_TESTS)
        {
            // Send ourselves a display URI to bring our window back to the front.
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

    /*
     * Handle being stopped
     */

    @Override
    public void stop()
    {
        // Order: stop notifications, exit the client and clear the conference, stop any installer,
        // cancel both polls, then unregister the class-of-service callback, the device listener
        // and avatar updates. After stop mMeetingClientRunningCheck is null, and
        // scheduleMeetingCheck creates a new one if called again.
        sLog.info("Exit");

        if (OSUtils.isMac()) {
            ZoomMeetingMacOpener.unregisterForNotifications();
        }

        // Always exit the client when we stop.
        exitMeetingClient();
        // If an installation has started then stop it.
        mClientInfo.stopInstaller();

        synchronized (mMeetingClientRunningCheckLock)
        {
            mMeetingClientRunningCheck.cancel();
            mMeetingClientRunningCheck = null;
        }

        synchronized (mInMeetingCheckLock)
        {
            if (mInMeetingCheck != null)
            {
                mInMeetingCheck.cancel();
                mInMeetingCheck = null;
            }
        }

        ClassOfServiceService cosService = ZoomActivator.getCosService();
        if (cosService != null)
        {
            cosService.unregisterCallback(this);
        }

        sDeviceConfiguration.removePropertyChangeListener(this);
        mAvatarUpdater.unregisterForNotifications();
    }

    /*
     * Handle menu button/option events
     */

    public void showScheduledConferences()
    {
        // Chain: make sure the client is installed, get a token, send an authenticated display
        // request; if the send fails, the fallback supplied by withInstalledClient reinstalls.
        sLog.info("Requesting scheduled conferences panel.");

        withInstalledClient((callback) -> {

            getToken((tk, dn) -> {
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULED);
                if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY, tk, dn,
                        AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_SCHEDULED))
                {
                    callback.onConferenceClientNotInstalled();
                }
            });
        });
    }

    /**
     * Same chain as the scheduled view, with the recorded screen and its own analytics event.
     */
    public void showRecordedConferences()
    {
        sLog.info("Requesting recorded conferences panel.");

        withInstalledClient((callback) -> {

            getToken((tk, dn) -> {
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_RECORDED);
                if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY, tk, dn,
                        AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_RECORDED))
                {
                    callback.onConferenceClientNotInstalled();
                }
            });

        });

    }

    /**
     * If the installed callback arrives off the Swing thread, the whole method runs again on it;
     * withInstalledClient is then entered a second time. The dialog offers only the connect-audio
     * and disable-video options.
     */
    public void showJoinConferenceDialog()
    {
        withInstalledClient((callback) -> {
            if (!SwingUtilities.isEventDispatchThread())
            {
                SwingUtilities.invokeLater(this::showJoinConferenceDialog);
                return;
            }

            if (mJoinConferenceDialog != null) {
                mJoinConferenceDialog.dispose();
            }
            sLog.info("Creating new Join Conference dialog.");
            mJoinConferenceDialog = new JoinConferenceDialog(this,
                    List.of(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN, ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN));

            WindowUtils.makeWindowVisible(mJoinConferenceDialog, true);
        });
    }

    /**
     * Same chain as the other display views, opening the scheduler screen.
     */
    public void showScheduler()
    {
        sLog.info("Show scheduler");
        withInstalledClient((callback) -> {
            getToken((tk, dn) -> {
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULER);
                if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY, tk, dn,
                        AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_SCHEDULER))
                {
                    callback.onConferenceClientNotInstalled();
                }
            });
        });
    }

    /**
     * Only on Mac and only during a joined meeting; elsewhere this does nothing.
     */
    public void bringConferenceToForeground()
    {
        if (isConferenceJoined() && OSUtils.isMac())
        {
            sLog.info("Bringing conference client back to the foreground");
            ZoomMeetingMacOpener.applicationDidBecomeActive();
        }
    }

    // Methods related to configuring the Zoom client

    protected void initializeConfiguration()
    {
        // A null callback makes sendSettingsToClient go through withInstalledClient first.
        initializeConfiguration(null);
    }

    /**
     * Sends every option and the recordings path, plus the current devices during a joined
     * meeting. The device listener is removed before being added, so repeated calls leave one
     * registration.
     */
    void initializeConfiguration(ConferenceClientNotInstalledCallback callback)
    {
        List<String> paramsList = getConfigurationParamsList();

        // If there is an ongoing conference, add device settings
        if (isConferenceJoined())
        {
            addDeviceConfigToSettingsList(paramsList);
        }

        sendSettingsToClient(paramsList, callback);

        sDeviceConfiguration.removePropertyChangeListener(this);
        sDeviceConfiguration.addPropertyChangeListener(this);
    }

    /**
     * Builds flat key, value pairs as makeRequest expects, e.g. [<option param>, "true", ...,
     * "recordingsPath", "<saved calls path>/<localized folder>"]. It creates the recordings folder
     * as a side effect, and a mkdirs failure is ignored.
     */
    protected List<String> getConfigurationParamsList()
    {
        List<String> paramsList = new ArrayList<>();

        for (ZoomMeetingOption option: ZoomMeetingOption.values())
        {
            paramsList.add(option.getParam());
            paramsList.add(Boolean.toString(option.getValue()));
        }

        String recordingsPath = sConfigService.user().getString("net.java.dalvinix.communicator.impl.neomedia.SAVED_CALLS_PATH",
                ConfigurationUtils.DEFAULT_SAVED_CALLS_PATH);
        String meetingsDirectory = sResources.getI18NString("service.gui.RECORDED_CONFERENCES");
        File meetingsPath = new File(recordingsPath, meetingsDirectory);
        meetingsPath.mkdirs();

        paramsList.add(AD_ZOOM_URI_PARAM_RECORDINGS_PATH);
        paramsList.add(meetingsPath.getAbsolutePath());

        return paramsList;
    }

    /**
     * Devices only, sent through withInstalledClient because no callback is given.
     */
    private void sendDeviceSettingsToClient()
    {
        List<String> paramsList = new ArrayList<>();
        addDeviceConfigToSettingsList(paramsList);
        sendSettingsToClient(paramsList);
    }

    /**
     * Each DeviceType adds its parameter name and current UID; the UID may be null when no device
     * is selected.
     */
    private void addDeviceConfigToSettingsList(List<String> paramsList)
    {
        for (DeviceType deviceType : DeviceType.values())
        {
            paramsList.add(deviceType.toString());
            paramsList.add(deviceType.getUID());
        }
    }

    private void sendSettingsToClient(List<String> paramsList)
    {
        sendSettingsToClient(paramsList, null);
    }

    /**
     * With no callback it re-enters itself through withInstalledClient to get one, so the request
     * is sent only once the client is believed installed, and a failed send then triggers the
     * install fallback.
     */
    private void sendSettingsToClient(List<String> paramsList,
                                      ConferenceClientNotInstalledCallback callback)
    {
        if (callback == null)
        {
            withInstalledClient(cb -> sendSettingsToClient(paramsList, cb));
        }
        else
        {
            sLog.info("Attempting to update conference service settings with parameters: " +
                    PrivacyUtils.sanitiseFilePath(paramsList.toString()));

            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                    new String[]{"Settings changed",StringUtils.joinEvenIndexedElements(",", paramsList)});

            if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, paramsList.toArray(new String[0])))
            {
                // We thought it was installed - it's not so attempt to install it
                callback.onConferenceClientNotInstalled();
            }
        }
    }

    /**
     * Overrides whether the Zoom client automatically connects audio when
     * joining a meeting.
     *
     * @param overridden - True if we're attempting to override the default
     */
    @Override
    public void overrideAutoConnectAudio(boolean overridden)
    {
        // Three cases: overriding while the option is off sends true; clearing the override sends
        // the stored option value back; overriding while the option is already on sends nothing.
        ZoomMeetingOption option = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;

        if (overridden && !option.getValue())
        {
            sLog.info("Overriding automatic connection of audio");
            makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, option.getParam(), Boolean.toString(true));
        }
        else if (!overridden)
        {
            sLog.info("Clearing override to automatically connect audio");
            makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, option.getParam(), Boolean.toString(option.getValue()));
        }
        else
        {
            sLog.info("Overriding automatic connection of audio, but already configured as connecting automatically");
        }
    }

    /**
     * Values are only stored here; nothing reaches the client until sendPendingConfigChanges runs.
     */
    @Override
    public void setPendingConfigValue(String configParam,
                                      boolean value)
    {
        sLog.info("Saving pending conference service setting: " + configParam + "=" + value);

        synchronized (mPendingConfigChanges)
        {
            mPendingConfigChanges.put(configParam, Boolean.toString(value));
        }
    }

    /**
     * Copies and clears the pending map under its lock, then sends the copy once the client is
     * installed; the map stays cleared even if that send later fails.
     */
    @Override
    public void sendPendingConfigChanges()
    {
        if (mPendingConfigChanges.isEmpty())
        {
            sLog.info("No pending config changes to send.");
            return;
        }

        final ArrayList<String> params = new ArrayList<>();

        synchronized (mPendingConfigChanges)
        {
            for (Map.Entry<String, String> entry: mPendingConfigChanges.entrySet())
            {
                params.add(entry.getKey());
                params.add(entry.getValue());
            }

            sLog.info("Attempting to send pending conference service settings: " + params);
            mPendingConfigChanges.clear();
        }

        withInstalledClient((callback) ->
        {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                    new String[]{"Settings changed",StringUtils.joinEvenIndexedElements(",", params)});

            if (!makeRequest(ConferenceServiceZoomImpl.AD_ZOOM_URI_ACTION_SET_CONFIG,
                    params.toArray(new String[0])))
            {
                // We thought it was installed - it's not so attempt to install it
                callback.onConferenceClientNotInstalled();
            }
        });
    }

    @Override
    public String getVanityUrl()
    {
        return BRAND_VANITY_URL;
    }

    /**
     * Appends the localized recorded-conferences folder to path, creates it and sends its absolute
     * path; without an installed client nothing is created or sent.
     */
    public void setRecordingsDirectory(String path)
    {
        if (isConfAppInstalled())
        {
            String meetingsDirectory = sResources.getI18NString("service.gui.RECORDED_CONFERENCES");
            File meetingsPath = new File(path + File.separator + meetingsDirectory);
            meetingsPath.mkdirs();

            path = meetingsPath.getAbsolutePath();

            sLog.info("Attempting to set recorded conferences directory " + PrivacyUtils.sanitiseFilePath(path));

            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                    new String[]{"Settings changed", AD_ZOOM_URI_PARAM_RECORDINGS_PATH});

            makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, AD_ZOOM_URI_PARAM_RECORDINGS_PATH, path);

            maybeRegainFocus();
        }
        else
        {
            sLog.debug("Conference client not installed: Not attempting to set recorded conference directory.");
        }
    }

    /**
     * Device changes in our own settings: the matching DeviceType updates its cached UID and
     * pushes it only while a conference is started; otherwise the value is just cached.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        boolean sendConfig = isConferenceStarted();

        String name = evt.getPropertyName();

        if ("captureDevice".equals(name))
        {
            DeviceType.AUDIO_CAPTURE.setDevice(this, sendConfig);
        }
        else if ("playbackDevice".equals(name))
        {
            DeviceType.AUDIO_PLAYBACK.setDevice(this, sendConfig);
        }
        else if ("videoDevice".equals(name))
        {
            DeviceType.VIDEO_CAPTURE.setDevice(this, sendConfig);
        }
    }

    /**
     * toString returns the config parameter name, so the enum can be written straight into key,
     * value lists. On Mac audio devices are identified to the client by name and video by UID;
     * elsewhere all use UID.
     */
    private enum DeviceType
    {
        AUDIO_CAPTURE(AD_ZOOM_URI_PARAM_AUDIO_CAPTURE_DEVICE)
        {
            @Override
            protected Device getDevice()
            {
                return sDeviceConfiguration.getAudioCaptureDevice();
            }
        },

        AUDIO_PLAYBACK(AD_ZOOM_URI_PARAM_AUDIO_PLAYBACK_DEVICE)
        {
            @Override
            protected Device getDevice()
            {
                return sDeviceConfiguration.getAudioPlaybackDevice();
            }
        },

        VIDEO_CAPTURE(AD_ZOOM_URI_PARAM_VIDEO_CAPTURE_DEVICE)
        {
            @Override
            protected Device getDevice()
            {
                return sDeviceConfiguration.getVideoCaptureDevice(MediaUseCase.CALL);
            }
        };

        private String mParam;
        /**
         * Cache of the last UID seen. Enum constants are single shared objects, so this value is
         * shared by every service instance.
         */
        protected String mUID;

        private DeviceType(String param)
        {
            mParam = param;
        }

        protected abstract Device getDevice();

        private String getUID()
        {
            Device device = getDevice();
            String uid = null;

            if (device != null)
            {
                // On Mac, non-video devices send their name instead of their UID.
                uid = OSUtils.isMac() && (this != DeviceType.VIDEO_CAPTURE) ? device.getName() : device.getUID();
            }

            return uid;
        }

        @Override
        public String toString()
        {
            return mParam;
        }

        /**
         * Reacts only when the UID changes, so choosing the same microphone again does nothing.
         * mUID starts null, so the first device seen after class load always counts as a change.
         */
        private void setDevice(ConferenceServiceZoomImpl cszi, boolean sendConfig)
        {
            if (cszi.isConfAppInstalled())
            {
                String uid = getUID();

                if (mUID == null || !(mUID.equals(uid)))
                {
                    mUID = uid;

                    if (sendConfig)
                    {
                        sLog.info("Updating Zoom client with  " + this + " for device: " + mUID);
                        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                                new String[]{"Settings changed", mParam});

                        cszi.makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, mParam, mUID);

                        cszi.maybeRegainFocus();
                    }
                    else
                    {
                        sLog.info("Caching updated audio device with  " + this + " for device: " + mUID);
                    }
                }
            }
            else
            {
                sLog.debug("Conference client not installed: Not attempting to set device.");
            }
        }
    }

    /**
     * Keeps track of whether this user has a Zoom account.
     */
    private class ZoomAccountStatus
    {
        /**
         * Starts false on each run; onConferenceSubscriberExists or a successful authenticated
         * request sets it.
         */
        private boolean mHaveZoomAccount = false;

        /**
         * Writes the flag to user config on every call. The avatar updater is told on a change
         * from false to true and on every false; a repeated true only writes the config.
         */
        public void setHaveAccount(boolean haveAccount)
        {
            boolean hadAccount = mHaveZoomAccount;
            mHaveZoomAccount = haveAccount;

            sConfigService.user().setProperty(ZOOM_SUBSCRIBER_EXISTS, haveAccount);

            if (!hadAccount && haveAccount)
            {
                mAvatarUpdater.onSubscriberExists();
            }
            else if (!haveAccount)
            {
                mAvatarUpdater.onSubscriberDoesNotExist();
            }
        }

        public boolean haveAccount()
        {
            return mHaveZoomAccount;
        }
    }

    @Override
    public void displayActiveMeeting()
    {
        // Only during a joined meeting; otherwise it just logs.
        if (isConferenceJoined())
        {
            sLog.debug("Request the conference client to display the active meeting");
            makeRequest(AD_ZOOM_URI_ACTION_DISPLAY, AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_ACTIVE_MEETING);
        }
        else
        {
            sLog.debug("No active meeting to display");
        }
    }

    /**
     * Records the conference first, with a not-installed fallback that ends the headset meeting.
     * Once installed, it sends join with the ID and display name. A failed send rolls back the
     * preparing state and reinstalls through the callback; on success it pushes device settings,
     * marks the state JOINING, restarts the 30 s poll and holds every other call except the
     * uplifted one.
     */
    @Override
    public void joinConference(String conferenceId,
                               String initiator,
                               ChatRoom chatRoom,
                               CallConference upliftedCall)
    {
        sLog.info("joinConference with ID " + Hasher.logHasher(conferenceId)
                + " initiator: " + PrivacyUtils.sanitiseChatAddress(initiator)
                + " chatRoom: " + chatRoom
                + " upliftedCall: " + upliftedCall);
        setConfId(conferenceId, initiator, upliftedCall, chatRoom, () -> {
            sLog.error("Conference client not installed following Join Conference!");
            notifyHeadsetManagerMeetingEnded();
            resetZoomJoinMeetingOptions();
        });

        withInstalledClient((callback) -> {
            mConf.preparingToJoinConference();
            refreshDualMonitorConfig();
            boolean requestSucceeded = makeRequest(
                    AD_ZOOM_URI_ACTION_JOIN,
                    AD_ZOOM_URI_PARAM_ID, conferenceId,
                    AD_ZOOM_URI_PARAM_NAME, getDisplayName());
            sLog.debug("Request succeeded? " + requestSucceeded);

            if (!requestSucceeded)
            {
                sLog.warn("Attempt to join meeting, believing client was installed, but request failed");
                mConf.failedToPrepareToJoinConference();
                notifyHeadsetManagerMeetingEnded();
                resetZoomJoinMeetingOptions();
                callback.onConferenceClientNotInstalled();
            }
            else
            {
                sendDeviceSettingsToClient();

                synchronized (mConfLock) {
                    if (mConf != null) {
                        mConf.setConferenceState(ExportedConference.ConferenceState.JOINING);
                    }
                }
                scheduleMeetingCheck("CSZI.joinConference", IN_MEETING_CHECK_EVERY);
                putAllOtherCallsOnHold(upliftedCall);
            }
        });
    }

    /**
     * Compares each peer's call conference with upliftedCall using equals, so a null upliftedCall
     * puts every active call on hold. A hold failure is logged and the loop goes on.
     */
    private void putAllOtherCallsOnHold(@CustomAnnotations.Nullable CallConference upliftedCall)
    {
        sLog.info("Put all calls on hold except " + upliftedCall);

        List<CallPeer> callPeers = getActiveCallPeers();
        for (CallPeer callPeer : callPeers) {
            Call activeCall = callPeer.getCall();
            if (activeCall != null && !activeCall.getConference().equals(upliftedCall))
            {
                sLog.info("Putting peer on hold " + callPeer);
                ProtocolProviderService provider = activeCall.getProtocolProvider();
                OperationSetBasicTelephony<?> telephony =
                        (OperationSetBasicTelephony<?>) provider.getOperationSet(OperationSetBasicTelephony.class);

                try {
                    telephony.putOnHold(callPeer);
                }
                catch (OperationFailedException e)
                {
                    sLog.info("Unable to hold " + callPeer, e);
                }
            }
        }
    }

    /**
     * Records the conference and marks it started before the token arrives, then sends an
     * authenticated start. A failed send calls the caller's not-installed callback. The poll
     * restarts whether or not the send succeeded.
     */
    @Override
    public void startConference(String conferenceId,
                                ConferenceClientNotInstalledCallback callback)
    {
        sLog.info("startConference with ID " + Hasher.logHasher(conferenceId));
        setConfId(conferenceId, callback);
        mConf.onConferenceStarted();

        // Everything below runs on the token callback's thread, after the possible back-off delay.
        getToken((token, dn) -> {
            sLog.info("Received token from server, starting conference");
            mConf.preparingToJoinConference();
            refreshDualMonitorConfig();
            if (makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_START, token, dn,
                    AD_ZOOM_URI_PARAM_ID, conferenceId,
                    AD_ZOOM_URI_PARAM_NAME, getDisplayName()))
            {
                sendDeviceSettingsToClient();
                synchronized (mConfLock)
                {
                    if (mConf != null) {
                        mConf.setConferenceState(ExportedConference.ConferenceState.STARTING);
                        updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());
                    }
                }
            }
            else
            {
                callback.onConferenceClientNotInstalled();
                mConf.failedToPrepareToJoinConference();
            }
            scheduleMeetingCheck("CSZI.startConference", IN_MEETING_CHECK_EVERY);
        });
    }

    /**
     * Sends the token directly with the pairing request instead of through
     * makeAuthenticatedRequest, so no separate authenticate is sent. mConf must exist when the
     * token arrives.
     */
    @Override
    public void inviteByPairing(String pairingCode)
    {
        getToken((tk, dn) -> {
            sLog.debug("Request the conference client to invite using pairing");
            String confId;
            synchronized (mConfLock)
            {
                confId = mConf.getConfId();
            }
            makeRequest(AD_ZOOM_URI_ACTION_PAIRING,
                    AD_ZOOM_URI_PARAM_PAIRING_CODE, pairingCode,
                    AD_ZOOM_URI_PARAM_ID, confId,
                    AD_ZOOM_URI_PARAM_ENCRYPTED, tk,
                    AD_ZOOM_URI_PARAM_DN, dn);
        });
    }

    /**
     * Room name and E.164 number are sent empty; roomDetails travels as roomIP and the enum
     * constant name as roomType.
     */
    @Override
    public void inviteRoomCallOut(String roomDetails, RoomSystemType roomType)
    {
        sLog.debug("Request to invite room by callout");
        makeRequest(AD_ZOOM_URI_ACTION_ROOM_CALLOUT,
                    AD_ZOOM_URI_PARAM_ROOM_NAME, "",
                    AD_ZOOM_URI_PARAM_ROOM_IP, roomDetails,
                    AD_ZOOM_URI_PARAM_E164, "",
                    AD_ZOOM_URI_PARAM_ROOM_TYPE, roomType.name());
    }

    /**
     * Reformats the number to E.164 first. A 60 s timer then waits for any dial-out return; if
     * none arrives, the dial-out is cancelled and a timeout outcome is reported as if the client
     * had sent it.
     */
    @Override
    public void inviteDialOut(String number, String displayName)
    {
        sLog.debug("Request to invite participant by dial-out");
        number = phoneNumberUtils.formatNumberToE164(number);
        makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT,
                    AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION, AD_ZOOM_URI_VALUE_CALL,
                    AD_ZOOM_URI_PARAM_NUMBER, number,
                    AD_ZOOM_URI_PARAM_USERNAME, displayName);
        mDialOutTimeoutTask = new TimerTask() {
            @Override
            public void run()
            {
                sLog.error("Zoom client didn't respond to dial-out request.");
                cancelDialOut();
                ZoomClientPhoneDialOutStatus.timeout.handle(ConferenceServiceZoomImpl.this);
            }
        };
        mTimer.schedule(mDialOutTimeoutTask, DIAL_OUT_TIMEOUT);
    }

    /**
     * Sent as a dialOut action with action=cancel, not as the dialOutCancel action.
     */
    @Override
    public void cancelDialOut()
    {
        sLog.debug("Request to cancel dial-out attempt");
        makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT, AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION, AD_ZOOM_URI_VALUE_CANCEL);
    }

    /**
     * @return the user's display name, or null (the client then names the user itself) while no
     * global display details service is registered
     */
    private static String getDisplayName()
    {
        GlobalDisplayDetailsService displayDetails = ZoomActivator.getGlobalDisplayDetailsService();
        return (displayDetails == null) ? null : displayDetails.getGlobalDisplayName();
    }

    /**
     * Called on global status changes while in a meeting. Going on the phone while not on hold
     * leaves computer audio if it is joined and sets the hold flag. Coming off the phone while on
     * hold rejoins audio only if it was joined before the hold. Other combinations do nothing, so
     * repeated notifications do not toggle audio twice.
     */
    @Override
    public void onStatusChanged()
    {
        synchronized (mHoldLock)
        {
            GlobalStatusService statusService = ZoomActivator.getGlobalStatusService();

            // Not currently on hold, but leaving Zoom audio due to making call.
            if (statusService.isLocallyOnThePhone() && !mConferenceIsOnHold)
            {
                sLog.info("On the phone, put meeting on hold");
                // Remember whether computer audio was joined in the meeting.
                mConferenceAudioJoinedBeforeHold = mConferenceAudioJoined;

                if (mConferenceAudioJoined)
                {
                    makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD, AD_ZOOM_URI_PARAM_ACTION, AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO);
                    updateConferenceAudioJoined(false);
                }
                mConferenceIsOnHold = true;
            }
            // On hold due to being on the phone, but off the phone now.
            else if (!statusService.isLocallyOnThePhone() && mConferenceIsOnHold)
            {
                sLog.info("Off the phone, take meeting off hold");

                if (mConferenceAudioJoinedBeforeHold)
                {
                    makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD, AD_ZOOM_URI_PARAM_ACTION, AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO);
                    updateConferenceAudioJoined(true);
                }
                mConferenceIsOnHold = false;
            }
        }
    }

    /**
     * The headset is told and options reset before mConf is dropped, because
     * notifyHeadsetManagerMeetingEnded needs the conference ID. The hold flag is also cleared, so
     * a new meeting starts off hold.
     */
    @Override
    public void onConferenceCancelled()
    {
        notifyHeadsetManagerMeetingEnded();
        resetZoomJoinMeetingOptions();

        synchronized (mConfLock)
        {
            sLog.info("Conference cancelled " + mConf);

            if (mConf != null) {
                mConf.setIsRinging(false);
                mConf = null;
            }
        }
        synchronized (mHoldLock) {
            mConferenceIsOnHold = false;
        }
    }

    /**
     * Returns the removed dialog, or null when none was stored for the ID.
     */
    private ReceivedConferenceDialogCreator removeReceivedConfDialog(String conferenceId)
    {
        ReceivedConferenceDialogCreator receivedConfDialog;

        synchronized (mReceivedConfDialogs)
        {
            sLog.info("Removing received conf dialog for " + Hasher.logHasher(conferenceId));
            receivedConfDialog = mReceivedConfDialogs.remove(conferenceId);
        }

        return receivedConfDialog;
    }

    /**
     * Order: remove the dialog, tell the headset, set the audio flag from the option, send Accept
     * over the channel the invite used, mark any uplifted call, log analytics, then join. The
     * Accept is sent before joining, so the peer hears of it even if the join fails.
     */
    @Override
    public void acceptConferenceInvite(String conferenceId,
                                       String from,
                                       ChatRoom chatRoom,
                                       CallConference call,
                                       String answeredWithAnalyticParam)
    {
        sLog.info("Accepting invite to " + Hasher.logHasher(conferenceId) + " from "
                + PrivacyUtils.sanitiseChatAddress(from) + " chat room " + chatRoom);
        removeReceivedConfDialog(conferenceId);

        ZoomActivator.getHeadsetManager().incomingAnswered(conferenceId);

        updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());

        JSONObject msgJson = createSpecialMessageJson(conferenceId, ConferenceServiceZoomImpl.ACTION_ACCEPT, false, from);

        if (chatRoom == null)
        {
            sendHiddenMessage(from, msgJson);
        }
        else
        {
            sendHiddenMessage(chatRoom, msgJson);
        }

        if (call != null) {
            sLog.debug("Setting call state to uplifting for CallConference:" + call.hashCode());
            call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
        }

        List<AnalyticsParameter> parameters = new ArrayList<>();
        parameters.add(new AnalyticsParameterSimple("From", "Invite"));
        if (answeredWithAnalyticParam != null) {
            parameters.add(
                    new AnalyticsParameterSimple("Answered with", answeredWithAnalyticParam)
            );
        }
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED, parameters);

        joinConference(conferenceId, from, chatRoom, call);
    }

    /**
     * Sends Reject with Timeout saying whether the invite timed out, restores any uplifted call to
     * DEFAULT, and logs analytics; no conference is created or changed.
     */
    @Override
    public void rejectConferenceInvite(String conferenceId,
                                       String from,
                                       ChatRoom chatRoom,
                                       CallConference upliftedCall,
                                       boolean isTimeout,
                                       String answeredWithAnalyticParam)
    {
        sLog.info("Rejecting invite to " + Hasher.logHasher(conferenceId) + " from "
                + PrivacyUtils.sanitiseChatAddress(from) + " chat room " + chatRoom
                + " isTimeout " + isTimeout);
        removeReceivedConfDialog(conferenceId);
        ZoomActivator.getHeadsetManager().ended(conferenceId);

        JSONObject msgJson = createSpecialMessageJson(conferenceId, ConferenceServiceZoomImpl.ACTION_REJECT, false, from);

        msgJson.put(JSON_PARAM_TIMEOUT, isTimeout);

        if (chatRoom == null)
        {
            sendHiddenMessage(from, msgJson);
        }
        else
        {
            sendHiddenMessage(chatRoom, msgJson);
        }

        if (upliftedCall != null) {
            sLog.debug("Setting call state to default for CallConference:" + upliftedCall.hashCode());
            upliftedCall.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
        }

        List<AnalyticsParameter> parameters = new ArrayList<>();
        if (answeredWithAnalyticParam != null) {
            parameters.add(
                    new AnalyticsParameterSimple("Answered with", answeredWithAnalyticParam)
            );
        }
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED, parameters);
    }

    /**
     * For example, ID "123" gives "<vanity URL>/j/123". Returns null without a conference or ID,
     * and the logged URL has the ID hashed.
     */
    @Override
    public String getJoinConferenceUrl()
    {
        String confUrl = null;

        if (mConf != null && mConf.getConfId() != null)
        {
            confUrl = createJoinConfUrl(mConf.getConfId());
            sLog.debug("Returning conference URL: " + confUrl.replaceAll(mConf.getConfId(),
                    Hasher.logHasher(mConf.getConfId())));
        }
        else
        {
            sLog.debug("Returning conference URL: null");
        }

        return confUrl;
    }

    /**
     * Built from the vanity URL and the ID alone; no other parameters are added.
     */
    private String createJoinConfUrl(String confId )
    {
        return BRAND_VANITY_URL + "/j/" + confId;
    }

    /**
     * Each call returns a new panel bound to this service.
     */
    public ConfigurationPanel createConfigPanel()
    {
        return new ZoomConfigPanel(this);
    }

    /**
     * The opener gets a key, then opens the settings page at this path on the account site.
     */
    public void showAdvancedSettings()
    {
        mWebpageOpener.getZPKAndOpenPage(ZOOM_SETTINGS_PATH);
    }

    /**
     * Same flow as advanced settings, with the webinar list path.
     */
    public void showWebinarManagement()
    {
        mWebpageOpener.getZPKAndOpenPage(WEBINAR_MANAGEMENT_PATH);
    }

    /**
     * Returns the single listener created with this service.
     */
    public HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener()
    {
        return this.headsetManagerListener;
    }

    /**
     * Headset mute is forwarded only when the client is installed and computer audio is joined,
     * and only through the rate limiter. A mismatching or absent conference ID is logged after
     * that, and does not block the request.
     */
    void setConferenceMute(boolean mute, String conferenceID)
    {
        if (isConfAppInstalled())
        {
            // Only sync mute status with the Headset if our audio is connected.
            if (mConferenceAudioJoined)
            {
                sendRateLimitedMuteUnmuteRequest(mute);
            }
            else
            {
                sLog.debug("Not pushing headset mute state to Accession Meeting " +
                        "as audio is not joined");
            }

            String currentConfId = mConf == null ? null : mConf.getConfId();
            if (!conferenceIsValid(mConf) || !conferenceID.equals(currentConfId))
            {
                sLog.warn("Request to set meeting mute state with mismatching IDs. " +
                        "Input ID: " + Hasher.logHasher(conferenceID) +
                        " and current ID: " + Hasher.logHasher(currentConfId) +
                        " should match");
            }
        }
        else
        {
            sLog.debug("Not pushing headset mute state to Accession Meeting " +
                    "as Meeting is not installed");
        }
    }

    /**
     * At most one request per 2 s window: the first goes out at once and opens a window, and later
     * ones during the window only overwrite the pending type, so the latest is sent when it
     * closes. For example, mute at 0 s, unmute at 0.5 s and mute at 1 s send mute at 0 s and mute
     * again at 2 s.
     */
    private void sendRateLimitedMuteUnmuteRequest(boolean mute)
    {
        synchronized (muteUnmuteRequestLock)
        {
            //if there's a timer already scheduled, do not send a request to Zoom, but modify any future behavior of the request to be run once
            //the already scheduled timer task run time is reached
            if (muteUnmuteRequestTimerTask != null)
            {
                // Update the UnmuteRequestTimerTask to reflect the most recent request
                muteUnmuteRequestTimerTask.requestType = mute ? RequestType.MUTE_TRUE
                                                              : RequestType.MUTE_FALSE;
            }
            else
            {
                // else there is no timer, so send an immediate request to Zoom and schedule a timer
                sendMuteUnmuteRequest(mute);
                muteUnmuteRequestTimerTask = new MuteUnmuteRequestTimerTask();
                mTimer.schedule(muteUnmuteRequestTimerTask, MUTE_UNMUTE_RATE_LIMIT_MS);
            }
        }
    }

    /**
     * The ack tracker is told of the request right after it is sent, so the next matching
     * userState URI is treated as our own.
     */
    private void sendMuteUnmuteRequest(boolean mute)
    {
        makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD, AD_ZOOM_URI_PARAM_ACTION,
                (mute ? AD_ZOOM_URI_VALUE_MUTE : AD_ZOOM_URI_VALUE_UNMUTE));
        ackTrackerManager.requestSent(mute ? ConferenceServiceZoomImpl.RequestType.MUTE_TRUE :
                ConferenceServiceZoomImpl.RequestType.MUTE_FALSE);
        sLog.debug("Setting conference mute state to: " + mute);
    }

    /**
     * Only for the current conference ID; other IDs, or no conference, are ignored.
     */
    public void endMeeting(String conferenceID)
    {
        if (conferenceIsValid(mConf) && mConf.getConfId().equals(conferenceID))
        {
            sLog.debug("Ending/leaving the meeting");
            makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD, AD_ZOOM_URI_PARAM_ACTION, AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION);
        }
    }

    /**
     * Does nothing without a conference ID, so it can be called from cleanup paths that may run
     * more than once.
     */
    private void notifyHeadsetManagerMeetingEnded()
    {
        if (conferenceIsValid(mConf))
        {
            ZoomActivator.getHeadsetManager().ended(mConf.getConfId());
        }
    }

    /**
     * Re-applies each join option's stored value through setValue, then schedules
     * sendPendingConfigChanges 1.5 s later to push whatever is pending to the client.
     */
    private void resetZoomJoinMeetingOptions()
    {
        sLog.debug("Resetting Zoom join meeting options");

        ZoomMeetingOption connectAudio = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;
        connectAudio.setValue(ConferenceServiceZoomImpl.this, connectAudio.getValue());
        ZoomMeetingOption disableVideo = ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN;
        disableVideo.setValue(ConferenceServiceZoomImpl.this, disableVideo.getValue());
        CancellableRunnable cr = new CancellableRunnable() {
            @Override
            public void run() {
                sendPendingConfigChanges();
            }
        };
        sThreadingService.schedule("ConferenceServiceZoomImpl.sendPendingConfigChanges", cr, 1500);
    }

    /**
     * Re-applies the dual-monitor option and sends pending changes now, before join or start, so
     * the client has the current value.
     */
    private void refreshDualMonitorConfig()
    {
        boolean dualMonitorsEnabled = ZoomMeetingOption.DUAL_MONITOR_STREAMING.getValue();
        ZoomMeetingOption.DUAL_MONITOR_STREAMING.setValue(this, dualMonitorsEnabled);
        sLog.debug("Refreshing dual monitor config.  Enabled? " + dualMonitorsEnabled);
        sendPendingConfigChanges();
    }

    /**
     * True only for a conference that has an ID; several headset and mute paths check this before
     * using the ID.
     */
    private static boolean conferenceIsValid(Conference conference)
    {
        return conference != null && conference.getConfId() != null;
    }

    /**
     * Records whether computer audio is joined and mirrors it to the headset as the conference's
     * active state; without a conference ID only the field changes.
     */
    @VisibleForTesting
    protected void updateConferenceAudioJoined(boolean joined)
    {
        mConferenceAudioJoined = joined;
        if (conferenceIsValid(mConf)) {
            ZoomActivator.getHeadsetManager().setActive(
                    mConf.getConfId(),
                    joined
            );
        }

    }

    /*
     * Timer task to limit the rate at which we send mute/unmute requests to the Zoom client
     */

    private class MuteUnmuteRequestTimerTask extends TimerTask
    {
        // Tracks whether a mute or unmute request is being represented by the timer, updated atomically.
        volatile RequestType requestType = null;

        /**
         * Runs when the window closes, or early from handleMeetingCommandReturn. Clearing the
         * field first makes the nested call send at once and open a new window; with no queued
         * request, nothing is sent and the window simply ends.
         */
        @Override
        public void run()
        {
            // Clear the pending task, then send any request made while it was pending.
            synchronized (muteUnmuteRequestLock)
            {
                muteUnmuteRequestTimerTask = null;

                //if there was a request whilst this timer was pending, send it now
                if (requestType != null)
                {
                    sendRateLimitedMuteUnmuteRequest(requestType == RequestType.MUTE_TRUE);
                }
            }
        }
    }

    /**
     * Forwards headset events to this conference service.
     */
    private static class ConferenceHeadsetManagerListener implements HeadsetManagerService.HeadsetManagerListener
    {
        /**
         * The service that receives every headset event.
         */
        private ConferenceServiceZoomImpl conferenceService;

        private ConferenceHeadsetManagerListener(ConferenceServiceZoomImpl conferenceService)
        {
            this.conferenceService = conferenceService;
        }

        /**
         * Forwards headset mute to the meeting through the rate limiter.
         */
        @Override
        public void muteStateChanged(boolean mute, String conferenceID)
        {
            conferenceService.setConferenceMute(mute, conferenceID);
        }

        /**
         * Asks the client to leave the meeting when the ID matches the current conference.
         */
        @Override
        public void hangUp(String conferenceID)
        {
            conferenceService.endMeeting(conferenceID);
        }

        /**
         * Looks up the pending invite dialog by ID, presses OK on it with "Headset" as the source,
         * then disposes it. With no dialog for the ID, nothing happens.
         */
        @Override
        public void answer(String conferenceID)
        {
            sLog.debug("Trying to answer conference " + Hasher.logHasher(conferenceID));
            ReceivedConferenceDialogCreator dialog = null;
            synchronized (mReceivedConfDialogs)
            {
                dialog = mReceivedConfDialogs.get(conferenceID);
            }

            if (dialog != null)
            {
                sLog.debug("Answering conference " + Hasher.logHasher(conferenceID));
                dialog.okButtonPressed("Headset");
                dialog.dispose();
            }
            else
            {
                sLog.debug("Not answering meeting as no incoming meeting with ID " +
                        Hasher.logHasher(conferenceID));
            }
        }

        /**
         * Same lookup as answer, pressing Cancel with "Headset" as the source, which leads to a
         * Reject for the sender.
         */
        @Override
        public void rejectIncoming(String conferenceID)
        {
            sLog.debug("Trying to reject conference " + Hasher.logHasher(conferenceID));
            ReceivedConferenceDialogCreator dialog = null;
            synchronized (mReceivedConfDialogs)
            {
                dialog = mReceivedConfDialogs.get(conferenceID);
            }

            if (dialog != null)
            {
                sLog.debug("Rejecting conference " + Hasher.logHasher(conferenceID));
                dialog.cancelButtonPressed("Headset");
                dialog.dispose();
            }
            else
            {
                sLog.debug("Not rejecting meeting as no incoming meeting with ID " +
                        Hasher.logHasher(conferenceID));
            }
        }

        /**
         * Has no effect for this service.
         */
        public void cancelOutgoing(String conferenceID)
        {
        }
    }

    /**
     * Null before start runs.
     */
    public BundleContext getBundleContext()
    {
        return mBundleContext;
    }

    /**
     * Publishes the current conference ID (an empty string when there is none) before notifying
     * listeners, so listeners read the new value.
     */
    private void notifyConferencesChanged()
    {
        sLog.entry();

        sLog.info("Conference ID has changed, notifying listeners");
        setCurrentConferenceId(getConfId());

        for (ConferenceService.ConferencesChangedListener listener : mListeners)
        {
            listener.onConferencesChanged();
        }

        sLog.exit();
    }

    /**
     * Returns an empty string, not null, when there is no conference.
     */
    public String getConfId()
    {
        return mConf != null ? mConf.getConfId() : "";
    }

    /**
     * Listeners are notified by notifyConferencesChanged whenever a meetingState URI arrives.
     */
    public void addConferencesChangedListener(ConferenceService.ConferencesChangedListener listener)
    {
        sLog.entry();

        mListeners.add(listener);

        sLog.exit();
    }

    public void removeConferencesChangedListener(ConferenceService.ConferencesChangedListener listener)
    {
        sLog.entry();

        mListeners.remove(listener);

        sLog.exit();
    }

    public void addConferenceRingingStateListener(ConferenceService.ConferenceRingingStateListener listener)
    {
        sLog.entry();

        mRingingListeners.add(listener);

        sLog.exit();
    }

    public void removeConferenceRingingStateListener(ConferenceService.ConferenceRingingStateListener listener)
    {
        sLog.entry();

        mRingingListeners.remove(listener);

        sLog.exit();
    }

    public void addConferenceFailureListener(ConferenceService.ConferenceFailureListener listener)
    {
        sLog.entry();

        mFailureListeners.add(listener);

        sLog.exit();
    }

    public void removeConferenceFailureListener(ConferenceService.ConferenceFailureListener listener)
    {
        sLog.entry();

        mFailureListeners.remove(listener);

        sLog.exit();
    }
}
