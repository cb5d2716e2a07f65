package net.java.dalvinix.communicator.impl.browserpanel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Browser panel which displays its pages in the system's default browser
 * rather than in an embedded one.
 */
public class ExternalBrowserPanel extends BrowserPanel
{
  private static final Logger sLog = Logger.getLogger(ExternalBrowserPanel.class);

  public ExternalBrowserPanel(BrowserPanelService.UrlCreator urlCreator, String title,
                               String configLocation, boolean isCommPortalUrl)
  {
    super(urlCreator, title, configLocation, isCommPortalUrl);
    // The page opens in the system browser as soon as the panel is built, because there is no
    // embedded widget to wait for.
    navigateToUrl();
  }

  /**
   * Not relevant for external browser
   * @return Always false
   */
  @Override
  boolean isDisposed()
  {
    return false;
  }

  /**
   * Not relevant for external browser. On most platforms the 
   * Java.awt.desktop browse() method will return an exception is the URL
   * is invalid or unreachable but this is not the case on Linux where the
   * call will fail silently.
   * @return Always false
   */
  @Override
  boolean urlIsReachable()
  {
    return false;
  }

  /**
   * No need to be concerned with focus for external browser
   */
  @Override
  public void setFocus()
  {
    sLog.debug("Do nothing - page should already be visible in external browser");
  }

  /**
   * Navigate to the provided URL using the native browser.
   * @param url URL to navigate to
   */
  @Override
  void navigateToUrl(String url)
  {
    sLog.debug("Navigating to " + CommPortalService.getLoggableURL(url) + " using system browser");

    CommPortalService commPortalService = BrowserPanelActivator.getCommPortalService();
    // This panel stops receiving CommPortal session callbacks once it hands its page to the system
    // browser.
    commPortalService.unRegisterSessionCallback(this);
    boolean error = false;

    if (Desktop.isDesktopSupported())
    {
      sLog.debug("Desktop supported");

      try
      {
        Desktop.getDesktop().browse(new URI(url));
      }
      catch (IOException e)
      {
        sLog.warn("Exception using URL: " + CommPortalService.getLoggableURL(url));
        error = true;
      }
      catch (URISyntaxException e)
      {
        sLog.warn("Syntax error in URL: " + CommPortalService.getLoggableURL(url), e);
        error = true;
      }
      catch (RuntimeException e)
      {
        // Catch all runtime exceptions, e.g. UnsupportedOperationException
        sLog.warn("Exception loading URL: " + CommPortalService.getLoggableURL(url), e);
        error = true;
      }
    }
    else
    {
      sLog.debug("Desktop not supported");
      error = true;
    }

    // Any failure shows the same error dialog and nothing is rethrown. Failures include no desktop
    // support, a bad URI, an I/O error or a runtime exception from browse().
    if (error)
    {
      ResourceManagementService res = BrowserPanelActivator.getResources();

      // The dialog is given no parent window.
      ErrorDialog popup = new ErrorDialog(null,
          res.getI18NString("plugin.nativebrowser.unavailable.TITLE"),
          res.getI18NString("plugin.nativebrowser.unavailable.SUBTITLE"));
      popup.setVisible(true);
    }
  }

  /**
   * Refresh the current browser panel - clear the session and reload the URL.
   */
  @Override
  public void refresh()
  {
    // The session id is cleared before navigating, so the reload does not reuse it.
    clearSessionId();
    navigateToUrl();
  }
}
