package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A text button drawn on an image that stretches to the button's size.
 */
public class SIPCommSnakeButton
    extends JButton
{
    private static final long serialVersionUID = 0L;

    private final BufferedImageFuture mBackground;

    /**
     * @param text the text of the button
     * @param imageRes the key of the button's background image
     */
    public SIPCommSnakeButton(String text, String imageRes)
    {
        this(text, imageRes, false);
    }

    /**
     * @param text the text of the button
     * @param imageRes the key of the button's background image
     * @param isDefaultFontSize whether the text is shown at the default
     * font size
     */
    public SIPCommSnakeButton(String text, String imageRes, boolean isDefaultFontSize)
    {
        super(text);
        mBackground = DesktopUtilActivator.getImage(imageRes);
        if (isDefaultFontSize)
        {
            ScaleUtils.scaleFontAsDefault(this);
        }
        setFocusPainted(false);
    }

    /**
     * Draws the background image, where there is one, under the text.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        BufferedImage background = mBackground == null ? null : mBackground.resolve();
        if (background != null)
        {
            setContentAreaFilled(false);
            g.drawImage(background, 0, 0, getWidth(), getHeight(), null);
        }
        super.paintComponent(g);
    }
}
