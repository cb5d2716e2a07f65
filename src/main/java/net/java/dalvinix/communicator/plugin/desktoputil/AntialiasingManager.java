package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Turns on antialiasing for custom painting.
 */
public class AntialiasingManager
{
    /**
     * Turns on antialiasing of shapes and text in the given graphics.
     *
     * @param g the graphics to paint with
     */
    public static void activateAntialiasing(Graphics g)
    {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                             RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
}
