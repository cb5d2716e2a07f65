package net.java.dalvinix.communicator.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Scales images for icons.
 */
public class ImageUtils
{
    /**
     * Scales an image to a size with rounded corners.
     *
     * @param imageBytes the image (PNG, JPEG, GIF)
     * @param width the width
     * @param height the height
     * @return the icon, or null if the bytes are no image
     */
    public static ImageIcon getScaledRoundedIcon(byte[] imageBytes, int width, int height)
    {
        Image image = new ImageIcon(imageBytes).getImage();
        if (image.getWidth(null) <= 0)
            return null;
        BufferedImage rounded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rounded.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setClip(new RoundRectangle2D.Float(0, 0, width, height, width / 4f, height / 4f));
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return new ImageIcon(rounded);
    }
}
