package net.java.dalvinix.communicator.plugin.changepw;

/**
 * Shows the dialog that changes the user's password (asked for by the front
 * end over WISPA).
 */
public interface ChangePasswordService
{
    /**
     * Shows the change password dialog.
     */
    void showChangePassword();
}
