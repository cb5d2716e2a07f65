/*
 * Builds a padded panel around one custom-drawn button that offers a password reset. The button
 * paints itself with UIUtils.drawButton from a captured label and its pressed and enabled state,
 * and each click is forwarded, with this panel, to the listener given to the constructor.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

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

import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;

public class ForgotButton extends JPanel {

		/**
		 * Set once in the constructor; public so an owner can work with the inner button directly.
		 */
		public final JButton button;
		
		public interface IButtonClickListener
		{
			public void onClicked(ForgotButton button);
		}
		
		public ForgotButton(IButtonClickListener listener)
		{
			super(new BorderLayout());

			JLabel label = new JLabel("Forgotten your password?");
			label.setForeground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
			label.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 13));
			
			// paintComponent lets the normal JButton painting run first, then draws the styled
			// face with the label on top.
			button = new JButton() {
				@Override
				public void paintComponent(Graphics g) {
					super.paintComponent(g);
					int c = 30;

					UIUtils.drawButton(g, this, this.getWidth(), this.getHeight(),
												null, label,
												UIUtils.VIP_VOIP_FOREGROUND_COLOR,UIUtils.VIP_VOIP_FOREGROUND_COLOR, 
												UIUtils.ITEM_SELECTED_COLOR, c, this.getModel().isPressed(), this.isEnabled());
				}
			};
			
			Dimension size = new Dimension(200,30);
			button.setPreferredSize(size);
			
			// Captured because this inside the ActionListener refers to the listener, not the
			// panel.
			final ForgotButton self = this;
			button.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  	// A null listener is allowed and simply ignores clicks.
		    	  	if (listener != null)
		    	  	{
		    	  		listener.onClicked(self);
		    	  	}
		      }
		    });
			
			add(button, java.awt.BorderLayout.BEFORE_LINE_BEGINS);
			this.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
			// The 25-pixel top and 30-pixel bottom padding separate this button from the fields
			// above and the sign-in button below.
			this.setBorder(BorderFactory.createEmptyBorder(25, 30, 30, 30));

		}
}
