/*
 * Builds the padded panel for the main sign-in button, which is drawn by UIUtils.drawButton from a
 * captured label and the button model's pressed state. Clicks go to an optional listener, and
 * setIsPressed lets the owner hold the button in its pressed look while work triggered by the
 * click is still running.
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

public class LoginButton extends JPanel {

		public final JButton button;
		/**
		 * Sets the model's pressed flag, which paintComponent reads on the next repaint;
		 * LoginDialog sets it before a sign-in starts and clears it on each outcome.
		 */
		public void setIsPressed(boolean isPressed)
		{
			button.getModel().setPressed(isPressed);
		}
		

		public interface IButtonClickListener
		{
			public void onClicked(LoginButton button);
		}
		
		public LoginButton(IButtonClickListener listener)
		{
			super(new BorderLayout());

			JLabel label = new JLabel("Sign In");
			// The text uses the foreground colour and drawButton gets the background colour as its
			// second fill, reversing the pairing used by the two text-style buttons.
			label.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
			label.setFont(new Font("Segoe UI Semibold", Font.BOLD, 16));
			
			button = new JButton() {
				@Override
				public void paintComponent(Graphics g) {
					super.paintComponent(g);
					int c = 10;

					UIUtils.drawButton(g, this, this.getWidth(), this.getHeight(),
												null, label,
												UIUtils.VIP_VOIP_FOREGROUND_COLOR,UIUtils.VIP_VOIP_BACKGROUND_COLOR, 
												UIUtils.ITEM_SELECTED_COLOR, c, this.getModel().isPressed(), this.isEnabled());
				}
			};
			
			// Taller than the other buttons: 50 pixels against their 30.
			Dimension size = new Dimension(200,50);
			button.setPreferredSize(size);
			
			final LoginButton self = this;
			button.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  	if (listener != null)
		    	  	{
		    	  		listener.onClicked(self);
		    	  	}
		      }
		    });
			
			// CENTER stretches the button to the panel width less the 30-pixel side padding,
			// unlike the west-anchored buttons.
			add(button, BorderLayout.CENTER);
			this.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
			this.setBorder(BorderFactory.createEmptyBorder(25, 30, 30, 30));

		}
}
