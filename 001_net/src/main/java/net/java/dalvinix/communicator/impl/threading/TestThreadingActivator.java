/*
 * Checks the threading bundle activator under JMockit with a mocked bundle context and analytics
 * service. Before each test, the analytics mock is put in a service map and passed to
 * ServiceUtilsExpectations. One test runs a start then stop cycle, and the other expects the
 * static analytics getter to return that same mock.
 */
package net.java.dalvinix.communicator.impl.threading;

import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(JMockit.class)
public final class TestThreadingActivator
{
    @Mocked
    BundleContext bundleContext;

    @Mocked
    private AnalyticsService analyticsService;

    @Before
    public void init()
    {
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.put(analyticsService);

        new ServiceUtilsExpectations(
            serviceMap);
    }

    @Test
    public void testStartStop()
    {
        ThreadingActivator threadingActivator = new ThreadingActivator();
        // start must come first, because stop calls stop on the service object that start creates.
        threadingActivator.start(bundleContext);
        threadingActivator.stop(bundleContext);
    }

    @Test
    public void testGetServices()
    {
        Assert.assertEquals(
            analyticsService,
            ThreadingActivator.getAnalyticsService());
    }
}
