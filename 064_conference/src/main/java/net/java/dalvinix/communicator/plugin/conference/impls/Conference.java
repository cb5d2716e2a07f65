/*
 * Tracks one meeting from creation or joining, through invitations and start, to connection or
 * cancellation, and drives the Swing dialogs tied to each step. When no ID is given, the
 * constructor asks the service for one. The ID comes back through onConferenceId, which sends
 * every queued invitation and then shows or schedules the starting dialog. Replies relayed by the
 * service go to each invitation handler, and an accept starts the meeting after a short delay if
 * the starting dialog is still pending. State changes pass through setConferenceState, which
 * notifies listeners, including this object, outside mConfLock. That lock guards the ID, states,
 * handler list and dialog fields, while two further locks guard the room connector IPs and the
 * audio override flag.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.ConfIdErrorDialog;
import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.FailedToJoinDialog;
import net.java.dalvinix.communicator.plugin.conference.StartingConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService.ConferenceState;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService.ConferenceStateListener;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService.ExportedConference;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService.RoomSystemType;
import net.java.dalvinix.communicator.plugin.conference.service.DialOutState;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UIService.ConferenceDialOutStatusCallback;
import net.java.dalvinix.communicator.service.gui.WindowID;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallConference.CallConferenceStateEnum;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.NetworkUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.json.simple.JSONObject;

/**
 * Acts as the service's ID callback, as the meeting object handed to the UI, and as a listener on
 * its own state changes, which start and stop the failed-to-join timer.
 */
public class Conference implements AbstractConferenceServiceImpl.ConferenceIdCallback, ExportedConference, ConferenceStateListener {

	private static final Logger sLog = Logger
			.getLogger(Conference.class);

	private static final ConfigurationService sConfigService = ConferenceActivator
			.getConfigService();

	private static final ThreadingService sThreadingService = ConferenceActivator
			.getThreadingService();

	/**
	 * Delay passed to the threading service before the starting dialog appears when invitations
	 * are auto-accepted, so an invitee who answers within it never sees the dialog.
	 */
	private static final int AUTOACCEPT_TIMEOUT = 2000;

	/**
	 * Delay before the failed-to-join dialog is shown. The pending run is cancelled if the state
	 * reaches CONNECTED or IDLE first.
	 */
	private static final int FAILED_TO_JOIN_TIMEOUT = 30000;

	/**
	 * Delay between an accept reply and the start request.
	 */
	private static final int START_CONF_TIMEOUT = 1000;

	/**
	 * Every network action, such as ID requests, invites, start, join, dial-out and hidden
	 * messages, goes through this service.
	 */
	private final AbstractConferenceServiceImpl mConfService;

	/**
	 * Stays null until the service supplies an ID. Invitations made before then wait in
	 * mConfInviteHandlers.
	 */
	private String mConfId;

	private final boolean mStartWithHostVideo;

	private final boolean mStartWithParticipantsVideo;

	/**
	 * When non-null, this side was invited and the initiator is sent joined messages and
	 * rejections.
	 */
	private final String mInitiator;

	private final ChatRoom mChatRoom;

	private final CallConference mCall;

	/**
	 * Filled from configuration in the constructor only for a new meeting, then replaced by
	 * updateRoomConnectorIPs. Callers receive copies.
	 */
	private final ArrayList<String> mRoomConnectorIPs = new ArrayList<String>();

	private final Object mRoomConnectorIPLock = new Object();

	/**
	 * Only ever set to true, so one auto-accept batch makes the starting dialog delayed for all
	 * later batches too.
	 */
	private boolean mAutoAccept = false;

	/**
	 * Non-null while the starting dialog exists, and that counts as started in hasStarted.
	 */
	private StartingConferenceDialogCreator mStartingConfDialog = null;

	/**
	 * At most one add-participants dialog is kept. Opening a new one disposes the old, and hiding
	 * it or inviteDialogClosed clears the field.
	 */
	private JDialog mAddParticipantsDialog;

	/**
	 * Built once per meeting and then only shown or hidden.
	 */
	private final JDialog mFailedToJoinDialog = new FailedToJoinDialog(this);

	/**
	 * One handler per inviteParticipants call. It is copied under mConfLock before each
	 * notification so the handlers run without the lock.
	 */
	private final List<ConferenceInvitationHandler> mConfInviteHandlers = new ArrayList<ConferenceInvitationHandler>();

	/**
	 * Copy-on-write lets notifyConferenceStateListeners iterate without a lock while listeners are
	 * added or removed.
	 */
	private final List<ConferenceStateListener> mListeners = new CopyOnWriteArrayList<>();

	private final Object mConfLock = new Object();

	/**
	 * Set by cancel and never cleared. It makes onConferenceId drop an ID that arrives later.
	 */
	private boolean mIsCancelled = false;

	/**
	 * Starts at IDLE and changes only through setConferenceState.
	 */
	private ConferenceState mConfState = ConferenceState.IDLE;

	private DialOutState mDialOutState = DialOutState.NOATTEMPT;

	/**
	 * Non-null while a delayed starting dialog is pending. This also counts as started.
	 */
	private CancellableRunnable mShowStartingDialogRunnable;

