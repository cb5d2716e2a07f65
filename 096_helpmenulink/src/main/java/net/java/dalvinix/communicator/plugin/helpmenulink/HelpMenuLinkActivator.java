/*
 * Bundle activator that adds a Help entry to the application's help menu and gives the plugin's
 * other classes lazy access to the browser panel, CommPortal and analytics services. On start it
 * keeps the bundle context in a static field, builds a HelpMenuLinkItem and registers it as a
 * PluginComponent aimed at the help menu container. The static getters look services up through
 * that context, so they rely on start having run first.
 */
package net.java.dalvinix.communicator.plugin.helpmenulink;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HelpMenuLinkActivator implements BundleActivator {
    private static final Logger logger = Logger.getLogger(HelpMenuLinkActivator.class);
    private static final String HELP_LINK_NAME_RES = "service.gui.HELP";

    private static BrowserPanelService sBrowserPanel;
    /**
     * Set only in start; each getter below looks up its service through it.
     */
    private static BundleContext sBundleContext;
    private static CommPortalService sCommPortalService;
    private static AnalyticsService sAnalyticsService;

    @Override
    public void start(BundleContext bundleContext) {
        logger.info("Help menu link starting");
        sBundleContext = bundleContext;

        Hashtable<String, String> filter = new Hashtable<String, String>();
        // The container-id property is what places the component in the help menu rather than
        // another container.
        filter.put(Container.CONTAINER_ID, Container.CONTAINER_HELP_MENU.getID());
        final HelpMenuLinkItem helpMenuPlugin = new HelpMenuLinkItem(HELP_LINK_NAME_RES);

        // Register the help menu item on the Swing event thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs later on the Swing event thread, so the item is registered some time after
                // start has returned.
                sBundleContext.registerService(PluginComponent.class.getName(), helpMenuPlugin, filter);
            }
        });
        logger.exit();
    }

    /**
     * Caches the first non-null lookup; if the lookup gives null the field stays null and the next
     * call looks again.
     */
    static public BrowserPanelService getBrowserPanelService() {
        if (sBrowserPanel == null) {
            sBrowserPanel = (BrowserPanelService) ServiceUtils.getService(sBundleContext, BrowserPanelService.class);
        }
        return sBrowserPanel;
    }

    static CommPortalService getCommPortalService() {
        if (sCommPortalService == null) {
            sCommPortalService = (CommPortalService) ServiceUtils.getService(sBundleContext, CommPortalService.class);
        }
        return sCommPortalService;
    }

    static AnalyticsService getAnalyticsService() {
        if (sAnalyticsService == null) {
            sAnalyticsService = (AnalyticsService) ServiceUtils.getService(sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    @Override
    public void stop(BundleContext bundleContext) {
        // Only logs; the cached static services are left in place.
        logger.info("Help menu stopping");
    }
}
