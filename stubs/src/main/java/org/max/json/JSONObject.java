// Stand-in for the maker's JSON library (org.max.json): hands on to org.json.
package org.max.json;

import java.util.HashMap;

/**
 * A JSON object: org.json's, whose nested objects and arrays are of this
 * package and whose errors are thrown as this package's JSONException.
 */
public class JSONObject extends org.json.JSONObject
{
    /**
     * Creates an empty JSON object.
     */
    public JSONObject()
    {
        super();
    }

    /**
     * Parses a JSON object from its text.
     *
     * @param source the JSON text
     * @throws JSONException if the text is not a JSON object
     */
    public JSONObject(String source) throws JSONException
    {
        this(JSONException.call(() -> new org.json.JSONObject(source)));
    }

    /**
     * Copies a parsed org.json object, turning nested values into ours.
     *
     * @param parsed the org.json object
     */
    JSONObject(org.json.JSONObject parsed)
    {
        super();
        for (String key : parsed.keySet())
        {
            put(key, adopt(parsed.opt(key)));
        }
    }

    /**
     * Turns an org.json object or array into ours; other values stay as
     * they are.
     *
     * @param value a JSON value
     * @return the value, as one of ours where it is an object or array
     */
    static Object adopt(Object value)
    {
        if ((value instanceof JSONObject) || (value instanceof JSONArray))
        {
            return value;
        }
        if (value instanceof org.json.JSONObject)
        {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray)
        {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /**
     * Makes the value held under a key one of ours, storing it back.
     */
    private Object own(String key, Object value)
    {
        Object adopted = adopt(value);
        if (adopted != value)
        {
            put(key, adopted);
        }
        return adopted;
    }

    @Override
    public JSONObject getJSONObject(String key) throws JSONException
    {
        return (JSONObject) own(key,
            JSONException.call(() -> super.getJSONObject(key)));
    }

    @Override
    public JSONArray getJSONArray(String key) throws JSONException
    {
        return (JSONArray) own(key,
            JSONException.call(() -> super.getJSONArray(key)));
    }

    @Override
    public JSONObject optJSONObject(String key)
    {
        return (JSONObject) own(key, super.optJSONObject(key));
    }

    @Override
    public JSONArray optJSONArray(String key)
    {
        return (JSONArray) own(key, super.optJSONArray(key));
    }

    @Override
    public String getString(String key) throws JSONException
    {
        return JSONException.call(() -> super.getString(key));
    }

    @Override
    public boolean getBoolean(String key) throws JSONException
    {
        return JSONException.call(() -> super.getBoolean(key));
    }

    @Override
    public int getInt(String key) throws JSONException
    {
        return JSONException.call(() -> super.getInt(key));
    }

    /**
     * @return this object's contents, nested objects and arrays as maps and
     * lists
     */
    @Override
    public HashMap<String, Object> toMap()
    {
        return new HashMap<>(super.toMap());
    }
}
