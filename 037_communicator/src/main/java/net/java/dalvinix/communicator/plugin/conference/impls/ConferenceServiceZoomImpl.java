package net.java.dalvinix.communicator.plugin.conference.impls;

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

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ReceivedConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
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
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.utils.URIBuilder;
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

/**
 * Implementation of {@link ConferenceService} using Zoom.
 *
 */
public class ConferenceServiceZoomImpl extends AbstractConferenceServiceImpl
                                       implements UriHandler, CPCosGetterCallback,
                                                  GlobalStatusService.GlobalStatusChangeListener,
                                                  PropertyChangeListener,
                                                  AbstractConferenceServiceImpl.ConferenceSubscriberExistsCallback
{
  private static final Logger sLog = Logger.getLogger(ConferenceServiceZoomImpl.class);

  /**
   * These services are looked up once when the class loads. getMediaService() must be non-null by
   * then, or class initialisation fails on the device configuration line.
   */
  private static final AnalyticsService sAnalyticsService = ConferenceActivator.getAnalyticsService();
  private static final ConfigurationService sConfigService = ConferenceActivator.getConfigService();
  private static final ThreadingService sThreadingService = ConferenceActivator.getThreadingService();
  private static final ResourceManagementService sResources = ConferenceActivator.getResources();
  private static final DeviceConfiguration sDeviceConfiguration = ConferenceActivator.getMediaService().getDeviceConfiguration();

  /**
   * The URI scheme used to interface with the Zoom client.
   */
  static final String BRAND_ZOOM_URI_SCHEME = ConfigurationUtils.getMeetingUriScheme();

  /**
   * The URI scheme Zoom uses to interface with this client.
   */
  static final String BRAND_DESKTOP_URI_SCHEME = ConfigurationUtils.getDesktopUriScheme();

  /**
   * The vanity URL used to join conferences.
   */
  static final String BRAND_VANITY_URL = ConfigurationUtils.getVanityUrl();

  /**
   * The path to the outlook plugin
   */
  private static final String BRAND_OUTLOOK_PLUGIN_PATH = sConfigService.global().getString("plugin.conference.accessionmeeting.OUTLOOK_PLUGIN_PATH");

  /**
   * The branded application name.
   */
  static final String BRAND_APP_NAME = ConfigurationUtils.getApplicationName();

  /**
   * The Windows Meeting version currently expected.
   */
  static final String BRAND_MEETING_WINDOWS_VERSION = ConfigurationUtils.getWindowsInstallerVersion();

  /**
   * The Windows installer name expected to be provisioned by CommPortal
   */
  static final String BRAND_MEETING_WINDOWS_INNER_INSTALLER_NAME = ConfigurationUtils.getWindowsInnerInstallerName();

  /**
   * The Windows exe name expected to be installed (may be case different to
   * the one above)
   */
  static final String BRAND_MEETING_WINDOWS_EXE_NAME = ConfigurationUtils.getWindowsExeName();

  /**
   * The version of the Zoom installer to use on Mac.
   */
  static final String BRAND_MEETING_MAC_VERSION = ConfigurationUtils.getMacInstallerVersion();
  //Configuration constants
  /**
   * Key for flag indicating whether a Zoom meeting subscriber exists.
   */
  public static final String ZOOM_SUBSCRIBER_EXISTS = "net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS";
  //JSON client constants
  /**
   * JSON parameter indicating the version of the API being used
   */
  private static final String API_VERSION = "2";

  /**
   * Constants for the values of the action in a JSON packet
   */
  private static final String ACTION_REJECT = "Reject";
  /**
   * The actions are compared with equals, so the peer must send exactly these spellings.
   */
  private static final String ACTION_ACCEPT = "Accept";
  private static final String ACTION_JOINED = "Joined";
  private static final String ACTION_HOST_JOINED = "HostJoined";
  private static final String ACTION_INVITE = "Invite";
  private static final String ACTION_CANCEL = "Cancel";

  /**
   * Constants defining the keys found in JSON packets to and from the
   * collaboration client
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

  // Constants for parameters and values passed via URIs to and from the collaboration client
  private static final String ZOOM_AD_URI_ACTION_CONFERENCE_PROGRESS = "meetingState";
  /**
   * The ZOOM_AD_ constants describe URIs the client sends to us and are matched in handleUri.
   * Types are matched by case-sensitive equals, but parameter names go through a case-insensitive
   * map, so "ID" and "id" both find ZOOM_AD_URI_PARAM_CONF_ID.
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
  private static final String ZOOM_AD_URI_PARAM_ERROR_TYPE = "ErrorType";
  private static final String ZOOM_AD_URI_PARAM_ERROR_REASON = "Reason";
  private static final String ZOOM_AD_URI_PARAM_ERROR_ACTION = "action";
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

  /**
   * The AD_ZOOM_ constants build URIs we send to the client through makeRequest. The action
   * becomes the URI host and each pair becomes a query parameter.
   */
  private static final String AD_ZOOM_URI_ACTION_AUTHENTICATE = "authenticate";
  private static final String AD_ZOOM_URI_ACTION_DISPLAY = "display";
  private static final String AD_ZOOM_URI_ACTION_EXIT = "exit";
  private static final String AD_ZOOM_URI_ACTION_JOIN = "join";
  private static final String AD_ZOOM_URI_ACTION_REQUEST = "request";
  private static final String AD_ZOOM_URI_ACTION_SET = "set";
  private static final String AD_ZOOM_URI_ACTION_START = "start";
  private static final String AD_ZOOM_URI_ACTION_SET_CONFIG = "setConfigurationOptions";
  private static final String AD_ZOOM_URI_ACTION_PAIRING = "pairing";
  private static final String AD_ZOOM_URI_ACTION_ROOM_CALLOUT = "roomCallOut";
  private static final String AD_ZOOM_URI_ACTION_DIAL_OUT = "dialOut";
  private static final String AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL = "dialOutCancel";
  private static final String AD_ZOOM_URI_PARAM_DATA = "Data";
  private static final String AD_ZOOM_URI_PARAM_DN = "DirectoryNumber";
  private static final String AD_ZOOM_URI_PARAM_ENCRYPTED = "Encrypted";
  private static final String AD_ZOOM_URI_PARAM_HOLD = "hold";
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
  private static final String AD_ZOOM_URI_VALUE_CONF_STATE = "meetingState";
  private static final String AD_ZOOM_URI_VALUE_SCHEDULER = "scheduler";
  private static final String AD_ZOOM_URI_VALUE_SCHEDULED = "scheduled";
  private static final String AD_ZOOM_URI_VALUE_RECORDED = "recorded";
  private static final String AD_ZOOM_URI_VALUE_ACTIVE_MEETING = "meeting";
  private static final String AD_ZOOM_URI_VALUE_CALL = "call";
  private static final String AD_ZOOM_URI_VALUE_CANCEL = "cancel";

  // Strings to identify the reasons behind a meeting join error.
  private static final String LOCKED = "Meeting_Locked";
  /**
   * LOCKED and FULL are compared with the client's Reason parameter in joinMeetingError.
   */
  private static final String FULL = "Meeting_Full";

  /**
   * How long in milliseconds a requested token should be valid for.
   */
  private static final int TOKEN_VALID_FOR = 5 * 60 * 1000;

  /**
   * Maximum age in milliseconds of a conference invite that we will still
   * display.
   */
  private static final int MAX_INVITE_DELAY = 9 * 1000;

  /**
   * Minimum time between checks for whether a conference is running.
   */
  private static final long IN_MEETING_CHECK_EVERY = 30 * 1000;
  /**
   * While in a meeting with the client running, the check runs every 30000 ms. Otherwise it runs
   * every 600000 ms (10 minutes).
   */
  private static final long OUT_MEETING_CHECK_EVERY = 10 * 60 * 1000;

  /**
   * Time between checks to make sure the meeting client is no longer running.
   */
  private static final long KILL_CLIENT_CHECK_EVERY = 250;

  /**
   * The number of retries for checking if the client is no longer running before we force shutdown.
   */
  private static final int KILL_CLIENT_RETRIES = 10;

  /**
   * Used for "back-off" if we repeatedly fail to authenticate.
   */
  private static int mGetTokenDelay = 0;

  /**
   * A limit on the 'back-off' delay as we retry to authenticate
   */
  private static final int MAX_GET_TOKEN_DELAY = 60 * 1000;

  /**
   * The logo shown when installing the meeting client.
   */
  protected final static ImageIconFuture INSTALL_LOGO =
          sResources.getImage("service.gui.logo.conf.ACCESSION_MEETINGS_INSTALL");

  /**
   * Lock guarding modifications to mConferenceIsOnHold and registration as a
   * status change listener.
   */
  private final Object mHoldLock = new Object();

  /**
   * Timeout value in milliseconds for dial-out attempts.
   */
  private static final int DIAL_OUT_TIMEOUT = 60 * 1000;

  /**
   * A single instance of Timer (which starts a Thread) used for dial-out
   * timeout tasks.
   */
  private static Timer mTimer = new Timer();

  /**
   * The currently scheduled task for periodically checking whether a
   * conference is active. Holds a cancelable.
   */
  private CancellableRunnable mMeetingCheck = new MeetingCheck();

  /**
   * The lock used for protecting schedule and cancel to the {@link #mMeetingCheck}.
   */
  private final Object mMeetingCheckLock = new Object();

  /**
   * The map of Conference Ids to dialogs informing the user about an invite
   * for them.
   */
  private final Map<String, ReceivedConferenceDialogCreator> mReceivedConfDialogs =
          new WeakHashMap<String, ReceivedConferenceDialogCreator>();

  /**
   * Pending conference service settings changes that need to be sent to the client when it is next installed.
   */
  private final Map<String, String> mPendingConfigChanges = new HashMap<String, String>();

  /**
   * Whether we have asked the Zoom client to hold the conference.
   */
  private boolean mConferenceIsOnHold;

  /**
   * Whether the current user's class of service allows Zoom conferences.
   */
  private boolean mZoomConferenceAllowed = true;

  /**
   * Tracks whether we've already attempted to install the Zoom collaboration
   * client on receiving class of service information.
   */
  private boolean mCosPromptedToInstall = false;

  /**
   * Used for checking if the client is installed and running.
   */
  private final ZoomClientInfo mClientInfo = ZoomClientInfo.getInstance(this);

  /**
   * Used for retrieving and uploading the avatar to the collaboration
   * client.
   */
  private final ZoomAvatarUpdater mAvatarUpdater = new ZoomAvatarUpdater(this);

  /**
   * Dialog shown to join conference by entering the conference ID.
   */
  private JoinConferenceDialog mJoinConferenceDialog;

  /**
   * Holds state about whether the account exists.
   */
  private ZoomAccountStatus ourZoomAccountStatus = new ZoomAccountStatus();

  /**
   * Keeps track of the currently running timeout task for the dial-out API so
   * it can be cancelled if waiting for a response from the client takes too
   * long.
   */
  private TimerTask mDialOutTimeoutTask;

  /**
   * The Zoom SSO Webpage opener.
   */
  private final ZoomSSOWebpageOpener mWebpageOpener = new ZoomSSOWebpageOpener();

  /**
   * The path to the Zoom settings in the Customer Portal.
   */
  private static final String ZOOM_SETTINGS_PATH = "/profile/setting";

  /**
   * The path to webinar management in the Customer Portal.
   */
  private static final String WEBINAR_MANAGEMENT_PATH = "/webinar/list";

  /**
   * Gets the full path name of the outlook plugin file.
   * Returns null if the path isn't configured.
   * @return the outlook plugin file path.
   */
  public static String getOutlookPluginUrl()
  {
    // Both parts are joined directly. The plugin path must begin with any separator it needs. Null
    // is returned when either part is unset.
    return (BRAND_VANITY_URL != null && BRAND_OUTLOOK_PLUGIN_PATH != null) ?
           (BRAND_VANITY_URL + BRAND_OUTLOOK_PLUGIN_PATH) : null;
  }

  /**
   * Default constructor.
   */
  public ConferenceServiceZoomImpl()
  {
    // Branding is checked once here. Without Zoom branding, no class of service is requested, no
    // upgrade is attempted and no notifications are registered.
    sLog.info("Creating conference service");
    if (!brandingAllowsZoom())
    {
      sLog.info("Zoom not allowed by branding " +
                "(branding is Desktop URI=" + BRAND_DESKTOP_URI_SCHEME + ",  " +
                "Zoom URI=" + BRAND_ZOOM_URI_SCHEME + ",  " +
                "App name=" + BRAND_APP_NAME + ",  " +
                "Vanity URI=" + BRAND_VANITY_URL + ",  " +
                "Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION + ",  " +
                "Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");
      mZoomConferenceAllowed = false;
    }
    else
    {
      // The upgrade runs before the class-of-service request, so a running client has its meeting
      // state requested and its settings sent early.
      upgradeClient();

      ClassOfServiceService cosService = ConferenceActivator.getCosService();
      cosService.getClassOfService(this);

      // Register for Mac notifications
      if (OSUtils.IS_MAC)
      {
        ZoomMeetingMacOpener.registerForNotifications();
      }

      // Register to handle updating the avatar image
      mAvatarUpdater.registerForNotifications();
    }
  }

  /**
   * Automatically upgrade the Accession Meeting client (if it is installed) if
   * the client or branding is wrong.
   */
  private void upgradeClient()
  {
    ZoomClientState state = mClientInfo.getState();
    sLog.info("Client " + mClientInfo + " is in state: " + state);

    // Nothing to upgrade if the client isn't installed
    if (!state.isInstalled())
    {
      return;
    }

    // A running client is never replaced, even in the wrong location or at the wrong version. It
    // gets a state request and the configuration instead.
    if (mClientInfo.isRunning())
    {
      sLog.info("Client is running in state: " + state);

      // Ask the client for its current meeting state
      makeRequest(AD_ZOOM_URI_ACTION_REQUEST,
                  AD_ZOOM_URI_PARAM_DATA, AD_ZOOM_URI_VALUE_CONF_STATE);

      // Send the latest configuration options to the client
      initializeConfiguration();
    }
    else if (state == ZoomClientState.WRONG_LOCATION)
    {
      // The incorrect client is removed first and the state is read again. A fresh install happens
      // only if the removal really uninstalled it.
      sLog.info("Client is in the wrong location");

      // Remove the incorrect version of the client
      mClientInfo.removeIncorrectClient();

      // Reload the current state
      state = mClientInfo.getState();

      // If the client is no longer installed, download and install the client
      // in the new install directory
      if (!state.isInstalled())
      {
        sLog.info("Installing client to correct location");
        mClientInfo.install(this, true);
      }
      else
      {
        sLog.warn("Continuing to use incorrect client");
        initializeConfiguration();
      }
    }
    else if (state == ZoomClientState.WRONG_VERSION)
    {
      sLog.info("Upgrading the client to: " + mClientInfo.getExpectedVersion());
      mClientInfo.install(this, true);
    }
    else
    {
      sLog.info("Client isn't running - start it");
      initializeConfiguration();
    }
  }

  /**
   * Uses branding values to determine if allocating Zoom conferences is
   * permitted this branding.
   *
   * @return True, if the branding allows use of Zoom
   */
  private boolean brandingAllowsZoom()
  {
    // All six branding values must be set. Any null disables Zoom for joining, starting and
    // handling messages.
    boolean allowZoom =
            (BRAND_DESKTOP_URI_SCHEME != null) &&
            (BRAND_ZOOM_URI_SCHEME != null) &&
            (BRAND_APP_NAME != null) &&
            (BRAND_VANITY_URL != null) &&
            (BRAND_MEETING_MAC_VERSION != null) &&
            (BRAND_MEETING_WINDOWS_VERSION != null);

    sLog.debug("Zoom allowed: " + allowZoom +
               "(branding is Desktop URI=" + BRAND_DESKTOP_URI_SCHEME + ",  " +
               "Zoom URI=" + BRAND_ZOOM_URI_SCHEME + ",  " +
               "App name=" + BRAND_APP_NAME + ",  " +
               "Vanity URI=" + BRAND_VANITY_URL + ",  " +
               "Windows Meeting Version=" + BRAND_MEETING_WINDOWS_VERSION + ",  " +
               "Mac Meeting Version=" + BRAND_MEETING_MAC_VERSION + ")");

    return allowZoom;
  }

  /**
   * Response from class of service request.
   *
   * @param cos The set of CoS entitlement.
   */
  public void onCosReceived(CPCos cos)
  {
    // Each class-of-service update replaces the allowed flag. A refusal also overrides the earlier
    // branding check in isServiceEnabled.
    mZoomConferenceAllowed = cos.getSubscribedMashups().isZoomMeetingAllowed();
    sLog.info("Cos received, now allowed? " + mZoomConferenceAllowed);

    if (isServiceEnabled())
    {
      if (!isConfAppInstalled())
      {
        sLog.info("Zoom client not installed");

        // The automatic install prompt is offered at most once per instance, however many
        // class-of-service updates arrive.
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
        // A null callback is passed because the client was just seen as installed.
        onConferenceClientInstalled(null);
      }
    }
    else
    {
      // Conferences are no longer allowed, so we can't be in one.
      GlobalStatusService statusService = ConferenceActivator.getGlobalStatusService();
      // Losing entitlement clears the in-conference status and the account flag. The persisted
      // ZOOM_SUBSCRIBER_EXISTS becomes false.
      if (statusService != null)
      {
        statusService.setIsInConference(false);
      }
      else
      {
        sLog.debug("Status service null - cannot set isInConference to false");
      }

      ourZoomAccountStatus.setHaveAccount(false);
    }
  }

  /*
   * Check if the conference client has been installed yet
   */
  @Override
  public boolean isConfAppInstalled()
  {
    boolean installed = mClientInfo.isInstalled();

    // Every positive check runs the post-install steps. Repeats are harmless because
    // onConferenceClientInstalled acts only on the first change to installed.
    if (installed)
    {
      // May need to do post-install functions, e.g. update settings, login
      onConferenceClientInstalled(new ConferenceClientNotInstalledCallback()
      {
        @Override
        public void onConferenceClientNotInstalled()
        {
          sLog.error("Client not installed: ", new Exception("Client claims to be installed but failed!"));
        }
      });
    }

    // The returned value is mClientInstalled, not the local result above. It is true only once the
    // superclass has recorded the install.
    sLog.info("App installed? " + mClientInstalled);
    return mClientInstalled;
  }

  @Override
  public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
  {
    // This is read before the superclass call, which may change mClientInstalled. The comparison
    // below can then spot the moment the client first becomes installed.
    boolean wasInstalled = mClientInstalled;
    super.onConferenceClientInstalled(callback);

    // The meeting check and the account query start only on the change from not installed to
    // installed. Repeated calls while the client stays installed do nothing further here.
    if (!wasInstalled && mClientInstalled)
    {
      sLog.info("Client is now installed");

      // Client installed, so start checking for whether we are in a
      // conference and whether they have an account
      sLog.info("Scheduling meeting progress check");
      scheduleMeetingCheck("CSZI.onConferenceClientInstalled", IN_MEETING_CHECK_EVERY);
      doesConferenceSubscriberExist(this);
    }
  }

  /**
   * Schedule a MeetingCheck task and assign it to mMeetingCheck. This is used
   * to schedule an initial meeting check.
   *
   * @param name The identity of the "thread".
   * @param delay The period of delay.
   */
  private void scheduleMeetingCheck(String name, long delay)
  {
    // The old check is cancelled before it is replaced. Each MeetingCheck reschedules itself, so
    // without this a second periodic chain would keep running. mMeetingCheck is null after stop(),
    // hence the null test.
    synchronized (mMeetingCheckLock)
    {
      if (mMeetingCheck != null)
      {
        mMeetingCheck.cancel();
      }

      mMeetingCheck = new MeetingCheck();
      sThreadingService.schedule(name, mMeetingCheck, delay);
    }
  }

  @Override
  protected synchronized void withInstalledClient(final ConferenceClientInstalledCallback callback)
  {
    // This method is synchronized, so install decisions for concurrent callers are made one at a
    // time.
    if (mClientInstalled)
    {
      callback.onConferenceClientInstalled(new ConferenceClientNotInstalledCallback()
      {
        @Override
        public void onConferenceClientNotInstalled()
        {
          // The client is meant to be installed, but appears not to be!
          sLog.warn("Unexpected client not installed for callback: " + callback);
          mClientInfo.install(callback, false);
        }
      });
    }
    else
    {
      sLog.info("Installing client to handle callback: " + callback);
      mClientInfo.install(callback, false);
    }
  }

  @Override
  public boolean isServiceEnabled()
  {
    // Joining needs only branding, but starting or authenticating also needs the class of service
    // to allow Zoom.
    return brandingAllowsZoom() && mZoomConferenceAllowed;
  }

  @Override
  public boolean isJoinEnabled()
  {
    return brandingAllowsZoom();
  }

  protected boolean haveZoomAccount()
  {
    return ourZoomAccountStatus.haveAccount();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected JSONObject createParticipantInvitation(String imAddress, boolean autoAccept, boolean callUplift)
  {
    String confId;
    // Only the ID is read under the lock. The JSON is built outside it.
    synchronized (mConfLock)
    {
      if (mConf == null)
      {
        sLog.warn("Asked to create invite to null conference");
        // A null result means no conference is held, and callers must not send it.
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

  @Override
  protected JSONObject createJoinedMessage(String conferenceId, String imAddress)
  {
    return createSpecialMessageJson(conferenceId, ACTION_JOINED, false, imAddress);
  }

  @Override
  protected JSONObject createHostJoinedMessage(String conferenceId, String imAddress)
  {
    return createSpecialMessageJson(conferenceId, ACTION_HOST_JOINED, false, imAddress);
  }

  @Override
  protected JSONObject createCancelMessage(String imAddress)
  {
    String confId;
    synchronized (mConfLock)
    {
      if (mConf == null)
      {
        sLog.warn("Asked to create cancel message for null conference");
        return null;
      }

      confId = mConf.getConfId();
      sLog.info("Creating cancel message for " + imAddress + " and conf " + mConf);
    }

    return createSpecialMessageJson(confId, ACTION_CANCEL, false, imAddress);
  }

  /**
   * Composes a JSON special message object.
   *
   * @param conferenceId
   *          the id of the conference that the message refers to
   * @param action
   *          the action that should be performed when the message is
   *          received
   * @param isAck
   *          is this an acknowledgement to a previous action
   * @param imAddress
   *          the address which receive the special message.
   * @return a message containing a meeting invitation as a JsonObject
   */
  @SuppressWarnings("unchecked")
  private JSONObject createSpecialMessageJson(
          String conferenceId,
          String action,
          boolean isAck,
          String imAddress)
  {
    sLog.info("Creating " + action + " message JSON for " + imAddress +
              " in conference " + conferenceId + ", isAck = " + isAck);
    // A resulting message looks like
    // {"Action":"Invite","Ack":false,"Payload":{"ID":"123"},"To":...,"From":...,"Version":"2"}.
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

  public void handleSpecialMessage(String data, Date delay)
  {
    sLog.info("Special message received " + data);
    processSpecialMessage(data, delay, null);
  }

  public void handleSpecialMessage(String data, Date delay, ChatRoom chatRoom)
  {
    sLog.info("Special message received " + data + " from " + chatRoom.getIdentifier());
    processSpecialMessage(data, delay, chatRoom);
  }

  /**
   * Process a special message
   *
   * @param data
   *          the JSON string extracted from the message
   * @param delay
   *          how far the message is delayed in transit. Certain special
   *          messages are intended to be displayed to the user but only
   *          when recent
   * @param chatRoom
   *          chat room that we received the message from
   */
  private void processSpecialMessage(String data, Date delay, ChatRoom chatRoom)
  {
    // Ignore JSON message if branding doesn't allow use of Zoom conferencing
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
      // Messages to another address are dropped silently, and so is one with no To field, since
      // equalsIgnoreCase(null) is false. The address match ignores case.
      if (!getOurAddress().equalsIgnoreCase(to))
      {
        return;
      }

      String action = (String) message.get(JSON_PARAM_ACTION);
      // Boolean fields are cast as they come. A string such as "true" in place of a JSON boolean
      // ends in the ClassCastException handler below, and the message is ignored.
      Boolean ack = (Boolean) message.get(JSON_PARAM_ACK);
      String from = (String) message.get(JSON_PARAM_FROM);
      Boolean autoAccept = (Boolean) message.get(JSON_PARAM_AUTO_ACCEPT);
      Boolean timeout = (Boolean) message.get(JSON_PARAM_TIMEOUT);
      String version = (String) message.get(JSON_PARAM_VERSION);
      Boolean callUplift = (Boolean) message.get(JSON_PARAM_CALL_UPLIFT);

      JSONObject payload = (JSONObject) message.get(JSON_PARAM_PAYLOAD);
      // The conference ID is read from the nested Payload object, not the top level.
      String id = (String) payload.get(JSON_PARAM_ID);

      if (action != null)
      {
          // Default value when it's missing.
          if (ack == null)
          {
              sLog.warn("JSON included no ack, assuming ack = false: " + message);
              ack = false;
          }

          // If no ack, send response
          if (!ack)
          {
            // The ack goes out before the action is dispatched. Any non-ack message addressed to
            // us, even one with an unrecognised action, is answered with the same action and ID
            // and Ack set to true.
            sLog.debug("Sending ack to " + action + " from " + from);
            JSONObject response = createSpecialMessageJson(id, action, true, from);

            // The reply follows the path the message arrived on: a group message is acked in that
            // chat room, a direct message to the sender's address.
            if (chatRoom != null)
            {
              sendHiddenMessage(chatRoom, response);
            }
            else
            {
              sendHiddenMessage(from, response);
            }
          }

          if (action.equals(ACTION_INVITE))
          {
            handleInviteAction(id, from, delay, chatRoom, ack, autoAccept, callUplift);
          }
          else if (action.equals(ACTION_ACCEPT))
          {
              // Senders using API version 1 or later also send a joined message
              boolean expectJoined;
              try
              {
                  // Any version of 1 or above means a Joined message will follow the Accept. "2"
                  // gives true. A missing version is treated as an older sender, so the Accept
                  // itself counts as the join.
                  expectJoined = (version != null) && (Integer.parseInt(version) >= 1);
              }
              catch (NumberFormatException e)
              {
                  // If the version number can't be parsed, assume the latest version.
                  sLog.info("Exception " + e + ". Can't parse API version " + version + ". Assume latest version");
                  // For example "2.1" cannot be parsed, so it is treated as current and a Joined
                  // message is still expected.
                  expectJoined = true;
              }
              handleAcceptAction(id, from, ack, expectJoined);
          }
          else if (action.equals(ACTION_JOINED))
          {
              handleJoinedAction(id, from, ack);
          }
          else if (action.equals(ACTION_HOST_JOINED))
          {
              sLog.debug("Received a Host Joined message from " + from + " for conf ID " + id);
          }
          else if (action.equals(ACTION_REJECT))
          {
              handleRejectAction(id, from, ack, timeout);
          }
          else if (action.equals(ACTION_CANCEL))
          {
              handleCancelAction(id, from, ack);
          }
          else
          {
              sLog.error("JSON included unrecognised action: " + action);
          }
      }
      else
      {
          sLog.error("JSON included no action: " + message);
      }
    }
    catch (ParseException e)
    {
        sLog.error("Unable to parse JSON", e);
    }
    catch (ClassCastException e)
    {
        sLog.error("Unable to parse JSON", e);
    }
  }

  /**
   * Handle cancel action.
   * @param id The conference ID.
   * @param from The sender of the message.
   * @param ack The acknowledge flag.
   */
  protected void handleCancelAction(String id, String from, Boolean ack)
  {
      if (ack)
      {
        sLog.debug("Received a cancel ack from " + from + " for conf id " + id);
      }
      else
      {
        sLog.debug("Received cancel to invite to " + id + " from " + from);
        cancelMeetingInvite(id, from);
      }
  }

  /**
   * Handle reject action.
   * @param id The conference ID.
   * @param from The sender of the message.
   * @param ack The acknowledge flag.
   * @param timeout The timeout flag.
   */
  protected void handleRejectAction(String id, String from, Boolean ack, Boolean timeout)
  {
      if (ack)
      {
        sLog.debug("Received a reject ack from " + from + " for conf id " + id);

        // We need to hide the invite dialog if it is displaying
        cancelMeetingInvite(id, from);
      }
      else
      {
        sLog.debug("Received reject to invite to " + id + " from " + from + " timeout " + timeout);
        synchronized (mConfLock)
        {
          if (mConf != null)
          {
            // Notify the conference that it was rejected
            mConf.onRejectReceived(from);
          }
        }
      }
  }

  /**
   * Handle accept action.
   * @param id The conference ID.
   * @param from The sender of the message.
   * @param ack The acknowledge flag.
   * @param expectJoined The flag to indicate whether we will expect a joined message after accept.
   */
  protected void handleAcceptAction(String id, String from, Boolean ack, Boolean expectJoined)
  {
      if (ack)
      {
        sLog.debug("Received an accept ack from " + from + " for conf id " + id);

        // We need to hide the invite dialog if it is displaying
        cancelMeetingInvite(id, from);
      }
      else
      {
        sLog.debug("Received accept to invite to " + id + " from " + from);
        synchronized (mConfLock)
        {
          if (mConf != null)
          {
            // Notify the conference that it was accepted and send a joined message
            mConf.onAcceptReceived(from);

            // Once we have joined, the accepting peer is told the host is present, so it does not
            // wait for one.
            if (isConferenceJoined())
            {
              JSONObject msgJson = createHostJoinedMessage(mConf.getConfId(), from);
              sLog.debug("Sending HostJoined to contact " + from);
              sendHiddenMessage(from, msgJson);
            }

            // Senders that send no Joined message have the Accept counted as their join.
            if (!expectJoined)
            {
                // The sender won't send a joined message, so treat accept as joined
                sLog.info("Treating 'accept' also as 'joined'");
                mConf.onJoinedReceived(from);
            }
          }
        }
      }
  }

  /**
   * Handle joined action.
   * @param id The conference ID.
   * @param from The sender of the message.
   * @param ack The acknowledge flag.
   */
  protected void handleJoinedAction(String id, String from, Boolean ack)
  {
      if (ack)
      {
          sLog.debug("Received a joined ack from " + from + " for conf id " + id);
      }
      else
      {
        sLog.debug("Received joined for invite to " + id + " from " + from);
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
   * Handle invite action.
   * @param id The conference ID.
   * @param from The sender of the message.
   * @param delay The message delay.
   * @param chatRoom The chat room of the message.
   * @param ack The ack flag.
   * @param autoAccept The auto accept flag.
   * @param callUplift The call uplift flag.
   */
  private void handleInviteAction(
          String id,
          String from,
          Date delay,
          ChatRoom chatRoom,
          Boolean ack,
          Boolean autoAccept,
          Boolean callUplift)
  {
      // An ack means the invite we sent arrived. A non-ack is a new invite to us.
      if (ack)
      {
          sLog.debug("Received ack for invite to " + id + " from " + from);
          handleInviteActionAck(from);
      }
      else
      {
          sLog.debug("Received invite to " + id + " from " + from);
          handleInviteActionNonAck(id, from, delay, chatRoom, autoAccept, callUplift);
      }
  }

  /**
   * Handle invite action ack.
   * @param from The sender of the message.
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
   * Handle invite action non-ack.
   * @param id The conference ID.
   * @param from The sender of the message.
   * @param delay The message delay.
   * @param chatRoom The chat room of the message.
   * @param autoAccept The auto accept flag.
   * @param callUplift The call uplift flag.
   */
  private void handleInviteActionNonAck(
          String id, String from, Date delay, ChatRoom chatRoom, Boolean autoAccept, Boolean callUplift)
  {
      // Don't show an invite if it is too old
      if (delay != null && System.currentTimeMillis() - delay.getTime() > MAX_INVITE_DELAY)
      {
        // This runs when the message timestamp is more than 9000 ms old. For example, an invite
        // stamped 12 s ago is dropped without an ack to the user. An invite with no delay stamp is
        // always treated as fresh.
        sLog.debug("Not displaying invite dialog to " + id + " from " + from +
                   " as delay = " + delay);
      }
      else
      {
          // An invite to the conference we already hold does nothing. This includes our own
          // invitation echoed back from a chat room.
          synchronized (mConfLock)
          {
              // If we're already in the conference no need to prompt to accept it
              if (mConf != null && id.equals(mConf.getConfId()))
              {
                  sLog.debug("Not displaying invite dialog to " + id + " from " + from + " as already in conference");
                  return;
              }
          }

        CallConference call = null;
        boolean doAutoAccept = false;
        // A missing AutoAccept field counts as false.
        boolean autoAcceptRequested = autoAccept != null && autoAccept;

        if (autoAcceptRequested || (callUplift != null && callUplift))
        {
          // If we've been asked to auto accept or call uplift, find the relevant CallPeer
          List<CallPeer> matchingCallPeers = getMatchingCallPeers(from);

          // A call is linked and auto-accept considered only when exactly one active call peer
          // belongs to the sender. With zero or several matches the user gets a dialog with no
          // call attached.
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

        // If we should not show a dialog, accept the conference invite and
        // join the conference immediately. Otherwise ask the user.
        if (doAutoAccept)
        {
          sLog.debug("Auto-accepting invite to " + id + " from " + from);
          acceptConferenceInvite(id, from, chatRoom, call);
        }
        else
        {
          // There is at most one dialog per conference ID. A newer invite from the same sender to
          // another conference replaces that sender's older dialog.
          synchronized (mReceivedConfDialogs)
          {
            // Only display a dialog if we aren't already doing so
            if (!mReceivedConfDialogs.containsKey(id))
            {
              // Dispose of any existing dialog from this person before
              // showing the new one
              for (Map.Entry<String, ReceivedConferenceDialogCreator> entry :
                           mReceivedConfDialogs.entrySet())
              {
                ReceivedConferenceDialogCreator existingDialog = entry.getValue();
                if (from.equalsIgnoreCase(existingDialog.getFromAddress()))
                {
                  String existingId = entry.getKey();
                  sLog.debug("Disposing invite dialog to " + existingId + " from " + from +
                             " as have received new invitation to " + id);

                  removeReceivedConfDialog(existingId);
                  existingDialog.dispose();
                  // This break is required, not just an early exit. The loop removes an entry from
                  // mReceivedConfDialogs while iterating over its entry set. Going on to the next
                  // entry would throw ConcurrentModificationException. So at most one older dialog
                  // from this sender is disposed per new invite.
                  break;
                }
              }

              sLog.debug("Displaying new invite dialog to " + id + " from " + from);

              ReceivedConferenceDialogCreator receivedConfDialog =
                      new ReceivedConferenceDialogCreator(this, id, from, chatRoom, call);
              // The entry is removed again when the invite is accepted, rejected, cancelled, or
              // acknowledged by the sender.
              mReceivedConfDialogs.put(id, receivedConfDialog);
              receivedConfDialog.show();
            }
            else
            {
              sLog.debug("Already displaying invite dialog to " + id + " from " + from);
            }
          }
        }
      }
  }

  /**
   * Method used for when the user cancels the conference.
   *
   * @param id
   *          the id of the conference
   * @param from
   *          the person who sent the message
   */
  private void cancelMeetingInvite(String id, String from)
  {
    // cancel any dialogs that exist
    ReceivedConferenceDialogCreator receivedConfDialog = removeReceivedConfDialog(id);
    // Disposing the dialog also returns any linked call to its default state, ending a pending
    // uplift.
    if (receivedConfDialog != null)
    {
      CallConference call = receivedConfDialog.getCall();
      if (call != null)
      {
        sLog.debug("Setting call state to default for CallConference:" + call.hashCode());
        call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
      }

      sLog.debug("Disposing invite dialog to " + id + " from " + from);
      receivedConfDialog.dispose();
    }
  }

  /**
   * Determine whether an invite to a conference with call uplift should be
   * auto accepted.
   *
   * @param callPeer
   * @return True, if the call peer should be auto accepted.
   */
  private boolean shouldAutoAccept(CallPeer callPeer)
  {
    // A conference already created, or being set up, always blocks auto-accept, whatever the state
    // of the call.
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

    sLog.debug("Checking whether peer with address " + address +
               " is connected and not muted: state = " + state +
               ", muted = " + isMuted);

    // Only a connected, unmuted call is uplifted automatically. A held, ringing or muted call
    // leads to the dialog instead.
    if (isMuted || !isConnected)
    {
      sLog.debug("Not connected or muted call with " + address);
      shouldAutoAccept = false;
    }

    return shouldAutoAccept;
  }

  /**
   * Find call peers associated with an IM address.
   *
   * @param from The IM address
   * @return List of matching call peers
   */
  private List<CallPeer> getMatchingCallPeers(String from)
  {
    List<CallPeer> matchingCallPeers = new ArrayList<CallPeer>();
    List<CallPeer> activeCallPeers = getActiveCallPeers();

    for (CallPeer peer : activeCallPeers)
    {
      MetaContact metaContact = peer.getMetaContact();
      sLog.debug("Looking at peer with address " + peer.getAddress() + " and contact " + metaContact);
      if (metaContact != null)
      {
        Contact imContact = metaContact.getIMContact();
        sLog.debug("Peer metacontact has IM contact " + imContact);
        // Peers are matched to the sender through the IM contact of their meta-contact, ignoring
        // case. Peers without a meta-contact or IM contact never match.
        if (imContact != null && imContact.getAddress().equalsIgnoreCase(from))
        {
          sLog.debug("Found matching call peer " + peer + " for " + from);
          matchingCallPeers.add(peer);
        }
      }
    }

    return matchingCallPeers;
  }

  /**
   * Get all active call peers.
   *
   * @return List of active call peers. Could be empty.
   */
  private List<CallPeer> getActiveCallPeers()
  {
    List<CallPeer> activeCallPeers = new ArrayList<CallPeer>();

    Class<OperationSetBasicTelephony> opSetClass = OperationSetBasicTelephony.class;
    List<ProtocolProviderService> providers =
            AccountUtils.getRegisteredProviders(opSetClass);

    // With no registered telephony providers, an empty list is returned and no call peers can
    // match.
    if (providers == null)
    {
      sLog.debug("No registered call providers");
    }
    else
    {
      sLog.debug("Registered call providers " + providers.size());
      for (ProtocolProviderService provider : providers)
      {
        sLog.debug("Examining provider " + provider);
        OperationSetBasicTelephony<?> opSet =
                (OperationSetBasicTelephony<?>) provider.getOperationSet(opSetClass);

        // A provider with no active calls may return null here, and it is skipped.
        Iterator<? extends Call> calls = opSet.getActiveCalls();
        if (calls == null)
        {
          sLog.debug("Provider has no calls " + provider);
        }
        else
        {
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
      }

      sLog.debug("Found some active calls: " + activeCallPeers.size());
    }

    return activeCallPeers;
  }

  @Override
  public String getHiddenMessageIdentifier()
  {
    return "zoom";
  }

  public String getProtocol()
  {
    return BRAND_DESKTOP_URI_SCHEME;
  }

  /**
   * Asynchronously requests a Conference id from CommPortal.
   *
   * @param idCallback The callback to use when the conference ID is received.
   */
  @Override
  public void requestConferenceId(final AbstractConferenceServiceImpl.ConferenceIdCallback idCallback)
  {
    sLog.info("Asked to request a conference ID from CommPortal");

    // Create a callback for when the conference id is received.
    CPDataGetterCallback cpCallback = new CPDataGetterCallback()
    {
      // Handle getting an error back from the server
      @Override
      public void onDataError(CPDataError error)
      {
        sLog.error("Unable to get conference ID " + error);

        // badRequest and invalidValue are read as a class-of-service refusal. They disable
        // conferences until the next class-of-service update.
        if ((error == CPDataError.badRequest) || (error == CPDataError.invalidValue))
        {
          handleErrorDialog("plugin.conference.UNABLE_TO_START_COS");
          mZoomConferenceAllowed = false;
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
        // %3F and %26 are the escaped forms of '?' and '&', so the options travel inside the
        // service-indication name. For example, participant video on and host video off produce
        // noVideoParticipant=false and noVideoHost=true.
        return
          "Msph_Subscriber_CollaborationMeeting" +
          "%3Ftopic=Meeting" +
          "%26joinBeforeHost=true" +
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
        sLog.debug("Got data: " + data);
        String id = null;

        try
        {
          JSONParser parser = new JSONParser();
          // The expected reply has the form [{"data":{"ID":"123"}}]. A parse failure, a wrong JSON
          // type or a missing ID all leave id null.
          JSONArray parsedArray = (JSONArray) parser.parse(data);
          JSONObject parsedServerData = (JSONObject) parsedArray.get(0);
          JSONObject parsedData = (JSONObject) parsedServerData.get("data");
          id = (String) parsedData.get("ID");
          sLog.info("Got an ID " + id);
        }
        catch (ParseException e)
        {
          sLog.error("Invalid data received from server: " + data, e);
        }
        catch (ClassCastException e)
        {
          sLog.error("Invalid data received from server: " + data, e);
        }

        // Every reply ends in exactly one outcome: either the ID reaches the callback, or the
        // conference is told the server failed.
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

      public CPDataCallback.DataFormat getDataFormat()
      {
        return CPDataCallback.DataFormat.DATA_JS;
      }
    };

    // Create a callback for any network errors.
    CPOnNetworkErrorCallback networkCallback = new CPOnNetworkErrorCallback()
    {
      @Override
      public void onNetworkError(CPNetworkError error)
      {
        // Indicates a network error when attempting to get a new conference ID.
        sLog.info("Network error getting new conference ID " + error);
        mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
      }
    };

    ConferenceActivator.getCommPortalService().getServiceIndicationLongTimeout(cpCallback, networkCallback);
  }

  @Override
  public void doesConferenceSubscriberExist(final AbstractConferenceServiceImpl.ConferenceSubscriberExistsCallback subscriberExistsCallback)
  {
    sLog.info("Asked to check with CommPortal if a Zoom subscriber exists");

    // Create a callback for when the get data callback is received
    CPDataGetterCallback cpCallback = new CPDataGetterCallback()
    {
      // Handle getting an error back from the server
      @Override
      public void onDataError(CPDataError error)
      {
        // A missing object means the account doesn't exist
        if (error == CPDataError.noSuchObject)
        {
          // Only noSuchObject means the account is absent. Other errors and network failures leave
          // the stored account status as it was.
          sLog.info("Zoom account does not exist " + error);
          subscriberExistsCallback.onConferenceSubscriberExists(false);
        }
        else
        {
          // Any other error leaves the account status unchanged.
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
        sLog.debug("Got data: " + data);
        // Any data at all counts as an existing account. Its content is not inspected.
        subscriberExistsCallback.onConferenceSubscriberExists(true);
        return true;
      }

      public CPDataCallback.DataFormat getDataFormat()
      {
        return CPDataCallback.DataFormat.DATA_JS;
      }
    };

    // Create a callback for any network errors.
    CPOnNetworkErrorCallback networkCallback = new CPOnNetworkErrorCallback()
    {
      @Override
      public void onNetworkError(CPNetworkError error)
      {
        // Indicates a network error, however failure here is non-critical so we will just report it
        sLog.error("Network error checking whether Zoom subscriber exists " + error);
      }
    };

    // Use the newly created callback to get the response from the server.
    ConferenceActivator.getCommPortalService().getServiceIndication(cpCallback, networkCallback, true);
  }

  @Override
  public void onConferenceSubscriberExists(boolean exists)
  {
    boolean hadAccount = ourZoomAccountStatus.haveAccount();
    sLog.info("onConferenceSubscriberExists: " + exists + ", haveZoomAccount: " + hadAccount);
    ourZoomAccountStatus.setHaveAccount(exists);

    // Login happens only when the account is first found to exist. Repeat confirmations do nothing
    // here.
    if (!hadAccount && exists)
    {
      // Only log in if we have just learned that the account exists.
      loginToConfClient();
    }
  }

  public void handleUri(String uri)
  {
    sLog.info("Handling uri " + uri);

    // The scheme is used inside a regular expression, and one or more slashes after the colon are
    // stripped. For example "<scheme>://meetingState?InMeeting=true&id=123" leaves type
    // "meetingState" and query "InMeeting=true&id=123". A URI with another scheme is left
    // unchanged and then fails to match any type.
    String data = uri.replaceFirst("^" + BRAND_DESKTOP_URI_SCHEME + ":/+", "");
    sLog.info("Received URI: " + data);
    // The limit of 2 keeps any later '?' inside the query text. With no '?', params stays an empty
    // immutable map and every lookup returns null.
    String[] parts = data.split("\\?", 2);
    String type = parts[0];
    Map<String, String> params = Collections.emptyMap();
    if (parts.length == 2)
    {
      // The map ignores case, so a client sending "ID", "Id" or "id" is found by the lower-case
      // parameter constants.
      params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      // Guava's key/value splitter requires every '&'-separated part to contain '='. It throws
      // IllegalArgumentException on a part without one or on a repeated key. Each value is taken
      // as it stands, without URL decoding.
      params.putAll(Splitter.on("&").trimResults().withKeyValueSeparator("=").split(parts[1]));
    }

    // Strip any trailing slash from the type
    if (type != null && type.endsWith("/"))
    {
      // A trailing slash is dropped so that "meetingState/" matches the same handler as
      // "meetingState".
      type = type.substring(0, type.length() - 1);
    }

    if (!brandingAllowsZoom())
    {
      // With Zoom disallowed by branding, only error URIs whose type has requiresZoomBranding set
      // to false get through. All other types are discarded here.
      if (uriRequiresZoomBranding(type, params))
      {
        // We've been asked not to support Zoom, so discard this URI
        sLog.info("Branding doesn't allow Zoom and this URI requires it");
        return;
      }
    }

    // Reset the token back-off delay on any message other than an error.
    if (!ZOOM_AD_URI_ACTION_ERROR.equals(type))
    {
      // Any URI except an error resets the back-off. Consecutive authentication errors therefore
      // keep doubling the delay until the client sends something else.
      mGetTokenDelay = 0;
    }

    if (ZOOM_AD_URI_ACTION_CONFERENCE_PROGRESS.equals(type))
    {
      handleConferenceProgress(params);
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
      handleExit();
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
      // Device change notifications are ignored.
    }
    else
    {
      sLog.error("Unknown type received " + uri);
    }
  }

  /**
   * Check for individual back messages from the collaboration client whether
   * they require Zoom in the branding (otherwise it is disallowed for the
   * user).
   *
   * @param uriType The type of message.
   * @param params The relevant parameters from the message.
   * @return True if the URI requires Zoom in the branding, false otherwise.
   */
  boolean uriRequiresZoomBranding(String uriType, Map<String, String> params)
  {
    // Any URI that is not an error requires Zoom. So does an error whose type is missing or
    // unknown.
    boolean requiresZoomBranding = true;

    // Currently only 'error' messages may not require Zoom in the branding.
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
        // Unknown error types keep the default of true, so under branding without Zoom they are
        // dropped rather than handled.
        requiresZoomBranding = error.requiresZoomBranding;
      }
    }

    sLog.info("Does URI require Zoom in the branding? " + requiresZoomBranding);
    return requiresZoomBranding;
  }

  /**
   * Handle errors from URIs posted from the collaboration client
   *
   * @param params
   */
  private void handleError(Map<String, String> params)
  {

    // This is looked up in a map that ignores case. When the URI had no query, params is empty and
    // both lookups return null.
    String action = params.get(ZOOM_AD_URI_PARAM_ERROR_ACTION);
    if (action == null)
    {
      // Some errors name the action parameter differently.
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

    sLog.error("Error (" + error + ") occurred on Zoom client with action: " + action +
               " and reason " + reason);
    if (error == null)
    {
      sLog.error("Unknown error type: " + type);
    }
    else
    {
      sLog.error("Error (" + error + ") occurred on Zoom client with action: " + action +
                 " and reason " + reason);
      error.handle(action, reason, this);
    }
  }

  /**
   * Handle confirmation from the collaboration client that it will shutdown
   * and request shutdown of this application.
   */
  private void handleExit()
  {
    sLog.info("Attempting to shutdown.");
    ConferenceActivator.getShutdownService().beginShutdown();
  }

  /**
   * Handle a response to our request to pair a Zoom room.
   *
   * @param params The relevant parameters from the message.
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
   * Handle up-lift to SIP conversation by conference aware room system.
   *
   * @param params The relevant parameters from the message.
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
   * Handle the status of a phone dial-out attempt.
   *
   * @param params The relevant parameters from the message.
   */
  private void handleDialOutReturn(Map<String, String> params)
  {
    // Any dial-out reply, valid or not, stops the 60000 ms no-response timer first.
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
      // valueOf matches the constant name exactly and is case-sensitive, so the client must send
      // strings such as "join_success".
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
   * Handle errors from phone dial-out calls.
   *
   * @param errorType The JSON message error type parameter, passed through to logs.
   * @param action The dial-out action. Should be 'dialOutCancel' or 'dialOut'.
   * @param reason The error cause.
   * @throws IllegalArgumentException Thrown if the action or reason in invalid.
   */
  private void handleDialOutError(String errorType, String action, String reason)
  {
    cancelDialOutTimeout();
    sLog.error("Handling dial-out error, ErrorType: " + errorType + " Action: " + action + " Reason: " + reason);

    // A dial-out error must match one of the action/reason pairs below. Anything else falls
    // through to the IllegalArgumentException at the end.
    boolean handled = true;
    if (AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action))
    {
      // For example action "dialOut" with reason "DialOut_Error" reports UNKNOWN to the
      // conference.
      if (ZOOM_AD_URI_REASON_DIAL_OUT_ERROR.equals(reason))
      {
        mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
      }
      else if (ZOOM_AD_URI_REASON_DIAL_OUT_NOT_IN_MEETING.equals(reason))
      {
        // Nothing to do.
      }
      else if (ZOOM_AD_URI_REASON_DIAL_OUT_CALL_IN_PROGRESS.equals(reason))
      {
        // Cancel any dial-out the client still has in progress, then report
        // the failure to the conference.
        cancelDialOut();
        // When the client reports another call in progress, that call is cancelled first and then
        // the failure is reported.
        mConf.onDialOutStateChange(Conference.DialOutResult.UNKNOWN);
      }
      else
      {
        handled = false;
      }
    }
    else if (ZOOM_AD_URI_ACTION_DIAL_OUT_CANCEL.equals(action))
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
      // This exception propagates out of ZoomClientErrorType.handle and on out of handleUri.
      throw new IllegalArgumentException("Unrecognized dial-out error, ErrorType: " + errorType +
                                         " Action: " + action + " Reason: " + reason);
    }
  }

  /**
   * Cancel the task to check for a timeout waiting for a response from the client to a dial-out
   * request, destroying it. This should be called whenever we get a response back from the client.
   */
  private void cancelDialOutTimeout()
  {
    if (mDialOutTimeoutTask != null)
    {
      sLog.debug("Cancelling dial-out timer task");

      // A TimerTask cannot be rescheduled once cancelled, so the reference is dropped and
      // inviteDialOut builds a fresh one.
      mDialOutTimeoutTask.cancel();
      mDialOutTimeoutTask = null;
    }
  }

  @Override
  public void exitMeetingClient()
  {
    // Close the conference application
    if (mClientInfo.isRunning())
    {
      // The client is asked to exit only if it is running, but the conference is dropped either
      // way.
      sLog.debug("Application is running, so asking it to exit");
      makeRequest(AD_ZOOM_URI_ACTION_EXIT);
    }

    synchronized (mConfLock)
    {
      // Dropping mConf here means later replies from the exiting client find no conference.
      if (mConf != null)
      {
        sLog.info("Left conference: " + mConf + " as we are exiting the client");
        mConf = null;
      }
    }
  }

  @Override
  public void clearMeetingClientData(final ConferenceService.MeetingDataClearedCallback callback)
  {
    sLog.info("Asked to clear the meeting client data");

    if (isServiceEnabled())
    {
      // The data is cleared only when conferences are enabled. Otherwise the callback runs at once
      // with nothing deleted.
      if (mClientInfo.isRunning())
      {
        exitMeetingClient();

        // Periodically check if the meeting client has closed and delete the
        // meeting directory when it has. If it is still running after so many
        // attempts, kill it.
        final String name = "ConferenceServiceZoomImpl.exitMeetingClient";
        sThreadingService.submit(name, new CancellableRunnable()
        {
          private int retries = 0;

          @Override
          public void run()
          {
            // The first check runs at once, and later checks follow every 250 ms. The client is
            // killed on the check where retries is 10, about 2500 ms after the first. The data is
            // deleted on the next check either way, about 2750 ms in.
            if ((retries > KILL_CLIENT_RETRIES) || !mClientInfo.isRunning())
            {
              if (mClientInfo.isRunning())
              {
                // Failed to kill the meeting client.
                sLog.error("Could not kill meeting client. Attempt to delete data anyway");
              }

              deleteMeetingDirectory(callback);
            }
            else
            {
              // Check again later.
              sLog.warn("Meeting client still running, attempt " + retries);
              // A kill is tried once, on the last retry, before giving up and deleting anyway.
              if (retries == KILL_CLIENT_RETRIES)
              {
                mClientInfo.killProcess();
              }

              retries++;
              // The same runnable is rescheduled under a new name each time, so the retries
              // counter carries over between checks.
              sThreadingService.schedule(name + retries, this, KILL_CLIENT_CHECK_EVERY);
            }
          }
        });
      }
      else
      {
        // The client is not running, so the directory is deleted straight away.
        deleteMeetingDirectory(callback);
      }
    }
    else
    {
      sLog.debug("Conference not allowed, not clearing data");
      // The callback is invoked on every path, including this one where nothing is deleted.
      callback.onMeetingDataCleared();
    }
  }

  /**
   * Delete the meeting directory, if it exists.
   * <p>
   * Note that the given callback is invoked in all cases - i.e. if the data
   * was successfully cleared or an error occurred.
   *
   * @param callback  The callback to invoke when the data directory clearing
   *                  procedure is complete.
   */
  private void deleteMeetingDirectory(ConferenceService.MeetingDataClearedCallback callback)
  {
    // Ensure that we on next start ask the server if a subscriber exists
    ourZoomAccountStatus.setHaveAccount(false);

    // Delete the meeting client's data folder under the home directory
    sLog.debug("Attempting to delete meeting directory");
    String homeDir = sConfigService.global().getScHomeDirLocation();
    // The meeting data lives under the home directory, in a folder named after the branded
    // application.
    File appDataDirectory = new File(homeDir + File.separator + BRAND_APP_NAME);

    try
    {
      FileUtils.deleteDirectory(appDataDirectory);
      sLog.info("Deleted directory:  " + appDataDirectory.getAbsolutePath());
    }
    catch (IOException e)
    {
      sLog.error("Failed to delete directory:  " + appDataDirectory.getAbsolutePath(), e);
    }
    finally
    {
      // Notify the callback that the data folder clearing procedure is
      // complete.
      callback.onMeetingDataCleared();
    }
  }

  /**
   * Handle an authenticate request from the collaboration client
   */
  private void handleAuthenticate()
  {
    if (!mZoomConferenceAllowed)
    {
      sLog.warn("Ignoring request to authenticate as conference does not allow Zoom");
      handleErrorDialog("plugin.conference.UNABLE_TO_AUTHENTICATE_COS");

      // Conference service is disabled so close the Zoom conference client
      exitMeetingClient();
    }
    else
    {
      loginToConfClient();
    }
  }

  /**
   * Handle a conference state notification from the collaboration client
   *
   * @param params
   */
  private void handleConferenceState(Map<String, String> params)
  {
    // parseBoolean gives true only for "true" in any case. A missing or other value means this
    // report is ignored.
    boolean joiningBeforeHost = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_JOIN_BEFORE_HOST));
    String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
    if (joiningBeforeHost)
    {
      sLog.info("Told that conference " + id + " is waiting for host");
      // A waiting-for-host report with no known account also triggers the account query, since a
      // meeting can exist before we know about an account.
      if (!ourZoomAccountStatus.haveAccount())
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
   * Attempt to authenticate the user with the collaboration client.
   */
  private void loginToConfClient()
  {
    if (mZoomConferenceAllowed)
    {
      getToken(new TokenHandler()
      {
        @Override
        public void onTokenReceived(String token, String dn)
        {
          makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_AUTHENTICATE,
                                   token,
                                   dn,
                                   AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL);
        }
      });
    }
  }

  /**
   * Get a CommPortal token for the user.
   * @param tokenhandler The operation to perform with the token.
   */
  private void getToken(final TokenHandler tokenhandler)
  {
    // Get a CommPortal token for the user
    final CPTokenGetterCallback callback = new CPTokenGetterCallback()
    {
      public void onDataReceived(String token)
      {
        sLog.info("Token received");

        // The directory number sent with every token is the provisioned username from global
        // configuration.
        String dn = sConfigService.global().getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");

        // We have a dn and a token - call the specified operation.
        tokenhandler.onTokenReceived(token, dn);
      }

      // On a data error the handler is never called, so the pending action is dropped without
      // notice to the caller.
      public void onDataError(CPDataError error)
      {
        sLog.error("Data error getting token for authenticate " + error);
      }

      public int getValidFor()
      {
        // The token is requested valid for 300000 ms (5 minutes). A token that takes longer to
        // reach the client is no longer valid.
        return TOKEN_VALID_FOR;
      }

      public CPTokenGetterCallback.Capability getCapability()
      {
        return CPTokenGetterCallback.Capability.AccessionMeetingSSO;
      }
    };

    // Only request a token if the conference service is enabled.
    if (isServiceEnabled())
    {
      // If we've been attempting repeatedly to authenticate, delay for a bit.
      String name = "ConferenceServiceZoomImpl.getToken";
      // The token request runs after the current back-off delay. That delay is 0 normally. After
      // repeated authentication errors it grows 1000, 2000, 4000, 8000, 16000, 32000, then stays
      // at 60000 ms. The delay is a static field, so it is shared by every instance of this
      // service.
      sThreadingService.schedule(name, new CancellableRunnable()
                                 {
                                   @Override
                                   public void run()
                                   {
                                     // The token request itself is made from the scheduled task,
                                     // after the back-off delay.
                                     ConferenceActivator.getCommPortalService().getToken(callback, null, true);
                                   }
                                 },
                                 mGetTokenDelay);
    }
    else
    {
      sLog.error("User without AMeet in CoS attempting to get authentication token.",
                 new Exception());
    }
  }

  /**
   * Handle an add participant request from the collaboration client
   *
   * @param params
   */
  private void handleAddParticipant(Map<String, String> params)
  {
    String id = params.get(AD_ZOOM_URI_PARAM_ID);

    // setConfId takes the ID from the client before handleAddParticipant uses mConf.
    setConfId(id, new ConferenceClientNotInstalledCallback()
    {
      @Override
      public void onConferenceClientNotInstalled()
      {
        // Because we must have the tool or we wouldn't have been able to set
        // the conference ID
        sLog.error("Unexpected conference client not installed following Add Participant URI callback");
      }
    });
    sendCreateOrAddAnalyticsEvent("Accession Meeting Client", true);
    // The same parameter map is passed on, so the conference reads its own fields from it,
    // ignoring case.
    mConf.handleAddParticipant(params);
  }

  /**
   * Handle a conference progress update from the collaboration client
   *
   * @param params
   */
  private void handleConferenceProgress(Map<String, String> params)
  {
    boolean inConference = Boolean.parseBoolean(params.get(ZOOM_AD_URI_PARAM_CONF_PROGRESS));
    String id = params.get(ZOOM_AD_URI_PARAM_CONF_ID);
    String roomConnectorValue = params.get(ZOOM_AD_URI_PARAM_ROOM_CONNECTOR);
    String roomConnectorDecoded = null;
    ArrayList<String> roomConnectorIPs = null;

    // With no RoomConnector parameter, roomConnectorIPs stays null and the conference's room
    // connector list is left as it was.
    if (roomConnectorValue != null)
    {
      try
      {
        // URLDecoder turns '+' into a space as well as decoding %-escapes. The split below relies
        // on spaces.
        roomConnectorDecoded = URLDecoder.decode(roomConnectorValue, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        sLog.error("Failed to decode URL with room connector details: " + roomConnectorValue);
      }
    }

    if (roomConnectorDecoded != null)
    {
      roomConnectorIPs = new ArrayList<String>();
      String[] parts = roomConnectorDecoded.split("or", 2);

      for (String part : parts)
      {
        String extractedIP = part.split(" ", 2)[0];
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
      sLog.info("Told that conference " + id + " is in progress");

      // We may not yet know whether we have a Zoom account, so check now.
      if (!ourZoomAccountStatus.haveAccount())
      {
        sLog.info("Don't know if we have a Zoom account yet, check now");
        doesConferenceSubscriberExist(this);
      }

      boolean wasInConf;

      synchronized (mConfLock)
      {
        // Whether we were already connected is sampled before setConfId. That way the first
        // in-meeting report can be told apart from the periodic ones that follow.
        wasInConf = (mConf != null) && mConf.hasConnected();
        setConfId(id, new ConferenceClientNotInstalledCallback()
        {
          @Override
          public void onConferenceClientNotInstalled()
          {
            // Because we must have the tool or we wouldn't have conf progress
            sLog.error("Unexpected conference client not installed following Conference Progress URI callback");
          }
        });

        // If we're in a conference, we're definitely not waiting for a host
        // any more!
        mConf.setConferenceState(ConferenceService.ConferenceState.CONNECTED);
      }

      sLog.info("Already in conference? " + wasInConf);
      // Analytics, device settings and onConferenceJoined run once per meeting, on the first
      // report saying we are in it. Later reports only refresh the state and reschedule the check.
      if (!wasInConf)
      {
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_START);
        sendDeviceSettingsToClient();

        synchronized (mConfLock)
        {
          mConf.onConferenceJoined();

          if (roomConnectorIPs != null)
          {
            mConf.updateRoomConnectorIPs(roomConnectorIPs);
          }
        }
      }

      // Mark ourselves as in a conference
      setIsInConferenceGlobalStatus(true);
    }
    else
    {
      sLog.info("Told that conference " + id + " is over");
      onNotInConference();
    }

    // Schedule the next check for whether we are in a conference
    long delay = inConference ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;
    // The next check is 30000 ms away while in a meeting and 600000 ms away otherwise. Any earlier
    // scheduled check is cancelled.
    scheduleMeetingCheck("CSZI.handleConferenceProgress", delay);
  }

  /**
   * Update the global status isInConference to be in conference/not.
   *
   * @param inConference Boolean to indicate if in conference.
   */
  private void setIsInConferenceGlobalStatus(boolean inConference)
  {
      GlobalStatusService statusService = ConferenceActivator.getGlobalStatusService();
      if (statusService != null)
      {
          statusService.setIsInConference(inConference);

          // While in a conference, listen for status changes so that we can
          // hold or resume the conference.
          synchronized (mHoldLock)
          {
            // The listener is attached only while in a conference, so calls can hold and resume
            // the meeting only then.
            if (inConference)
            {
              statusService.addStatusChangeListener(this);
            }
            else
            {
              statusService.removeStatusChangeListener(this);
            }
          }
      }
      else
      {
          sLog.warn("Status service null - cannot set isInConference to " + inConference +
                     " or add/remove status change listener");
      }
  }

  /**
   * Update the state to be "not in conference". If in conference, this
   * triggers the old conference to be cancelled.
   */
  private void onNotInConference()
  {
    synchronized (mConfLock)
    {
      // Only a joined conference is cancelled, and ACC_MEET_ENDED is sent only if one had been
      // created. The global status is cleared in every case.
      boolean confIsJoined = isConferenceJoined();

      if (confIsJoined)
      {
        boolean wereInConference = isConferenceCreated();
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
   * Handle a display request from the collaboration client
   *
   * @param params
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
   * Process a main application request from the collaboration client.
   *
   * @param params The set of parameters provided with the request.
   */
  private void handleMainFrameRequest(Map<String, String> params)
  {
    String action = params.get(ZOOM_AD_URI_PARAM_ACTION);
    if (action != null)
    {
      if (ZOOM_AD_URI_VALUE_TRAY_ICON_CLICKED.equalsIgnoreCase(action))
      {
        ConferenceActivator.getUIService().setVisible(true);
      }
      else if (ZOOM_AD_URI_VALUE_MEETING_ENDED.equalsIgnoreCase(action))
      {
        // Do nothing
      }
      else if (ZOOM_AD_URI_VALUE_LOGGED_IN.equalsIgnoreCase(action))
      {
        // Do nothing
      }
      else if (ZOOM_AD_URI_VALUE_ACTIVATE.equalsIgnoreCase(action))
      {
        // Do nothing
      }
      else
      {
        sLog.error("Unknown request for action: " + params);
        // An unrecognised action still brings the main window forward.
        ConferenceActivator.getUIService().setVisible(true);
      }
    }
    else
    {
      sLog.error("No action provided with main display request:" + params);
    }
  }

  /**
   * Process a settings request from the collaboration client.
   *
   * @param params The set of parameters provided with the request.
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

      // Bring the settings tab to the front.
      ConfigurationContainer container = ConferenceActivator.getUIService().getConfigurationContainer();
      // The tab is found by its localised title, so these keys must match the titles the
      // configuration container uses.
      container.bringToFront(sResources.getI18NString(tabID));
    }
    else
    {
      sLog.error("No tab provided with settings display request:" + params);
    }
  }

  /**
   * Makes an authenticated request to the Zoom client. The authentication
   * fields are added to the actual parameters. If the request succeeded then
   * we mark ourselves as having a Zoom account, as the Zoom application
   * creates one if needed.
   *
   * @param action The action to perform in the Zoom application.
   * @param token The encrypted token for the authenticated request.
   * @param dn The directory number for the authenticated request.
   * @param params The remaining parameters to send in the request.
   * @return True if the request was sent to the Zoom application.
   */
  private boolean makeAuthenticatedRequest(String action,
                                           String token,
                                           String dn,
                                           String... params)
  {
    // The token and directory number are appended after the caller's pairs. Callers pass only
    // their own parameters, in pairs.
    params = (String[]) ArrayUtils.addAll(params, new String[]
    {
            AD_ZOOM_URI_PARAM_ENCRYPTED, token,
            AD_ZOOM_URI_PARAM_DN, dn
    });

    boolean success = makeRequest(action, params);
    // A request that was handed over successfully counts as proof of an account, because the
    // client creates one if needed. This sets the persisted ZOOM_SUBSCRIBER_EXISTS flag to true.
    if (success && !ourZoomAccountStatus.haveAccount())
    {
      sLog.info("The AMeet client is about to create a Zoom account");
      ourZoomAccountStatus.setHaveAccount(true);
    }

    return success;
  }

  /**
   * Makes a request to the Zoom client.
   *
   * @param action The action to perform in the Zoom application.
   * @param params The parameters to send in the request.
   * @return True if the request was sent to the Zoom application.
   */
  private boolean makeRequest(String action, String... params)
  {
    if (OSUtils.IS_WINDOWS)
    {
      // On Windows the action gets a leading slash before it is set as the URI host. Callers pass
      // the bare action name on every platform.
      action = "/" + action;
    }

    boolean success = false;

    URI uri = null;
    String loggableUri = null;
    try
    {
      URIBuilder builder = new URIBuilder();
      builder.setScheme(BRAND_ZOOM_URI_SCHEME);
      builder.setHost(action);

      if (params != null)
      {
        // The params are read as name/value pairs: params[0] is a name, params[1] its value, and
        // so on. An odd count throws ArrayIndexOutOfBoundsException at the last name. A null array
        // sends the action with no query.
        for (int i = 0; i < params.length; i += 2)
        {
          builder.addParameter(params[i], params[i + 1]);
        }
      }

      uri = builder.build();

      // Keep the authentication token out of the logs
      loggableUri = uri.toString().replaceAll(AD_ZOOM_URI_PARAM_ENCRYPTED + "=[^&]*",
                                              AD_ZOOM_URI_PARAM_ENCRYPTED + "=<redacted>");
      sLog.info("Requesting URI " + loggableUri);
      // A true result only means the operating system accepted the URI for opening. It does not
      // confirm that the meeting client acted on it. Replies arrive later as URIs through
      // handleUri.
      Desktop.getDesktop().browse(uri);
      success = true;
    }
    catch (URISyntaxException e)
    {
      sLog.error("Unable to create uri from " + action, e);
    }
    catch (IOException e)
    {
      // An IOException here marks the client as not installed. Later withInstalledClient calls
      // will then go down the install path.
      sLog.info("Unable to browse to " + loggableUri + ", error: " + e);

      // We presume this failure occurred because the client isn't installed
      // locally, so mark it as not installed
      mClientInstalled = false;
    }
    return success;
  }

  /**
   * On Mac, while the settings dialog is visible, send ourselves a display
   * URI to bring this application back to the front.
   */
  private void maybeRegainFocus()
  {
    // The cast to JDialog runs before the Mac check, so it applies on every platform.
    JDialog configurationFrame = (JDialog) ConferenceActivator.getUIService().getConfigurationContainer();
    // On Mac, opening a URI can leave the settings dialog behind. Sending ourselves a display URI
    // brings this application back to the front.
    if (OSUtils.IS_MAC && configurationFrame.isVisible())
    {
      URI uri = null;
      try
      {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(BRAND_DESKTOP_URI_SCHEME);
        builder.setHost(AD_ZOOM_URI_ACTION_DISPLAY);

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

  public void stop()
  {
    sLog.info("Exit");

    // Unregister interest in Mac notifications
    if (OSUtils.IS_MAC)
    {
      ZoomMeetingMacOpener.unregisterForNotifications();
    }

    // The client is asked to exit and the installer stopped before the meeting check is cancelled.
    exitMeetingClient();
    mClientInfo.stopInstaller();

    // mMeetingCheck is left null. scheduleMeetingCheck tolerates that if a later event schedules
    // again.
    synchronized (mMeetingCheckLock)
    {
      // Don't check up on whether a conference is running anymore
      mMeetingCheck.cancel();
      mMeetingCheck = null;
    }

    ClassOfServiceService cosService = ConferenceActivator.getCosService();
    if (cosService != null)
    {
      // The class-of-service callback is unregistered only if the service is still available
      // during shutdown.
      cosService.unregisterCallback(this);
    }

    mAvatarUpdater.unregisterForNotifications();
  }

  /**
   * Asks the collaboration client to show the list of scheduled meetings for the logged in user.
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
        getToken(new TokenHandler()
        {
          @Override
          public void onTokenReceived(String token, String dn)
          {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULED);
            // If the request cannot be handed over, the client may be gone, so the install
            // callback runs.
            if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                                          token, dn,
                                          AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_SCHEDULED,
                                          AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL))
            {
              // Unable to send the request, maybe the client was uninstalled.
              callback.onConferenceClientNotInstalled();
            }
          }
        });
      }
    });
  }

  /**
   * Asks the collaboration client to show the list of recorded sessions for the logged in user.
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
        getToken(new TokenHandler()
        {
          @Override
          public void onTokenReceived(String token, String dn)
          {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_RECORDED);
            if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                                          token, dn,
                                          AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_RECORDED,
                                          AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL))
            {
              // Unable to send the request, maybe the client was uninstalled.
              callback.onConferenceClientNotInstalled();
            }
          }
        });
      }
    });
  }

  /**
   * Shows a dialog for joining an existing conference by entering the conference
   * id.
   */
  @Override
  public void showJoinConferenceDialog()
  {
    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        // Dialog needs to run on the EDT because we are dealing with user input.
        if (!SwingUtilities.isEventDispatchThread())
        {
          // The request is re-posted to the EDT. The re-posted call goes through
          // withInstalledClient again before building the dialog.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              showJoinConferenceDialog();
            }
          });
          return;
        }

        // Recreate the dialog each time
        if (mJoinConferenceDialog != null)
        {
          // The previous dialog is disposed so that only one join dialog exists at a time.
          mJoinConferenceDialog.dispose();
        }

        sLog.info("Creating new Join Conference dialog.");
        mJoinConferenceDialog = new JoinConferenceDialog(ConferenceServiceZoomImpl.this);
        mJoinConferenceDialog.setVisible(true);
      }
    });
  }

  @Override
  public void showScheduler()
  {
    sLog.info("Show scheduler");
    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        getToken(new TokenHandler()
        {
          @Override
          public void onTokenReceived(String token, String dn)
          {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SCHEDULER);
            if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                                          token, dn,
                                          AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_SCHEDULER,
                                          AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL))
            {
              // Unable to send the request, maybe the client was uninstalled.
              callback.onConferenceClientNotInstalled();
            }
          }
        });
      }
    });
  }

  /**
   * Send the meeting client configuration options to the client.
   */
  protected void initializeConfiguration()
  {
    initializeConfiguration(null);
  }

  void initializeConfiguration(ConferenceClientNotInstalledCallback callback)
  {
    List<String> paramsList = new ArrayList<String>();

    // Check configured settings and send to the client
    for (ZoomMeetingOption option : ZoomMeetingOption.values())
    {
      // Each meeting option becomes a name/value pair, with the value sent as "true" or "false".
      paramsList.add(option.getParam());
      paramsList.add(Boolean.toString(option.getValue()));
    }

    // Set the current recordings path, creating the Recorded Conferences subfolder
    // under the recordings path if it does not exist already.
    String recordingsPath =
              sConfigService.user().getString("net.java.dalvinix.communicator.impl.neomedia.SAVED_CALLS_PATH",
                                              ConfigurationUtils.DEFAULT_SAVED_CALLS_PATH);
    // The recordings subfolder has a localised name. setRecordingsDirectory builds the same path,
    // so the two must stay in step.
    String meetingsDirectory = sResources.getI18NString("service.gui.RECORDED_CONFERENCES");
    File meetingsPath = new File(recordingsPath, meetingsDirectory);
    meetingsPath.mkdirs();
    paramsList.add(AD_ZOOM_URI_PARAM_RECORDINGS_PATH);
    paramsList.add(meetingsPath.getAbsolutePath());

    // Device identifiers are included only while joined. Otherwise the client gets them on the
    // first in-meeting report.
    if (isConferenceJoined())
    {
      addDeviceConfigToSettingsList(paramsList);
    }

    sendSettingsToClient(paramsList, callback);
    // From here on, device changes reach propertyChange and, while a meeting is connecting or
    // connected, are sent to the client.
    sDeviceConfiguration.addPropertyChangeListener(this);
  }

  /**
   * Send the device configuration to the client.
   */
  private void sendDeviceSettingsToClient()
  {
    List<String> paramsList = new ArrayList<String>();
    addDeviceConfigToSettingsList(paramsList);
    sendSettingsToClient(paramsList);
  }

  /**
   * Add the device configuration to a list that will be sent to the client.
   */
  private void addDeviceConfigToSettingsList(List<String> paramsList)
  {
    for (DeviceType deviceType : DeviceType.values())
    {
      // Each device adds a pair: the parameter name, then the device UID (its name for audio on
      // Mac).
      paramsList.add(deviceType.toString());
      paramsList.add(deviceType.getUID());
    }
  }

  /**
   * Send the collected params to the collaboration client, installing it
   * first if necessary.
   * @param paramsList The configuration settings to send
   */
  private void sendSettingsToClient(final List<String> paramsList)
  {
    sendSettingsToClient(paramsList, null);
  }

  /**
   * Send the collected params to the collaboration client. With no callback,
   * the client is installed first if necessary.
   * @param paramsList The configuration settings to send
   * @param callback Called if the client turns out not to be installed
   */
  private void sendSettingsToClient(final List<String> paramsList,
                                    ConferenceClientNotInstalledCallback callback)
  {
    if (callback == null)
    {
      // With no callback, the send goes through withInstalledClient. That re-enters this method
      // with a non-null callback, so the recursion ends after one level.
      withInstalledClient(new ConferenceClientInstalledCallback()
      {
        @Override
        public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
        {
          sendSettingsToClient(paramsList, callback);
        }
      });
    }
    else
    {
      sLog.info("Attempting to update conference service settings with parameters: " + paramsList);
      sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG);
      // A failed send hands straight to the callback, which decides whether to install.
      if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                       paramsList.toArray(new String[paramsList.size()])))
      {
        // Unable to set the configuration options.  The client may have been
        // uninstalled so we must go directly to the callback.
        callback.onConferenceClientNotInstalled();
      }
    }
  }

  @Override
  public void overrideAutoConnectAudio(boolean overriden)
  {
    ZoomMeetingOption option = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;
    // Three cases. Overriding when auto-connect is off sends true. Clearing sends the configured
    // value. Overriding when it is already on sends nothing.
    if (overriden && !option.getValue())
    {
      sLog.info("Overriding automatic connection of audio");
      makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG, option.getParam(), Boolean.toString(true));
    }
    else if (!overriden)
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
   * Set a config value that will be sent when the conference service is next installed.
   *
   * @param configParam the name of the configuration parameter to be set.
   * @param value the value for this configuration parameter.
   */
  void setPendingConfigValue(String configParam, boolean value)
  {
    sLog.info("Saving pending conference service setting: " + configParam + "=" + value);

    synchronized (mPendingConfigChanges)
    {
      // A later value for the same parameter replaces the earlier one. The value is stored as
      // "true" or "false".
      mPendingConfigChanges.put(configParam, Boolean.toString(value));
    }
  }

  /**
   * Send all pending configuration changes if any have been set.
   */
  void sendPendingConfigChanges()
  {
    if (mPendingConfigChanges.isEmpty())
    {
      sLog.info("No pending config changes to send.");
      return;
    }

    // Copy the list of pending changes before sending
    final ArrayList<String> params  = new ArrayList<String>();
    // The pending values are copied and cleared under the lock, then sent outside it. Values set
    // after this point wait for the next call.
    synchronized (mPendingConfigChanges)
    {
      for (Map.Entry<String, String> entry : mPendingConfigChanges.entrySet())
      {
        params.add(entry.getKey());
        params.add(entry.getValue());
      }

      sLog.info("Attempting to send pending conference service settings: " + params);
      mPendingConfigChanges.clear();
    }

    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG);
        if (!makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                         params.toArray(new String[params.size()])))
        {
          // Unable to set the configuration options.  The client may have been
          // uninstalled so we must go directly to the callback.
          callback.onConferenceClientNotInstalled();
        }
      }
    });
  }

  @Override
  public void setRecordingsDirectory(String recordingsPath)
  {
    if (isConfAppInstalled())
    {
      // Set the recordings path, creating the Recorded Conferences subfolder
      // under the recordings path if it does not exist already.
      String meetingsDirectory = sResources.getI18NString("service.gui.RECORDED_CONFERENCES");
      // This is the same "Recorded Conferences" subfolder layout that initializeConfiguration
      // sends.
      File meetingsPath = new File(recordingsPath + File.separator + meetingsDirectory);
      meetingsPath.mkdirs();
      String path = meetingsPath.getAbsolutePath();

      sLog.info("Attempting to set recorded conferences directory " + path);
      sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG);
      makeRequest(AD_ZOOM_URI_ACTION_SET_CONFIG,
                  AD_ZOOM_URI_PARAM_RECORDINGS_PATH,
                  path);
      // After the settings change is sent, focus is pulled back to the settings dialog on Mac.
      maybeRegainFocus();
    }
    else
    {
      sLog.debug("Conference client not installed: Not attempting to set recorded conference directory.");
    }
  }

  /**
   * Occurs when device preferences have been changed.
   * @param evt the {@link PropertyChangeEvent} which occurred.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Device changes are always cached, but they are only sent to the client while a meeting is
    // connecting or connected.
    boolean sendConfig = this.isConferenceConnectingOrConnected();
    String name = evt.getPropertyName();
    if ("captureDevice".equals(name))
    {
      // These are the property names fired by the device configuration. Others are ignored.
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
   * Displays the active meeting if we know we are in one, otherwise nothing.
   */
  public void displayActiveMeeting()
  {
    if (isConferenceJoined())
    {
      sLog.debug("Request the conference client to display the active meeting");
      makeRequest(AD_ZOOM_URI_ACTION_DISPLAY,
                  AD_ZOOM_URI_PARAM_SCREEN, AD_ZOOM_URI_VALUE_ACTIVE_MEETING);
    }
    else
    {
      sLog.debug("No active meeting to display");
    }
  }

  @Override
  public void joinConference(final String conferenceId,
                             final String initiator,
                             final ChatRoom chatRoom,
                             final CallConference call)
  {
    sLog.info("joinConference with ID " + conferenceId + " initiator: " + initiator +
              " chatRoom: " + chatRoom + " call: " + call);

    // Sets the conference ID and Call in mConf.
    setConfId(conferenceId,
              initiator,
              call,
              chatRoom,
              new ConferenceClientNotInstalledCallback()
              {
                @Override
                public void onConferenceClientNotInstalled()
                {
                  sLog.error("Conference client not installed following Join Conference!");
                }
              });

    // Joining waits for an installed client, which may mean installing first. setConfId above has
    // already recorded the conference.
    withInstalledClient(new ConferenceClientInstalledCallback()
    {
      @Override
      public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
      {
        // setConfId above runs before withInstalledClient, so mConf exists by the time this
        // callback runs, including after an install.
        mConf.preparingToJoinConference();
        boolean requestSucceeded = makeRequest(AD_ZOOM_URI_ACTION_JOIN,
                                               AD_ZOOM_URI_PARAM_ID, conferenceId,
                                               AD_ZOOM_URI_PARAM_NAME,
                                               getDisplayName());

        sLog.debug("Request succeeded? " + requestSucceeded);

        // On failure the conference is told first that preparation failed, and then the caller is
        // given the chance to install.
        if (!requestSucceeded)
        {
          // Client has suddenly become uninstalled
          sLog.warn("Attempt to join meeting, believing client was installed, but request failed");
          mConf.failedToPrepareToJoinConference();
          callback.onConferenceClientNotInstalled();
        }
        else
        {
          // Send the settings to the instance of Zoom we are about to talk to.
          sendDeviceSettingsToClient();

          synchronized (mConfLock)
          {
            if (mConf != null)
            {
              mConf.setConferenceState(ConferenceService.ConferenceState.JOINING);
            }
          }

          // Schedule a check to ask the Zoom client whether we are still
          // in the conference.
          scheduleMeetingCheck("CSZI.joinConference", IN_MEETING_CHECK_EVERY);

          // Place all active Call Peers not in this call on hold since we're
          // about to join a conference
          List<CallPeer> callPeers = getActiveCallPeers();
          for (CallPeer callPeer : callPeers)
          {
            Call activeCall = callPeer.getCall();
            // Every active call other than the one being uplifted is held. When call is null,
            // equals(null) is false, so all active peers are put on hold. A failure to hold one
            // peer is logged and the rest are still tried.
            if ((activeCall != null) && !activeCall.getConference().equals(call))
            {
              sLog.debug("Putting peer on hold " + callPeer);
              ProtocolProviderService provider = activeCall.getProtocolProvider();
              OperationSetBasicTelephony<?> telephony =
                      (OperationSetBasicTelephony<?>) provider.getOperationSet(OperationSetBasicTelephony.class);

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
      }
    });
  }

  @Override
  public void startConference(final String conferenceId, final ConferenceClientNotInstalledCallback callback)
  {
    sLog.info("startConference with ID " + conferenceId);

    setConfId(conferenceId, callback);
    // The conference is marked started before the token is requested, so its state is set even if
    // no token ever arrives.
    mConf.onConferenceStarted();

    getToken(new TokenHandler()
    {
      @Override
      public void onTokenReceived(String token, String dn)
      {
        sLog.info("Received token from server, starting conference");
        mConf.preparingToJoinConference();
        if (!makeAuthenticatedRequest(AD_ZOOM_URI_ACTION_START,
                                      token,
                                      dn,
                                      AD_ZOOM_URI_PARAM_ID, conferenceId,
                                      AD_ZOOM_URI_PARAM_NAME, getDisplayName(),
                                      AD_ZOOM_URI_PARAM_VANITY_URL, BRAND_VANITY_URL))
        {
          // The request to start a conference has failed, maybe the client
          // was uninstalled.
          callback.onConferenceClientNotInstalled();
          mConf.failedToPrepareToJoinConference();
        }
        else
        {
          // Send the settings to the instance of Zoom we are about to talk to.
          sendDeviceSettingsToClient();
          // The meeting check below is scheduled even when the start request failed. The check
          // then finds the client not running and clears the conference state.
          synchronized (mConfLock)
          {
            if (mConf != null)
            {
              mConf.setConferenceState(ConferenceService.ConferenceState.STARTING);
            }
          }
        }

        // Schedule a check to ask the Zoom client whether we are still in
        // the conference.
        scheduleMeetingCheck("CSZI.startConference", IN_MEETING_CHECK_EVERY);
      }
    });
  }

  @Override
  public void inviteByPairing(final String pairingCode)
  {
    getToken(new TokenHandler()
    {
      @Override
      public void onTokenReceived(String token, String dn)
      {
        sLog.debug("Request the conference client to invite using pairing");

        String confId;
        synchronized (mConfLock)
        {
          confId = mConf.getConfId();
        }

        // The token is added here by hand, not through makeAuthenticatedRequest, so a pairing
        // request does not mark the account as existing.
        makeRequest(AD_ZOOM_URI_ACTION_PAIRING,
                    AD_ZOOM_URI_PARAM_PAIRING_CODE, pairingCode,
                    AD_ZOOM_URI_PARAM_ID, confId,
                    AD_ZOOM_URI_PARAM_ENCRYPTED, token,
                    AD_ZOOM_URI_PARAM_DN, dn);
      }
    });
  }

  @Override
  public void inviteRoomCallOut(String roomDetails, final ConferenceService.RoomSystemType roomType)
  {
    sLog.debug("Request to invite room by callout");
    // An empty room name and E.164 number are sent, so the room is identified by roomDetails
    // alone.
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
    makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT,
                AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION, AD_ZOOM_URI_VALUE_CALL,
                AD_ZOOM_URI_PARAM_NUMBER, number,
                AD_ZOOM_URI_PARAM_USERNAME, displayName);

    // A new task is needed for each request, because a TimerTask can be scheduled only once.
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
    // One Timer thread, held in a static field, serves these tasks for every instance. If the
    // client replies before 60000 ms, handleDialOutReturn or handleDialOutError cancels the task.
    mTimer.schedule(mDialOutTimeoutTask, DIAL_OUT_TIMEOUT);
  }

  @Override
  public void cancelDialOut()
  {
    sLog.debug("Request to cancel dial-out attempt");
    // A cancel uses the same dial-out action, with its action parameter set to the cancel value.
    makeRequest(AD_ZOOM_URI_ACTION_DIAL_OUT, AD_ZOOM_URI_PARAM_DIAL_OUT_ACTION, AD_ZOOM_URI_VALUE_CANCEL);
  }

  /**
   * Get the current user's global display name.
   *
   * @return the current user's name.
   */
  private static String getDisplayName()
  {
    return ConferenceActivator.getGlobalDisplayDetailsService().getGlobalDisplayName();
  }

  public void onStatusChanged()
  {
    // Hold the conference while we are on the phone, and resume it afterwards.
    synchronized (mHoldLock)
    {
      GlobalStatusService statusService = ConferenceActivator.getGlobalStatusService();

      // The hold flag changes only when the request was actually handed over. A failed attempt is
      // therefore retried on the next status change.
      if (statusService.isLocallyOnThePhone() && !mConferenceIsOnHold)
      {
        if (makeRequest(AD_ZOOM_URI_ACTION_SET,
                        AD_ZOOM_URI_PARAM_HOLD, Boolean.TRUE.toString()))
        {
          // A request has been successfully sent asking the Zoom client to hold the conference.
          mConferenceIsOnHold = true;
        }
      }
      else if (!statusService.isLocallyOnThePhone() && mConferenceIsOnHold)
      {
        if (makeRequest(AD_ZOOM_URI_ACTION_SET,
                        AD_ZOOM_URI_PARAM_HOLD, Boolean.FALSE.toString()))
        {
          // A request has been successfully sent asking the Zoom client to resume the conference.
          mConferenceIsOnHold = false;
        }
      }
    }
  }

  @Override
  public void onConferenceCancelled()
  {
    synchronized (mConfLock)
    {
      sLog.info("Conference cancelled " + mConf);
      if (mConf != null)
      {
        mConf = null;
      }
    }

    // The flag is cleared here so the next conference does not start out believing it is held.
    synchronized (mHoldLock)
    {
      // Reset the hold status so the conference is not held next time we
      // join one
      mConferenceIsOnHold = false;
    }
  }

  /**
   * Removes the {@link ReceivedConferenceDialogCreator} instance for the
   * specified conference id.
   *
   * @param conferenceId
   *          the id of the conference
   * @return the removed {@link ReceivedConferenceDialogCreator} instance for
   *         the specified conference id
   */
  private ReceivedConferenceDialogCreator removeReceivedConfDialog(
      String conferenceId)
  {
    ReceivedConferenceDialogCreator receivedConfDialog;
    synchronized (mReceivedConfDialogs)
    {
      sLog.info("Removing received conf dialog for " + conferenceId);
      receivedConfDialog = mReceivedConfDialogs.remove(conferenceId);
    }
    return receivedConfDialog;
  }

  /**
   * Invoked when a user (this user) accepts a join conference request.
   *
   * @param conferenceId
   *          the id of the conference
   * @param from
   *          person that invited this peer (e.g. initiator meaning
   *          creator/host) in the conference
   * @param chatRoom
   *          chat room that the invite was received in.  This may be null.
   * @param call
   *          the call that was used to call into the conference.  This may be null.
   */
  @Override
  public void acceptConferenceInvite(String conferenceId,
                                     String from,
                                     ChatRoom chatRoom,
                                     CallConference call)
  {
    sLog.info("Accepting invite to " + conferenceId + " from " + from +
              " chat room " + chatRoom);
    // The dialog entry is removed first, so a Cancel or ack arriving after this point finds
    // nothing to dispose.
    removeReceivedConfDialog(conferenceId);

    // Send the accept message
    JSONObject msgJson = createSpecialMessageJson(conferenceId, ACTION_ACCEPT, false, from);
    // The accept goes back the way the invite came: into the chat room if there was one, otherwise
    // directly to the inviter.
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
      // Mark the call as being uplifted to the conference
      sLog.debug("Setting call state to uplifting for CallConference:" + call.hashCode());
      // The call is marked as uplifting before joining, so its state is set even while the install
      // or join is still pending.
      call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
    }

    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED,
                              new String[]{"From", "Invite"});

    // The invite was accepted first, so the inviter learns of the accept even if the join later
    // fails.
    joinConference(conferenceId, from, chatRoom, call);
  }

  /**
   * Invoked when a user (this user) rejects a join conference request.
   *
   * @param conferenceId
   *          the id of the conference
   * @param from
   *          the person who invited this user to the conference
   * @param chatRoom
   *          chat room that the invite was received in.  This may be null.
   * @param call
   *          the call that was used to call into the conference.  This may be null.
   * @param isTimeout
   *          do not report this rejection to the user, it was automatic
   */
  @SuppressWarnings("unchecked")
  @Override
  public void rejectConferenceInvite(String conferenceId,
                                     String from,
                                     ChatRoom chatRoom,
                                     CallConference call,
                                     boolean isTimeout)
  {
    sLog.info("Rejecting invite to " + conferenceId + " from " + from +
              " chat room " + chatRoom + " isTimeout " + isTimeout);
    removeReceivedConfDialog(conferenceId);

    // Send the reject message
    JSONObject msgJson = createSpecialMessageJson(conferenceId, ACTION_REJECT, false, from);
    // Timeout tells the inviter that the rejection was automatic and should not be reported to its
    // user.
    msgJson.put(JSON_PARAM_TIMEOUT, isTimeout);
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
      sLog.debug("Setting call state to default for CallConference:" + call.hashCode());
      call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
    }

    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_NOT_JOINED);
  }

  @Override
  public String getJoinConferenceUrl()
  {
    String confUrl = null;

    if ((mConf != null) && (mConf.getConfId() != null))
    {
      confUrl = createJoinConfUrl(mConf.getConfId());
    }

    sLog.debug("Returning conference URL: " + confUrl);
    return confUrl;
  }

  private String createJoinConfUrl(String confId)
  {
    // The join URL is the vanity URL followed by "/j/" and the ID, for example "<vanity
    // URL>/j/123456". No check is made for a trailing slash on the vanity URL.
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

  /**
   * Class used to asynchronously check whether or not the Zoom client
   * application is running. Requests are delayed by 10 minutes if the
   * application is not running or we think we are not in a conference,
   * otherwise they occur every 30 seconds.
   */
  private class MeetingCheck extends CancellableRunnable
  {
    /**
     * The run count gives each rescheduling a distinct name, for example CSZI.mMeetingCheck-3.
     */
    private int mRunCount = 0;

    @Override
    public void run()
    {
      // Determine whether the Zoom client application is running
      boolean appRunning = mClientInfo.isRunning();

      // Update the conference state based on whether or not the application is running
      if (!appRunning)
      {
        sLog.debug("Conf app is not running");
        // A stopped client means no meeting, so a joined conference is cancelled and the global
        // status cleared.
        onNotInConference();
      }

      // Continue checking whether the Zoom client is running
      String name = "CSZI.mMeetingCheck-" + ++mRunCount; // unique names make debugging easier
      long delay = appRunning && isConferenceJoined() ? IN_MEETING_CHECK_EVERY : OUT_MEETING_CHECK_EVERY;
      synchronized (mMeetingCheckLock)
      {
        // This check runs under the same lock that scheduleMeetingCheck and stop use to cancel. A
        // cancelled check can therefore never put itself back on the schedule, and only one check
        // chain is ever live.
        if (!isCancelled())
        {
          sThreadingService.schedule(name, this, delay);
        }
      }
    }
  }

  /**
   * Result given by the Zoom client in response to a pairing request.
   */
  private enum ZoomClientPairingResult
  {
    /**
     * valueOf matches these names exactly, so the client's result strings must equal these
     * constant names.
     */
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
     * This default only runs for a constant without its own handle. Every constant above overrides
     * it.
     */
    public void handle(ConferenceServiceZoomImpl cszi)
    {
      sLog.error("Unhandled pairing result");
    }

    /**
     * Handler for failed pairing attempts.
     *
     * @param cszi The ConferenceServiceZoomImpl instance
     */
    private static void handleFailed(ConferenceServiceZoomImpl cszi)
    {
      cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                           "plugin.conference.ROOM_PAIRING_FAILED");
    }
  }

  /**
   * Status from the Zoom client in response to a request to uplift to SIP
   * conversation by calling to a conference aware room system.
   */
  private enum ZoomClientRoomCallOutStatus
  {
    /**
     * The client's status parameter must equal one of these names exactly. Any other value is
     * logged in handleRoomCallOutReturn and ignored.
     */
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

    /**
     * Handler for failed call-out attempts.
     *
     * @param cszi The ConferenceServiceZoomImpl instance
     */
    private static void handleFailed(ConferenceServiceZoomImpl cszi)
    {
      cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE", "plugin.conference.ROOM_CALLOUT_ERROR");
    }
  }

  /**
   * Status from the Zoom client in response to a request to uplift to
   * SIP conversation by calling participant to the conference.
   */
  private enum ZoomClientPhoneDialOutStatus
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
        // The client sends other_fail for both dial-out and dial-out-cancel. The conference's
        // current dial-out state decides which one failed. In any other state nothing is reported.
        sLog.error("Dial-out attempt failed: other fail");

        // This is passed back if the dial-out or dial-out cancel requests fail, so use the
        // conference's dial-out state to tell which request it was.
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
     * This is also the value the local dial-out timer reports after 60000 ms with no answer from
     * the client.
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
        // Nothing to do.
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
   * Type of error given by the collaboration client, plus how it should be handled.
   */
  private enum ZoomClientErrorType
  {
    /**
     * Error types built with false are still handled when branding disallows Zoom. Types built
     * with true are discarded in handleUri in that case.
     */
    Already_In_A_Call(false)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        boolean isJoin = isJoin(action);

        // The user is in a call or already in a meeting.
        if (isJoin || isStart(action))
        {
          cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_IN_PROG"
                                        : "plugin.conference.UNABLE_TO_START_IN_PROG");
        }
        else
        {
          sLog.error("Conference full but bad action: " + action);
        }
      }
    },

    clientError(false)
    {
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

        // End the Zoom conference client application.
        cszi.exitMeetingClient();
      }
    },

    serverError(false)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        // The client was unable to connect to the server to start or join a conference.
        boolean isJoin = isJoin(action);
        if (isJoin || isStart(action))
        {
          cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_NETWORK"
                                        : "plugin.conference.UNABLE_TO_START_NETWORK");
        }
      }
    },

    meetingFull(false)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        boolean isJoin = isJoin(action);
        if (isJoin || isStart(action))
        {
          cszi.handleErrorDialog(isJoin ? "plugin.conference.UNABLE_TO_JOIN_FULL"
                                        : "plugin.conference.UNABLE_TO_START_FULL");
          cszi.onConferenceCancelled();
        }
        else
        {
          sLog.error("Conference full but bad action: " + action);
        }
      }
    },

    meetingDoesNotExist(false)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        String errorMessageId = isJoin(action) ? "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT"
                                               : "plugin.conference.UNABLE_TO_START_NON_EXISTENT";
        handleNoMeeting(cszi, action, errorMessageId);
      }
    },

    joinMeetingError(false)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action + " and reason " + reason);
        // LOCKED and FULL get their own handling. Any other reason, including a missing one, is
        // handled as a meeting that does not exist.
        if (LOCKED.equals(reason))
        {
          cszi.handleErrorDialog("plugin.conference.UNABLE_TO_JOIN_LOCKED");
        }
        else if (FULL.equals(reason))
        {
          meetingFull.handle(action, reason, cszi);
        }
        else
        {
          meetingDoesNotExist.handle(action, reason, cszi);
        }
      }
    },

    meetingHasEnded(false)
    {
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
     * These constants keep the default handle, which only logs. Their true flag means they are
     * dropped when branding disallows Zoom.
     */
    requestInvalid(true),

    unknownRequest(true),

    badRequest(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        // badRequest for a dial-out action goes to handleDialOutError with type "badRequest". An
        // unrecognised reason there throws IllegalArgumentException.
        if (AD_ZOOM_URI_ACTION_DIAL_OUT.equals(action) ||
            AD_ZOOM_URI_ACTION_DIAL_OUT_CANCEL.equals(action))
        {
          // Bad requests for dial-out and dial-out cancel are handled as
          // dial-out errors.
          cszi.handleDialOutError(toString(), action, reason);
        }
        else
        {
          // Default handling: just log the error.
          super.handle(action, reason, cszi);
        }
      }
    },

    No_Meeting_ID(true),

    No_Pair_Code(true),

    Not_In_Meeting(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        // The client has told us we are not in a conference so update our state.
        cszi.onNotInConference();
      }
    },

    authenticationError(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);

        // On a start, the start is retried with the current conference ID, which is null if no
        // conference is held. On a display action the scheduler is requested again, whichever
        // screen failed. Any other action grows the back-off and authenticates again.
        if (isStart(action))
        {
          // We were trying to start a conference, so try again.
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
              // Auth errors come from a running Zoom client, so we shouldn't get here
              sLog.error("Zoom client which sent authentication error not installed!", new Exception());
            }
          });
        }
        else if (isDisplay(action))
        {
          // We were trying to access the Scheduler, so show it again in the
          // client
          cszi.showScheduler();
        }
        else
        {
          // Increase the delay between requests to get token.
          mGetTokenDelay = (mGetTokenDelay == 0) ? 1000 : Math.min(mGetTokenDelay * 2,
                                                                   MAX_GET_TOKEN_DELAY);
          // The delay set just above is applied when handleAuthenticate leads to getToken. It is
          // reset to 0 by the next URI that is not an error.
          sLog.info("GetToken back-off delay now " + mGetTokenDelay + "ms");

          // Retry authentication after the back-off delay.
          cszi.handleAuthenticate();
        }
      }
    },

    Pairing_Error(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        handleRoomFailed(cszi, "plugin.conference.ROOM_PAIRING_FAILED");
      }
    },

    H323_Not_Enabled(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        sLog.error(this + " handling error with action " + action);
        handleRoomFailed(cszi, "plugin.conference.H323_NOT_ENABLED");
      }

      @Override
      public String toString()
      {
        // getErrorType matches on toString(), not on the constant name. This constant is therefore
        // selected by the client string "323_Not_Enabled", and "H323_Not_Enabled" never matches
        // it.
        return "323_Not_Enabled";
      }
    },

    dialoutError(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        cszi.handleDialOutError(toString(), action, reason);
      }
    },

    DialOut_Error(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        // These DialOut_* constants pass their own name as the reason. That name equals the
        // matching ZOOM_AD_URI_REASON_* string, so handleDialOutError recognises it. For example,
        // DialOut_Error becomes reason "DialOut_Error" with error type "dialoutError". Renaming a
        // constant breaks that match and makes handleDialOutError throw.
        dialoutError.handle(action, toString(), cszi);
      }
    },

    DialOut_NotInMeeting(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        dialoutError.handle(action, toString(), cszi);
      }
    },

    DialOut_AnotherCallInProgress(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        dialoutError.handle(action, toString(), cszi);
      }
    },

    DialOut_NoCallInProgress(true)
    {
      @Override
      public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
      {
        dialoutError.handle(action, toString(), cszi);
      }
    };

    /**
     * Whether receipt of a message of indicated type requires Zoom in the branding
     * (otherwise it is disallowed for the user)
     */
    public final boolean requiresZoomBranding;

    /**
     * The flag is fixed per constant, and handleUri reads it through uriRequiresZoomBranding.
     */
    ZoomClientErrorType(boolean requiresZoomBranding)
    {
      this.requiresZoomBranding = requiresZoomBranding;
    }

    /**
     * Convert a string to its corresponding ZoomClientErrorType.
     * @param error error string
     * @return the corresponding ZoomClientErrorType or null if none are
     * suitable
     */
    public static ZoomClientErrorType getErrorType(String error)
    {
      // This is a linear search on toString(). An unknown or null string returns null, and callers
      // treat that as an unknown error type.
      for (ZoomClientErrorType type : ZoomClientErrorType.values())
      {
        if (type.toString().equals(error))
        {
          return type;
        }
      }
      return null;
    }

    /**
     * Handles an error.
     * @param action The type of request.
     * @param reason The reason for the error.
     * @param cszi The service to handle the notification.
     */
    public void handle(String action, String reason, ConferenceServiceZoomImpl cszi)
    {
      // This default serves the constants that only log, such as requestInvalid, and badRequest
      // for non-dial-out actions.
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
     * The client has reported that the meeting we are trying to join or start either doesn't exist
     * or has already ended, so notify the user and cancel the conference.
     *
     * @param cszi               The ConferenceServiceZoomImpl instance.
     * @param action             The action that was performed by the user or our application to
     * elicit the error. Should be "join" or "start", as reported from the client.
     * @param errorMessageId     The resource ID of the error message to show.
     *
     */
    private static void handleNoMeeting(ConferenceServiceZoomImpl cszi,
                                        String action,
                                        String errorMessageId)
    {
      // For any action other than join or start, nothing is shown and the conference is kept.
      if (isJoin(action) || isStart(action))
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
      else
      {
        sLog.error("Unexpected 'no meeting' error for action: " + action);
      }
    }

    /**
     * Handle an error trying to start or invite a room, where all that is
     * necessary is displaying an appropriate error dialog.
     *
     * @param cszi            The ConferenceServiceZoomImpl instance
     * @param text The message to display.
     */
    private static void handleRoomFailed(ConferenceServiceZoomImpl cszi, String text)
    {
      cszi.showErrorDialog("plugin.conference.ROOM_INVITE_FAILED_TITLE",
                           text);
    }
  }

  /**
   * The types of device which may be passed to the meeting client.
   */
  private enum DeviceType
  {
    /**
     * mUID is per enum constant, so the cached device identifiers are shared by every instance of
     * this service.
     */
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

    /**
     * A UID for the device in question, which we cache so that we know when it
     * has changed.
     */
    protected String mUID;

    /**
     * The string to send to the collaboration client when updating this device
     * type.
     */
    private String mParam;

    DeviceType(String param)
    {
      mParam = param;
    }

    /**
     * Find the device used by the system. The subclasses implement this.
     *
     * @return The Device configured for this system.
     */
    protected abstract Device getDevice();

    /**
     * Retrieve the device UID. On Mac, audio devices are identified by name
     * instead.
     *
     * @return The device UID, or Name on Mac for audio devices.
     */
    private String getUID()
    {
      Device device = getDevice();
      String uid = null;
      if (device != null)
      {
        // On Mac, audio devices are identified by name and video devices by UID. On other
        // platforms both use the UID. With no device configured the value is null.
        uid = OSUtils.IS_MAC && (this != VIDEO_CAPTURE)
              ? device.getName()
              : device.getUID();
      }
      return uid;
    }

    /**
     * Get the parameter used by the UI to specify this device type.
     *
     * @return The string represenatation of the device type, used by the
     * meeting client API.
     */
    @Override
    public String toString()
    {
      return mParam;
    }

    /**
     * Detect when the preferred device has changed and notify the meeting
     * client
     */
    private void setDevice(ConferenceServiceZoomImpl cszi, boolean sendConfig)
    {
      if (cszi.isConfAppInstalled())
      {
        String uid = getUID();

        // A device is re-sent only when its identifier changes. When both the cached and the
        // current identifiers are null, the check counts it as a change every time.
        if ((mUID == null) || !mUID.equals(uid))
        {
          // Remember the new device
          mUID = uid;

          // When not sending, the new identifier is still cached. A later meeting gets the current
          // devices through sendDeviceSettingsToClient, not through this method.
          if (sendConfig)
          {
            sLog.info("Updating Zoom client with  " + this + " for device: " + mUID);
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_SET_CONFIG);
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
   * Holds whether a Zoom account exists.
   */
  private class ZoomAccountStatus
  {
    /**
     * Whether the Zoom account exists.
     */
    private boolean mHaveZoomAccount = false;

    /**
     * Set whether a Zoom account exists.
     *
     * @param haveAccount If a Zoom account exists.
     */
    public void setHaveAccount(boolean haveAccount)
    {
      boolean hadAccount = mHaveZoomAccount;
      mHaveZoomAccount = haveAccount;
      // Every call writes the flag to user configuration, so the last known account state is kept
      // across restarts.
      sConfigService.user().setProperty(ZOOM_SUBSCRIBER_EXISTS, haveAccount);

      // Let the avatar updater know whether the account has just come into
      // existence.
      if (!hadAccount && haveAccount)
      {
        // The avatar updater is told of a new account only on the change from false to true.
        mAvatarUpdater.onSubscriberExists();
      }
      else if (!haveAccount)
      {
        mAvatarUpdater.onSubscriberDoesNotExist();
      }
    }

    /**
     * Whether a Zoom account exists or not.
     *
     * @return If a Zoom account exists.
     */
    public boolean haveAccount()
    {
      return mHaveZoomAccount;
    }
  }

  /**
   * Interface for operations that require a token.
   */
  private interface TokenHandler
  {
    /**
     * Operation to perform on receipt of a token.
     * @param token The token.
     * @param dn The directory number the token is for.
     */
    void onTokenReceived(String token, String dn);
  }
}
