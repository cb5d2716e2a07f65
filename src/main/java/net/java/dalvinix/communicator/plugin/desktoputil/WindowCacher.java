package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open window of each object (such as a contact), so that asking
 * again for the object's window brings back the open one.
 */
public class WindowCacher
{
    private static final Map<Object, Window> sWindows = new HashMap<>();

    /**
     * @param key the object the window is for
     * @return its window, or null if it has none open
     */
    public static synchronized Window get(Object key)
    {
        return sWindows.get(key);
    }

    /**
     * @param key the object the window is for
     * @param window its window
     */
    public static synchronized void put(Object key, Window window)
    {
        sWindows.put(key, window);
    }

    /**
     * @param key the object whose window has closed
     */
    public static synchronized void remove(Object key)
    {
        sWindows.remove(key);
    }
}
