package net.java.dalvinix.communicator.service.browserlauncher;

/**
 * Opens web pages in the user's browser.
 */
public interface BrowserLauncherService
{
    /**
     * Opens the given URL in the default browser.
     *
     * @param url the address to open
     */
    void openURL(String url);
}
