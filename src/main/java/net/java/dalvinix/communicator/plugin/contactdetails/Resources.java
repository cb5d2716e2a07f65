package net.java.dalvinix.communicator.plugin.contactdetails;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * Helper file that provides access to internationalisation and image resources.
 */
public class Resources
{
    private static final Logger sLog = Logger.getLogger(Resources.class);

    /**
     * Retrieves the string associated with the given key.
     *
     * @param key The key for the string, not null.
     * @return The corresponding string in the currently selected language.
     */
    public static String getString(String key)
    {
        return UtilActivator.getResources().getI18NString(key);
    }

    /**
     * Retrieves the string associated with the given key formatted with the given parameters.
     *
     * @param key The key for the string, not null.
     * @param params The parameters to insert into the string.
     * @return The corresponding string in the currently selected language.
     */
    public static String getString(String key, String... params)
    {
        // Params are inserted into the localised text, e.g. the protocol display name in the
        // connection error message.
        return UtilActivator.getResources().getI18NString(key, params);
    }

    /**
     * Retrieves and returns a resource string that exists specifically to specify a mnemonic.
     *
     * @param key The key for the string, not null. The string should consist of a single character.
     * @return The mnemonic character.
     */
    public static char getMnemonic(String key)
    {
        return UtilActivator.getResources().getI18nMnemonic(key);
    }

    /**
     * Gets the image associated with the given <tt>imageID</tt>
     * and does not block the execution waiting for the image to be loaded.
     *
     * @param imageID the identifier of the image
     * @return the image associated with the given identifier
     */
    public static BufferedImageFuture getImage(String imageID)
    {
        // Returns a future, so the caller is not blocked while the image loads.
        return UtilActivator.getResources().getBufferedImage(imageID);
    }

    /**
     * Gets the image icon associated with the given identifier.
     *
     * @param imageID the identifier of the image
     * @return the image icon associated with the given identifier
     */
    public static ImageIconFuture getImageIcon(String imageID)
    {
        // Uses the resource service's getImage(), which gives an icon, whereas getImage() above
        // uses getBufferedImage().
        return UtilActivator.getResources().getImage(imageID);
    }

    /**
     * @return a BufferedImage of the given icon identifier.
     */
    public static BufferedImageFuture getBufferedImage(String imageID)
    {
        // Same result as getImage(imageID).
        return getImage(imageID);
    }
}
