/*
 * Builds a Mockito static mock of UtilActivator whose resource, configuration and shutdown getters
 * return the services stored in a test ServiceMap, so code under test that calls these static
 * accessors receives the test's objects.
 */
package net.java.dalvinix.communicator.util;

import net.java.dalvinix.communicator.service.shutdown.ShutdownService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareUtilActivator
{

    public static MockedStatic<UtilActivator> prepareMocks(ServiceMap services)
    {
        // Each cast throws ClassCastException if the entry under that key has another type.
        ConfigurationService configurationService = (ConfigurationService) services
                .get("ConfigurationService");
        ResourceManagementService resourceManagementService = (ResourceManagementService) services
                .get("ResourceManagementService");
        ShutdownService shutdownService = (ShutdownService) services
                .get("ShutdownService");

        // The caller must close the returned mock; while it stays open on this thread, another
        // mockStatic of UtilActivator fails.
        MockedStatic<UtilActivator> mock = Mockito.mockStatic(UtilActivator.class);
        mock.when(UtilActivator::getResources)
                .thenReturn(resourceManagementService);
        mock.when(UtilActivator::getConfigurationService)
                .thenReturn(configurationService);
        mock.when(UtilActivator::getShutdownService)
                .thenReturn(shutdownService);
        return mock;
    }
}
