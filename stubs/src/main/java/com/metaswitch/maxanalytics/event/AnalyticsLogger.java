// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the sink its event functions hand each event to.
package com.metaswitch.maxanalytics.event;

import java.util.Map;

/**
 * Receives analytics events. The program implements it and passes itself as
 * the first argument of the event functions (CallKt, ImKt, ...), each of
 * which builds one event and hands it here.
 */
public interface AnalyticsLogger
{
    /**
     * Logs one analytics event.
     *
     * @param eventName the event's name, e.g. "User - Call - Add"
     * @param parameters the event's parameters, by name
     */
    void logEvent$maxanalytics(String eventName, Map<String, String> parameters);
}
