/*
 * Starts the bundle by storing the OSGi context and registering a new BrowserPanelServiceImpl
 * under the BrowserPanelService name, then gives the bundle's classes access to other services
 * through static getters. Each getter looks its service up from the stored context on first call
 * and caches it in a static field, so start must run before any getter is used.
 */
package net.java.dalvinix.communicator.impl.browserpanel;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 *  Activator for BrowserPanel bundle
 */
public class BrowserPanelActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(BrowserPanelActivator.class);
    /**
     * Set only by start and read by every getter below; null until start runs.
     */
    private static BundleContext sContext;
    private static ResourceManagementService sResourceService;
    /**
     * Cached after the first non-null lookup; a null result is not stored, so the next call tries
     * the lookup again.
     */
    private static CommPortalService          sCommPortalService;
    private static AnalyticsService           sAnalyticsService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting browser panel activator");
        // Stored before registering, so the getters have a context once other bundles begin using
        // the registered service.
        sContext = context;
        // Actually provide service (implementation)
        sContext.registerService(BrowserPanelService.class.getName(), new BrowserPanelServiceImpl(), null);
        sLog.info("Activation complete");
    }

    @Override
    public void stop(BundleContext context)
    {
        // Only logs; the cached services and context stay in place after stop.
        sLog.entry();
        sLog.exit();
    }

    /**
     * @return the ResourceManagementService.
     */
    public static ResourceManagementService getResources()
    {
        if (sResourceService == null)
        {
            sResourceService = ServiceUtils.getService(sContext, ResourceManagementService.class);
        }
        return sResourceService;
    }

    /**
     * @return the CommPortalService
     */
    public static CommPortalService getCommPortalService()
    {
        if (sCommPortalService == null)
        {
            // BrowserPanel uses this both to request tokens and to unregister its token callback.
            sCommPortalService = ServiceUtils.getService(sContext, CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * @return the AnalyticsService
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(sContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

}
