/*
 * Declares a service that supplies browser panel displayers, each given a callback that builds a
 * URL from a username and password.
 */
package net.java.dalvinix.communicator.service.browserpanel;

public interface BrowserPanelService
{
    /**
     * Overload that also takes a protocol string along with the URL callback.
     */
    public BrowserPanelDisplayer getBrowserPanelDisplayer(
        UrlCreator browserPanelUrlCreator,
        String protocol);

    public BrowserPanelDisplayer getBrowserPanelDisplayer(
        UrlCreator createUrl);

    public interface UrlCreator
    {
        String createUrl(String username, String password);
    }
}
