/*
 * Answers HTTP requests under the meeting route by driving the desktop client's conference service
 * and its Swing UI. processPost and processGet pick a handler by the sub-route captured in the
 * route matcher. Each handler reads fields from the request payload, acts on the conference
 * service that init fetches, and returns a status that createResponse turns into the reply.
 * Private fields and methods of the conference service, the main menu and the join dialog are
 * reached by reflection helpers of the base route. The join dialog reference is shared in
 * mJoinDialog: joinDialog opens and stores it, and the toggle, config and dispose handlers act on
 * it only while it is visible.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner;
import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.impl.gui.main.menus.ConferencesMenu;
import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.impls.AbstractConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.plugin.conference.impls.JoinConferenceDialog;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MeetingRoute extends AbstractRoute {

  private final static Logger logger = Logger.getLogger(MeetingRoute.class);
  public static final String ROOT = "/meeting";
  public static final String AMEET_TO_AD = "/ameet";
  public static final String CREATE = "/create";
  public static final String JOIN = "/join";
  public static final String UPCOMING = "/upcoming";
  public static final String RECORDED = "/recorded";
  public static final String SCHEDULE = "/schedule";
  public static final String DIALOUT = "/dialout";
  public static final String PAIRING = "/pairing";
  public static final String JOIN_DIALOG = "/joindialog";
  public static final String DISPOSE_JOIN_DIALOG = "/disposejoindialog";
  public static final String TOGGLE_DISCONNECT_AUDIO = "/toggle_disconnect_audio";
  public static final String TOGGLE_DISABLE_VIDEO = "/toggle_disable_video";
  public static final String DETAILS = "/details";
  public static final String JOIN_CONFIG = "/joinconfig";

  private ConferenceServiceZoomImpl cfsrvZoom;
  /**
   * Prefix of every URL that build_url produces, placed before "://".
   */
  static final String BRAND_DESKTOP_URI_SCHEME = ConfigurationUtils.getDesktopUriScheme();
  /**
   * Cached join dialog, read from the conference service's mJoinConferenceDialog field by
   * joinDialog or lazily by isJoinDialogVisible.
   */
  private JoinConferenceDialog mJoinDialog;
  /**
   * Names of private JCheckBox fields inside JoinConferenceDialog, looked up by reflection in
   * toggleJoinCheckbox.
   */
  private static final String disconnectAudioCheckboxField = "disconnectAudioOnJoin";
  private static final String disableVideoCheckboxField = "disableVideoOnJoin";

  public MeetingRoute(IHTTPSession session, Matcher routeMatcher) {
    super(session, routeMatcher);
  }

  /**
   * Reads the static conferenceService field of ConferenceActivator, passing null as the instance,
   * and only when no service is cached yet, so repeated requests on this route reuse it. If the
   * field is missing, the error is logged and cfsrvZoom stays null.
   */
  public void init() {
    try {
      if (this.cfsrvZoom == null) {
        this.cfsrvZoom = (ConferenceServiceZoomImpl) getFieldWithTimeout(ConferenceActivator.class, null, "conferenceService", 8000);
      }
    } catch (NoSuchFieldException e) {
      logger.error("NoSuchFieldException when trying to get ConferenceServiceZoomImpl");
    }
  }

  @Override
  public Response processPost() {
    init();
    // Stays NOT_FOUND for any sub-route the switch does not match.
    IStatus status = Status.NOT_FOUND;
    // Group 2 holds the part after the root, so a POST to "/meeting/create" gives "/create" and
    // the message becomes "/meeting/create" followed by "Creating meeting".
    String subRoute = routeMatcher.group(2);
    this.message = MeetingRoute.ROOT + subRoute;

    logger.info("Request for meeting route " + subRoute);
    switch(subRoute) {
      case AMEET_TO_AD:
        this.message += "\nSend ameet command to AD";
        status = aMeetTOAD();
        break;
      case CREATE:
        this.message += "\nCreating meeting";
        status = createMeeting();
        break;
      case JOIN:
        this.message += "\nCreating meeting";
        status = joinMeeting();
        break;
      case UPCOMING:
        this.message += "\nScheduling a meeting";
        // The argument is the name of a private JMenuItem field of ConferencesMenu;
        // askZoomToOpenMenu clicks that item.
        status = askZoomToOpenMenu("mScheduledConferencesItem");
        break;
      case RECORDED:
        this.message += "\nChecking recorded meetings";
        status = askZoomToOpenMenu("mRecordedConferencesItem");
        break;
      case SCHEDULE:
        this.message += "\nChecking recorded meetings";
        status = askZoomToOpenMenu("mScheduleConferenceItem");
        break;
      case DIALOUT:
        this.message += "\nInviting by dial out";
        status = inviteByDialOut();
        break;
      case PAIRING:
        this.message += "\nInviting by pairing";
        status = inviteByPairing();
        break;
      case TOGGLE_DISCONNECT_AUDIO:
        this.message += "\nToggling disconnect audio checkbox";
        status = toggleJoinCheckbox(disconnectAudioCheckboxField);
        break;
      case TOGGLE_DISABLE_VIDEO:
        this.message += "\nToggling disable video checkbox";
        status = toggleJoinCheckbox(disableVideoCheckboxField);
        break;
      default:
        this.message += "\nInvalid URI";
        break;
    }
    return createResponse(status);
  }

  @Override
  public Response processGet() {
    init();
    IStatus returnCode = Status.NOT_FOUND;
    String group = routeMatcher.group(2);
    this.message = MeetingRoute.ROOT + group;
    switch (group) {
      case DETAILS:
        this.message += "\ngathering details";
        returnCode = getDetails();
        break;
      case JOIN_DIALOG:
        this.message += "\nBringing up join dialog";
        returnCode = joinDialog();
        break;
      case DISPOSE_JOIN_DIALOG:
        this.message += "\nDisposing of join dialog";
        returnCode = disposeJoinDialog();
        break;
      case JOIN_CONFIG:
        this.message += "\nGathering joinMeeting dialog checkbox values";
        returnCode = joinConfig();
        break;
      default:
        this.message += "\nInvalid URI";
        break;
    }
    // Logs the numeric HTTP code of the chosen status.
    logger.info("Server answered with status: " + returnCode.getRequestStatus());
    return createResponse(returnCode);
  }

  /**
   * Needs a "type" string in the payload and may carry a "params" object. The URL built from them
   * is handed to the conference service's handleUri. A missing type yields a forbidden status, and
   * any other exception yields an unexpected-error status.
   */
  private IStatus aMeetTOAD() {
    try {
      JSONObject zoom_parameters = (JSONObject)this.payload.get("params");
      String type = (String) this.payload.get("type");
      if (type == null) {
        throw new ForbiddenStateException("Missing request string type field");
      }
      String url = build_url(type, zoom_parameters);
      this.cfsrvZoom.handleUri(url);
    } catch (ForbiddenStateException e) {
      return this.handleForbiddenState(e, logger);
    } catch (Exception e) {
      return this.handleUnexpectedErrorState(e, logger);
    }
    return this.handleSuccess("ok", logger);
  }

  /**
   * Builds "<scheme>://type?k1=v1&k2=v2" from the params. For type "join" with params {a:1, b:2},
   * the result is "<scheme>://join?a=1&b=2", though the pair order follows the JSONObject key
   * set's iteration order. With null or empty params, no "?" is added and the result is
   * "<scheme>://join".
   */
  private String build_url(String type, JSONObject params) {
    String url = BRAND_DESKTOP_URI_SCHEME + "://";
    url += type;
    if (params != null) {
      if(params.size() != 0) {
        url += "?";
      }
      boolean first = true;
      for (Object key : params.keySet()) {
        String keyStr = (String)key;
        Object keyValue = params.get(keyStr);
        // Puts "&" before every pair except the first.
        if(!first) {
          url+="&";
        }
        first = false;
        url += keyStr + "=" + keyValue.toString();
      }
    }
    return url;
  }

  /**
   * Starts a conference with the payload's "id". A missing id gives a forbidden status. The
   * callback passed along only logs if the conference client is reported as not installed.
   */
  private IStatus createMeeting() {
    try {
      String conf_id = (String) this.payload.get("id");
      if (conf_id == null) {
        throw new ForbiddenStateException("Missing ID field");
      }
      cfsrvZoom.startConference(conf_id, new DummyConferenceClientNotInstalledCallback());
    } catch (ForbiddenStateException e) {
      return handleForbiddenState(e, logger);
    } catch (Exception e) {
      return handleUnexpectedErrorState(e, logger);
    }
    return handleSuccess("ok", logger);
  }

  /**
   * Joins the conference named by the payload's "id", passing null for the remaining three
   * arguments.
   */
  private IStatus joinMeeting() {
    try {
      String conf_id = (String) this.payload.get("id");
      if (conf_id == null) {
        throw new ForbiddenStateException("Missing ID field");
      }
      cfsrvZoom.joinConference(conf_id, null, null, null);
    } catch (ForbiddenStateException e) {
      return handleForbiddenState(e, logger);
    } catch (Exception e) {
      return handleUnexpectedErrorState(e, logger);
    }
    return handleSuccess("ok", logger);
  }

  /**
   * Clicks a conference menu item as if the user had chosen it.
   */
  private IStatus askZoomToOpenMenu(String menuName) {
    AbstractMainFrame mainFrame = FVUIServerActivator.getMainFrame();
    try {
      // The menu at index 1 of the main menu bar must be a ConferencesMenu. The cast goes through
      // Object, and any other menu in that slot raises the ClassCastException handled below.
      ConferencesMenu menu = (ConferencesMenu) (Object) mainFrame.getMainMenu().getMenu(1);
      JMenuItem menuItem = (JMenuItem)getField(menu, menuName);
      this.performClickAction(menuItem, menu);
    }
    catch(ClassCastException e) {
      logger.error("Could not retrieve the conference Menu. Maybe conference is disabled?");
      return handleUnexpectedErrorState(e, logger);
    }catch (Exception e) {
      e.printStackTrace();
      return handleUnexpectedErrorState(e, logger);
    }
    return handleSuccess("ok", logger);
  }

  /**
   * Both "phone" and "name" are required. Since getConference also throws ForbiddenStateException
   * when no conference is active, both cases end in a forbidden status.
   */
  private IStatus inviteByDialOut() {
    try {
      String phone = (String) this.payload.get("phone");
      String name = (String) this.payload.get("name");
      if (phone == null || name == null) {
        throw new ForbiddenStateException("Missing phone or name field");
      }
      Conference conf = getConference();

      conf.inviteDialOut(phone, name);
    } catch (ForbiddenStateException e) {
      e.printStackTrace();
      return handleForbiddenState(e, logger);
    } catch (Exception e) {
      return handleUnexpectedErrorState(e, logger);
    }
    return handleSuccess("ok", logger);
  }


  /**
   * Requires "pairing_code" and an active conference, and maps either absence to a forbidden
   * status.
   */
  private IStatus inviteByPairing() {
    try {
      String pairingCode = (String) this.payload.get("pairing_code");
      if (pairingCode == null) {
        throw new ForbiddenStateException("Missing pairing_code field");
      }
      Conference conf = getConference();

      conf.inviteByPairing(pairingCode);
    } catch (ForbiddenStateException e) {
      e.printStackTrace();
      return handleForbiddenState(e, logger);
    } catch (Exception e) {
      return handleUnexpectedErrorState(e, logger);
    }
    return handleSuccess("ok", logger);
  }

  /**
   * Only works while the join dialog is visible, otherwise it answers FORBIDDEN. doClick fires the
   * checkbox's listeners as a user click would. The private sendPendingConfigChanges method of the
   * service is then invoked so the toggled value is pushed out. Every path overwrites the initial
   * BAD_REQUEST.
   */
  private IStatus toggleJoinCheckbox(String checkboxName) {
    Status status = Status.BAD_REQUEST;
    try {
      if (isJoinDialogVisible()) {
        JCheckBox checkbox = (JCheckBox) getField(mJoinDialog, checkboxName);
        checkbox.doClick();
        Method sendPendingConfigChanges = getMethod(ConferenceServiceZoomImpl.class, "sendPendingConfigChanges");
        sendPendingConfigChanges.setAccessible(true);
        sendPendingConfigChanges.invoke(cfsrvZoom);
        status = handleSuccess("Successfully toggled " + checkboxName, logger);
      } else {
        logger.error("Attempted to toggle " +  checkboxName + " checkbox when join meeting dialog was not visible");
        status = Status.FORBIDDEN;
      }
    } catch (NoSuchFieldException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
      status = handleUnexpectedErrorState(e, logger);
    }
    return status;
  }

  /**
   * mConf is declared in AbstractConferenceServiceImpl, so that class is named for the reflective
   * lookup. A null value or a missing field both become ForbiddenStateException, which callers
   * report as a forbidden status.
   */
  private Conference getConference() throws ForbiddenStateException {
    try {
      Conference conf = (Conference) getField(AbstractConferenceServiceImpl.class, cfsrvZoom, "mConf");
      if (conf == null) {
        throw new ForbiddenStateException("Not in a conference");
      }
      return conf;
    } catch (NoSuchFieldException e) {
      throw new ForbiddenStateException("NoSuchFieldException. Could not retrive the conference object");
    }
  }

  private class DummyConferenceClientNotInstalledCallback implements ConferenceClientNotInstalledCallback {

    @Override
    public void onConferenceClientNotInstalled() {
      logger.error("onConferenceClientNotInstalled called on FV branding");
    }
  }

  /**
   * Returns a JSON array with one MeetingDetails entry for the active conference, or an empty
   * array with a success status when there is none.
   */
  private IStatus getDetails() {
    try {
      JSONArray details = new JSONArray();

      Conference conf = (Conference) getField(AbstractConferenceServiceImpl.class, cfsrvZoom, "mConf");
      if(conf != null) {
        details.add(new MeetingDetails(conf));
      }
      return handleSuccess("Active Calls list returned successfully", logger, details);
    } catch (Exception e) {
      return handleUnexpectedErrorState(e, logger);
    }
  }

  /**
   * Asks the service to show the join dialog, stores the dialog from its private field, then
   * blocks until the dialog is visible or the wait times out. The status stays INTERNAL_ERROR if
   * the dialog is still not visible after the wait. A timeout or a missing field gives an
   * unexpected-error status.
   */
  private IStatus joinDialog() {
    Status status = Status.INTERNAL_ERROR;
    try {
      logger.info("Opening join conference dialog");
      cfsrvZoom.showJoinConferenceDialog();
      mJoinDialog = (JoinConferenceDialog) getField(cfsrvZoom, "mJoinConferenceDialog");
      waitForJoinMeetingDialog();
      if (isJoinDialogVisible()) {
        status = handleSuccess("Join Conference Dialog opened successfully", logger);
      }
    } catch (NoSuchFieldException | TimeoutTaskRunner.TimeoutStateException e) {
      status = handleUnexpectedErrorState(e, logger);
    }
    return status;
  }

  /**
   * Disposes the dialog only when it is visible, and answers INTERNAL_ERROR when it is not.
   */
  private IStatus disposeJoinDialog() {
    Status status = Status.INTERNAL_ERROR;
    try {
      if (isJoinDialogVisible()) {
        mJoinDialog.dispose();
        status = handleSuccess("Disposed of join meeting dialog", logger);
      }
    } catch (NoSuchFieldException e) {
      status = handleUnexpectedErrorState(e, logger);
    }
    return status;
  }

  /**
   * Reads both join checkboxes from the visible dialog and returns them as a JoinConfig. It
   * answers FORBIDDEN when the dialog is hidden or absent.
   */
  private IStatus joinConfig() {
    Status status = Status.BAD_REQUEST;
    try {
      if (isJoinDialogVisible()) {
        JSONObject result;
        boolean disconnectAudioOnJoin = ((JCheckBox)MeetingRoute.this.getField(mJoinDialog, "disconnectAudioOnJoin")).isSelected();
        boolean disableVideoOnJoin = ((JCheckBox)MeetingRoute.this.getField(mJoinDialog, "disableVideoOnJoin")).isSelected();
        result = new JoinConfig(disconnectAudioOnJoin, disableVideoOnJoin);

        status = handleSuccess("Read join config values from UI", logger, result);
      } else {
        logger.error("Attempted to read join meeting dialog config when dialog was not visible");
        status = Status.FORBIDDEN;
      }
    } catch (NoSuchFieldException e) {
      status = handleUnexpectedErrorState(e, logger);
    }
    return status;
  }

  private JoinConferenceDialog getJoinDialog() throws NoSuchFieldException {
    return (JoinConferenceDialog) getField(cfsrvZoom, "mJoinConferenceDialog");
  }

  /**
   * Fetches the dialog when none is cached. A null dialog counts as not visible, so callers never
   * dereference it after a false result.
   */
  private boolean isJoinDialogVisible() throws NoSuchFieldException {
    if (mJoinDialog == null) {
      mJoinDialog = getJoinDialog();
    }
    return mJoinDialog != null && mJoinDialog.isVisible();
  }

  /**
   * The base route's timeout is divided by 1000 for the seconds shown in the message.
   */
  private void waitForJoinMeetingDialog() throws TimeoutTaskRunner.TimeoutStateException {
    String errorMessage = "Join Meeting Dialog isn't visible after " + (timeout/1000) + " seconds";
    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          // Re-reads the service field on each pass, since a newly shown dialog may replace the
          // cached instance. Any exception is printed and ends the task early.
          while(!isJoinDialogVisible()) {
            mJoinDialog = getJoinDialog();
          }
          logger.info("Join Meeting dialog is now visible");
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    };
    // execute is declared to throw TimeoutStateException, which joinDialog turns into an error
    // status.
    TimeoutTaskRunner.execute(task, timeout, errorMessage);
  }

  /**
   * JSON object for one conference, holding its id, its formatted id, and whether it has connected
   * and started.
   */
  class MeetingDetails extends JSONObject
  {
    MeetingDetails(Conference conference)
    {
      put("id", conference.getConfId());
      put("fid", conference.getFormattedConfId());
      put("connected", conference.hasConnected());
      put("started", conference.hasStarted());
    }
  }

  /**
   * Stores both flags as the strings "true" or "false" rather than JSON booleans.
   */
  class JoinConfig extends JSONObject {
    JoinConfig(boolean disconnectAudio, boolean disableVideo) {
      put("disconnectAudio", (disconnectAudio) ? "true" : "false");
      put("disableVideo", (disableVideo) ? "true" : "false");
    }
  }
}
