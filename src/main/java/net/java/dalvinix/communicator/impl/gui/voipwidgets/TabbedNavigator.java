/*
 * Lays out a horizontal strip of tabs that a subclass supplies through createTabs during
 * construction, adding them left to right in list order. Every entry must be a TabButton, because
 * selection lookup and select cast each panel. Selection is kept as a flag on each TabButton.
 * Select clears the flag on every other tab, sets its own, repaints all tabs and then notifies the
 * optional handler. A mouse press on a tab calls select.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public abstract class TabbedNavigator extends JPanel {
	/**
	 * Called from the superclass constructor, before the subclass's own constructor body and field
	 * initialisers run, so implementations must not depend on them.
	 */
	protected abstract void createTabs(ArrayList<JPanel> tabPanels);
	
	private final int UNKNOWN_INDEX = -1;
	
	private final ArrayList<JPanel> tabs;
	private ITabButtonSelectionHandler tabSelectionHandler = null;
	
	public TabbedNavigator() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		tabs = new ArrayList<JPanel>();
		createTabs(tabs);
		
		for (JPanel panel : tabs) {
			add(panel);
		}
	}
	
	public void setTabButtonSelectionHandler(ITabButtonSelectionHandler tabSelectionHandler) {
		this.tabSelectionHandler = tabSelectionHandler;
	}
	
	/**
	 * Indices at or beyond the tab count are ignored.
	 */
	public void selectTab(int tabIndex) {
		if (tabIndex >= tabs.size()) {
			return;
		}
		
		TabButton tab = (TabButton)tabs.get(tabIndex);
		if (tab != null) {
			tab.select();
		}
	}
	
	/**
	 * Returns the index of the first tab whose flag is set, or -1 when none has been selected yet.
	 */
	public int getSelected() {
		for (int i = 0; i < tabs.size(); i++) {
			TabButton tab = (TabButton)tabs.get(i);
			if (tab != null && tab.isSelected()) {
				return i;
			}
		}
		return UNKNOWN_INDEX;
	}

	public class TabButton extends JPanel {
		private boolean selected = false;
		private final String name;
		private final int id;
		
		
		protected TabButton(String name, int id) {
			this.name = name;
			this.id = id;
			
			addMouseHandler();
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public String getName() {
			return name;
		}
		
		public int getId() {
			return id;
		}
		
		private void addMouseHandler() {
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					select();
				}
				
				public void mouseReleased(MouseEvent e) {
					
				}
			});
		}
		
		/**
		 * Marks this tab as the only selected one and notifies the handler.
		 */
		public void select() {
			// Walks the enclosing navigator's list, so exactly one tab in it ends up flagged.
			for (JPanel panel : tabs) {
				TabButton tabButton = (TabButton)panel;
				if (tabButton != null) {
					if (panel != this) {
						tabButton.selected = false;
					} else {
						tabButton.selected = true;
					}
					
					tabButton.repaint();
				}
			}
			
			// The handler is called even when this tab was already selected.
			if (tabSelectionHandler != null) {
				tabSelectionHandler.onSelected(this);
			}
		}
		
		protected void drawCenteredVerticallyString(Graphics g, String text, Rectangle r, Font font) {
			FontMetrics metrics = g.getFontMetrics(font);
			
			int x = r.x;
			// The baseline is placed so the font's line box is centred; for example, r.y 0, height
			// 40, font height 20 and ascent 15 give 0 + 10 + 15 = 25. Horizontally the text starts
			// at r.x and is not centred.
			int y = r.y + ((r.height - metrics.getHeight()) / 2) + metrics.getAscent();
			
			g.setFont(font);
			g.drawString(text, x, y);
		}
	}
	
	public interface ITabButtonSelectionHandler {
		public void onSelected(TabButton tab);
	}
}
