/*
 * Serves the meeting sub-routes of an embedded NanoHTTPD server: each POST sub-route triggers a
 * conference action or a GUI menu click, and the one GET sub-route returns meeting details as
 * JSON. Every request first calls init, which loads the Zoom conference service by reflection from
 * ConferenceActivator. The sub-route is the second capture group of the route matcher, and the
 * inherited message field is filled with a trace before createResponse builds the reply. Handlers
 * read the inherited payload and map a missing or absent value to a forbidden state and any other
 * exception to an unexpected error. Dial-out, pairing and details reach the active Conference by
 * reading the field mConf reflectively.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD;

import java.util.regex.Matcher;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.impl.gui.main.menus.ConferencesMenu;
import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.impls.AbstractConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MeetingRoute extends AbstractRoute
{
    private final static Logger logger = Logger.getLogger(MeetingRoute.class);

    /**
     * Prefixed to each sub-route when building the message trace.
     */
    public final static String ROOT = "/meeting";
    /**
     * Sub-route keys are compared with the whole second capture group, so they must match it
     * exactly, leading slash included.
     */
    public final static String AMEET_TO_AD = "/ameet";
    public final static String CREATE = "/create";
    public final static String JOIN = "/join";
    public final static String UPCOMING = "/upcoming";
    public final static String RECORDED = "/recorded";
    public final static String SCHEDULE = "/schedule";
    public final static String DIALOUT = "/dialout";
    public final static String PAIRING = "/pairing";

    public final static String DETAILS = "/details";

    /**
     * Filled lazily by init and kept for this route instance; if the lookup fails it stays null,
     * and a handler that then uses it throws a NullPointerException, which its generic catch
     * reports as an unexpected error.
     */
    private ConferenceServiceZoomImpl cfsrvZoom;

    /**
     * Static, so the scheme is read from configuration once, when the class loads, and is reused
     * by every later URL that build_url produces.
     */
    static final String BRAND_DESKTOP_URI_SCHEME  = ConfigurationUtils.getDesktopUriScheme();


    public MeetingRoute(NanoHTTPD.IHTTPSession session, Matcher routeMatcher)
    {
        super(session, routeMatcher);
    }

    /**
     * Passes null as the instance because the field is read as a static of ConferenceActivator,
     * with a timeout of 8000. Only NoSuchFieldException is caught here, so any other exception
     * leaves this method and reaches the caller.
     */
    public void init() {
        try {
            if (cfsrvZoom == null) {
                cfsrvZoom = (ConferenceServiceZoomImpl)getFieldWithTimeout(ConferenceActivator.class, null,
                                        "conferenceService", 8000);
            }
        }
        catch (NoSuchFieldException nsfex) {
            logger.error("NoSuchFieldException when trying to get ConferenceServiceZoomImpl");
        }
    }


    @Override
    public NanoHTTPD.Response processPost()
    {
        init();

        // Stays NOT_FOUND when no case matches, so an unknown sub-route gets a not-found reply.
        NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.NOT_FOUND;

        String subRoute = routeMatcher.group(2);

        message = MeetingRoute.ROOT + subRoute;

        logger.info("Request for meeting route " + subRoute);
        switch (subRoute) {
            case AMEET_TO_AD:
                message += "\nSend ameet command to AD";
                status = aMeetTOAD();
                break;
            case CREATE:
                message += "\nCreating meeting";
                status = createMeeting();
                break;
            case JOIN:
                message += "\nCreating meeting";
                status = joinMeeting();
                break;
            case UPCOMING:
                message += "\nScheduling a meeting";
                // Each menu sub-route passes the name of a JMenuItem field of ConferencesMenu,
                // which askZoonToOpenMenu reads by reflection.
                status = askZoonToOpenMenu("mScheduledConferencesItem");
                break;
            case RECORDED:
                message += "\nChecking recorded meetings";
                status = askZoonToOpenMenu("mRecordedConferencesItem");
                break;
            case SCHEDULE:
                message += "\nChecking recorded meetings";
                status = askZoonToOpenMenu("mScheduleConferenceItem");
                break;
            case DIALOUT:
                message += "\nInviting by dial out";
                status = inviteByDialOut();
                break;
            case PAIRING:
                message += "\nInviting by pairing";
                status = inviteByPairing();
                break;
            default:
                message += "\nInvalid URI";
                break;
        }
        return createResponse(status);
    }


    @Override
    public NanoHTTPD.Response processGet()
    {
        init();

        // As in processPost, any group other than DETAILS keeps this not-found status.
        NanoHTTPD.Response.IStatus returnCode = NanoHTTPD.Response.Status.NOT_FOUND;
        String group = routeMatcher.group(2);
        message = MeetingRoute.ROOT + group;
        switch (group) {
            case DETAILS:
                message += "\ngathering detailsl";
                returnCode = getDetails();
                break;
            default:
                message += "\nInvalid URI";
                break;
        }
        logger.info("Server answered with status: " + returnCode.getRequestStatus());
        return createResponse(returnCode);
    }

    /**
     * Forwards a command as a URI to the conference service: "type" is required, and the optional
     * "params" object becomes the query string.
     */
    private NanoHTTPD.Response.IStatus aMeetTOAD() {
        try {
            JSONObject zoom_parameters = (JSONObject) payload.get("params");
            String type = (String) payload.get("type");
            if (type == null) {
                throw new ForbiddenStateException("Missing request string type field");
            }

            String url = build_url(type, zoom_parameters);
            cfsrvZoom.handleUri(url);
        }
        catch (ForbiddenStateException fxe) {
            return handleForbiddenState(fxe, logger);
        }
        catch (Exception e) {
            return handleUnexpectedErrorState(e, logger);
        }
        return handleSuccess("ok", logger);
    }

    private String build_url(String type, JSONObject params) {

        String url = MeetingRoute.BRAND_DESKTOP_URI_SCHEME + "://";

        url += type;

        if (params != null) {
            if (params.size() != 0) {
                url += "?";
            }

            // The first flag puts "&" only between pairs, never before the first one.
            boolean first = true;
            for (Object key : params.keySet()) {
                String keyStr = (String)key;
                Object keyValue = params.get(keyStr);
                if (!first) {
                    url += "&";
                }
                first = false;
                // A null value makes toString throw here, and aMeetTOAD's generic catch reports
                // that as an unexpected error.
                url += keyStr + "=" + keyValue.toString();
            }
        }
        return url;
    }

    /**
     * Passed to startConference so that a missing conference client is only logged and the request
     * still succeeds.
     */
    private class DummyConferenceClientNotInstalledCallback implements ConferenceClientNotInstalledCallback
    {
        public void onConferenceClientNotInstalled()
        {
            logger.error("onConferenceClientNotInstalled called on FV branding");
        }
    }

    private NanoHTTPD.Response.IStatus createMeeting()
    {
        try {
            // A non-string id makes the cast throw ClassCastException, which is reported as an
            // unexpected error rather than a forbidden state.
            String confId = (String)payload.get("id");
            if (confId == null) {
                throw new ForbiddenStateException("Missing ID field");
            }
            cfsrvZoom.startConference(confId, new DummyConferenceClientNotInstalledCallback());
        }
        catch (ForbiddenStateException fxe) {
            return handleForbiddenState(fxe, logger);
        }
        catch (Exception e) {
            return handleUnexpectedErrorState(e, logger);
        }
        return handleSuccess("ok", logger);
    }

    private NanoHTTPD.Response.IStatus joinMeeting()
    {
        try {
            String confId = (String)payload.get("id");
            if (confId == null) {
                throw new ForbiddenStateException("Missing ID field");
            }
            // Only the conference id comes from the request; the other three arguments are passed
            // as null.
            cfsrvZoom.joinConference(confId, null, null, null);
        }
        catch (ForbiddenStateException fxe) {
            return handleForbiddenState(fxe, logger);
        }
        catch (Exception e) {
            return handleUnexpectedErrorState(e, logger);
        }
        return handleSuccess("ok", logger);
    }

    /**
     * Opens a conference dialog by reading the named menu item from the main window's conferences
     * menu and clicking it for the user.
     */
    private NanoHTTPD.Response.IStatus askZoonToOpenMenu(String menuName) {
        AbstractMainFrame mainFrame = FVUIServerActivator.getMainFrame();
        try {
            //turbo-cast here basically telling the compiler there is no sane interface or anything that
            //allow the caller to just open the conference menu whithout getting into trouble with 
            //identifing whether it is a zoom conference etc...
            ConferencesMenu menu = (ConferencesMenu)(Object)mainFrame.getMainMenu().getMenu(1);

            JMenuItem menuIte = (JMenuItem) getField(menu, menuName);
            // need to trigger clicking without user interaction
            performClickAction(menuIte, menu);
        }
        catch (ClassCastException e) {
            logger.error("Could not retrieve the conference Menu. Maybe conference is disabled?");
            return handleUnexpectedErrorState(e, logger);
        }
        catch (Exception e) {
            // Prints the stack trace as well as the logging that handleUnexpectedErrorState does.
            e.printStackTrace();
            return handleUnexpectedErrorState(e, logger);
        }

        return handleSuccess("ok", logger);
    }

    private NanoHTTPD.Response.IStatus inviteByDialOut() {
        try {
            String phone = (String)payload.get("phone");
            String name =  (String)payload.get("name");
            // Both fields are required; if either is missing, no conference lookup is made.
            if (phone == null || name == null) {
                throw new ForbiddenStateException("Missing phone or name field");
            }

            Conference conf = getConference();
            conf.inviteDialOut(phone, name);
        }
        catch (ForbiddenStateException fsx) {
            fsx.printStackTrace();
            return handleForbiddenState(fsx, logger);
        }
        catch (Exception e) {
            return handleUnexpectedErrorState(e, logger);
        }

        return handleSuccess("ok", logger);

    }

    private NanoHTTPD.Response.IStatus inviteByPairing() {
        try {
            String pairingCode = (String)payload.get("pairing_code");
            if (pairingCode == null) {
                throw new ForbiddenStateException("Missing pairing_code field");
            }
            Conference conf = getConference();
            conf.inviteByPairing(pairingCode);
        }
        catch (ForbiddenStateException fsx) {
            fsx.printStackTrace();
            return handleForbiddenState(fsx, logger);
        }
        catch (Exception e) {
            return handleUnexpectedErrorState(e, logger);
        }

        return handleSuccess("ok", logger);
    }


    /**
     * Returns the conference the service currently holds in mConf, a field declared on
     * AbstractConferenceServiceImpl. Both an empty field and a missing field become
     * ForbiddenStateException, so callers report "no conference" as forbidden rather than as an
     * unexpected error.
     */
    private Conference getConference() throws ForbiddenStateException {
        Conference conf;
        try {
            conf = (Conference)getField(AbstractConferenceServiceImpl.class, cfsrvZoom, "mConf");
            if (conf == null) {
                throw new ForbiddenStateException("Not in a conference");

            }
        }
        catch (NoSuchFieldException nsfx) {
            throw new ForbiddenStateException("NoSuchFieldException. "+
                    "Could not retrive the conference object");
        }

        return conf;

    }

    /**
     * JSON view of one conference, for example {"id":..., "fid":..., "connected":true,
     * "started":false}, where fid is the formatted conference id.
     */
    class MeetingDetails extends JSONObject {
        MeetingDetails(Conference conference) {
            put("id", conference.getConfId());
            put("fid", conference.getFormattedConfId());
            put("connected", conference.hasConnected());
            put("started", conference.hasStarted());
        }
    }

    /**
     * Unlike getConference, a null mConf is not an error here: the reply is an empty array with
     * success status, and with an active conference it is an array holding one MeetingDetails
     * object.
     */
    private NanoHTTPD.Response.IStatus getDetails() {
        try {
            JSONArray details = new JSONArray();

            Conference conf = (Conference) getField(
                    AbstractConferenceServiceImpl.class, cfsrvZoom, "mConf");

            if (conf != null) {
                details.add (new MeetingDetails(conf));
            }
            return handleSuccess(
                    "Active Calls list returned successfully", logger, details);

        }
        catch (Exception e) {
            return handleUnexpectedErrorState(e, logger);
        }
    }
}
