/*
 * Exposes the running chat client to remote HTTP callers under /message: sending and reading
 * instant messages, logging in, accepting a certificate prompt, and reading or setting presence.
 * Each of processGet, processPut and processPost takes the sub-route from group 2 of the route
 * matcher, starts the inherited message text with the full path, dispatches to one handler and
 * wraps the returned status with createResponse. Handlers read query parameters and the request
 * payload from the base class. They turn ForbiddenStateException subclasses and other exceptions
 * into statuses through the inherited handle helpers. Most of the work drives Swing windows
 * directly, reaching private fields, methods and inner classes by reflection, and waits on UI
 * state through TimeoutTaskRunner, bounded by the inherited timeout.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.certificate.CertificateServiceImpl;
import net.java.dalvinix.communicator.impl.certificate.VerifyCertificateDialog;
import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner;
import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner.TimeoutStateException;
import net.java.dalvinix.communicator.impl.gui.AbstractUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.account.AccountRegWizardContainerImpl;
import net.java.dalvinix.communicator.impl.gui.main.account.NewAccountDialog;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatConversationPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.plugin.jabberaccregwizz.AccountPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.AccountRegistrationWizard;
import net.java.dalvinix.communicator.service.gui.Chat;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.json.simple.JSONObject;

public class MessageRoute extends AbstractRoute {
	private static final Logger logger = Logger.getLogger(MessageRoute.class);
	public static final String ROOT = "/message";
	public static final String SEND = "/send";
	public static final String READ = "/read";
	public static final String PRESENCE = "/presence";
	public static final String GROUP_CHAT = "/groupchat";
	public static final String LOGIN = "/login";
	public static final String CERTIFICATE = "/certificate";
	
	/**
	 * Looked up once per route instance when it is constructed, and used both to open chats and to
	 * fetch chat panels.
	 */
	private UIService mUiService = FVUIServerActivator.getUIService();
	/**
	 * Read once when the class loads, so a later change to the setting is not seen here; while it
	 * is empty, getImEmailAddress returns addresses without an '@' unchanged.
	 */
	private static final String imDomain = FVUIServerActivator.getConfigurationService().user().getString("net.java.dalvinix.communicator.im.IM_DOMAIN", "");
	
	/*
	 * Picks up the message from UI callbacks. Not safe if multiple threads 
	 * were allowed to call this. 
	 */
	private String lastMessage = null;
	/**
	 * Static, so it is shared by every MessageRoute instance; it keeps the last login dialog that
	 * submitLogin found or opened.
	 */
	private static NewAccountDialog chatLoginWindow = null;
	 
	public MessageRoute(IHTTPSession session, Matcher routeMatcher) {
		super(session, routeMatcher);
	}
	
	public Response processGet() {
		Response.IStatus status = Response.Status.NOT_FOUND;
		
		// The switch compares the sub-route exactly, so '/read' reaches readMessage while '/read/'
		// or any other value stays NOT_FOUND with 'Invalid URI' added to the log text.
		String subRoute = routeMatcher.group(2);
		message = "" + ROOT + subRoute;

		switch (subRoute) {
			case READ:
				message += ("\nRead:");
				status = readMessage();
				break;
			case LOGIN:
				message += ("\nLogin:");
				status = login();
				break;
			case PRESENCE:
				message += ("\nGet Presence:");
				status = getPresenceState();
				break;
			case GROUP_CHAT:
				message += ("\nGroupChat");
				status = groupChat();
				break;
			case CERTIFICATE:
				message += ("\nCertificate:");
				status = closeCertificateWarning();
				break;
			default:
				message += ("\nInvalid URI");
				break;
		}
		
		return createResponse(status);
	}
	
	public Response processPut() {
		// Only '/presence' is accepted for PUT; every other sub-route is answered with NOT_FOUND.
		Response.IStatus status = Response.Status.NOT_FOUND;
		
		String subRoute = routeMatcher.group(2);
		message = "" + ROOT + subRoute;

		switch (subRoute) {
			case PRESENCE:
				message += ("\nSet Presence:");
				status = setPresenceState();
				break;
			default:
				message += ("\nInvalid URI");
				break;
		}
		
		return createResponse(status);
	}

	public Response processPost() {
		Response.IStatus status = Response.Status.NOT_FOUND;

		String subRoute = routeMatcher.group(2);
		message = "" + ROOT + subRoute;

		switch (subRoute) {
			case SEND:
				message += ("\nSend:");
				status = sendMessage();
				break;
			// Both GET and POST map '/groupchat' to groupChat, which answers NOT_IMPLEMENTED.
			case GROUP_CHAT:
				message += ("\nGroupChat:");
				status = groupChat();
				break;
			default:
				message += ("\nInvalid URI");
				break;
		}

		return createResponse(status);
	}
	
	private Response.IStatus setPresenceState() {
		// Stays BAD_REQUEST when no valid 'state' parameter was sent, because the try block then
		// does nothing.
		Response.IStatus status = Response.Status.BAD_REQUEST;
		
		List<String> presences = params.get("state");
		List<String> statusMessages = params.get("message");
		
		// The status message is optional; without it an empty string is passed on to
		// setCustomStatus.
		String statusMessage = (isParameterValid(statusMessages)) ? statusMessages.get(0) : "";
		
		requiredParams.add("state");
		
		try {
			if (isParameterValid(presences)) {
				JSONObject state = changePresenceState(presences.get(0), statusMessage);
				status = handleSuccess("Status was changed successfully", logger, state);
			}
		} catch (ForbiddenStateException e) {
			status = handleForbiddenState(e, logger);
		} catch (Exception e) {
			status = handleUnexpectedErrorState(e, logger);
		}
		
		return status;
	}
	
	/**
	 * Maps a status name onto the global status service and returns the presence as read back
	 * afterwards. Both a null from getStatusByName and a name outside the five handled cases raise
	 * InvalidStatusFailedException.
	 */
	private JSONObject changePresenceState(String state, String statusMessage) throws InvalidStatusFailedException {
		GlobalStatusEnum globalStatus = GlobalStatusEnum.getStatusByName(state);
		GlobalStatusService statusService = GuiActivator.getGlobalStatusService();
		
		if (globalStatus != null) {
			String statusName = globalStatus.getStatusName();
			
			statusService.setCustomStatus(statusMessage);
			
			// 'Online' clears all four flags, while each other case sets only its own flag and
			// leaves the rest as they were; for example, 'Busy' followed by 'Away' leaves both
			// busy and away set until 'Online' is sent.
			switch (statusName) {
				case "Online":
					statusService.setDoNotDisturbEnabled(false);
					statusService.setBusy(false);
					statusService.setAway(false);
					statusService.setInMeeting(false);
					break;
				case "DoNotDisturb":
					statusService.setDoNotDisturbEnabled(true);
					break;
				case "Busy":
					statusService.setBusy(true);
					break;
				case "Away":		
					statusService.setAway(true);
					break;
				case "InAMeeting":
					statusService.setInMeeting(true);
					break;
				default:
					throw new InvalidStatusFailedException(state);
			}
			
			// The reply carries the state as the IM provider reports it after the change, not the
			// requested name.
			return retrievePresenceState();
			
		} else {
			throw new InvalidStatusFailedException(state);
		}
	}
	
	private Response.IStatus getPresenceState() {
		Response.IStatus status;
		
		try {
			JSONObject presenceState = retrievePresenceState();
			status = handleSuccess("Chat Presence State Successfull", logger, presenceState);
		} catch (Exception e) {
			status = handleUnexpectedErrorState(e, logger);
		}
		
		return status;
	}

	/**
	 * Builds {"status": ..., "message": ...}. The status name comes from the presence operation
	 * set of the IM provider, which is cast to the Jabber implementation, while the message comes
	 * from the global status service.
	 */
	private JSONObject retrievePresenceState() {
		JSONObject jsonObject = new JSONObject();
		ProtocolProviderServiceJabberImpl serviceJabber = (ProtocolProviderServiceJabberImpl) AccountUtils
				.getImProvider();
		OperationSetPresence operationSetPresence = (OperationSetPresence) serviceJabber
				.getOperationSet(OperationSetPresence.class);

		String status = operationSetPresence.getPresenceStatus().getStatusName();
		String statusMessage = GuiActivator.getGlobalStatusService().getStatusMessage();

		jsonObject.put("status", status);
		jsonObject.put("message", statusMessage);
		
		return jsonObject;		
	}

	private Response.IStatus closeCertificateWarning() {
		Response.IStatus status;
		
		try {
			String info = "Successfully registered to Jabber service";

			// Blocks until the client is logged in or the timeout runs out; a timeout surfaces
			// here as JabberRegistrationFailedException and is answered through
			// handleForbiddenState.
			acceptCertificateWarning();
			status = handleSuccess(info, logger, true);
		} catch (ForbiddenStateException e) {
			status = handleForbiddenState(e, logger);
		} catch (Exception e) {
			status = handleUnexpectedErrorState(e, logger);
		}
		
		return status;
	}
	
	/**
	 * Returns at once if the client is already logged in. Otherwise a task polls every 250 ms and,
	 * the first time the certificate dialog held in a static field of CertificateServiceImpl is
	 * visible, clicks its continue button. It keeps polling until alreadyLoggedToChat is true.
	 */
	private void acceptCertificateWarning() throws JabberRegistrationFailedException {
		if (alreadyLoggedToChat()) {
			logger.info("Already connected to chat. Returning");
			return;
		}

		Runnable task = new Runnable() {
			public void run() {
				// Stops the continue button from being clicked more than once while the loop goes
				// on waiting for the login to complete.
				boolean certificateAccepted = false;
				
				do {
					try {
						Thread.sleep(250);
						if (!certificateAccepted) {
							VerifyCertificateDialog dialog = 
									(VerifyCertificateDialog) getStaticField(CertificateServiceImpl.class, "sCertificateDialog");
							if (isComponentVisible(dialog)) {
								logger.info("Jabber certificate appeared");
								JButton button = null;
								button = (JButton) getField(dialog, "mContinueButton");
								performClickAction(button);
								certificateAccepted = true;
							}
						}
					} catch (InterruptedException e) {	
						// Restores the interrupt flag and ends the task without waiting for the
						// login.
						Thread.currentThread().interrupt();
						return;
					} catch (NoSuchFieldException e) {
						// A missing field is only printed, and the loop keeps polling.
						e.printStackTrace();
					}
				} while (!alreadyLoggedToChat());
				
				logger.info("Connected to AMS and the certificate was accepted");
			}
		};
		
		try {
			TimeoutTaskRunner.execute(task, timeout, "Could not connect to AMS server");
		} catch (TimeoutStateException e) {
			throw new JabberRegistrationFailedException();
		}
	}
	
	private Response.IStatus readMessage() {
		// Stays BAD_REQUEST without 'from'. 'sms' is optional and, when present, is passed through
		// to the chat lookup. The data returned is lastMessage, which is null when no message
		// could be read in time.
		Response.IStatus status = Response.Status.BAD_REQUEST;
		
		List<String> fromList = params.get("from");
		List<String> smsNumbers = params.get("sms");

		requiredParams.add("from");
		
		if (isParameterValid(fromList)) {
			try {
				String from = decodeURI(fromList.get(0));
				String smsNumber = isParameterValid(smsNumbers) ? decodeURI(smsNumbers.get(0)) : null;
				String info = "Read IM from " + from;
				
				readMessage(from, smsNumber);
				
				status = handleSuccess(info, logger, lastMessage);
			} catch (ForbiddenStateException e) {
				status = handleForbiddenState(e, logger);
			} catch (Exception e) {
				status = handleUnexpectedErrorState(e, logger);
			}
		}
		
		return status;
	}
	
	private Response.IStatus login() {
		Response.IStatus status = Response.Status.BAD_REQUEST;
		
		// Checked before any parameters are read, so an already logged-in client answers success
		// even when user or password is missing.
		if (alreadyLoggedToChat()) {
			return handleSuccess("Already logged in. Skipping", logger);
		}
		
		List<String> users = params.get("user");
		List<String> passwords = params.get("password");

		requiredParams.add("user");
		requiredParams.add("password");

		if (isParameterValid(users) && isParameterValid(passwords)) {
			try {
				String numberRegex = ConfigurationUtils.getPhoneNumberLoginRegex();
				// Every match of the configured phone-number login regex is removed from the
				// decoded user name before it is turned into an IM address.
				String user = decodeURI(users.get(0)).replaceAll(numberRegex, "");
				String password = decodeURI(passwords.get(0));
				
				submitLogin(user, password);
				
				status = handleSuccess("Login submitted", logger);
			} catch (ForbiddenStateException e) {
				status = handleForbiddenState(e, logger);
			} catch (Exception e) {
				status = handleUnexpectedErrorState(e, logger);
			}
		}
		
		return status;
	}
	
	/**
	 * True only when an IM provider is registered, at least one provider offering basic instant
	 * messaging is registered, and the global status is not OFFLINE. A NullPointerException from
	 * any of these lookups, such as a missing service, counts as not logged in.
	 */
	private boolean alreadyLoggedToChat() {
		try {
			GlobalStatusEnum globalStatus = GuiActivator
					.getGlobalStatusService().getGlobalStatus();
			int registeredImProviders = AccountUtils.getRegisteredProviders(
					OperationSetBasicInstantMessaging.class).size();

			return AccountUtils.isImProviderRegistered()
					&& registeredImProviders > 0
					&& !globalStatus.equals(GlobalStatusEnum.OFFLINE);

		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opens or reuses the login dialog, fills in the credentials and starts sign-in. The dialog
	 * must be visible; otherwise ChatLoginWindowNotVisibleException is raised and answered as a
	 * forbidden state.
	 */
	private void submitLogin(String user, String password) throws NoSuchFieldException, 
		IllegalAccessException, ChatLoginWindowNotVisibleException, NoSuchMethodException, 
			InvocationTargetException, InstantiationException, ClassNotFoundException {
		
		chatLoginWindow = openChatLoginWindowIfNecessary();
		
		if (chatLoginWindow != null && chatLoginWindow.isVisible()) {
			setCredentials(chatLoginWindow, user, password);
			performChatLoginAction(chatLoginWindow);
		} else {
			throw new ChatLoginWindowNotVisibleException();
		}
	}

	/*
	 * Check if a new login window is necessary Return a reference to the
	 * current opened window.
	 */
	@SuppressWarnings("unchecked")
	private NewAccountDialog openChatLoginWindowIfNecessary() throws NoSuchFieldException {
		// Waits, with a limit of 5000, for the static accountDialog field of
		// AbstractUIServiceImpl, and reuses that dialog when it is visible.
		NewAccountDialog chatLoginWindow = (NewAccountDialog) getStaticFieldWithTimeout(
				AbstractUIServiceImpl.class, "accountDialog", 5000);
		
		if (chatLoginWindow == null || !chatLoginWindow.isVisible()) {
			
			// Otherwise a new dialog is shown and read back from NewAccountDialog's static
			// newAccountDialog field; the result may still be null or hidden, which submitLogin
			// checks.
			NewAccountDialog.showNewAccountDialog();
			
			chatLoginWindow = (NewAccountDialog) getStaticField(
					NewAccountDialog.class, "newAccountDialog");

		}
		
		return chatLoginWindow;
	}
	
	private void setCredentials(NewAccountDialog chatLoginWindow, String user, String password) 
			throws NoSuchFieldException, ChatLoginWindowNotVisibleException {
		
		// The user name is turned into the IM address before it goes into the user ID field; for
		// example, '1001' with domain 'd' becomes '1001@d'.
		String email = getImEmailAddress(user);
		AccountPanel accountPanel = (AccountPanel) getField(chatLoginWindow, "simpleWizardForm");
		JTextField userIDField = (JTextField) getField(accountPanel, "userIDField");
		JPasswordField passField = (JPasswordField) getField(accountPanel, "passField");
		
		// All three reflected components must exist and be visible. If not, the dialog is
		// disposed, so the next login finds it hidden and shows a new one, and the request fails
		// as a forbidden state.
		if (accountPanel != null && accountPanel.isVisible()
				&& userIDField != null && userIDField.isVisible()
				&& passField != null && passField.isVisible()) {
			
			userIDField.setText(email);
			passField.setText(password);
			
		} else {
			chatLoginWindow.dispose();
			throw new ChatLoginWindowNotVisibleException();
		}
	}

	@SuppressWarnings("unchecked")
	private void performChatLoginAction(NewAccountDialog chatLoginWindow) throws NoSuchMethodException, NoSuchFieldException, 
		IllegalAccessException, InvocationTargetException,InstantiationException, ClassNotFoundException {
		
		// Repeats the dialog's own sign-in steps. startConnecting is invoked with the wizard
		// container first; then a ProtocolSignInThread is built for the wizard selected in the
		// network combo box and run on a new thread, so the request returns without waiting for
		// sign-in to finish.
		JComboBox<AccountRegistrationWizard> networkComboBox = 
				(JComboBox<AccountRegistrationWizard>) getField(chatLoginWindow, "networkComboBox");

		AccountRegWizardContainerImpl wizardContainer = 
				(AccountRegWizardContainerImpl) getField(chatLoginWindow, "wizardContainer");
		
		// ProtocolSignInThread is an inner class, so its constructor takes the enclosing
		// NewAccountDialog as its first argument, followed by the wizard.
		Constructor<?> ProtocolSignInThread = getInnerClassConstructor(
				NewAccountDialog.class, "ProtocolSignInThread",
				NewAccountDialog.class, AccountRegistrationWizard.class);
		
		Method startConnecting = getMethod(NewAccountDialog.class,
				"startConnecting",
				new Class[] { AccountRegWizardContainerImpl.class });
		
		AccountRegistrationWizard wizard = (AccountRegistrationWizard) networkComboBox.getSelectedItem();
		
		startConnecting.invoke(chatLoginWindow, wizardContainer);
		
		new Thread((Runnable) ProtocolSignInThread
				.newInstance(chatLoginWindow, wizard)).start();
	}

	private Response.IStatus sendMessage() {
		// Stays BAD_REQUEST without 'to'; the message text itself is read from the request
		// payload, not from the query.
		Response.IStatus status = Response.Status.BAD_REQUEST;
		
		List<String> toList = params.get("to");
		List<String> smsNumbers = params.get("sms");
		
		requiredParams.add("to");
		
		if (isParameterValid(toList)) {
			try {
				String to = decodeURI(toList.get(0));
				String smsNumber = isParameterValid(smsNumbers) ? decodeURI(smsNumbers.get(0)) : null;
				String sentMessage = sendMessage(to, smsNumber);
				String info = "Message: '" + sentMessage + "' was sent to " + to;
				
				status = handleSuccess(info, logger, sentMessage);
			} catch (ForbiddenStateException e) {
				status = handleForbiddenState(e, logger);
			} catch (Exception e) {
				status = handleUnexpectedErrorState(e, logger);
			}
		}
		
		return status;
	}

	/**
	 * Finds or opens the chat, then types the payload's 'message' into the chat panel and clicks
	 * its send button as a user would. A missing message raises NullMessageException only after
	 * the chat has already been opened.
	 */
	private String sendMessage(String to, String smsNumber) throws ContactNotFoundException,
			ChatNotFoundException, NullMessageException {
		ChatPanel chat = (ChatPanel) getChat(to, smsNumber);
		
		String newMessage = (String) payload.get("message");
		
		if (newMessage == null) {
			throw new NullMessageException();
		}

		chat.setMessage(newMessage);
		chat.sendButtonDoClick();
		
		return newMessage;
	}

	private void readMessage(String from, String smsNumber) throws ContactNotFoundException, ChatNotFoundException {
		// Only adds the read text to the log message; the value handed back to the caller is the
		// lastMessage field set by getLastMessageWhenChatLoaded.
		ChatPanel chat = (ChatPanel) getChat(from, smsNumber);
		final String chatMessage = getLastMessageWhenChatLoaded(chat);
		
		if (chatMessage != null) {
			message += ("\nMessage Content: " + chatMessage);
		} else {
			message += ("\nThere's no message in the chat");
		}
	}
	
	/**
	 * Clears lastMessage, then runs a task under TimeoutTaskRunner. The task loops until the
	 * conversation and chat panel are visible and shown, the conversation has content, and the
	 * message for mLastMessageUID is non-null; only then is lastMessage set.
	 */
	private String getLastMessageWhenChatLoaded(final ChatPanel chat) {
		final ChatConversationPanel conversation = chat.getChatConversationPanel();
		lastMessage = null;
		
		Runnable task = new Runnable() {
			
			public void run() {
				try {
					String chatMessage = null;
					
					do {
						// The UID is read again on every pass, with a limit of 1000 each time, so
						// a message that arrives while the loop waits is picked up.
						String lastMessageUID = (String) getFieldWithTimeout(conversation, "mLastMessageUID", 1000);
						chatMessage = conversation.getMessageContents(lastMessageUID);
					} while (   !conversation.isVisible() ||
								!chat.isVisible() || 
								!chat.isShown() || 
								conversation.getContent() == null || 
								chatMessage == null);
					
					lastMessage = chatMessage;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					logger.error("Unexpected error while waiting for Chat Panel visibility", e);
				}
			}
		};
		
		// Any exception from the runner, a timeout included, is dropped, so a chat that never
		// loads in time yields null rather than an error.
		try {
			TimeoutTaskRunner.execute(task, timeout, "Chat could't be opened");
		} catch (Exception e) {}
		
		return lastMessage;
	}

	/**
	 * Tries findChat with the given address first. On a miss, a chat is started for a plain number
	 * and the lookup is repeated with it. That number is the SMS number when given, or else the
	 * address cut at its first '@', so '1001@d' becomes '1001'. A second miss raises
	 * ChatNotFoundException.
	 */
	private Chat getChat(String from, String smsNumber) throws ContactNotFoundException, ChatNotFoundException {
		Chat chat = findChat(from, smsNumber);
		
		if (chat == null) {
			String phoneNumber = (smsNumber != null) ? smsNumber : from.replaceAll("@.+", "");
			
			mUiService.startChat(new String[] { phoneNumber });
			chat = findChat(phoneNumber, smsNumber);
			
			if (chat == null) {
				throw new ChatNotFoundException(phoneNumber);
			}
		}
		
		return chat;
	}

	/**
	 * Starts a chat for the IM address before searching, then tries the candidates in the order
	 * findPossibleContacts returns them and keeps the first non-null chat. No candidates at all
	 * raises ContactNotFoundException, while candidates that yield no chat give null.
	 */
	private Chat findChat(String address, String smsNumber) throws ContactNotFoundException {
		Chat chat = null;
		
		mUiService.startChat(new String[] { getImEmailAddress(address) });

		List<MetaContact> metaContactList = findPossibleContacts(address, smsNumber);

		if (metaContactList.isEmpty()) {
			throw new ContactNotFoundException(address);
		}
		
		for (MetaContact metaContact : metaContactList) {
			Contact contact = metaContact.getIMContact();
			
			if (metaContact.canBeMessaged() || contact != null) {
				chat = mUiService.getChat(contact, smsNumber);
				
				if (chat != null) {
					break;
				}
			}
		}
		
		return chat;
	}

	/**
	 * Collects candidates in this order: contacts matching the address as a number, contacts
	 * matching its IM address as an email, the contact found for that IM address in the IM
	 * account, and the contact for the SMS number when one is given. The same contact can appear
	 * more than once.
	 */
	public static List<MetaContact> findPossibleContacts(String address, String smsNumber) {
		List<MetaContact> metaContactList;
		String email = getImEmailAddress(address);
		
		MetaContact metaContact = 
				FVUIServerActivator.getContactListService().findMetaContactByContact(email, AccountUtils.getImAccount().getAccountUniqueID());

		metaContactList = FVUIServerActivator.getContactListService().findMetaContactByNumber(address);
		metaContactList.addAll(FVUIServerActivator.getContactListService().findMetaContactByEmail(email));
		
		if (metaContact != null) {
			metaContactList.add(metaContact);
		}
		
		if (smsNumber != null) {
			metaContactList.add(FVUIServerActivator.getContactListService().findMetaContactForSmsNumber(smsNumber));
		}
		
		return metaContactList;
	}
	
	/**
	 * An address without '@' gets '@' and the configured domain appended, so '1001' with domain
	 * 'd' gives '1001@d'; addresses that contain '@' are returned as given.
	 */
	public static String getImEmailAddress(String address) {
		String email = address;
		
		if (!address.contains("@") && !"".equals(imDomain)) {
			email = address + "@" + imDomain;
		}
		
		return email;
	}
	
	private Response.IStatus groupChat() {
		// Always answers NOT_IMPLEMENTED, for both GET and POST.
		Response.IStatus status = Response.Status.NOT_IMPLEMENTED;
		
		return status;
	}
	
	/**
	 * Each of these exceptions extends ForbiddenStateException, so a handler's first catch sends
	 * it to handleForbiddenState instead of the unexpected-error path; the text names the value
	 * that failed.
	 */
	@SuppressWarnings("serial")
	private class ContactNotFoundException extends ForbiddenStateException {
		ContactNotFoundException(String phoneNumber) { super("Contact for phone " + phoneNumber + " wasn't found"); }
	}
	
	@SuppressWarnings("serial")
	private class ChatNotFoundException extends ForbiddenStateException {
		ChatNotFoundException(String phoneNumber) { super("Chat for phone " + phoneNumber + " wasn't found"); }
	}
	
	@SuppressWarnings("serial")
	private class ChatLoginWindowNotVisibleException extends ForbiddenStateException { 
		ChatLoginWindowNotVisibleException() { super("Chat Login Window isn't displayed"); }
	}
	
	@SuppressWarnings("serial")
	private class NullMessageException extends ForbiddenStateException {
		NullMessageException() { super("There's no message in the request body"); }		
	}
	
	@SuppressWarnings("serial")
	private class CertificateDialogNotVisibleException extends ForbiddenStateException { 
		CertificateDialogNotVisibleException() { super("Certificate Dialog isn't displayed"); }
	}
	
	@SuppressWarnings("serial")
	private class JabberRegistrationFailedException extends ForbiddenStateException { 
		JabberRegistrationFailedException() { super("The Jabber Service Provider couldn't be registered"); }
	}
	
	/**
	 * Lists the five names that the switch in changePresenceState accepts.
	 */
	@SuppressWarnings("serial")
	private class InvalidStatusFailedException extends ForbiddenStateException { 
		InvalidStatusFailedException(String state) { super(	"Invalid state name: " + state + "\n" +
															"State names are upper camelcase.\n" +
															"Valid States are:\n" +
															"Away\n" +
															"Busy\n" +
															"DoNotDisturb\n" +
															"Online\n" +
															"InAMeeting\n"); }
	}
}
