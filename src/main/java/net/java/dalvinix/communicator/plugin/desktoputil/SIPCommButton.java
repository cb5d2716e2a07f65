package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JButton;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A button drawn with images: one for its normal look, and optionally ones for
 * when the mouse is over it, when it is pressed and when it is disabled.
 */
public class SIPCommButton
    extends JButton
{
    private static final long serialVersionUID = 0L;

    /**
     * A button with no image yet.
     */
    public SIPCommButton()
    {
        this(null, null, null, null, null, null);
    }

    /**
     * A button with the images of the given key prefix (see
     * {@link #setAllImages(String)}).
     *
     * @param imageResPrefix the key prefix of the button's images
     */
    public SIPCommButton(String imageResPrefix)
    {
        this();
        setAllImages(imageResPrefix);
    }

    /**
     * @param bgImage the normal image of the button
     * @param rolloverImage the image while the mouse is over it, or null
     * @param pressedImage the image while it is pressed, or null
     * @param iconImage an icon drawn on the button, or null
     * @param pressedIconImage the icon while it is pressed, or null
     * @param disabledImage the image while it is disabled, or null
     */
    public SIPCommButton(BufferedImageFuture bgImage,
                         BufferedImageFuture rolloverImage,
                         BufferedImageFuture pressedImage,
                         BufferedImageFuture iconImage,
                         BufferedImageFuture pressedIconImage,
                         BufferedImageFuture disabledImage)
    {
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);

        BufferedImageFuture normal = iconImage != null ? iconImage : bgImage;
        if (normal != null)
        {
            normal.getImageIcon().addToButton(this);
        }
        if (rolloverImage != null)
        {
            rolloverImage.getImageIcon().addToButtonAsRollover(this);
        }
        BufferedImageFuture pressed
            = pressedIconImage != null ? pressedIconImage : pressedImage;
        if (pressed != null)
        {
            pressed.getImageIcon().addToButtonAsPressed(this);
        }
        if (disabledImage != null)
        {
            disabledImage.getImageIcon().addToButtonAsDisabled(this);
        }
    }

    /**
     * Gives the button the images of a key prefix: the prefix itself for its
     * normal look, and the prefix followed by "_ROLLOVER" and "_PRESSED" for
     * when the mouse is over it and when it is pressed.
     *
     * @param imageResPrefix the key prefix of the images
     */
    public void setAllImages(String imageResPrefix)
    {
        DesktopUtilActivator.getImage(imageResPrefix).getImageIcon().addToButton(this);
        BufferedImageFuture rollover
            = DesktopUtilActivator.getImage(imageResPrefix + "_ROLLOVER");
        if (rollover != null)
        {
            rollover.getImageIcon().addToButtonAsRollover(this);
        }
        BufferedImageFuture pressed
            = DesktopUtilActivator.getImage(imageResPrefix + "_PRESSED");
        if (pressed != null)
        {
            pressed.getImageIcon().addToButtonAsPressed(this);
        }
    }
}
