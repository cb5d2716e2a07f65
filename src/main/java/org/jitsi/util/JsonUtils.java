package org.jitsi.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads values out of Gson JSON objects.
 */
public class JsonUtils
{
    /**
     * @param json the object
     * @param key the member to read
     * @return the member as a string, or null if it is missing or null
     */
    public static String getStringFromJson(JsonObject json, String key)
    {
        JsonElement element = json == null ? null : json.get(key);
        return (element == null || element.isJsonNull()) ? null : element.getAsString();
    }

    /**
     * @param json an object; may be null
     * @param key the member's name
     * @return the member as a boolean, or null if it is missing or null
     */
    public static Boolean getBooleanFromJson(JsonObject json, String key)
    {
        JsonElement element = json == null ? null : json.get(key);
        return (element == null || element.isJsonNull()) ? null : element.getAsBoolean();
    }
}
