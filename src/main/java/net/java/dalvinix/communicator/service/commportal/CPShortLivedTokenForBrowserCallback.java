package net.java.dalvinix.communicator.service.commportal;

/**
 * Receives a short-lived token with which the browser can open CommPortal pages.
 */
public interface CPShortLivedTokenForBrowserCallback
{
    /**
     * Called when the token has been retrieved.
     *
     * @param commpUrl the CommPortal URL
     * @param tokenAsString the token as URL parameters, each starting with '&amp;'
     */
    void onShortLivedTokenReceivedForBrowser(String commpUrl, String tokenAsString);
}
