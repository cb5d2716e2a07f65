/*
 * Builds a padded panel holding one custom-drawn button that offers account creation. On every
 * repaint the button draws itself through UIUtils.drawButton from its label, colours, size and
 * current pressed and enabled state, and each click is passed to an optional listener together
 * with this panel.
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

public class CreateAccountButton extends JPanel {

		/**
		 * Assigned once in the constructor and public, so any holder of the panel can reach the
		 * inner button.
		 */
		public final JButton button;
		
		public interface IButtonClickListener
		{
			public void onClicked(CreateAccountButton button);
		}
		
		public CreateAccountButton(IButtonClickListener listener)
		{
			super(new BorderLayout());

			JLabel label = new JLabel("Or create a new account");
			label.setForeground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
			label.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 13));
			
			// The label is never added to a container; it is captured here and handed to
			// drawButton, which renders it on each paint.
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
			
			// Inside the anonymous listener below, this would mean the listener, so the panel is
			// captured first.
			final CreateAccountButton self = this;
			button.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  	// With a null listener a click does nothing.
		    	  	if (listener != null)
		    	  	{
		    	  		listener.onClicked(self);
		    	  	}
		      }
		    });
			
			// In a left-to-right layout BEFORE_LINE_BEGINS is the west slot, so the button keeps
			// its preferred 200-pixel width instead of stretching across the panel.
			add(button, java.awt.BorderLayout.BEFORE_LINE_BEGINS);
			this.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
			this.setBorder(BorderFactory.createEmptyBorder(5, 30, 5, 30));

		}
}
