/*
 * Runs the password-change dialog: three password fields, a change button that stays disabled
 * until the input looks usable, and a cancel or quit button. Pressing change disables the fields
 * and starts a background thread that reads the sync PIN/password setting and checks the new value
 * against the class-of-service length limits. If those checks pass, it posts a JSON service
 * indication to CommPortal with the old and new values. On success the new password is stored in
 * credentials storage, the master password is rotated and a success dialog is shown. Failure paths
 * show an error popup, re-enable the fields and log an analytics event. In forced mode the dialog
 * is modal and always on top, and quitting shuts the application down.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import com.metaswitch.maxanalytics.event.AccountPasswordFailureReasons;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.Setting;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.java.dalvinix.communicator.plugin.desktoputil.ComponentUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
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
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * Dialog for changing the user's password
 * 
 */
public class ChangePasswordDialog extends SIPCommDialog
{
    private static final long serialVersionUID = 1L;
    // Initialise a logger
    private static final Logger sLog = Logger.getLogger(ChangePasswordDialog.class);

    /**
     * Scaled padding, used between and around every widget in the hand-positioned layout.
     */
    private static final int SCALED_PADDING = ScaleUtils.scaleInt(10);
    /**
     * Scaled width of each password field; the warning text and panel widths are derived from it.
     */
    private static final int SCALED_PASSWORD_WIDTH = ScaleUtils.scaleInt(244);

    /**
     * Chooses the hard-warning variant: modal and always on top, with a warning text and a Quit
     * button instead of Cancel.
     */
    private boolean mForceChange;

    private JPasswordField txtOldPassword;
	/**
	 * Gives the menu item access to the old-password field so it can request focus after showing
	 * the dialog.
	 */
	public JPasswordField getTxtOldPassword()
	{
		return txtOldPassword;
	}

	private JPasswordField txtNewPassword;
	private JPasswordField txtVerify;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Stays null until the class-of-service callback fires; performLocalChecks and FailureHandler
     * both read it.
     */
    private CPCos cos = null;

    private ResourceManagementService resourceService;

    /**
     * Key under which the new password is stored in credentials storage once CommPortal accepts
     * the change.
     */
    private final static String CONFIG_PASSWORD =
    	"net.java.dalvinix.communicator.plugin.provisioning.auth";

    /**
     * Resource keys looked up through resourceService for the labels, titles, buttons and
     * messages.
     */
    private final static String OLD_PASSWORD = "plugin.changepassword.OLD_PASSWORD";
    private final static String NEW_PASSWORD = "plugin.changepassword.NEW_PASSWORD";
    private final static String VERIFY_PASSWORD = "plugin.changepassword.VERIFY_PASSWORD";
    private final static String CHANGE_PASSWORD = "plugin.changepassword.CHANGE_PASSWORD_BUTTON";
    private final static String MUST_CHANGE_TEXT = "plugin.changepassword.HARD_WARNING_TEXT";
    private final static String CANCEL = "plugin.changepassword.CANCEL_BUTTON";
    private final static String QUIT = "plugin.changepassword.HARD_WARNING_QUIT";
    private final static String NORMAL_TITLE = "plugin.changepassword.DIALOG_TITLE";
    private final static String MUST_CHANGE_TITLE = "plugin.changepassword.HARD_WARNING_TITLE";
    private final static String ERROR_TITLE = "plugin.changepassword.ERROR_TITLE";
    private final static String NON_MATCHING_PASSWORDS = "plugin.changepassword.NOMATCH";
    private final static String GENERIC_FAILURE = "plugin.changepassword.GENERAL";
    private final static String NETWORK_ERROR = "impl.protocol.commportal.NETWORK_ERROR_TEXT";
    private final static String LOCAL_PASSWORD_CHANGE_FAILED = "plugin.changepassword.LOCAL_PASSWORD_CHANGE_FAILED";
    private final static String SUCCESS = "plugin.changepassword.SUCCESS";
    private final static String SUCCESS_TITLE = "plugin.changepassword.SUCCESS_TITLE";
    private final static String MIN_LENGTH = "plugin.changepassword.MINLENGTH";
    private final static String MAX_LENGTH = "plugin.changepassword.MAXLENGTH";

