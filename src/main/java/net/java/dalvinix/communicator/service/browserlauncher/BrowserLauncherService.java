package net.java.dalvinix.communicator.service.browserlauncher;

/**
 * Opens web pages in the user's browser.
 */
public interface BrowserLauncherService
{
    /**
     * Opens a page in the user's browser.
     *
     * @param url the address of the page
     */
    void openURL(String url);
}
