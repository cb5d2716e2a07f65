/*
 * A padded grey panel holding one custom-painted "Reset Password" button that reports clicks to a
 * listener.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResetButton extends JPanel {
	
    public final JButton button;
    
    public static interface IButtonClickListener {
    	void onClicked(ResetButton button);
    }
    
    public ResetButton(final IButtonClickListener listener) {
    	super(new BorderLayout());
    	
    	// This label is never added to a container. It is only passed to UIUtils.drawButton, which
    	// paints it on every repaint.
    	final JLabel label = new JLabel("Reset Password");
    	label.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
    	label.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 13));
    	
        button = new JButton() {
        	@Override
        	public void paintComponent(Graphics g) {
        		super.paintComponent(g);
        		
        		int c = 30;
    			// The pressed and enabled states are read at paint time, so the drawing follows
    			// the button's current model state.
    			UIUtils.drawButton(g, this, getWidth(), getHeight(), null, label,
    					UIUtils.VIP_VOIP_FOREGROUND_COLOR_GREY, UIUtils.VIP_VOIP_BACKGROUND_COLOR, UIUtils.ITEM_SELECTED_COLOR, 
    					c, getModel().isPressed(), isEnabled());
        	}
        };
        
        // Only the 140 px width is fixed. In the BorderLayout centre the button takes whatever
        // size the panel gives it.
        Dimension size = new Dimension(140, 0);
        
        button.setPreferredSize(size);
        
        final ResetButton self = this;
        // The listener receives the enclosing ResetButton, not the JButton. With a null listener,
        // clicks do nothing.
        button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(listener != null)
					listener.onClicked(self);
			}
		});
        
        this.add(button, BorderLayout.CENTER);
        
    	this.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR_GREY);
    	setBorder(BorderFactory.createEmptyBorder(25, 30, 30, 30));
    }
}
