package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * A modal window that asks the user for the username and password of a
 * server. One window is open at most for each server.
 */
public class AuthenticationWindow
    extends SIPCommDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger sLog = Logger.getLogger(AuthenticationWindow.class);

    /**
     * The open window of each server.
     */
    private static final Map<String, AuthenticationWindow> windowMap = new HashMap<>();

    private final JTextField uinValue;

    private final JPasswordField passwdField;

    private final JButton loginButton;

    private boolean mCanceled = true;

    private AuthenticationWindow(String userName,
                                 char[] password,
                                 boolean isUserNameEditable,
                                 ImageIconFuture icon,
                                 String windowTitle,
                                 String windowText)
    {
        super(false);
        setModal(true);
        setTitle(windowTitle);
        ResourceManagementService res = DesktopUtilActivator.getResources();

        uinValue = new JTextField(userName, 20);
        uinValue.setEditable(isUserNameEditable);
        passwdField = new JPasswordField(password == null ? "" : new String(password), 20);

        JTextArea text = new JTextArea(windowText);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setColumns(25);

        TransparentPanel fieldsPanel = new TransparentPanel(new GridLayout(0, 1));
        fieldsPanel.add(new JLabel(res.getI18NString("service.gui.IDENTIFIER")));
        fieldsPanel.add(uinValue);
        fieldsPanel.add(new JLabel(res.getI18NString("service.gui.PASSWORD")));
        fieldsPanel.add(passwdField);

        loginButton = new SIPCommBasicTextButton(res.getI18NString("service.gui.OK"));
        loginButton.addActionListener(e -> {
            mCanceled = false;
            dispose();
        });
        JButton cancelButton
            = new SIPCommBasicTextButton(res.getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(e -> dispose());
        TransparentPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.add(loginButton);
        buttonsPanel.add(cancelButton);

        TransparentPanel mainPanel
            = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(10),
                                                    ScaleUtils.scaleInt(10)));
        mainPanel.setBorder(ScaleUtils.createEmptyBorder(10, 10, 10, 10));
        if (icon != null)
        {
            JLabel iconLabel = new JLabel();
            icon.addToLabel(iconLabel);
            mainPanel.add(iconLabel, BorderLayout.WEST);
        }
        mainPanel.add(text, BorderLayout.NORTH);
        mainPanel.add(fieldsPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        getRootPane().setDefaultButton(loginButton);
    }

    /**
     * Asks the user for the username and password of the server, and waits
     * for the answer.
     *
     * @param userName the username the window starts with
     * @param password the password the window starts with, or null
     * @param server the server the login is for
     * @param isUserNameEditable whether the user may change the username
     * @param icon the icon of the window, or null
     * @param windowTitle the title of the window
     * @param windowText the text above the fields
     * @return what the user did
     */
    public static AuthenticationWindowResult getAuthenticationResult(String userName,
                                                                     char[] password,
                                                                     String server,
                                                                     boolean isUserNameEditable,
                                                                     ImageIconFuture icon,
                                                                     String windowTitle,
                                                                     String windowText)
    {
        final AuthenticationWindow[] window = new AuthenticationWindow[1];
        Runnable show = () -> {
            synchronized (windowMap)
            {
                AuthenticationWindow open = windowMap.get(server);
                if (open != null)
                {
                    open.toFront();
                    return;
                }
                window[0] = new AuthenticationWindow(userName, password, isUserNameEditable,
                                                     icon, windowTitle, windowText);
                windowMap.put(server, window[0]);
            }
            window[0].pack();
            window[0].setLocationRelativeTo(null);
            window[0].setVisible(true);
            synchronized (windowMap)
            {
                windowMap.remove(server, window[0]);
            }
        };

        try
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                show.run();
            }
            else
            {
                SwingUtilities.invokeAndWait(show);
            }
        }
        catch (InterruptedException | InvocationTargetException e)
        {
            sLog.error("Failed to show the authentication window", e);
        }

        if (window[0] == null || window[0].mCanceled)
        {
            return new AuthenticationWindowResult(true);
        }
        return new AuthenticationWindowResult(false, window[0].uinValue.getText(),
                                              window[0].passwdField.getPassword());
    }

    /**
     * What the user did in the window.
     */
    public static class AuthenticationWindowResult
    {
        private final boolean mCanceled;

        private final String mUserName;

        private final char[] mPassword;

        AuthenticationWindowResult(boolean canceled)
        {
            this(canceled, null, null);
        }

        AuthenticationWindowResult(boolean canceled, String userName, char[] password)
        {
            mCanceled = canceled;
            mUserName = userName;
            mPassword = password;
        }

        /**
         * @return the username the user entered, or null if cancelled
         */
        public String getUserName()
        {
            return mUserName;
        }

        /**
         * @return the password the user entered, or null if cancelled
         */
        public char[] getPassword()
        {
            return mPassword;
        }

        /**
         * @return true if the user cancelled or closed the window
         */
        public boolean isCanceled()
        {
            return mCanceled;
        }
    }
}
