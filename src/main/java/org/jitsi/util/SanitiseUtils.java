package org.jitsi.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Hides personal data in text and JSON before it is logged.
 */
public class SanitiseUtils
{
    private static final String REDACTED = "<redacted>";

    /**
     * Replaces each match of the pattern (its first group if it has one) by
     * "&lt;redacted&gt;".
     */
    public static String sanitise(String text, Pattern pattern)
    {
        return sanitise(text, pattern, s -> REDACTED);
    }

    /**
     * Replaces each match of the pattern (its first group if it has one) by
     * what the sanitiser makes of it.
     */
    public static String sanitise(String text, Pattern pattern, Function<String, String> sanitiser)
    {
        return sanitise(text, List.of(pattern), sanitiser);
    }

    /**
     * Replaces each match of each pattern (its first group if it has one) by
     * what the sanitiser makes of it.
     */
    public static String sanitise(String text, List<Pattern> patterns, Function<String, String> sanitiser)
    {
        if (text == null)
        {
            return null;
        }

        for (Pattern pattern : patterns)
        {
            Matcher matcher = pattern.matcher(text);
            StringBuilder out = new StringBuilder();
            int last = 0;
            while (matcher.find())
            {
                int group = matcher.groupCount() > 0 ? 1 : 0;
                if (matcher.start(group) < 0)
                {
                    continue;
                }
                out.append(text, last, matcher.start(group));
                out.append(sanitiser.apply(matcher.group(group)));
                last = matcher.end(group);
            }
            out.append(text.substring(last));
            text = out.toString();
        }
        return text;
    }

    /**
     * Gives the JSON text with the values of the named string keys and the
     * entries of the named array keys hashed for the log.
     */
    public static String sanitiseJSON(Object json, Set<String> stringKeys, Set<String> arrayKeys)
    {
        return sanitiseJSON(json, stringKeys, arrayKeys, Hasher::logHasher);
    }

    /**
     * Gives the JSON text (a JSON object or its text) with everything under
     * the named string keys and the entries of the named array keys replaced
     * by what the sanitiser makes of them.
     */
    public static String sanitiseJSON(Object json,
                                      Set<String> stringKeys,
                                      Set<String> arrayKeys,
                                      Function<String, String> sanitiser)
    {
        Object parsed = json;
        if (json instanceof String)
        {
            try
            {
                parsed = new JSONParser().parse((String) json);
            }
            catch (ParseException e)
            {
                return REDACTED;
            }
        }
        if (parsed == null)
        {
            return null;
        }
        return String.valueOf(sanitiseValue(parsed, stringKeys, arrayKeys, sanitiser, false));
    }

    @SuppressWarnings("unchecked")
    private static Object sanitiseValue(Object value,
                                        Set<String> stringKeys,
                                        Set<String> arrayKeys,
                                        Function<String, String> sanitiser,
                                        boolean hide)
    {
        if (value instanceof Map)
        {
            JSONObject out = new JSONObject();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet())
            {
                String key = String.valueOf(entry.getKey());
                boolean hideKey = hide || stringKeys.contains(key);
                Object inner = entry.getValue();
                if (arrayKeys.contains(key) && inner instanceof Collection)
                {
                    hideKey = true;
                }
                out.put(key, sanitiseValue(inner, stringKeys, arrayKeys, sanitiser, hideKey));
            }
            return out;
        }
        if (value instanceof Collection)
        {
            JSONArray out = new JSONArray();
            for (Object inner : (Collection<Object>) value)
            {
                out.add(sanitiseValue(inner, stringKeys, arrayKeys, sanitiser, hide));
            }
            return out;
        }
        if (hide && value != null)
        {
            return sanitiser.apply(String.valueOf(value));
        }
        return value;
    }
}
