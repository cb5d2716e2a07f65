/*
 * Panel holding one custom-painted Cancel button that reports clicks to a listener. The listener
 * receives the whole panel rather than the inner JButton.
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

public class CancelButton extends JPanel
{
	public static interface IButtonClickListener
	{
		public void onClicked(CancelButton b);
	}
	
	public final JButton button;
	
	public CancelButton(final IButtonClickListener listener)
	{
		super(new BorderLayout());
		// The label is never added to a container. It only carries text, colour and font for
		// UIUtils.drawButton to render.
		final JLabel label = new JLabel("Cancel");
		label.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		label.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 13));
		button = new JButton()
		{
			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				
				int c = 30;
				
				// The pressed and enabled state are read from the button on every paint, so the
				// drawing follows the button model.
				UIUtils.drawButton(g, this, getWidth(), getHeight(), null, label, UIUtils.VIP_VOIP_FOREGROUND_COLOR, UIUtils.HANGUP_BUTTON_COLOR, UIUtils.ITEM_SELECTED_COLOR, c, getModel().isPressed(), isEnabled());
			}
		};
		final Dimension size = new Dimension(140, 50);
		button.setPreferredSize(size);
		// Inside the anonymous listener, "this" would mean the listener, so the panel is captured
		// here to pass to onClicked.
		final CancelButton self = this;
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(listener != null)
					listener.onClicked(self);
			}
		});
		add(button, BorderLayout.CENTER);
		setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		// The empty border pads around the 140x50 button, giving the panel a preferred size of 200
		// by 105.
		setBorder(BorderFactory.createEmptyBorder(25, 30, 30, 30));
	}
	
}