	private CancellableRunnable mShowFailedToJoinRunnable;

	/**
	 * Handed to the service on every start request.
	 */
	private final ConferenceClientNotInstalledCallback mNotInstalledCallback;

	/**
	 * True only while this object has asked the service to override audio auto-connect, so
	 * clearAutoConnectOverride undoes only its own override.
	 */
	private boolean mOverridenAutoConnectAudio = false;

	private final Object mOverridenAutoConnectAudioLock = new Object();

	/**
	 * Default selector callback: selected contacts go on with no chat room, no call and
	 * auto-accept off.
	 */
	protected final UIService.ContactSelectorCallback
			defaultCallback = new UIService.ContactSelectorCallback() {

		@Override
		public void onContactsReceived(Set<MetaContact> contacts) {
			sLog.debug("Got participants list " + contacts);
			handleContactsReceived(contacts, null, null, false);
		}
	};;

	public Conference(AbstractConferenceServiceImpl confService, String id, boolean startWithHostVideo,
			boolean startWithParticipantsVideo, String initiator, CallConference call, ChatRoom chatRoom,
			ConferenceClientNotInstalledCallback notInstalledCallback) {
		sLog.info("Creating a new conference: " + this);
		mConfService = confService;
		mConfId = id;
		mStartWithHostVideo = startWithHostVideo;
		mStartWithParticipantsVideo = startWithParticipantsVideo;
		mInitiator = initiator;
		mCall = call;
		mChatRoom = chatRoom;
		mNotInstalledCallback = notInstalledCallback;
		// Registered first so that state changes drive this object's own dialog timers.
		addConferenceStateListener(this);

		// A null ID means a new meeting. An ID is requested and the room connector IPs come from
		// configuration.
		if (mConfId == null) {
			// Request ID from the conference service
			requestId();

			ArrayList<String> ips = new ArrayList<String>();
			ips.add(sConfigService.global().getString(
					"plugin.conference.accessionmeeting.ROOM_CONNECTOR_IP_1"));
			ips.add(sConfigService.global().getString(
					"plugin.conference.accessionmeeting.ROOM_CONNECTOR_IP_2"));

			// Each of the two configured values is skipped if null and trimmed, so surrounding
			// spaces don't fail the IPv4 check. Values that aren't IPv4 are logged and dropped.
			for (String ip : ips) {
				if (ip != null) {
					ip = ip.trim();
					if (NetworkUtils.isIPv4Address(ip)) {
						mRoomConnectorIPs.add(ip);
					} else {
						sLog.error("Malformatted IP address from branding: " + ip);
					}
				}
			}
		}
	}

	/**
	 * Builds a handler for the batch, closes the contact selector and queues the handler. With an
	 * ID already known the invites go out at once, or else onConferenceId sends them later. A
	 * starting dialog is shown, or scheduled under auto-accept, unless one already exists or the
	 * meeting is connecting.
	 */
	public void inviteParticipants(Set<MetaContact> contacts, ChatRoom chatRoom, CallConference call,
			boolean autoAccept) {

		sLog.debug("Inviting Participants to conf: " + mConfId);

		ConferenceInvitationHandler confInviteHandler = new ConferenceInvitationHandler(this, contacts, chatRoom,
				call, autoAccept);

		// Hide dialog if it exists
		hideContactSelectDialog();

		synchronized (mConfLock) {

			// Only raised, never lowered, so a later manual batch doesn't undo an earlier
			// auto-accept.
			if (autoAccept) {
				mAutoAccept = autoAccept;
			}

			mConfInviteHandlers.add(confInviteHandler);

			// Send invites now if we already have an ID.
			if (mConfId != null) {

				sLog.debug("Sending invites as we already have an id");
				confInviteHandler.sendInvites();

				// If we already have an ID and we have not displayed the
				// starting popup then display it now.
				if (!hasStarted()) {
					sLog.debug("Displaying starting conf dialog as we already have an id");

					// If autoaccept enabled then schedule runnable to display
					// if participant fails to answer invite within set time
					if (!mAutoAccept) {
						// Without auto-accept the starting dialog appears at once.
						mStartingConfDialog = new StartingConferenceDialogCreator(this);
						mStartingConfDialog.show();
					} else {
						if (mShowStartingDialogRunnable == null) {
							scheduleStartingConfRunnable();
						}
					}
				} else {
					String logMessage = "Don't display Starting Conf dialog. Dialog already displayed? "
							+ (mStartingConfDialog != null)
							+ ", Dialog scheduled? " + (mShowStartingDialogRunnable != null)
							+ ", Conference joined? " + hasConnected();
					sLog.debug(logMessage);
				}
			}
		}
	}

	@Override
	public void inviteByPairing(String contact) {
		sLog.debug("Inviting room system with pairing code " + contact);
		mConfService.inviteByPairing(contact);
	}

	@Override
	public void inviteRoomSIPCallOut(String address) {
		sLog.debug("Inviting room system by SIP call-out, details: " + address);
		mConfService.inviteRoomCallOut(address, RoomSystemType.SIP);
	}

