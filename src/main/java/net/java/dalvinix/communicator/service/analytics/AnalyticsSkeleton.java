/*
 * Implements every AnalyticsService method with no effect: the two query methods return false, and
 * the event, send and rating methods ignore their arguments and return at once. It can stand in
 * wherever a service is needed while nothing is tracked.
 */
package net.java.dalvinix.communicator.service.analytics;

import java.util.List;

/**
 * A no-op implementation of {@link AnalyticsService} with analytics disabled.
 *
 */
public class AnalyticsSkeleton
    implements AnalyticsService
{
    /**
     * Always false, so code that checks this first sees analytics as switched off.
     */
    @Override
    public boolean isAnalyticsEnabled()
    {
        return false;
    }

    @Override
    public void onEvent(AnalyticsEventType eventType)
    {}

    @Override
    public void onEvent(AnalyticsEventType eventType, String... data)
    {}

    @Override
    public void onEvent(AnalyticsEventType eventType,
                        List<AnalyticsParameter> parameters)
    {}

    /**
     * Null lists or arrays cause no error here, since the body reads none of them.
     */
    @Override
    public void onEvent(AnalyticsEventType eventType,
                 List<AnalyticsParameter> parametersForCP,
                 List<AnalyticsParameter> parametersForMSW,
                 int[] markerTypes,
                 String[] markerValues)
    {}

    @Override
    public void onEventWithIncrementingCount(AnalyticsEventType eventName,
                                             List<AnalyticsParameter> data)
    {}

    @Override
    public void onEventWithIncrementingCount(AnalyticsEventType eventType,
                                             List<AnalyticsParameter> parameters,
                                             int[] markerTypes,
                                             String[] markerValues)
    {}

    /**
     * Returns at once even when blocking is true, because nothing is ever queued.
     */
    @Override
    public void dumpImmediately(boolean blocking)
    {}

    @Override
    public void onAppRatingSubmitted()
    {}

    @Override
    public void onAppRatingRefused()
    {}

    /**
     * Always false, so no rating request is ever reported as awaiting an answer.
     */
    @Override
    public boolean getWaitingForUserRating()
    {
        return false;
    }
}
