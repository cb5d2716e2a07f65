/*
 * Provides a help menu entry that, when clicked, gets a CommPortal session and opens a help page
 * in the browser. getComponent builds the Swing menu item on its first call and makes this object
 * its click listener. On a click, actionPerformed hands the CommPortal service a callback and
 * records a help-opened analytics event. When the callback gets the base URL and session id, it
 * picks a page, builds the URL, opens it through the browser launcher, then unregisters itself.
 * All services come from the activator's static getters, which look them up through the bundle
 * context stored when the bundle starts.
 */
package net.java.dalvinix.communicator.plugin.helpmenulink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.plugin.desktoputil.ResMenuItem;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.commportal.CPSessionCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

public class HelpMenuLinkItem
        extends AbstractPluginComponent
        implements ActionListener
{
    private static final Logger sLog = Logger.getLogger(HelpMenuLinkItem.class);

    private JMenuItem mMenuItem;

    private final String mMenuItemName;

    private final String mItemNameRes;

    public HelpMenuLinkItem(String itemNameRes) {
        super(Container.CONTAINER_HELP_MENU);
        ResourceManagementService res = UtilActivator.getResources();
        // getName returns this translated text, while the raw resource key is kept for ResMenuItem
        // to resolve.
        mMenuItemName = res.getI18NString(itemNameRes);
        mItemNameRes = itemNameRes;

        sLog.debug("Created help menu item " + this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        sLog.user("Help clicked in help menu");
        final CommPortalService commPortalService = HelpMenuLinkActivator.getCommPortalService();
        commPortalService.getSessionId(new CPSessionCallback() {
            @Override
            public void onSessionIdRetrieved(String commpUrl, String sessionId) {
                // Users for whom isStandaloneMeetingUser is true get the meeting-only page, and
                // everyone else gets the general help index.
                String page = ConfigurationUtils.isStandaloneMeetingUser()
                        ? "AD-AccMeeting-only.html" : "AD-help-index.html";
                // For example, commpUrl "base", sessionId "42" and the index page give
                // "base/session42/line/AD-help-index.html".
                String url = commpUrl + "/session" + sessionId + "/line/" + page;
                openUrl(url);
                // Removes this callback from the service once the page has been opened.
                commPortalService.unRegisterSessionCallback(this);
            }
        });
        HelpMenuLinkActivator.getAnalyticsService().onEvent(AnalyticsEventType.HELP_OPENED);
    }

    private void openUrl(String url) {
        sLog.debug("Opening help menu link " + url);
        BrowserLauncherService browserLaunchService = HelpMenuLinkActivator.getBrowserLaunchService();
        browserLaunchService.openURL(url);
    }

    @Override
    public Object getComponent() {
        sLog.entry();
        // The item is created once and cached, so later calls return the same item and the
        // listener is added only once.
        if (null == mMenuItem) {
            sLog.debug("Create new menu item.");
            mMenuItem = new ResMenuItem(mItemNameRes);
            mMenuItem.addActionListener(this);
        }
        sLog.exit();
        return mMenuItem;
    }

    @Override
    public String getName() {
        return mMenuItemName;
    }
}