	@Override
	public void inviteRoomH323CallOut(String address) {
		sLog.debug("Inviting room system by H.323 call-out, details: " + address);
		mConfService.inviteRoomCallOut(address, RoomSystemType.H323);
	}

	/**
	 * Marked ATTEMPTING before the request so getDialOutState reports the attempt.
	 * onDialOutStateChange resets it to NOATTEMPT.
	 */
	@Override
	public void inviteDialOut(String number, String displayName) {
		sLog.debug("Inviting participant by phone, number: " + number
				+ ", display name: " + Hasher.logHasher(displayName));
		synchronized(mConfLock) {
			mDialOutState = DialOutState.ATTEMPTING;
		}
		mConfService.inviteDialOut(number, displayName);
	}

	@Override
	public void cancelDialOut() {
		sLog.debug("Cancelling dial-out attempt");
		synchronized (mConfLock) {
			mDialOutState = DialOutState.CANCELLING;
		}
		mConfService.cancelDialOut();
	}

	protected void handleContactsReceived(Set<MetaContact> contacts, ChatRoom chatRoom, CallConference call,
			boolean autoAccept) {

		sLog.debug("Handling contacts received " + contacts + ", chat room " + chatRoom + " and call " + call
				+ ", autoAccept = " + autoAccept);

		// An empty contact set starts the meeting directly unless a joined chat room can be
		// invited. For example, an empty set with a null room starts the meeting, while an empty
		// set with a joined room still goes through inviteParticipants.
		if (contacts.isEmpty() && (chatRoom == null || !chatRoom.isJoined())) {
			// Nobody to invite, so just start the conference
			mConfService.startConference(mConfId, mNotInstalledCallback);
		} else {
			inviteParticipants(contacts, chatRoom, call, autoAccept);
		}
	}

