package net.java.dalvinix.communicator.service.analytics;

import org.json.simple.JSONObject;

/**
 * A named parameter of an analytics event.
 */
public abstract class AnalyticsParameter
{
    protected final String mName;

    protected AnalyticsParameter(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * @return the parameter's name
     */
    public String getParameterName()
    {
        return mName;
    }

    /**
     * Adds this parameter to the event's JSON.
     *
     * @param json the event's parameters
     * @param eventLength the length of the event so far
     * @return the length this parameter adds
     */
    public abstract int addToJSON(JSONObject json, int eventLength);
}
