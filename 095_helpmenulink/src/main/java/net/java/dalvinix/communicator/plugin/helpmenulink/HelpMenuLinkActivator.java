package net.java.dalvinix.communicator.plugin.helpmenulink;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi activator that adds a help link to the help menu and gives the item lazy access to the
 * services it uses.
 */
public class HelpMenuLinkActivator implements BundleActivator {
    private static final Logger logger
        = Logger.getLogger(HelpMenuLinkActivator.class);

    private static final String HELP_LINK_NAME_RES = "service.gui.HELP";

    /**
     * The OSGi <tt>BundleContext</tt> in which the menu plugin is started.
     */
    private static BundleContext sBundleContext;

    private static BrowserLauncherService sBrowserLaunchService;

    private static CommPortalService sCommPortalService;

    private static AnalyticsService sAnalyticsService;

    /**
     * Starts the help menu plugin in the specified OSGi <tt>bundleContext</tt>.
     * @param bundleContext the OSGi <tt>BundleContext</tt> in which the menu plugin is starting
     */
    public void start(BundleContext bundleContext) {
        logger.info("Help menu link starting");
        // Must be set before the registration below runs and before any getter is called, since
        // all of them read it.
        sBundleContext = bundleContext;

        // Registration properties: the container ID places this plugin component in the help menu.
        final Hashtable<String, String> filter = new Hashtable<String, String>();
        filter.put(Container.CONTAINER_ID, Container.CONTAINER_HELP_MENU.getID());
        // Built here, so its display name is read from resources before registration.
        final HelpMenuLinkItem helpMenuPlugin = new HelpMenuLinkItem(HELP_LINK_NAME_RES);

        /*
         * The help menu item is registered with bundleContext as a PluginComponent
         * on the AWT event dispatching thread.
         */
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs later on the event dispatching thread, after start() has returned.
                HelpMenuLinkActivator.sBundleContext.registerService(
                        PluginComponent.class.getName(),
                        helpMenuPlugin,
                        filter);
            }
        });

        logger.exit();
    }

    /**
     * Looks the service up on first use and caches it; a null result is not cached, so later calls
     * try again.
     */
    static BrowserLauncherService getBrowserLaunchService() {
        if (null == sBrowserLaunchService) {
            sBrowserLaunchService =
                    ServiceUtils.getService(sBundleContext, BrowserLauncherService.class);
        }
        return sBrowserLaunchService;
    }

    static CommPortalService getCommPortalService() {
        if (null == sCommPortalService) {
            sCommPortalService = ServiceUtils.getService(sBundleContext, CommPortalService.class);
        }
        return sCommPortalService;
    }

    static AnalyticsService getAnalyticsService() {
        if (null == sAnalyticsService) {
            sAnalyticsService = ServiceUtils.getService(sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    /**
     * Stops the help menu plugin in the specified <tt>bundleContext</tt>.
     * @param bundleContext the OSGi <tt>BundleContext</tt> in which the help menu plugin is being
     *                      stopped.
     */
    public void stop(BundleContext bundleContext) {
        logger.info("Help menu stopping");
    }
}
