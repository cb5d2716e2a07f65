package net.java.dalvinix.communicator.service.imageloader;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.*;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.*;

/**
 * An image made from the bytes of an image file (e.g. an avatar received
 * from a server), decoded when first asked for.
 */
public class BufferedImageAvailableFromBytes
    implements BufferedImageFuture
{
    private static final Logger logger = Logger.getLogger(BufferedImageAvailableFromBytes.class);

    /** The bytes of the image file. */
    private final byte[] bytes;

    /** The decoded image, null until decoded. */
    private BufferedImage image;

    private BufferedImageAvailableFromBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * Returns the image made from the bytes of an image file.
     *
     * @param bytes the bytes, may be null
     * @return the image, or null if there are no bytes
     */
    public static BufferedImageFuture fromBytes(byte[] bytes)
    {
        return (bytes == null || bytes.length == 0)
            ? null : new BufferedImageAvailableFromBytes(bytes);
    }

    @Override
    public synchronized BufferedImage resolve()
    {
        if (image == null)
        {
            try
            {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            }
            catch (IOException e)
            {
                logger.warn("Failed to decode an image", e);
            }
        }
        return image;
    }

    @Override
    public ImageIconFuture getImageIcon()
    {
        return new IconFromImage();
    }

    @Override
    public Image getScaledInstance(int width, int height, int hints)
    {
        BufferedImage resolved = resolve();
        return resolved == null ? null : resolved.getScaledInstance(width, height, hints);
    }

    @Override
    public void addToWindow(Window window)
    {
        BufferedImage resolved = resolve();
        if (resolved != null)
            window.setIconImage(resolved);
    }

    @Override
    public byte[] getBytes()
    {
        return bytes.clone();
    }

    /**
     * The image as an icon.
     */
    private class IconFromImage
        implements ImageIconFuture
    {
        @Override
        public ImageIcon resolve()
        {
            BufferedImage resolved = BufferedImageAvailableFromBytes.this.resolve();
            return resolved == null ? null : new ImageIcon(resolved);
        }

        @Override
        public BufferedImageFuture getImage()
        {
            return BufferedImageAvailableFromBytes.this;
        }

        @Override
        public void onUiResolve(Resolution<ImageIcon> resolution)
        {
            ImageIcon icon = resolve();
            SwingUtilities.invokeLater(() -> resolution.onResolution(icon));
        }

        @Override
        public JLabel addToLabel(JLabel label)
        {
            label.setIcon(resolve());
            return label;
        }

        @Override
        public void addToButton(AbstractButton button)
        {
            button.setIcon(resolve());
        }

        @Override
        public void addToButtonAsRollover(AbstractButton button)
        {
            button.setRolloverIcon(resolve());
        }

        @Override
        public void addToButtonAsPressed(AbstractButton button)
        {
            button.setPressedIcon(resolve());
        }

        @Override
        public void addToButtonAsDisabled(AbstractButton button)
        {
            button.setDisabledIcon(resolve());
        }
    }
}
