/*
 * Metal text field look that paints a white rounded box with a search icon at its right edge
 * behind the text. It also narrows the editable area so typed text stops before the icon. The icon
 * is loaded from resources when the UI is constructed.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.plaf.metal.MetalTextFieldUI;
import javax.swing.text.JTextComponent;

import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.skin.Skinnable;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

public class PostcardSearchFieldUI extends MetalTextFieldUI implements Skinnable {
	private ImageIcon searchIcon;
	
	public PostcardSearchFieldUI() {
		super();
		loadSkin();
	}
	
	protected void installListeners() {
		super.installListeners();		
	}
	
	/**
	 * The background is painted first so the text drawn by the superclass appears on top of it.
	 */
	protected void paintSafely(Graphics g) {
		customPaintBackground(g);
		super.paintSafely(g);
	}

	protected void customPaintBackground(Graphics g) {
		// Works on a copy of the graphics, so antialiasing and colour changes do not leak, and
		// disposes it in finally.
		Graphics2D g2 = (Graphics2D) g.create();

		try {
			AntialiasingManager.activateAntialiasing(g2);
			g2.setColor(Color.white);
			JTextComponent c = getComponent();
			g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), 7, 7);
			// Centres the icon vertically and places it 3 pixels from the right edge. With a 200
			// by 24 field and a 16 by 16 icon, dy is 4, drawn at y 5, and dx is 181.
			int dy=c.getHeight()/2 - searchIcon.getIconHeight()/2;
			int dx=c.getWidth()-searchIcon.getIconWidth()-3;
			g2.drawImage(searchIcon.getImage(),dx,dy+1,null);
		} finally {
			g2.dispose();
		}
	}
	
	protected Rectangle getVisibleEditorRect() {
		Rectangle rect = super.getVisibleEditorRect();
		// Subtracts the icon width plus the same 3 pixel margin; an empty rectangle gives null.
		if ((rect.width > 0) && (rect.height > 0)) {
			rect.width-=searchIcon.getIconWidth()+3;
			return rect;
		} else return null;
	}

	public void loadSkin() {
		searchIcon=UtilActivator.getResources().getImage("jalletec.gui.MAIN_SEARCH_ICON");
	}
}
