package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;

/**
 * The <tt>ContactListPluginComponent</tt> provides the menu item that opens
 * the contact list window.
 */
@SuppressWarnings("serial")
public class ContactListPluginComponent
	extends AbstractPluginComponent
{

	/**
	 * Created on the first getComponent call and reused after that.
	 */
	private JMenuItem aboutMenuItem;

	private String nameTag = "plugin.contacts.TITLE";

	/**
	 * Static so that the menu item and any other caller open the window through the activator in
	 * the same way.
	 */
	public static void actionPerformed() {
		ContactListActivator.openWindow();
	}

	public ContactListPluginComponent(Container container)
	{
		super(container);
	}

	/**
	 * Returns the UI component of the contact list plugin
	 *
	 * @return the UI component of the contact list plugin
	 */
	@Override
	public Object getComponent()
	{
		if (aboutMenuItem == null)
		{
			aboutMenuItem = new JMenuItem(getName());
			// The mnemonic uses the same resource key as the label.
			aboutMenuItem.setMnemonic(
					ContactListActivator.getResources().getI18nMnemonic(nameTag));

			aboutMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ContactListPluginComponent.actionPerformed();
				}
			});
		}
		return aboutMenuItem;
	}

	/**
	 * Returns the name of this component
	 * @return String
	 */
	@Override
	public String getName()
	{
		return Resources.getString(nameTag);
	}

	/**
	 * Returns the name tag.
	 * @return String
	 */
	public String getNameTag()
	{
		return nameTag;
	}
}
