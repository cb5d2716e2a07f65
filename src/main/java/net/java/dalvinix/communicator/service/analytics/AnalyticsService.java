package net.java.dalvinix.communicator.service.analytics;

import java.util.List;

/**
 * The AnalyticsServices are an abstraction for making events trackable to
 * our analytics provider.
 *
 */
public interface AnalyticsService
{
    /**
     * Returns true if analytics are enabled or not.
     * @return true if analytics are enabled or not.
     */
    boolean isAnalyticsEnabled();

    /**
     * Triggers an event of the given {@link AnalyticsEventType}.
     * @param eventName the event to trigger.
     */
    void onEvent(AnalyticsEventType eventName);

    /**
     * Triggers an event of the given type along with the given data.
     *
     * @param eventType for which to use and process the data.
     * @param data the values to send along with the event.
     */
    void onEvent(AnalyticsEventType eventType, String... data);

    /**
     * Same as
     * {@link AnalyticsService#onEvent(AnalyticsEventType, String...)} but this
     * time we allow type safety to the passed arguments.
     * @param eventType for which to use and process the data.
     * @param parameters the actual parameters to pack along.
     */
    void onEvent(AnalyticsEventType eventType,
                 List<AnalyticsParameter> parameters);

    /**
     * Triggers an event of the given type with separate parameter lists for
     * conference peer and MUC service worker, along with SAS markers.
     * @param eventTypeCP the event to trigger
     * @param parametersForCP the parameters for conference peer
     * @param parametersForMSW the parameters for MUC service worker
     * @param sasMarkerTypes the marker types for SAS
     * @param sasMarkerValues the marker values for SAS
     */
    void onEvent(AnalyticsEventType eventTypeCP,
                 List<AnalyticsParameter> parametersForCP,
                 List<AnalyticsParameter> parametersForMSW,
                 int[] sasMarkerTypes,
                 String[] sasMarkerValues);

    /**
     * Triggers an event of the given type with the given parameters and
     * increments the count kept for that event.
     * @param eventName the event to trigger
     * @param data the parameters to send along with the event
     */
    void onEventWithIncrementingCount(AnalyticsEventType eventName,
                                      List<AnalyticsParameter> data);

    /**
     * Triggers an event of the given type with the given parameters and SAS
     * markers, and increments the count kept for that event.
     * @param eventType the event to trigger
     * @param parameters the parameters to send along with the event
     * @param sasMarkerTypes the types for SAS marker
     * @param sasMarkerValues the values for SAS marker
     */
    void onEventWithIncrementingCount(AnalyticsEventType eventType,
                                      List<AnalyticsParameter> parameters,
                                      int[] sasMarkerTypes,
                                      String[] sasMarkerValues);

    /**
     * Sends the events waiting to be sent now rather than at the next
     * scheduled send.
     *
     * @param blocking whether to wait until they are sent
     */
    void dumpImmediately(boolean blocking);

    /**
     * Tells the service that the user has rated the app.
     */
    void onAppRatingSubmitted();

    /**
     * Tells the service that the user never wants to be asked to rate the
     * app.
     */
    void onAppRatingRefused();

    /**
     * @return whether the user has been asked to rate the app and has not
     * answered yet
     */
    boolean getWaitingForUserRating();
}
