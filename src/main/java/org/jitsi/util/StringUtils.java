/*
 * Static string checks and helpers; the private constructor keeps the class from being
 * instantiated.
 */
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers of the core library.
 */
public final class StringUtils
{
    private static final Pattern EMAIL =
        Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private StringUtils()
    {
    }

    public static boolean isNullOrEmpty(String s)
    {
        return isNullOrEmpty(s, true);
    }

    public static boolean isNullOrEmpty(String s, boolean trim)
    {
        // With trim on, a string of spaces such as "  " counts as empty.
        return s == null || (trim ? s.trim() : s).length() == 0;
    }

    public static boolean isEmailAddress(String s)
    {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static byte[] getUTF8Bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Joins the elements at the even indexes 0, 2, 4... with the separator. */
    public static String joinEvenIndexedElements(String separator, List<?> elements)
    {
        StringBuilder joined = new StringBuilder();
        // Steps by two: ["a","x","b","y","c"] with "," gives "a,b,c"; an empty list gives "".
        for (int i = 0; i < elements.size(); i += 2)
        {
            if (i > 0)
                joined.append(separator);
            joined.append(elements.get(i));
        }
        return joined.toString();
    }
}
