/*
 * Records a JMockit expectation that ThreadingActivator.getAnalyticsService returns the service
 * stored under "AnalyticsService" in the given map, with minTimes 0 so that tests which never call
 * it still pass.
 */
package net.java.dalvinix.communicator.impl.threading;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.jitsi.impl.unittest.ServiceMap;

public class ThreadingActivatorExpectations extends Expectations
{
    public ThreadingActivatorExpectations(ServiceMap serviceMap)
    {
        super(ThreadingActivator.class);

        AnalyticsService analyticsService =
            (AnalyticsService) serviceMap.get("AnalyticsService");

        ThreadingActivator.getAnalyticsService();
            result = analyticsService;
            minTimes = 0;
    }
}
