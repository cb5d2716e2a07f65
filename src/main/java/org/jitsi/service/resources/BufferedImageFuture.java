package org.jitsi.service.resources;

import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * A buffered image that is loaded when first needed.
 */
public interface BufferedImageFuture
{
    /** Loads the image now; null if it does not exist. */
    BufferedImage resolve();

    ImageIconFuture getImageIcon();

    Image getScaledInstance(int width, int height, int hints);

    /** Sets the image as the window's icon. */
    void addToWindow(Window window);

    /** The image file's bytes. */
    byte[] getBytes();
}
