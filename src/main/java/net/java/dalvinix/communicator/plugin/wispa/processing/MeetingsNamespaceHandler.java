package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Meetings;
import com.metaswitch.max.wispa.Messaging;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.util.Hasher;

/**
 * MeetingsNamespaceHandler handles the messages published
 * and subscribed by the Meetings namespace client
 */
public class MeetingsNamespaceHandler extends PPSNamespaceHandler implements ConferenceService.ConferencesChangedListener, ConferenceService.ConferenceRingingStateListener
{
  private static final Logger sLog = Logger.getLogger(MeetingsNamespaceHandler.class);

  private static final WISPANamespace NAMESPACE = WISPANamespace.MEETINGS;

  /**
   * Create and update requests that wait this long or longer between being received and running
   * are dropped: 10 * 1000 = 10000 ms.
   */
  public static final int TEN_SECONDS_IN_MS = 10 * 1000;

  // Cached services and account
  private static OperationSetBasicTelephony<?> sOpSetTelephony;
  /**
   * The service fields are static, so every instance shares them. They stay null until
   * onServicesRegistered runs.
   */
  private static MetaContactListService sMetaContactListService;
  private static ConferenceService sConferenceService;

  /**
   * Set and cleared by handleProviderAdded and handleProviderRemoved. Both are null while no
   * JABBER provider is known.
   */
  private static ProtocolProviderService sIMProviderService;
  private static AccountID sIMUserAccount;

  /**
   * Constructor
   * @param connector the web socket connector
   */
  public MeetingsNamespaceHandler(AbstractAPIConnector connector)
  {
    // Only JABBER and SIP providers are tracked. JABBER supplies the IM account for invitees, and
    // SIP supplies telephony for uplifting calls.
    super(connector, new String[]{ProtocolNames.JABBER, ProtocolNames.SIP});

    sLog.entry();

    // Get the services that we need once they are all registered.
    ServiceUtils.MultiServiceCallback conferenceListener = new ServiceUtils.MultiServiceCallback()
    {
      @Override
      public void onServicesRegistered()
      {
        sLog.info("Got all services");

        // Get the conference service
        sConferenceService = WISPAActivator.getConferenceService();
        // Both fields must be set before processQueuedActions below, because canRunActions needs
        // both to be non-null. Otherwise the queued actions would stay queued.
        sMetaContactListService = WISPAActivator.getMetaContactListService();

        // Process any actions that were waiting on us getting services
        processQueuedActions();

        // Listen for changes in the conferences, so that we can send the
        // current meeting list to the client.
        sConferenceService.addConferencesChangedListener(MeetingsNamespaceHandler.this);

        // Listen for changes in the ringing state of a conference, so that we
        // can tell the client to start ringing/stop ringing.
        sConferenceService.addConferenceRingingStateListener(MeetingsNamespaceHandler.this);
      }
    };
    // Now we call to service util to get the services:
    ServiceUtils.getServices(WISPAActivator.getBundleContext(), new Class[] {ConferenceService.class, MetaContactListService.class}, conferenceListener);

    sLog.exit();
  }

  @Override
  public WISPANamespace getNamespace()
  {
    return NAMESPACE;
  }

