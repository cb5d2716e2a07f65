/*
 * Dialog that lets the user change their account password. Three masked fields feed a validator
 * that enables the change button, and pressing it hands the work to a background thread. That
 * thread asks whether PIN and password are synchronised, runs local checks against the class of
 * service and the stored password, then posts a JSON change request through the CommPortal
 * service. On success the new password is written to the local credentials store and a success
 * dialog is shown, while each failure path shown here shows a modal error and re-enables the
 * inputs. In forced mode the dialog cannot be closed, and its second button shuts the application
 * down.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.java.dalvinix.communicator.plugin.desktoputil.ComponentUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SuccessDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

public class ChangePasswordDialog extends SIPCommDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(ChangePasswordDialog.class);

    /**
     * Gap used between all components and around the edges, plus the fixed width of each password
     * field, both scaled for display density; the absolute layout in initUI is built from these
     * two values.
     */
    private static final int SCALED_PADDING = ScaleUtils.scaleInt(10);
    private static final int SCALED_PASSWORD_WIDTH = ScaleUtils.scaleInt(244);

    /**
     * When true the dialog is modal, stays on top, ignores the window close button and offers quit
     * instead of cancel; it must be set before initUI, which reads it.
     */
    private boolean mForceChange;

    /**
     * Left at package visibility because ChangePasswordMenuItem moves focus to it after showing
     * the dialog.
     */
    JPasswordField txtOldPassword;
    private JPasswordField txtNewPassword;
    private JPasswordField txtVerify;

    private JButton okButton;

    /**
     * Filled in asynchronously by the callback registered in the constructor and null until that
     * arrives; performLocalChecks refuses to go on while it is null.
     */
    private CPCos cos = null;
    private ResourceManagementService resourceService;

    /**
     * Key under which the current password is kept in the user credentials store;
     * performLocalChecks reads it to verify the old password, and changePasswordLocally overwrites
     * it after a successful remote change.
     */
    private static final String CONFIG_PASSWORD =
        "net.java.dalvinix.communicator.plugin.provisioning.auth";

    /**
     * Resource keys resolved through resourceService for labels, titles and error texts;
     * MIN_LENGTH and MAX_LENGTH are formatted with the length limit as their single parameter.
     */
    private static final String OLD_PASSWORD =
        "plugin.changepassword.OLD_PASSWORD";
    private static final String NEW_PASSWORD =
        "plugin.changepassword.NEW_PASSWORD";
    private static final String VERIFY_PASSWORD =
        "plugin.changepassword.VERIFY_PASSWORD";
    private static final String CHANGE_PASSWORD =
        "plugin.changepassword.CHANGE_PASSWORD_BUTTON";

    private static final String MUST_CHANGE_TEXT =
        "plugin.changepassword.HARD_WARNING_TEXT";
    private static final String CANCEL = "plugin.changepassword.CANCEL_BUTTON";
    private static final String QUIT = "plugin.changepassword.HARD_WARNING_QUIT";
    private static final String NORMAL_TITLE =
        "plugin.changepassword.DIALOG_TITLE";
    private static final String MUST_CHANGE_TITLE =
        "plugin.changepassword.HARD_WARNING_TITLE";
    private static final String ERROR_TITLE =
        "plugin.changepassword.ERROR_TITLE";
    private static final String OLD_PASSWORD_INCORRECT =
        "plugin.changepassword.INCONSISTENTOLD";
    private static final String NON_MATCHING_PASSWORDS =
            "plugin.changepassword.NOMATCH";
    private static final String GENERIC_FAILURE =
            "plugin.changepassword.GENERAL";
    private static final String NETWORK_ERROR =
            "impl.protocol.commportal.NETWORK_ERROR_TEXT";
    private static final String LOCAL_PASSWORD_CHANGE_FAILED =
            "plugin.changepassword.LOCAL_PASSWORD_CHANGE_FAILED";
    private static final String SUCCESS =
        "plugin.changepassword.SUCCESS";
    private static final String SUCCESS_TITLE =
        "plugin.changepassword.SUCCESS_TITLE";
    private static final String MIN_LENGTH =
        "plugin.changepassword.MINLENGTH";
    private static final String MAX_LENGTH =
        "plugin.changepassword.MAXLENGTH";


    /**
     * Base for the remote change request, acting as both the data sender and the network error
     * callback; each instance supplies onDataSent. syncPinPassword decides whether the JSON names
     * the PIN or the Password fields.
     */
    private abstract class ChangePasswordRequest
            implements
                CPDataSenderCallback,
                CPOnNetworkErrorCallback
    {
        private boolean syncPinPassword;
        protected ChangePasswordDialog dialog;

        ChangePasswordRequest(boolean syncPinPassword,
                              ChangePasswordDialog dialog)
        {
            this.syncPinPassword = syncPinPassword;
            this.dialog = dialog;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            // Inputs are re-enabled before the error shows so the user can retry; FailureHandler
            // picks the message from the error and the class of service.
            this.dialog.setEnabled(true);
            showBlockingErrorPopup(FailureHandler.getBadRequestErrorString(
                    error, cos));
        }

        @Override
        public String getSIName()
        {
            return "Meta_Subscriber_MetaSphere_MessageSecurity";
        }

        @Override
        public boolean isPrivate()
        {
            return true;
        }

        @Override
        public DataFormat getDataFormat()
        {
            return CPDataCallback.DataFormat.DATA;
        }

        /**
         * Makes a password fit inside a JSON string literal by doubling each backslash and then
         * escaping each double quote, so a"b\ becomes a\"b\\. Backslashes must go first, or the
         * backslash added before a quote would itself be doubled.
         */
        private String escapeString(String string)
        {
            String newString = string;
            newString = newString.replaceAll("\\\\", "\\\\\\\\");
            newString = newString.replaceAll("\\\"", "\\\\\"");
            return newString;
        }

        @Override
        public String getData(String siName)
        {
            // Example: with syncPinPassword false, old abc and new xyz, the body is
            // {"OldPassword":{"_":"abc"},"Password":{"_":"xyz"}}; with it true the keys become
            // OldPIN and PIN.
            String pinOrPassword = this.syncPinPassword ? "PIN" : "Password";
            String requestString =
                String.format(
                    "{\"Old%s\":{\"_\":\"%s\"},\"%s\":{\"_\":\"%s\"}}",
                    pinOrPassword,
                    this.escapeString(new String(ChangePasswordDialog.this.txtOldPassword.getPassword())),
                    pinOrPassword,
                    this.escapeString(new String(ChangePasswordDialog.this.txtNewPassword.getPassword())));
            return requestString;
        }

        @Override
        public void onNetworkError(CPNetworkError error)
        {
            // The server could not be reached, so the inputs are restored and the network error
            // text is shown.
            this.dialog.setEnabled(true);
            showBlockingErrorPopupForKey(NETWORK_ERROR);
        }
    }


    /**
     * Listens to all three password documents and recomputes the change button state after every
     * edit.
     */
    private class InputValidator implements DocumentListener
    {
        void checkInput()
        {
            // Enabled only when all three fields are non-empty and the new password differs from
            // the old one; whether the verify field matches is left to performLocalChecks.
            boolean allFieldsPopulated =
                ChangePasswordDialog.this.txtNewPassword.getPassword().length != 0 &&
                ChangePasswordDialog.this.txtOldPassword.getPassword().length != 0 &&
                ChangePasswordDialog.this.txtVerify.getPassword().length != 0 &&
                !(new String(ChangePasswordDialog.this.txtOldPassword.getPassword())
                    .equals(new String(ChangePasswordDialog.this.txtNewPassword.getPassword())));
            ChangePasswordDialog.this.okButton.setEnabled(allFieldsPopulated);
        }
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            this.checkInput();
        }
        @Override
        public void removeUpdate(DocumentEvent e)
        {
            this.checkInput();
        }
        @Override
        public void changedUpdate(DocumentEvent e)
        {
            this.checkInput();
        }
    }


    public ChangePasswordDialog()
    {
        this(false);
    }

    public ChangePasswordDialog(boolean forceChange)
    {
        super(false);
        // The class of service arrives asynchronously; the callback stores it and unregisters
        // itself so it receives no later updates.
        CPCosGetterCallback cosCallback = new CPCosGetterCallback() {
            @Override
            public void onCosReceived(CPCos classOfService)
            {
                cos = classOfService;
                ChangePasswordActivator
                        .getClassOfServiceService()
                        .unregisterCallback(this);
            }};

        ChangePasswordActivator
            .getClassOfServiceService()
            .getClassOfService(cosCallback);
        // Resources and the force flag must be set before initUI, which reads both.
        resourceService = ChangePasswordActivator.getResources();
        mForceChange = forceChange;
        initUI();
    }

    private void initUI()
    {
        JPanel contentPanel = new TransparentPanel();

        this.setResizable(false);
        String titleKey =
            mForceChange ? MUST_CHANGE_TITLE : NORMAL_TITLE;

        this.setTitle(resourceService.getI18NString(titleKey));
        this.getContentPane().add(contentPanel, BorderLayout.CENTER);

        // Absolute positioning: the warning, labels and fields all get explicit bounds below, so
        // the preferred size is set by hand afterwards as label width + field width + three gaps
        // wide, and warning space + rows + one gap high (3 * (16 + 10) + 10 = 88 with row height
        // 16, gap 10 and no warning).
        contentPanel.setLayout(null);
        InputValidator validator = new InputValidator();

        if (mForceChange)
        {
            sLog.info("User must change their password");

            this.setModal(true);
            this.setAlwaysOnTop(true);
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            this.addWindowListener(new WindowAdapter() {
                // Catch a window close (as opposed to pressing the cancel button)
                // so that we add a debug line
                @Override
                public void windowClosing(WindowEvent e)
                {
                    sLog.debug("Ignore close on force password change window");
                }
            });
        }
        else
        {
            sLog.debug("Show normal password change dialog");
        }

        // The widest label sets the label column width, and its height is reused as the height of
        // every row.
        Dimension maxHintSize = null;
        JLabel hints[] =
            new JLabel[]
            {
                new JLabel(resourceService.getI18NString(OLD_PASSWORD)),
                new JLabel(resourceService.getI18NString(NEW_PASSWORD)),
                new JLabel(resourceService.getI18NString(VERIFY_PASSWORD)),
            };
        for (JLabel hint : hints)
        {
            ScaleUtils.scaleFontAsDefault(hint);
            Dimension stringSize =
                ComponentUtils.getStringSize(hint, hint.getText());
            if (maxHintSize == null || stringSize.width > maxHintSize.width)
                maxHintSize = stringSize;
        }

        // Vertical space taken by the forced-change warning plus one gap; stays 0 in normal mode
        // so the rows start just below the top gap.
        int scaledWarningHeightWithPad = 0;
        if (mForceChange)
        {
            String text =
                resourceService.getI18NString(MUST_CHANGE_TEXT);
            JTextArea warning = new JTextArea(text);
            warning.setEditable(false);
            warning.setOpaque(false);
            warning.setLineWrap(true);
            warning.setWrapStyleWord(true);
            // The warning spans the label column, one gap and the field column.
            int scaledContentWidth =
                maxHintSize.width + SCALED_PADDING + SCALED_PASSWORD_WIDTH;
            warning.setMaximumSize(new Dimension(scaledContentWidth, ScaleUtils.scaleInt(1000)));

            int scaledWarningHeight =
                ScaleUtils.scaleInt(
                    ComponentUtils
                        .getStringSize(warning, warning.getText()).height);
            warning.setBounds(SCALED_PADDING,
                     SCALED_PADDING,
                     scaledContentWidth,
                     scaledWarningHeight);
            scaledWarningHeightWithPad = warning.getHeight() + SCALED_PADDING;
            contentPanel.add(warning);
        }

        for (int i = 0; i < hints.length; i++)
        {
            JLabel hint = hints[i];
            // Top of row i is warning space + gap + i * (row height + gap); with gap 10, row
            // height 16 and no warning the rows start at 10, 36 and 62.
            int y =
                scaledWarningHeightWithPad +
                    SCALED_PADDING + i * (maxHintSize.height + SCALED_PADDING);
            hint.setBounds(SCALED_PADDING, y,  maxHintSize.width, maxHintSize.height);
            hint.setHorizontalAlignment(JLabel.RIGHT);
            contentPanel.add(hint);
        }

        // Set up password inputs
        txtOldPassword = new JPasswordField();
        txtNewPassword = new JPasswordField();
        txtVerify = new JPasswordField();
        JPasswordField passwords[] =
            new JPasswordField[] {txtOldPassword, txtNewPassword, txtVerify };

        for (int i = 0; i < passwords.length; i++)
        {
            JPasswordField password = passwords[i];
            // Pairs each field with the label at the same index, so hints and passwords must stay
            // in the same order.
            hints[i].setLabelFor(password);
            ScaleUtils.scaleFontAsDefault(password);
            // Fields start one gap right of the label column and share each row's y.
            password.setBounds(maxHintSize.width + 2 * SCALED_PADDING,
                               scaledWarningHeightWithPad + SCALED_PADDING + i * (maxHintSize.height + SCALED_PADDING),
                               SCALED_PASSWORD_WIDTH,
                               maxHintSize.height);
            password.getDocument().addDocumentListener(validator);
            contentPanel.add(password);
        }

        // Wrap up size
        contentPanel.setPreferredSize(new Dimension(maxHintSize.width + SCALED_PASSWORD_WIDTH + 3 * SCALED_PADDING,
                scaledWarningHeightWithPad + hints.length * (maxHintSize.height + SCALED_PADDING) + SCALED_PADDING));

        // Set up OK/Cancel button
        JPanel buttonPane = new TransparentPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // On macOS the order is reversed, so the change button, added first, ends up at the far
        // right.
        if (OSUtils.IS_MAC)
        {
            buttonPane.setComponentOrientation(
                    ComponentOrientation.RIGHT_TO_LEFT);
        }

        this.getContentPane().add(buttonPane, BorderLayout.SOUTH);

        this.okButton =
            new SIPCommBasicTextButton(resourceService.getI18NString(CHANGE_PASSWORD));

        // Starts disabled until InputValidator sees qualifying input; as the default button it is
        // also triggered by Enter.
        okButton.setEnabled(false);
        okButton.addActionListener(e -> {
            sLog.user("Change password confirmed");
            handlePasswordChangeRequest();
        });
        buttonPane.add(okButton);
        this.getRootPane().setDefaultButton(okButton);
        JButton cancelButton;
        if (mForceChange)
        {
            cancelButton = new SIPCommBasicTextButton(resourceService.getI18NString(QUIT));
            // Forced mode gives no way back into the app without a new password: quitting disposes
            // the dialog and starts application shutdown.
            cancelButton.addActionListener(e -> {
                sLog.user("App quit rather than change password");
                this.dispose();
                ChangePasswordActivator.getShutdownService().beginShutdown();
            });
        }
        else
        {
            cancelButton = new SIPCommBasicTextButton(resourceService.getI18NString(CANCEL));
            cancelButton.addActionListener(e -> {
                sLog.user("Change password cancelled");
                this.dispose();
            });
        }
        buttonPane.add(cancelButton);
    }

    private void showBlockingErrorPopupForKey(String messageKey)
    {
        this.showBlockingErrorPopup(
                resourceService.getI18NString(messageKey));
    }

    private void showBlockingErrorPopup(String message)
    {
        // Calls from the worker thread or from network callbacks are re-posted to the event
        // dispatch thread; the dialog is application-modal and always on top so it shows above
        // this dialog even in forced mode.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> showBlockingErrorPopup(message));
            return;
        }

        sLog.warn("Problem changing password. Displaying message to user: " +
                message);

        ErrorDialog errorDialog = new ErrorDialog(null,
                resourceService.getI18NString(ERROR_TITLE),
                message);
        errorDialog.setAlwaysOnTop(true);
        errorDialog.setModalityType(ModalityType.APPLICATION_MODAL);
        errorDialog.showDialog();
    }

    /**
     * Runs on the worker thread before any request is sent. It returns false and shows one error
     * for the first failing check, in this order: no class of service yet, old password differs
     * from the stored one, verify mismatch, too short, too long, a character outside printable
     * ASCII, and for synced accounts anything but digits.
     */
    private boolean performLocalChecks(String oldPassword, String newPassword, boolean syncPINAndPassword)
    {
        boolean localChecksPassed = true;
        CredentialsStorageService credService =
            ChangePasswordActivator.getCredentialsService();
        String oldLocalPassword =
                credService.user().loadPassword(CONFIG_PASSWORD);

        char[] newPasswordCharacterArray = newPassword.toCharArray();
        boolean invalidChars = false;
        for (char ch: newPasswordCharacterArray) {
            // Accepts only codes 32 to 126, so a tab (9) or an accented letter (above 126) sets
            // the flag; the flag is reported only if all earlier checks pass.
            if (ch < ' ' || ch >= 127) {
                sLog.info("password contains a character with ASCII code outside of the range 32-126");
                invalidChars = true;
                break;
            }
        }

        int minPasswordLength, maxPasswordLength;
        CPCos classOfService = cos;
        if (classOfService == null)
        {
            showBlockingErrorPopupForKey(GENERIC_FAILURE);
            return false;
        }
        // Synced accounts take their length limits from the PIN settings rather than the password
        // settings.
        if (syncPINAndPassword) {
            minPasswordLength = classOfService.getMinPinLength();
            maxPasswordLength = classOfService.getMaxPinLength();
        } else {
            minPasswordLength = classOfService.getMinPasswordLength();
            maxPasswordLength = classOfService.getMaxPasswordLength();
        }

        // Check if the old password matches the local value
        if (!oldPassword.equals(oldLocalPassword))
        {
            showBlockingErrorPopupForKey(OLD_PASSWORD_INCORRECT);
            localChecksPassed = false;
        }
        // Check if the new passwords match
        else if (!newPassword.equals(new String(this.txtVerify.getPassword())))
        {
            showBlockingErrorPopupForKey(NON_MATCHING_PASSWORDS);
            localChecksPassed = false;
        }
        else if (newPassword.length() < minPasswordLength)
        {
            // With a minimum of 6, a new password abc (length 3) fails here and the message
            // carries the limit 6.
            showBlockingErrorPopup(
                    resourceService.getI18NString(
                        MIN_LENGTH,
                         new String [] {String.valueOf(minPasswordLength)}));
            localChecksPassed = false;
        }
        else if (newPassword.length() > maxPasswordLength)
        {
            showBlockingErrorPopup(
                    resourceService.getI18NString(
                        MAX_LENGTH,
                         new String [] {String.valueOf(maxPasswordLength)}));
            localChecksPassed = false;
        }
        else if (invalidChars)
        {
            showBlockingErrorPopupForKey("plugin.changepassword.NONALPHA");
            localChecksPassed = false;
        }
        else if (syncPINAndPassword && !newPassword.matches("\\d+"))
        {
            // Synced values must be digits only, so 1234 passes and 12a4 fails.
            showBlockingErrorPopupForKey("plugin.changepassword.NONNUMERIC");
            localChecksPassed = false;
        }

        return localChecksPassed;
    }

    /**
     * Locks the three fields and the change button and shows a wait cursor while a request is in
     * flight; calls from other threads are re-posted to the event dispatch thread.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> setEnabled(enabled));
        }
        else
        {
            int cursorType = enabled ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR ;
            setCursor(new Cursor(cursorType));
            txtOldPassword.setEnabled(enabled);
            txtNewPassword.setEnabled(enabled);
            txtVerify.setEnabled(enabled);
            okButton.setEnabled(enabled);
        }
    }

    /**
     * Disables the inputs, then moves the rest onto a new thread because fetching the sync setting
     * and posting the request go over the network. Each path ends by re-enabling: after a failed
     * local check, after an exception, or from the request callbacks.
     */
    private void handlePasswordChangeRequest()
    {
        setEnabled(false);

        Thread changePasswordThread = new Thread(
                "ChangePasswordDialog.handlePasswordChangeRequest")
        {
            @Override public void run()
            {
                try
                {
                    boolean syncPinPassword =
                        new SyncPinPasswordRetriever().requestSyncPinPassword();
                    sLog.debug("syncPinPassword=" + syncPinPassword);
                    if (ChangePasswordDialog.this.performLocalChecks(
                            new String(ChangePasswordDialog.this.txtOldPassword.getPassword()),
                            new String(ChangePasswordDialog.this.txtNewPassword.getPassword()),
                            syncPinPassword))
                    {
                        CommPortalService commp =
                            ChangePasswordActivator.getCommPortalService();

                        // On success the dialog is re-enabled and the new password stored locally;
                        // errors go to the inherited onDataError and onNetworkError.
                        ChangePasswordRequest request =
                                new ChangePasswordRequest(syncPinPassword, ChangePasswordDialog.this)
                        {
                            @Override
                            public boolean onDataSent(String result)
                            {
                                setEnabled(true);
                                changePasswordLocally();
                                return true;
                            }
                        };

                        // The same request object serves as both the data callback and the network
                        // error callback.
                        commp.postServiceIndication(request, request, true);
                    }
                    else
                    {
                        ChangePasswordDialog.this.setEnabled(true);
                    }
                }
                catch (SyncPinPasswordRetriever.RetrievalFailureException e)
                {
                    // Without knowing whether PIN and password are synced the change cannot be
                    // built, so it is abandoned with a generic message.
                    sLog.error("Failed to get SyncPinPassword setting from CommPortal", e);
                    ChangePasswordDialog.this.showBlockingErrorPopupForKey(
                        GENERIC_FAILURE);
                    ChangePasswordDialog.this.setEnabled(true);
                }
                catch (IOException e)
                {
                    sLog.warn("IO exception getting setting from CP", e);
                    ChangePasswordDialog.this.showBlockingErrorPopupForKey(
                        NETWORK_ERROR);
                    ChangePasswordDialog.this.setEnabled(true);
                }
            }
        };
        changePasswordThread.start();
    }

    /**
     * Must run on the event dispatch thread; saves the new password under CONFIG_PASSWORD so the
     * next change is checked against it.
     */
    private void changePasswordLocally()
    {

        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::changePasswordLocally);
        }
        else
        {
            CredentialsStorageService credService =
                ChangePasswordActivator.getCredentialsService();
            if (credService.user().storePassword(CONFIG_PASSWORD,
                    new String(this.txtNewPassword.getPassword())))
            {
                // This dialog gives up always-on-top so the success dialog appears above it, and
                // it is disposed once showDialog returns.
                this.setAlwaysOnTop(false);
                SuccessDialog successDialog = new SuccessDialog(null,
                        resourceService.getI18NString(
                                SUCCESS_TITLE),
                        resourceService.getI18NString(
                                SUCCESS));
                successDialog.setAlwaysOnTop(true);
                successDialog.setModalityType(ModalityType.APPLICATION_MODAL);
                successDialog.showDialog();
                this.dispose();
            }
            else
            {
                // The server already holds the new password at this point, so the user is told
                // only the local copy failed.
                sLog.error("Managed to change password remotely, but not locally");

                this.showBlockingErrorPopupForKey(
                        LOCAL_PASSWORD_CHANGE_FAILED);
            }
            // Reloads the class of service whether or not the local store succeeded.
            ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();
        }
    }
}
