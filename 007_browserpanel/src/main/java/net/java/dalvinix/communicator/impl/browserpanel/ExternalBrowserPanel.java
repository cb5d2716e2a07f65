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
 * Easy option - just launch the system's standard browser with the URL's in the
 * normal way without embedding them in the SIP Communicator UI.
 *
 */
public class ExternalBrowserPanel extends BrowserPanel
{
  private static final Logger sLog = Logger.getLogger(ExternalBrowserPanel.class);
  /**
   * Constructor This shouldn't be called directly, called indirectly by
   * {@link BrowserPanel#getBrowserPanel(BrowserPanelService.UrlCreator, boolean)}
   *
   * @param aUrlGenerator
   *          creates the URL for the root of the web application - the entry
   *          point - by which is meant the base url.
   * @param aIsCommPortalUrl
   *          Tells it the URL string is a special unencrypted comm portal URL
   *          that needs a session id added as a special parameter/header by
   *          resolving it asynchronously from the comm portal service
   */
  public ExternalBrowserPanel(BrowserPanelService.UrlCreator aUrlGenerator, boolean aIsCommPortalUrl)
  {
    super(aUrlGenerator, aIsCommPortalUrl);
    // For CommPortal URLs the page opens later on the session callback, possibly after this
    // constructor returns.
    navigateToUrl();
  }

  @Override
  boolean isDisposed()
  {
    // Never reports disposed, so the displayer keeps reusing this panel and calls refresh on later
    // shows.
    return false;
  }

  @Override
  public void setFocus()
  {
    // system browser manages its own focus
    sLog.debug("Do nothing - page should already be visible in external browser");
  }

  @Override
  void navigateToUrl(String aUrl)
  {
    // Only the loggable form is written to the log, never aUrl itself.
    String loggableURL = CommPortalService.getLoggableURL(aUrl);
    sLog.debug("Navigating to " + loggableURL + " using system browser");
    CommPortalService commPortalService = BrowserPanelActivator.getCommPortalService();
    // Each navigation consumes the registration, so a late or repeated session callback cannot
    // open the browser again. A new lookup needs navigateToUrl().
    commPortalService.unRegisterSessionCallback(this);
    boolean error = false;
    if (Desktop.isDesktopSupported())
    {
      sLog.debug("Desktop supported");
      try
      {
        sLog.info("Launch OS default browser at URL: " + loggableURL);
        Desktop.getDesktop().browse(new URI(aUrl));
      }
      catch (IOException e)
      {
        sLog.warn("Exception using URL: " + loggableURL, e);
        error = true;
      }
      catch (URISyntaxException e)
      {
        sLog.warn("Syntax error in URL: " + loggableURL, e);
        error = true;
      }
      catch (RuntimeException e)
      {
        sLog.warn("Exception loading URL: " + loggableURL, e);
        error = true;
      }
    }
    else
    {
      sLog.debug("Desktop not supported");
      error = true;
    }
    if (error)
    {
      // tell the user if we can't launch the system browser
      ResourceManagementService res = BrowserPanelActivator.getResources();
      // The dialog has no parent window. It is shown from whichever thread navigated: the display
      // thread or the session callback.
      ErrorDialog popup = new ErrorDialog(null,
                                          res.getI18NString("plugin.nativebrowser.unavailable.TITLE"),
                                          res.getI18NString("plugin.nativebrowser.unavailable.SUBTITLE"));
      popup.setVisible(true);
    }

  }

  @Override
  public void refresh()
  {
    // Reruns the whole navigation, including a new session-id lookup for CommPortal URLs, so the
    // page is opened again in the browser.
    navigateToUrl();
  }

}
