/*
 * Panel that shows a title with an add icon to its left and reports clicks on the icon to a
 * listener. The title itself does not react to clicks.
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

public class AddButton extends TransparentPanel
{
	public static interface IAddButtonClickListener
	{
		public void onClicked();
	}
	
	private final String title;
	
	/**
	 * The listener may be null. In that case the icon is shown but clicking it does nothing.
	 */
	public AddButton(String title, final IAddButtonClickListener listener)
	{
		super(new BorderLayout());
		this.title = title;
		JLabel titleLabel = UIUtils.createSubTitle(title, BorderFactory.createEmptyBorder(0, 5, 0, 0));
		titleLabel.setForeground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
		add(titleLabel, BorderLayout.CENTER);
		addAddButton(listener);
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void addAddButton(final IAddButtonClickListener listener)
	{
		// The icon is a plain JLabel with a mouse listener, so only mouse clicks trigger the
		// listener; keyboard activation does not.
		JLabel iconButton = new JLabel(new ImageIcon(ImageLoader.getImage(ImageLoader.ADD_BUTTON_BLUE).resolve()));
		if(listener != null)
		{
			iconButton.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if(listener != null)
						listener.onClicked();
				}
			});
		}
		add(iconButton, BorderLayout.WEST);
	}
	
}
