package net.java.dalvinix.communicator.service.insights;

import java.util.Map;

/**
 * Turns hints from the program's parts into insights events, and sends
 * events to Application Insights once the user has accepted the EULA and
 * not switched analytics off.
 */
public interface InsightsService
{
    /**
     * Starts the service: it watches the user's settings that decide whether
     * events may be sent.
     */
    void start();

    /**
     * Sends an event.
     *
     * @param event the event
     */
    void logEvent(InsightsEvent event);

    /**
     * Turns a hint into the event it stands for and sends that.
     *
     * @param eventHint the hint: the name of an {@link InsightsEventHint}
     * (or of a hint of the front end)
     * @param parameterInfoObjectsMap the hint's parameters, keyed by the
     * names of the parameters.* enums
     */
    void logEvent(String eventHint, Map<String, Object> parameterInfoObjectsMap);
}
