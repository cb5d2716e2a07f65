package net.java.dalvinix.communicator.plugin.conference;

import com.metaswitch.maxanalytics.event.TeamsLinkType;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Class to handle use of deep links for Teams calls
 */
class DeepLinkManager
{
    private static final Logger sLog = Logger.getLogger(DeepLinkManager.class);

    private static final InsightsService sInsightsService =
            ConferenceActivator.getInsightsService();

    private static final String APP_LINK_PREFIX = "msteams:";
    private static final String BROWSER_LINK_PREFIX = "https://";

    private static final String HOST = "teams.microsoft.com";
    private static final String APP_DOWNLOAD_LINK =
            "https://www.microsoft.com/microsoft-teams/download-app";
    private static final String SHOW_CONFERENCE_APP_DOWNLOAD =
            "net.java.dalvinix.communicator.plugin.conference.SHOW_CONFERENCE_APP_DOWNLOAD";

    /**
     * Open the link in the Teams desktop app or in the browser.
     *
     * @param path the path of the deep link.
     * @param openInBrowser true if we want the link to open in the browser, regardless
     * of whether Teams is installed and will open the link in the Teams app.
     *
     * @return {@code true} if a deep link was opened successfully, {@code false} otherwise.
     */
    public static boolean openLinkInAppOrBrowser(String path, boolean openInBrowser)
    {
        boolean success = openLink(path, openInBrowser);

        // A failed browser attempt is never retried. Only a failed app attempt falls back, either
        // to the download screen or to the browser.
        if (!openInBrowser &&
                !success)
        {
            // The link couldn't be opened in the Teams app.
            // Show the download teams app screen if this setting
            // ("show_conference_app_download") is true or not found.
            boolean showConferenceAppDownload = ConferenceActivator.getConfigService().user().
                    getBoolean(SHOW_CONFERENCE_APP_DOWNLOAD, true);

            if (showConferenceAppDownload)
            {
                ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP);
            }
            else
            {
                // The download screen is not to be shown, so fall back to
                // opening the link in the browser
                success = openLink(path, true);
            }
        }

        // Telemetry is logged only when a link actually opened. Showing the download screen leaves
        // success false.
        if (success)
        {
            sendTelemetryLinkOpened(path);
        }

        return success;
    }

    /**
     * Open a Teams deep link in the application or in the browser.
     *
     * @param path The deep link path.
     */
    private static boolean openLink(String path, boolean openInBrowser)
    {
        String uriString = openInBrowser ? BROWSER_LINK_PREFIX + HOST + path : APP_LINK_PREFIX + path;
        URI uri = URI.create(uriString);

        try
        {
            sLog.debug("Executing " + (openInBrowser ? "browser" : "app") + " deep link.");
            // Only IOException is reported as false. URI.create errors on a malformed path, and
            // Desktop errors such as an unsupported browse action, reach the caller.
            Desktop.getDesktop().browse(uri);
            return true;
        }
        catch (IOException ex)
        {
            sLog.error("Unable to browse to deep link.", ex);
            return false;
        }
    }

    private static void sendTelemetryLinkOpened(String path)
    {
        String paramValue = "";

        // The first matching path wins. A path matching none of these is logged with an empty
        // type.
        if (path.contains(Constants.JOIN_MEETING_PATH))
        {
            // Opened link to join the meeting
            paramValue = TeamsLinkType.JOIN_MEETING.getValue$maxanalytics();
        }
        else if (path.contains(Constants.CALL_PATH))
        {
            // Opened link to call the user
            paramValue = TeamsLinkType.CALL.getValue$maxanalytics();
        }
        else if (path.contains(Constants.CHAT_PATH))
        {
            // Opened link to chat with the user
            paramValue = TeamsLinkType.CHAT.getValue$maxanalytics();
        }
        else if (path.contains(Constants.CALENDAR_PATH))
        {
            // Opened link to view meetings
            paramValue = TeamsLinkType.VIEW_MEETINGS.getValue$maxanalytics();
        }
        else if (path.contains(Constants.SCHEDULE_MEETING_PATH))
        {
            // Opened link to schedule meeting
            paramValue = TeamsLinkType.SCHEDULE_MEETING.getValue$maxanalytics();
        }

        InsightsEvent linkOpenedEvent = new InsightsEvent("Teams \u2013 Link opened", "Type",
                                                          paramValue);
        sInsightsService.logEvent(linkOpenedEvent);
    }

    /**
     * Opens the link for downloading Teams in the browser.
     */
    public static void downloadConferenceApp()
    {
        URI uri =  URI.create(APP_DOWNLOAD_LINK);

        try
        {
            Desktop.getDesktop().browse(uri);
            sLog.info("Opened the link to download app");
        }
        catch (IOException ex)
        {
            sLog.error("Unable to browse to download app uri.", ex);
        }
    }
}
