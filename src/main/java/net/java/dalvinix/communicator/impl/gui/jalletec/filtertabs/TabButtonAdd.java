/*
 * A small button that paints its own tab look: a vertical gradient between two resource colors, a
 * two-pixel line down its right edge, and lines along its top and bottom edges. The icon and text
 * are drawn over this by the standard button painting. An inner mouse listener swaps to the
 * rollover icon when the mouse enters and back to the plain icon when it exits, but only if a
 * rollover icon was supplied. Every color is read from the shared resource service when the
 * instance is constructed.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import org.jitsi.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

public class TabButtonAdd
    extends JButton
{

    /**
     * Stays null when no rollover icon was given; the mouse listener checks for this before
     * swapping.
     */
    private final ImageIcon overIcon;

    /**
     * The icon restored when the mouse leaves.
     */
    private final ImageIcon imageIcon;

    private final ButtonGroup buttonGroup;

    private final boolean isPressed = false;

    private static ResourceManagementService res_ = GuiActivator.getResources();

    /** dimensione del bottone */
    private final Dimension tabDimension = new Dimension(27, 27);

    /** colore iniziale del gradiente di sfondo */
    private final Color tabStart = new Color(res_.getColor("jalletec.tab.tabAddContactStart"));

    /** colore finale del gradiente di sfondo */
    private final Color tabEnd = new Color(res_.getColor("jalletec.tab.tabAddContactEnd"));

    /** colore per linea in basso tab */
    private final Color tabLineDown = new Color(res_.getColor("jalletec.tab.tabLineDown"));

    /**
     * Color of the outer column of the vertical edge line.
     */
    private final Color verticalLineCenter = new Color(res_.getColor("jalletec.tab.verticalLineCenter"));

    /**
     * Color of the inner column of the vertical edge line.
     */
    private final Color verticalLineBorder = new Color(res_.getColor("jalletec.tab.verticalLineBorder"));

    /**
     * Convenience constructor with no group and no rollover icon, so the mouse listener never
     * changes the icon.
     */
    public TabButtonAdd(String txt, ImageIcon icon, String tip)
    {
        this(null, txt, icon, null, tip);
    }

    /**
     * Initializes a newly created <tt>TabButtonAdd</tt> with the specified
     * button group, text, icons and tooltip.
     * 
     * @param bgroup the button group of the button
     * @param txt the text of the button
     * @param icon the button icon
     * @param over the icon shown while the mouse is over the button
     * @param tip the tooltip text
     */
    public TabButtonAdd(ButtonGroup bgroup, String txt, ImageIcon icon, ImageIcon over, String tip)
    {
        this.buttonGroup = bgroup;
        this.imageIcon = icon;
        this.setIcon(imageIcon);
        this.setText(txt);
        this.setBorder(null);
        this.setContentAreaFilled(false);
        this.setFocusPainted(false);

        // Preferred and minimum size are both 27×27, so layouts do not shrink the button below its
        // painted artwork.
        this.setPreferredSize(tabDimension);
        this.setMinimumSize(tabDimension);

        setToolTipText(tip);

        // overIcon is final, so both branches must assign it; a null value turns off the icon
        // swap.
        if (over != null)
            overIcon = over;
        else
            overIcon = null;

        // The listener reads overIcon and imageIcon, so it is attached only after both are set.
        addMouseListener(new FilterSelectionStateDecorateMouseListener());

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(Graphics g)
    {
        // Works on a copy of the Graphics so antialiasing hints and paint changes do not reach the
        // caller's context. The finally block disposes the copy even if painting throws.
        g = g.create();
        try
        {
            internalPaintComponent(g);
        }
        finally
        {
            g.dispose();
        }
    }

    private void internalPaintComponent(Graphics g)
    {
        AntialiasingManager.activateAntialiasing(g);

        Graphics2D g2 = (Graphics2D) g;
        // The gradient runs from top to bottom along the vertical center line. At height 27, row 0
        // gets tabStart and row 27 gets tabEnd, and every column looks the same.
        GradientPaint p = new GradientPaint(getWidth() / 2,
                                            0,
                                            tabStart,
                                            getWidth() / 2,
                                            getHeight(),
                                            tabEnd);
        g2.setPaint(p);
        g2.fillRect(0, 0, getWidth(), getHeight());

        // Only the right edge gets a vertical line on this button.
        rightBorder(g2, verticalLineCenter, verticalLineBorder);

        g2.setPaint(tabLineDown);
        // The bottom line is at y = height - 1, the last visible row; the top line at y = 0
        // follows. Both use tabLineDown and span the full width.
        g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);

        g2.setPaint(tabLineDown);
        g2.drawLine(0, 0, getWidth(), 0);

        // Opacity is cleared around super.paintComponent so the UI delegate draws only the icon
        // and text, not a background over the gradient, and is restored afterwards.
        setOpaque(false);
        super.paintComponent(g);
        setOpaque(true);
    }

    /**
     * Draws the central color in column 0 and the border color in column 1, from top to bottom.
     */
    private void leftBorder(Graphics2D g, Color central, Color border)
    {
        int w = getWidth();
        int h = getHeight();
        g.setPaint(central);
        g.drawLine(0, 0, 0, h);

        g.setPaint(border);
        g.drawLine(1, 0, 1, h);
    }

    /**
     * With width 27, the central color goes in column 26 and the border color in column 25, each
     * running the full height.
     */
    private void rightBorder(Graphics2D g, Color central, Color border)
    {
        int x = getWidth();
        int h = getHeight();
        g.setPaint(central);
        g.drawLine(x - 1, 0, x - 1, h);

        g.setPaint(border);
        g.drawLine(x - 2, 0, x - 2, h);
    }

    /**
     * When mouse go over the selected tab, it must be repainted for decoration
     */
    private class FilterSelectionStateDecorateMouseListener
        extends MouseAdapter
    {

        /**
         * The super calls are MouseAdapter's empty methods. The icon changes only when overIcon is
         * non-null; otherwise it stays as set in the constructor.
         */
        public void mouseEntered(MouseEvent e)
        {
            super.mouseEntered(e);
            if (overIcon != null)
                setIcon(overIcon);
        }

        public void mouseExited(MouseEvent e)
        {
            super.mouseExited(e);
            if (overIcon != null)
                setIcon(imageIcon);
        }

    }

}
