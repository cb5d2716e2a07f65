package net.java.dalvinix.communicator.impl.reset;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.ServiceUtils.ServiceCallback;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A bundle activator that simply registers a ResetService for single use in a
 * reset closedown
 */
// CHECKSTYLE:OFF Comment format is old so disable checkstyle
public class ResetActivator implements BundleActivator
//CHECKSTYLE:ON
{
    /**
     * The logger instance for this class
     */
    private static final Logger logger = Logger.getLogger(ResetActivator.class);

    /**
     * The BundleContext of this Activator
     */
    private static BundleContext bundleContext;

    /**
     * The configuration service we use to get user related pathname data
     * and to remove properties.
     */
    private static ConfigurationService configService;

    /**
     * The conference service we use to request Zoom shutdown.
     */
    private static ConferenceService conferenceService;

    /**
     * The actual reset service used.
     */
    private ResetServiceImpl resetService;

    /**
     * Called when the bundle starts
     * @param context the bundle context
     */
    @Override
    public void start(BundleContext context)
    {
        // Kept in a static field so the service callbacks below use the same context.
        bundleContext = context;

        logger.debug("Reset Bundle [STARTED]");
        // Registered at once, before any dependency arrives; until the callbacks fire, the service
        // has no home directory, restart command or application name.
        resetService = new ResetServiceImpl();
        context.registerService(ResetService.class.getName(),
            resetService, null);

        // Asynchronously fetch the services the reset service needs.
        ServiceUtils.getService(
                bundleContext,
                ConfigurationService.class,
                new ServiceCallback<ConfigurationService>()
                {
                    @Override
                    public void onServiceRegistered(
                            ConfigurationService service)
                    {
                        configService = service;
                        // initConfig needs the service instance, so it must be created above
                        // before this callback can run.
                        resetService.initConfig(configService);
                    }
                });

        ServiceUtils.getService(
            bundleContext,
            ConferenceService.class,
            new ServiceCallback<ConferenceService>()
            {
                @Override
                public void onServiceRegistered(
                    ConferenceService service)
                {
                    // Only stored here; ResetServiceImpl reads it through getConferenceService
                    // when removing meeting files, and skips the exit request while it is null.
                    conferenceService = service;
                }
            });

        ServiceUtils.getService(bundleContext,
                ResourceManagementService.class,
                new ServiceCallback<ResourceManagementService>()
                {
                    @Override
                    public void onServiceRegistered(
                            ResourceManagementService resources)
                    {
                        resetService.initResources(resources);
                    }
                });
    }

    /**
     * Called to tidy up when the bundle stops
     * @param bundleContext the bundle context
     */
    @Override
    public void stop(BundleContext bundleContext)
    {
        System.out.println("Reset Bundle [STOPPING]");
        // The reset work happens when this bundle stops, so the flags set through ResetService
        // before then decide what is removed and whether a restart follows.
        resetService.shutdown();
    }

    /**
     * Returns null until the configuration service callback has fired.
     */
    public static ConfigurationService getConfigurationService()
    {
        return configService;
    }

    public static ConferenceService getConferenceService()
    {
        return conferenceService;
    }
}
