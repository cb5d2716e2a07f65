/*
 * Registers a ResetServiceImpl as the ResetService when the bundle starts, then hands it the
 * configuration and resource services through ServiceUtils.getService callbacks, and calls its
 * shutdown when the bundle stops. The configuration service is also kept in a static field, which
 * ResetServiceImpl reads back through getConfigurationService.
 */
package net.java.dalvinix.communicator.impl.reset;

import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ResetActivator implements BundleActivator {

    private static final Logger logger = Logger.getLogger(ResetActivator.class);
    /**
     * Static so the anonymous callbacks and the static getter share the same context and
     * configuration service across the class.
     */
    private static BundleContext bundleContext;
    private static ConfigurationService configService;
    private ResetServiceImpl resetService;

    @Override
    public void start(BundleContext context) {
        bundleContext = context;
        logger.debug("Reset Bundle [STARTED]");
        resetService = new ResetServiceImpl();
        // The service is registered before initConfig or initResources has necessarily run, so
        // callers can reach it before its home directory or application name is set.
        context.registerService(ResetService.class.getName(), resetService, null);

        ServiceUtils.getService(bundleContext, ConfigurationService.class,
                new ServiceUtils.ServiceCallback<ConfigurationService>() {
                    @Override
                    public void onServiceRegistered(ConfigurationService service) {
                        configService = service;
                        resetService.initConfig(configService);
                    }
                });

        ServiceUtils.getService(bundleContext, ResourceManagementService.class,
                new ServiceUtils.ServiceCallback<ResourceManagementService>() {
                    @Override
                    public void onServiceRegistered(ResourceManagementService resources) {
                        resetService.initResources(resources);
                    }
                });
    }

    @Override
    public void stop(BundleContext bundleContext) {
        System.out.println("Reset Bundle [STOPPING]");
        // Any deletes or restart requested through the setters are carried out here, at bundle
        // stop.
        resetService.shutdown();
    }

    public static ConfigurationService getConfigurationService() {
        // Null until the ConfigurationService callback has fired.
        return configService;
    }
}
