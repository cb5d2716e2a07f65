/*
 * Stubs HeadsetManagerActivator's static service getters so that tests receive the configuration
 * and resource services held in a ServiceMap.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class PrepareHeadsetManagerActivator
{
    public static MockedStatic<HeadsetManagerActivator> prepareMocks(ServiceMap serviceMap)
    {
        MockedStatic<HeadsetManagerActivator> headsetManagerActivatorMockedStatic;
        // Until the handle is closed, every static method of the class on this thread is mocked,
        // and any that are not stubbed return defaults.
        headsetManagerActivatorMockedStatic = Mockito.mockStatic(HeadsetManagerActivator.class);
        // If a key is absent, null is cast and later returned by the stub.
        ConfigurationService configurationService
                = (ConfigurationService) serviceMap.get("ConfigurationService");
        ResourceManagementService resourceService
                = (ResourceManagementService) serviceMap
                .get("ResourceManagementService");
        headsetManagerActivatorMockedStatic.when(
                HeadsetManagerActivator::getConfigurationService
        ).thenReturn(configurationService);
        headsetManagerActivatorMockedStatic.when(
                HeadsetManagerActivator::getResources
        ).thenReturn(resourceService);
        // The caller owns this handle and must close it, typically with try-with-resources, before
        // the class can be statically mocked again on this thread.
        return headsetManagerActivatorMockedStatic;
    }
}
