package net.java.dalvinix.communicator.service.insights;

import java.util.Map;

/**
 * An event for Application Insights: its name and its properties.
 */
public class InsightEvent
{
    private final String mEventType;

    private final Map<String, String> mProperties;

    /**
     * @param eventType the name of the event
     * @param properties the event's properties by name
     */
    public InsightEvent(String eventType, Map<String, String> properties)
    {
        mEventType = eventType;
        mProperties = properties;
    }

    public String getEventType()
    {
        return mEventType;
    }

    public Map<String, String> getProperties()
    {
        return mProperties;
    }

    @Override
    public String toString()
    {
        return mEventType + " " + mProperties;
    }
}
