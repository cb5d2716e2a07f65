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
 * Main entry point for Help Menu Link plugin
 *
 * Plugin is responsible to open 'help' hyperlink in clients default browser
 */
public class HelpMenuLinkActivator implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(HelpMenuLinkActivator.class);

    /**
     * Help menu link resource name
     */
    private static final String HELP_LINK_NAME_RES = "service.gui.HELP";

    /**
     * Bundle context
     */
    private static BundleContext sBundleContext;

    /**
     * Service for launching URL in browser
     */
    private static BrowserLauncherService sBrowserLaunchService;

    /**
     * Service for getting help URL
     */
    private static CommPortalService sCommPortalService;

    /**
     * Analytics service
     */
    private static AnalyticsService sAnalyticsService;

    /**
     * Start plugin, register component in help menu
     *
     * @param bundleContext bundle context
     * @throws Exception exception
     */
    public void start(BundleContext bundleContext) throws Exception
    {
        logger.info("Help menu link starting");
        // Kept static so the lazy service getters below can look services up after start returns.
        sBundleContext = bundleContext;

        // Register plugin in Help menu
        final Hashtable<String, String> filter = new Hashtable<>();
        // This filter property tells the UI which container the component belongs in, here the
        // Help menu.
        filter.put(Container.CONTAINER_ID, Container.CONTAINER_HELP_MENU.getID());
        final HelpMenuLinkItem helpMenuPlugin = new HelpMenuLinkItem(HELP_LINK_NAME_RES);

        // Registration runs later on the Swing event thread, so start returns before the menu item
        // is registered.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                sBundleContext.registerService(PluginComponent.class.getName(), helpMenuPlugin, filter);
            }
        });

        logger.logExit();
    }

    /**
     * Get browser launch service
     *
     * @return BrowserLauncherService
     */
    static BrowserLauncherService getBrowserLaunchService()
    {
        // Looked up on first use and cached. While the lookup yields null, the field stays null
        // and each call tries again.
        if (sBrowserLaunchService == null)
        {
            sBrowserLaunchService = ServiceUtils.getService(sBundleContext, BrowserLauncherService.class);
        }
        return sBrowserLaunchService;
    }

    /**
     * Get CommPortalService
     *
     * @return CommPortalService
     */
    static CommPortalService getCommPortalService()
    {
        // Same lazy, cached lookup as the browser launcher. A null result is retried on the next
        // call.
        if (sCommPortalService == null)
        {
            sCommPortalService = ServiceUtils.getService(sBundleContext, CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * Get AnalyticsService
     *
     * @return AnalyticsService
     */
    static AnalyticsService getAnalyticsService()
    {
        // Same lazy, cached lookup. A null result is retried on the next call.
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    public void stop(BundleContext bundleContext)
    {
        logger.info("Help menu stopping");
    }
}
