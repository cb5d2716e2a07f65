/*
 * Wraps a fixed-size, custom-painted button in a padded panel and reports each click to one
 * listener, passing this panel as the argument. The inner button first does its default painting
 * and then hands its label, colours, pressed flag and enabled flag to UIUtils.drawButton. Because
 * of that, changing the model's pressed state through setIsPressed changes what is drawn. A null
 * listener is allowed, and clicks are then ignored.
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

public class SaveButton extends JPanel {
	/**
	 * Public so callers can reach the inner button directly, for example to enable or disable it.
	 */
	public final JButton button;
	
	public void setIsPressed(boolean isPressed) {
		// The model's pressed flag is also changed by ordinary mouse presses and releases, so a
		// value set here can be overwritten by the next user interaction.
		button.getModel().setPressed(isPressed);
		// Repaint at once so paintComponent draws the new pressed state.
		button.repaint();
	}
	
	public boolean isPressed() {
		return button.getModel().isPressed();
	}
	
	public SaveButton(final IButtonClickListener listener) {
		super(new BorderLayout());
		
		// The label is never added to a container; it is only handed to drawButton on each paint.
		final JLabel label = new JLabel("Save");
		label.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		label.setFont(new Font("Roboto Regular", Font.BOLD, 16));
		
		button = new JButton() {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				int c = 10;
				UIUtils.drawButton(g, this, getWidth(), getHeight(), 
						null, label, UIUtils.VIP_VOIP_FOREGROUND_COLOR, 
						UIUtils.VIP_VOIP_BACKGROUND_COLOR, UIUtils.ITEM_SELECTED_COLOR, 
						c, getModel().isPressed(), isEnabled());
			}
		};
		
		Dimension size = new Dimension(140, 40); // Hardcode
		button.setPreferredSize(size);
		
		// Captured because inside the anonymous ActionListener, this refers to the listener and
		// not to the panel.
		final SaveButton self = this;
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (listener != null) {
					listener.onClicked(self);
				}
			}
		});
		add(button, BorderLayout.CENTER);

		setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		
		int padding = 20;
		// Empty insets of 25 top, 24 left, 30 bottom and 24 right around the button.
		setBorder(BorderFactory.createEmptyBorder(25, padding+4, 30, padding+4));
	}
	
	public interface IButtonClickListener {
		public void onClicked(SaveButton saveButton);
	}
}