	/**
	 * Opens the contact selector with the default callback. On Mac it also hides the main window
	 * once that dialog is hidden or closed.
	 */
	public void handleAddParticipant(Map<String, String> conf) {
		showContactSelectDialog(false);

		// On Mac, bring the dialog to the front and hide the main window
		// once the dialog is hidden or closed
		if (OSUtils.IS_MAC) {
			// Queued on the EDT after the selector's own creation, which either ran synchronously
			// or was queued earlier, so the dialog field is normally set when this runs.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (mAddParticipantsDialog == null) {
						return;
					}
					mAddParticipantsDialog.toFront();
					mAddParticipantsDialog.addComponentListener(new ComponentAdapter() {

						@Override
						public void componentHidden(ComponentEvent evt) {
							sLog.debug("Window hidden, so hiding main window");
							UIService uiService = ConferenceActivator.getUIService();
							WindowID windowId = ExportedWindow.MAIN_WINDOW;
							uiService.hideExportedWindow(windowId);
						}

					});
					mAddParticipantsDialog.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosed(WindowEvent event) {
							sLog.debug("Window closed, so hide main window");
							UIService uiService = ConferenceActivator.getUIService();
							WindowID windowId = ExportedWindow.MAIN_WINDOW;
							uiService.hideExportedWindow(windowId);
						}
					});
				}
			});
		}
	}

	@Override
	public ArrayList<String> getEmailInviteStrings() {
		ArrayList<String> strings = new ArrayList<String>();

		ConferenceInvitationEmail email = new ConferenceInvitationEmail(this);

		strings.add(email.getInviteEmailSubject());
		strings.add(email.getInviteEmailBody());

		return strings;
	}

	public void showContactSelectDialog(boolean openOnOtherTab) {
		showContactSelectDialog(null, defaultCallback, openOnOtherTab);
	}

	/**
	 * Runs on the EDT only, re-queuing itself from other threads because it creates and shows
	 * Swing windows.
	 */
	protected void showContactSelectDialog(final Set<MetaContact> preselected,
			final UIService.ContactSelectorCallback callback, final boolean openOnOtherTab) {

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showContactSelectDialog(preselected, callback, openOnOtherTab);
				}
			});
			return;
		}

		// Disposing the previous dialog keeps a single add-participants window per meeting.
		if (mAddParticipantsDialog != null) {
			sLog.debug("Dispose of old dialog " + mAddParticipantsDialog.hashCode());
			mAddParticipantsDialog.dispose();
		}

		UIService uiService = ConferenceActivator.getUIService();

		// hasStarted and hasConnected are read under the same lock the state changes use, so the
		// dialog gets a consistent view.
		synchronized (mConfLock) {
			mAddParticipantsDialog = uiService.createInviteToConferenceDialog(this,
					callback, preselected, hasStarted(), hasConnected(), openOnOtherTab);
		}

		sLog.debug("new Dialog is " + mAddParticipantsDialog.hashCode());

		mAddParticipantsDialog.setVisible(true);
	}

	/**
	 * Re-queues itself onto the EDT, then disposes and clears the dialog if one exists. It does
	 * nothing when none is open.
	 */
	private void hideContactSelectDialog() {

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					hideContactSelectDialog();
				}
			});
			return;
		}

		if (mAddParticipantsDialog != null) {
			sLog.debug("Dispose of dialog " + mAddParticipantsDialog.hashCode());
			mAddParticipantsDialog.dispose();
			mAddParticipantsDialog = null;
		}
	}

	/**
	 * Returns true if it disposed a visible starting dialog or cancelled a pending one.
	 * onAcceptReceived relies on that result to start the meeting only once. A dialog that exists
	 * but is not visible is left in place.
	 */
	private boolean hideStartingConfDialog() {

		boolean hadEffect = false;
		synchronized (mConfLock) {
			if (mStartingConfDialog != null && mStartingConfDialog.isVisible()) {
				mStartingConfDialog.dispose();
				mStartingConfDialog = null;
				hadEffect = true;
			}
			if (mShowStartingDialogRunnable != null) {
				mShowStartingDialogRunnable.cancel();
				mShowStartingDialogRunnable = null;
				hadEffect = true;
			}
		}

		sLog.debug("Hid or prevented Starting Conference dialog? " + hadEffect);
		return hadEffect;
	}

	/**
	 * The pending timer is cancelled under the lock, and the dialog is hidden on the EDT. Either
	 * step does nothing when nothing is pending or shown.
	 */
	private void hideFailedToJoinDialog() {

		synchronized (mConfLock) {
			if (mShowFailedToJoinRunnable != null) {
				mShowFailedToJoinRunnable.cancel();
				mShowFailedToJoinRunnable = null;
			}
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				sLog.debug("Hide failed to join dialog for " + Conference.this);
				mFailedToJoinDialog.setVisible(false);
			}
		});
	}

	public AbstractConferenceServiceImpl getConfService() {
		return mConfService;
	}

	/**
	 * The answer arrives asynchronously in onConferenceId.
	 */
	public void requestId() {
		mConfService.requestConferenceId(this);
	}

	/**
	 * Each relayed reply is forwarded to every handler, and the handlers decide whether it
	 * concerns them.
	 */
	public void onInviteAckReceived(String from) {
		sLog.debug("Invite ack received from " + from + " for: " + this);

		List<ConferenceInvitationHandler> handlers;
		synchronized (mConfLock) {
			// Take a copy of the list so that we do not hold the lock while
			// notifying the handlers.
			handlers = new ArrayList<ConferenceInvitationHandler>(mConfInviteHandlers);
		}

		for (ConferenceInvitationHandler confInviteHandler : handlers) {
			confInviteHandler.onAckReceived(from);
		}
	}

	/**
	 * Schedules the start rather than doing it inline, then forwards the accept to every handler
	 * when the delay ends.
	 */
	public void onAcceptReceived(final String from) {
		sLog.debug("Invite accept received from " + from + " for: " + this);

		// Use a runnable so we can delay starting
		CancellableRunnable startingRunnable = new CancellableRunnable() {
			@Override
			public void run() {

				sLog.debug("Starting conference after timeout: " + this);

				// Only start the conference if the starting dialog was still
				// shown or scheduled
				List<ConferenceInvitationHandler> handlers;
				synchronized (mConfLock) {
					// Java monitors are re-entrant, so this nested lock is allowed. Because
					// hideStartingConfDialog clears both fields, only the first accept that finds
					// a dialog shown or scheduled starts the meeting, and later accepts only
					// notify handlers.
					if (hideStartingConfDialog()) {
						mConfService.startConference(mConfId, mNotInstalledCallback);
					}

					// Take a copy of the list so that we do not hold the lock
					// while notifying the handlers.
					handlers = new ArrayList<ConferenceInvitationHandler>(
							mConfInviteHandlers);
				}

				for (ConferenceInvitationHandler confInviteHandler : handlers) {
					confInviteHandler.onAcceptReceived(from);
				}
			}
		};
		sThreadingService.schedule("Conference.delayStart", startingRunnable, START_CONF_TIMEOUT);

	}

	public void onJoinedReceived(String from) {
		sLog.debug("Conference joined received from " + from + " for: " + this);

		List<ConferenceInvitationHandler> handlers;
		synchronized (mConfLock) {
			// Take a copy of the list so that we do not hold the lock while
			// notifying the handlers.
			handlers = new ArrayList<ConferenceInvitationHandler>(mConfInviteHandlers);
		}

		for (ConferenceInvitationHandler confInviteHandler : handlers) {
			confInviteHandler.onJoinedReceived(from);
		}
	}

	public void onRejectReceived(String from) {
		sLog.debug("Reject received from " + from + " for " + this);

		List<ConferenceInvitationHandler> handlers;
		synchronized (mConfLock) {
			// Take a copy of the list so that we do not hold the lock while
			// notifying the handlers.
			handlers = new ArrayList<ConferenceInvitationHandler>(mConfInviteHandlers);
		}

		for (ConferenceInvitationHandler confInviteHandler : handlers) {
			confInviteHandler.onRejectReceived(from);
		}
	}

	@Override
	public void inviteDialogClosed() {
		if (mAddParticipantsDialog != null) {
			sLog.debug("Set mAddParticipantsDialog to null");
			mAddParticipantsDialog = null;
		}
	}

	public void start() {
		mConfService.startConference(mConfId, mNotInstalledCallback);
	}

	/**
	 * Resets to IDLE, which hides the failed-to-join dialog through the listener, then repeats
	 * what the old state was doing. JOINING joins again and STARTING starts again, and any other
	 * state falls back to joining with a warning.
	 */
	public void retryJoin() {

		ConferenceState oldConfState;
		synchronized (mConfLock) {
			oldConfState = mConfState;
			setConferenceState(ConferenceState.IDLE);
		}

		sLog.info("Retrying join from state " + oldConfState);

		switch (oldConfState) {
		case JOINING:
			mConfService.joinConference(mConfId, mInitiator, mChatRoom, mCall);
			break;
		case STARTING:
			mConfService.startConference(mConfId, mNotInstalledCallback);
			break;
		default:
			sLog.warn("Called retry when in state " + oldConfState);
			mConfService.joinConference(mConfId, mInitiator, mChatRoom, mCall);
			break;
		}
	}

	@Override
	public void onConferenceId(String id) {
		sLog.info("New conference ID " + this);
		if (id == null) {
			// Failed to get an ID so cancel
			sLog.error("Null conference ID received on " + this);
			cancel(true);
			hideStartingConfDialog();
			return;
		}

		// Take a copy of the list so that we do not hold the lock while
		// notifying the handlers.
		List<ConferenceInvitationHandler> handlers;

		synchronized (mConfLock) {
			// Checked under the same lock cancel uses, so an ID arriving after cancellation never
			// triggers invites.
			if (mIsCancelled) {
				sLog.debug("Ignoring conf ID as meeting (" +this + ") has been cancelled: " + id);
				return;
			}
			mConfId = id;

			sLog.info("Saved new conf ID " + this);

			handlers = new ArrayList<ConferenceInvitationHandler>(mConfInviteHandlers);
		}

		sLog.debug("Sending invites as we now have an id");

		for (ConferenceInvitationHandler confInviteHandler : handlers) {
			confInviteHandler.sendInvites();
		}

		// Dialog work is done on the EDT. An open add-participants dialog is told the meeting now
		// exists, and otherwise the starting dialog is shown or scheduled if nothing has started.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (mConfLock) {
					if (mAddParticipantsDialog != null) {
						if (mAddParticipantsDialog instanceof UIService.ConferenceCreatedCallback) {
							((
									UIService.ConferenceCreatedCallback
									)mAddParticipantsDialog).onConfCreated(Conference.this);
						} else {
							sLog.warn("Cannot enable add partipants UI as dialog not instance of ConferenceUrlCallback");
						}
					} else if (!hasStarted()) {
						sLog.debug("Displaying starting conf dialog as we now have an id");

						// If autoaccept enabled then schedule runnable to
						// display if participant fails to answer invite within
						// set
						// time
						if (!mAutoAccept) {
							mStartingConfDialog = new StartingConferenceDialogCreator(Conference.this);
							mStartingConfDialog.show();
						} else {
							if (mShowStartingDialogRunnable == null) {
								scheduleStartingConfRunnable();
							}
						}
					}
				}
			}
		});
	}

	public void onConferenceStarted() {
		List<ConferenceInvitationHandler> handlers;
		synchronized (mConfLock) {
			// Take a copy of the list so that we do not hold the lock while
			// notifying the handlers.
			handlers = new ArrayList<>(mConfInviteHandlers);
		}

		for (ConferenceInvitationHandler confInviteHandler : handlers) {
			confInviteHandler.onConferenceStarted();
		}
	}

	/**
	 * The host-wait stage counts as reaching the meeting, so the failed-to-join timer and dialog
	 * are cleared and the initiator is told.
	 */
	public void onConferenceWaitingForHost() {
		String conferenceId;
		synchronized (mConfLock) {
			conferenceId = mConfId;
		}

		hideFailedToJoinDialog();

		// If this conference has an initiator then notify it we have
		// joined
		if (mInitiator != null) {
			sLog.debug("Sending joined message to conference initiator");
			final JSONObject msgJson = mConfService.createJoinedMessage(conferenceId, mInitiator);
			mConfService.sendHiddenMessage(mInitiator, msgJson);
		}
	}

	/**
	 * Setting CONNECTED first lets the state listener clear the audio override and the
	 * failed-to-join dialog before the handlers are told.
	 */
	public void onConferenceJoined() {
		sLog.debug("Conference joined");
		setConferenceState(ConferenceState.CONNECTED);

		List<ConferenceInvitationHandler> handlers;
		String confId;
		synchronized (mConfLock) {
			// Take a copy of the list so that we do not hold the lock while
			// notifying the handlers.
			handlers = new ArrayList<ConferenceInvitationHandler>(mConfInviteHandlers);
			confId = mConfId;
		}

		for (ConferenceInvitationHandler confInviteHandler : handlers) {
			confInviteHandler.onConferenceJoined();
		}

		// If this conference has an initiator then notify it we have
		// joined
		if (mInitiator != null) {
			sLog.debug("Sending joined message to conference initiator");
			final JSONObject msgJson = mConfService.createJoinedMessage(confId, mInitiator);
			mConfService.sendHiddenMessage(mInitiator, msgJson);

			// Notify the initiating call that we've joined
			if (mCall != null) {
				mCall.setCallState(CallConferenceStateEnum.DEFAULT);
			}
		} else if (mCall != null) {
			// Started from a call without an initiator, so tell the invitees
			// that the host has joined
			sLog.debug("Send HostJoined message to invitees");
			for (ConferenceInvitationHandler confInviteHandler : handlers) {
				confInviteHandler.sendHostJoined();
			}
		} else {
			sLog.debug("Not sending joined message: No conference initiator");
		}
	}

	/**
	 * Only when joining from a call is audio auto-connect overridden, and the flag records that it
	 * must be undone later.
	 */
	void preparingToJoinConference() {
		sLog.info("Preparing to join conference: " + this);
		// If we're joining a call then make sure not to attempt auto-connect
		// audio
		if (mCall != null) {
			synchronized(mOverridenAutoConnectAudioLock) {
				mConfService.overrideAutoConnectAudio(true);
				mOverridenAutoConnectAudio = true;
			}
		}
	}

	void failedToPrepareToJoinConference() {
		sLog.info("Failed to prepare to join conference: " + this);
		clearAutoConnectOverride();
	}

	/**
	 * Undoes the override once at most, because the flag is cleared. It is reached on failed
	 * preparation, on CONNECTED and when the failed-to-join timer fires.
	 */
	private void clearAutoConnectOverride() {
		synchronized (mOverridenAutoConnectAudioLock) {
			if (mOverridenAutoConnectAudio) {
				mConfService.overrideAutoConnectAudio(false);
				mOverridenAutoConnectAudio = false;
			}
		}
	}

	@Override
	public boolean startWithHostVideo() {
		return mStartWithHostVideo;
	}

	@Override
	public boolean startWithParticipantsVideo() {
		return mStartWithParticipantsVideo;
	}

	/**
	 * True when a starting dialog exists or is scheduled, or the state is JOINING, STARTING or
	 * CONNECTED. Callers use it to avoid a second starting dialog.
	 */
	public boolean hasStarted() {
		boolean existingConf;
		synchronized (mConfLock) {
			existingConf = mStartingConfDialog != null
					|| mShowStartingDialogRunnable != null
					|| isConnectingOrConnected();
		}

		return existingConf;
	}

	/**
	 * True for CONNECTED, JOINING and STARTING, and false for any other state such as IDLE.
	 */
	public boolean isConnectingOrConnected() {
		synchronized (mConfLock) {
			return mConfState == ConferenceState.CONNECTED
					|| mConfState == ConferenceState.JOINING
					|| mConfState == ConferenceState.STARTING;
		}
	}

	public boolean hasConnected() {
		synchronized (mConfLock) {
			return mConfState == ConferenceState.CONNECTED;
		}
	}

	@Override
	public void addConferenceStateListener(ConferenceStateListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeConferenceStateListener(ConferenceStateListener listener) {
		mListeners.remove(listener);
	}

	private void notifyConferenceStateListeners(ConferenceState confState) {
		for (ConferenceStateListener listener : mListeners) {
			listener.onConferenceStateChanged(confState);
		}
	}

	/**
	 * Setting the current state again returns early, so listeners only see real changes. For
	 * example, a repeated JOINING won't restart the failed-to-join timer.
	 */
	void setConferenceState(ConferenceState confState) {
		synchronized (mConfLock) {
			if (mConfState == confState) {
				// Nothing to do
				return;
			} else {
				sLog.info("Set conference state to " + confState + " from " + mConfState);
				mConfState = confState;
			}
		}

		// Trigger listeners outside synchronisation to avoid deadlocks
		sLog.debug("Notify conference state listeners");
		// Listeners run after the lock is released, so a listener that takes mConfLock itself
		// won't block another thread holding it.
		notifyConferenceStateListeners(confState);
	}

	/**
	 * JOINING and STARTING replace any pending failed-to-join timer. CONNECTED and IDLE cancel it
	 * and hide the dialog. Other states change nothing here.
	 */
	@Override
	public void onConferenceStateChanged(ConferenceState state) {

		// Perform internal updates in response to state changes
		switch (state) {
			case JOINING:
			case STARTING:
				// Show the failed to join dialog if we don't connect in time
				scheduleFailedToJoinRunnable();
				break;
			case CONNECTED:
				clearAutoConnectOverride();
				hideFailedToJoinDialog();
				break;
			case IDLE:
				hideFailedToJoinDialog();
				break;
		}
	}

	/**
	 * Replaces the list's contents in place under its own lock, so readers of getRoomConnectorIPs
	 * see either the old set or the new one.
	 */
	public void updateRoomConnectorIPs(ArrayList<String> roomConnectorIPs) {
		synchronized (mRoomConnectorIPLock) {
			sLog.debug("Updating room connector info. Was: " + mRoomConnectorIPs + ", Now: " + roomConnectorIPs);
			mRoomConnectorIPs.clear();
			mRoomConnectorIPs.addAll(roomConnectorIPs);
		}
	}

	/**
	 * Any result ends the attempt, so the state returns to NOATTEMPT before the UI is told.
	 */
	public void onDialOutStateChange(DialOutResult error) {
		synchronized (mConfLock) {
			mDialOutState = DialOutState.NOATTEMPT;
		}
		updateDialOutUI(false, error);
	}

	public void onDialOutCancelStateChange(DialOutResult error) {
		sLog.debug("Dial-out cancel state change, result: " + error);
		synchronized (mConfLock) {
			mDialOutState = DialOutState.NOATTEMPT;
		}
		updateDialOutUI(true, error);
	}

	/**
	 * Updates the relevant dialog (new or existing) when a dial-out completes
	 * (or cancels).
	 * @param isCancel indicates if this update is for a dial-out cancel event
	 *   (true) or dial-out complete (false)
	 * @param error description of error
	 */
	private void updateDialOutUI(final boolean isCancel, final DialOutResult error) {
		sLog.debug("Update for new dial-out status: isCancel: " + isCancel
				+ ", error: " + error);
		// On the EDT, an open dialog implementing the status callback gets one of four calls
		// chosen by isCancel and SUCCESS. With no dialog, only failures surface as an error
		// dialog. For example, TIMEOUT on a normal dial-out calls onDialOutFailed with its short
		// message ID, or with no dialog shows the failed title with its long message.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (mConfLock) {
					if (mAddParticipantsDialog != null) {
						if (mAddParticipantsDialog
								instanceof ConferenceDialOutStatusCallback) {
							ConferenceDialOutStatusCallback addParticDialog =
									(ConferenceDialOutStatusCallback) mAddParticipantsDialog;

							if (!isCancel) {
								if (error.equals(DialOutResult.SUCCESS)) {
									addParticDialog.onDialOutSuccess();
								} else {
									addParticDialog.onDialOutFailed(error.getShortMessageId());
								}
							} else {
								if (error.equals(DialOutResult.SUCCESS)) {
									addParticDialog.onDialOutCancelSuccess();
								} else {
									addParticDialog.onDialOutCancelFailed();
								}
							}
						} else {
							sLog.warn("Cannot update add partipants UI as dialog not instance of ConferenceDialOutStatusCallback");
						}
					} else {
						// A successful result with no dialog open is silent.
						if (!error.equals(DialOutResult.SUCCESS)) {
							String title = isCancel ?
									"plugin.conference.DIAL_OUT_CANCEL_FAILED_TITLE" :
									"plugin.conference.DIAL_OUT_FAILED_TITLE";

							showErrorDialog(title, error.getMessageId());
						}
					}
				}
			}
		});
	}

	/**
	 * All three dialogs are closed first, so the error isn't shown alongside the starting,
	 * failed-to-join or selector windows.
	 */
	protected void handleErrorDialog(String message) {
		hideContactSelectDialog();
		hideStartingConfDialog();
		hideFailedToJoinDialog();
		showErrorDialog("service.gui.ERROR", message);
	}

	/**
	 * The add-participants dialog, which may be null, is passed as the error dialog's owner.
	 */
	private void showErrorDialog(String title, String message) {
		mConfService
		.showErrorDialogWithOwner(
				title,
				message, mAddParticipantsDialog);
	}

	/**
	 * Re-queues itself onto the EDT before building the ID error dialog, which is parented to the
	 * current add-participants dialog.
	 */
	protected void handleIdError(final String error) {

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					handleIdError(error);
				}
			});
			return;
		}

		sLog.debug("Display ID error dialog");
		ConfIdErrorDialog dialog = new ConfIdErrorDialog(mAddParticipantsDialog, this, error);
		dialog.showDialog();
	}

	@Override
	public String toString() {
		// Appends the ID for logs, giving "-(null)" before an ID arrives.
		return super.toString() + "-(" + mConfId + ")";
	}

	@Override
	public String getConfId() {
		synchronized (mConfLock) {
			return mConfId;
		}
	}

	@Override
	public ArrayList<String> getRoomConnectorIPs() {
		synchronized (mRoomConnectorIPLock) {
			return new ArrayList<String>(mRoomConnectorIPs);
		}
	}

	@Override
	public String getJoinConferenceUrl() {
		return mConfService.getJoinConferenceUrl();
	}

	@Override
	public String getFormattedConfId() {

		// Inserts a space after the third and then the sixth digit. For example, "123456789"
		// becomes "123 456789" and then "123 456 789". IDs of six characters or fewer are returned
		// unchanged.
		StringBuilder formattedId;
		synchronized (mConfLock) {
			formattedId = new StringBuilder(mConfId);
			if (mConfId.length() > 6) {
				formattedId.insert(3, " ");
				formattedId.insert(7, " ");
			} else {
				sLog.warn("Unable to format conference ID as it is too short: " + mConfId);
			}
		}
		return formattedId.toString();
	}

	@Override
	public DialOutState getDialOutState() {
		synchronized (mConfLock) {
			return mDialOutState;
		}
	}

	@Override
	public void cancel(boolean cancelInvites) {
		sLog.info("Cancelling conference " + this + ", cancelInvites = "
				+ cancelInvites);
		// Hide any dialogs that exist
		hideStartingConfDialog();
		hideFailedToJoinDialog();
		hideContactSelectDialog();

		List<ConferenceInvitationHandler> handlers;
		synchronized (mConfLock) {
			mIsCancelled = true;
			// Take a copy of the list so that we do not hold the lock while
			// notifying the handlers.
			handlers = new ArrayList<ConferenceInvitationHandler>(mConfInviteHandlers);
		}
		if (cancelInvites) {
			sLog.debug("Cancelling invites " + handlers);
			for (ConferenceInvitationHandler confInviteHandler : handlers) {
				confInviteHandler.cancelInvites();
			}
		}

		// Let the service know the conference has been cancelled
		mConfService.onConferenceCancelled();
	}

	/**
	 * A rejection is sent only when there is an initiator or chat room to send it to.
	 */
	public void sendReject() {
		if (mInitiator != null || mChatRoom != null) {
			sLog.debug("Sending rejection to " + mInitiator + ", room " + mChatRoom);
			// Send reject messages
			mConfService.rejectConferenceInvite(mConfId,
					mInitiator, mChatRoom, mCall, false);
		}
	}

	/**
	 * Any pending run is replaced, so at most one delayed starting dialog is queued.
	 */
	private void scheduleStartingConfRunnable() {
		synchronized (mConfLock) {
			sLog.debug("Scheduling Starting Conf Runnable for " + mConfId);
			if (mShowStartingDialogRunnable != null) {
				mShowStartingDialogRunnable.cancel();
			}

			mShowStartingDialogRunnable = new CancellableRunnable() {

				@Override
				public void run() {
					synchronized (mConfLock) {
						// The dialog is skipped if it already exists or the meeting is connecting.
						// The field is cleared either way so hasStarted stops counting the
						// finished run.
						if (mStartingConfDialog == null && !isConnectingOrConnected()) {
							mStartingConfDialog = new StartingConferenceDialogCreator(
									Conference.this);
							mStartingConfDialog.show();
						}
						mShowStartingDialogRunnable = null;
					}
				}
			};

			sThreadingService.schedule("ConfAutoAcceptTimeout",
					mShowStartingDialogRunnable, AUTOACCEPT_TIMEOUT);
		}
	}

	/**
	 * Replaces any pending timer, and the run is scheduled on the EDT because it shows a Swing
	 * dialog. Firing also drops the audio override.
	 */
	private void scheduleFailedToJoinRunnable() {
		synchronized (mConfLock) {
			if (mShowFailedToJoinRunnable != null) {
				mShowFailedToJoinRunnable.cancel();
			}

			mShowFailedToJoinRunnable = new CancellableRunnable() {

				@Override
				public void run() {
					sLog.info("Showing failed to join dialog for " + Conference.this);
					mFailedToJoinDialog.setVisible(true);
					// Stop overriding audio auto-connect
					clearAutoConnectOverride();
				}
			};

			sThreadingService.scheduleOnEDT("Conference.failedToJoin",
					mShowFailedToJoinRunnable, FAILED_TO_JOIN_TIMEOUT);
		}
	}

	/**
	 * Enum representing results for a dial-out attempt
	 */
	public enum DialOutResult {
		/**
		 * UNKNOWN, BUSY and UNAVAILABLE share the general long message but differ in their short
		 * one. CANCEL_FAILED overrides only the long message, and SUCCESS overrides neither, so
		 * both of its IDs are null.
		 */
		UNKNOWN {
			@Override
			public String getMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_GENERAL";
			}

			@Override
			public String getShortMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_GENERAL_SHORT";
			}
		},
		BUSY {
			@Override
			public String getMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_GENERAL";
			}

			@Override
			public String getShortMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_BUSY_SHORT";
			}
		},
		UNAVAILABLE {
			@Override
			public String getMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_GENERAL";
			}

			@Override
			public String getShortMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_UNAVAILABLE_SHORT";
			}
		},
		TIMEOUT {
			@Override
			public String getMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_TIMEOUT";
			}

			@Override
			public String getShortMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_TIMEOUT_SHORT";
			}
		},
		HUNGUP{
			@Override
			public String getMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_HUNGUP";
			}

			@Override
			public String getShortMessageId() {
				return "plugin.conference.DIAL_OUT_FAILED_HUNGUP_SHORT";
			}
		},
		CANCEL_FAILED {
			@Override
			public String getMessageId() {
				return "plugin.conference.DIAL_OUT_CANCEL_FAILED_MESSAGE";
			}
		},
		/**
		 * updateDialOutUI compares against SUCCESS to choose between the success and failure
		 * paths, so its null message IDs never reach an error dialog there.
		 */
		SUCCESS;

		/**
		 * Returns message bundle ID to use for a more detailed error dialog
		 * to explain to the user what happened.
		 * @return message bundle ID, null by default
		 */
		public String getMessageId() {
			return null;
		}

		/**
		 * Returns message bundle ID to use for short error information, e.g. in
		 * the Add Participants dialog to say why a dial-out failed.
		 * @return message bundle ID, null by default
		 */
		public String getShortMessageId() {
			return null;
		}
	}
}
