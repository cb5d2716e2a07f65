package net.java.dalvinix.communicator.util.swing;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;

/**
 * LightGrayFilter.
 */
public class LightGrayFilter
    extends GrayFilter
{
    /**
     * Creates a disabled ImageProducer source, which represented with
     * LightGrayFilter.
     * @param brighter flag, is the light gray is setted much brighter
     */
    public LightGrayFilter(boolean brighter, int percent)
    {
        super(brighter, percent);
    }

    /**
     * Returns a new image that is 30 percent toward lighter gray. The source image is left
     * unchanged, and pixels are filtered when the new image is produced.
     */
    public static Image createDisabledImage(Image image)
    {
        LightGrayFilter filter = new LightGrayFilter(true, 30);
        FilteredImageSource fis = new FilteredImageSource(image.getSource(),
            filter);
        return Toolkit.getDefaultToolkit().createImage(fis);
    }
}
