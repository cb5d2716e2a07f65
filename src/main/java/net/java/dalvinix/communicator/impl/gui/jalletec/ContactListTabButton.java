/*
 * Draws a toggle button as a tab and swaps in an optional hover icon. The tab colours are read
 * from resource keys when each instance is built, and the 100x27 size is set as both preferred and
 * minimum. paintComponent works on a copy of the Graphics and hands it to internalPaintComponent,
 * which fills a vertical gradient chosen by selection state. It then adds the right-edge lines
 * through rightBorder and the top and bottom rules, and only after that lets the superclass draw
 * the icon and text over them. A mouse listener set up in the constructor swaps the icon on enter
 * and exit, and each swap goes through the setIcon override.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

/**
 * Standard tab button, that we use in Jalletec
 */
public class ContactListTabButton
    extends JToggleButton
{
    private final ImageIcon overIcon;
    protected final ImageIcon imageIcon;
    private final ButtonGroup buttonGroup;
    
    private final boolean isLast = false;

    /**
     * Shared by all instances and resolved once, when the class is loaded; every colour field
     * below is built from the integer RGB value that this service returns for its key.
     */
    private static ResourceManagementService res_ = GuiActivator.getResources();
    private final Dimension tabDimension = new Dimension(100, 27);
    private final Color tabSelectedStart = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.tabSelectedStart"));
    
    private final Color tabSelectedEnd = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.tabSelectedEnd"));
    
    private final Color tabStart = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.tabStart"));
    
    private final Color tabEnd = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.tabEnd"));
    
    private final Color tabLineDown = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.tabLineDown"));
    
    private final Color verticalLineCenter = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.verticalLineCenter"));
    
    private final Color verticalLineBorder = new Color(ContactListTabButton.res_
        .getColor("jalletec.tab.verticalLineBorder"));
    
    protected ContactListTab tab;

    /**
     * Passes no group and no hover icon, so overIcon ends up null and the mouse listener never
     * changes the icon.
     */
    public ContactListTabButton(
        String txt, ImageIcon icon, String tip
    )
    {
        this(null, txt, icon, null, tip);
    }


    public ContactListTabButton(
        ButtonGroup bgroup, String txt, ImageIcon icon, ImageIcon over, String tip
    )
    {
        buttonGroup = bgroup;
        imageIcon = icon;
        // Calls JToggleButton's setIcon directly and skips this class's override; the border, fill
        // and focus settings are applied by the lines that follow.
        super.setIcon(imageIcon);
        this.setText(txt);
        this.setBorder(null);
        this.setContentAreaFilled(false);
        this.setFocusPainted(false);
        this.setFont(Constants.FONT.deriveFont(12.0f));
        this.setPreferredSize(this.tabDimension);
        this.setMinimumSize(this.tabDimension);
        this.setToolTipText(tip);

        // overIcon is final, so it has to be assigned on both branches; either way it ends up
        // equal to over.
        if (over != null) {
            this.overIcon = over;
        }
        else {
            this.overIcon = null;
        }

        // Enter shows overIcon and exit restores imageIcon, but only when a hover icon exists.
        // Each swap goes through the setIcon override, so the null border, unfilled content area
        // and missing focus ring are applied again every time.
        this.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e) {
                    super.mouseEntered(e);
                    if (ContactListTabButton.this.overIcon != null) {
                        ContactListTabButton.this.setIcon(ContactListTabButton.this.overIcon);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    super.mouseExited(e);
                    if (ContactListTabButton.this.overIcon != null) {
                        ContactListTabButton.this.setIcon(ContactListTabButton.this.imageIcon);
                    }
                }
            }
        );
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting happens on a copy that is disposed in the finally block, so the antialiasing
        // hints and paints set below never leak into the caller's Graphics, even if painting
        // throws.
        g = g.create() ;
        try
        {
            internalPaintComponent(g);
        } finally
        {
            g.dispose();
        }
    }


    private void internalPaintComponent(Graphics g) {
        AntialiasingManager.activateAntialiasing(g);

        Graphics2D g2 = (Graphics2D) g;
        int w = this.getWidth();
        int h = this.getHeight();



        // Both gradients run from top to bottom along x = w/2 and fill a width of w - 1; with the
        // default 100x27 size, that fills columns 0 to 98.
        if (this.isSelected()) {

            GradientPaint p =
                new GradientPaint(w / 2, 0f, this.tabSelectedStart, w / 2, h, this.tabSelectedEnd);
            g2.setPaint(p);
            g2.fillRect(0, 0, w - 1, h );

            rightBorder(g2, this.verticalLineCenter, this.verticalLineBorder);

        }
        else {
            GradientPaint p =
                new GradientPaint(w / 2, 0f, this.tabStart, w / 2, h, this.tabEnd);
            g2.setPaint(p);
            g2.fillRect(0, 0, w - 1, h );
            // An unselected tab uses fixed greys for its right edge instead of the resource
            // colours, and it also gets a bottom rule at y = h - 1 (y = 26 for a 27-pixel tab).
            rightBorder(g2, new Color(143, 143, 143), new Color(204, 204, 204));

            g2.setPaint(this.tabLineDown);
            g2.drawLine(0, h - 1, w - 1, h - 1);
        }
        // The top rule is drawn in both states and spans x = 0 to w.
        g2.setPaint(this.tabLineDown);
        g2.drawLine(0, 0, w, 0);

        // Making the button non-opaque stops the superclass from filling its background over the
        // gradient while it paints the icon and text. Opacity is then set back to true.
        this.setOpaque(false);
        super.paintComponent(g);
        this.setOpaque(true);
    }


    /**
     * Draws three full-height vertical lines from y = 0 to h - 1: the border colour at x = w - 2,
     * the central colour at x = w - 1, and the border colour at x = w; for a width of 100 that is
     * x = 98, 99 and 100.
     */
    private void rightBorder(final Graphics2D g, final Color central, final Color border) {
        int w = getWidth();
        int h = getHeight();
        g.setPaint(border);
        g.drawLine(w - 2, 0, w - 2, h - 1);
        g.setPaint(central);
        g.drawLine(w - 1, 0, w - 1, h - 1);
        g.setPaint(border);
        g.drawLine(w - 0, 0, w - 0, h - 1);
    }

    /**
     * Sets the given icon and resets the border, content area filling and
     * focus painting of the button.
     *
     * @param icon the icon to set. Could be null to indicate no icon
     * (removing an existing icon)
     */
    @Override
    public void setIcon(Icon icon)
    {
        super.setIcon(icon);
        setBorder(null);
        setContentAreaFilled(false);
        setFocusPainted(false);
    }
}
