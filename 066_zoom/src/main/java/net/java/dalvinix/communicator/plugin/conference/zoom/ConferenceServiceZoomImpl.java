/*
 * Connects the desktop app to an external meeting client. Requests to the client are built as
 * custom-scheme URIs and opened through java.awt.Desktop. The client answers with URIs that
 * handleUri parses and dispatches by their path. Meeting invitations between users travel as
 * hidden JSON chat messages, and every non-ack message is answered with an ack. These messages
 * update the shared Conference mConf, guarded by mConfLock, and a static map of incoming invite
 * dialogs. At start the code waits for the ArgDelegationPeer service, then upgrades the client
 * unless it reports being in a meeting, and pushes settings to it. Portal callbacks supply
 * conference IDs, class-of-service permission and short-lived tokens, and scheduled checks keep
 * polling whether the client is running and in a meeting.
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
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ReceivedConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.impls.AbstractConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.impls.ExportedConference;
import net.java.dalvinix.communicator.plugin.conference.impls.JoinConferenceDialog;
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
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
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
import org.apache.http.client.utils.URIBuilder;
import org.jitsi.impl.neomedia.device.DataFlow;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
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
 * Acts as the conference service and also as the callback for class of service, global status,
 * device property changes, subscriber lookups and OSGi service events, so several threads reach
 * it. start must run first, because it stores mBundleContext and kicks off the class-of-service
 * request that decides whether full meeting features are enabled. stop cancels the scheduled
 * checks and unregisters the callbacks that start registered.
 */
