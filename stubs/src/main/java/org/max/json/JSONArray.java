// Stand-in for the maker's JSON library (org.max.json): hands on to org.json.
package org.max.json;

/**
 * A JSON array: org.json's, whose nested objects and arrays are of this
 * package and whose errors are thrown as this package's JSONException.
 */
public class JSONArray extends org.json.JSONArray
{
    /**
     * Creates an empty JSON array.
     */
    public JSONArray()
    {
        super();
    }

    /**
     * Parses a JSON array from its text.
     *
     * @param source the JSON text
     * @throws JSONException if the text is not a JSON array
     */
    public JSONArray(String source) throws JSONException
    {
        this(JSONException.call(() -> new org.json.JSONArray(source)));
    }

    /**
     * Copies a parsed org.json array, turning nested values into ours.
     *
     * @param parsed the org.json array
     */
    JSONArray(org.json.JSONArray parsed)
    {
        super();
        for (Object value : parsed)
        {
            put(JSONObject.adopt(value));
        }
    }

    /**
     * Makes the value held at an index one of ours, storing it back.
     */
    private Object own(int index, Object value)
    {
        Object adopted = JSONObject.adopt(value);
        if (adopted != value)
        {
            put(index, adopted);
        }
        return adopted;
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException
    {
        return (JSONObject) own(index,
            JSONException.call(() -> super.getJSONObject(index)));
    }

    @Override
    public JSONObject optJSONObject(int index)
    {
        return (JSONObject) own(index, super.optJSONObject(index));
    }
}
