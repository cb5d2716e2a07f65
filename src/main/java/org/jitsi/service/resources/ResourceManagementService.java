package org.jitsi.service.resources;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

/**
 * Gives the program's strings, images, colours, sounds and settings.
 */
public interface ResourceManagementService
{
    String getI18NString(String key);

    String getI18NString(String key, String[] params);

    String getI18NString(String key, Locale locale);

    String getI18NString(String key, String[] params, Locale locale);

    char getI18nMnemonic(String key);

    Iterator<Locale> getAvailableLocales();

    ImageIconFuture getImage(String key);

    BufferedImageFuture getBufferedImage(String key);

    URL getImageURL(String key);

    String getImagePath(String key);

    byte[] getImageInBytes(String key);

    InputStream getImageInputStream(String key);

    int getColor(String key);

    String getSettingsString(String key);

    int getSettingsInt(String key);

    InputStream getSettingsInputStream(String key);

    URL getSettingsURL(String key);

    String getSoundPath(String soundKey);

    /**
     * Returns the URL of an image of the GUI style; style images are kept
     * with the other images.
     *
     * @param key the image's key
     * @return its URL, or null
     */
    default URL getGuiStyleImageURL(String key)
    {
        return getImageURL(key);
    }

    /**
     * Returns the bytes of an image of the GUI style; style images are kept
     * with the other images.
     *
     * @param key the image's key
     * @return its bytes, or null
     */
    default byte[] getGuiStyleImageInBytes(String key)
    {
        return getImageInBytes(key);
    }
}
