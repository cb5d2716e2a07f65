/*
 * Bottom tab bar with three tabs, Dashboard, Recent Calls and Contacts. Each tab is drawn as an
 * icon above a centred title, with an accent bar under the selected tab. createTabs supplies the
 * buttons to the TabbedNavigator base, tagged with the TAB_ID_* constants. The navigator itself
 * paints an outline around the whole bar.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;

public class BottomNavigator extends TabbedNavigator
{
    /**
     * Ids given to the tabs in createTabs, in the order the tabs are added.
     */
    public static final int TAB_ID_DASHBOARD = 0;
    public static final int TAB_ID_RECENTCALLS = 1;
    public static final int TAB_ID_CONTACTS = 2;

    /**
     * Tab button that paints its own background, an icon chosen by selection state, its name and a
     * selection bar.
     */
    protected class BottomTabButton extends TabButton
    {
        private final ImageIcon icon;
        private final ImageIcon iconSelected;
        
        public BottomTabButton(String name, int id, ImageIcon icon, ImageIcon iconSelected)
        {
            super(name, id);
            this.icon = icon;
            this.iconSelected = iconSelected;
        }
        
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
                        
            int w = getWidth();
            int h = getHeight();

            // draw background                
            g.setColor(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
            // Filling from y = 1 leaves the top pixel row as the superclass painted it.
            g.fillRect(0, 1, w, h);
            
            // draw icons
            try
            {
                ImageIcon imageIcon = null;
                // The selected icon is used while the tab is selected. A null icon is simply not
                // drawn.
                if(isSelected())
                {
                    imageIcon = this.iconSelected;
                }
                else
                {
                    imageIcon = this.icon;
                }
                if(imageIcon != null)
                {
                    // The icon is centred horizontally, with its bottom edge at the vertical
                    // middle. For example, with w = 120, h = 60 and a 24x24 icon, it is drawn at
                    // (48, 6).
                    imageIcon.paintIcon(this, g, (w - imageIcon.getIconWidth()) / 2, h / 2 - imageIcon.getIconHeight());
                }
            }
            catch(Exception e) {}
            
            // draw title
            Font font = new Font("Roboto Regular", Font.PLAIN, 14);
            g.setColor(UIUtils.BUTTON_GRAPHICS_COLOR);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            // The title is centred in a rectangle whose top is 18 pixels down, which shifts it
            // below the middle of the tab.
            UIUtils.drawCenteredString(g, getName(), new Rectangle(0, 18, w, h), font);
            
            // draw selected            
            if(isSelected())
            {
                // The bar is 4% of the height tall, with a 4% margin on each side. For w = 200 and
                // h = 60 this gives x = 8, y = 57.6, width 184 and height 2.4. The int casts
                // truncate these to fillRect(8, 57, 184, 2).
                double m1 = 4 / 100.0;
                double h1 = m1 * h;
                double x1 = m1 * w;
                double y1 = h - h1;
                double w1 = w * (1 - 2 * m1);
                g.setColor(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
                g.fillRect((int)x1, (int)y1, (int)w1, (int)h1);
            }
        }
    }
    
    @Override
    protected void createTabs(ArrayList<JPanel> tabs)
    {
        // Tabs are added in id order, each with a normal and a selected icon loaded from
        // ImageLoader.
        tabs.add(new BottomTabButton("Dashboard", TAB_ID_DASHBOARD, new ImageIcon(ImageLoader.getImage(ImageLoader.TABBED_NAVIGATOR_DASHBOARD)), new ImageIcon(ImageLoader.getImage(ImageLoader.TABBED_NAVIGATOR_DASHBOARD_SELECTED))));
        tabs.add(new BottomTabButton("Recent Calls", TAB_ID_RECENTCALLS, new ImageIcon(ImageLoader.getImage(ImageLoader.TABBED_NAVIGATOR_RECENT_CALLS)), new ImageIcon(ImageLoader.getImage(ImageLoader.TABBED_NAVIGATOR_RECENT_CALLS_SELECTED))));
        tabs.add(new BottomTabButton("Contacts", TAB_ID_CONTACTS, new ImageIcon(ImageLoader.getImage(ImageLoader.TABBED_NAVIGATOR_CONTACTS)), new ImageIcon(ImageLoader.getImage(ImageLoader.TABBED_NAVIGATOR_CONTACTS_SELECTED))));
    }
    
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        Color color = UIUtils.BUTTON_GRAPHICS_COLOR;
        
        int w = getWidth();
        int h = getHeight();

        // Draws the outline in the title colour, on top of whatever the base class painted.
        g.setColor(color);
        g.drawRect(0, 0, w, h);
    }
    
}
