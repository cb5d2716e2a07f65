/*
 * Supplies four tabs in a fixed order: All, Favourites, Extensions and Speed Dials. Each tab's id
 * equals its list index, so selectTab with a TAB_ID constant selects the matching tab. Each tab
 * paints a flat background and its name, and when selected adds an underline as wide as the name.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;

public class TopNavigator extends TabbedNavigator {
	protected class TopTabButton extends TabButton {
		public TopTabButton(String name, int id) {
			super(name, id);
			
			// Caps each tab's width for BoxLayout: 40 for All and 155 for the others. The
			// unbounded height lets tabs stretch vertically.
			if (id == TAB_ID_ALLCONTACTS) {
				setMaximumSize(new Dimension(40, Integer.MAX_VALUE));
			} else if (id == TAB_ID_SPEED_DIALS) {
				setMaximumSize(new Dimension(155, Integer.MAX_VALUE));
			} else {
				setMaximumSize(new Dimension(155, Integer.MAX_VALUE));
			}
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			int w = getWidth();
			int h = getHeight();
			
			g.setColor(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
			g.fillRect(0, 0, w, h);
			
			Graphics2D g2d=(Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			Font font = new Font("Segoe UI Semibold", Font.PLAIN, 16);
			g.setColor(UIUtils.TITLE_GRAPHICS_COLOR);
			
			int x = 3;
			String text = getName();
			drawCenteredVerticallyString(g, text, new Rectangle(x, 0, w, h), font);
			
			if (isSelected()) {
				// The underline is 6% of the tab height; at a height of 40 it is 2.4 tall from y
				// 37.6, truncated to a 2-pixel bar at y 37.
				double h1 = h * 0.06;
				double x1 = x;
				double y1 = h - h1;
				FontMetrics metrics = g.getFontMetrics(font);
				double w1 = metrics.stringWidth(text);
				
				g.setColor(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
				g.fillRect((int)x1, (int)y1, (int)w1, (int)h1);
			}
			
		}
	}
	
	/**
	 * The values match the positions used in createTabs, which selectTab relies on when given one
	 * of these ids.
	 */
	public static final int TAB_ID_ALLCONTACTS = 0;
	public static final int TAB_ID_FAVOURITES = 1;
	public static final int TAB_ID_EXTENSIONS = 2;
	public static final int TAB_ID_SPEED_DIALS = 3;
	
	
	protected void createTabs(ArrayList<JPanel> tabs) {
		tabs.add(new TopTabButton("All", TAB_ID_ALLCONTACTS));
		tabs.add(new TopTabButton("Favourites", TAB_ID_FAVOURITES));
		tabs.add(new TopTabButton("Extensions", TAB_ID_EXTENSIONS));
		tabs.add(new TopTabButton("Speed Dials", TAB_ID_SPEED_DIALS));
	}
}