  /**
   * Add the listeners for WISPA events needed by the class
   */
  @Override
  public void addWispaEventListeners()
  {
    sLog.entry();
    super.addWispaEventListeners();
    mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
    mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE, this::handleCreate);
    mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
    mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
    mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, this::handleDelete);

    sLog.exit();
  }

  /**
   * Removes all listeners for the namespace
   */
  @Override
  public void removeListeners()
  {
    sLog.entry();
    super.removeListeners();
    mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.CREATE);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);

    // Null when the services never registered. In that case the conference listeners were never
    // added.
    if (sConferenceService != null) {
      sConferenceService.removeConferencesChangedListener(this);
      sConferenceService.removeConferenceRingingStateListener(this);
    }

    sLog.exit();
  }

  /**
   * Logs the message the caller is about to send
   * @param event the event
   * @param data  the data the caller is about to send
   */
  @Override
  public void logMessage(WISPAAction event, MessageLite data)
  {
    switch (event)
    {
      case DATA:
        // The cast assumes DATA always carries a Meeting. Any other message type would throw
        // ClassCastException.
        Meetings.Meeting meeting = (Meetings.Meeting)data;
        sLog.wispa("Sending a meetings data message for meeting with UID: " + Hasher.logHasher(meeting.getUid()));
        break;
      case DATA_LIST:
        Meetings.MeetingList meetingList = (Meetings.MeetingList)data;
        logMeetingList(meetingList);
        break;
      case DELETED:
        Meetings.Meeting deletedMeeting = (Meetings.Meeting)data;
        sLog.wispa("Sending a meetings deleted message for meeting with UID: " + Hasher.logHasher(deletedMeeting.getUid()));
        break;
      case MOTION:
        sLog.wispa("Sending a meetings motion message: " + data);
        break;
      default:
        sLog.error("Unknown meetings wispa action: " + event);
    }
  }

  /**
   * UIDs are hashed before logging. An empty list logs only the prefix, and each UID is followed
   * by ", ".
   */
  private void logMeetingList(Meetings.MeetingList meetingList)
  {
    StringBuilder meetingsLog = new StringBuilder();
    meetingsLog.append("Sending a meetings datalist message for meetings: ");
    List<Meetings.Meeting> meetings = meetingList.getMeetingList();
    for (Meetings.Meeting meeting : meetings) {
      meetingsLog.append("UID:" + Hasher.logHasher(meeting.getUid()) + ", ");
    }

    sLog.wispa(meetingsLog.toString());
  }

  @Override
  protected boolean canRunActions()
  {
    // The IM provider is not required here. Create and update check it when they run and give up
    // if it is missing.
    return sConferenceService != null && sMetaContactListService != null;
  }

  /**
   * Handle an incoming Action message
   * @param client the client that sent the action
   * @param args the arguments sent from the client
   * @param ackSender to allow us to acknowledge the action
   */
  public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();

    // args.get(0) holds the protobuf bytes and args.get(1) holds the correlator, for every handler
    // in this class.
    sLog.wispa("Handle meeting action in message, correlator: " + args.get(1));

    // Send the acknowledgement to the client
    ackSender.sendAckData();

    // The ack has already been sent, so a parse failure below is only logged and the client gets
    // no error.
    WISPAProcessThread processThread = new WISPAProcessThread(() -> {
      sLog.entry();
      Meetings.MeetingAction requestedAction;
      try
      {
        requestedAction = Meetings.MeetingAction.parseFrom((byte[]) args.get(0));
      } catch (InvalidProtocolBufferException e)
      {
        sLog.error("Error parsing meeting action data: " + e);
        sLog.exit();
        return;
      }

      sLog.wispa("Process meeting action, " + requestedAction.toBuilder().clearGraphApiAccessToken() + " in message, correlator: " + args.get(1));

      // Only the first flag found in this order is acted on. Putting a check earlier gives it
      // priority when a message sets several flags.
      if (requestedAction.getScheduleAMeeting())
      {
        sLog.info("Schedule a meeting action");
        sConferenceService.showScheduler();
      }
      else if (requestedAction.getViewScheduledMeetings())
      {
        sLog.info("View scheduled meetings action");
        sConferenceService.showScheduledConferences();
      }
      else if (requestedAction.getViewRecordedMeetings())
      {
        sLog.info("View recorded meetings action");
        sConferenceService.showRecordedConferences();
      }
      else if (requestedAction.getJoinAMeeting())
      {
        sLog.info("Show join conference UI action");
        sConferenceService.showJoinConferenceDialog();
      }
      else if (requestedAction.getRegainMeetingFocus())
      {
        sLog.info("Bring the conference to the foreground, if there is one in progress");
        sConferenceService.bringConferenceToForeground();
      }
      else if (requestedAction.hasCreateMeetingWithOptions())
      {
        sLog.info("Got a CreateWithOptionsAction");
        Meetings.CreateWithOptionsAction createWithOptions = requestedAction.getCreateMeetingWithOptions();
        // Only invite_others selects the invite tab. Every other value, including an unset one,
        // gives false.
        boolean inviteOthersTab = (createWithOptions.getTabToShow() == Meetings.CreateMeetingTabToShow.invite_others);
        sConferenceService.createOrAdd(inviteOthersTab);
      }
      else if (requestedAction.getViewManageWebinars())
      {
        sLog.info("View manage webinars action");
        sConferenceService.showWebinarManagement();
      }
      else if (!requestedAction.getGraphApiAccessToken().isEmpty())
      {
        sLog.info("Got a new Graph API access token");
        PreLoginUtils.currentGraphAPIToken = requestedAction.getGraphApiAccessToken();
      }
      else
      {
        sLog.error("Unknown meeting action");
      }

      sLog.exit();
    });

    ensureActionRuns("processMeetingAction", processThread);

    sLog.exit();
  }

  /**
   * Handle an incoming Delete message
   * @param client the client that sent the action
   * @param args the arguments sent from the client
   * @param ackSender to allow us to acknowledge the action
   */
  public void handleDelete(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle cancelling meeting");

    // Send the acknowledgement to the client
    ackSender.sendAckData();

    WISPAProcessThread processThread = new WISPAProcessThread(() -> {
      sLog.entry();
      sConferenceService.cancelMeeting();
    });

    ensureActionRuns("handleDelete", processThread);

    sLog.exit();
  }

  /**
   * Handle an incoming List message
   * @param client the client that sent the list request
   * @param args the arguments sent from the client
   * @param ackSender to allow us to acknowledge the list request
   */
  public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.debug("Asked to handle list in message, correlator: " + args.get(1));

    // Send the acknowledgement to the client
    ackSender.sendAckData();

    WISPAProcessThread processThread = new WISPAProcessThread(() -> {
      sLog.debug("Process list meetings in message, correlator: " + args.get(1));

      sendMeetingsList();
    });

    ensureActionRuns("processListMeetings", processThread);

    sLog.exit();
  }

  /**
   * Handle an incoming Create message
   * @param client the client that sent the create request
   * @param args the arguments sent from the client
   * @param ackSender to allow us to acknowledge the create request
   */
  public void handleCreate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle create meeting in message, correlator: " + args.get(1));

    // Send the acknowledgement to the client
    ackSender.sendAckData();

    WISPAProcessThread processThread = new WISPAProcessThread(() -> {
      sLog.debug("Process create meetings in message, correlator: " + args.get(1));

      // When a meeting is already running, the client is first told about it. The common handler
      // still runs afterwards.
      if (!sConferenceService.getConfId().isEmpty())
      {
        // There is a meeting in progress, so tell the client about it.
        sLog.info("Asked to create a meeting, but already in one.");
        sendMeetingsList();
      }

      // Do the common work
      createOrUpdateCommonHandler(client, args, ackSender);
    });

    ensureActionRuns("processCreateMeeting", processThread);

    sLog.exit();
  }

  /**
   * Handle an incoming Update message
   * @param client the client that sent the update request
   * @param args the arguments sent from the client
   * @param ackSender to allow us to acknowledge the update request
   */
  public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle update meeting in message, correlator: " + args.get(1));

    // Send the acknowledgement to the client
    ackSender.sendAckData();

    WISPAProcessThread processThread = new WISPAProcessThread(() -> {

      sLog.debug("Process update meetings in message, correlator: " + args.get(1));

      // With no meeting in progress, the client is sent the empty list. The common handler still
      // runs afterwards.
      if (sConferenceService.getConfId().isEmpty())
      {
        // There isn't a meeting in progress, so tell the client about that.
        sLog.info("Asked to update meeting, but there isn't one.");
        sendMeetingsList();
      }

      // Do the common work
      createOrUpdateCommonHandler(client, args, ackSender);
    });

    ensureActionRuns("processUpdateMeeting", processThread);

    sLog.exit();
  }

  /**
   * Handle an incoming Create or Update message
   * @param client the client that sent the message
   * @param args the arguments sent from the client
   * @param ackSender to allow us to acknowledge the create request
   */
  private void createOrUpdateCommonHandler(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    // Captured on the outer worker thread. The inner action below measures how long it waited in
    // the threading service. For example, captured at 1000 and run at 12000 gives 11000 ms, which
    // is dropped.
    long timeOfRequest = System.currentTimeMillis();

    WISPAProcessThread processThread = new WISPAProcessThread(() -> 
      {
        sLog.entry();

        long timeInQueue = System.currentTimeMillis() - timeOfRequest;
        if (timeInQueue >= TEN_SECONDS_IN_MS) {
          // We've been waiting too long, don't create the meeting.
          sLog.warn("We've waited too long, so don't start the meeting");
          return;
        }

        // Invitees are resolved against the JABBER account, so the provider must be registered and
        // the account present.
        if ((sIMProviderService == null) ||
            (sIMProviderService.getRegistrationState() != RegistrationState.REGISTERED) ||
            (sIMUserAccount == null))
        {
            sLog.warn("We don't have the required IM service (" + sIMProviderService +
                      ") or account (" +
                      ((sIMUserAccount != null) ? sIMUserAccount.getLoggableAccountID() : null) +
                      ") correctly registered so we can't send a meeting invite.");
          return;
        }

        // Extract the given meeting from the raw byte data
        Meetings.Meeting requestedMeeting;
        try
        {
          requestedMeeting = Meetings.Meeting.parseFrom((byte[]) args.get(0));
        } catch (InvalidProtocolBufferException e)
        {
          sLog.error("Error parsing meeting data: " + e);
          sLog.exit();
          return;
        }

        sLog.wispa("Process create or update meeting, " + PrivacyUtils.sanitiseChatAddress(requestedMeeting.toString()) + " in message, correlator: " + args.get(1));

        // Find the contacts matching the invitees' IM addresses
        Iterator<Messaging.ChatAddress> inviteeAddresses = requestedMeeting.getRemotePartyList().iterator();
        Set<MetaContact> invitees = new HashSet<>();
        while (inviteeAddresses.hasNext())
        {
          String imAddress = inviteeAddresses.next().getValue();
          sLog.debug("Look for contact with address " + Hasher.logHasher(imAddress));

          // The lookup is scoped to the IM account's unique ID, so contacts on other accounts
          // never match.
          MetaContact inviteeContact = sMetaContactListService.findMetaContactByContact(imAddress, sIMUserAccount.getAccountUniqueID());
          if (inviteeContact != null) {
            invitees.add(inviteeContact);
          } else {
            sLog.warn("Unexpectedly didn't find a contact with matching IM address for " + Hasher.logHasher(imAddress));
          }
        }

        String upliftID = requestedMeeting.getUpliftCall();
        CallConference upliftCall = null;
        // An empty uplift ID means a plain new meeting with no call attached.
        if ((upliftID != null) && !upliftID.isEmpty()) {
          // This meeting is to uplift an existing call, need to pass it to the conference method.
          if (sOpSetTelephony == null) {
            sLog.error("The telephony operation set should not be null since we're uplifting a call to a meeting.");
            return;
          }

          Call call = sOpSetTelephony.getCall(upliftID);

          // If the call is not found, upliftCall stays null and a meeting is still created without
          // it.
          if (call != null) {
            sLog.debug("Found active call to uplift: " + upliftID);
            upliftCall = call.getConference();
          } else {
            sLog.warn("Failed to find the call to uplift, likely just ended");
          }
        }

        // We're good to proceed: create the conference
        sConferenceService.createOrAdd(invitees, upliftCall);
        sLog.exit();
      });

    ensureActionRuns("processCreateMeeting", processThread);

    sLog.exit();
  }

  /**
   * Send the current list of meetings and their IDs to the client.
   */
  private void sendMeetingsList() {
    sLog.entry();
    Meetings.MeetingList.Builder meetingList = Meetings.MeetingList.newBuilder();

    // An empty ID means no meeting is in progress. The list therefore holds at most one meeting.
    String meetingId = sConferenceService.getConfId();
    if (!meetingId.isEmpty()) {
      // We're in a meeting - so see if it's ringing
      sLog.debug("Send non-empty MeetingList");
      Meetings.Meeting.Builder newMeeting = Meetings.Meeting.newBuilder()
                                                                  .setUid(meetingId)
                                                                  .setIsRinging(sConferenceService.isRinging());
      meetingList.addMeeting(newMeeting);
    } else {
      // Not in a meeting
      sLog.debug("Send empty MeetingList");
    }

    // sendEvent queues the message until the client channel is open.
    sendEvent(WISPAAction.DATA_LIST, meetingList.build());

    sLog.exit();
  }

  @Override
  void handleProviderAdded(ProtocolProviderService provider)
  {
    sLog.entry(provider);

    // Providers of any other protocol change no cached state, but queued actions still get another
    // chance below.
    if (provider.getProtocolName().equals(ProtocolNames.JABBER)) {
      // We have the IM service - add the listener for registration state changes
      sLog.debug("Add IM provider");
      provider.addRegistrationStateChangeListener(this);
      sIMProviderService = provider;
      sIMUserAccount = provider.getAccountID();
    } else if (provider.getProtocolName().equals(ProtocolNames.SIP)) {
      sLog.debug("Add SIP provider");
      OperationSetBasicTelephony<?> opSetTelephony = provider.getOperationSet(OperationSetBasicTelephony.class);
      if (opSetTelephony != null) {
        sLog.info("Telephony provider added: " + provider);
        // Only replaced when the provider offers basic telephony. The most recently added SIP
        // provider with telephony wins.
        sOpSetTelephony = opSetTelephony;
      }
    }

    processQueuedActions();
    sLog.exit();
  }

  @Override
  void handleProviderRemoved(ProtocolProviderService provider)
  {
    sLog.entry("Remove listeners for provider ", provider);

    // Any removed JABBER or SIP provider clears the matching cached fields.
    if (provider.getProtocolName().equals(ProtocolNames.JABBER)) {
      sLog.debug("Remove IM provider: " + provider);
      provider.removeRegistrationStateChangeListener(this);
      sIMProviderService = null;
      sIMUserAccount = null;
    } else if (provider.getProtocolName().equals(ProtocolNames.SIP)) {
      sLog.debug("Remove SIP provider: " + provider);
      sOpSetTelephony = null;
    }
    sLog.exit();
  }

  /**
   * Passes a motion from the program on to the client: a request to fetch a new Graph API access
   * token, which the client sends back in a meeting action.
   * @param wispaMotion the motion
   */
  public void notifyMeetingsMotion(WISPAMotion wispaMotion)
  {
    if (wispaMotion.getType() != WISPAMotionType.FETCH_GRAPH_API_ACCESS_TOKEN)
    {
      sLog.error("Unknown meetings wispa motion: " + wispaMotion.getType());
      return;
    }
    sendEvent(WISPAAction.MOTION,
              Meetings.MeetingsMotion.newBuilder().setFetchGraphApiAccessToken(true).build());
  }

  @Override
  public void onConferencesChanged()
  {
    sLog.entry();
    sLog.info("Conference ID changed, sending current meeting list");
    // Runs on the caller's thread. This listener is only added once both services are set, and
    // sendEvent does its own thread hand-off.
    sendMeetingsList();
    sLog.exit();
  }

  @Override
  public void onRingingStateChanged()
  {
    sLog.entry();
    WISPAProcessThread processThread = new WISPAProcessThread(() -> {
      sLog.info("Ringing state changed, sending current meeting list");
      sendMeetingsList();
    });

    // Submitted directly rather than through ensureActionRuns. This listener is only registered
    // after the services exist, so nothing needs queueing.
    sThreadingService.submit("notifyNewRingingState", processThread);
    sLog.exit();
  }
}
