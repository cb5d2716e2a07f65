package org.jitsi.impl.unittest;

import java.util.regex.Pattern;

/**
 * Checks on text made of "key: value" entries (state dumps, merge strings
 * such as "workNumber:123|name:bob").
 */
public final class StringAssertUtils
{
    private StringAssertUtils()
    {
    }

    /**
     * Whether the text holds the entry "key: value" (or "key:value"), the key
     * and value each standing whole, ignoring case.
     *
     * @param text the text
     * @param key the key of the entry
     * @param value the value of the entry
     * @return whether the entry is there
     */
    public static boolean menuEntryCheckCaseInsensitive(String text, String key, String value)
    {
        Pattern entry = Pattern.compile(
            "(^|[\\s|])" + Pattern.quote(key) + ":\\s*" + Pattern.quote(value) + "($|[\\s|])",
            Pattern.CASE_INSENSITIVE);
        return text != null && entry.matcher(text).find();
    }
}