public class ConferenceServiceZoomImpl extends AbstractConferenceServiceImpl
    implements UriHandler,
               CPCosGetterCallback,
               GlobalStatusService.GlobalStatusChangeListener,
               PropertyChangeListener,
               AbstractConferenceServiceImpl.ConferenceSubscriberExistsCallback,
               ServiceListener
{
  /**
   * Set by start and used to watch for ArgDelegationPeer registration; getBundleContext returns
   * it, so it is null until start has run.
   */
  private BundleContext mBundleContext = null;

  private static final Logger sLog =
      Logger.getLogger(ConferenceServiceZoomImpl.class);

  static
  {
    sLog.info("Loaded " + ConferenceServiceZoomImpl.class.getName());
  }

  /**
   * These services are fetched from ZoomActivator when the class is loaded, so the activator must
   * already hold them before this class is first touched; sDeviceConfiguration is taken from the
   * media service at the same moment.
   */
  private static final AnalyticsService sAnalyticsService =
      ZoomActivator.getAnalyticsService();
  private static final ConfigurationService sConfigService =
      ZoomActivator.getConfigService();
  private static final ThreadingService sThreadingService =
      ZoomActivator.getThreadingService();
  private static final ResourceManagementService sResources =
      ZoomActivator.getResources();
  private static final DeviceConfiguration sDeviceConfiguration =
      ZoomActivator.getMediaService().getDeviceConfiguration();

  /**
   * Branding values are read once at class load. A null value means the branding lacks that item,
   * and brandingAllowsZoom needs six of them (the two schemes, app name, vanity URL and both
   * installer versions) to be non-null.
   */
  static final String BRAND_ZOOM_URI_SCHEME = ConfigurationUtils.getMeetingUriScheme();
  static final String BRAND_DESKTOP_URI_SCHEME = ConfigurationUtils.getDesktopUriScheme();
  static final String BRAND_VANITY_URL = ConfigurationUtils.getVanityUrl();
  /**
   * Path appended by getOutlookPluginUrl to the vanity URL; it is null when the global
   * configuration has no such property.
   */
  private static final String BRAND_OUTLOOK_PLUGIN_PATH =
      sConfigService.global().getString("plugin.conference.accessionmeeting.OUTLOOK_PLUGIN_PATH");
  private static final PhoneNumberUtilsService phoneNumberUtils = ZoomActivator.getPhoneNumberUtilsService();

  /**
   * Joins the two branding strings with no separator added, so a vanity URL "V" and a path "/p"
   * give "V/p"; it returns null if either part is missing.
   */
  public static String getOutlookPluginUrl()
  {
    if (BRAND_VANITY_URL != null && BRAND_OUTLOOK_PLUGIN_PATH != null)
    {
      return BRAND_VANITY_URL + BRAND_OUTLOOK_PLUGIN_PATH;
    }

    return null;
  }

  /**
   * User-configuration keys checked in handleInviteActionNonAck. Incoming invites are shown only
   * when the EULA flag is true (default false), the password-expired and force-update flags are
   * false (default false), and the max-UC flag is true (default true).
   */
  private static final String LATEST_EULA_ACCEPTED= "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
  private static final String FORCE_UPDATE = "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";
  private static final String PASSWORD_EXPIRED = "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";
  private static final String COS_ALLOWS_MAX_UC  = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";

  static final String BRAND_APP_NAME = ConfigurationUtils.getApplicationName();
  static final String BRAND_MEETING_WINDOWS_VERSION = ConfigurationUtils.getWindowsInstallerVersion();
  static final String BRAND_MEETING_WINDOWS_INNER_INSTALLER_NAME = ConfigurationUtils.getWindowsInnerInstallerName();
  static final String BRAND_MEETING_WINDOWS_EXE_NAME = ConfigurationUtils.getWindowsExeName();
  static final String BRAND_MEETING_MAC_VERSION = ConfigurationUtils.getMacInstallerVersion();

  /**
   * User property written by ZoomAccountStatus.setHaveAccount every time the account flag is set,
   * holding the latest true or false value.
   */
  public static final String ZOOM_SUBSCRIBER_EXISTS = "net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS";

  /**
   * Parameter names whose values are replaced by a hash in logged request URIs.
   * isSensitiveURIParameter uses a case-sensitive substring test, so "videoCaptureDevice" also
   * counts as sensitive because it contains "id".
   */
  private static final Set<String> SENSITIVE_URI_PROPERTIES = Set.of("id",
                                                                     "DisplayName",
                                                                     "DirectoryNumber",
                                                                     "number",
                                                                     "username",
                                                                     "Encrypted");

  /**
   * Sent as "Version" in every hidden message. A receiver parses it as an integer in
   * processSpecialMessage and, for a value of 1 or more, expects a separate Joined message after
   * Accept.
   */
  private static final String API_VERSION = "2";
  /**
   * Values of the "Action" field in hidden JSON messages. Each received message whose Ack is false
   * is answered with a copy carrying the same Action and ID with Ack set to true.
   */
  private static final String ACTION_REJECT = "Reject";
  private static final String ACTION_ACCEPT = "Accept";
  private static final String ACTION_JOINED = "Joined";
  private static final String ACTION_HOST_JOINED = "HostJoined";
  private static final String ACTION_INVITE = "Invite";
  private static final String ACTION_CANCEL = "Cancel";
  /**
   * Keys of the hidden JSON message. The shape is
   * {"Action","Ack","To","From","Version","Payload":{"ID"}}, plus the optional AutoAccept,
   * CallUplift and Timeout flags.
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

  /**
   * Path types of URIs received from the meeting client. handleUriSynchronized matches them with a
   * case-sensitive equals after stripping the scheme and any trailing slash.
   */
  private static final String ZOOM_AD_URI_ACTION_MEETING_STATE = "meetingState";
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
   * Query keys read from received URIs. The parameter map is built with case-insensitive ordering,
   * so "errortype" finds the same entry as "ErrorType".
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
   * Values compared with equalsIgnoreCase in handleDisplayRequest, handleMainFrameRequest and
   * handleSettingsRequest.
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
   * Reason strings checked by handleDialOutError. The DialOut_* error types also pass their own
   * names as the reason, so these strings match in both cases.
   */
  private static final String ZOOM_AD_URI_REASON_DIAL_OUT_ERROR = "DialOut_Error";
  private static final String ZOOM_AD_URI_REASON_DIAL_OUT_NOT_IN_MEETING = "DialOut_NotInMeeting";
  private static final String ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS = "DialOut_AnotherCallInProgress";
  private static final String ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS = "DialOut_NoCallInProgress";

  /**
   * Status values of a userState URI handled by handleUserStateChange; any other status is
   * ignored.
   */
  private static final String ZOOM_AD_URI_VALUE_VOIP_MUTED = "voipMuted";
  private static final String ZOOM_AD_URI_VALUE_VOIP_UNMUTED = "voipUnmuted";
  private static final String ZOOM_AD_URI_VALUE_AUDIO_NONE = "audioNone";

  /**
   * Device type strings that double as DeviceType parameter names. The same string therefore
   * selects the device in a received changeDeviceNotification URI and names it in a
   * setConfigurationOptions request.
   */
  private static final String ZOOM_AD_URI_VALUE_AUDIO_PLAYBACK_DEVICE_TYPE = "audioPlaybackDevice";
  private static final String ZOOM_AD_URI_VALUE_AUDIO_CAPTURE_DEVICE_TYPE = "audioCaptureDevice";
  private static final String ZOOM_AD_URI_VALUE_VIDEO_CAPTURE_DEVICE_TYPE = "videoCaptureDevice";

  /**
   * Actions of URIs sent to the client, placed in the host part by makeRequest. Error URIs report
   * one of these as their action, and isJoin, isStart and isDisplay compare against them.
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
   * Query keys of outgoing URIs. Encrypted carries the portal token and DirectoryNumber the
   * provisioned username, and both are hashed in logs.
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

  private static final String AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION = "action";
  private static final String AD_ZOOM_URI_PARAM_NUMBER = "number";
  private static final String AD_ZOOM_URI_PARAM_USERNAME = "username";
  private static final String AD_ZOOM_URI_PARAM_ACTION = "action";

  /**
   * Values sent with request, display, dialOut and meetingCmd actions.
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

  /**
   * Reason values that joinMeetingError maps to a locked dialog, the meetingFull handler or the
   * meetingDoesNotExist handler.
   */
  private static final String LOCKED = "Meeting_Locked";
  private static final String FULL = "Meeting_Full";
  private static final String MEETING_NOT_EXIST = "Meeting_Not_Exist";

  /**
   * TOKEN_VALID_FOR is returned from getValidFor on token requests. Invites more than 29000 ms old
   * are not shown. The running check repeats every 30000 ms while in a meeting and every 600000 ms
   * otherwise. Exit polling waits 250 ms between checks and forces a kill after 10 checks with no
   * meeting (about 2.5 s) or 30 checks in a meeting (about 7.5 s).
   */
  private static final int TOKEN_VALID_FOR = 300000;
  private static final int MAX_INVITE_DELAY = 29000;
  private static final long IN_MEETING_CHECK_EVERY = 30000;
  private static final long OUT_MEETING_CHECK_EVERY = 600000;
  private static final long KILL_CLIENT_CHECK_EVERY = 250;
  private static final int NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING = 10;
  private static final int NUM_CLIENT_KILL_CHECK_RETRIES_IN_A_MEETING = 30;

  // Back-off delay applied before every token request; shared by all requests.
  private static int mGetTokenDelay = 0;
  /**
   * Upper bound for mGetTokenDelay. That delay is static, so every instance shares it;
   * authenticationError doubles it and any non-error URI resets it to 0.
   */
  private static final int MAX_GET_TOKEN_DELAY = 60000;

  protected static final ImageIconFuture INSTALL_LOGO =
    sResources.getImage("service.gui.logo.conf.ACCESSION_MEETINGS_INSTALL");

  /**
   * mHoldLock guards mConferenceIsOnHold and serialises adding and removing the global status
   * listener. uriProcessingLock makes handleUri process one URI at a time.
   */
  private final Object mHoldLock = new Object();
  private final Object uriProcessingLock = new Object();

  /**
   * Dial-out requests time out after 60000 ms on mTimer. This Timer is static and shared, and its
   * task runs on the Timer's own thread.
   */
  private static final int DIAL_OUT_TIMEOUT = 60000;
  private static Timer mTimer = new Timer();

  /**
   * Seconds maybeUpgradeClient waits for the client to report its meeting state before it asks the
   * client to exit.
   */
  private static final long MEETING_STATUS_REQUEST_TIMEOUT = 5;

  /**
   * A check object exists from construction, but only scheduleMeetingCheck actually schedules one,
   * cancelling the previous one first. stop cancels it and sets it to null, and every swap happens
   * under mMeetingClientRunningCheckLock.
   */
  private CancellableRunnable  mMeetingClientRunningCheck =
      new MeetingClientRunningCheck();
  private final Object mMeetingClientRunningCheckLock = new Object();
  /**
   * Open incoming-invite dialogs keyed by conference ID, with at most one per ID. The map is
   * static and every access synchronises on the map itself. Because it is a WeakHashMap, an entry
   * can also vanish once nothing else holds its key string.
   */
  private static final Map<String, ReceivedConferenceDialogCreator> mReceivedConfDialogs =
      new WeakHashMap<>();

  /**
   * Pending option changes, mapping a parameter name to "true" or "false". A later value for the
   * same name overwrites the earlier one, and access synchronises on the map.
   */
  private final Map<String, String> mPendingConfigChanges = new HashMap<>();

  /**
   * Delay before resetZoomJoinMeetingOptions flushes the re-applied join options.
   */
  private static final int SEND_CONFIGURATION_CHANGES_DELAY_IN_MS = 1500;

  /**
   * mConferenceIsOnHold is true while a phone call has paused the meeting. mConferenceAudioJoined
   * tracks whether computer audio is in the meeting. mConferenceAudioJoinedBeforeHold remembers
   * that value from when the hold began.
   */
  private boolean mConferenceIsOnHold;
  private boolean mConferenceAudioJoined = true;
  private boolean mConferenceAudioJoinedBeforeHold = true;

  /**
   * Starts true and is replaced by the class-of-service answer in onCosReceived, or set to false
   * by branding checks and by ID errors that point to a class-of-service refusal.
   */
  private AtomicBoolean mZoomAllowedInCoS = new AtomicBoolean(true);
  /**
   * Makes onCosReceived try an install at most once per instance, however many class-of-service
   * updates arrive.
   */
  private boolean mCosPromptedToInstall = false;

  private final ZoomClientInfo mClientInfo = ZoomClientInfo.getInstance(this);
  private final ZoomAvatarUpdater mAvatarUpdater = new ZoomAvatarUpdater(this);
  /**
   * At most one join dialog is kept; showJoinConferenceDialog disposes the old one before creating
   * another.
   */
  private JoinConferenceDialog mJoinConferenceDialog;

  private ZoomAccountStatus mZoomAccountStatus = new ZoomAccountStatus();
  /**
   * Set by inviteDialOut and cleared by cancelDialOutTimeout, so a reply from the client stops the
   * 60-second timeout.
   */
  private TimerTask mDialOutTimeoutTask;
  private final ZoomSSOWebpageOpener mWebpageOpener = new ZoomSSOWebpageOpener();

  // Guards waiting for the meeting client to report its meeting state.
  private final Object mWaitingForConferenceProgressLock = new Object();
  /**
   * True only while the task in maybeUpgradeClient waits for a meeting-state reply.
   * handleMeetingState, or the finally block, sets it to false and wakes the waiter.
   */
  private Boolean mWaitingForConferenceProgress = false;

  /**
   * Web paths opened through mWebpageOpener by showAdvancedSettings and showWebinarManagement.
   */
  private static final String ZOOM_SETTINGS_PATH = "/profile/setting";
  private static final String WEBINAR_MANAGEMENT_PATH = "/webinar/list";
  private HeadsetManagerService.HeadsetManagerListener headsetManagerListener =
      new ConferenceHeadsetManagerListener( this );

  /**
   * Static, so only the first URI the process handles triggers initializeConfiguration(null),
   * whichever instance handles it.
   */
  private static boolean sFirstUri = true;

  /**
   * Passed to the ack tracker in start; it bounds how long a sent mute request can match the
   * client's later state report.
   */
  private static final int ACK_TIMEOUT = 1500;

  /**
   * Each pattern captures a parameter value up to the next "&": in "id=123&x=1" the id pattern
   * matches "id=123". They are used only to mask values before logging.
   */
  private static final Pattern URL_ZAK_PARAM_PATTERN = Pattern.compile("(?:zak)=([^&]+)");
  private static final Pattern URL_ID_PARAM_PATTERN = Pattern.compile("(?:id)=([^&]+)");

  /**
   * Receives the token and the provisioned username once getToken succeeds; it is never called
   * when the token request fails.
   */
  private static interface TokenHandler
  {
    void onTokenReceived(String token, String dn);
  }

  /**
   * Starts the service. Branding decides whether the class-of-service request, Mac notification
   * registration, avatar updates and ack timeout are set up at all. The upgrade check then waits
   * for ArgDelegationPeer either way.
   */
  public void start(BundleContext bundleContext)
  {
    mBundleContext = bundleContext;

    if (!brandingAllowsZoom())
    {
      sLog.info("Zoom not allowed by branding (branding is Desktop URI=" +
                BRAND_DESKTOP_URI_SCHEME + ",  Zoom URI=" +
                BRAND_ZOOM_URI_SCHEME + ",  App name=" + BRAND_APP_NAME +
                ",  Vanity URI=" + BRAND_VANITY_URL +
                ",  Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION +
                ",  Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");
      updateZoomConferenceAllowed(false);
    }
    else
    {
      //get cos to configure Conferencing setting
      ZoomActivator.getCosService().getClassOfService(this);

      if (OSUtils.isMac())
      {
        ZoomMeetingMacOpener.registerForNotifications();
      }

      mAvatarUpdater.registerForNotifications();

      ackTrackerManager.setAckTimeout(ACK_TIMEOUT);
    }

    sLog.debug("Waiting for ArgDelegationPeer");
    // The listener is added before checking whether the peer already exists, so a registration
    // between the two steps is still caught; handleArgDelegationRegistered removes the listener.
    mBundleContext.addServiceListener(this);

    if (ZoomActivator.getArgDelegationPeer() != null)
    {
      handleArgDelegationRegistered();
    }
  }

  /**
   * Updates the class-of-service permission and notifies the WISPA service only on an actual
   * change. Going from true to false sends one SETTINGS update, while false to false sends
   * nothing.
   */
  private void updateZoomConferenceAllowed(boolean isAllowed) {
    final boolean wasAllowed = mZoomAllowedInCoS.getAndSet(isAllowed);

    if (wasAllowed != isAllowed) {
      sLog.info("Zoom conference allowed changed to " + isAllowed + " - notifying Electron.");

      final WISPAService wispaService = ZoomActivator.getWISPAService();
      if(wispaService != null) {
        wispaService.notify(WISPANamespace.SETTINGS, WISPAAction.UPDATE);
      } else {
        sLog.warn("Unable to send Zoom config change over WISPA. " +
                  "ZoomConfAllowed? " + isAllowed);
      }
    }
  }

  /**
   * Called once the ArgDelegationPeer service is available.
   */
  private void handleArgDelegationRegistered()
  {
    // The listener is removed first so that no later registration event starts the upgrade check a
    // second time.
    mBundleContext.removeServiceListener(this);

    maybeUpgradeClient();
  }

  /**
   * Only REGISTERED events whose service object is an ArgDelegationPeer start the upgrade check;
   * all other events are ignored.
   */
  public void serviceChanged(ServiceEvent serviceEvent)
  {
    if (serviceEvent.getType() == ServiceEvent.REGISTERED)
    {
      Object service = mBundleContext.getService(serviceEvent.getServiceReference());

      if (service instanceof ArgDelegationPeer)
      {
        handleArgDelegationRegistered();
      }
    }
  }

  /**
   * Sends request?Data=meetingState. The reply arrives later as a meetingState URI and goes
   * through handleMeetingState, which also wakes any waiter in maybeUpgradeClient.
   */
  private void sendQueryInMeetingStateRequest()
  {
    makeRequest(AD_ZOOM_URI_ACTION_REQUEST,
                AD_ZOOM_URI_PARAM_DATA, AD_ZOOM_URI_VALUE_CONF_STATE);
  }

  /**
   * Acts only on WRONG_LOCATION or WRONG_VERSION, plus INSTALLED, which just pushes the
   * configuration. A running client is asked for its meeting state and upgraded only if it is not
   * in a meeting. A client that does not answer within 5 s is asked to exit, killed if it
   * persists, and upgraded anyway.
   */
  private void maybeUpgradeClient()
  {
    final ZoomClientState state = mClientInfo.getState();

    sLog.info("Client " + mClientInfo + " is in state: " + state);

    if (state == ZoomClientState.WRONG_LOCATION || state == ZoomClientState.WRONG_VERSION)
    {
      if (mClientInfo.isRunning())
      {
        sLog.info("Client is running in state: " + state);

        // Only upgrade if the client is not in a meeting, so ask it for its
        // meeting state first.
        FutureTask<Boolean> isInMeeting = new FutureTask<Boolean>(new Callable<Boolean>() {
          @Override
          public Boolean call() {
            // The request is sent while this lock is held. handleMeetingState needs the same lock
            // to clear the flag, so it can only act once wait has released the lock, and the reply
            // cannot be lost before the wait starts.
            synchronized (mWaitingForConferenceProgressLock) {
              mWaitingForConferenceProgress = true;

              sendQueryInMeetingStateRequest();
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
              mWaitingForConferenceProgress = false;
              // The answer is true only when a conference object exists and has connected, which
              // is the state handleMeetingState sets up for InMeeting=true.
              return mConf != null && mConf.hasConnected();
            }
          }
        });


        // The task runs on the threading service while this thread blocks in get for at most 5
        // seconds.
        sThreadingService.submit("CSZI.Conference_Progress_Check", isInMeeting);

        try {
          // True means the client is in a meeting, so the old client is kept and only the
          // configuration is sent.
          if (isInMeeting.get(MEETING_STATUS_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {
            initializeConfiguration();
          } else {
            upgradeClient();
          }
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {
          sLog.error("Conference Progress Check encountered an unknown error");
        } catch (TimeoutException e) {
          // On timeout the loop polls every 250 ms. The kill happens when the counter reaches 10,
          // after ten waits (about 2.5 s), and one more check follows before the loop ends at a
          // count of 11.
          sLog.info("Meeting client did not respond to the status request");

          sLog.info("Asking meeting client to close");
          exitMeetingClient();

          int retries = 0;
          while (retries <= NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING &&
                 mClientInfo.isRunning()) {
            sLog.warn("Meeting client still running, attempt " + retries);
            retries++;

            try {
              Thread.sleep(getKillClientCheckEvery());
            } catch (InterruptedException ex) {
              sLog.debug("Interrupted waiting for AMeet to die.");
            }

            if (retries == NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING) {
              mClientInfo.killProcess();
            }
          }

          if (mClientInfo.isRunning()) {
            sLog.error("Could not kill meeting client. Upgrade anyway");
          }

          // The upgrade goes ahead even when the client could not be stopped.
          upgradeClient();
        } finally {
          // The waiter is always released, so a timed-out task does not stay blocked in wait on
          // its pool thread.
          synchronized (mWaitingForConferenceProgressLock) {
            mWaitingForConferenceProgress = false;
            mWaitingForConferenceProgressLock.notifyAll();
          }
        }
      }
      else
      {
        sLog.info("Client isn't running - fine to upgrade.");
        upgradeClient();
      }
    }
    else if (state == ZoomClientState.INSTALLED)
    {
      sLog.info("Ensure new client is running");
      initializeConfiguration();
    }
  }

  /**
   * Decides again from the current state. A wrong-location client is removed and reinstalled,
   * unless removal leaves it installed, in which case it is kept and configured. A wrong version
   * is reinstalled, and any other state only gets the configuration.
   */
  private void upgradeClient()
  {
    sLog.info("Attempting to upgrade Meeting client");

    ZoomClientState state = mClientInfo.getState();

    if (state == ZoomClientState.WRONG_LOCATION)
    {
      sLog.info("Client is in the wrong location");
      mClientInfo.removeIncorrectClient();
      state = mClientInfo.getState();

      // The state is reread after the removal attempt; if the client still counts as installed,
      // the removal failed.
      if(!state.isInstalled())
      {
        sLog.info("Installing client to correct location");
        mClientInfo.install(this, true);
      }
      else
      {
        // The incorrect client could not be removed.
        sLog.warn("Continuing to use incorrect client");
        initializeConfiguration();
      }
    }
    else if (state == ZoomClientState.WRONG_VERSION)
    {
      sLog.info("Upgrading the client to expected version: " +
                mClientInfo.getExpectedVersionString());
      mClientInfo.install(this, true);
    }
    else
    {
      sLog.info("Ensure new client is running");
      initializeConfiguration();
    }
  }

  /**
   * True only when all six branding values are non-null; a missing vanity URL alone disables full
   * and join features.
   */
  @VisibleForTesting
  boolean brandingAllowsZoom()
  {
    boolean allowZoom = ((BRAND_DESKTOP_URI_SCHEME != null) &&
                         (BRAND_ZOOM_URI_SCHEME != null) &&
                         (BRAND_APP_NAME != null) &&
                         (BRAND_VANITY_URL != null) &&
                         (BRAND_MEETING_MAC_VERSION != null) &&
                         (BRAND_MEETING_WINDOWS_VERSION != null));

    sLog.debug("Zoom allowed: " + allowZoom + "(branding is Desktop URI=" +
               BRAND_DESKTOP_URI_SCHEME + ",  Zoom URI=" +
               BRAND_ZOOM_URI_SCHEME + ",  App name=" + BRAND_APP_NAME +
               ",  Vanity URI=" + BRAND_VANITY_URL +
               ",  Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION +
               ",  Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");

    return allowZoom;
  }

  /**
   * Stores the class-of-service permission and then makes sure the client is installed. If full
   * service is now off, the global in-conference status is cleared and the account flag is set to
   * false.
   */
  @Override
  public void onCosReceived(CPCos cos)
  {
    updateZoomConferenceAllowed(cos.getSubscribedMashups().isMeetingAllowed());

    sLog.info("Cos received, now allowed? " + mZoomAllowedInCoS.get());

    if (isFullServiceEnabled())
    {
      if (!isConfAppInstalled())
      {
        sLog.info("Zoom client not installed");
        // Only the first class-of-service update triggers an install; later updates while the
        // client is still missing are only logged.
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
        onConferenceClientInstalled(null);
      }
    }
    else
    {
      GlobalStatusService statusService = ZoomActivator.getGlobalStatusService();

      if(statusService != null)
      {
        statusService.setIsInConference(false);
      }
      else
      {
        sLog.debug("Status service null - cannot set isInConference to false");
      }

      mZoomAccountStatus.setHaveAccount(false);

    }
  }

  /**
   * When the client info reports an install, onConferenceClientInstalled is called first, so the
   * answer comes from the inherited mClientInstalled flag after that call rather than straight
   * from the client info.
   */
  @Override
  public boolean isConfAppInstalled()
  {
    final boolean installed = mClientInfo.isInstalled();
    if (installed) {
      onConferenceClientInstalled(new ConferenceClientNotInstalledCallback() {
        @Override
        public void onConferenceClientNotInstalled() {
          sLog.error("Client not installed: ", new Exception("Client claims to be installed but failed!"));
        }
      });
    }

    sLog.info("App installed? " + mClientInstalled);
    return mClientInstalled;
  }

  /**
   * Acts only on the change from not installed to installed. It then starts the running check at
   * the in-meeting interval and asks the portal whether a meeting subscriber exists; repeated
   * calls once installed do neither.
   */
  @Override
  public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback) {
    boolean wasInstalled = mClientInstalled;

    super.onConferenceClientInstalled(callback);

    if (!wasInstalled && mClientInstalled) {
      sLog.info("Client is now installed");

      sLog.info("Scheduling meeting progress check");
      scheduleMeetingCheck("CSZI.onConferenceClientInstalled", IN_MEETING_CHECK_EVERY);

      doesConferenceSubscriberExist(this);
    }
  }

  /**
   * Cancels any running check and schedules a fresh one after the given delay. The lock prevents a
   * check that is rescheduling itself from racing with this swap.
   */
  private void scheduleMeetingCheck(String name, long delay) {
    synchronized(mMeetingClientRunningCheckLock)
    {
      if (mMeetingClientRunningCheck != null)
      {
        mMeetingClientRunningCheck.cancel();
      }

      mMeetingClientRunningCheck = new MeetingClientRunningCheck();
      sThreadingService.schedule(name,
                                 mMeetingClientRunningCheck,
                                 delay);
    }
  }

  /**
   * Only execute the callback once the client is installed.
   *
   */
  protected synchronized void withInstalledClient(final ConferenceClientInstalledCallback callback) {
    // With the client marked installed, the callback runs at once and gets a fallback that
    // reinstalls if its own request fails. Otherwise the callback is handed to the installer. The
    // method is synchronized on this instance.
    if (mClientInstalled) {
      callback.onConferenceClientInstalled(new ConferenceClientNotInstalledCallback() {
        @Override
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

  /**
   * Full service needs both branding and class-of-service permission, while join needs only
   * branding. A user can therefore join meetings that they cannot start.
   */
  @Override
  public boolean isFullServiceEnabled()
  {
    return (brandingAllowsZoom() && mZoomAllowedInCoS.get());
  }

  @Override
  public boolean isJoinEnabled() {
    return brandingAllowsZoom();
  }

  protected boolean haveZoomAccount() {
    return mZoomAccountStatus.haveAccount();
  }

  /**
   * Returns null when there is no current conference. Otherwise it returns an Invite message for
   * the conference ID, read under mConfLock, with AutoAccept and CallUplift added to the top
   * level.
   */
  protected JSONObject createParticipantInvitation(String imAddress,
                                                   boolean autoAccept,
                                                   boolean callUplift)
  {
    String confId = null;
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

    JSONObject invite = createSpecialMessageJson(confId, ACTION_INVITE,
                                                 false, imAddress);
    invite.put(JSON_PARAM_AUTO_ACCEPT, autoAccept);
    invite.put(JSON_PARAM_CALL_UPLIFT, callUplift);
    return invite;
  }

  /**
   * Joined message that tells the inviter this user has entered the conference with the given ID.
   */
  protected JSONObject createJoinedMessage(String conferenceId,
                                           String imAddress)
  {
    return createSpecialMessageJson(conferenceId, ACTION_JOINED,
                                    false, imAddress);
  }

  // An alternative to joined for when it's the host joining
  protected JSONObject createHostJoinedMessage(String conferenceId,
                                               String imAddress)
  {
    // Sent to an accepter by handleAcceptAction when this side has already joined the conference.
    return createSpecialMessageJson(conferenceId, ACTION_HOST_JOINED,
                                    false, imAddress);
  }

  /**
   * Returns null without a current conference; otherwise a Cancel message for its ID, built after
   * the lock is released.
   */
  protected JSONObject createCancelMessage(String imAddress)
  {
    String confId = null;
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
   * Builds the common message. For example, ID "42", action Invite and address "a@b" give
   * {"Action":"Invite","Ack":false,"Payload":{"ID":"42"},"To":"a@b","From":our
   * address,"Version":"2"}.
   */
  private JSONObject createSpecialMessageJson(String conferenceId,
                                              String action,
                                              boolean isAck,
                                              String imAddress)
  {
    sLog.info("Creating " + action + " message JSON for " + PrivacyUtils.sanitiseChatAddress(imAddress) + " in conference " + Hasher.logHasher(conferenceId) + ", isAck = " + isAck);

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

  @Override
  public void handleSpecialMessage(String data, Date delay)
  {
    sLog.info("Special message received " + PrivacyUtils.sanitiseHiddenMessage(data));
    processSpecialMessage(data, delay, null);
  }

  /**
   * This variant reads chatRoom.getIdentifier for logging, so it needs a non-null chat room; the
   * one-argument form passes null on.
   */
  @Override
  public void handleSpecialMessage(String data, Date delay, ChatRoom chatRoom)
  {
    sLog.info("Special message received " + PrivacyUtils.sanitiseChatAddress(data) +
              " from " + PrivacyUtils.sanitiseChatRoom(chatRoom.getIdentifier()));
    processSpecialMessage(data, delay, chatRoom);
  }

  /**
   * Parses a hidden message, drops it unless it is addressed to us, acks it if it is not itself an
   * ack, and then dispatches on Action. Unparseable JSON and fields of the wrong type, such as Ack
   * sent as a string, are caught and logged.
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

      // Addresses are compared ignoring case, so "A@B" and "a@b" match; a missing To field also
      // fails this test.
      if (!getOurAddress().equalsIgnoreCase(to))
      {
        // not for us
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
        // A missing Ack is treated as false, so such a message is still answered with an ack.
        if (ack == null)
        {
          sLog.warn("JSON included no ack, assuming ack = false: " + message);
          ack = false;
        }

        // The ack goes back through the same route the message arrived on: the chat room if there
        // is one, otherwise a direct message to the sender.
        if (!ack)
        {
          sLog.debug("Sending ack to " + action + " from " + PrivacyUtils.sanitiseChatAddress(from));
          JSONObject response = createSpecialMessageJson(id, action, true, from);
          if (chatRoom != null)
          {
            sendHiddenMessage(chatRoom, response);
          }
          else
          {
            sendHiddenMessage(from, response);
          }
        }

        switch (action)
        {
          case ACTION_INVITE:
            handleInviteAction(id, from, delay, chatRoom, ack, autoAccept, callUplift);
            break;
          case ACTION_ACCEPT:
            // Version "2" parses to 2, which is at least 1, so a Joined message is expected. A
            // missing version counts as 0 and makes Accept also count as Joined, while a
            // non-numeric version is treated as the newest.
            boolean expectJoined = false;
            try
            {
              if (version != null && Integer.parseInt(version) >= 1)
              {
                expectJoined = true;
              }
            }
            catch (NumberFormatException e)
            {
              sLog.info("Exception " + e + ". Can't parse API version " + version + ". Assume latest version");
              expectJoined = true;
            }
            handleAcceptAction(id, from, ack, expectJoined);
            break;
          case ACTION_JOINED:
            handleJoinedAction(id, from, ack);
            break;
          case ACTION_HOST_JOINED:
            sLog.debug("Received a Host Joined " + ((ack) ? "ack" : "message") + " from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf ID " + Hasher.logHasher(id));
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
   * A Cancel ack needs no action. A Cancel from the inviter closes the matching invite dialog and
   * frees any call that was waiting to be uplifted.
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
   * A Reject ack closes any invite dialog still open for that ID. A new Reject is passed to the
   * current conference, and the timeout flag is only logged.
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
      sLog.debug("Received reject to invite to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from) + " timeout " + timeout);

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
   * An Accept ack closes any invite dialog for that ID. A new Accept is recorded on the
   * conference, answered with HostJoined if this side is already in it, and also counted as Joined
   * for older senders.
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
      JSONObject msgJson;

      synchronized (mConfLock)
      {
        if (mConf != null)
        {
          mConf.onAcceptReceived(from);

          // The accepter learns straight away that the host is present when this side has already
          // joined.
          if (isConferenceJoined())
          {
            msgJson = createHostJoinedMessage(mConf.getConfId(), from);
            sLog.debug("Sending HostJoined to contact " + PrivacyUtils.sanitiseChatAddress(from));
            sendHiddenMessage(from, msgJson);
          }

          if (!expectJoined)
          {
            // earlier versions of the messages don't have "joined"
            sLog.info("Treating 'accept' also as 'joined'");
            mConf.onJoinedReceived(from);
          }
        }
      }
    }
  }

  /**
   * Only a new Joined message updates the conference; acks are logged and dropped.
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
   * Sends acks to the current conference and new invites to the display or auto-accept logic.
   */
  private void handleInviteAction(String id,
                                  String from,
                                  Date delay,
                                  ChatRoom chatRoom,
                                  Boolean ack,
                                  Boolean autoAccept,
                                  Boolean callUplift)
  {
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
   * With no stored conference the ack is logged and dropped.
   */
  private void handleInviteActionAck(String from)
  {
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
   * Decides how to present an incoming invite. It is dropped if user interaction is blocked, if it
   * is too old, or if it is for the conference already in progress. Otherwise it is auto-accepted
   * when allowed, or else shown as a dialog that replaces any earlier dialog from the same sender.
   */
  private void handleInviteActionNonAck(String id,
                                        String from,
                                        Date delay,
                                        ChatRoom chatRoom,
                                        Boolean autoAccept,
                                        Boolean callUplift)
  {
    boolean userInteractionAllowed = sConfigService.user().getBoolean(
        LATEST_EULA_ACCEPTED, false) &&
                                     !sConfigService.user().getBoolean(PASSWORD_EXPIRED, false) &&
                                     !sConfigService.user().getBoolean(FORCE_UPDATE, false) &&
                                     sConfigService.user().getBoolean(COS_ALLOWS_MAX_UC, true);

    if (!userInteractionAllowed)
    {
      sLog.info("User interaction is not allowed yet, ignore incoming meeting invite");
      return;
    }

    // Compares the message's delay stamp with now in milliseconds. A stamp 30000 ms old exceeds
    // 29000 ms and is dropped, while a missing stamp always passes.
    if ((delay != null) && (System.currentTimeMillis() - delay.getTime() >
                            MAX_INVITE_DELAY))
    {
      sLog.debug("Not displaying invite dialog to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from) + " as delay = " + delay);
    }
    else
    {
      synchronized (mConfLock)
      {
        if (mConf != null && id.equals(mConf.getConfId()))
        {
          sLog.debug("Not displaying invite dialog to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from) + " as already in conference");
          return;
        }
      }

      CallConference call = null;
      boolean doAutoAccept = false;
      final boolean autoAcceptRequested = (autoAccept != null) && autoAccept;

      // A call is tied to the invite only when exactly one active call peer has an IM contact
      // whose address matches the sender; two matching peers leave both call and auto-accept
      // unset.
      if (autoAcceptRequested || (callUplift != null && callUplift))
      {
        List<CallPeer> matchingCallPeers = getMatchingCallPeers(from);
        if (matchingCallPeers.size() == 1)
        {
          CallPeer peer = matchingCallPeers.get(0);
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
        acceptConferenceInvite(id, from, chatRoom, call, null);
      }
      else
      {
        // The dialog check and insertion happen under the map's lock, so two copies of the same
        // invite cannot both open a dialog.
        synchronized (mReceivedConfDialogs)
        {
          if (!mReceivedConfDialogs.containsKey(id))
          {
            // At most one earlier dialog from the same sender is disposed. The break right after
            // removal keeps the loop from stepping its iterator again once the map has changed.
            for (Map.Entry<String, ReceivedConferenceDialogCreator> entry : mReceivedConfDialogs.entrySet())
            {
              ReceivedConferenceDialogCreator existingDialog = entry.getValue();
              if (!from.equalsIgnoreCase(existingDialog.getFromAddress()))
              {
                continue;
              }

              String existingId = entry.getKey();
              sLog.debug("Disposing invite dialog to " + Hasher.logHasher(existingId) + " from " + PrivacyUtils.sanitiseChatAddress(from) + " as have received new invitation to " + Hasher.logHasher(id));
              removeReceivedConfDialog(existingId);
              existingDialog.dispose();

              ZoomActivator.getHeadsetManager().ended(existingId);

              break;
            }

            sLog.debug("Displaying new invite dialog to " + Hasher.logHasher(id) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            ReceivedConferenceDialogCreator receivedConfDialog = new ReceivedConferenceDialogCreator(this, id, from, chatRoom, call);
            mReceivedConfDialogs.put(id, receivedConfDialog);
            receivedConfDialog.show();

            // The headset manager is told about the new incoming meeting after the dialog is
            // shown, and about the disposed one via ended.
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
   * Does nothing if no dialog is open for the ID. Otherwise it resets the tied call to DEFAULT,
   * closes the dialog and tells the headset manager the meeting has ended.
   */
  private void cancelMeetingInvite(String id, String from)
  {
    ReceivedConferenceDialogCreator receivedConfDialog =
        removeReceivedConfDialog(id);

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
   * Refuses while a conference already exists or is being created. Otherwise it accepts only if
   * the peer is CONNECTED and not muted; a peer on hold or muted gets the dialog instead.
   */
  private boolean shouldAutoAccept(CallPeer callPeer)
  {
    if (isConferenceCreated())
    {
      sLog.debug("Ignoring auto-accept request as we're either already in a meeting or in the process of setting one up");
      return false;
    }

    boolean shouldAutoAccept = true;

    CallPeerState state = callPeer.getState();
    String address = callPeer.getAddress();
    boolean isMuted = callPeer.isMute();
    boolean isConnected = CallPeerState.CONNECTED.equals(state);

    sLog.debug("Checking whether peer with address " +
                PrivacyUtils.sanitiseChatAddress(address)  + " is connected and not muted: " +
                "state = " + state + ", muted = " + isMuted);

    if (isMuted || !isConnected)
    {
      sLog.debug("Not connected or muted call with "
                 + PrivacyUtils.sanitiseChatAddress(address));
      shouldAutoAccept = false;
    }

    return shouldAutoAccept;
  }

  /**
   * Walks every active call peer and keeps those whose meta-contact's IM contact address equals
   * the sender, ignoring case; peers without a meta-contact or IM contact are skipped.
   */
  private List<CallPeer> getMatchingCallPeers(String from)
  {
    List<CallPeer> matchingCallPeers = new ArrayList<>();

    List<CallPeer> activeCallPeers = getActiveCallPeers();
    for (CallPeer peer : activeCallPeers)
    {
      MetaContact metaContact = peer.getMetaContact();
      sLog.debug("Looking at peer with address " +
                  peer.getLoggableAddress() +
                  " and contact " + metaContact);
      if (metaContact != null)
      {
        Contact imContact = metaContact.getIMContact();
        sLog.debug("Peer metacontact has IM contact " +
                   (imContact == null ? null : PrivacyUtils.sanitiseChatAddress(imContact.toString())));
        if (imContact != null && imContact.getAddress().equalsIgnoreCase(from))
        {
          sLog.debug("Found matching call peer " + peer + " for " + PrivacyUtils.sanitiseChatAddress(from));
          matchingCallPeers.add(peer);
        }
      }
    }

    return matchingCallPeers;
  }

  /**
   * Collects every peer of every active call from each registered telephony provider. A null
   * provider list, or a provider returning no call iterator, simply adds nothing.
   */
  private List<CallPeer> getActiveCallPeers()
  {
    List<CallPeer> activeCallPeers = new ArrayList<>();

    Class<OperationSetBasicTelephony> opSetClass =
      OperationSetBasicTelephony.class;
    List<ProtocolProviderService> providers =
      AccountUtils.getRegisteredProviders(opSetClass);

    if (providers == null)
    {
      sLog.debug("No registered call providers");
      return activeCallPeers;
    }

    sLog.debug("Registered call providers " + providers.size());

    for (ProtocolProviderService provider : providers)
    {
      sLog.debug("Examining provider " + provider);

      OperationSetBasicTelephony<?> opSet =
        (OperationSetBasicTelephony<?>)provider.getOperationSet(opSetClass);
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
   * This is the scheme that handleUriSynchronized strips from incoming URIs.
   */
  @Override
  public String getProtocol()
  {
    return BRAND_DESKTOP_URI_SCHEME;
  }

  /**
   * Asks the portal for a new meeting object. The ID it returns goes to idCallback, and every
   * failure is routed to the conference as an error message key. Request errors mean the class of
   * service refused, so meeting permission is also withdrawn.
   */
  @Override
  public void requestConferenceId(final ConferenceIdCallback idCallback)
  {
    sLog.info("Asked to request a conference ID from CommPortal");

    CPDataGetterCallback cpCallback = new CPDataGetterCallback()
    {
      @Override
      public void onDataError(CPDataError error)
      {
        sLog.error("Unable to get conference ID " + error);

        // Only badRequest and invalidValue are treated as a class-of-service refusal;
        // internalError is a server error, and any other data error is treated as a network
        // problem.
        if ((error == CPDataError.badRequest) ||
            (error == CPDataError.invalidValue))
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
        // The query inside the name is URL-encoded, with %3F for "?" and %26 for "&". With
        // participant video on and host video off, the name ends in noVideoParticipant=false and
        // noVideoHost=true.
        return "Msph_Subscriber_CollaborationMeeting" +
               "%3Ftopic=Meeting" +
               "%26joinBeforeHost=true" +
               "%26noVideoParticipant=" +
               !idCallback.startWithParticipantsVideo() +
               "%26noVideoHost=" +
               !idCallback.startWithHostVideo();
      }

      @Override
      public String getCommPortalVersion()
      {
        return "9.1.10";
      }

      // Expects a JSON array whose first element holds data.ID. Parse or type errors, or a missing
      // ID, produce the server error. The method always returns true.
      @Override
      public boolean onDataReceived(String data)
      {
        // The data is logged only after ID, join and start URLs and personal fields are hashed or
        // redacted, with id and line also masked.
        String loggableData = SanitiseUtils.sanitiseJSON(sanitisePersonalInformationInJsonBlob(data),
                                                         Set.of("id", "line"), Collections.emptySet());
        sLog.debug("Got data: " + loggableData);

        String id = null;
        try
        {
          JSONParser parser = new JSONParser();
          JSONArray parsedArray = (JSONArray) parser.parse(data);
          JSONObject parsedServerData = (JSONObject) parsedArray.get(0);
          JSONObject parsedData = (JSONObject)parsedServerData.get("data");
          id = (String)parsedData.get(JSON_PARAM_ID);
          sLog.info("Got an ID " + Hasher.logHasher(id));
        }
        catch (ParseException | ClassCastException e)
        {
          sLog.error("Invalid data received from server: " + loggableData, e);
        }

        if (id == null)
        {
          mConf.handleIdError("plugin.conference.UNABLE_TO_START_SERVER");
        }
        else
        {
          idCallback.onConferenceId(id);
        }

        return true;
      }

      @Override
      public CPDataCallback.DataFormat getDataFormat()
      {
        return CPDataCallback.DataFormat.DATA_JS;
      }
    };

    CPOnNetworkErrorCallback networkCallback = new CPOnNetworkErrorCallback()
    {
      @Override
      public void onNetworkError(CPNetworkError error)
      {
        sLog.info("Network error getting new conference ID " + error);
        mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
      }
    };

    ZoomActivator.getCommPortalService().getServiceIndicationLongTimeout(cpCallback, networkCallback);
  }

  /**
   * Keeps only the first array element and rewrites it. The ID is hashed both on its own and where
   * it appears in JoinUrl and StartUrl, the zak value in StartUrl is redacted, and listed data and
   * objectIdentity fields become "<redacted>". Text that does not parse gives "".
   */
  @VisibleForTesting
  public String sanitisePersonalInformationInJsonBlob(String jsonData) {
    String[] dataFieldsToRedact = new String[]{"HostID", "Topic", "StartUrl", "UID", "GivenName", "Token", "Surname", "WebCollabID"};
    String[] objectIdentityFieldsToRedact = new String[]{"topic", "line"};

    String dataField = "data";
    String objectIdentityField = "objectIdentity";

    try {
      JSONParser parser = new JSONParser();
      JSONArray jsonArray = (JSONArray) parser.parse(jsonData);

      JSONObject jsonObject = (JSONObject) jsonArray.get(0);
      JSONObject data = (JSONObject) jsonObject.get(dataField);

      if (data != null) {
        String id = (String) data.get(JSON_PARAM_ID);
        if (id != null) {
          data.put(JSON_PARAM_ID, Hasher.logHasher(id));
          if (data.containsKey("JoinUrl")) {
            data.put("JoinUrl", data.get("JoinUrl").toString().replaceAll(id, Hasher.logHasher(id)));
          }
        }

        for (String field : dataFieldsToRedact) {
          if (data.containsKey(field)) {
            String redacted = field.equals("StartUrl") ?
                              SanitiseUtils.sanitise((String) data.get(field), URL_ZAK_PARAM_PATTERN, r -> "<redacted>").replaceAll(id, Hasher.logHasher(id)) :
                              "<redacted>";
            data.put(field, redacted);
          }
        }

        jsonObject.put(dataField, data);
      }

      JSONObject objectIdentity = (JSONObject) jsonObject.get(objectIdentityField);
      if (objectIdentity != null) {
        for (String field : objectIdentityFieldsToRedact) {
          if (objectIdentity.containsKey(field)) {
            objectIdentity.put(field, "<redacted>");
          }
        }

        jsonObject.put(objectIdentityField, objectIdentity);
      }

      JSONArray wrapperArray = new JSONArray();
      wrapperArray.add(jsonObject);

      return wrapperArray.toJSONString();
    } catch (ParseException exception) {
      sLog.error("Hit issue removing personal data from JSON string - err on side of caution and return blank string", exception);
      return "";
    }

  }

  /**
   * Asks the portal for the collaboration settings object. Any data means a subscriber exists and
   * noSuchObject means it does not. Other data errors and network errors only log, so the callback
   * is never called for them.
   */
  @Override
  public void doesConferenceSubscriberExist(final ConferenceSubscriberExistsCallback subscriberExistsCallback)
  {
    sLog.info("Asked to check with CommPortal if a Zoom subscriber exists");

    CPDataGetterCallback cpCallback = new CPDataGetterCallback()
    {
      @Override
      public void onDataError(CPDataError error)
      {
        if (error == CPDataError.noSuchObject) {
          sLog.info("Zoom account does not exist " + error);
          subscriberExistsCallback.onConferenceSubscriberExists(false);
        } else {
          sLog.error("Unable to determine if Zoom account exists: " + error);
        }
      }

      @Override
      public String getSIName()
      {
        return "Msph_Subscriber_CollaborationSettings";
      }

      @Override
      public String getCommPortalVersion()
      {
        return "9.1.10";
      }

      @Override
      public boolean onDataReceived(String data)
      {
        sLog.debug("Got data: " + sanitisePersonalInformationInJsonBlob(data));
        subscriberExistsCallback.onConferenceSubscriberExists(true);

        return true;
      }

      @Override
      public CPDataCallback.DataFormat getDataFormat()
      {
        return CPDataCallback.DataFormat.DATA_JS;
      }
    };

    CPOnNetworkErrorCallback networkCallback = new CPOnNetworkErrorCallback()
    {
      @Override
      public void onNetworkError(CPNetworkError error)
      {
        sLog.error("Network error checking whether Zoom subscriber exists " + error);
      }
    };

    ZoomActivator.getCommPortalService().getServiceIndication(cpCallback, networkCallback, true);
  }

  /**
   * Saves the answer every time. Only the change from no account to an account triggers a login to
   * the client.
   */
  @Override
  public void onConferenceSubscriberExists(boolean exists) {
    boolean hadAccount = mZoomAccountStatus.haveAccount();

    sLog.info("onConferenceSubscriberExists: " + exists +
              ", haveZoomAccount: " + hadAccount);

    mZoomAccountStatus.setHaveAccount(exists);

    if (!hadAccount && exists)
    {
      loginToConfClient();
    }
  }

  @Override
  public void handleUri(String uri)
  {
    // Serialising here keeps URIs from the client in the order they arrive and stops two handlers
    // from changing conference state at once.
    synchronized (uriProcessingLock) {
      handleUriSynchronized(uri);
    }
  }

  private void handleUriSynchronized(String uri) {

    // The first URI of the process pushes the full configuration before it is handled, as the
    // client is evidently running.
    if (sFirstUri)
    {
      initializeConfiguration(null);
      sFirstUri = false;
    }

    sLog.info("Handling uri " + SanitiseUtils.sanitise(uri, URL_ID_PARAM_PATTERN));
    String data = uri.replaceFirst("^" + BRAND_DESKTOP_URI_SCHEME+":/+", "");
    sLog.info("Received URI: " + SanitiseUtils.sanitise(data, URL_ID_PARAM_PATTERN));

    // The remaining data looks like
    //     resourcePath?key=value&key2=value2&...

    String[] parts = data.split("\\?", 2);

    // The path before the first "?" is the type; with no "?" the whole remainder is the type and
    // params stays empty.
    String type = parts[0];

    Map<String, String> params = Collections.emptyMap();
    if (parts.length == 2)
    {
      // Values are not URL-decoded here; handlers that need decoding do it themselves. Guava's map
      // splitter throws IllegalArgumentException for a piece without "=" or for a repeated key.
      params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      params.putAll(Splitter.on("&").trimResults().withKeyValueSeparator("=").split(parts[1]));
    }

    // A single trailing slash is removed, so "display/" is handled as "display".
    if (type != null && type.endsWith("/"))
    {
      type = type.substring(0, type.length() - 1);
    }

    // Without branding, only error URIs whose type does not need branding are processed.
    if (!brandingAllowsZoom() && this.uriRequiresZoomBranding(type, params))
    {
      sLog.info("Branding doesn't allow Zoom and this URI requires it");
      return;
    }

    if (!ZOOM_AD_URI_ACTION_ERROR.equals(type))
    {
      // Any successful URI from the client resets the token back-off, so the next token request
      // goes out without delay.
      mGetTokenDelay = 0;
    }

    // Dispatches on the exact type string; unknown types are logged with the full URI.
    if (ZOOM_AD_URI_ACTION_MEETING_STATE.equals(type))
    {
      handleMeetingState(params);
    }
    else if (ZOOM_AD_URI_ACTION_ADD_PARTICIPANTS.equals(type))
    {
      handleAddParticipant(params);
    }
    else if (ZOOM_AD_URI_ACTION_CONFERENCE_STATE.equals(type))
    {
      handleConferenceState(params);
    }
    else if (ZOOM_AD_URI_ACTION_AUTHENTICATE.equals(type))
    {
      handleAuthenticate();
    }
    else if (ZOOM_AD_URI_ACTION_DISPLAY.equals(type))
    {
      handleDisplayRequest(params);
    }
    else if (ZOOM_AD_URI_ACTION_ERROR.equals(type))
    {
      handleError(params);
    }
    else if (ZOOM_AD_URI_ACTION_EXIT.equals(type))
    {
      // Exit requests from the meeting client are ignored.
      sLog.warn("Ignorning exit URI call from meeting client. Temporary mitigation for SFR547277.");
    }
    else if (ZOOM_AD_URI_ACTION_PAIRING_RETURN.equals(type))
    {
      handlePairingReturn(params);
    }
    else if (ZOOM_AD_URI_ACTION_ROOM_CALLOUT_RETURN.equals(type))
    {
      handleRoomCallOutReturn(params);
    }
    else if (ZOOM_AD_URI_ACTION_DIAL_OUT_RETURN.equals(type))
    {
      handleDialOutReturn(params);
    }
    else if (ZOOM_AD_URI_ACTION_CHANGE_DEVICE.equals(type))
    {
      handleDeviceConfigUpdate(params);
    }
    else if (ZOOM_AD_URI_ACTION_USER_STATE.equals(type))
    {
      handleUserStateChange(params);
    }
    else if (ZOOM_AD_URI_ACTION_MEETING_CMD_RETURN.equals(type))
    {
      // Only used to bring the active meeting back to the front on Mac.
      sLog.debug("Received meeting command return: " + data);
      if (OSUtils.isMac()) {
        displayActiveMeeting();
      }
    }
    else
    {
      sLog.error("Unknown type received " + uri);
    }
  }

  /**
   * Returns false only for an error URI whose ErrorType names a known type flagged as not needing
   * branding. For example, error?ErrorType=serverError passes, while badRequest or an unknown type
   * does not.
   */
  boolean uriRequiresZoomBranding(String uriType, Map<String, String> params)
  {
    // Only error URIs whose type is known may be allowed without Zoom branding.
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
   * Looks up the error type by name and runs its handler with the reported action and reason; a
   * missing or unknown type is only logged.
   */
  private void handleError(Map<String, String> params)
  {
    String action = params.get(ZOOM_AD_URI_PARAM_ERROR_ACTION);

    if (action == null)
    {
      action = params.get(ZOOM_AD_URI_PARAM_ACTION);
    }

    String reason = params.get(ZOOM_AD_URI_PARAM_ERROR_REASON);

    ZoomClientErrorType error = null;
    String type = params.get(ZOOM_AD_URI_PARAM_ERROR_TYPE);

    if (type == null)
    {
      sLog.error("No error type");
    }
    else
    {
      error = ZoomClientErrorType.getErrorType(type);
    }

    if (error == null)
    {
      sLog.error("Unknown error type: " + type);
    }
    else
    {
      sLog.error("Error (" + error + ") occurred on Zoom client with action: " + action + " and reason " + reason);
      error.handle(action, reason, this);
    }
  }

  /**
   * Applies a device change made in the client to this app's device configuration; a missing or
   * blank type or ID ends the call.
   */
  private void handleDeviceConfigUpdate(Map<String, String> params)
  {
    sLog.info("Received Meeting device info: " + params);
    String type = params.get(ZOOM_AD_URI_PARAM_DEVICE_TYPE);
    String id = params.get(ZOOM_AD_URI_PARAM_DEVICE_ID);

    if (StringUtils.isNullOrEmpty(type, true) ||
        StringUtils.isNullOrEmpty(id, true))
    {
      sLog.warn("Ignoring device config update with missing id or type");
      return;
    }

    // The ID is URL-decoded as UTF-8, so "Mic%20One" becomes "Mic One" before the lookup.
    String decodedId = URLDecoder.decode(id, StandardCharsets.UTF_8);

    switch (type)
    {
      case ZOOM_AD_URI_VALUE_AUDIO_PLAYBACK_DEVICE_TYPE:
        // A playback change also sets the notification device, so both follow the client's choice.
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
    }
  }

  /**
   * Begins application shutdown through the shutdown service.
   */
  private void handleExit()
  {
    sLog.info("Attempting to shutdown.");
    ZoomActivator.getShutdownService().beginShutdown();
  }

  /**
   * The result must match an enum constant name exactly, such as "pairing_success"; unknown or
   * missing results are logged.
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
   * The status must match a ZoomClientRoomCallOutStatus name exactly; a missing or unknown status
   * is logged and nothing else happens.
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

  private void handleDialOutReturn(Map<String, String> params)
  {
    // The timeout is cancelled before the status is parsed, so even an unrecognised reply stops
    // the 60-second timer.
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
   * Applies mute and audio-join reports from the client, but only while a conference with an ID
   * exists. On Mac it also brings the meeting window forward.
   */
  private void handleUserStateChange(Map<String, String> params)
  {
    String status = params.get(ZOOM_AD_URI_PARAM_STATUS);
    if (conferenceIsValid(mConf))
    {
      // Bring the active meeting back to the front on Mac
      if (OSUtils.isMac()) {
        displayActiveMeeting();
      }

      switch (status)
      {
        case ZOOM_AD_URI_VALUE_VOIP_MUTED:
          // The ack tracker reports whether this state change matches a mute request that
          // setConferenceMute sent. If so, the headset already has this state and is not told
          // again.
          boolean isAck = ackTrackerManager.isReceivedMessageAnAck(RequestType.MUTE_TRUE);
          if (!isAck)
          {
            ZoomActivator.getHeadsetManager().microphoneMuteChanged(true, mConf.getConfId());
            sLog.debug("Meeting mute state changed to: true");
            sLog.debug("Computer audio joined in meeting");
            updateConferenceAudioJoined(true);
          }
          else
          {
            sLog.debug("Not forwarding muted event to headset manager as this event was received as a result of a mute request we sent.");
          }
          break;
        case ZOOM_AD_URI_VALUE_VOIP_UNMUTED:
          isAck = ackTrackerManager.isReceivedMessageAnAck(RequestType.MUTE_FALSE);
          if (!isAck)
          {
            ZoomActivator.getHeadsetManager().microphoneMuteChanged(false, mConf.getConfId());
            sLog.debug("Meeting mute state changed to: false");
            sLog.debug("Computer audio joined in meeting");
            updateConferenceAudioJoined(true);
            // A user unmuting in the meeting puts every other call on hold, except a call uplifted
            // into the meeting, and clears the hold flag.
            putAllOtherCallsOnHold(mConf.getUpliftedCall());
            synchronized (mHoldLock) {
              mConferenceIsOnHold = false;
            }
          }
          else
          {
            sLog.debug("Not forwarding unmuted event to headset manager as this event was received as a result of a unmute request we sent.");
          }
          break;
        case ZOOM_AD_URI_VALUE_AUDIO_NONE:
          // audioNone means computer audio has left the meeting, which marks the headset inactive.
          updateConferenceAudioJoined(false);
          break;
      }
    }
    else
    {
      sLog.debug("User state changed to " + status + " but there was no valid conference. So not performing any actions.");
    }
  }

  /**
   * Maps a dial-out error to a conference state change using the action and then the reason or
   * error type. An unknown combination throws IllegalArgumentException, which propagates up
   * through handleError and handleUri.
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
        // Not in a meeting: nothing to update
      }
      else if (ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS.equals(reason))
      {
        // Another call is already in progress, so the client is told to cancel the dial-out before
        // the attempt is marked as failed.
        cancelDialOut();
        mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
      }
      else if (ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(reason) ||
               ZOOM_AD_URI_REASON_DIAL_OUT_NO_CALL_IN_PROGRESS.equals(errorType))
      {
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
      throw new IllegalArgumentException("Unrecognized dial-out error, ErrorType: " + errorType + " Action: " + action + " Reason: " + reason);
    }
  }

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
   * Asks a running client to exit, then drops the current conference. Before that, it tells the
   * headset manager the meeting has ended and re-applies the join options.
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
      if (mConf != null)
      {
        sLog.info("Left conference: " + mConf + " as we are exiting the client");
        notifyHeadsetManagerMeetingEnded();
        resetZoomJoinMeetingOptions();
        mConf = null;
      }
    }
  }

  /**
   * Stops the client and optionally deletes its data, then reports through the callback, which may
   * be null. In a meeting the user must confirm first; polling then waits for the exit and forces
   * a kill when the retries run out.
   */
  @Override
  public void quitMeetingClient(@CustomAnnotations.Nullable final ConferenceService.MeetingClientQuitCallback callback,
                                final boolean clearMeetingData)
  {
    sLog.info("Asked to quit the meeting client.  Also asked to clear its data? " + clearMeetingData);

    if (mClientInfo.isRunning())
    {
      boolean cancelShutdown = false;

      final boolean inMeeting = isConferenceJoined();
      // The in-meeting figure allows 30 checks at 250 ms (about 7.5 s) before a kill, compared
      // with 10 checks (about 2.5 s) otherwise.
      final int numWaitForKills = inMeeting ? NUM_CLIENT_KILL_CHECK_RETRIES_IN_A_MEETING : NUM_CLIENT_KILL_CHECK_RETRIES_NO_MEETING;

      if (inMeeting)
      {
        sLog.info("Asked to shut down when conference in progress");
        SIPCommConfirmDialog dialog = new SIPCommConfirmDialog("service.gui.conf.QUIT_DIALOG_TITLE",
                                                               "service.gui.conf.QUIT_DIALOG_MESSAGE",
                                                               "service.gui.conf.QUIT_DIALOG_CONFIRM_BUTTON",
                                                               "service.gui.CANCEL");

        // showDialog returning false means the user declined, so neither quitting nor data
        // clearing happens.
        cancelShutdown = !dialog.showDialog();

        sLog.info("User cancelled shutdown due to conference in progress? " +
                  cancelShutdown);
      }

      if (!cancelShutdown)
      {
        exitMeetingClient();

        final String name = "ConferenceServiceZoomImpl.exitMeetingClient";
        // The runnable reschedules itself under the names name+1, name+2 and so on. Its retries
        // counter persists across runs because the same instance is reused.
        sThreadingService.submit("ConferenceServiceZoomImpl.exitMeetingClient", new CancellableRunnable()
        {
          private int retries = 0;

          @Override
          public void run()
          {
            try
            {
              ZoomActivator.getUIService().enableWaitingCursor(true);
              // Give the meeting client time to exit
              if (retries <= numWaitForKills && mClientInfo.isRunning())
              {
                sLog.warn("Meeting client still running, attempt " + retries);

                // On the run where retries equals the limit the process is killed. One more run
                // then sees the counter past the limit and completes.
                if (retries == numWaitForKills)
                {
                  // Out of retries, so force the client to stop.
                  sLog.warn("Max number of retries - kill the client");
                  mClientInfo.killProcess();
                }

                retries++;
                sThreadingService.schedule(name + retries,
                                           this,
                                           getKillClientCheckEvery() /* milliseconds */);
              }
              else
              {
                // Once the client has exited, or the retries are spent, the waiting cursor is
                // cleared and the quit is reported as not cancelled.
                ZoomActivator.getUIService().enableWaitingCursor(false);

                if (mClientInfo.isRunning())
                {
                  sLog.error("Could not kill meeting client.");
                }

                meetingClientQuitComplete(callback, clearMeetingData, false);
              }
            }
            catch (Exception e) {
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
   * Meeting data is deleted only when the quit was not cancelled and deletion was asked for; the
   * callback, if given, always hears whether it was cancelled.
   */
  private void meetingClientQuitComplete(@CustomAnnotations.Nullable ConferenceService.MeetingClientQuitCallback callback,
                                         boolean clearMeetingData,
                                         boolean cancelled) {
    sLog.info("onMeetingClientQuitComplete. Cancelled? " + cancelled + " Clearing meeting data? " + clearMeetingData);

    if (!cancelled) {
      if (clearMeetingData) {
        deleteMeetingDirectory();
      }
    }

    if (callback != null) {
      callback.onMeetingClientQuitComplete(cancelled);
    }
  }

  /**
   * Deletes the app-data folder named after the branded application under the home directory; with
   * home "/h" and app "App" that is "/h/App". It does nothing without full service, and failures
   * are logged.
   */
  private void deleteMeetingDirectory()
  {
    if (!isFullServiceEnabled())
    {
      sLog.info("Conference not allowed, not clearing data");
      return;
    }

    mZoomAccountStatus.setHaveAccount(false);
    //get the path the meeting (zoom) app data is stored in.
    //delete that folder.
    sLog.info("Attempting to delete meeting directory");
    String homeDir = sConfigService.global().getScHomeDirLocation();
    File appDataDirectory = new File(homeDir + File.separator + BRAND_APP_NAME);

    try
    {
      FileUtils.deleteDirectory(appDataDirectory);
      sLog.info("Deleted directory:  " + appDataDirectory.getAbsolutePath());
    }
    catch (IOException e)
    {
      sLog.error("Failed to delete directory:  " +
                 appDataDirectory.getAbsolutePath(), e);
    }
  }

  /**
   * Answers the client's authentication request with a token-based login, unless class of service
   * forbids meetings; in that case an error is shown and the client is asked to exit.
   */
  private void handleAuthenticate()
  {
    if (!mZoomAllowedInCoS.get())
    {
      sLog.warn("Ignoring request to authenticate as conference does not allow Zoom");
      // Tell the user that meetings are not allowed
      handleErrorDialog("plugin.conference.UNABLE_TO_AUTHENTICATE_COS");
      // Shut down the zoom client
      exitMeetingClient();
      return;
    }

    loginToConfClient();
  }

  /**
   * Only JoiningBeforeHost=true, in any case, counts as waiting for the host; any other or missing
   * value leaves everything untouched.
   */
  private void handleConferenceState(Map<String, String> params)
  {
    boolean joiningBeforeHost = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_JOIN_BEFORE_HOST));
    String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
    if (joiningBeforeHost)
    {
      sLog.info("Told that conference " + Hasher.logHasher(id) + " is waiting for host");
      // While waiting for a host, an unknown account status triggers a subscriber check.
      if (!mZoomAccountStatus.haveAccount())
      {
        doesConferenceSubscriberExist(this);
      }

      synchronized (mConfLock)
      {
        if (mConf != null) {
          mConf.onConferenceWaitingForHost();
        }
      }
    }
  }

  /**
   * Does nothing without class-of-service permission. Otherwise it fetches a token and sends
   * authenticate with the token, username and vanity URL.
   */
  private void loginToConfClient()
  {
    if (mZoomAllowedInCoS.get()) {
      getToken(new TokenHandler() {
        @Override
        public void onTokenReceived(String token, String dn) {
          makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_AUTHENTICATE, token, dn,
                                   AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL);
        }
      });
    }
  }

  /**
   * Schedules a portal token request after the current back-off delay and passes the token and
   * provisioned username to the handler. Without full service no request is made and only an error
   * is logged.
   */
  private void getToken(final TokenHandler tokenhandler)
  {
    CPTokenGetterCallback callback = new CPTokenGetterCallback()
    {
      @Override
      public void onDataReceived(String token, HashMap<String, Object> tokenObjectAsMap)
      {
        sLog.info("Token received");

        String dn = sConfigService.global().getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
        tokenhandler.onTokenReceived(token, dn);
      }

      @Override
      public void onDataError(CPDataError error)
      {
        sLog.error("Data error getting token for authenticate " + error);
      }

      @Override
      public int getValidFor()
      {
        return TOKEN_VALID_FOR;
      }

      @Override
      public Capability getCapability()
      {
        return Capability.AccessionMeetingSSO;
      }
    };


    if (isFullServiceEnabled())
    {
      final String name = "ConferenceServiceZoomImpl.getToken";
      CancellableRunnable cr = new CancellableRunnable ()
      {
        @Override
        public void run() {
          ZoomActivator.getCommPortalService().getToken(callback, null, true, false);
        }
      };
      // The delay is in milliseconds and starts at 0. After three authentication errors in a row
      // it has grown to 4000 ms.
      sThreadingService.schedule("ConferenceServiceZoomImpl.getToken", cr, mGetTokenDelay);
    }
    else
    {
      sLog.error("User without AMeet in CoS attempting to get authentication token.", new Exception());
    }

  }

  /**
   * Makes sure a conference exists for the reported ID, then passes all the URI parameters to it.
   */
  private void handleAddParticipant(Map<String, String> params)
  {
    String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
    setConfId(id, new ConferenceClientNotInstalledCallback() {
      @Override
      public void onConferenceClientNotInstalled() {
        sLog.error("Unexpected conference client not installed following Add Participant URI callback");
      }
    });

    sendCreateOrAddAnalyticsEvent("Accession Meeting Client", true);

    mConf.handleAddParticipant(params);
  }

  /**
   * Starts at 0, so the first InMeeting URI always looks far from the previous one and never
   * schedules a check.
   */
  private long lastInMeetingUriMessageTime = 0;

  /**
   * Two InMeeting URIs less than 3000 ms apart schedule a single re-check 5000 ms after the later
   * one.
   */
  private static final long URI_POSSIBLE_OVERLAP_TIME_MS = 3000;
  private static final long URI_POSSIBLE_OVERLAP_FIX_DELAY_TIME_MS = 5000;

  /**
   * Reports at t=0 and t=2000 ms are 2000 ms apart, so an InMeetingCheck is scheduled for t=7000,
   * replacing any check still pending.
   */
  private void inMeetingUriReceived() {
    long timeNow = System.currentTimeMillis();

    long timeSinceLastInMeetingUri = timeNow - lastInMeetingUriMessageTime;

    if (timeSinceLastInMeetingUri < URI_POSSIBLE_OVERLAP_TIME_MS) {
      sLog.info("Received 2 inMeeting URIs within " + timeSinceLastInMeetingUri + "ms, < " + URI_POSSIBLE_OVERLAP_TIME_MS + "ms");
      synchronized (mInMeetingCheckLock) {
        if (mInMeetingCheck != null) {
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

  /**
   * Main meeting-state handler. It records overlapping reports, extracts room connector IPv4
   * addresses, and moves the conference into or out of the connected state. It then reschedules
   * the running check and wakes any waiter in maybeUpgradeClient.
   */
  private void handleMeetingState(Map<String, String> params)
  {
    // Any InMeeting value, including false, counts toward overlap detection.
    if (params.get(ZOOM_AD_URI_PARAM_IN_MEETING) != null)
    {
      inMeetingUriReceived();
    }

    boolean inConference = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_IN_MEETING));
    String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
    String roomConnectorValue = params.get(ZOOM_AD_URI_PARAM_ROOM_CONNECTOR);
    String roomConnectorDecoded = null;
    ArrayList<String> roomConnectorIPs = null;

    // The room connector may be given as "<ip> or sip:<ip>"; keep only the IPv4 addresses.
    if(roomConnectorValue != null) {
      try
      {
        roomConnectorDecoded = URLDecoder.decode(roomConnectorValue, "UTF-8");
      }
      catch(UnsupportedEncodingException e)
      {
        sLog.error("Failed to decode URL with room connector details: " + roomConnectorValue);
      }
    }

    if (roomConnectorDecoded != null) {
      roomConnectorIPs = new ArrayList<>();
      String[] parts = roomConnectorDecoded.split("or", 2);

      for (String part : parts)
      {
        String extractedIP = part.split(" ", 2)[0];

        if (StringUtils.isNullOrEmpty(extractedIP))
        {
          continue;
        }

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

    if (inConference)
    {
      sLog.info("Told that conference " + Hasher.logHasher(id) + " is in progress");

      // Listeners hear about the ID change before the conference object is updated.
      setCurrentConferenceId(id);

      if (!mZoomAccountStatus.haveAccount())
      {
        sLog.info("Don't know if we have a Zoom account yet, check now");
        doesConferenceSubscriberExist(this);
      }

      boolean wasInConf;

      synchronized (mConfLock)
      {
        // This flag is read before setConfId so the code can tell whether this is the first report
        // of the meeting.
        wasInConf = mConf != null && mConf.hasConnected();

        setConfId(id, new ConferenceClientNotInstalledCallback()
        {
          @Override
          public void onConferenceClientNotInstalled()
          {
            sLog.error("Unexpected conference client not installed following Conference Progress URI callback");
          }
        });

        mConf.setConferenceState(ExportedConference.ConferenceState.CONNECTED);
        // Pending mute acks are cleared whenever the meeting is reported connected, so stale
        // requests cannot swallow a real state change.
        ackTrackerManager.resetAckTrackers();
        ZoomActivator.getHeadsetManager().outgoingAnswered(mConf.getConfId());
      }

      sLog.info("Already in conference? " + wasInConf);

      // The start event, device settings, audio-join reset and join notice happen only on the
      // first connected report, not on repeats.
      if (!wasInConf)
      {
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_START);

        sendDeviceSettingsToClient();

        // Reset whether computer audio is joined to the configured value.
        updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());

        synchronized (mConfLock)
        {
          mConf.onConferenceJoined();
          if (roomConnectorIPs != null)
          {
            mConf.updateRoomConnectorIPs(roomConnectorIPs);
          }
        }
      }

      setIsInConferenceGlobalStatus(true);
    }
    else
    {
      sLog.info("Told that conference " + Hasher.logHasher(id) + " is over");

      setCurrentConferenceId("");
      onNotInConference();
    }

    // The next running check comes after 30000 ms in a meeting and 600000 ms out of one.
    long delay = inConference ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;
    scheduleMeetingCheck("CSZI.handleConferenceProgress", delay);

    synchronized (mWaitingForConferenceProgressLock)
    {
      // Wakes the maybeUpgradeClient task only when it is waiting for this reply.
      if (mWaitingForConferenceProgress) {
        mWaitingForConferenceProgress = false;
        mWaitingForConferenceProgressLock.notifyAll();
      }
    }
  }

  /**
   * Sets the global in-conference status. Being in a conference also subscribes this service to
   * status changes so a phone call can put the meeting on hold; leaving unsubscribes it.
   */
  private void setIsInConferenceGlobalStatus(boolean inConference) {
    GlobalStatusService statusService = ZoomActivator.getGlobalStatusService();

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
      sLog.warn("Status service null - cannot set isInConference to " +
                inConference + " or add/remove status change listener");
    }
  }

  /**
   * Ends a joined conference: it notifies the headset, resets join options, cancels the conference
   * and records the end event if one was created. The global status is cleared in every case.
   */
  private void onNotInConference()
  {
    synchronized (mConfLock)
    {
      final boolean confIsJoined = isConferenceJoined();

      if (confIsJoined)
      {
        // Check this before the conference is cancelled
        final boolean wereInConference = isConferenceCreated();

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
   * Routes display requests by Screen, ignoring case, to the main-window or settings handler; a
   * missing or unknown screen is logged.
   */
  private void handleDisplayRequest(Map<String, String> params)
  {
    String screen = params.get(ZOOM_AD_URI_PARAM_SCREEN);

    if (screen != null)
    {
      if (ZOOM_AD_URI_VALUE_MAIN.equalsIgnoreCase(screen))
      {
        handleMainFrameRequest(params);
      }
      else if (ZOOM_AD_URI_VALUE_SETTINGS.equalsIgnoreCase(screen))
      {
        handleSettingsRequest(params);
      }
      else
      {
        sLog.error("Unknown request for screen " + screen);
      }
    }
    else
    {
      sLog.error("No screen provided with display request.");
    }
  }

  /**
   * TrayIconClicked shows the main window. MeetingEnded, LoggedIn and Activate are ignored, and
   * any other action is logged and also shows the window.
   */
  private void handleMainFrameRequest(Map<String, String> params)
  {
    String action = params.get(ZOOM_AD_URI_PARAM_ACTION);

    if (action != null)
    {
      if (ZOOM_AD_URI_VALUE_TRAY_ICON_CLICKED.equalsIgnoreCase(action))
      {
        ZoomActivator.getUIService().setVisible(true);
      }
      else if (!ZOOM_AD_URI_VALUE_MEETING_ENDED.equalsIgnoreCase(action) &&
               !ZOOM_AD_URI_VALUE_LOGGED_IN.equalsIgnoreCase(action) &&
               !ZOOM_AD_URI_VALUE_ACTIVATE.equalsIgnoreCase(action))
      {
        sLog.error("Unknown request for action: " + params);
        ZoomActivator.getUIService().setVisible(true);
      }
    }
    else
    {
      sLog.error("No action provided with main display request:" + params);
    }
  }

  /**
   * Maps the tab name to a resource key and brings that localised settings tab to the front;
   * unknown tabs are logged and nothing opens.
   */
  private void handleSettingsRequest(Map<String, String> params)
  {
    String tab = params.get(ZOOM_AD_URI_PARAM_TAB);

    if (tab != null)
    {
      String tabID;

      if (ZOOM_AD_URI_VALUE_GENERAL.equalsIgnoreCase(tab))
      {
        tabID = "service.gui.GENERAL";
      }
      else if (ZOOM_AD_URI_VALUE_AUDIO.equalsIgnoreCase(tab))
      {
        tabID = "impl.neomedia.configform.AUDIO";
      }
      else if (ZOOM_AD_URI_VALUE_VIDEO.equalsIgnoreCase(tab))
      {
        tabID = "impl.neomedia.configform.VIDEO";
      }
      else if (ZOOM_AD_URI_VALUE_CONFERENCE.equalsIgnoreCase(tab))
      {
        tabID = "service.gui.conf.CONFERENCES";
      }
      else
      {
        sLog.error("Unknown request for settings tab: " + params);
        return;
      }

      ConfigurationContainer container =
        ZoomActivator.getUIService().getConfigurationContainer();
      container.bringToFront(sResources.getI18NString(tabID));
    }
    else
    {
      sLog.error("No tab provided with settings display request:" + params);
    }
  }

  /**
   * Appends the token and username as Encrypted and DirectoryNumber pairs. The first successful
   * authenticated request marks the account as existing.
   */
  private boolean makeAuthenticatedRequest(String action,
                                           String token,
                                           String dn,
                                           String... params)
  {
    params = ArrayUtils.addAll(params, new String[] {
      AD_ZOOM_URI_PARAM_ENCRYPTED, token,
      AD_ZOOM_URI_PARAM_DN, dn });

    boolean success = makeRequest(action, params);

    if (success && !mZoomAccountStatus.haveAccount()) {
      sLog.info("The AMeet client is about to create a Zoom account");
      mZoomAccountStatus.setHaveAccount(true);
    }

    return success;
  }

  private boolean makeRequest(String action, String... params)
  {
    if (OSUtils.isWindows())
    {
      action = "/" + action;
    }

    boolean success = false;
    URI uri = null;
    String loggableURI = null;
    try
    {
      URIBuilder builder = new URIBuilder();
      builder.setScheme(BRAND_ZOOM_URI_SCHEME);
      builder.setHost(action);
      // The loggable copy is taken before any parameters are added, so sensitive values reach only
      // the real builder while the copy gets hashes.
      URIBuilder loggableBuilder = new URIBuilder(builder.build());
      if (params != null)
      {
        for (int i = 0; i < params.length; i += 2)
        {
          builder.addParameter(params[i], params[i + 1]);
          loggableBuilder.addParameter(params[i], isSensitiveURIParameter(params[i]) ? Hasher.logHasher(params[i+1]) : params[i+1]);
        }
      }

      uri = builder.build();
      // The hash marker comes out URL-encoded from the builder and is turned back into "(hash)"
      // for the log.
      loggableURI = loggableBuilder.build().toString().replace("%28hash%29", "(hash)");

      sLog.info("Requesting URI " + loggableURI);

      Desktop.getDesktop().browse(uri);
      success = true;
    }
    catch (URISyntaxException e)
    {
      sLog.error("Unable to create uri from " + action, e);
    }
    catch (IOException e)
    {
      // The client could not be reached, so treat it as not installed
      sLog.info("Unable to browse to " + loggableURI + ", error: " + e.getClass());
      // Failing to open the URI marks the client as not installed, so the next withInstalledClient
      // call installs it.
      mClientInstalled = false;
    }

    return success;
  }

  /**
   * True if the name contains any listed word as a case-sensitive substring, so "DisplayName" and
   * "videoCaptureDevice" both match.
   */
  private boolean isSensitiveURIParameter(String string) {
    return SENSITIVE_URI_PROPERTIES.stream().anyMatch(string::contains);
  }

  /**
   * On Mac, with the configuration window visible, opens a display URI in this app's own scheme.
   * Having no Screen parameter, it reaches handleDisplayRequest on return, which only logs.
   */
  private void maybeRegainFocus()
  {
    JDialog configurationFrame = (JDialog)ZoomActivator.getUIService().getConfigurationContainer();

    if (OSUtils.isMac() && configurationFrame.isVisible())
    {
      URI uri = null;
      try
      {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(ConferenceServiceZoomImpl.BRAND_DESKTOP_URI_SCHEME);
        builder.setHost(ZOOM_AD_URI_ACTION_DISPLAY);

        uri = builder.build();
        sLog.info("Sending ourselves a URI " + uri);
        Desktop.getDesktop().browse(uri);
      }
      catch (URISyntaxException e)
      {
        sLog.error("Attempting to send ourselves a URI with illegal syntax: " + uri, e);
      }
      catch (IOException e)
      {
        sLog.error("User default browser not found.", e);
      }
    }
  }

  /**
   * Unregisters Mac notifications, asks the client to exit, stops the installer, then cancels and
   * clears both scheduled checks under their locks. Finally it unregisters from class of service
   * and the avatar updater.
   */
  public void stop()
  {
    sLog.info("Exit");

    if (OSUtils.isMac())
    {
      ZoomMeetingMacOpener.unregisterForNotifications();
    }

    exitMeetingClient();
    mClientInfo.stopInstaller();
    synchronized(mMeetingClientRunningCheckLock)
    {
      mMeetingClientRunningCheck.cancel();
      mMeetingClientRunningCheck = null;
    }

    synchronized(mInMeetingCheckLock)
    {
      if (mInMeetingCheck != null)
      {
        mInMeetingCheck.cancel();
        mInMeetingCheck = null;
      }
    }

    ClassOfServiceService cosService =
        ZoomActivator.getCosService();

    if (cosService != null)
    {
      cosService.unregisterCallback(this);
    }

    mAvatarUpdater.unregisterForNotifications();
  }

  /**
   * After making sure the client is installed, fetches a token and asks the client to show the
   * scheduled list. A failed request goes to the fallback callback, which reinstalls.
   */
  @Override
  public void showScheduledConferences()
  {
    sLog.info("Requesting scheduled conferences panel.");

    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        getToken(new TokenHandler() {
          @Override
          public void onTokenReceived(String token, String dn) {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULED);

            if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                                          token, dn,
                                          AD_ZOOM_URI_PARAM_SCREEN,
                                          AD_ZOOM_URI_VALUE_SCHEDULED,
                                          AD_ZOOM_URI_PARAM_VANITY_URL,
                                          BRAND_VANITY_URL))
            {
              callback.onConferenceClientNotInstalled();
            }
          }
        });
      }
    });
  }

  /**
   * Same flow as the scheduled list but for recorded meetings, with its own analytics event.
   */
  @Override
  public void showRecordedConferences()
  {
    sLog.info("Requesting recorded conferences panel.");

    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        getToken(new TokenHandler() {
          @Override
          public void onTokenReceived(String token, String dn) {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_RECORDED);

            if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                                          token, dn,
                                          AD_ZOOM_URI_PARAM_SCREEN,
                                          AD_ZOOM_URI_VALUE_RECORDED,
                                          AD_ZOOM_URI_PARAM_VANITY_URL,
                                          BRAND_VANITY_URL))
            {
              callback.onConferenceClientNotInstalled();
            }
          }
        });
      }
    });
  }

  // display the dialog on the Swing dispatch thread
  @Override
  public void showJoinConferenceDialog()
  {
    // The callback may run off the Swing thread. In that case it re-posts the whole method to the
    // event dispatch thread, which runs the install check again there before creating the dialog.
    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
      {
        if (!SwingUtilities.isEventDispatchThread()) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              showJoinConferenceDialog();
            }
          });
          return;
        }

        if (mJoinConferenceDialog != null)
        {
          mJoinConferenceDialog.dispose();
        }

        sLog.info("Creating new Join Conference dialog.");

        mJoinConferenceDialog =
          new JoinConferenceDialog(ConferenceServiceZoomImpl.this,
                                   List.of(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN,
                                           ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN));

        WindowUtils.makeWindowVisible(mJoinConferenceDialog, true);
      }
    });
  }

  /**
   * Same token flow, asking the client to show the scheduler screen.
   */
  @Override
  public void showScheduler()
  {
    sLog.info("Show scheduler");

    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        getToken(new TokenHandler() {
          @Override
          public void onTokenReceived(String token, String dn) {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULER);

            if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                                          token, dn,
                                          AD_ZOOM_URI_PARAM_SCREEN,
                                          AD_ZOOM_URI_VALUE_SCHEDULER,
                                          AD_ZOOM_URI_PARAM_VANITY_URL,
                                          BRAND_VANITY_URL))
            {
              callback.onConferenceClientNotInstalled();
            }
          }
        });
      }
    });
  }

  /**
   * Only on Mac with a joined conference is the client brought back to the front; elsewhere it
   * does nothing.
   */
  @Override
  public void bringConferenceToForeground()
  {
    if (isConferenceJoined() && OSUtils.isMac())
    {
      sLog.info("Bringing conference client back to the foreground");
      ZoomMeetingMacOpener.applicationDidBecomeActive();
    }
  }

  protected void initializeConfiguration()
  {
    initializeConfiguration(null);
  }

  /**
   * Sends the various configuration
   * settings to the Zoom client.
   */
  void initializeConfiguration(final ConferenceClientNotInstalledCallback callback)
  {
    // Sends every meeting option and the recordings path, adds device choices when already in a
    // meeting, and then listens for device changes.
    List<String> paramsList = getConfigurationParamsList();

    if (isConferenceJoined())
    {
      addDeviceConfigToSettingsList(paramsList);
    }
    sendSettingsToClient(paramsList, callback);

    sDeviceConfiguration.addPropertyChangeListener(this);
  }

  /** Returns a list containing all available parameter-value pairs to be sent to the Meeting client.
   *
   * Note! The Strings in this list are assigned to their Zoom parameters in the same order as in the returned list.
   *  That is, the get-ith element is assigned to the get-(i+1)th element in the list.
   *
   * Example code:
   *   Arrays.asList("One", "Two")
   * corresponds to
   *   "One=Two" in the Zoom URI call.
   */
  protected List<String> getConfigurationParamsList() {
    // Each option contributes its parameter name and "true" or "false". The recordings path is
    // added last, after the folder is created.
    List<String> paramsList = new ArrayList<>();

    for (ZoomMeetingOption option : ZoomMeetingOption.values())
    {
      paramsList.add(option.getParam());
      paramsList.add(Boolean.toString(option.getValue()));
    }

    // The folder is the localised recorded-meetings name inside the saved-calls path; for example
    // "/rec" and "Meetings" give "/rec/Meetings".
    String recordingsPath = sConfigService.user()
      .getString("net.java.dalvinix.communicator.impl.neomedia.SAVED_CALLS_PATH",
                 ConfigurationUtils.DEFAULT_SAVED_CALLS_PATH);

    String meetingsDirectory = sResources.getI18NString("service.gui.RECORDED_CONFERENCES");

    File meetingsPath = new File(recordingsPath, meetingsDirectory);
    meetingsPath.mkdirs();

    paramsList.add(AD_ZOOM_URI_PARAM_RECORDINGS_PATH);
    paramsList.add(meetingsPath.getAbsolutePath());
    return paramsList;
  }

  /**
   * Sends only the three current device choices, used when a meeting starts, joins or is first
   * reported.
   */
  private void sendDeviceSettingsToClient()
  {
    List<String> paramsList = new ArrayList<>();
    addDeviceConfigToSettingsList(paramsList);

    sendSettingsToClient(paramsList);
  }

  /**
   * Adds each device type's parameter name followed by its current ID. The ID can be null when no
   * device is selected, and on Mac the audio entries carry the device name instead.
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
   * A null callback first goes through withInstalledClient, which calls back with a non-null
   * fallback. The second pass then sends the request and runs the fallback if the request fails.
   */
  private void sendSettingsToClient(
      final List<String> paramsList,
      ConferenceClientNotInstalledCallback callback)
  {
    if (callback == null)
    {
      withInstalledClient(new ConferenceClientInstalledCallback()
      {
        @Override
        public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
        {
          sendSettingsToClient(paramsList, callback);
        }
      });
    }
    else
    {
      sLog.info("Attempting to update conference service settings with parameters: " + paramsList);

      // Only the even positions of the list, which hold the parameter names, go to analytics, so
      // values such as paths are not recorded there.
      sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                                "Settings changed",
                                StringUtils.joinEvenIndexedElements(",", paramsList));

      if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                       paramsList.toArray(new String[0])))
      {
        callback.onConferenceClientNotInstalled();
      }
    }
  }

  /**
   * Overriding forces audio to connect when the configured value is off. Clearing the override
   * resends the configured value, and overriding when audio already connects sends nothing.
   */
  public void overrideAutoConnectAudio(boolean overridden)
  {
    ZoomMeetingOption option = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;

    // Force audio to connect, as the configured value is false
    if (overridden && !option.getValue())
    {
      sLog.info("Overriding automatic connection of audio");

      makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                  option.getParam(), Boolean.toString(true));
    }
    // Revert to the configured behaviour
    else if (!overridden)
    {
      sLog.info("Clearing override to automatically connect audio");

      makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                  option.getParam(), Boolean.toString(option.getValue()));
    }
    else
    {
      // Audio already connects automatically, so nothing to send
      sLog.info("Overriding automatic connection of audio, but already configured as connecting automatically");
    }
  }

  /**
   * Stores a value to be sent later by sendPendingConfigChanges; a second value for the same
   * parameter replaces the first.
   */
  public void setPendingConfigValue(String configParam, boolean value)
  {
    sLog.info("Saving pending conference service setting: " + configParam + "=" + value);

    synchronized(mPendingConfigChanges) {
      mPendingConfigChanges.put(configParam, Boolean.toString(value));
    }
  }

  public void sendPendingConfigChanges() {
    if (mPendingConfigChanges.isEmpty()) {
      sLog.info("No pending config changes to send.");
      return;
    }

    // Copy the pending config under the lock, then send it outside the lock
    final ArrayList<String> params = new ArrayList<>();
    synchronized(mPendingConfigChanges) {
      for (Map.Entry<String, String> entry : mPendingConfigChanges.entrySet()) {
        params.add(entry.getKey());
        params.add(entry.getValue());
      }

      sLog.info("Attempting to send pending conference service settings: " + params);
      // Pending changes are cleared as soon as they are copied, so a failed send is not retried
      // from this map; the failure callback leads to reinstalling instead.
      mPendingConfigChanges.clear();
    }

    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
      {
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                                  "Settings changed",
                                  StringUtils.joinEvenIndexedElements(",", params));

        if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, params.toArray(new String[0]))) {
          callback.onConferenceClientNotInstalled();
        }
      }
    });
  }

  public String getVanityUrl()
  {
    return BRAND_VANITY_URL;
  }

  /**
   * Sends the recorded-meetings folder only when the client is installed, creating the folder
   * first; the analytics event records only the parameter name, not the path.
   */
  public void setRecordingsDirectory(String recordingsPath)
  {
    if (isConfAppInstalled())
    {
      String meetingsDirectory =
        sResources.getI18NString("service.gui.RECORDED_CONFERENCES");

      File meetingsPath =
        new File(recordingsPath + File.separator + meetingsDirectory);

      meetingsPath.mkdirs();

      String path = meetingsPath.getAbsolutePath();
      sLog.info("Attempting to set recorded conferences directory " + path);

      sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                                "Settings changed",
                                AD_ZOOM_URI_PARAM_RECORDINGS_PATH);

      makeRequest(ConferenceServiceZoomImpl.AD_ZOOM_URI_ACTION_SET_CONFIG,
                  AD_ZOOM_URI_PARAM_RECORDINGS_PATH, path);

      maybeRegainFocus();
    }
    else
    {
      sLog.debug("Conference client not installed: Not attempting to set recorded conference directory.");
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Only sends the setting if a conference is in progress, in which case the
    // list of devices has already been sent at conference start. If a
    // conference isn't in progress, cache the updated list of devices.
    boolean sendConfig = isConferenceStarted();

    String name = evt.getPropertyName();
    if ("captureDevice".equals(name))
    {
      // The property name picks the device type; other property names are ignored.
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
   * Asks the client to show the active meeting, but only when one is joined.
   */
  @Override
  public void displayActiveMeeting()
  {
    if (isConferenceJoined())
    {
      sLog.debug("Request the conference client to display the active meeting");
      makeRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                  AD_ZOOM_URI_PARAM_SCREEN,
                  AD_ZOOM_URI_VALUE_ACTIVE_MEETING);
    }
    else
    {
      sLog.debug("No active meeting to display");
    }
  }

  /**
   * Records the conference before checking the install, so the failure callback can end it. Once
   * installed, the client is asked to join. On success the device settings are sent, the state
   * becomes JOINING, checks start and other calls are held.
   */
  @Override
  public void joinConference(final String conferenceId,
                             final String initiator,
                             final ChatRoom chatRoom,
                             final CallConference upliftedCall)
  {
    sLog.info("joinConference with ID " + Hasher.logHasher(conferenceId) + " initiator: " +
              PrivacyUtils.sanitiseChatAddress(initiator) + " chatRoom: " + chatRoom + " upliftedCall: " +
              upliftedCall);

    setConfId(conferenceId, initiator, upliftedCall, chatRoom,
              new ConferenceClientNotInstalledCallback()
              {
                @Override
                public void onConferenceClientNotInstalled()
                {
                  sLog.error("Conference client not installed following Join Conference!");
                  notifyHeadsetManagerMeetingEnded();
                  resetZoomJoinMeetingOptions();
                }
              });

    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
      {
        mConf.preparingToJoinConference();
        // Dual-monitor settings are refreshed and sent before the join request, so the client has
        // them when the meeting opens.
        refreshDualMonitorConfig();
        boolean requestSucceeded = makeRequest(AD_ZOOM_URI_ACTION_JOIN,
                                               AD_ZOOM_URI_PARAM_ID,
                                               conferenceId,
                                               AD_ZOOM_URI_PARAM_NAME,
                                               ConferenceServiceZoomImpl.getDisplayName());
        sLog.debug("Request succeeded? " + requestSucceeded);
        // A failed join request undoes the preparation, ends the headset meeting, resets options
        // and triggers the reinstall fallback.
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

          synchronized (mConfLock)
          {
            if (mConf != null)
            {
              mConf.setConferenceState(ExportedConference.ConferenceState.JOINING);
            }
          }

          scheduleMeetingCheck("CSZI.joinConference", IN_MEETING_CHECK_EVERY);

          // The call being uplifted into this meeting, if any, stays active while every other call
          // is held.
          putAllOtherCallsOnHold(upliftedCall);
        }
      }
    });
  }

  /**
   * Holds every active peer whose call is in a different conference from upliftedCall. With a null
   * upliftedCall every call is held; a failed hold is logged and the loop carries on.
   */
  private void putAllOtherCallsOnHold(@CustomAnnotations.Nullable CallConference upliftedCall)
  {
    sLog.info("Put all calls on hold except " + upliftedCall);

    List<CallPeer> callPeers = getActiveCallPeers();

    for (CallPeer callPeer : callPeers)
    {
      Call activeCall = callPeer.getCall();

      if (activeCall != null && !activeCall.getConference().equals(upliftedCall))
      {
        sLog.info("Putting peer on hold " + callPeer);

        ProtocolProviderService provider = activeCall.getProtocolProvider();
        OperationSetBasicTelephony<?> telephony =
          (OperationSetBasicTelephony<?>)provider.
          getOperationSet(OperationSetBasicTelephony.class);
        try
        {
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
   * Records the conference and marks it started, then fetches a token and asks the client to start
   * it. The running check is scheduled whether the request succeeded or not.
   */
  @Override
  public void startConference(final String conferenceId,
                              final ConferenceClientNotInstalledCallback callback)
  {
    sLog.info("startConference with ID " + Hasher.logHasher(conferenceId));

    setConfId(conferenceId, callback);
    mConf.onConferenceStarted();

    getToken(new TokenHandler() {
      @Override
      public void onTokenReceived(String token, String dn) {
        sLog.info("Received token from server, starting conference");

        mConf.preparingToJoinConference();
        refreshDualMonitorConfig();

        // The start request carries the ID, display name and vanity URL, plus the token pair added
        // by makeAuthenticatedRequest.
        if (makeAuthenticatedRequest (AD_ZOOM_URI_ACTION_START,
                                      token, dn,
                                      AD_ZOOM_URI_PARAM_ID, conferenceId,
                                      AD_ZOOM_URI_PARAM_NAME, ConferenceServiceZoomImpl.getDisplayName(),
                                      AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL))
        {
          sendDeviceSettingsToClient();
          synchronized (mConfLock)
          {
            if (mConf != null)
            {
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
      }
    });
  }

  @Override
  public void inviteByPairing(final String pairingCode)
  {
    // Fetches a token, then sends the pairing code with the current conference ID and credentials;
    // the result comes back as a pairingRet URI.
    getToken(new TokenHandler() {
      @Override
      public void onTokenReceived(String token, String dn) {
        sLog.debug("Request the conference client to invite using pairing");

        String confId;
        synchronized (mConfLock)
        {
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
   * Sends the room address as roomIP, leaves roomName and e164Num empty, and sends the room type's
   * enum name; the result comes back as a calloutRet URI.
   */
  @Override
  public void inviteRoomCallOut(String roomDetails, ConferenceService.RoomSystemType roomType)
  {
    sLog.debug("Request to invite room by callout");

    makeRequest(AD_ZOOM_URI_ACTION_ROOM_CALLOUT,
                AD_ZOOM_URI_PARAM_ROOM_NAME, "",
                AD_ZOOM_URI_PARAM_ROOM_IP, roomDetails,
                AD_ZOOM_URI_PARAM_E164, "",
                AD_ZOOM_URI_PARAM_ROOM_TYPE, roomType.name());
  }

  @Override
  public void inviteDialOut(String number, String displayName)
  {
    sLog.debug("Request to invite participant by dial-out");

    // The number is converted to E.164 format before it goes into the request.
    number = phoneNumberUtils.formatNumberToE164(number);

    makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT,
                AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION,
                AD_ZOOM_URI_VALUE_CALL,
                AD_ZOOM_URI_PARAM_NUMBER,
                number,
                AD_ZOOM_URI_PARAM_USERNAME,
                displayName);

    // A timer task fires after 60000 ms unless a dialOutRet or dial-out error clears it first.
    // When it fires it cancels the dial-out and reports a timeout to the conference.
    mDialOutTimeoutTask = new TimerTask()
    {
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
   * Sends the cancel request. It leaves mDialOutTimeoutTask alone; a dialOutRet or dial-out error
   * from the client clears that task.
   */
  @Override
  public void cancelDialOut()
  {
    sLog.debug("Request to cancel dial-out attempt");

    makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT,
                AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION,
                AD_ZOOM_URI_VALUE_CANCEL);
  }

  private static String getDisplayName()
  {
    return ZoomActivator.getGlobalDisplayDetailsService().getGlobalDisplayName();
  }

  /**
   * Called on global status changes while in a conference. Starting a phone call leaves computer
   * audio if it was joined and marks the meeting on hold, and ending the call rejoins audio only
   * if it was joined before the hold. The two hold checks keep repeated events from toggling it
   * twice.
   */
  @Override
  public void onStatusChanged()
  {
    synchronized (mHoldLock)
    {
      GlobalStatusService statusService =
          ZoomActivator.getGlobalStatusService();

      if (statusService.isLocallyOnThePhone() && !mConferenceIsOnHold)
      {
        sLog.info("On the phone, put meeting on hold");
        // Remember whether audio was joined so it can be restored after the call
        mConferenceAudioJoinedBeforeHold = mConferenceAudioJoined;
        if (mConferenceAudioJoined) {
          makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                      AD_ZOOM_URI_PARAM_ACTION,
                      AD_ZOOM_URI_VALUE_LEAVE_VOIP_AUDIO);
          updateConferenceAudioJoined(false);
        }
        mConferenceIsOnHold = true;
      }
      else if (!statusService.isLocallyOnThePhone() && mConferenceIsOnHold)
      {
        sLog.info("Off the phone, take meeting off hold");
        if (mConferenceAudioJoinedBeforeHold) {
          makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                      AD_ZOOM_URI_PARAM_ACTION,
                      AD_ZOOM_URI_VALUE_JOIN_VOIP_AUDIO);
          // Update the headset manager directly, as no audio joined event may follow
          updateConferenceAudioJoined(true);
        }

        mConferenceIsOnHold = false;
      }
    }
  }

  /**
   * Ends the headset meeting and resets options before dropping the conference, and clears the
   * hold flag so the next meeting starts fresh.
   */
  @Override
  public void onConferenceCancelled()
  {
    notifyHeadsetManagerMeetingEnded();
    resetZoomJoinMeetingOptions();

    synchronized (mConfLock)
    {
      sLog.info("Conference cancelled " + mConf);
      if (mConf != null)
      {
        mConf = null;
      }
    }

    synchronized (mHoldLock) {
      mConferenceIsOnHold = false;
    }
  }

  /**
   * Removes and returns the dialog for the ID under the map lock, or null if none is open.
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
   * Closes the dialog and tells the headset and sender before joining. A tied call is marked
   * UPLIFTING, and audio-joined starts from the configured connect-audio option.
   */
  @Override
  public void acceptConferenceInvite(String conferenceId,
                                     String from,
                                     ChatRoom chatRoom,
                                     CallConference call,
                                     String answeredWithAnalyticParam)
  {
    sLog.info("Accepting invite to " + Hasher.logHasher(conferenceId)
              + " from " + PrivacyUtils.sanitiseChatAddress(from)
              + " chat room " + chatRoom);

    removeReceivedConfDialog(conferenceId);

    ZoomActivator.getHeadsetManager().incomingAnswered(conferenceId);
    // Set the audio joined state from the configured connect-audio option.
    updateConferenceAudioJoined(ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN.getValue());

    JSONObject msgJson = createSpecialMessageJson(conferenceId, ACTION_ACCEPT, false, from);
    if (chatRoom == null)
    {
      sendHiddenMessage(from, msgJson);
    }
    else
    {
      sendHiddenMessage(chatRoom, msgJson);
    }

    if (call != null)
    {
      sLog.debug("Setting call state to uplifting for CallConference:" + call.hashCode());
      call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
    }

    List<AnalyticsParameter> parameters = new ArrayList<>();
    parameters.add(new AnalyticsParameterSimple("From", "Invite"));

    if (answeredWithAnalyticParam != null)
    {
      parameters.add(new AnalyticsParameterSimple("Answered with", answeredWithAnalyticParam));
    }

    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED, parameters);

    joinConference(conferenceId, from, chatRoom, call);
  }

  /**
   * Closes the dialog, ends the headset meeting and sends Reject with the Timeout flag by the same
   * route the invite came. A tied call goes back to DEFAULT.
   */
  @Override
  public void rejectConferenceInvite(String conferenceId,
                                     String from,
                                     ChatRoom chatRoom,
                                     CallConference upliftedCall,
                                     boolean isTimeout,
                                     String answeredWithAnalyticParam)
  {
    sLog.info("Rejecting invite to " +  Hasher.logHasher(conferenceId)
              + " from " + PrivacyUtils.sanitiseChatAddress(from)
              + " chat room " + chatRoom
              + " isTimeout " + isTimeout);
    removeReceivedConfDialog(conferenceId);
    ZoomActivator.getHeadsetManager().ended(conferenceId);

    JSONObject msgJson = createSpecialMessageJson(conferenceId, ACTION_REJECT, false, from);
    msgJson.put(JSON_PARAM_TIMEOUT, isTimeout);
    if (chatRoom == null)
    {
      sendHiddenMessage(from, msgJson);
    }
    else
    {
      sendHiddenMessage(chatRoom, msgJson);
    }

    if (upliftedCall != null)
    {
      sLog.debug("Setting call state to default for CallConference:" + upliftedCall.hashCode());
      upliftedCall.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
    }

    List<AnalyticsParameter> parameters = new ArrayList<>();
    if (answeredWithAnalyticParam != null)
    {
      parameters.add(new AnalyticsParameterSimple("Answered with",
                                                  answeredWithAnalyticParam));
    }

    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED, parameters);
  }

  /**
   * Returns null without a current conference ID; otherwise the vanity URL plus "/j/" plus the ID,
   * such as "V/j/123" for vanity "V" and ID "123".
   */
  @Override
  public String getJoinConferenceUrl()
  {
    String confUrl = null;

    if (mConf != null && mConf.getConfId() != null)
    {
      confUrl = createJoinConfUrl(mConf.getConfId());
      sLog.debug("Returning conference URL: " + confUrl.replaceAll(mConf.getConfId(), Hasher.logHasher(mConf.getConfId())));
    }
    else
    {
      sLog.debug("Returning conference URL: " + confUrl);
    }

    return confUrl;
  }

  private String createJoinConfUrl(String confId)
  {
    // j = join conference
    return BRAND_VANITY_URL + "/j/" + confId;
  }

  @Override
  public ConfigurationPanel createConfigPanel()
  {
    return new ZoomConfigPanel(this);
  }

  @Override
  public void showAdvancedSettings()
  {
    mWebpageOpener.getZPKAndOpenPage(ZOOM_SETTINGS_PATH);
  }

  @Override
  public void showWebinarManagement()
  {
    mWebpageOpener.getZPKAndOpenPage(WEBINAR_MANAGEMENT_PATH);
  }

  @Override
  public HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener()
  {
    return headsetManagerListener;
  }

  /**
   * Sends mute or unmute to the client only when computer audio is joined, and records it in the
   * ack tracker so the client's echo is not passed back to the headset. An ID mismatch is only
   * warned about, after the request has been sent.
   */
  public void setConferenceMute(boolean mute, String conferenceID)
  {
    if (isConfAppInstalled())
    {
      // Only set audio mute while computer audio is on
      if (mConferenceAudioJoined)
      {
        String action = mute ? AD_ZOOM_URI_VALUE_MUTE : AD_ZOOM_URI_VALUE_UNMUTE;
        makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                    AD_ZOOM_URI_PARAM_ACTION, action);
        ackTrackerManager.requestSent(mute ? RequestType.MUTE_TRUE : RequestType.MUTE_FALSE);
        sLog.debug("Setting conference mute state to: " + mute);
      }
      else
      {
        sLog.debug("Not pushing headset mute state to Accession Meeting as audio is not joined");
      }

      String currentConfId = mConf == null ? null : mConf.getConfId();
      if (!conferenceIsValid(mConf) ||
          !conferenceID.equals(currentConfId))
      {
        sLog.warn("Request to set meeting mute state with mismatching IDs. Input ID: " + Hasher.logHasher(conferenceID) + " and current ID: " + Hasher.logHasher(currentConfId) + " should match");
      }
    }
    else
    {
      sLog.debug("Not pushing headset mute state to Accession Meeting as Meeting is not installed");
    }
  }

  /**
   * Asks the client to leave the meeting only when the given ID equals the current conference's
   * ID.
   */
  public void endMeeting(String conferenceID)
  {
    if (conferenceIsValid(mConf) &&
        mConf.getConfId().equals(conferenceID))
    {
      sLog.debug("Ending/leaving the meeting");
      makeRequest(AD_ZOOM_URI_ACTION_MEETING_CMD,
                  AD_ZOOM_URI_PARAM_ACTION,
                  AD_ZOOM_URI_VALUE_DEFAULT_LEAVE_ACTION);
    }
  }

  private void notifyHeadsetManagerMeetingEnded() {
    if (conferenceIsValid(mConf)) {
      ZoomActivator.getHeadsetManager().ended(mConf.getConfId());
    }
  }

  /**
   * Re-applies the configured connect-audio and disable-video values through setValue. Then, 1500
   * ms later, it sends whatever config changes are pending.
   */
  private void resetZoomJoinMeetingOptions() {
    sLog.debug("Resetting Zoom join meeting options");

    // Re-apply the configured join options to the client.
    ZoomMeetingOption connectAudio = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;
    connectAudio.setValue(this, connectAudio.getValue());

    ZoomMeetingOption disableVideo = ZoomMeetingOption.DISABLE_VIDEO_ON_JOIN;
    disableVideo.setValue(this, disableVideo.getValue());

    // Send the changes to the meeting after a short delay.
    CancellableRunnable cr = new CancellableRunnable ()
    {
      @Override
      public void run() {
        sendPendingConfigChanges();
      }
    };
    sThreadingService.schedule("ConferenceServiceZoomImpl.sendPendingConfigChanges", cr, SEND_CONFIGURATION_CHANGES_DELAY_IN_MS);
  }

  /**
   * Re-applies the configured dual-monitor value and sends pending changes at once, without the
   * delay used for join options.
   */
  private void refreshDualMonitorConfig()
  {
    boolean dualMonitorsEnabled = ZoomMeetingOption.DUAL_MONITOR_STREAMING.getValue();
    ZoomMeetingOption.DUAL_MONITOR_STREAMING.setValue(this, dualMonitorsEnabled);
    sLog.debug("Refreshing dual monitor config.  Enabled? " + dualMonitorsEnabled);

    sendPendingConfigChanges();
  }

  /**
   * True only when a conference exists and has an ID; many helpers require this before they touch
   * the headset manager.
   */
  private static boolean conferenceIsValid(Conference conference)
  {
    return ((conference != null) && (conference.getConfId() != null));
  }

  /**
   * Stores the audio-joined state and, for a valid conference, marks its headset meeting active or
   * inactive to match.
   */
  @VisibleForTesting
  protected void updateConferenceAudioJoined(boolean joined)
  {
    mConferenceAudioJoined = joined;
    if (conferenceIsValid(mConf))
    {
      ZoomActivator.getHeadsetManager().setActive(mConf.getConfId(), joined);
    }
  }

  /**
   * Polls whether the client process is running. If not, it ends the conference, then reschedules
   * itself 30000 ms later while running in a meeting and 600000 ms later otherwise.
   */
  private class MeetingClientRunningCheck extends CancellableRunnable
  {
    private int mRunCount = 0;

    @Override
    public void run()
    {
      boolean appRunning = mClientInfo.isRunning();

      if (!appRunning)
      {
        sLog.debug("Conf app is not running");
        onNotInConference();
      }

      // Each run uses a new schedule name with an increasing counter, such as "-1", "-2" and so
      // on.
      String name = "CSZI.MeetingClientRunningCheck-" + ++mRunCount;
      long delay = (appRunning && isConferenceJoined()) ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;

      // Rescheduling checks cancellation under the lock, so a check cancelled by
      // scheduleMeetingCheck or stop does not put itself back.
      synchronized(mMeetingClientRunningCheckLock)
      {
        if (!isCancelled())
        {
          sThreadingService.schedule(name, this, delay);
        }
      }
    }
  }

  /**
   * Returns the 250 ms polling interval, shared by the upgrade path and the quit path.
   */
  @VisibleForTesting
  long getKillClientCheckEvery()
  {
    return KILL_CLIENT_CHECK_EVERY;
  }

  /**
   * Guards mInMeetingCheck, which inMeetingUriReceived replaces and stop cancels.
   */
  private Object mInMeetingCheckLock = new Object();
  private CancellableRunnable mInMeetingCheck;

  /**
   * Runs once after overlapping InMeeting reports. It asks the client again for its meeting state
   * and repeats the login.
   */
  private class InMeetingCheck extends CancellableRunnable
  {
    @Override
    public void run()
    {
      sLog.info("InMeetingCheck firing");
      sendQueryInMeetingStateRequest();
      // Also re-authenticate with the meeting client
      loginToConfClient();
    }
  }

  /**
   * Constant names match the result values the client sends; valueOf in handlePairingReturn
   * selects one. Failures other than an invalid code share the generic pairing-failed dialog.
   */
  private static enum ZoomClientPairingResult
  {
    pairing_success
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Pairing succeeded");
      }
    },
    pairing_meeting_not_exist
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Pairing failed: Meeting doesn't exist");
        handleFailed(cszi);
      }
    },
    pairing_invalid_pairingcode
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Pairing failed: Invalid pairing code");
        cszi.showErrorDialog("service.gui.conf.TITLE_INVALID_PAIRING_ERROR",
                             "plugin.conference.ROOM_PAIRING_INVALID_CODE");
      }
    },
    pairing_no_privilege
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Pairing failed: No privilege");
        handleFailed(cszi);
      }
    },
    pairing_failed
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Pairing failed: Unknown reason");
        handleFailed(cszi);
      }
    };

    /**
     * Default handler, used only by a constant that does not override it.
     */
    public void handle(ConferenceServiceZoomImpl cszi)
    {
      sLog.error("Unhandled pairing result");
    }

    private static void handleFailed(ConferenceServiceZoomImpl cszi)
    {
      // catch-all error for non-user-error specific messages
      cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                           "plugin.conference.ROOM_PAIRING_FAILED");
    }
  }

  /**
   * Success and ringing are only logged, while timeout and failure show the room-invite error
   * dialog.
   */
  private static enum ZoomClientRoomCallOutStatus
  {
    callout_success
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Room call-out succeeded");
      }
    },
    callout_ring
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Room call-out status: ringing");
      }
    },
    callout_timeout
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.error("Room call-out failed: timeout");
        handleFailed(cszi);
      }
    },
    callout_failed
    {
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
      // catch-all error for non-user-error specific messages
      cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                           "plugin.conference.ROOM_CALLOUT_ERROR");
    }
  }

  /**
   * Constant names match the status values of a dialOutRet URI. Terminal results are passed to the
   * conference's dial-out state, and intermediate ones are only logged.
   */
  private static enum ZoomClientPhoneDialOutStatus
  {
    calling
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Dial-out status: calling");
      }
    },
    ringing
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Dial-out status: ringing");
      }
    },
    accept
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Dial-out status: accept");
      }
    },
    busy
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Dial-out attempt failed: participant busy");
        cszi.mConf.onDialOutStateChange(Conference.DialOutResult.BUSY);
      }
    },
    not_available
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.error("Dial-out attempt failed: participant not available");
        cszi.mConf.onDialOutStateChange(Conference.DialOutResult.UNAVAILABLE);
      }
    },
    user_hangup
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.error("Dial-out attempt failed: hung up");
        cszi.mConf.onDialOutStateChange(Conference.DialOutResult.HUNGUP);
      }
    },
    other_fail
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.error("Dial-out attempt failed: other fail");
        // A generic failure is reported by what the conference was doing: a failed attempt while
        // ATTEMPTING, a failed cancel while CANCELLING, and nothing in any other state.
        switch (cszi.mConf.getDialOutState())
        {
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
    join_success
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Dial-out attempt succeeded.");
        cszi.mConf.onDialOutStateChange(Conference.DialOutResult.SUCCESS);
      }
    },
    /**
     * Also used by the inviteDialOut timer when the client never replies.
     */
    timeout
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.error("Dial-out attempt failed: timeout");
        cszi.mConf.onDialOutStateChange(Conference.DialOutResult.TIMEOUT);
      }
    },
    start_cancel
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Cancelling dial-out");
      }
    },
    call_canceled_success
    {
      @Override
      public void handle(ConferenceServiceZoomImpl cszi)
      {
        sLog.debug("Cancel dial-out succeeded.");
        cszi.mConf.onDialOutCancelStateChange(Conference.DialOutResult.SUCCESS);
      }
    },
    call_canceled_fail
    {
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
   * Error types named by the ErrorType value of an error URI. Each carries whether it may be
   * handled without branding and overrides handle, unless the default log-only handler suffices.
   */
  private static enum ZoomClientErrorType
  {
    /**
     * Shows an in-progress message only for join or start actions; other actions are only logged.
     */
    Already_In_A_Call(false) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        boolean isJoin = isJoin(action);

        if (isJoin || isStart(action))
        {
          cszi.handleErrorDialog(isJoin ?
                                 "plugin.conference.UNABLE_TO_JOIN_IN_PROG" :
                                 "plugin.conference.UNABLE_TO_START_IN_PROG");
        }
        else
        {
          sLog.error("Conference full but bad action: " + action);
        }
      }
    },
    /**
     * Shows a message for join or start, then asks the client to exit whatever the action was.
     */
    clientError(false) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        boolean isJoin = isJoin(action);

        if (isJoin || isStart(action))
        {
          cszi.handleErrorDialog(isJoin ?
                                 "plugin.conference.UNABLE_TO_JOIN_CLIENT" :
                                 "plugin.conference.UNABLE_TO_START_CLIENT");
        }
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
          cszi.handleErrorDialog(isJoin ?
                                 "plugin.conference.UNABLE_TO_JOIN_NETWORK" :
                                 "plugin.conference.UNABLE_TO_START_NETWORK");
        }
      }
    },
    /**
     * For join or start, shows the full message and cancels the conference through
     * onConferenceCancelled, which also resets headset and options.
     */
    meetingFull(false) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        boolean isJoin = isJoin(action);

        if (isJoin || isStart(action))
        {
          cszi.handleErrorDialog(isJoin ?
                                 "plugin.conference.UNABLE_TO_JOIN_FULL" :
                                 "plugin.conference.UNABLE_TO_START_FULL");
          cszi.onConferenceCancelled();
        }
        else
        {
          sLog.error("Conference full but bad action: " + action);
        }
      }
    },
    meetingDoesNotExist(false) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        String errorMessageId = isJoin(action) ?
                                "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT" :
                                "plugin.conference.UNABLE_TO_START_NON_EXISTENT";

        handleNoMeeting(cszi, action, errorMessageId);
      }
    },
    /**
     * Records the failure reason for analytics, then routes a locked meeting to its own dialog.
     * Full and missing meetings go to their handlers, and anything else shows the client error and
     * cancels the conference.
     */
    joinMeetingError(false) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action +
                   " and reason " + reason);
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOIN_FAILED,
                                  "err", reason);

        if (ConferenceServiceZoomImpl.LOCKED.equals(reason))
        {
          cszi.handleErrorDialog("plugin.conference.UNABLE_TO_JOIN_LOCKED");
        }
        else if (ConferenceServiceZoomImpl.FULL.equals(reason))
        {
          meetingFull.handle(action, reason, cszi);
        }
        else if (ConferenceServiceZoomImpl.MEETING_NOT_EXIST.equals(reason))
        {
          meetingDoesNotExist.handle(action, reason, cszi);
        }
        else
        {
          String errorMessageId = isJoin(action) ?
                                  "plugin.conference.UNABLE_TO_JOIN_CLIENT" :
                                  "plugin.conference.UNABLE_TO_START_CLIENT";
          handleNoMeeting(cszi, action, errorMessageId);
        }
      }
    },
    meetingHasEnded(false) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        String errorMessageId = isJoin(action) ?
                                "plugin.conference.UNABLE_TO_JOIN_ENDED" :
                                "plugin.conference.UNABLE_TO_START_ENDED";

        handleNoMeeting(cszi, action, errorMessageId);
      }
    },
    /**
     * These types keep the default handler, which only logs the action and reason.
     */
    requestInvalid(true),
    unknownRequest(true),
    /**
     * A badRequest for dialOut or dialOutCancel is treated as a dial-out error; for any other
     * action it falls back to the default log-only handler.
     */
    badRequest(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        if (AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action) ||
            AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL.equals(action))
        {
          cszi.handleDialOutError(this.toString(), action, reason);
        }
        else
        {
          super.handle(action, reason, cszi);
        }
      }
    },
    No_Meeting_ID(true),
    No_Pair_Code(true),
    /**
     * The client says no meeting is active, so the conference is ended as if the meeting had
     * finished.
     */
    Not_In_Meeting(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        // Treat as no longer in a conference
        cszi.onNotInConference();
      }
    },
    /**
     * On start, retries the start for the current conference, which fetches a new token. On
     * display, it reopens the scheduler, and for anything else it backs off and re-authenticates.
     */
    authenticationError(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        if (isStart(action))
        {
          String confId;
          synchronized (cszi.mConfLock)
          {
            confId = (cszi.mConf != null) ? cszi.mConf.getConfId() : null;
          }

          cszi.startConference(confId, new ConferenceClientNotInstalledCallback()
          {
            @Override
            public void onConferenceClientNotInstalled()
            {
              sLog.error("Zoom client which sent authentication error not installed!", new Exception());
            }
          });
        }
        else if (isDisplay(action))
        {
          cszi.showScheduler();
        }
        else
        {
          // Back off before the next token request, doubling each time up to the maximum.
          ConferenceServiceZoomImpl.mGetTokenDelay = ConferenceServiceZoomImpl.mGetTokenDelay == 0 ? 1000 :
              Math.min(ConferenceServiceZoomImpl.mGetTokenDelay * 2, ConferenceServiceZoomImpl.MAX_GET_TOKEN_DELAY);
          // From 0 the delay goes to 1000 ms and then doubles through 2000, 4000, 8000, 16000 and
          // 32000 ms; the next doubling to 64000 is capped at 60000 ms.
          sLog.info("GetToken back-off delay now " + ConferenceServiceZoomImpl.mGetTokenDelay + "ms");
          cszi.handleAuthenticate();
        }
      }
    },
    /**
     * Shows the room-invite failure dialog with the pairing-failed message.
     */
    Pairing_Error(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        handleRoomFailed(cszi, "plugin.conference.ROOM_PAIRING_FAILED");
      }
    },
    /**
     * getErrorType matches on toString, so this type is found only when ErrorType is
     * "323_Not_Enabled".
     */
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
        return "323_Not_Enabled";
      }
    },
    /**
     * Passes the error name as the error type to handleDialOutError, together with the reported
     * action and reason.
     */
    dialoutError(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        cszi.handleDialOutError(this.toString(), action, reason);
      }
    },

    /**
     * The DialOut_* types pass their own name as the reason. For example,
     * ErrorType=DialOut_AnotherCallInProgress with action dialOut cancels the dial-out and marks
     * it UNKNOWN.
     */
    DialOut_Error(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
        dialoutError.handle(action, this.toString(), cszi);
      }
    },
    DialOut_NotInMeeting(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
        dialoutError.handle(action, this.toString(), cszi);
      }
    },
    DialOut_AnotherCallInProgress(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
        dialoutError.handle(action, this.toString(), cszi);
      }
    },
    DialOut_NoCallInProgress(true) {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi) {
        dialoutError.handle(action, this.toString(), cszi);
      }
    };

    // Whether handling this error requires Zoom to be allowed by the branding.
    public final boolean requiresZoomBranding;

    /**
     * The flag is read by uriRequiresZoomBranding; false lets an error URI through when branding
     * lacks meeting values.
     */
    ZoomClientErrorType(boolean requiresZoomBranding)
    {
      this.requiresZoomBranding = requiresZoomBranding;
    }

    /**
     * Linear, case-sensitive search on each type's toString; null when nothing matches.
     */
    public static ZoomClientErrorType getErrorType(String error)
    {
      for (ZoomClientErrorType type : ZoomClientErrorType.values())
      {
        if ((type.toString().equals(error)))
        {
          return type;
        }
      }

      return null;
    }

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
     * Only join and start actions show the message and cancel the conference; others are logged
     * and left alone.
     */
    private static void handleNoMeeting(ConferenceServiceZoomImpl cszi,
                                        String action,
                                        String errorMessageId)
    {
      if (!isJoin(action) && !isStart(action))
      {
        sLog.error("Unexpected 'no meeting' error for action: " + action);
        return;
      }

      cszi.handleErrorDialog(errorMessageId);

      synchronized (cszi.mConfLock)
      {
        if (cszi.mConf != null)
        {
          cszi.mConf.cancel(false);
        }
      }
    }

    private static void handleRoomFailed(ConferenceServiceZoomImpl cszi, String messageId)
    {
      cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE", messageId);
    }
  }

  /**
   * The three device kinds sent to the client. Each reads its current device from the device
   * configuration and caches the last ID it saw.
   */
  private static enum DeviceType
  {
    AUDIO_CAPTURE(ZOOM_AD_URI_VALUE_AUDIO_CAPTURE_DEVICE_TYPE)
    {
      protected Device getDevice()
      {
        return sDeviceConfiguration.getAudioCaptureDevice();
      }
    },
    AUDIO_PLAYBACK(ZOOM_AD_URI_VALUE_AUDIO_PLAYBACK_DEVICE_TYPE)
    {
      protected Device getDevice()
      {
        return sDeviceConfiguration.getAudioPlaybackDevice();
      }
    },
    VIDEO_CAPTURE(ZOOM_AD_URI_VALUE_VIDEO_CAPTURE_DEVICE_TYPE)
    {
      protected Device getDevice()
      {
        return sDeviceConfiguration.getVideoCaptureDevice(MediaUseCase.CALL);
      }
    };

    /**
     * Enum constants exist once per class loader, so this cache is effectively shared by every
     * service instance.
     */
    protected String mUID;
    private String mParam;

    DeviceType(String param)
    {
      mParam = param;
    }

    protected abstract Device getDevice();

    /**
     * Returns null with no device selected. On Mac the audio kinds send the device name while
     * video sends the UID; elsewhere all three send the UID.
     */
    private String getUID()
    {
      Device device = getDevice();
      String uid = null;

      if (device != null)
      {
        uid = (OSUtils.isMac() && (this != VIDEO_CAPTURE)) ? device.getName() : device.getUID();
      }

      return uid;
    }

    public String toString()
    {
      return mParam;
    }

    /**
     * Only acts when the client is installed and the ID has changed. The new ID is always cached,
     * but it is sent at once, followed by maybeRegainFocus, only during a conference.
     */
    private void setDevice(ConferenceServiceZoomImpl cszi, boolean sendConfig)
    {
      if (cszi.isConfAppInstalled())
      {
        String uid = getUID();
        // Check if uid has changed, and send the audio device to the meeting if so
        if (mUID == null || !mUID.equals(uid))
        {
          mUID = uid;

          if (sendConfig)
          {
            sLog.info("Updating Zoom client with  " + this + " for device: " + mUID);

            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG,
                                      "Settings changed",
                                      mParam);

            cszi.makeRequest(ConferenceServiceZoomImpl.AD_ZOOM_URI_ACTION_SET_CONFIG, mParam, mUID);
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
   * Holds whether a meeting account exists and persists each value to user config. The avatar
   * updater hears about a new account only on false to true, and about a missing account whenever
   * false is set.
   */
  private class ZoomAccountStatus
  {
    private boolean mHaveZoomAccount = false;

    public void setHaveAccount(boolean haveAccount)
    {
      boolean hadAccount = mHaveZoomAccount;
      mHaveZoomAccount = haveAccount;
      sConfigService.user().setProperty(ZOOM_SUBSCRIBER_EXISTS, haveAccount);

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

  /**
   * Turns headset actions into meeting actions. Mute and hang-up go to the current conference,
   * while answer and reject press the matching invite dialog's buttons.
   */
  public static class ConferenceHeadsetManagerListener implements HeadsetManagerService.HeadsetManagerListener
  {
    private ConferenceServiceZoomImpl conferenceService;

    public ConferenceHeadsetManagerListener( ConferenceServiceZoomImpl conferenceService )
    {
      this.conferenceService = conferenceService;
    }

    public void muteStateChanged( boolean mute, String conferenceID )
    {
      conferenceService.setConferenceMute( mute, conferenceID );
    }

    public void hangUp(String conferenceID)
    {
      conferenceService.endMeeting( conferenceID );
    }

    /**
     * Looks up the invite dialog under the map lock, then presses OK with "Headset" as the source
     * and disposes it; with no dialog for that ID it only logs.
     */
    public void answer( String conferenceID )
    {
      sLog.debug("Trying to answer conference " + Hasher.logHasher(conferenceID));

      ReceivedConferenceDialogCreator dialog = null;

      synchronized (mReceivedConfDialogs)
      {
        dialog = mReceivedConfDialogs.get(conferenceID);
      }

      if ( dialog != null )
      {
        sLog.debug("Answering conference " + Hasher.logHasher(conferenceID));
        dialog.okButtonPressed( "Headset" );
        dialog.dispose();
      }
      else
      {
        sLog.debug("Not answering meeting as no incoming meeting with ID " +
                   Hasher.logHasher(conferenceID));
      }
    }

    /**
     * Same lookup as answer, pressing Cancel with "Headset" as the source.
     */
    public void rejectIncoming( String conferenceID )
    {
      sLog.debug("Trying to reject conference " + Hasher.logHasher(conferenceID));

      ReceivedConferenceDialogCreator dialog = null;

      synchronized (mReceivedConfDialogs)
      {
        dialog = mReceivedConfDialogs.get(conferenceID);
      }

      if ( dialog != null )
      {
        sLog.debug("Rejecting conference " + Hasher.logHasher(conferenceID));
        dialog.cancelButtonPressed( "Headset" );
        dialog.dispose();
      }
      else
      {
        sLog.debug("Not rejecting meeting as no incoming meeting with ID " +
                   Hasher.logHasher(conferenceID));
      }
    }

    public void cancelOutgoing( String ID )
    {
      // noop
    }
  }

  public BundleContext getBundleContext()
  {
    return this.mBundleContext;
  }

  /**
   * The empty string means no conference; handleMeetingState sets it when a meeting ends.
   */
  private String mCurrentConferenceId = "";
  /**
   * A copy-on-write list, so setCurrentConferenceId iterates a snapshot and listeners may add or
   * remove themselves during a callback.
   */
  private final List<ConferenceService.ConferencesListener> mListeners = new CopyOnWriteArrayList<>();

  /**
   * Notifies listeners with the new and old IDs before the field changes, and only when the ID
   * actually differs. For example, going from "" to "9" fires onConferencesChanged("9", "").
   */
  private void setCurrentConferenceId(String newConferenceId)
  {
    sLog.entry();

    if (!newConferenceId.equals(mCurrentConferenceId))
    {
      sLog.info("Update the conference ID: " + Hasher.logHasher(newConferenceId));
      // Fire event regardless of whether conference is joined or not
      for (ConferenceService.ConferencesListener listener : mListeners)
      {
        listener.onConferencesChanged(newConferenceId, mCurrentConferenceId);
      }

      mCurrentConferenceId = newConferenceId;
    }

    sLog.exit();
  }

  @Override
  public String getCurrentConferenceId()
  {
    return mCurrentConferenceId;
  }

  @Override
  public void addConferencesListener(ConferenceService.ConferencesListener listener)
  {
    sLog.entry();

    mListeners.add(listener);

    sLog.exit();
  }

  @Override
  public void removeConferencesListener(ConferenceService.ConferencesListener listener)
  {
    sLog.entry();

    mListeners.remove(listener);

    sLog.exit();
  }

  // Mute requests we send, tracked so the resulting state changes can be
  // recognised as acknowledgements.
  public enum RequestType {
    /**
     * Mute requests sent by setConferenceMute. The client's later voipMuted or voipUnmuted report
     * is checked against these to recognise it as an echo.
     */
    MUTE_TRUE,
    MUTE_FALSE
  }

  /**
   * Created with the RequestType enum; start sets its timeout, and handleMeetingState resets it
   * when a meeting connects.
   */
  protected final StateChangeApiAckTrackerManager<RequestType> ackTrackerManager = new StateChangeApiAckTrackerManager<>(RequestType.class);
}
