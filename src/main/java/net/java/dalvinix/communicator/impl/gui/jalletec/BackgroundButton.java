package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.JButton;

import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

/** 
 * Background Button. Allows drawing the button with a user specified image
 * as background and using a foreground text as well.
 */
public class BackgroundButton extends JButton
{
	/**
	 * Background image. While it is null, calcSizes leaves the button size untouched.
	 */
	private Image btn_bkg;
	
	/**
	 * Default text color
	 */
	private Color textColor;
	
	/** offset where the button image will begin */
	private int deltaX;
	private int deltaY;
	
	private int bgOffsetX;
	private int bgOffsetY;
	
	/**
	 * Minimum preferred size
	 */
	private Dimension minDim;

	/** The default text of the button */
	private String txt;

	/**
	 * Default constructor
	 * @param offsetX an optional offset to avoid the image cropping
	 *        like the irregular corners
	 * @param offsetY an optional offset to avoid the image cropping
	 *        like the irregular corners
	 * @param background the image that will be used as background for the
	 * button
	 */
	public BackgroundButton(Image background, int offsetX, int offsetY)
	{
		this(background, "", null, offsetX, offsetY);
	}
	
	/**
	 * Default constructor
	 * @param background the image that will be used as background for the
	 * button
	 */
	public BackgroundButton(Image background)
	{
		this(background, "", null, 0, 0);
	}
	
	/**
	 * Default constructor
	 * @param background the image that will be used as background for the
	 * button
	 * @param txt the text that will be drawn over the background
	 */
	public BackgroundButton(Image background, String txt)
	{
		this(background, txt, null, 0, 0);
	}

	/**
	 * Default constructor
	 * @param background the image that will be used as background for the
	 * button
	 * @param txt the text that will be drawn over the background
	 * @param icn a non null Icon will be drawn next to the text
	 */
	public BackgroundButton(Image background, String txt, Icon icn, int x, int y)
	{
		super(txt);
		this.txt = txt;
		if (icn != null) {
			setIcon(icn);
			setIconTextGap(8);
		}
		// A negative offset still enlarges the button by its magnitude but keeps the image at 0. A
		// positive one enlarges it and also shifts the image. For x = -3 the button grows 3 pixels
		// and the image starts at 0; for x = 3 it grows 3 and the image starts at 3.
		deltaX = Math.abs(x);
		deltaY = Math.abs(y);
		bgOffsetX = (x > 0) ? x : 0;
		bgOffsetY = (y > 0) ? y : 0;
		setBorder(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setColor(Color.black);
		// Runs last. setIcon above already calls calcSizes while btn_bkg is still null, so the
		// size is first computed here.
		setBackGroundImg(background);
	}

	public BackgroundButton(String txt) {
		this(txt, null);
	}
	
	public BackgroundButton(String txt, Icon icn) {
		this(ImageLoader.getImage(ImageLoader.BTN_BACKGROUND).resolve(), txt, icn, 0, 0);
	}
	

	/** 
	 * calculates and sets correct sizes of button using smart size algorithm 
	 * to avoid disappearing text */
	private final void calcSizes() {
		// Also covers calls made during construction, before the background image is assigned.
		if (btn_bkg == null) {
			return;
		}
		Dimension d = new Dimension(
				btn_bkg.getWidth(null),
				btn_bkg.getHeight(null)
		);
		// The font can still be null here during construction.
		if (txt != null && getFont() != null && txt.length() > 0) {
			int adv = GuiUtils.getStringWidth(this, txt) + 46; // 46 is just a number TODO: works for now
			Icon i = getIcon();
			if (i != null) {
				adv += i.getIconWidth() + getIconTextGap();
			}
			// Width is the larger of the image width and text width + 46 + icon width + gap.
			// Example: image 80, text 60, 16-pixel icon, gap 8 gives 130, and deltaX 3 makes it
			// 133.
			if (d.width < adv) {
				d.width = adv;
			}
		}
		d.width += this.deltaX;
		d.height += this.deltaY;
		// Preferred, minimum and maximum are equal, so layouts keep exactly this size. Painting
		// reads minDim.
		minDim = d;
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		setSize(d);
	}
	
	/**
	 * changes the delta offsets of the image (useful for rounded corners disappearing)
	 * @param x the x offset
	 * @param y the y offset
	 */
	public final void setBackgroundOffset(int x, int y) {
		deltaX = Math.abs(x);
		deltaY = Math.abs(y);
		bgOffsetX = (x > 0) ? x : 0;
		bgOffsetY = (y > 0) ? y : 0;
		calcSizes();
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		calcSizes();
	}
	
	@Override
	public void setText(String t) {
		txt = t;
		super.setText(t);
		calcSizes();
	}
	
	@Override
	public void setIcon(Icon i) {
		super.setIcon(i);
		setIconTextGap(8);
		calcSizes();
	}
	
	/**
	 * Sets the background image and recalculates the button size
	 * @param i the image that will be used as background for the
	 * button
	 */
	public void setBackGroundImg(Image i)
	{
		btn_bkg = i;
		calcSizes();
	}
		
	/**
	 * changes the foreground color of the button
	 * @param c the color to set this button foreground.
	 * @see JButton::setForeground
	 */
	public final void setColor(Color c)
	{
		textColor = c;
		this.setForeground(textColor);
	}

	@Override
	public void paint(Graphics g) {
		// Set before super.paint so the UI delegate's text and icon are antialiased too.
		AntialiasingManager.activateAntialiasing(g);
		super.paint(g);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy so the hints set below don't leak to the caller. The copy is disposed
		// even if painting throws.
		g = g.create();
		try {
			internalPaintComponent(g);
		} finally {
			g.dispose();
		}
	}

	private void internalPaintComponent(Graphics g) {
		AntialiasingManager.activateAntialiasing(g);
		Image i = this.btn_bkg;
		int w = getWidth();
		
		// d is minDim itself, so widening it to the current width persists.
		Dimension d = minDim;
		
		if (d.width < w) {
			d.width = w;
		}

		// The image is stretched from the offset to minDim's edges, not to getHeight. With minDim
		// 133x30 and offset (3, 3), it is drawn as 130x27 at (3, 3). It is drawn before
		// super.paintComponent so the text lands on top.
		g.drawImage(i, bgOffsetX, bgOffsetY, d.width - bgOffsetX, d.height - bgOffsetY, null);
		super.paintComponent(g);
	}
}
