package net.java.dalvinix.communicator.impl.browserpanel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Browser panel which opens the page in the operating system's default browser.
 */
public class ExternalBrowserPanel extends BrowserPanel
{
    private static final Logger sLog = Logger.getLogger(ExternalBrowserPanel.class);

    /**
     * Create a new external browser panel and initiate the asynchronous request for a short-lived token.
     *
     * @param urlCreator Creates the URL to open once the token has been received.
     */
    public ExternalBrowserPanel(BrowserPanelService.UrlCreator urlCreator)
    {
        super(urlCreator);
        // mUrlCreator is already set by super(), so the callback can use it even if the token
        // arrives before this constructor returns.
        requestTokenForUrl();
    }

    @Override
    boolean isDisposed()
    {
        // This panel never reports itself disposed. A displayer therefore keeps it and calls
        // refresh() instead of creating a new panel, until it is hidden.
        return false;
    }
    
    @Override
    public void setFocus()
    {
        sLog.debug("Do nothing - page should already be visible in external browser");
    }

    @Override
    void navigateToUrl(String url)
    {
        // Get a version of the URL that is safe to log.
        String loggableURL = PrivacyUtils.getLoggableCPURL(url);
        sLog.debug("Navigating to " + loggableURL + " using system browser");
        CommPortalService commPortalService = BrowserPanelActivator.getCommPortalService();
        // Unregistering happens before the browser is launched. The base class then calls
        // dispose(), which unregisters a second time.
        commPortalService.unRegisterShortLivedTokenCallback(this);
        boolean error = false;
        // A platform without Desktop support is reported like a failed launch.
        if (Desktop.isDesktopSupported()) {
            sLog.debug("Desktop supported");
            try
            {
                sLog.info("Launch OS default browser at URL: " + loggableURL);
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException e)
            {
                sLog.warn("Exception using URL: " + loggableURL, e);
                error = true;
            } catch (URISyntaxException e)
            {
                sLog.warn("Syntax error in URL: " + loggableURL, e);
                error = true;
            } catch (RuntimeException e)
            {
                // Catch any runtime failure from opening the default browser
                sLog.warn("Exception loading URL: " + loggableURL, e);
                error = true;
            }
        } else {
            sLog.debug("Desktop not supported");
            error = true;
        }
        // The dialog is shown from whichever thread delivered the token callback.
        if (error) {
            ResourceManagementService res = BrowserPanelActivator.getResources();
            new ErrorDialog(res.getI18NString("plugin.nativebrowser.unavailable.TITLE"),
                            res.getI18NString("plugin.nativebrowser.unavailable.SUBTITLE")).showDialog();
        }
    }

    @Override
    public void refresh()
    {
        // The previous token was used for the last navigation, so refreshing requests a new one.
        // That opens the page again in the external browser.
        requestTokenForUrl();
    }

}
