package org.jitsi.service.libjitsi;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The in-house core library: started once by the launcher before the bundles,
 * it holds the services that exist before any bundle runs.
 */
public final class LibJitsi
{
    private static ConfigurationService configurationService;

    private static ResourceManagementService resourceManagementService;

    private LibJitsi()
    {
    }

    /** Starts the core, creating its configuration and resource services. */
    public static synchronized void start()
    {
        if (configurationService == null)
            configurationService = new ConfigurationServiceImpl();
        if (resourceManagementService == null)
            resourceManagementService = new ResourceManagementServiceImpl();
    }

    public static synchronized ConfigurationService getConfigurationService()
    {
        start();
        return configurationService;
    }

    public static synchronized ResourceManagementService getResourceManagementService()
    {
        start();
        return resourceManagementService;
    }
}
