package net.java.dalvinix.communicator.util.swing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The program's frame, under the name the util package's callers use.
 */
public class SIPCommFrame
    extends net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(SIPCommFrame.class);

    public SIPCommFrame()
    {
    }

    /**
     * @param isSaveSizeAndLocation whether the size and place of this frame
     * are kept across restarts
     */
    public SIPCommFrame(boolean isSaveSizeAndLocation)
    {
        super(isSaveSizeAndLocation);
    }

    /**
     * Shows or hides the frame, first giving its components their preferred
     * sizes if asked.
     *
     * @param isVisible whether the frame is shown
     * @param isPackEnabled whether the frame is packed first
     */
    public void setVisible(boolean isVisible, boolean isPackEnabled)
    {
        if (isVisible && isPackEnabled)
        {
            pack();
        }
        setVisible(isVisible);
    }

    /**
     * Reads an image.
     *
     * @param url where the image is
     * @return the image, or null if it can't be read
     */
    public static BufferedImage get_imgdata(URL url)
    {
        try
        {
            return url == null ? null : ImageIO.read(url);
        }
        catch (IOException e)
        {
            logger.error("Failed to read image " + url, e);
            return null;
        }
    }
}
