package net.java.dalvinix.communicator.impl.browserpanel;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPSessionCallback;
import net.java.dalvinix.communicator.util.Logger;

/**
 *
 * Base class for a web browser component that shows the URL built by a
 * {@link BrowserPanelService.UrlCreator}, first resolving a CommPortal session
 * id where the URL needs one.
 *
 */
public abstract class BrowserPanel implements CPSessionCallback
{
  private static final Logger sLog = Logger.getLogger(BrowserPanel.class);
  private final BrowserPanelService.UrlCreator mUrlCreator;
  private final boolean mIsCommPortalUrl;

  /**
   * Get an instance of a browser panel.
   *
   * @param aUrlCreator
   *          creates the URL for the root of the web application - the entry
   *          point - by which is meant the base url. Parameters can be added
   *          for customising the appearance.
   * @param aIsCommPortalUrl
   *          Tells it the URL string is a special unencrypted comm portal URL
   *          that needs a session id added as a special parameter/header by
   *          resolving it asynchronously from the comm portal service
   * @return a browser panel that uses the system browser
   */
  public static BrowserPanel getBrowserPanel(BrowserPanelService.UrlCreator aUrlCreator,
                                             boolean aIsCommPortalUrl)
  {
    // Always the system-browser panel. Its constructor starts navigation at once, so callers get a
    // panel that is already opening the page.
    return new ExternalBrowserPanel(aUrlCreator, aIsCommPortalUrl);
  }

  BrowserPanel(BrowserPanelService.UrlCreator urlCreator, boolean isCommPortalUrl)
  {
    mUrlCreator = urlCreator;
    mIsCommPortalUrl = isCommPortalUrl;
    sLog.info("Creating BrowserPanel for creator "+mUrlCreator);
  }

  abstract boolean isDisposed();

  boolean isCommPortalUrl()
  {
    return mIsCommPortalUrl;
  }

  public void onSessionIdRetrieved(String commpUrl, String sessionId)
  {
    // If no session id was retrieved, pass an empty session id. The
    // creator will check for that and can respond accordingly.
    String id = (sessionId == null) ? "" : sessionId;
    // The URL passed in by the session service is handed to the creator along with the id.
    navigateToUrl(mUrlCreator.createUrl(commpUrl, id));
  }

  /**
   * Called when this browser panel is going to stop being used, unregistering
   * it from the comm portal session callbacks.
   */
  public void dispose()
  {
    // After this, a pending session-id lookup should no longer navigate this panel.
    BrowserPanelActivator.getCommPortalService().unRegisterSessionCallback(this);
  }

  /**
   * refreshes the UI element on it's current location
   */
  public abstract void refresh();

  /**
   * CommPortal URLs are built asynchronously: this panel registers for a session id and builds the
   * URL later in onSessionIdRetrieved. Other URLs are built and opened straight away.
   */
  void navigateToUrl()
  {
    if (mIsCommPortalUrl)
    {
      BrowserPanelActivator.getCommPortalService().getSessionIdForBrowser(
          this);
    }
    else
    {
      // Nulls tell the creator that no session is involved, unlike the empty id passed when a
      // session lookup returns none.
      navigateToUrl(mUrlCreator.createUrl(null, null));
    }
  }

  abstract void navigateToUrl(String aUrl);

  public abstract void setFocus();
}
