package net.java.dalvinix.communicator.plugin.generalconfig;

import net.java.dalvinix.communicator.util.UtilActivator;

/**
 * The strings of the general configuration forms.
 */
public class Resources
{
    /**
     * @param key the string's key
     * @return the string
     */
    public static String getString(String key)
    {
        return UtilActivator.getResources().getI18NString(key);
    }
}
