package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.Resolution;

/**
 * Helpers that read and scale images.
 */
public class ImageUtils
{
    private static final Logger logger = Logger.getLogger(ImageUtils.class);

    /**
     * @param url where the image is
     * @return the image, or null if it can't be read
     */
    public static BufferedImage getBufferedImage(URL url)
    {
        if (url == null)
        {
            return null;
        }
        try
        {
            return ImageIO.read(url);
        }
        catch (IOException e)
        {
            logger.error("Failed to read image " + url, e);
            return null;
        }
    }

    /**
     * Shows the image, scaled to the given size, in the label.
     *
     * @param label the label to show it in
     * @param imageBytes the bytes of the image
     * @param width the width to scale to
     * @param height the height to scale to
     */
    public static void setScaledLabelImage(JLabel label,
                                           byte[] imageBytes,
                                           int width,
                                           int height)
    {
        BufferedImage image = read(imageBytes);
        if (image != null)
        {
            label.setIcon(new ImageIcon(
                image.getScaledInstance(width, height, Image.SCALE_SMOOTH)));
            label.repaint();
        }
    }

    /**
     * Scales the icon down, keeping its proportions, so that it fits the
     * given size; an icon that fits already is left as it is.
     *
     * @param icon the icon to scale
     * @param width the widest it may be
     * @param height the highest it may be
     * @return the scaled icon, or null if there is no icon
     */
    public static ImageIconFuture scaleIconWithinBounds(ImageIconFuture icon,
                                                        int width,
                                                        int height)
    {
        ImageIcon resolved = icon == null ? null : icon.resolve();
        if (resolved == null)
        {
            return null;
        }

        int iconWidth = resolved.getIconWidth();
        int iconHeight = resolved.getIconHeight();
        if (iconWidth <= width && iconHeight <= height)
        {
            return icon;
        }

        double scale = Math.min((double) width / iconWidth,
                                (double) height / iconHeight);
        return new ResolvedIcon(new ImageIcon(resolved.getImage().getScaledInstance(
            Math.max(1, (int) (iconWidth * scale)),
            Math.max(1, (int) (iconHeight * scale)),
            Image.SCALE_SMOOTH)));
    }

    /**
     * The image scaled to the given size and cut to an ellipse inside it.
     *
     * @param imageBytes the bytes of the image
     * @param width the width of the icon
     * @param height the height of the icon
     * @return the icon, or null if the bytes are no image
     */
    public static ImageIconFuture getScaledEllipticalIcon(byte[] imageBytes,
                                                          int width,
                                                          int height)
    {
        BufferedImage image = read(imageBytes);
        if (image == null)
        {
            return null;
        }

        BufferedImage elliptical
            = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = elliptical.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.setClip(new Ellipse2D.Double(0, 0, width, height));
        g.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH),
                    0, 0, null);
        g.dispose();
        return new ResolvedIcon(new ImageIcon(elliptical));
    }

    private static BufferedImage read(byte[] imageBytes)
    {
        if (imageBytes == null)
        {
            return null;
        }
        try
        {
            return ImageIO.read(new ByteArrayInputStream(imageBytes));
        }
        catch (IOException e)
        {
            logger.error("Failed to read image bytes", e);
            return null;
        }
    }

    /**
     * An icon made here, so it is already loaded.
     */
    private static class ResolvedIcon
        implements ImageIconFuture
    {
        private final ImageIcon mIcon;

        ResolvedIcon(ImageIcon icon)
        {
            mIcon = icon;
        }

        @Override
        public ImageIcon resolve()
        {
            return mIcon;
        }

        @Override
        public BufferedImageFuture getImage()
        {
            return new ResolvedImage(this);
        }

        @Override
        public void onUiResolve(Resolution<ImageIcon> resolution)
        {
            SwingUtilities.invokeLater(() -> resolution.onResolution(mIcon));
        }

        @Override
        public JLabel addToLabel(JLabel label)
        {
            label.setIcon(mIcon);
            return label;
        }

        @Override
        public void addToButton(AbstractButton button)
        {
            button.setIcon(mIcon);
        }

        @Override
        public void addToButtonAsRollover(AbstractButton button)
        {
            button.setRolloverIcon(mIcon);
        }

        @Override
        public void addToButtonAsPressed(AbstractButton button)
        {
            button.setPressedIcon(mIcon);
        }

        @Override
        public void addToButtonAsDisabled(AbstractButton button)
        {
            button.setDisabledIcon(mIcon);
        }
    }

    /**
     * The image of an icon made here.
     */
    private static class ResolvedImage
        implements BufferedImageFuture
    {
        private final ResolvedIcon mIcon;

        ResolvedImage(ResolvedIcon icon)
        {
            mIcon = icon;
        }

        @Override
        public BufferedImage resolve()
        {
            Image image = mIcon.mIcon.getImage();
            BufferedImage buffered = new BufferedImage(image.getWidth(null),
                                                       image.getHeight(null),
                                                       BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = buffered.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            return buffered;
        }

        @Override
        public ImageIconFuture getImageIcon()
        {
            return mIcon;
        }

        @Override
        public Image getScaledInstance(int width, int height, int hints)
        {
            return mIcon.mIcon.getImage().getScaledInstance(width, height, hints);
        }

        @Override
        public void addToWindow(Window window)
        {
            window.setIconImage(mIcon.mIcon.getImage());
        }

        @Override
        public byte[] getBytes()
        {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream())
            {
                ImageIO.write(resolve(), "png", out);
                return out.toByteArray();
            }
            catch (IOException e)
            {
                logger.error("Failed to write image", e);
                return null;
            }
        }
    }
}
