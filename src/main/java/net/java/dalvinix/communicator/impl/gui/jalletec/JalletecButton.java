/*
 * Image-only button that sizes itself to its base image and draws all of its own content. The
 * image is chosen from the button state: when disabled, the disabled image or a gray-filtered
 * copy; when pressed, the pressed image; on rollover, the over image; otherwise the base image.
 * The Swing icons set in the constructor are never drawn, because paintComponent does all the
 * painting without calling the superclass.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import net.java.dalvinix.communicator.util.swing.AntialiasingManager;
import net.java.dalvinix.communicator.util.swing.LightGrayFilter;

public class JalletecButton extends JButton
{
	/**
	 * Any of these may be null. A null image_ paints nothing except the optional background, and a
	 * null state image falls back to image_.
	 */
	private Image image_, disabledImage_, pressedImage_, overImage_;
	
	public JalletecButton()
	{
		this((Image)null, null, null);
	}
	
	public JalletecButton(ImageIcon image)
	{
		this(image.getImage());
	}
	public JalletecButton(ImageIcon image, ImageIcon over)
	{
		this(image.getImage(), (Image)null, (Image)null, over.getImage());
	}
	public JalletecButton(Image image)
	{
		this(image, (Image)null, (Image)null);
	}
	
	public JalletecButton(Image image, Image disabledImage)
	{
		this(image, disabledImage, (Image)null);
	}
	
	public JalletecButton(Image image, Image disabledImage, Image pressedImage)
	{
		this(image, disabledImage, pressedImage, (Image)null);
	}

	public JalletecButton(Image image, Image disabledImage, Image pressedImage, Image overImage)
	{		
		image_ = image;
		disabledImage_ = (disabledImage != null) ? disabledImage : null;
		pressedImage_ = (pressedImage != null) ? pressedImage : null;
		overImage_ = (overImage != null) ? overImage : null;

		// With no border, no content fill and no focus ring, only the chosen image is visible.
		this.setBorder(null);
		setContentAreaFilled(false);
		setFocusPainted(false);

		if(image_ != null)
			setImage(image_);
		
		if(disabledImage_ != null)
			setDisabledIcon(new ImageIcon(disabledImage_));
		
		if(pressedImage_ != null)	
			setPressedIcon(new ImageIcon(pressedImage_));
		
		if(overImage_ != null)	
			setRolloverIcon(new ImageIcon(overImage_));
	}
	
	/**
	 * image must not be null. Preferred, minimum, maximum and current size are all pinned to its
	 * dimensions. Image.getWidth(null) returns -1 if the image is not loaded yet, which would give
	 * a negative size.
	 */
	public void setImage(Image image)
	{
		image_ = image;
		// qui setto le dimensioni del bottone in base a quelli dell'immagine di sfondo
		Dimension d = new Dimension(image_.getWidth(null), image_.getHeight(null));
		setPreferredSize(d);
		setMinimumSize(d);
		setSize(d);
		setMaximumSize(d);
 		setIcon(new ImageIcon(image_));
	}
	
	/**
	 * This updates only the painted disabled image. The Swing disabled icon set by the constructor
	 * is left unchanged.
	 */
	public void setImage(Image image, Image disabledImage)
	{
		setImage(image);
		disabledImage_ = disabledImage;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
	    // Works on a copy so that the antialiasing hints do not leak into the caller's Graphics.
	    // The copy is disposed in finally even if painting throws.
	    g = g.create();
		try{
			internalPaintComponent(g);
		}
		finally{
			g.dispose();
		}
	}
	
	private void internalPaintComponent(Graphics g)
	{
		AntialiasingManager.activateAntialiasing(g);

		if (isOpaque())
		{
			 //paint the background
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
					
		if(image_ != null)
		{
			Image paintBgImage = image_;
			 // if we are disabled draw a disabled image
			if (!isEnabled())
			{
				if(disabledImage_ != null)
				{
					paintBgImage = disabledImage_;
				}
				else
				{
					// With no disabled image, a gray copy is built again on every repaint while
					// the button is disabled.
					paintBgImage = new ImageIcon(LightGrayFilter.createDisabledImage(image_)).getImage();
				}
			}
			else
			{
				// Pressed is checked before rollover, so a pressed button under the mouse shows
				// the pressed image.
				if (getModel().isPressed() && pressedImage_ != null)
					paintBgImage = pressedImage_;
				else if (getModel().isRollover() && overImage_ != null)
					paintBgImage = overImage_;
					
			}
			// Centers the image in the button. For example, a 30x10 image in a 40x20 button is
			// drawn at (5, 5).
			g.drawImage(paintBgImage,
					    //posizione costante al centro
				        getWidth()/2 - paintBgImage.getWidth(null)/2,
				        getHeight()/2 - paintBgImage.getHeight(null)/2,
				        this);
		}
	}
}
