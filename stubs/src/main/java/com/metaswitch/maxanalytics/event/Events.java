// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// builds an event's parameters and hands the event to the logger.
package com.metaswitch.maxanalytics.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared by the event functions.
 */
final class Events
{
    /**
     * The library's log: each event it hands on is written here too.
     */
    private static final java.util.logging.Logger LOG =
        java.util.logging.Logger.getLogger("com.metaswitch.maxanalytics");

    private Events()
    {
    }

    /**
     * Hands one event to the logger. Parameters whose value is null are left
     * out.
     *
     * @param logger the logger the program passed in
     * @param eventName the event's name
     * @param namesAndValues parameter names, each followed by its value
     */
    static void log(AnalyticsLogger logger,
                    String eventName,
                    String... namesAndValues)
    {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
        {
            if (namesAndValues[i + 1] != null)
            {
                parameters.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        LOG.info("Analytics event: " + eventName + " " + parameters);
        logger.logEvent$maxanalytics(eventName, parameters);
    }

    static String onOff(boolean on)
    {
        return on ? "On" : "Off";
    }

    static String yesNo(boolean yes)
    {
        return yes ? "Yes" : "No";
    }
}
