package net.java.dalvinix.communicator.impl.gui.main.presence.avatar;

/**
 * Lets the user choose the avatar the accounts publish. Its members are added as their callers
 * come into the build.
 */
public interface SelectAvatarService
{
    /**
     * Opens the window in which the user chooses an avatar.
     */
    void openSelectAvatarDialog();
}
