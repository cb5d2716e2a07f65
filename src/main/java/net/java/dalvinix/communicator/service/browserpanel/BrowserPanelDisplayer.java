package net.java.dalvinix.communicator.service.browserpanel;

/**
 * Shows a web page (made by a {@link BrowserPanelService.UrlCreator}) in the
 * browser panel.
 */
public interface BrowserPanelDisplayer
{
    /**
     * Shows or hides the page.
     *
     * @param visible whether to show it
     */
    void setVisible(boolean visible);
}
