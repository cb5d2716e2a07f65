package net.java.dalvinix.communicator.plugin.helpmenulink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.commportal.CPSessionCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Plugin component for help menu which opens the help hyperlink in browser
 */
public class HelpMenuLinkItem extends AbstractPluginComponent implements ActionListener
{
    private static final Logger sLog = Logger.getLogger(HelpMenuLinkItem.class);

    /**
     * The menuItem clicked to open the help page.
     */
    private JMenuItem mMenuItem;

    /**
     * Menu item name
     */
    private final String mMenuItemName;

    /**
     * Create new plugin menu item
     *
     * @param itemNameRes menu item name
     */
    public HelpMenuLinkItem(String itemNameRes)
    {
        super(Container.CONTAINER_HELP_MENU);
        ResourceManagementService res = UtilActivator.getResources();
        // The resource key is resolved once, when the item is constructed. Later calls to getName
        // return this stored string.
        mMenuItemName = res.getI18NString(itemNameRes);
        sLog.debug("Created help menu item " + this);
    }

    /**
     * Method fired when menu item clicked</br>
     * Navigate browser to the help page
     *
     * @param event Load browser action
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        sLog.info("User clicked help link");
        final CommPortalService commPortalService = HelpMenuLinkActivator.getCommPortalService();
        commPortalService.getSessionId(new CPSessionCallback(){
            @Override
            public void onSessionIdRetrieved(String commpUrl, String sessionId) {
                // The URL is built by plain concatenation. For example, commpUrl "base" and
                // sessionId "abc" give "base/sessionabc/line/AD-help-index.html".
                String url = commpUrl + "/session" + sessionId + "/line/AD-help-index.html";
                openUrl(url);
                // The callback removes itself after its first delivery, so later session-id
                // retrievals don't reopen the help page.
                commPortalService.unRegisterSessionCallback(this);
            }
        });
        // This is recorded on every click, without waiting for the session callback, which may run
        // later.
        HelpMenuLinkActivator.getAnalyticsService().onEvent(AnalyticsEventType.HELP_OPENED);
    }

    /**
     * Open passed url in browser
     *
     * @param url url
     */
    private void openUrl(String url)
    {
        sLog.debug("Opening help menu link " + url);
        BrowserLauncherService browserLaunchService = HelpMenuLinkActivator.getBrowserLaunchService();
        browserLaunchService.openURL(url);
    }

    @Override
    public Object getComponent()
    {
        sLog.logEntry();
        // Built once and reused, so the listener is attached only once and a click opens one page.
        if (mMenuItem == null) {
            sLog.debug("Create new menu item.");
            mMenuItem = new JMenuItem(getName());
            mMenuItem.addActionListener(this);
        }
        sLog.logExit();
        return mMenuItem;
    }

    public String getName()
    {
        return mMenuItemName;
    }

}
