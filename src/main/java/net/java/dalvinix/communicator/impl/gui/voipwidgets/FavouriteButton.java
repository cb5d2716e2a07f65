/*
 * Shows a favourite on/off icon, with an optional title to its right. When a listener is given,
 * clicking the icon or the title flips the state, reports the new state and swaps the icon.
 * Without a listener the control only displays its starting state.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;

import org.jitsi.util.swing.TransparentPanel;

public class FavouriteButton extends TransparentPanel {
    
	private final String title;
	/**
	 * Current state. Only clicks change it, and isOn() reads it.
	 */
	private boolean isOn = false;
	
	private JLabel titleLabel = null;
	
    public static interface IFavouriteButtonClickListener {
    	void onClicked(boolean isOn);
    }
    
    public FavouriteButton(String title, boolean isOn, final IFavouriteButtonClickListener listener) {
        super(new BorderLayout());
        
        this.title = title;
        if(this.title != null) {
	        titleLabel = UIUtils.createSubTitle(title, BorderFactory.createEmptyBorder(0, 5, 0, 0));
            add(titleLabel, BorderLayout.CENTER);
        }
        
        this.isOn = isOn;
        
        addFavouriteButton(listener);
    }

    public FavouriteButton(boolean isOn, final IFavouriteButtonClickListener listener) {
    	this(null, isOn, listener);
    }
    
    public String getTitle() {
    	return title;
    }
    
    public boolean isOn() {
    	return isOn;
    }
    
    private void addFavouriteButton(final IFavouriteButtonClickListener listener) {
        
        // Both icons are loaded once, so a toggle only swaps which one the label shows.
        final ImageIcon on = new ImageIcon(ImageLoader.getImage(ImageLoader.FAVOURITE_ON_BUTTON).resolve());  
        final ImageIcon off = new ImageIcon(ImageLoader.getImage(ImageLoader.FAVOURITE_OFF_BUTTON).resolve()); 
        
        final JLabel image = new JLabel();
        if(isOn) image.setIcon(on);
        else image.setIcon(off);
        
        // With no listener no mouse handler is attached, so the state never changes.
        if(listener!=null) {
	        MouseAdapter adapter = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
			        if(listener != null) {
			        	// The state flips before the listener runs, so the listener receives the
			        	// new value. The icon is updated after the listener returns.
			        	isOn = !isOn;
			        	listener.onClicked(isOn);
			        	
			        	if(isOn) image.setIcon(on);
			        	else image.setIcon(off);
			        }
				}
			};
			
			image.addMouseListener(adapter);
			// The title shares the same handler, so clicking the text also toggles the state.
			if(titleLabel != null)
				titleLabel.addMouseListener(adapter);
        }
        
        this.add(image, BorderLayout.WEST);
    }
}
