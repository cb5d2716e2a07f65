/*
 * Hands other bundles the GUI's images by delegating to the static ImageLoader, so they share its
 * one cache.
 */
package net.java.dalvinix.communicator.impl.gui.utils;

import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.resources.ImageID;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * The image loader service: hands other bundles the GUI's images.
 */
public class ImageLoaderServiceImpl
    implements ImageLoaderService
{
    @Override
    public BufferedImageFuture getImage(ImageID imageID)
    {
        return ImageLoader.getImage(imageID);
    }

    @Override
    public void clearCache()
    {
        // Empties the shared cache, so the next request for any ID reloads from the resources.
        ImageLoader.clearCache();
    }
}
