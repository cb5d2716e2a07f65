package net.java.dalvinix.communicator.service.resources;

import java.io.InputStream;
import java.net.URL;

/**
 * A pack of images: {@link #getResources()} maps image keys to paths that this pack resolves.
 */
public interface ImagePack extends ResourcePack
{
    /**
     * @param path a path from {@link #getResources()}
     * @return the image's data, or null
     */
    InputStream getImageAsStream(String path);

    /**
     * @param path a path from {@link #getResources()}
     * @return the image's URL, or null
     */
    URL getImageURL(String path);
}
