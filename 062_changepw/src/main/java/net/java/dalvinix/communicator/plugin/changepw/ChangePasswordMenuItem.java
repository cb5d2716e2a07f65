/*
 * Plugin component that supplies either a menu separator or a menu item which, when chosen, opens
 * a fresh ChangePasswordDialog.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.plugin.desktoputil.ResMenuItem;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;

/**
 * A {@link PluginComponent} used to show a change password dialog.
 */
public class ChangePasswordMenuItem
        extends AbstractPluginComponent
        implements ActionListener
{
    /**
     * Fixed at construction: true yields a bare separator with no action attached.
     */
    boolean mSeparatorOnly;

    protected ChangePasswordMenuItem(
            Container container,
            boolean seperatorOnly)
    {
        super(container);
        mSeparatorOnly = seperatorOnly;
    }

    private static final Logger sLog = Logger.getLogger(ChangePasswordMenuItem.class);
    private Component mComponent;

    private ChangePasswordDialog mDialog;

    @Override
    public String getName()
    {
        return "Change Password";
    }

    @Override
    public Object getComponent()
    {
        sLog.debug("Get component called for change password");

        // A new component is built on every call, and only the latest is kept in mComponent.
        if (mSeparatorOnly)
        {
            mComponent = new JPopupMenu.Separator();
        }
        else
        {
            JMenuItem component = new ResMenuItem("plugin.changepassword.MENU_ITEM");
            component.addActionListener(this);
            mComponent = component;
        }

        return mComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        sLog.user("Change password selected");
        if (mDialog != null) {
            // Ensure only one change password dialog can be seen at a time.
            mDialog.setVisible(false);
            mDialog.dispose();
        }
        // Always a non-forced dialog, so it offers cancel rather than quit.
        mDialog = new ChangePasswordDialog();
        mDialog.setVisible(true);
        // Focus goes to the old password field, the first one the user fills in.
        mDialog.txtOldPassword.requestFocus();
    }
}
