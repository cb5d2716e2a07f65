package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Graphics;

import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A menu item with the program's scaled font and an optional icon; a
 * selected item is ticked.
 */
public class SIPCommMenuItem
    extends JMenuItem
{
    private static final long serialVersionUID = 0L;

    /**
     * @param text the text of the item
     */
    public SIPCommMenuItem(String text)
    {
        this(text, (ImageIconFuture) null);
    }

    /**
     * @param text the text of the item
     * @param image the icon of the item, or null
     */
    public SIPCommMenuItem(String text, BufferedImageFuture image)
    {
        this(text, image == null ? null : image.getImageIcon());
    }

    /**
     * @param text the text of the item
     * @param icon the icon of the item, or null
     */
    public SIPCommMenuItem(String text, ImageIconFuture icon)
    {
        super(text);
        ScaleUtils.scaleFontAsDefault(this);
        if (icon != null)
        {
            icon.addToButton(this);
        }
    }

    /**
     * A selected item (e.g. the call manager's current state, ring action or
     * forwarding) shows a tick before its text.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (isSelected())
        {
            int y = getHeight() / 2;
            g.setColor(getForeground());
            g.drawPolyline(new int[] {5, 8, 14}, new int[] {y, y + 3, y - 4}, 3);
        }
    }

    /**
     * @return a separator for menus of these items
     */
    public static JSeparator createSeparator()
    {
        return new JSeparator();
    }
}
