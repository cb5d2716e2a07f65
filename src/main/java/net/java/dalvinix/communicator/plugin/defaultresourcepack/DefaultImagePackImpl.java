/*
 * Supplies the image pack: a map of image keys to class-path paths, sorted by key and read from
 * images.properties when the pack is built. It also resolves a path to a stream or URL with the
 * activator's class loader.
 */
package net.java.dalvinix.communicator.plugin.defaultresourcepack;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import net.java.dalvinix.communicator.service.resources.ImagePack;

/**
 * The program's own images: image key to its path on the class path.
 */
public class DefaultImagePackImpl
    implements ImagePack
{
    /**
     * Filled once per instance by the activator's load; the map is empty if the properties file is
     * missing.
     */
    private final Map<String, String> resources =
        DefaultResourcePackActivator.load("resources/images/images.properties");

    @Override
    public Map<String, String> getResources()
    {
        // Returns the field itself, not a copy.
        return resources;
    }

    @Override
    public InputStream getImageAsStream(String path)
    {
        // Uses the same class loader as getImageURL, so both find the same resource; returns null
        // when there is no such path.
        return DefaultResourcePackActivator.class.getClassLoader().getResourceAsStream(path);
    }

    @Override
    public URL getImageURL(String path)
    {
        return DefaultResourcePackActivator.getURL(path);
    }

    @Override
    public String getName()
    {
        return "Default Image Resources";
    }

    @Override
    public String getDescription()
    {
        return "The program's own images.";
    }
}
