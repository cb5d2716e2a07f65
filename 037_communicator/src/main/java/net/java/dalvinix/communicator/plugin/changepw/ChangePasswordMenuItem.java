package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

public class ChangePasswordMenuItem extends AbstractPluginComponent implements ActionListener {
	boolean seperatorOnly;

	protected ChangePasswordMenuItem(Container container, boolean seperatorOnly)
	{
		super(container);
		this.seperatorOnly = seperatorOnly;
	}
	
	/**
	 * Logger for this class
	 */
	private static final Logger sLog = Logger.getLogger(ChangePasswordMenuItem.class);
	
	/**
	 * The menu item to be added
	 */
	private Component mComponent;
	
	/**
	 * The window displayed when the menu item is selected
	 */
	private ChangePasswordDialog mDialog;
	
	// Strings from properties file
	private static final String MENU_ITEM = "plugin.changepassword.MENU_ITEM";

	/**
	 * Actually show the dialog window when the user selects the menu item
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		sLog.info("User interacting with change password option");
		// Any earlier dialog is disposed first, so this item has at most one dialog open. Each new
		// dialog starts with empty fields and fetches its own class of service.
		if (mDialog != null)
		{
			mDialog.setVisible(false);
			mDialog.dispose();
		}
		
		mDialog = new ChangePasswordDialog();
		mDialog.setVisible(true);
		// Not forced, so the dialog is non-modal and setVisible returns before focus is requested.
		mDialog.txtOldPassword.requestFocus();
	}

	/**
	 * The text that should appear in the plugin component. It should be possible to
	 * see the text under different look and feels.
	 */
	public String getName()
	{
		// A fixed English name, unlike the menu text, which comes from resources.
		return "Change Password";
	}
	/**
	 * The component that will be added to the menu.
	 */
	@Override
	public Object getComponent()
	{
		sLog.debug("Get component called for change password");
		// A separator-only instance supplies a menu separator instead of the item. A new component
		// is built on every call.
		if (seperatorOnly) {
			mComponent =  new JPopupMenu.Separator();
		} else {
			JMenuItem component = new JMenuItem();

			component.addActionListener(this);
			ResourceManagementService res = ChangePasswordActivator.getResources();
			component.setText(res.getI18NString(MENU_ITEM));
			mComponent = component;
		}
		return mComponent;
	}

}
