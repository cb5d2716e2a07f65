/*
 * Starts the branding service when the bundle starts: it keeps the bundle context in a static
 * field, creates the CDAPServiceImpl, registers it as the CDAPService and then runs its start. The
 * static getters give that service its configuration, files, resources, analytics and WISPA
 * through the stored context.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the CDAP service, which brands the program for the user's service provider: it
 * registers the CDAPService and lets it check (or fetch) the provider's branding.
 */
public class CDAPActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(CDAPActivator.class);

    private static BundleContext sBundleContext;

    /**
     * The running service.
     */
    public static CDAPServiceImpl cdapService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the CDAP service");
        // This must be set before the service starts, because CDAPServiceImpl.start reads
        // configuration and resources through the getters below, which all use this context.
        sBundleContext = context;
        cdapService = new CDAPServiceImpl();
        // The service stays registered even when its start returns early, for example when no CDAP
        // server URL is configured.
        context.registerService(CDAPService.class.getName(), cdapService, null);
        cdapService.start();
    }

    @Override
    public void stop(BundleContext context)
    {
    }

    public static BundleContext getBundleContext()
    {
        return sBundleContext;
    }

    /**
     * Each getter does a fresh lookup on every call and caches nothing, so it always reflects the
     * services registered at that moment.
     */
    public static FileAccessService getFileAccessService()
    {
        return ServiceUtils.getService(sBundleContext, FileAccessService.class);
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static ResourceManagementService getResourceService()
    {
        return ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(sBundleContext, AnalyticsService.class);
    }

    public static InsightsService getInsightsService()
    {
        return ServiceUtils.getService(sBundleContext, InsightsService.class);
    }

    public static WISPAService getWISPAService()
    {
        return ServiceUtils.getService(sBundleContext, WISPAService.class);
    }
}
