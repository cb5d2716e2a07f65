/*
 * Shows a form for changing the user's password: it takes the old password, a new one and a repeat
 * of the new one, and checks them locally against the stored credential and the class-of-service
 * length limits. It then posts a change request to the portal service and, once the server accepts
 * it, stores the new password locally. The constructor asks for the class of service
 * asynchronously and builds the UI, and a document listener enables the change button. A click
 * disables the form and starts a worker thread that reads the PIN-sync setting, runs the local
 * checks and posts the request. The request's callbacks re-enable the form and either show an
 * error or hand off to changePasswordLocally on the event dispatch thread. In forced mode the
 * dialog is modal and cannot be closed, and its second button shuts the application down.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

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

/**
 * The form used for changing a user password
 */
public class ChangePasswordDialog extends SIPCommDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Logger for this class
	 */
	private static final Logger sLog = Logger
			.getLogger(ChangePasswordDialog.class);

	/**
	 * Used as the outer margin, the gap between rows and the gap between labels and fields in the
	 * hand-placed layout.
	 */
	private static final int PADDING = 10;
	private static final int PASSWORD_WIDTH = 244;

	/**
	 * Chosen at construction and read by initUI to pick the title, modality, close handling,
	 * warning text and cancel-versus-quit button.
	 */
	private boolean mForceChange;
	/**
	 * Read from outside the class so it can be given focus after the dialog is shown.
	 */
	public JPasswordField txtOldPassword;
	private JPasswordField txtNewPassword;
	private JPasswordField txtVerify;
	
	private JButton okButton;
	/**
	 * Written by the class-of-service callback and read on the worker thread in
	 * performLocalChecks, hence volatile; while it is still null every change attempt fails with
	 * the generic error.
	 */
	private volatile CPCos cos = null;
	/**
	 * Resource service to get strings out of properties files
	 */
	private ResourceManagementService resourceService;

	/**
	 * Credential key that performLocalChecks loads the current password from and that
	 * changePasswordLocally overwrites after a remote success.
	 */
	private static final String CONFIG_PASSWORD = "net.java.dalvinix.communicator.plugin.provisioning.auth";
	
	// Strings from properties file
	private static final String OLD_PASSWORD = "plugin.changepassword.OLD_PASSWORD";
	private static final String NEW_PASSWORD = "plugin.changepassword.NEW_PASSWORD";
	private static final String VERIFY_PASSWORD = "plugin.changepassword.VERIFY_PASSWORD";
	private static final String CHANGE_PASSWORD = "plugin.changepassword.CHANGE_PASSWORD_BUTTON";
	private static final String MUST_CHANGE_TEXT = "plugin.changepassword.HARD_WARNING_TEXT";
	private static final String CANCEL = "plugin.changepassword.CANCEL_BUTTON";
	private static final String QUIT = "plugin.changepassword.HARD_WARNING_QUIT";
	private static final String NORMAL_TITLE = "plugin.changepassword.DIALOG_TITLE";
	private static final String MUST_CHANGE_TITLE = "plugin.changepassword.HARD_WARNING_TITLE";
	private static final String ERROR_TITLE = "plugin.changepassword.ERROR_TITLE";
	
	private static final String OLD_PASSWORD_INCORRECT = "plugin.changepassword.INCONSISTENTOLD";
	private static final String NON_MATCHING_PASSWORDS = "plugin.changepassword.NOMATCH";
	private static final String GENERIC_FAILURE = "plugin.changepassword.GENERAL";
	private static final String NETWORK_ERROR = "impl.protocol.commportal.NETWORK_ERROR_TEXT";
	
	private static final String LOCAL_PASSWORD_CHANGE_FAILED = "plugin.changepassword.LOCAL_PASSWORD_CHANGE_FAILED";

	private static final String SUCCESS = "plugin.changepassword.SUCCESS";
	private static final String SUCCESS_TITLE = "plugin.changepassword.SUCCESS_TITLE";
	private static final String MIN_LENGTH = "plugin.changepassword.MINLENGTH";
	private static final String MAX_LENGTH = "plugin.changepassword.MAXLENGTH";
	
	/**
	 * Builds the request body and handles failures; each use supplies onDataSent. Both failure
	 * callbacks re-enable the form before showing a popup, so the user can correct the input and
	 * retry.
	 */
	private abstract class ChangePasswordRequest implements CPDataSenderCallback, CPOnNetworkErrorCallback 
	{
		/**
		 * Selects the field names in the body: PIN when true, Password otherwise.
		 */
		private boolean syncPinPassword;
		protected ChangePasswordDialog dialog;

		public ChangePasswordRequest(boolean syncPinPassword, ChangePasswordDialog dialog) {
			this.syncPinPassword = syncPinPassword;
			this.dialog = dialog;
		}
		@Override
		public void onDataError(CPDataError error) {
			dialog.setEnabled(true);
			// Display something to the user and reenable the send button.
			showBlockingErrorPopup(FailureHandler.getBadRequestErrorString(error, cos));
		}

		@Override
		public String getSIName() {
			// Service indication name the body is posted under.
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
		 * Backslashes must be doubled before quotes are escaped. For a"b\ the first step gives
		 * a"b\\ and the second gives a\"b\\. In the reverse order the backslash added before the
		 * quote would itself be doubled. New passwords are already limited to printable ASCII by
		 * performLocalChecks.
		 */
		private String escapeString(String text) {
		    String result = text;
		    //First, replace \ with two of them
		    result = result.replaceAll("\\\\", "\\\\\\\\");
		    
		    //next replace " with \"
		    result = result.replaceAll("\\\"", "\\\\\"");

		    return result;
		}
		@Override
		public String getData(String siName) {
			String tokenType = syncPinPassword?"PIN":"Password";
			// Reads the fields at call time. With sync off, old "a" and new "b", it produces
			// {"OldPassword":{"_":"a"},"Password":{"_":"b"}}; with sync on, the keys become OldPIN
			// and PIN.
			String requestString = String.format("{\"Old%s\":{\"_\":\"%s\"},\"%s\":{\"_\":\"%s\"}}", tokenType, 
					escapeString(new String(txtOldPassword.getPassword())), tokenType, escapeString(new String(txtNewPassword.getPassword())));
			return requestString;
		}

		@Override
		public void onNetworkError(CPNetworkError error) {
			dialog.setEnabled(true);
			// Display something to the user and reenable the send button.
			showBlockingErrorPopupForKey(NETWORK_ERROR);
		}
	}
	/**
	 * One instance listens to all three documents and re-evaluates the button after every edit.
	 */
	private class InputValidator implements DocumentListener
	{
		public void checkInput()
		{
			// The button needs all three fields non-empty and the new password different from the
			// old one. A mismatch with the verify field does not disable it; that is reported
			// later by performLocalChecks.
			boolean allFieldsPopulated = (txtNewPassword.getPassword().length != 0 && 
					txtOldPassword.getPassword().length != 0 &&
					txtVerify.getPassword().length != 0 &&
					!((new String(txtOldPassword.getPassword())).equals(new String(txtNewPassword.getPassword())))
					);
			okButton.setEnabled(allFieldsPopulated);
		}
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

	
	/**
	 * Builds the non-forced dialog.
	 */
	public ChangePasswordDialog()
	{
		this(false);
	}
	public ChangePasswordDialog(boolean forceChange)
	{
		super(false);
		// Stores the received class of service, then unregisters itself from the service.
		CPCosGetterCallback cosCallback = new CPCosGetterCallback() 
		{
			@Override
			public void onCosReceived(CPCos classOfService) {
				cos = classOfService;
				ChangePasswordActivator.getClassOfServiceService().unregisterCallback(this);
			}
		};
		// Issued before the UI is built; the answer may arrive at any later time.
		ChangePasswordActivator.getClassOfServiceService().getClassOfService(cosCallback);
		resourceService = ChangePasswordActivator.getResources();

		// Must be set before initUI, which reads it.
		mForceChange = forceChange;
		initUI();
	}
	
	private void initUI()
	{
		JPanel contentPanel = new TransparentPanel();
		
		setResizable(false);
		String titleKey = (mForceChange ? MUST_CHANGE_TITLE : NORMAL_TITLE);
		setTitle(resourceService.getI18NString(titleKey));

	    getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager every component is placed with setBounds, and the panel's
		// preferred size is worked out by hand further down.
		contentPanel.setLayout(null);
		
		InputValidator validator = new InputValidator();


		// A dialog we're forced to use needs a lot of work to make sure the user isn't stuck.
		if (mForceChange)
		{
			sLog.info("User must change their password");
			// Modal, always on top and ignoring close requests, so the dialog can only be left
			// through a successful change or the quit button.
			setModal(true);
			setAlwaysOnTop(true);
			
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					// Called when the user tries to close the window; only log the attempt.
					sLog.debug("Ignore close on force password change window");
				}
			});
		}
		else
		{
			sLog.debug("Show normal password change dialog");
		}

		// Get the size of each of the labels
		Dimension maxHintSize = null;
		// The widest label fixes the width of the label column, and that label's height is used
		// for every row.
		JLabel[] hints = {
				new JLabel(resourceService.getI18NString(OLD_PASSWORD)),
				new JLabel(resourceService.getI18NString(NEW_PASSWORD)),
				new JLabel(resourceService.getI18NString(VERIFY_PASSWORD))
			};
		
		for (JLabel hint : hints)
		{
			Dimension stringSize = ComponentUtils.getStringSize(hint, hint.getText());
			if (maxHintSize == null || stringSize.width > maxHintSize.width)
			{
				maxHintSize = stringSize;
			}
		}
		
		// Add the text warning the user they must change the password, or leave it off if they can just to it
		// themself
		int warningHeightWithPad = 0;
		if (mForceChange)
		{
			String text = resourceService.getI18NString(MUST_CHANGE_TEXT);
			JTextArea warning = new JTextArea(text);
			warning.setEditable(false);
			warning.setOpaque(false);
			warning.setLineWrap(true);
			warning.setWrapStyleWord(true);
			
			// Starting width is the maximum of all 3 lines + padding + textbox, and the height is fairly arbitrary
			int contentWidth = maxHintSize.width + PADDING + 244;
			warning.setMaximumSize(new Dimension(contentWidth, 1000));
			int warningHeight =  ComponentUtils.getStringSize(warning, warning.getText()).height;
			warning.setBounds(PADDING, PADDING, contentWidth, warningHeight);
			// Everything below is pushed down by this amount; it stays zero when the dialog is not
			// forced.
			warningHeightWithPad = warning.getHeight() + PADDING;
			contentPanel.add(warning);
		}
		
		// Display the labels and fields
		for (int i = 0; i < hints.length; i++) 
		{
			JLabel hint = hints[i];
			// With no warning, a row height of 16 and PADDING of 10, the rows sit at y = 10, 36
			// and 62.
			int y = warningHeightWithPad + PADDING + i*(maxHintSize.height + PADDING);
			hint.setBounds(PADDING, y, maxHintSize.width, maxHintSize.height);
			hint.setHorizontalAlignment(SwingConstants.RIGHT);
			contentPanel.add(hint);
		}

		txtOldPassword = new JPasswordField();
		txtNewPassword = new JPasswordField();
		txtVerify = new JPasswordField();

		JPasswordField[] passwords = { txtOldPassword, txtNewPassword , txtVerify };
		for (int i = 0; i < passwords.length; i++)
		{
			JPasswordField password = passwords[i];
			// x is the label width plus 20, which is the left margin plus the gap. Each field
			// shares the y of its label.
			password.setBounds(maxHintSize.width + 20, warningHeightWithPad + PADDING + i*(maxHintSize.height + PADDING), PASSWORD_WIDTH, maxHintSize.height);
			password.getDocument().addDocumentListener(validator);
			contentPanel.add(password);
		}
		// Width is the label column plus the field plus three paddings. Height with no warning and
		// a row height of 16 is 3*(16+10)+10 = 88.
		contentPanel.setPreferredSize(new Dimension(maxHintSize.width + PASSWORD_WIDTH + (3 * PADDING), warningHeightWithPad + hints.length * (maxHintSize.height + PADDING) + PADDING));
		
		// Create button bar
		JPanel buttonPane = new TransparentPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		// Lays the row out right to left, so the change button, added first, ends up at the far
		// right.
		if (OSUtils.IS_MAC) {
			buttonPane.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		okButton = new SIPCommBasicTextButton(resourceService.getI18NString(CHANGE_PASSWORD));
		// InputValidator turns this on once the input is acceptable.
		okButton.setEnabled(false); // enabled once all fields are filled in
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				handlePasswordChangeRequest();
			}
		});
		buttonPane.add(okButton);
		// Enter triggers the change whenever the button is enabled.
		getRootPane().setDefaultButton(okButton);
		
		JButton cancelButton;
		if (mForceChange)
		{
			cancelButton = new SIPCommBasicTextButton(resourceService.getI18NString(QUIT));
			cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sLog.info("User quit app rather than change password");
					// Assume death
					ChangePasswordDialog.this.dispose();
					ChangePasswordActivator.getShutdownService().beginShutdown();
				}
			});
		}
		else
		{
			cancelButton = new SIPCommBasicTextButton(resourceService.getI18NString(CANCEL));
			cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// cancel
					ChangePasswordDialog.this.dispose();
				}
			});
		}
		buttonPane.add(cancelButton);
	}
	
	/**
	 * Display a blocking error message
	 * @param messageKey The resource key of the error message
	 */
	private void showBlockingErrorPopupForKey(String messageKey)
	{
		showBlockingErrorPopup(resourceService.getI18NString(messageKey));
	}
	private void showBlockingErrorPopup(final String message)
	{
		// Calls from other threads are re-queued on the event dispatch thread and return at once,
		// without waiting for the popup.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					showBlockingErrorPopup(message);
				}				
			});
			return;
		}
		sLog.warn("Problem changing password. Displaying message to user: " + message);
		// Has no owner and is application-modal and always on top, so it shows above the forced
		// dialog, which is also always on top.
		ErrorDialog errorDialog = new ErrorDialog(null, resourceService.getI18NString(ERROR_TITLE), message);
		errorDialog.setAlwaysOnTop(true);
		errorDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		errorDialog.showDialog();
	}

	/**
	 * Perform basic local checks before sending the change request to the server
	 * @param oldPassword
	 * @param newPassword
	 * @param syncPINAndPassword
	 * @return true if all tests pass, otherwise false
	 */
	private boolean performLocalChecks(String oldPassword, String newPassword, boolean syncPINAndPassword)
	{
		// Runs on the worker thread. Only the first failing check is reported, in this order:
		// missing class of service, wrong old password, verify mismatch, too short, too long, bad
		// characters, non-digits for PIN sync.
		boolean localChecksPassed = true;
		// Check the old password is the current one
		CredentialsStorageService credService = ChangePasswordActivator.getCredentialsService();
		String oldLocalPassword = credService.user().loadPassword(CONFIG_PASSWORD);
		
		char[] newPasswordCharacterArray = newPassword.toCharArray();
		boolean invalidChars = false;
		for (char ch : newPasswordCharacterArray) {
		    // Check for ASCII only range 32-126.
			if (ch < 32 || ch >= 127) { 
			    sLog.info("password contains a character with ASCII code outside of the range 32-126");
			    invalidChars = true;
				break;
			}
		}
		
		int minPasswordLength;
		int maxPasswordLength;

		if (cos == null)
		{
			showBlockingErrorPopupForKey(GENERIC_FAILURE);
			return false;
		}

		// When PIN and password are synced, the PIN limits apply and the value must also be all
		// digits.
		if (syncPINAndPassword) {
			minPasswordLength = cos.getMinPinLength();
			maxPasswordLength = cos.getMaxPinLength();
		} else {
			minPasswordLength = cos.getMinPasswordLength();
			maxPasswordLength = cos.getMaxPasswordLength();
		}
		if (!oldPassword.equals(oldLocalPassword))
		{
			showBlockingErrorPopupForKey(OLD_PASSWORD_INCORRECT);
			localChecksPassed = false;
		}
		else if (!newPassword.equals(new String(txtVerify.getPassword())))
		{
			showBlockingErrorPopupForKey(NON_MATCHING_PASSWORDS);
			localChecksPassed = false;
		}
		else if (newPassword.length()<minPasswordLength)
		{
			// The limit is passed in as a parameter to the localized message.
			showBlockingErrorPopup(resourceService.getI18NString(MIN_LENGTH, new String[] { String.valueOf(minPasswordLength) }));
			localChecksPassed = false;
		}	
		else if (newPassword.length()>maxPasswordLength)
		{
			showBlockingErrorPopup(resourceService.getI18NString(MAX_LENGTH, new String[] { String.valueOf(maxPasswordLength) }));
			localChecksPassed = false;
		}
		else if (invalidChars)
		{
			showBlockingErrorPopupForKey("plugin.changepassword.NONALPHA");
			localChecksPassed = false;
		}
		else if (syncPINAndPassword && !newPassword.matches("\\d+"))
		{
			showBlockingErrorPopupForKey("plugin.changepassword.NONNUMERIC");
			localChecksPassed = false;
		}
		
		
		return localChecksPassed;
	}
	
	/**
	 * Marshals onto the event dispatch thread. It toggles the wait cursor, the three fields and
	 * the change button, but leaves the cancel or quit button and the window itself alone.
	 */
	public void setEnabled(final boolean enabled)
	{
		if (!SwingUtilities.isEventDispatchThread()) 
		{
		      SwingUtilities.invokeLater(new Runnable(){
		        @Override
		        public void run() {
		        	setEnabled(enabled);
		        }
		    });
			return;
	    }

		int cursorType = enabled ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR;
		setCursor(new Cursor(cursorType));
		txtOldPassword.setEnabled(enabled);
		txtNewPassword.setEnabled(enabled);
		txtVerify.setEnabled(enabled);
		okButton.setEnabled(enabled);
	}
	
	
	/**
	 * Take care of the change password logic. 
	 */
	protected void handlePasswordChangeRequest()
	{
		// Disable the dialog. It is re-enabled once the local checks fail or the request completes or fails.
		setEnabled(false);

		// Do the rest in a worker thread to prevent locking up the UI.
		new Thread("ChangePasswordDialog.handlePasswordChangeRequest")
		{
			// Runs off the event dispatch thread, so the network lookup and request do not freeze
			// the UI. Every exit path re-enables the form or hands off to a callback that does.
			public void run()
			{
				try
				{
					// May throw RetrievalFailureException or IOException; both are caught below
					// and shown as popups.
					boolean syncPinPassword = new SyncPinPasswordRetriever().requestSyncPinPassword();
					sLog.debug("syncPinPassword=" + syncPinPassword);
					// Check all the input makes sense before we bother changing anything
					if ( performLocalChecks(new String(txtOldPassword.getPassword()), new String(txtNewPassword.getPassword()), syncPinPassword) )
					{
						CommPortalService commp = ChangePasswordActivator.getCommPortalService();
						// A server acceptance re-enables the form and then stores the password
						// locally.
						ChangePasswordRequest request = new ChangePasswordRequest(syncPinPassword, ChangePasswordDialog.this)
						{
							@Override
							public boolean onDataSent(String data) {
								setEnabled(true);
								changePasswordLocally();
								return true;
							}
						};
						// The same object serves as both the data sender callback and the network
						// error callback.
						commp.postServiceIndication(request, request, true);
					}
					else
					{
						// Any error popup has already been queued by performLocalChecks.
						setEnabled(true);
					}
				}
				catch (SyncPinPasswordRetriever.RetrievalFailureException e)
				{
					// The setting could not be read, so no request is sent.
					sLog.error("Failed to get SyncPinPassword setting from CommPortal", e);
					showBlockingErrorPopupForKey(GENERIC_FAILURE);
					setEnabled(true);
				} catch (IOException e) {
					// Reported to the user as a network error.
					sLog.warn("IO exception getting setting from CP", e);
					showBlockingErrorPopupForKey(NETWORK_ERROR);
					setEnabled(true);
				}
			}
		}.start();
	}
	
	/**
	 * We've just changed the password remotely, now do it locally
	 */
	protected void changePasswordLocally()
	{
		// Re-queues itself so that credential storage and the dialogs run on the event dispatch
		// thread.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{	
				@Override
				public void run()
				{
					changePasswordLocally();
					
				}				
			});
			return;
		}
		
		
		CredentialsStorageService credService = ChangePasswordActivator.getCredentialsService();
		// On success the user is told and the form closes. On failure the form stays open with an
		// error, even though the server already holds the new password.
		if (credService.user().storePassword(CONFIG_PASSWORD, new String(txtNewPassword.getPassword())))
		{
			// Success, so tell the user and close the dialog
			SuccessDialog successDialog = new SuccessDialog(null, resourceService.getI18NString(SUCCESS_TITLE), resourceService.getI18NString(SUCCESS));
			successDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			successDialog.showDialog();
			
			dispose();
		}
		else
		{
			// Oh dear. We changed the password remotely but not locally. Log it and tell the user.
			sLog.error("Managed to change password remotely, but not locally");
			showBlockingErrorPopupForKey(LOCAL_PASSWORD_CHANGE_FAILED);
		}
		// Runs in both branches, so the stored class of service is refreshed after any remote
		// change.
		ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();
	}
}
