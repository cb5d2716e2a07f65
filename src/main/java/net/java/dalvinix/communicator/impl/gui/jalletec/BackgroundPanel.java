package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/** 
 * Background Panel. Allows drawing the panels with a user specified image
 * as background
 */
public class BackgroundPanel extends TransparentPanel {

    private static final Logger logger = Logger.getLogger(BackgroundPanel.class);
	private Image bgImage = null;

	/**
	 * Default constructor
	 */
	public BackgroundPanel() {
		super();
	}

	/**
	 * Constructor
	 * @param bgImg the background image
	 * @param layout Layout manager
	 */

	public BackgroundPanel(Image bgImg, LayoutManager layout) {
		super(layout);
        setBackgroundImage(bgImg);
	}

	/**
	 * Constructor
	 * @param layout Layout manager
	 */	
	public BackgroundPanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Sets the background image
	 * @param bgImg the background image
	 */
	public void setBackgroundImage(Image bgImg) {
		bgImage = bgImg;
		if (bgImage != null) {
			// Passing this as observer lets the panel receive load updates. A null image keeps the
			// earlier preferred and minimum sizes.
			setPreferredSize(new Dimension(bgImage.getWidth(this), bgImage.getHeight(this)));
			setMinimumSize(new Dimension(bgImage.getWidth(this), bgImage.getHeight(this)));				
		}
	}

	/**
	 * Sets the background image
	 * @param imageURL the background image URL
	 */
	public void setBackgroundImage(URL imageURL) {
		// A null URL and a read failure both end up clearing the image.
		Image img = null;
		try {
			if (imageURL != null)
				img = ImageIO.read(imageURL);
		} catch (IOException e) {			
	        logger.error("Error cannot obtain background image", e);
			img = null;
		}
		
		setBackgroundImage(img);
	}

	/**
	 * Paints the component and its image. If the component is wider or
	 * taller than the image, the image is stretched to the component size;
	 * otherwise it is drawn at its natural size.
	 * 
	 * @param g the <tt>Graphics</tt> object
	 */
	@Override
    protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (bgImage != null) {
			// Works on a copy so the antialiasing hints don't reach the caller's Graphics.
			g = g.create();
			try {
				AntialiasingManager.activateAntialiasing(g);

				int bgImageWidth = bgImage.getWidth(null),
					bgImageHeight = bgImage.getHeight(null);		
				boolean bgImageHasBeenDrawn = false;
								
				// -1 means the size isn't known yet. In that case the image is drawn at its own
				// size.
				if (bgImageWidth != -1 && bgImageHeight != -1) {				
					int width = getWidth(),
						height = getHeight();

					// Stretched when either dimension is smaller than the panel. A 200x100 image
					// in a 300x80 panel is drawn at 300x80, squashing the height.
					if (bgImageWidth < width || bgImageHeight < height) {
						g.drawImage(bgImage, 0, 0, width, height, null);
						bgImageHasBeenDrawn = true;
					}
				}
				
				if (!bgImageHasBeenDrawn) {
					g.drawImage(bgImage, 0, 0, null);
				}
			} finally {
				g.dispose();
			}
		}
	}
}
