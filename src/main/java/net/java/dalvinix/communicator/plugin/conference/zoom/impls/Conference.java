package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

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

import net.java.dalvinix.communicator.plugin.conference.zoom.ConfIdErrorDialog;
import net.java.dalvinix.communicator.plugin.conference.zoom.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.zoom.FailedToJoinDialog;
import net.java.dalvinix.communicator.service.conference.ConferenceService.RoomSystemType;
import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.WindowID;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.json.simple.JSONObject;

/**
 * A single Zoom conference, tracking its state, invitations and dialogs.
 */
public class Conference
    implements AbstractConferenceServiceZoomImpl.ConferenceIdCallback,
    ExportedConference, SingleConferenceStateListener
{

  /**
   * The logger for this class
   */
  private static final Logger sLog = Logger.getLogger(Conference.class);

  /**
   * Used to read configuration
   */
  private static final ConfigurationService sConfigService =
      ZoomActivator.getConfigService();

  /**
   * Used to schedule the show of the {@link #mFailedToJoinDialog}
   */
  private static final ThreadingService sThreadingService =
      ZoomActivator.getThreadingService();

  /**
   * The time to wait before showing the failed to join dialog
   */
  private static final int FAILED_TO_JOIN_TIMEOUT_MS = 30000;

  /**
   * The conference service
   */
  private final AbstractConferenceServiceZoomImpl mConfService;

  /**
   * Whether the meeting is at the Waiting stage ("Waiting for other
   * participants to join")
   */
  private boolean isRinging = false;

  /**
   * Whether the meeting is at the Waiting stage ("Waiting for other
   * participants to join")
   */
  public boolean isRinging() {
    return isRinging;
  }

  /**
   * Sets whether the meeting is at the Waiting stage ("Waiting for other
   * participants to join")
   */
  public void setIsRinging(boolean val) {
    // Listeners are notified on every call, even when the value does not change.
    sLog.debug("Setting isRinging for the meeting to " + val);
    isRinging = val;
    mConfService.notifyListenersRingingStateChanged();
  }

  /**
   * The unique conference id
   *
   * Access synchronised via {@link #mConfLock}
   */
  private String mConfId;

  /**
   * Whether the host should start the conference with video or not.
   */
  private final boolean mStartWithHostVideo;

  /**
   * Whether the participants should start the conference with video or not.
   */
  private final boolean mStartWithParticipantsVideo;

  /**
   * Set if another client is initiating the conference
   */
  private final String mInitiator;

  /**
   * Chat room this conference was initiated from
   */
  private final ChatRoom mChatRoom;

  /**
   * A call that this conference was uplifted from
   */
  private final CallConference mUpliftedCall;

  /**
   * List of IP addresses that the room connector can be reached at for room
   * system calling.
   */
  private final ArrayList<String> mRoomConnectorIPs = new ArrayList<>();

  /**
   * This lock guards mRoomConnectorIPs separately from mConfLock.
   */
  private final Object mRoomConnectorIPLock = new Object();

  /**
   * The dialog for inviting people to the conference.
   */
  private JDialog mAddParticipantsDialog;

  /**
   * A warning dialog to be shown if user has not joined after
   * {@link #FAILED_TO_JOIN_TIMEOUT_MS}
   */
  private final JDialog mFailedToJoinDialog = new FailedToJoinDialog(this);

  /**
   * Receives all the responses from invitees
   */
  private final List<ConferenceInvitationHandler> mConfInviteHandlers =
      new ArrayList<>();

  /**
   * List of listeners for state changes.
   */
  private final List<SingleConferenceStateListener> mListeners =
      new CopyOnWriteArrayList<>();

  /**
   * Used to synchronize access to all the stateful variables (unless there's a
   * more specific state-specific lock, e.g. {@link #mRoomConnectorIPLock})
   */
  private final Object mConfLock = new Object();

  /**
   * True if this conference has been cancelled
   *
   * Access synchronised via {@link #mConfLock}
   */
  private boolean mIsCancelled = false;

  /**
   * The conference state
   *
   * Access synchronised via {@link #mConfLock}
   */
  private ConferenceState mConfState = ConferenceState.IDLE;

  /**
   * The state of any dial-outs attempted through this conference
   *
   * Access synchronised via {@link #mConfLock}
   */
  private DialOutState mDialOutState = DialOutState.NOATTEMPT;

  /**
   * Cancellable runnable scheduled to show the {@link #mFailedToJoinDialog}
   */
  private CancellableRunnable mShowFailedToJoinRunnable;

  /**
   * The Zoom client not installed callback
   */
  private final ConferenceClientNotInstalledCallback mNotInstalledCallback;

  /**
   * Whether this meeting has overridden the auto connect audio config
   */
  private boolean mOverriddenAutoConnectAudio = false;

  /**
   * Lock around overriding auto connect audio
   */
  private final Object mOverriddenAutoConnectAudioLock = new Object();

  public Conference(
      AbstractConferenceServiceZoomImpl confService,
      String confId,
      boolean startWithHostVideo,
      boolean startWithParticipantsVideo,
      String initiator,
      CallConference upliftedCall,
      ChatRoom chatRoom,
      ConferenceClientNotInstalledCallback notInstalledCallback)
  {
    mConfService = confService;
    mConfId = confId;
    mStartWithHostVideo = startWithHostVideo;
    mStartWithParticipantsVideo = startWithParticipantsVideo;
    mInitiator = initiator;
    mUpliftedCall = upliftedCall;
    mChatRoom = chatRoom;
    mNotInstalledCallback = notInstalledCallback;

    sLog.info("Creating a new conference: " + this);

    // This conference listens to its own state changes, which is how the failed-to-join dialog
    // gets scheduled and hidden.
    addConferenceStateListener(this);

    // Request a conference id (only if this is an outgoing conference)
    if (mConfId == null) {
      // Only an outgoing conference, one created without an ID, requests an ID and reads the room
      // connector addresses. An incoming conference starts with an empty address list until
      // updateRoomConnectorIPs is called.
      requestId();

      // Initialise room connector IPs
      ArrayList<String> candidateIPs = new ArrayList<>();
      candidateIPs.add(sConfigService.global()
          .getString("plugin.conference.accessionmeeting.ROOM_CONNECTOR_IP_1"));
      candidateIPs.add(sConfigService.global()
          .getString("plugin.conference.accessionmeeting.ROOM_CONNECTOR_IP_2"));

      // Validate addresses and add them to the room connector IP list
      for (String ip : candidateIPs) {
        if (ip != null) {
          // Whitespace around a configured address is trimmed before validation, so padding alone
          // does not reject it. Unset entries are skipped without logging, and IP_1 keeps its
          // place before IP_2.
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
   * Sends an invitation to all parties that are specified to the current
   * conference.
   *
   * @param contacts
   * @param chatRoom
   * @param call
   * @param autoAccept
   */
  public void inviteParticipants(
      Set<MetaContact> contacts, ChatRoom chatRoom, CallConference call,
      boolean autoAccept)
  {
    sLog.debug("Inviting Participants to conf: " + mConfId);

    // Create handler and start inviting participants
    ConferenceInvitationHandler confInviteHandler =
        new ConferenceInvitationHandler(
            this, contacts, chatRoom, call, autoAccept);

    // We don't want our contact select dialog left up, hide it forcefully
    hideContactSelectDialog();

    // The handler is added and mConfId is checked under the same lock that onConferenceId uses to
    // set the ID and copy the handlers. So each handler sends its invites exactly once: either
    // here, when the ID is already known, or from the copy taken in onConferenceId.
    synchronized (mConfLock) {
      // Add to the list of conference invitation handlers
      mConfInviteHandlers.add(confInviteHandler);

      // Send invites immediately if we already have an ID
      if (mConfId != null) {
        sLog.debug("Sending invites as we already have an id");
        confInviteHandler.sendInvites();
      }
    }
  }

  @Override
  public void inviteByPairing(String pairingCode)
  {
    sLog.debug("Inviting room system with pairing code " + pairingCode);
    mConfService.inviteByPairing(pairingCode);
  }

  @Override
  public void inviteRoomSIPCallOut(String roomDetails)
  {
    sLog.debug("Inviting room system by SIP call-out, details: " + roomDetails);
    mConfService.inviteRoomCallOut(roomDetails, RoomSystemType.SIP);
  }

  @Override
  public void inviteRoomH323CallOut(String roomDetails)
  {
    sLog.debug(
        "Inviting room system by H.323 call-out, details: " + roomDetails);
    mConfService.inviteRoomCallOut(roomDetails, RoomSystemType.H323);
  }

  @Override
  public void inviteDialOut(String phoneNumber, String displayName)
  {
    // The number and display name are hashed before logging.
    sLog.debug("Inviting participant by phone, number: " + Hasher.logHasher(
        phoneNumber) + ", display name: " + Hasher.logHasher(displayName));
    synchronized (mConfLock) {
      // The state is marked before the request is sent, so getDialOutState reports ATTEMPTING
      // while the request is in flight.
      mDialOutState = DialOutState.ATTEMPTING;
    }
    mConfService.inviteDialOut(phoneNumber, displayName);
  }

  @Override
  public void cancelDialOut()
  {
    sLog.debug("Cancelling dial-out attempt");
    synchronized (mConfLock) {
      mDialOutState = DialOutState.CANCELLING;
    }
    mConfService.cancelDialOut();
  }

  /**
   * The default callback used for receiving contacts
   */
  protected final UIService.ContactSelectorCallback defaultCallback =
      contacts -> {
        sLog.debug("Got participants list " + contacts);

        // Start the conference (or invite participants if it's already
        // started)
        handleContactsReceived(contacts, null, null, false);
      };

  /**
   * Handles the contacts received from the contact selector dialog
   *
   * @param contacts The set of meta contacts to be invited
   * @param chatRoom The chat room containing all the contacts, except
   * non-jitsi contacts
   * @param call The call associated with this conference
   * @param autoAccept Whether or not to auto accept the call on the invitee
   * side (i.e. no ring)
   */
  protected void handleContactsReceived(
      Set<MetaContact> contacts, ChatRoom chatRoom, CallConference call,
      boolean autoAccept)
  {
    sLog.debug("Handling contacts received " + contacts + ", chat room " +
        chatRoom + " and call " + call + ", autoAccept = " + autoAccept);

    // contacts must not be null. With nobody to invite and no joined chat room, the conference is
    // started or joined directly. Otherwise invites are sent.
    if (contacts.isEmpty() && (chatRoom == null || !chatRoom.isJoined())) {
      // There is no one to invite yet, so start (or join) the conference
      mConfService.startConference(mConfId, mNotInstalledCallback);
    } else {
      inviteParticipants(contacts, chatRoom, call, autoAccept);
    }
  }

  public void handleAddParticipant(Map<String, String> params)
  {
    // todo: if Waiting, don't show the "Waiting for other participants to
    // join" window without an ability to add one's peer's video to it
    showContactSelectDialog(false);

    if (OSUtils.IS_MAC) {
      // Forcibly show the contact select dialog above waiting room window
      SwingUtilities.invokeLater(() -> {
        // The dialog may have been closed or replaced by the time this task runs on the EDT.
        if (mAddParticipantsDialog == null) {
          return;
        }

        mAddParticipantsDialog.toFront();

        // The ComponentListener hides the main window
        // whenever the contact select dialog is hidden
        mAddParticipantsDialog.addComponentListener(new ComponentAdapter()
        {
          @Override
          public void componentHidden(ComponentEvent e)
          {
            sLog.debug("Window hidden, so hiding main window");
            UIService uiService = ZoomActivator.getUIService();
            WindowID windowId = ExportedWindow.MAIN_WINDOW;
            uiService.hideExportedWindow(windowId);
          }
        });

        // The WindowListener hides the main window
        // whenever the dialog is closed
        mAddParticipantsDialog.addWindowListener(new WindowAdapter()
        {
          @Override
          public void windowClosed(WindowEvent e)
          {
            sLog.debug("Window closed, so hide main window");
            UIService uiService = ZoomActivator.getUIService();
            WindowID windowId = ExportedWindow.MAIN_WINDOW;
            uiService.hideExportedWindow(windowId);
          }
        });
      });
    }
  }

  @Override
  public ArrayList<String> getEmailInviteStrings()
  {
    ArrayList<String> strings = new ArrayList<>();
    ConferenceInvitationEmail email = new ConferenceInvitationEmail(this);
    strings.add(email.getInviteEmailSubject());
    strings.add(email.getInviteEmailBody());
    return strings;
  }

  /**
   * Attempts to start a conference or invite more contacts to an ongoing one
   * via a contact select dialog
   */
  public void showContactSelectDialog(boolean openOnOtherTab)
  {
    showContactSelectDialog(null, defaultCallback, openOnOtherTab);
  }

  /**
   * Creates a contact select UI, on the EDT
   *
   * @param preselected The contacts to preselect
   * @param callback The callback for when the UI has finished
   */
  protected void showContactSelectDialog(
      Set<MetaContact> preselected,
      UIService.ContactSelectorCallback callback, boolean openOnOtherTab)
  {
    // Swing dialogs must be created on the EDT, so calls from other threads are re-posted there
    // with the same arguments.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() ->
          showContactSelectDialog(preselected, callback, openOnOtherTab));
      return;
    }

    // Any earlier invite dialog is disposed of first, so at most one is open for this conference.
    if (mAddParticipantsDialog != null) {
      sLog.debug("Dispose of old dialog " + mAddParticipantsDialog.hashCode());
      mAddParticipantsDialog.dispose();
    }
    synchronized (mConfLock) {
      mAddParticipantsDialog = this.mConfService.createInviteToConferenceDialog(
          this, callback, preselected, hasStarted(), hasConnected(),
          openOnOtherTab);
    }
    sLog.debug("new Dialog is " + mAddParticipantsDialog.hashCode());
    mAddParticipantsDialog.setVisible(true);
  }

  /**
   * Hide the contact select dialog
   */
  private void hideContactSelectDialog()
  {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::hideContactSelectDialog);
      return;
    }

    if (mAddParticipantsDialog != null) {
      sLog.debug("Dispose of dialog " + mAddParticipantsDialog.hashCode());
      mAddParticipantsDialog.dispose();
      mAddParticipantsDialog = null;
    }
  }

  /**
   * Hides the {@link #mFailedToJoinDialog} from the UI and cancels any previous
   * scheduling of its show
   */
  private void hideFailedToJoinDialog()
  {
    // The pending show is cancelled before hiding, so the dialog cannot reappear when the timer
    // fires later.
    synchronized (mConfLock) {
      if (mShowFailedToJoinRunnable != null) {
        mShowFailedToJoinRunnable.cancel();
        mShowFailedToJoinRunnable = null;
      }
    }

    Runnable hideDialogTask = () -> {
      sLog.debug("Hide failed to join dialog for " + this);
      mFailedToJoinDialog.setVisible(false);
    };

    if (SwingUtilities.isEventDispatchThread()) {
      hideDialogTask.run();
    } else {
      SwingUtilities.invokeLater(hideDialogTask);
    }
  }

  /**
   * Gets the call this conference was uplifted from (if any)
   *
   * @return If the conference was uplifted from a call, this will be the call,
   * otherwise null
   */
  public CallConference getUpliftedCall()
  {
    return mUpliftedCall;
  }

  /**
   * Gets the Zoom conference service
   *
   * @return The active Zoom conference service
   */
  public AbstractConferenceServiceZoomImpl getConfService()
  {
    return mConfService;
  }

  /**
   * Requests a meeting ID from the conference service
   */
  public void requestId()
  {
    mConfService.requestConferenceId(this);
  }

  /**
   * Handles the receipt of an invitation acknowledgement
   *
   * @param from the address of the other party who sent the ACK (i.e. the
   * invitee who has received the invite)
   */
  public void onInviteAckReceived(String from)
  {
    sLog.debug("Invite ack received from " +
        PrivacyUtils.sanitiseChatAddress(from) + " for: " + this);
    // Handlers are copied under the lock and called outside it, so their callbacks never run while
    // holding mConfLock. The same pattern is used in the other invite callbacks.
    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      handlers = new ArrayList<>(mConfInviteHandlers);
    }
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.onAckReceived(from);
    }
  }

  /**
   * Handles the receipt of an invitation acceptance, starting the conference
   * if it hasn't been started yet
   *
   * @param from the address of the other party who sent the accept (i.e.
   * the invitee who has confirmed their invite)
   */
  public void onAcceptReceived(String from)
  {
    sLog.debug("Invite accept received from " +
        PrivacyUtils.sanitiseChatAddress(from) + " for: " + this);

    // Tidy up from previous Waiting state
    setIsRinging(false);

    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      // The conference is started only while its state is not STARTING, JOINING or CONNECTED. An
      // accept that arrives after that just updates the handlers.
      if (!hasStarted()) {
        sLog.info("An invitee has accepted, starting the conference");
        start();
      }

      handlers = new ArrayList<>(mConfInviteHandlers);
    }
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.onAcceptReceived(from);
    }
  }

  /**
   * Handles the receipt of a conference joined message.
   *
   * @param from the address of the other party who sent the joined message
   */
  public void onJoinedReceived(String from)
  {
    sLog.debug("Conference joined received from " +
        PrivacyUtils.sanitiseChatAddress(from) + " for: " + this);
    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      handlers = new ArrayList<>(mConfInviteHandlers);
    }
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.onJoinedReceived(from);
    }
  }

  /**
   * Handles the receipt of a conference rejected message.
   *
   * @param from the address of the other party who sent the reject message
   */
  public void onRejectReceived(String from)
  {
    sLog.debug("Reject received from " +
        PrivacyUtils.sanitiseChatAddress(from) + " for " + this);
    // The service hears of the rejection before the handlers do.
    mConfService.notifyListenersOfInviteRejection(from);
    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      handlers = new ArrayList<>(mConfInviteHandlers);
    }
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.onRejectReceived(from);
    }

    // If we've received responses from all invitees and the conference
    // hasn't started, it must not be going to happen, so cancel it
    maybeCancelMeetingIfFinishedInviting();
  }

  /**
   * Checks whether we've received responses from all invitees and we don't
   * think the conference is running, and if so, cancels it
   */
  public void maybeCancelMeetingIfFinishedInviting()
  {
    // With no invite handlers, every handler counts as finished, so a conference that has not
    // started is cancelled. No cancellations are sent, since every invitee has already responded.
    if (allHandlersFinishedInviting() && !hasStarted()) {
      sLog.info("Finished inviting all participants and currently not in a " +
          "meeting, so cancel the meeting");
      cancel(false);
    }
  }

  /**
   * Checks if all the {@link #mConfInviteHandlers} have finished inviting all
   * their invitees
   *
   * @return Whether all conference handlers have finished inviting
   */
  private boolean allHandlersFinishedInviting()
  {
    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      handlers = new ArrayList<>(mConfInviteHandlers);
    }
    boolean allHandlersFinishedInviting = true;
    for (ConferenceInvitationHandler handler : handlers) {
      // The &= operator does not short-circuit, so allResponsesReceived is called on every handler
      // even after one returns false.
      allHandlersFinishedInviting &= handler.allResponsesReceived();
    }
    return allHandlersFinishedInviting;
  }

  /**
   * Notification that the invitation dialog for this conference has been
   * closed (by the user). No longer differentiate between if this was success
   * or cancel, as a success close event could happen before a response to the
   * invite was received
   */
  @Override
  public void inviteDialogClosed()
  {
    // Only the reference is dropped here. The dialog itself is not disposed of.
    if (mAddParticipantsDialog != null) {
      sLog.debug("Set mAddParticipantsDialog to null");
    }
    // Lose the reference to the old dialog.
    mAddParticipantsDialog = null;
  }

  /**
   * Start or rejoin the Zoom conference
   */
  public void start()
  {
    mConfService.startConference(mConfId, mNotInstalledCallback);
  }

  /**
   * A retry joining handler called from the dialog when it fails to join
   */
  public void retryJoin()
  {
    ConferenceState oldConfState;
    synchronized (mConfLock) {
      // The old state is read and IDLE is set in one locked step. Because setConferenceState
      // ignores a repeat of the current state, passing through IDLE lets the next move back to
      // JOINING or STARTING notify listeners again, which re-arms the failed-to-join timer. The
      // IDLE notification itself hides the failed-to-join dialog.
      oldConfState = mConfState;
      setConferenceState(ConferenceState.IDLE);
    }

    sLog.info("Retrying join from state " + oldConfState);

    // Only a retry from STARTING starts the conference again. Every other earlier state, including
    // CONNECTED, retries as a join.
    switch (oldConfState) {
    case JOINING: {
      mConfService.joinConference(
          mConfId, mInitiator, mChatRoom, mUpliftedCall);
    } break;
    case STARTING: {
      mConfService.startConference(mConfId, mNotInstalledCallback);
    } break;
    case IDLE:
    default:
      sLog.warn("Called retry when in state " + oldConfState);
      mConfService.joinConference(
          mConfId, mInitiator, mChatRoom, mUpliftedCall);
      break;
    }
  }

  ////////////////////////////
  // ConferenceIdCallback Impl
  ////////////////////////////

  @Override
  public void onConferenceId(String id)
  {
    sLog.info("New conference ID " + this);

    if (id == null) {
      sLog.error("Null conference ID received on " + this);
      // Without an ID there is nothing to join, so the meeting is cancelled and any invitees are
      // told.
      cancel(true);
      return;
    }

    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      // Only do anything if the meeting hasn't been cancelled
      if (mIsCancelled) {
        sLog.debug("Ignoring conf ID as meeting (" + this + ") has been " +
            "cancelled: " + id);
        return;
      }

      // Set our conf id if we're not cancelled
      mConfId = id;

      sLog.info("Saved new conf ID " + this);
      handlers = new ArrayList<>(mConfInviteHandlers);

    }
    // Send all messages with conference id
    sLog.debug("Sending invites as we now have an id");
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.sendInvites();
    }

    // If a dialog is open, inform it the conference has been created
    SwingUtilities.invokeLater(() -> {
      synchronized (mConfLock) {
        if (mAddParticipantsDialog != null) {
          if (mAddParticipantsDialog instanceof ConferenceCreatedCallback) {
            ((ConferenceCreatedCallback) mAddParticipantsDialog).onConfCreated(
                Conference.this);
          } else {
            sLog.warn("Cannot enable add participants UI " +
                "as dialog not instance of ConferenceUrlCallback");
          }

        } else if (!hasStarted() && !isRinging()) {
          // A conf id has been received and the meeting hasn't yet been
          // started
          sLog.debug("Start the conference as we now have an id");
          start();
        }
      }
    });
  }
  ///////////////////////////////////
  // End of ConferenceIdCallback Impl
  ///////////////////////////////////

  /**
   * Handles the conference having started
   */
  public void onConferenceStarted()
  {
    // Notify all handler objects that this conference call has started
    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      handlers = new ArrayList<>(mConfInviteHandlers);
    }
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.onConferenceStarted();
    }
  }

  /**
   * Handles the conference waiting for the host to join
   */
  public void onConferenceWaitingForHost()
  {
    String id;
    synchronized (mConfLock) {
      id = mConfId;
    }

    // The meeting has been reached, even though the host has not yet joined, so the failed-to-join
    // warning is no longer shown.
    hideFailedToJoinDialog();

    if (this.mInitiator != null) {
      sLog.debug("Sending joined message to conference initiator");
      JSONObject msgJson = mConfService.createJoinedMessage(id, mInitiator);
      mConfService.sendHiddenMessage(mInitiator, msgJson);
    }

  }


  /**
   * Handles the actual joining of the conference
   */
  public void onConferenceJoined()
  {
    sLog.debug("Conference joined");

    // The state is set first so that the CONNECTED listener ends the audio override and hides the
    // failed-to-join dialog before the handlers and the initiator are told.
    setConferenceState(ConferenceState.CONNECTED);

    // Notify all handler objects that this conference has been joined
    List<ConferenceInvitationHandler> handlers;
    String id;
    synchronized (mConfLock) {
      handlers = new ArrayList<>(mConfInviteHandlers);
      id = mConfId;
    }
    for (ConferenceInvitationHandler confInviteHandler : handlers) {
      confInviteHandler.onConferenceJoined();
    }
    // If another client initiated this conference, tell it we have joined
    if (this.mInitiator != null) {
      sLog.debug("Sending joined message to conference initiator");
      JSONObject msgJson = mConfService.createJoinedMessage(id, mInitiator);
      mConfService.sendHiddenMessage(mInitiator, msgJson);
      // If this conference was started from a call but we're not the host,
      // set the call back to its default state
      if (mUpliftedCall != null) {
        mUpliftedCall
            .setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
      }
    } else if (mUpliftedCall != null) {
      sLog.debug("Send HostJoined message to invitees");
      for (ConferenceInvitationHandler confInviteHandler : handlers) {
        confInviteHandler.sendHostJoined();
      }
    } else {
      sLog.debug("Not sending joined message: No conference initiator");
    }
  }

  /**
   * Sets up for joining a conference.
   */
  public void preparingToJoinConference()
  {
    sLog.info("Preparing to join conference: " + this);
    if (mUpliftedCall != null) {
      // The override is applied only for a conference uplifted from a call. The flag is set in the
      // same locked step so that clearAutoConnectOverride undoes it exactly once.
      synchronized (mOverriddenAutoConnectAudioLock) {
        mConfService.overrideAutoConnectAudio(true);
        mOverriddenAutoConnectAudio = true;
      }
    }
  }

  /**
   * Handles the disaster conditions of not being able to prepare to join a
   * conference.
   */
  public void failedToPrepareToJoinConference()
  {
    sLog.info("Failed to prepare to join conference: " + this);
    // Don't want to wait for timeout, so clear the auto connect on failure
    // straight away
    clearAutoConnectOverride();
  }

  /**
   * Tidies up the overriding of auto connect audio if this conference uplifted
   * a call.
   */
  private void clearAutoConnectOverride()
  {
    synchronized (mOverriddenAutoConnectAudioLock) {
      // Clearing more than once, or with no override in place, has no effect. The first of
      // CONNECTED, the failed-to-join timeout or a preparation failure ends the override.
      if (mOverriddenAutoConnectAudio) {
        mConfService.overrideAutoConnectAudio(false);
        mOverriddenAutoConnectAudio = false;
      }
    }
  }

  ////////////////////////
  // Start of other getters
  ////////////////////////

  @Override
  public boolean startWithHostVideo()
  {
    return mStartWithHostVideo;
  }

  @Override
  public boolean startWithParticipantsVideo()
  {
    return mStartWithParticipantsVideo;
  }

  /**
   * Gets whether this conference has been started
   *
   * @return True if this conference has been started, false otherwise
   */
  public boolean hasStarted()
  {
    boolean started;
    synchronized (mConfLock) {
      // STARTING, JOINING and CONNECTED all count as started. Only IDLE does not.
      started = mConfState == ConferenceState.CONNECTED ||
          mConfState == ConferenceState.JOINING ||
          mConfState == ConferenceState.STARTING;
    }
    return started;
  }

  /**
   * Gets whether this conference is connected
   *
   * @return True if this conference is connected, false otherwise
   */
  public boolean hasConnected()
  {
    boolean connected;
    synchronized (mConfLock) {
      connected = mConfState == ConferenceState.CONNECTED;
    }
    return connected;
  }

  /////////////////////////////
  // Start of ConferenceIMpls
  ////////////////////////////
  @Override
  public void addConferenceStateListener(SingleConferenceStateListener listener)
  {
    mListeners.add(listener);
  }

  @Override
  public void removeConferenceStateListener(
      SingleConferenceStateListener listener)
  {
    mListeners.remove(listener);
  }

  /**
   * Whenever the state has been updated, notify all listeners with the state
   * value
   *
   * @param confState The new conferenceState to send to all listeners
   */
  private void notifyConferenceStateListeners(ConferenceState confState)
  {
    // mListeners is copy-on-write, so a listener can add or remove listeners while this loop runs
    // without breaking the iteration.
    for (SingleConferenceStateListener listener : mListeners) {
      listener.onSingleConferenceStateChanged(confState);
    }
  }

  /**
   * Sets the internal conference state
   *
   * @param confState The conferenceState enum-like object
   */
  public void setConferenceState(ConferenceState confState)
  {
    synchronized (mConfLock) {
      // Setting the same state again does nothing and notifies nobody.
      if (mConfState == confState) {
        return;
      }
      sLog.info("Set conference state to " + confState + " from " + mConfState);
      this.mConfState = confState;
    }

    // Notify the listeners that there's a state change!
    sLog.debug("Notify conference state listeners");
    // Listeners are called outside mConfLock, so they may call back into this class without
    // holding it.
    notifyConferenceStateListeners(confState);
  }

  @Override
  public void onSingleConferenceStateChanged(ConferenceState state)
  {
    // STARTING and JOINING arm the failed-to-join timer. CONNECTED ends the auto connect audio
    // override and hides the dialog. IDLE only hides the dialog.
    switch (state) {
    case STARTING:
    case JOINING:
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
  ///////////////////////////////////
  // End of ConferenceImpls overrides
  ///////////////////////////////////

  ///////////////////////////////////////////
  // ExportedConference, room system calling
  ///////////////////////////////////////////

  /**
   * Updates list of IP addresses that the room connector can be reached at for
   * room system calling.
   *
   * @param roomConnectorIPs The new list of IP addresses
   */
  public void updateRoomConnectorIPs(List<String> roomConnectorIPs)
  {
    synchronized (mRoomConnectorIPLock) {
      sLog.debug("Updating room connector info. Was: " + mRoomConnectorIPs +
          ", Now: " + roomConnectorIPs);
      // The whole list is replaced. The caller's entries are copied in, and the caller's list
      // object is not kept.
      mRoomConnectorIPs.clear();
      mRoomConnectorIPs.addAll(roomConnectorIPs);
    }
  }

  /**
   * Tells the conference that the outcome of the dial-out task is known.
   *
   * @param error The outcome of the dial-out task.
   */
  public void onDialOutStateChange(DialOutResult error)
  {
    synchronized (mConfLock) {
      // Either outcome of the dial-out ends the attempt, so the state goes back to NOATTEMPT
      // before the UI is updated.
      mDialOutState = DialOutState.NOATTEMPT;
    }
    updateDialOutUI(false, error);
  }

  /**
   * Tells the conference that the outcome of the dial-out cancellation task
   * is known.
   *
   * @param error The outcome of the dial-out cancellation task.
   */
  public void onDialOutCancelStateChange(DialOutResult error)
  {
    sLog.debug("Dial-out cancel state change, result: " + error);
    synchronized (mConfLock) {
      mDialOutState = DialOutState.NOATTEMPT;
    }
    updateDialOutUI(true, error);
  }

  /**
   * Updates the dial-out UI with new info.
   *
   * @param isCancel Whether the dial-out relates to a cancellation.
   * @param error The outcome of the dial-out task or cancellation.
   */
  private void updateDialOutUI(boolean isCancel, DialOutResult error)
  {
    sLog.debug(
        "Update for new dial-out status: isCancel: " + isCancel + ", error: " +
            error);
    SwingUtilities.invokeLater(() -> {

      synchronized (mConfLock) {
        if (mAddParticipantsDialog != null) {
          if (mAddParticipantsDialog instanceof ConferenceDialOutStatusCallback) {
            ConferenceDialOutStatusCallback addParticDialog =
                (ConferenceDialOutStatusCallback) mAddParticipantsDialog;
            if (!isCancel) {
              // error must not be null, because equals is called on it.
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
            sLog.warn("Cannot update add participants UI as dialog not " +
                "instance of ConferenceDialOutStatusCallback");
          }
        } else {
          // When no invite dialog is open, only failures are shown, as a standalone error dialog
          // with the long message. A success is not shown.
          if (!error.equals(DialOutResult.SUCCESS)) {
            String titleId = isCancel ?
                "plugin.conference.DIAL_OUT_CANCEL_FAILED_TITLE" :
                "plugin.conference.DIAL_OUT_FAILED_TITLE";
            showErrorDialog(titleId, error.getMessageId());
          }
        }
      }
    });
  }

  /**
   * Hide participants dialog and show error dialog
   *
   * @param messageId The message id to display in the error dialog
   */
  protected void handleErrorDialog(String messageId)
  {
    hideContactSelectDialog();
    hideFailedToJoinDialog();

    // Show error dialog
    showErrorDialog("service.gui.ERROR", messageId);
  }

  /**
   * Utility for creating an error dialog with a particular message. The parent
   * window will be set to {@link #mAddParticipantsDialog}
   *
   * @param titleId The id of the title of the message to display
   * @param messageId The id of the actual error message
   */
  private void showErrorDialog(String titleId, String messageId)
  {
    // The owner is null when no invite dialog is open.
    mConfService.showErrorDialogWithOwner(
        titleId, messageId, mAddParticipantsDialog);
  }

  /**
   * Handles an error that occurred trying to get the conference id and the type
   *
   * @param messageId The message id of the error that occurred whilst
   * requesting the Conference ID and the type
   */
  public void handleIdError(
      String messageId)
  {
    if (!SwingUtilities.isEventDispatchThread()) {
      // The error dialog must be built on the EDT, so the call is re-posted there.
      SwingUtilities.invokeLater(() -> handleIdError(
          messageId));
      return;
    }
    sLog.debug("Display ID error dialog");
    ConfIdErrorDialog dialog = new ConfIdErrorDialog(
        mAddParticipantsDialog, this, messageId);
    dialog.showDialog();
  }

  ////////////////////////////////////////////////////////
  // End of ExportedConference / room system calling impls
  ////////////////////////////////////////////////////////

  ////////////////////////
  // Start of ExportedConference
  ////////////////////////
  @Override
  public String toString()
  {
    // The conference ID is hashed before it goes into logs.
    return super.toString() + "-(" + Hasher.logHasher(mConfId) + ")";
  }

  /**
   * Gets the MeetingId of this conference if it exists, otherwise null
   *
   * @return the MeetingId of this conference
   */
  @Override
  public String getConfId()
  {
    synchronized (mConfLock) {
      return mConfId;
    }
  }

  /**
   * Gets the list of IP addresses that the room connector can be reached at for
   * room system calling.
   *
   * @return An ArrayList representation of the room connector IP addresses.
   */
  @Override
  public ArrayList<String> getRoomConnectorIPs()
  {
    synchronized (mRoomConnectorIPLock) {
      // A copy is returned, so callers cannot change the stored list or see later updates.
      return new ArrayList<>(mRoomConnectorIPs);
    }
  }

  /**
   * Gets the join conference call URL
   *
   * @return The join conference call URL
   */
  @Override
  public String getJoinConferenceUrl()
  {
    return mConfService.getJoinConferenceUrl();
  }

  /**
   * Gets the formatted version of the confId, split into groups of 3
   *
   * @return The formatted conference id string
   */
  @Override
  public String getFormattedConfId()
  {
    StringBuilder formattedId;
    synchronized (mConfLock) {
      formattedId = new StringBuilder(mConfId);
      if (mConfId.length() > 6) {
        // Insert spaces
        formattedId.insert(3, " ");
        // The first insert shifts the rest of the ID right by one, so the second space goes at
        // index 7, not 6. For example, "123456789" becomes "123 456 789". IDs of six characters or
        // fewer are returned unchanged.
        formattedId.insert(7, " ");
      } else {
        sLog.warn("Unable to format conference ID as it is too short: " + mConfId);
      }
    }
    return formattedId.toString();
  }

  /**
   * Gets the dial-out state.
   *
   * @return The dial-out state.
   */
  @Override
  public DialOutState getDialOutState()
  {
    synchronized (mConfLock) {
      return mDialOutState;
    }
  }

  /**
   * Cancels this conference
   *
   * @param cancelInvites Whether or not to send cancellations to any invitees
   */
  @Override
  public void cancel(boolean cancelInvites)
  {
    sLog.info(
        "Cancelling conference " + this + ", cancelInvites = " + cancelInvites);

    // Hide dialogs showing this conference
    hideFailedToJoinDialog();
    hideContactSelectDialog();

    List<ConferenceInvitationHandler> handlers;
    synchronized (mConfLock) {
      // Set this to cancelled to ensure we don't roundtrip
      // into setting the conf id again
      mIsCancelled = true;

      // Copy the conference handlers
      handlers = new ArrayList<>(mConfInviteHandlers);
    }

    if (cancelInvites) {
      sLog.debug("Cancelling invites " + handlers);
      // Attempt to cancel any outgoing invites
      for (ConferenceInvitationHandler confInviteHandler : handlers) {
        confInviteHandler.cancelInvites();
      }
    }
    // The service is notified last, after any invite cancellations have been sent.
    mConfService.onConferenceCancelled();
  }
  ////////////////////////////////
  // End of ExportedConference
  ///////////////////////////////

  public void sendReject()
  {
    // A rejection is sent only when there is an initiator or a chat room to send it to.
    if (mInitiator != null || // messaging conference rejection
        mChatRoom != null     // group chat conference rejection
    ) {
      sLog.debug("Sending rejection to " +
          PrivacyUtils.sanitiseChatAddress(mInitiator) + ", room " +
          mChatRoom);
      mConfService.rejectConferenceInvite(
          mConfId, mInitiator, mChatRoom, mUpliftedCall, false, null);
    }
  }

  /**
   * Schedules the {@link #mFailedToJoinDialog} to be shown after the timeout,
   * replacing any existing scheduling
   */
  private void scheduleFailedToJoinRunnable()
  {
    synchronized (mConfLock) {
      // Any earlier schedule is cancelled, so only the most recent STARTING or JOINING transition
      // can show the dialog.
      if (mShowFailedToJoinRunnable != null) {
        mShowFailedToJoinRunnable.cancel();
      }
      mShowFailedToJoinRunnable = new CancellableRunnable()
      {
        @Override
        public void run()
        {
          sLog.info("Showing failed to join dialog for " + Conference.this);
          // The dialog is shown first, and only then is the auto connect audio override ended.
          mFailedToJoinDialog.setVisible(true);

          // If still failed to join, can now clear auto connect as audio has
          // been given ample opportunity to work
          clearAutoConnectOverride();
        }
      };

      // The task runs on the EDT after FAILED_TO_JOIN_TIMEOUT_MS, which is 30000 ms (30 seconds),
      // unless hideFailedToJoinDialog or a later schedule cancels it first.
      sThreadingService.scheduleOnEDT("Conference.failedToJoin",
          mShowFailedToJoinRunnable, FAILED_TO_JOIN_TIMEOUT_MS);
    }
  }

  /**
   * Enum representing different results of dial-out tasks and cancellation
   * tasks.
   */
  public enum DialOutResult
  {
    UNKNOWN
    {
      @Override
      public String getMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_GENERAL";
      }

      @Override
      public String getShortMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_GENERAL_SHORT";
      }
    },
    BUSY
    {
      @Override
      public String getMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_GENERAL";
      }

      @Override
      public String getShortMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_BUSY_SHORT";
      }
    },
    UNAVAILABLE
    {
      @Override
      public String getMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_GENERAL";
      }

      @Override
      public String getShortMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_UNAVAILABLE_SHORT";
      }
    },
    TIMEOUT
    {
      @Override
      public String getMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_TIMEOUT";
      }

      @Override
      public String getShortMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_TIMEOUT_SHORT";
      }
    },
    HUNGUP
    {
      @Override
      public String getMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_HUNGUP";
      }

      @Override
      public String getShortMessageId()
      {
        return "plugin.conference.DIAL_OUT_FAILED_HUNGUP_SHORT";
      }
    },
    /**
     * CANCEL_FAILED has no short message ID, so getShortMessageId returns null for it.
     */
    CANCEL_FAILED
    {
      @Override
      public String getMessageId()
      {
        return "plugin.conference.DIAL_OUT_CANCEL_FAILED_MESSAGE";
      }
    },
    /**
     * SUCCESS returns null for both message IDs. It is never shown as an error.
     */
    SUCCESS;

    public String getMessageId()
    {
      return null;
    }

    public String getShortMessageId()
    {
      return null;
    }
  }
}
