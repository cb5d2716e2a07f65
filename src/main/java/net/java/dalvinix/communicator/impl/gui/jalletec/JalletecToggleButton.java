package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import net.java.dalvinix.communicator.util.swing.AntialiasingManager;
import net.java.dalvinix.communicator.util.swing.LightGrayFilter;

/**
 * Class implementing a JToggleButton given the image to be painted together
 * with (optionally) another image to be painted whenever the button is 
 * disabled, and another to be painted when it is pressed or selected.
 *  
 */
public class JalletecToggleButton extends JToggleButton {

	/**
	 * Always painted when enabled and not pressed or selected; if null, paintComponent draws only
	 * the optional background.
	 */
	protected Image image_;
	
	private Image disabledImage_;
	
	private Image pressedImage_;	
	private Image overImage_;

	/**
	 * Constructor for unlabelled buttons.
	 */
	public JalletecToggleButton() {
		this(null, null, null, null);
	}
	
	/**
	 * Constructor with just one image.
	 * 
	 * @param image Image to paint.
	 */
	public JalletecToggleButton(Image image) {
		this(image, null, null, null);
	}
	
	/**
	 * Constructor with image and disabled version.
	 * 
	 * @param image Image to paint.
	 * @param disabledImage Image to paint when the button is disabled (optional).
	 */
	public JalletecToggleButton(Image image, Image disabledImage) {
		this(image, disabledImage, null, null);
	}	
	
	/**
	 * Constructor with image, disabled and pressed images.
	 * 
	 * @param image Image to paint.
	 * @param disabledImage Image to paint when the button is disabled (optional).
	 * @param pressedImage Image to paint when the button is pressed/selected (optional).
	 */	
	public JalletecToggleButton(Image image, Image disabledImage, Image pressedImage) {
		this(image, disabledImage, pressedImage, null);
	}
	
	/**
	 * Constructor with image, disabled, pressed and rollover images. 
	 * 
	 * @param image Image to paint.
	 * @param disabledImage Image to paint when the button is disabled (optional).
	 * @param pressedImage Image to paint when the button is pressed/selected (optional).
	 * @param overImage Image to paint when the mouse hovers the button (optional).
	 */	
	public JalletecToggleButton(Image image, Image disabledImage, Image pressedImage, Image overImage) {
		super();
		
		this.image_ = image;		
		this.disabledImage_ = (disabledImage != null) ? disabledImage : null;
		// With no pressed image, the disabled image (possibly null) is painted when pressed or
		// selected; no pressed or selected icon is set in that case.
		this.pressedImage_ = (pressedImage != null) ? pressedImage : this.disabledImage_;
		this.overImage_ = (overImage != null) ? overImage : null;
		
		// No border, no filled content area and no focus ring, so only the image shows.
		this.setBorder(null);
		this.setContentAreaFilled(false);
		this.setFocusPainted(false);
		if (image_ != null) {
			// The preferred size matches the image, so the image fills the button exactly.
			this.setPreferredSize(new Dimension(image_.getWidth(null), image_.getHeight(null)));
			
			this.setIcon(new ImageIcon(image_));
		}
		if (disabledImage != null)
			this.setDisabledIcon(new ImageIcon(disabledImage));
		
		if (pressedImage != null) {
			this.setPressedIcon(new ImageIcon(pressedImage));
			this.setSelectedIcon(new ImageIcon(pressedImage));
		}
		if (overImage != null)
			this.setRolloverIcon(new ImageIcon(overImage));
	}

	/**
	 * super.paintComponent is not called, so all drawing happens here. A copy of the Graphics is
	 * used so the antialiasing hints and colour set while painting do not leak to the caller; it
	 * is disposed even if painting throws.
	 */
	protected void paintComponent(Graphics g) {
		g = g.create();
		try {
			internalPaintComponent(g);
		} finally {
			g.dispose();
		}
		
	}

	private void internalPaintComponent(Graphics g) {		
		AntialiasingManager.activateAntialiasing(g);
		
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (image_ == null) 
			return;
				
		Image paintBgImage = image_;
				
		if (! isEnabled()) {
			if (disabledImage_ != null)
				paintBgImage = disabledImage_;
			else			
				paintBgImage = new ImageIcon(LightGrayFilter.
						createDisabledImage(image_)).getImage();
		}
		else {			
			if (getModel().isPressed() || isSelected()) {
				if (pressedImage_ != null) {
					paintBgImage = pressedImage_;
				}
				
			}
			else if (getModel().isRollover() && overImage_ != null) {
				paintBgImage = overImage_;
			}
		}		
		
		// Centres the image. For example, a 40x30 button with a 20x20 image draws it at (10,5).
		g.drawImage(paintBgImage, 
				getWidth() / 2 - paintBgImage.getWidth(null) / 2, 
				getHeight() / 2 - paintBgImage.getHeight(null) / 2, 
				this);			
	}		
}