    /**
     * Opens the ordinary, non-forced variant.
     */
    public ChangePasswordDialog()
    {
        this(false);
    }

    public ChangePasswordDialog(boolean forceChange)
    {
        super(false);

        // Stores the class of service and unregisters itself, so only the first delivery is kept.
        CPCosGetterCallback cosCallback = new CPCosGetterCallback() {
    			@Override
    			public void onCosReceived(CPCos classOfService)
    			{
    				cos = classOfService; 
    				ChangePasswordActivator.getClassOfServiceService().unregisterCallback(this);
    			}                
        };
        // The result may arrive after initUI has finished, so the user can press change before cos
        // is set.
        ChangePasswordActivator.getClassOfServiceService().getClassOfService(cosCallback);

        resourceService = ChangePasswordActivator.getResources();
        this.mForceChange = forceChange;
        // Must come after resourceService and mForceChange are set, because initUI reads both.
        this.initUI();
    }

    private void initUI()
    {
        JPanel contentPanel = new TransparentPanel();

        this.setResizable(false);

        String titleKey = this.mForceChange ? ChangePasswordDialog.MUST_CHANGE_TITLE : ChangePasswordDialog.NORMAL_TITLE;
        this.setTitle(resourceService.getI18NString(titleKey));
        this.getContentPane().add(contentPanel, BorderLayout.CENTER);
        // With no layout manager, each child is placed with setBounds, and the panel's preferred
        // size is set by hand from the same metrics: label width + 244 + 3 paddings wide, and
        // warning height + 3 rows of (label height + padding) + padding tall.
        contentPanel.setLayout(null);

        InputValidator validator = new InputValidator();

        if (this.mForceChange)
        {
            sLog.info("User must change their password");
            this.setModal(true);
            this.setAlwaysOnTop(true);
            // Closing from the window frame does nothing; the user can leave only by changing the
            // password or pressing Quit.
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            // Still need window close listener
            addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e)
                {
                    sLog.debug("Ignore close on force password change window");
                }
            });
        }
        else
        {
            sLog.debug("Show normal password change dialog");
        }

        // First compute dimensions of static string data, as
        // we need them to organise the widgets neatly into
        // predicatable places
        Dimension maxHintSize = null; // The maximum width and height of the labels in the group

        String[] hintKeys = { OLD_PASSWORD, NEW_PASSWORD, VERIFY_PASSWORD };
        JLabel[] hints = new JLabel[hintKeys.length];

        // Keeps the size of the widest label; its height also becomes the row height for every
        // label and field.
        for (int i = 0; i < hintKeys.length; ++i)
        {
            JLabel hint = new JLabel(resourceService.getI18NString(hintKeys[i]));
            hints[i] = hint;
            ScaleUtils.scaleFontAsDefault(hint);
            Dimension stringSize = ComponentUtils.getStringSize(hint, hint.getText());

            // Ties keep the first label, so with widths 90, 110 and 110 the second label's size is
            // used.
            if (maxHintSize == null || stringSize.width > maxHintSize.width)
            {
                maxHintSize = stringSize;
            }
        }

        // OK, now we can organise the dialog a bit. If we're forcing a
        // password change, we lay out a static warning, and then below that
        // the text fields, plus labels for them. Then we put the
        // "ChangePassword" and "Cancel" buttons at the bottom
        int scaledWarningHeightWithPad = 0;
        if (this.mForceChange)
        {
            // We represent the warning text using a word-wrapping (but non-editable) text area,
            // no wider than the password text boxes plus their labels. Its size and bounds
            // are computed by hand.
            String text = resourceService.getI18NString(ChangePasswordDialog.MUST_CHANGE_TEXT);
            // Only created in forced mode; otherwise scaledWarningHeightWithPad stays 0 and the
            // rows start at the top.
            JTextArea warning = new JTextArea(text);
            warning.setEditable(false);
            warning.setOpaque(false);
            warning.setLineWrap(true);
            warning.setWrapStyleWord(true);

            int scaledContentWidth = maxHintSize.width + SCALED_PADDING +
                    SCALED_PASSWORD_WIDTH;
            // Fixing the width first makes the wrapped text area's preferred height match that
            // width; the scaled 1000 is only an upper bound.
            warning.setMaximumSize(new Dimension(scaledContentWidth, ScaleUtils.scaleInt(1000)));
            warning.setSize(new Dimension(scaledContentWidth, ScaleUtils.scaleInt(1000)));
            int scaledWarningHeight = warning.getPreferredSize().height;

            warning.setBounds(SCALED_PADDING, SCALED_PADDING,
                              scaledContentWidth, scaledWarningHeight);
            // Offset that pushes every label and field row below the warning text plus one
            // padding.
            scaledWarningHeightWithPad = warning.getHeight() + SCALED_PADDING;

            contentPanel.add(warning);
        }

        // Layout static text labels for the new three prompts
        for (int i = 0; i < hints.length; i++)
        {
            JLabel hint = hints[i];

            // With no warning, padding 10 and label height 16, the three rows start at y = 10, 36
            // and 62.
            int y = scaledWarningHeightWithPad + SCALED_PADDING +
                    (i * (maxHintSize.height + SCALED_PADDING));

            // Right alignment makes the shorter labels end next to their fields.
            hint.setBounds(SCALED_PADDING, y, maxHintSize.width, maxHintSize.height);
            hint.setHorizontalAlignment(SwingConstants.RIGHT);
            contentPanel.add(hint);
        }

        // And the text fields. This is basically the same for both layouts.
        // Each is labelled for accessibility
        txtOldPassword = new JPasswordField();
        txtNewPassword = new JPasswordField();
        txtVerify = new JPasswordField();

        JPasswordField[] passwords = new JPasswordField[] {
            txtOldPassword, txtNewPassword, txtVerify
        };

        for (int i = 0; i < passwords.length; i++)
        {
        	JPasswordField password;

            // Set up the fields
        	password = passwords[i];
        	// Relies on hints and passwords listing old, new and verify in the same order.
        	hints[i].setLabelFor(password);
        	ScaleUtils.scaleFontAsDefault(password);
        	// x leaves one padding before the labels and one between the labels and the fields; y
        	// uses the same row formula as the labels.
        	password.setBounds(maxHintSize.width + 2 * SCALED_PADDING,
        			scaledWarningHeightWithPad
        			+ SCALED_PADDING
        			+ i * (maxHintSize.height + SCALED_PADDING),
        			SCALED_PASSWORD_WIDTH,
        			maxHintSize.height);
        	// All three fields share one validator, so an edit in any of them re-evaluates the
        	// button state.
        	password.getDocument().addDocumentListener(validator);
        	contentPanel.add(password);
        }

        // Finally, the container size.
        contentPanel.setPreferredSize(new Dimension(
                maxHintSize.width + SCALED_PASSWORD_WIDTH + 3 * SCALED_PADDING,
                scaledWarningHeightWithPad + hints.length * (maxHintSize.height + SCALED_PADDING) + SCALED_PADDING
        ));

        JPanel buttonPane = new TransparentPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        if (OSUtils.IS_MAC)
        {
            // On OS X, we want to sort right to left
            buttonPane.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
        this.okButton =
                new SIPCommBasicTextButton(resourceService
                        .getI18NString(CHANGE_PASSWORD));
        // Enabled later only by InputValidator or by setEnabled(true).
        this.okButton.setEnabled(false);
        this.okButton.addActionListener(e -> {
            sLog.user("Change password confirmed");
            handlePasswordChangeRequest();
        });
        buttonPane.add(this.okButton);
        // Enter triggers the change button, but only while it is enabled.
        this.getRootPane().setDefaultButton(this.okButton);
        if (this.mForceChange)
        {
            this.cancelButton =
                    new SIPCommBasicTextButton(resourceService
                            .getI18NString(QUIT));
            // Disposes first, then logs the cancel analytic, then starts the application shutdown.
            this.cancelButton.addActionListener(e -> {
                sLog.user("App quit rather than change password");
                dispose();
                sendChangePasswordAnalytic(AnalyticsResult.UserCancelled.INSTANCE);
                ChangePasswordActivator.getShutdownService().beginShutdown();
                });
        }
        else
        {
            this.cancelButton =
                     new SIPCommBasicTextButton(resourceService
                            .getI18NString(CANCEL));
            // The escape key also reaches this listener through close().
            this.cancelButton.addActionListener(e -> {
                sLog.user("Change password cancelled");
                // For metrics purposes escape closes the dialog, it's equivalent to clicking cancel.
                sendChangePasswordAnalytic(AnalyticsResult.UserCancelled.INSTANCE);
                dispose();
                });
        }
        buttonPane.add(this.cancelButton);
    }

    /**
     * Resolves the resource key and then shows the message through showBlockingErrorPopup.
     */
    private void showBlockingErrorPopupForKey(String messageKey)
    {
        showBlockingErrorPopup(resourceService.getI18NString(messageKey));
    }

    /**
     * Logs the message at warn level and shows it in an ErrorDialog titled with ERROR_TITLE.
     */
    private void showBlockingErrorPopup(String message)
    {
        sLog.warn("Problem changing password. Displaying message to user: " + message);
        new ErrorDialog(
                resourceService.getI18NString(ERROR_TITLE),
                message
        ).showDialog();
    }

    /**
     * Runs on the background thread and returns false at the first failing check after showing its
     * popup and logging its analytic. The order is: cos missing, verify mismatch, too short, too
     * long, bad characters, then non-numeric in PIN mode. So "ab" typed differently in the verify
     * field reports a mismatch, not a length error.
     */
    private boolean performLocalChecks(String newPassword, boolean syncPINAndPassword)
    {
        boolean localChecksPassed = true;

        // Verify that all of the password's characters have ASCII codes between
        // 32 and 126 inclusive, failing the checks otherwise.
        char[] newPasswordCharacterArray = newPassword.toCharArray();
        boolean invalidChars = false;
        for (char ch : newPasswordCharacterArray) {
            // Allows only printable ASCII: a tab (9) or 'é' (233) sets invalidChars, which is
            // reported only after the length checks pass.
            if (ch < 32 || ch >= 127) {
                sLog.info("password contains a character with ASCII code outside of the range 32-126");
                invalidChars = true;
                break;
            }
        }

        int minPasswordLength, maxPasswordLength;
        // Without the class of service no limits are known, so this returns at once with a generic
        // failure and skips the other checks.
        if (cos == null)
        {
            showBlockingErrorPopupForKey(GENERIC_FAILURE);
            sendChangePasswordAnalytic(AnalyticsResult.FailureUnknown.INSTANCE);
            return false;
        }
        // When the PIN and password are synced, the new value must meet the PIN limits instead of
        // the password limits.
        if (syncPINAndPassword) {
            minPasswordLength = cos.getMinPinLength();
            maxPasswordLength = cos.getMaxPinLength();
        } else {
            minPasswordLength = cos.getMinPasswordLength();
            maxPasswordLength = cos.getMaxPasswordLength();
        }

        // The verify field is read directly here; InputValidator only ensures it is non-empty.
        if (!newPassword.equals(new String(this.txtVerify.getPassword())))
        {
            showBlockingErrorPopupForKey(NON_MATCHING_PASSWORDS);
            localChecksPassed = false;
            sendChangePasswordAnalytic(new AnalyticsResult.Failure(AccountPasswordFailureReasons.PASSWORDS_DO_NOT_MATCH));
        }
        else if (newPassword.length() < minPasswordLength)
        {
            // The minimum is passed as a parameter to the message, for example "6" for a minimum
            // length of 6.
            showBlockingErrorPopup(resourceService.getI18NString(ChangePasswordDialog.MIN_LENGTH, new String[]{String.valueOf(minPasswordLength)}));
            localChecksPassed = false;
            sendChangePasswordAnalytic(new AnalyticsResult.Failure(
                    AccountPasswordFailureReasons.NOT_LONG_ENOUGH));
        }
        else if (newPassword.length() > maxPasswordLength)
        {
            showBlockingErrorPopup(resourceService.getI18NString(ChangePasswordDialog.MAX_LENGTH, new String[]{String.valueOf(maxPasswordLength)}));
            localChecksPassed = false;
            sendChangePasswordAnalytic(new AnalyticsResult.Failure(AccountPasswordFailureReasons.TOO_LONG));
        }
        else if (invalidChars)
        {
            showBlockingErrorPopupForKey("plugin.changepassword.NONALPHA");
            localChecksPassed = false;
            sendChangePasswordAnalytic(new AnalyticsResult.Failure(AccountPasswordFailureReasons.NON_ALPHA));
        }
        else if (syncPINAndPassword && !newPassword.matches("\\d+"))
        {
            // In PIN mode every character must be a digit, so "12a4" fails here even when its
            // length is within limits.
            showBlockingErrorPopupForKey("plugin.changepassword.NONNUMERIC");
            localChecksPassed = false;
            sendChangePasswordAnalytic(new AnalyticsResult.Failure(AccountPasswordFailureReasons.NON_NUMERIC));
        }

        return localChecksPassed;
    }

    private class InputValidator implements DocumentListener {
    	
		/**
		 * Ensures three fields are non-empty and the new password differs
		 * from the old one
		 */
		void checkInput()
		{
		    // Enables change only if all three fields are non-empty and the new value differs from
		    // the old; a verify mismatch is caught later by performLocalChecks.
		    boolean allFieldsPopulated =
		            txtNewPassword.getPassword().length != 0
		            && txtOldPassword.getPassword().length != 0
		            && txtVerify.getPassword().length != 0
		            && !(new String(txtOldPassword.getPassword())).equals(new String(txtNewPassword.getPassword()));

		    // setEnabled(true) also sets this button directly, without re-running this check.
		    okButton.setEnabled(allFieldsPopulated);
		}

    	/**
    	 * Every kind of document change goes through the same check.
    	 */
    	@Override
    	public void insertUpdate(DocumentEvent e)
    	{
            checkInput();
    	}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
            checkInput();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
            checkInput();
		}    	
    }

	@Override
	public void setEnabled(boolean enabled)
	{
        // Re-posts itself to the event dispatch thread when called from the request thread or from
        // CommPortal callbacks.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> this.setEnabled(enabled));
            return;
        }

        // Shows a wait cursor while disabled; the cancel or quit button is left untouched, so it
        // stays usable during a request.
        int cursorType = enabled ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR;
        this.setCursor(new Cursor(cursorType));

        this.txtOldPassword.setEnabled(enabled);
        this.txtNewPassword.setEnabled(enabled);
        this.txtVerify.setEnabled(enabled);

        this.okButton.setEnabled(enabled);
	}

    private void handlePasswordChangeRequest() {
        // Disabling before the thread starts keeps a second press of the change button from
        // starting another request.
        setEnabled(false);
        new Thread("ChangePasswordDialog.handlePasswordChangeRequest") {
            @Override
            public void run() {
                try {
                    // it's essential this is called from a non-UI thread because
                    // it blocks
                    boolean syncPinPassword = new SyncPinPasswordRetriever().requestSyncPinPassword();
                    sLog.debug("syncPinPassword=" + syncPinPassword);

                    // run local checks to see if new password is valid
                    if (performLocalChecks(
                                new String(txtNewPassword.getPassword()),
                                syncPinPassword)) {
                        // Reached only when the local checks pass; the request's callbacks then
                        // handle re-enabling and analytics.
                        CommPortalService commp =
                            ChangePasswordActivator.getCommPortalService();
                        // The anonymous subclass adds the success handler, and the request also
                        // serves as its own network-error callback.
                        ChangePasswordRequest request = new ChangePasswordRequest(syncPinPassword, ChangePasswordDialog.this) {
                            @Override
                            public boolean onDataSent(String response) {
                                // Re-enables the fields, stores the password locally, then logs
                                // success.
                                setEnabled(true);
                                changePasswordLocally();
                                sendChangePasswordAnalytic(AnalyticsResult.Success.INSTANCE);
                                return true;
                            }
                        };
                        // The same object is passed twice because it is both the data sender and
                        // the network-error callback.
                        commp.postServiceIndication(request, request, true);
                    } else {
                        // performLocalChecks has already shown its popup and logged its analytic,
                        // so only the fields need re-enabling.
                        setEnabled(true);
                    }
                } catch (SyncPinPasswordRetriever.RetrievalFailureException e) {
                    // Failing to read the sync setting is reported as a generic failure with an
                    // unknown-failure analytic.
                    sLog.error("Failed to get SyncPinPassword setting from CommPortal", e);
                    showBlockingErrorPopupForKey(GENERIC_FAILURE);
                    setEnabled(true);
                    sendChangePasswordAnalytic(AnalyticsResult.FailureUnknown.INSTANCE);
                } catch (IOException e) {
                    // An IOException while reading the setting is reported as a network error.
                    sLog.warn("IO exception getting setting from CP", e);
                    showBlockingErrorPopupForKey(NETWORK_ERROR);
                    setEnabled(true);
                    sendChangePasswordAnalytic(AnalyticsResult.NetworkError.INSTANCE);
                }
            }
        }.start();
    }

    private void changePasswordLocally() {
		// Called from a CommPortal callback thread, so it re-posts itself to the event dispatch
		// thread before touching Swing.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::changePasswordLocally);
			return;
		}

		CredentialsStorageService credService = ChangePasswordActivator.getCredentialsService();

		// Rotates the master password, shows the success dialog and closes this dialog only if the
		// store succeeds; otherwise this dialog stays open with an error.
		if (credService.user().storePassword(ChangePasswordDialog.CONFIG_PASSWORD,
					new String(this.txtNewPassword.getPassword())))
		{
			credService.user().rotateMasterPassword();

			// Clears the always-on-top flag set in forced mode before the success dialog appears.
			this.setAlwaysOnTop(false);
            ErrorDialog mErrorDialog = new ErrorDialog(
                    resourceService.getI18NString(SUCCESS_TITLE),
                    resourceService.getI18NString(SUCCESS)
            );
            mErrorDialog.setIcon(ErrorDialog.Icon.SUCCESS_ICON);
            mErrorDialog.showDialog();

			dispose();
		}
		else
		{
			sLog.error("Managed to change password remotely, but not locally");
			showBlockingErrorPopupForKey(LOCAL_PASSWORD_CHANGE_FAILED);
		}
		// Runs whether or not the local store succeeded.
		ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();
	}

    /**
     * Every password-change analytic has the same event name and setting, with only the result
     * value changing.
     */
    private void sendChangePasswordAnalytic(AnalyticsResult result)
    {
        ChangePasswordActivator.getInsightsService().logEvent(
            new InsightsEvent(
                "User - Settings - Change",
                Map.of(
                    "Setting", Setting.ACCOUNT_PASSWORD.getValue$maxanalytics(),
                    "Result", result.getValue()
                )
            )
        );
    }

    /**
     * The caller must supply onDataSent; this class covers the request body, data errors and
     * network errors.
     */
    private abstract class ChangePasswordRequest
            implements CPDataSenderCallback, CPOnNetworkErrorCallback {

		/**
		 * Chooses whether the JSON uses PIN or Password field names.
		 */
		private boolean syncPinPassword;
		protected ChangePasswordDialog dialog;

		ChangePasswordRequest(
                boolean syncPinPassword,
                ChangePasswordDialog dialog) {
			this.syncPinPassword = syncPinPassword;
			this.dialog = dialog;
		}

		/**
		 * Re-enables the fields and shows the error text that FailureHandler derives from the
		 * error and the class of service, then maps the error to an analytics reason.
		 */
		@Override
		public void onDataError(CPDataError error) {
            dialog.setEnabled(true);
		    showBlockingErrorPopup(
                    FailureHandler.getBadRequestErrorString(error, cos)
            );

			// Errors not listed in the switch leave this null and are logged as FailureUnknown.
			AccountPasswordFailureReasons reason = null;
			switch (error) {
				case invalidValueOld:
					reason = AccountPasswordFailureReasons.INCORRECT_OLD_PASSWORD;
					break;
				case invalidValueZeros:
					reason = AccountPasswordFailureReasons.ZEROES;
					break;
				case invalidValuePINNumericSequence:
					reason = AccountPasswordFailureReasons.CONTAINS_NUM_SEQUENCE;
					break;
				case invalidValuePINRepeatedDigit:
					reason = AccountPasswordFailureReasons.REPEATS_CHARACTER_OR_DIGIT;
					break;
				case invalidValuePasswordContainsTN:
					reason = AccountPasswordFailureReasons.CONTAINS_PHONE_NUM_OR_EMAIL;
					break;
				case invalidValuePassword:
					reason = AccountPasswordFailureReasons.TOO_WEAK; // too long/too short is already covered by the local checks
					break;
				case invalidValueNonNumeric:
					reason = AccountPasswordFailureReasons.NON_NUMERIC; // best effort - also covered by local checks
					break;
				case invalidValueNonAlpha:
					reason = AccountPasswordFailureReasons.NON_ALPHA; // best effort - also covered by local checks
					break;
				case inconsistentValueOldPassword:
					reason = AccountPasswordFailureReasons.INCONSISTENT_OLD_PASSWORD;
					break;
			}

			AnalyticsResult analyticsResult = reason != null
                ? new AnalyticsResult.Failure(reason)
                : AnalyticsResult.FailureUnknown.INSTANCE;
			sendChangePasswordAnalytic(analyticsResult);
		}

		@Override
		public String getSIName() {
		    // Name of the service indication the new values are written to.
		    return "Meta_Subscriber_MetaSphere_MessageSecurity";
		}
		@Override
        public boolean isPrivate() {
		    return true;
		}
		@Override
		public CPDataCallback.DataFormat getDataFormat() {
			return CPDataCallback.DataFormat.DATA;
		}

		/**
		 * Escape any backslashes or quotes in the string sequence
		 * provided
		 */
		private String escapeString(String input)
		{
			// Backslashes are doubled before quotes are escaped, so the backslash added to each
			// quote is not doubled again: a"b\c becomes a\"b\\c.
			String s = input;
			s = s.replaceAll("\\\\", "\\\\\\\\");
			s = s.replaceAll("\\\"", "\\\\\"");
			return s;
		}

		@Override
		public String getData(String siName) {
			// String escaping required because the passwords are
			// arbitrary user-defined strings
			String tokenType = syncPinPassword ? "PIN" : "Password";
			// With syncPinPassword false, old value x and new value y, this gives
			// {"OldPassword":{"_":"x"},"Password":{"_":"y"}}; PIN mode gives OldPIN and PIN
			// instead.
			String requestString = String.format(
						"{\"Old%s\":{\"_\":\"%s\"},\"%s\":{\"_\":\"%s\"}}",
						tokenType,
						escapeString(new String(txtOldPassword.getPassword())),
						tokenType,
						escapeString(new String(txtNewPassword.getPassword()))
			);

			return requestString;
		}

        @Override
        public void onNetworkError(CPNetworkError error) {
            // Re-enables the fields, shows the network error message and logs a network-error
            // analytic.
            dialog.setEnabled(true);
			showBlockingErrorPopupForKey(NETWORK_ERROR);
			sendChangePasswordAnalytic(AnalyticsResult.NetworkError.INSTANCE);
        }
	}

	/**
     * Action when the dialog is closed.
     *
     * Behaves as if the cancel (or quit) button was clicked.
     *
     * @param escapeKeyPressed was the dialog closed by the escape key.
     */
    @Override
    protected void close(boolean escapeKeyPressed)
    {
    	// Routes any close through the active button's listener, so closing in forced mode quits
    	// the application and in normal mode logs a cancel.
    	cancelButton.doClick();
    }
}
