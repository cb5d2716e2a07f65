package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Scales sizes and fonts by the screen's resolution, so that windows look the
 * same on high and normal resolution screens.
 */
public class ScaleUtils
{
    /**
     * The resolution at which sizes are given unscaled.
     */
    private static final int BASE_RESOLUTION = 96;

    /**
     * The unscaled size of the default font.
     */
    private static final int DEFAULT_FONT_SIZE = 12;

    /**
     * The unscaled size of the medium font.
     */
    private static final int MEDIUM_FONT_SIZE = 14;

    private static Double sScale;

    /**
     * @return the factor by which sizes are scaled on this screen (1 where
     * there is no screen)
     */
    private static synchronized double getScale()
    {
        if (sScale == null)
        {
            int resolution = GraphicsEnvironment.isHeadless()
                ? BASE_RESOLUTION
                : Toolkit.getDefaultToolkit().getScreenResolution();
            sScale = Math.max(1.0, (double) resolution / BASE_RESOLUTION);
        }
        return sScale;
    }

    /**
     * @return the factor by which two-dimensional content (such as a web
     * page) is zoomed on this screen
     */
    public static double getScale2D()
    {
        return getScale();
    }

    /**
     * @param size an unscaled size in pixels
     * @return the size scaled for this screen
     */
    public static int scaleInt(int size)
    {
        return (int) Math.round(size * getScale());
    }

    /**
     * @param size an unscaled font size
     * @return the font size scaled for this screen
     */
    public static float getScaledFontSize(float size)
    {
        return (float) (size * getScale());
    }

    /**
     * @return the size of the default font, scaled for this screen
     */
    public static int getDefaultFontSize()
    {
        return scaleInt(DEFAULT_FONT_SIZE);
    }

    /**
     * @return the size of the medium font, scaled for this screen
     */
    public static int getMediumFontSize()
    {
        return scaleInt(MEDIUM_FONT_SIZE);
    }

    /**
     * Sets the component's font to its own font at the default size.
     *
     * @param component the component whose font is scaled
     */
    public static void scaleFontAsDefault(Component component)
    {
        Font font = component.getFont();
        if (font != null)
        {
            component.setFont(font.deriveFont((float) getDefaultFontSize()));
        }
    }

    /**
     * An empty border whose sides are scaled for this screen.
     */
    public static Border createEmptyBorder(int top, int left, int bottom, int right)
    {
        return BorderFactory.createEmptyBorder(scaleInt(top),
                                               scaleInt(left),
                                               scaleInt(bottom),
                                               scaleInt(right));
    }
}
