/*
 * Replaces NeomediaActivator's static methods with a Mockito static mock that is active on the
 * creating thread. Three getters answer from the ServiceMap, and any other static method returns
 * Mockito's default values.
 */
package net.java.dalvinix.communicator.impl.unittest;

import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.withSettings;

import net.java.dalvinix.communicator.impl.neomedia.NeomediaActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.mockito.MockedStatic;
import org.mockito.quality.Strictness;

/**
 * Mocks NeomediaActivator statically (Mockito) so that its service getters
 * answer from a ServiceMap. The caller closes the mock.
 */
public class PrepareNeomediaActivator
{
    public static MockedStatic<NeomediaActivator> prepareMocks(final ServiceMap serviceMap)
    {
        // Lenient strictness lets a test leave some of these stubs unused without a
        // strict-stubbing failure.
        MockedStatic<NeomediaActivator> mock = mockStatic(NeomediaActivator.class,
            withSettings().strictness(Strictness.LENIENT));
        // thenAnswer looks the key up at each call, so the map can still change after the mock is
        // made.
        mock.when(NeomediaActivator::getConfigurationService)
            .thenAnswer(invocation -> serviceMap.get("ConfigurationService"));
        mock.when(NeomediaActivator::getResources)
            .thenAnswer(invocation -> serviceMap.get("ResourceManagementService"));
        mock.when(NeomediaActivator::getBundleContext)
            .thenAnswer(invocation -> serviceMap.get("BundleContext"));
        return mock;
    }
}
