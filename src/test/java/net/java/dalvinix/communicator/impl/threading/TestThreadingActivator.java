/*
 * Tests for the threading bundle's activator. Before each test, a ServiceMap holding a mocked
 * AnalyticsService is passed to PrepareServiceUtils, which returns a static mock of ServiceUtils;
 * that mock is closed after each test. One test starts and stops the activator against a mocked
 * BundleContext, and the other checks what the activator's static analytics getter returns.
 */
package net.java.dalvinix.communicator.impl.threading;

import net.java.dalvinix.communicator.impl.unittest.PrepareServiceUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.BundleContext;

@ExtendWith(MockitoExtension.class)
public final class TestThreadingActivator
{
    @Mock
    BundleContext bundleContext;
    @Mock
    private AnalyticsService analyticsService;

    MockedStatic<ServiceUtils> serviceUtilsMockedStatic;

    @BeforeEach
    public void init()
    {
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.put(analyticsService);

        serviceUtilsMockedStatic = PrepareServiceUtils.prepareMocks(serviceMap);
    }

    @AfterEach
    public void after()
    {
        // Mockito allows only one active static mock per class per thread, so leaving this open
        // would make the next test's prepareMocks call fail.
        serviceUtilsMockedStatic.close();
    }

    @Test
    public void testStartStop()
    {
        // The test asserts nothing, so it passes as long as start and stop throw no exception.
        ThreadingActivator threadingActivator = new ThreadingActivator();
        threadingActivator.start(bundleContext);
        threadingActivator.stop(bundleContext);
    }

    @Test
    public void testGetServices()
    {
        // Equality holds only if the getter returns the very mock placed in the ServiceMap in
        // init.
        Assertions.assertEquals(analyticsService, ThreadingActivator.getAnalyticsService());
    }
}
