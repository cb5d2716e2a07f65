package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.plugin.desktoputil.ResMenuItem;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Allow the user to change their password
 */
public class ChangePasswordMenuItem
    extends AbstractPluginComponent
    implements ActionListener,
               ChangePasswordService
{
    /**
     * Only show a separator rather than the full menu item.
     */
    boolean mSeparatorOnly;
    /**
     * Create our menu item
     * @param parent The container we're in
     */
    public ChangePasswordMenuItem(Container parent, boolean separatorOnly)
    {
        super(parent);
        this.mSeparatorOnly = separatorOnly;
    }

    // Initialise a logger
    private static final Logger sLog =
                    Logger.getLogger(ChangePasswordMenuItem.class);

    /**
     * The component we show in the UI
     */
    private Component mComponent;

    /**
     * The dialog we use to show the UI
     */
    private ChangePasswordDialog mDialog;

    /**
     * Get our name
     */
    @Override
    public String getName()
    {
        return "Change Password";
    }

    /**
     * Get the end-user component to add to the menu
     */
    @Override
    public Object getComponent()
    {
        sLog.debug("Get component called for change password");
        // The separator variant gets no listener and never opens the dialog.
        if (mSeparatorOnly) {
            mComponent = new JPopupMenu.Separator();
        } else {
            JMenuItem component = new ResMenuItem("plugin.changepassword.MENU_ITEM");
            component.addActionListener(this);
            // A new component is built on every call; only the latest one is kept.
            mComponent = component;
        }
        return mComponent;
    }

    /**
     * Handle menu item selected
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Record the interaction
        sLog.user("Change password selected");
        innerShowChangePassword();
    }

    /**
     * Provide access for the service interface
     */
    @Override
    public void showChangePassword()
    {
        // Do this on the UI thread
        EventQueue.invokeLater(() -> innerShowChangePassword());
    }

    /**
     * Keeps at most one dialog: any existing one is hidden and disposed before a new one is made.
     */
    private void innerShowChangePassword()
    {
        // If we're already showing, hide and destroy
        if (mDialog != null)
        {
            mDialog.setVisible(false);
            mDialog.dispose();
        }

        // Now create and show. We must be on the UI thread.
        mDialog = new ChangePasswordDialog();
        WindowUtils.makeWindowVisible(mDialog, true);
        // Puts the cursor in the old-password field, the first one to fill in.
        mDialog.getTxtOldPassword().requestFocus();
    }
}
