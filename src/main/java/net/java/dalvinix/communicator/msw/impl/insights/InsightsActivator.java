package net.java.dalvinix.communicator.msw.impl.insights;

import com.microsoft.applicationinsights.TelemetryClient;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * This class:
 *  - starts and stops the insights service
 *  - provides accessors to the services required by InsightsService
 */
public class InsightsActivator implements BundleActivator
{
    /**
     * Logger for this class
     */
    private static final Logger sLog= Logger.
        getLogger(InsightsActivator.class);
    /**
     * OSGi configuration service
     */
    private static ConfigurationService sConfigService;
    /**
     * This bundles context
     */
    private static BundleContext sContext;
    /**
     * Class of service
     */
    private static CPCos sCPCos;
    /**
     * Insight service implementation
     */
    private static InsightsServiceImpl sInsightsService;
    /**
     * CommPortal service
     */
    private static CommPortalService sCommPortalService;
    /**
     * GlobalDisplayDetailsService
     */
    private static GlobalDisplayDetailsService sGlobalDisplayDetailsService;
    /**
     * Resource management service
     */
    private static ResourceManagementService sResourceManagementService;
    /**
     * Meta contact list service
     */
    private static MetaContactListService sContactListService;

    @Override
    public void start(BundleContext bundleContext)
    {
        sContext = bundleContext;

        sLog.info("Starting application insights telemetry client");

        sInsightsService = new InsightsServiceImpl(new TelemetryClient());

        // Callers of the older InsightService name get the same service.
        bundleContext.registerService(
                new String[] {InsightsService.class.getName(), InsightService.class.getName()},
                sInsightsService, null);

        sInsightsService.start();

        // The daily "Configuration - ..." events, and at once when the latest EULA is accepted.
        new ConfigurationAnalytics().startSysRunningTimer();
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
        sLog.info("Stopping insights service");
    }

    /**
     * Returns a ConfigurationService instance
     * @return the ConfigurationService instance
     */
    public static ConfigurationService getConfigService()
    {
        if (sConfigService == null) {
            sConfigService = ServiceUtils.getService(sContext, ConfigurationService.class);
        }
        return sConfigService;
    }

    /**
     * Returns CPCos for this user
     * @return CPCos
     */
    public static CPCos getCPCos()
    {
        if (sCPCos == null) {
            ClassOfServiceService service = ServiceUtils.getService(sContext, ClassOfServiceService.class);
            if (service != null) {
                CPCosGetterCallback callback = (classOfService) -> { sCPCos = classOfService; };
                service.getClassOfService(callback);
            }
        }
        return sCPCos;
    }

    /**
     * Returns the insights service instance
     * @return an InsightsService instance
     */
    public static InsightsServiceImpl getInsightsService()
    {
        return sInsightsService;
    }

    /**
     * Returns commportal service instance
     * @return an CommPortalService instance
     */
    public static CommPortalService getCPService()
    {
        if (sCommPortalService == null) {
            sCommPortalService = ServiceUtils.getService(sContext,
                    CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * Returns globalDisplayDetailsService instance
     * @return an GlobalDisplayDetailsService instance
     */
    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        if (sGlobalDisplayDetailsService == null) {
            sGlobalDisplayDetailsService = ServiceUtils.getService(
                    sContext, GlobalDisplayDetailsService.class);
        }
        return sGlobalDisplayDetailsService;
    }

    /**
     * Returns the ResourceManagementService instance
     * @return a ResourceManagementService instance
     */
    public static ResourceManagementService getResourceManagementService()
    {
        if (sResourceManagementService == null) {
            sResourceManagementService =
                    ServiceUtils.getService(sContext,
                            ResourceManagementService.class);
        }
        return sResourceManagementService;
    }

    /**
     * Returns the MetaContactListService instance
     * @return a MetaContactListService instance
     */
    public static MetaContactListService getMetaContactListService()
    {
        if (sContactListService == null) {
            sContactListService =
                    ServiceUtils.getService(sContext,
                            MetaContactListService.class);
        }
        return sContactListService;
    }

    /**
     * Gets our bundle context
     *
     * @return our bundle context
     */
    public static BundleContext getBundleContext()
    {
        return sContext;
    }
}
