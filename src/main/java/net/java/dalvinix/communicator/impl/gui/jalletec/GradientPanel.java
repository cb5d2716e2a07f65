/*
 * Panel that, when opaque, fills itself with a vertical gradient running from a top color at y 0
 * to a bottom color at its full height. It then runs the normal painting with the background fill
 * suppressed, so child components still draw over the gradient. The no-argument constructor reads
 * both colors from resources and uses a BorderLayout; the two-color constructor keeps JPanel's
 * default layout.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

/**
 * It is a JPanel with a vertical gradient background between two colors
 */


public class GradientPanel extends JPanel
{
    private Color topColor;
    private Color downColor;
   

    public GradientPanel()
    {
        this(new Color(GuiActivator.getResources().getColor("jalletec.gui.CONTACTLIST_TOP")),
                new Color(GuiActivator.getResources().getColor("jalletec.gui.CONTACTLIST_DOWN")),
                new BorderLayout(0,0));  
    }
    public GradientPanel(Color top, Color down)
    {
        this.topColor = top;
        this.downColor = down;
    }
    public GradientPanel(Color top, Color down,LayoutManager layout)
    {
        super(layout);
        topColor=top;
        downColor=down;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // A non-opaque panel gets the default painting, with no gradient.
        if (!isOpaque())
        {
            super.paintComponent(g);
            return;
        }
        AntialiasingManager.activateAntialiasing(g);
        Graphics2D g2 = (Graphics2D) g;

        int width = getWidth();
        int height = getHeight();

        GradientPaint bgGradientColor = new GradientPaint(0, 0, topColor, 0, height, downColor);
        g2.setPaint(bgGradientColor);
        g2.fillRect(0, 0, width, height);

        // The panel is marked non-opaque for the super call so the standard background fill does
        // not cover the gradient, then restored to opaque.
        setOpaque(false);
        super.paintComponent(g);
        setOpaque(true);
    }
}
