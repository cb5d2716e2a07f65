/*
 * Puts one name and text value into the event's JSON and reports how many characters they add.
 */
package net.java.dalvinix.communicator.service.analytics;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * An analytics parameter with a plain text value.
 */
public class AnalyticsParameterSimple
    extends AnalyticsParameter
{
    private final String mValue;

    public AnalyticsParameterSimple(String name, String value)
    {
        super(name);
        mValue = value;
    }

    public String getValue()
    {
        return mValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int addToJSON(JSONObject json, int eventLength)
    {
        // A null value is still put under its name.
        json.put(mName, mValue);
        // eventLength is not used here; the count is name length plus value length, with null
        // counting 0, e.g. "os"="mac" adds 5.
        return mName.length() + (mValue == null ? 0 : mValue.length());
    }

    @Override
    public boolean equals(Object other)
    {
        // Both fields are compared null-safely, which matches hashCode.
        return other instanceof AnalyticsParameterSimple
            && Objects.equals(mName, ((AnalyticsParameterSimple) other).mName)
            && Objects.equals(mValue, ((AnalyticsParameterSimple) other).mValue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mName, mValue);
    }

    @Override
    public String toString()
    {
        return mName + "=" + mValue;
    }
}
