package net.java.dalvinix.communicator.impl.browserpanel;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPShortLivedTokenForBrowserCallback;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Base class for a browser panel which requests a short-lived token from the CommPortalService and then navigates to
 * the URL built by the supplied UrlCreator.
 */
public abstract class BrowserPanel implements CPShortLivedTokenForBrowserCallback
{
    private static final Logger sLog = Logger.getLogger(BrowserPanel.class);
    private final BrowserPanelService.UrlCreator mUrlCreator;

    /**
     * The factory always returns an ExternalBrowserPanel, whose constructor already starts the
     * token request.
     */
    public static BrowserPanel getBrowserPanel(BrowserPanelService.UrlCreator urlCreator)
    {
        return new ExternalBrowserPanel(urlCreator);
    }

    BrowserPanel(BrowserPanelService.UrlCreator urlCreator)
    {
        mUrlCreator = urlCreator;
        sLog.info("Creating BrowserPanel for creator " + mUrlCreator);
    }

    abstract boolean isDisposed();

    /**
     * CPShortLivedTokenForBrowserCallback implementation
     * 
     * @param commpUrl CommPortal URL passed to the UrlCreator.
     * @param tokenAsString SLLT Token.
     * @see net.java.dalvinix.communicator.service.commportal.CPShortLivedTokenForBrowserCallback#onShortLivedTokenReceivedForBrowser(java.lang.String,
     *      java.lang.String)
     */
    public void onShortLivedTokenReceivedForBrowser(String commpUrl, String tokenAsString)
    {
        // The token text is appended straight after the second redirect parameter, so any
        // separator it needs must already be part of tokenAsString.
        String redirectionAndTokenForUrl = "&errorRedirectTo=/login.html&timeoutRedirectTo=/login.html"
                + tokenAsString;
        navigateToUrl(mUrlCreator.createUrl(commpUrl, redirectionAndTokenForUrl));
        // Unregistering after navigation means one token request leads to at most one navigation;
        // refresh() has to request a new token.
        dispose();
    }
    
    /**
     * Refreshes the current page.
     */
    public abstract void refresh();

    /**
     * retrieve the desired token from the CommPortalService
     */
    void requestTokenForUrl()
    {
        // This panel is the callback. The token arrives later through
        // onShortLivedTokenReceivedForBrowser, on a thread that is not chosen here.
        BrowserPanelActivator.getCommPortalService().getShortLivedTokenForBrowser(this);
    }

    /**
     * Navigate to/load the supplied url
     */ 
    abstract void navigateToUrl(String url);

    /**
     * Un-register from receiving tokens from the CommPortalService. Should be called when the panel is closed if
     * not done automatically in onShortLivedTokenReceivedForBrowser
     */
    public void dispose()
    {
        BrowserPanelActivator.getCommPortalService().unRegisterShortLivedTokenCallback(this);
    }

    /**
     * Set the focus to this panel if it's not already displayed.
     */
    public abstract void setFocus();

}
