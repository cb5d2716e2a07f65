package net.java.dalvinix.communicator.msw.impl.insights;

import com.microsoft.applicationinsights.TelemetryClient;

import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Insights Service Bundle Activator
 */
public class InsightsActivator implements BundleActivator {

    /**
     * Logger for Insights Activator
     */
    private static final Logger sLog = Logger.getLogger(InsightsActivator.class);

    /**
     * Configuration Service
     */
    private static ConfigurationService sConfigService;

    /**
     * Insights Service Bundle Context
     */
    private static BundleContext sContext;

    /**
     * Accessor for configuration service
     * @return the configuration service
     */
    public static ConfigurationService getConfigService() {
        // Looked up lazily on first call and cached after that. The lookup reads sContext, so
        // start must have assigned it before anything calls this.
        if (sConfigService == null) {
            sConfigService = ServiceUtils.getService(sContext, ConfigurationService.class);
        }
        return sConfigService;
    }

    /**
     * Start the service and create the telemetry client instance
     * @param bundleContext bundle context
     */
    @Override
    public void start(BundleContext bundleContext) {
        // This must come before the service is built below: the InsightsServiceImpl constructor
        // calls getConfigService, which resolves through this context.
        sContext = bundleContext;

        sLog.info("Starting application insights telemetry client");
        InsightsServiceImpl insight = new InsightsServiceImpl(new TelemetryClient());
        // Registered with no properties, so consumers find it only by the InsightService class
        // name.
        bundleContext.registerService(InsightService.class.getName(), insight, null);
    }

    /**
     * Stop the Insights service
     * @param bundleContext bundle context
     */
    @Override
    public void stop(BundleContext bundleContext) {
        sLog.info("Stopping insights service");
    }
}
