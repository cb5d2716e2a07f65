/*
 * Nests child parameters under one name in the event's JSON and adds up the characters they
 * contribute. Each child is passed the running event length, so it can see how long the event has
 * grown.
 */
package net.java.dalvinix.communicator.service.analytics;

import java.util.List;
import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * An analytics parameter whose value is a group of parameters.
 */
public class AnalyticsParameterComplex
    extends AnalyticsParameter
{
    /**
     * Held as given; the array constructor's list is a fixed-size view of that array.
     */
    private final List<AnalyticsParameter> mValues;

    public AnalyticsParameterComplex(String name, List<AnalyticsParameter> values)
    {
        super(name);
        mValues = values;
    }

    /**
     * @param name the parameter's name
     * @param values the parameters it holds
     */
    public AnalyticsParameterComplex(String name, AnalyticsParameter[] values)
    {
        this(name, java.util.Arrays.asList(values));
    }

    /**
     * @return the parameters it holds
     */
    public List<AnalyticsParameter> getValues()
    {
        return mValues;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int addToJSON(JSONObject json, int eventLength)
    {
        JSONObject inner = new JSONObject();
        // The total is this name plus what each child reports, e.g. name "call" with eventLength
        // 10 calls its first child with 14, and a child "a"="bc" adds 3, giving 7.
        int length = mName.length();
        for (AnalyticsParameter value : mValues)
            length += value.addToJSON(inner, eventLength + length);
        // Put only once filled; an existing key of the same name in json is replaced.
        json.put(mName, inner);
        return length;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equal only with the same name and the same children in the same order, since List.equals
        // compares element by element.
        return other instanceof AnalyticsParameterComplex
            && Objects.equals(mName, ((AnalyticsParameterComplex) other).mName)
            && Objects.equals(mValues, ((AnalyticsParameterComplex) other).mValues);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mName, mValues);
    }
}
