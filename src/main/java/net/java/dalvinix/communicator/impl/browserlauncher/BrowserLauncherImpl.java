package net.java.dalvinix.communicator.impl.browserlauncher;

import java.awt.Desktop;
import java.net.URI;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

/**
 * Opens URLs in the desktop's browser through its browse action, on a thread
 * of its own so the caller (often the event thread) does not wait for the
 * browser. A URL that can't be opened is logged.
 */
public class BrowserLauncherImpl
    implements BrowserLauncherService
{
    private static final Logger logger = Logger.getLogger(BrowserLauncherImpl.class);

    @Override
    public void openURL(final String url)
    {
        final String loggableURL = PrivacyUtils.getLoggableCPURL(url);
        Thread launcher = new Thread(() ->
        {
            try
            {
                if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                {
                    logger.warn("No desktop browser to open " + loggableURL);
                    return;
                }
                logger.info("Opening " + loggableURL + " in the desktop's browser");
                Desktop.getDesktop().browse(new URI(url));
            }
            catch (Exception e)
            {
                logger.warn("Could not open " + loggableURL, e);
            }
        }, "BrowserLauncher");
        launcher.setDaemon(true);
        launcher.start();
    }
}
