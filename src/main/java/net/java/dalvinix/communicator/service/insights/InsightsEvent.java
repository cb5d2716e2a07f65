package net.java.dalvinix.communicator.service.insights;

import java.util.Collections;
import java.util.Map;

/**
 * A named event for the insights service, with its properties and metrics.
 */
public class InsightsEvent
{
    private final String mEventType;

    private final Map<String, String> mProperties;

    private final Map<String, Double> mMetrics;

    /**
     * @param eventType the event's name, e.g. "User - Meeting - Join"
     * @param properties the event's properties by name
     */
    public InsightsEvent(String eventType, Map<String, String> properties)
    {
        this(eventType, properties, Collections.emptyMap());
    }

    /**
     * @param eventType the event's name
     * @param properties the event's properties by name
     * @param metrics the event's measurements by name
     */
    public InsightsEvent(String eventType,
                         Map<String, String> properties,
                         Map<String, Double> metrics)
    {
        mEventType = eventType;
        mProperties = (properties == null) ? Collections.emptyMap() : properties;
        mMetrics = (metrics == null) ? Collections.emptyMap() : metrics;
    }

    /**
     * @param eventType the event's name
     * @param propertyName the name of its one property
     * @param propertyValue the value of its one property
     */
    public InsightsEvent(String eventType, String propertyName, String propertyValue)
    {
        this(eventType, Map.of(propertyName, propertyValue));
    }

    public String getEventType()
    {
        return mEventType;
    }

    public Map<String, String> getProperties()
    {
        return mProperties;
    }

    public Map<String, Double> getMetrics()
    {
        return mMetrics;
    }

    @Override
    public String toString()
    {
        return mEventType + " " + mProperties + " " + mMetrics;
    }
}
