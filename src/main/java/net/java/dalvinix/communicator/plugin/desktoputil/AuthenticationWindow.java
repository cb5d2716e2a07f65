package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jitsi.service.resources.ImageIconFuture;

/**
 * Asks the user for a username and password.
 */
public class AuthenticationWindow
{
    /**
     * Shows the window and waits for the user.
     *
     * @param userName the username to show at first
     * @param password the password to show at first, may be null
     * @param server the server the credentials are for
     * @param isUserNameEditable whether the user may change the username
     * @param icon the icon of the window, may be null
     * @param windowTitle the title of the window
     * @param windowText the text above the fields
     * @return what the user entered
     */
    public static AuthenticationWindowResult getAuthenticationResult(String userName,
                                                                     char[] password,
                                                                     String server,
                                                                     boolean isUserNameEditable,
                                                                     ImageIconFuture icon,
                                                                     String windowTitle,
                                                                     String windowText)
    {
        JTextField userField = new JTextField(userName);
        userField.setEditable(isUserNameEditable);
        JPasswordField passwordField =
            new JPasswordField(password == null ? "" : new String(password));
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel(windowText));
        panel.add(userField);
        panel.add(passwordField);

        int choice = JOptionPane.showConfirmDialog(null, panel, windowTitle,
                                                   JOptionPane.OK_CANCEL_OPTION);
        return new AuthenticationWindowResult(choice != JOptionPane.OK_OPTION);
    }

    /**
     * What the user did with the window.
     */
    public static class AuthenticationWindowResult
    {
        private final boolean mCanceled;

        AuthenticationWindowResult(boolean canceled)
        {
            mCanceled = canceled;
        }

        /**
         * @return true if the user cancelled the window
         */
        public boolean isCanceled()
        {
            return mCanceled;
        }
    }
}
