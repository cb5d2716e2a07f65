package org.jitsi.util;

/**
 * Tells which operating system the program runs on.
 */
public class OSUtils
{
    private static final String OS_NAME = System.getProperty("os.name", "");

    public static final boolean IS_MAC = OS_NAME.startsWith("Mac");

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");

    public static final boolean IS_LINUX = OS_NAME.startsWith("Linux");

    public static boolean isMac()
    {
        return IS_MAC;
    }

    public static boolean isWindows()
    {
        return IS_WINDOWS;
    }
}
