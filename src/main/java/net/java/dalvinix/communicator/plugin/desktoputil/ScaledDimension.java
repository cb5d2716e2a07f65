package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Dimension;

/**
 * A dimension whose width and height are scaled for this screen.
 */
public class ScaledDimension
    extends Dimension
{
    private static final long serialVersionUID = 0L;

    /**
     * @param width the unscaled width
     * @param height the unscaled height
     */
    public ScaledDimension(int width, int height)
    {
        super(ScaleUtils.scaleInt(width), ScaleUtils.scaleInt(height));
    }
}
