package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import com.google.common.annotations.VisibleForTesting;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.InviteMethod;
import com.metaswitch.maxanalytics.event.MeetingType;
import com.metaswitch.maxanalytics.event.PageName;

import java.awt.Dialog;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.zoom.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.zoom.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.zoom.InviteToConferenceDialog;
import net.java.dalvinix.communicator.service.conference.ConferenceService.RoomSystemType;
import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.service.conference.AbstractConferenceServiceImpl;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetVideoTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.json.simple.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Manages meetings for IM and video-based protocols
 */
public abstract class AbstractConferenceServiceZoomImpl extends AbstractConferenceServiceImpl
  implements ConferenceService,
             OperationSetSpecialMessaging.SpecialMessageHandler,
             ConferenceClientInstalledCallback,
             UriHandler
{
  private static final Logger sLog =
    Logger.getLogger(AbstractConferenceServiceZoomImpl.class);

  /**
   * Services are fetched from the activator once, when the object is constructed.
   */
  private final MetaContactListService mContactListService =
    ZoomActivator.getContactListService();

  private final AnalyticsService mAnalyticsService =
    ZoomActivator.getAnalyticsService();

  private final ResourceManagementService mResources =
    ZoomActivator.getResources();

  /**
   * Set to true once the conference client has been installed.
   */
  protected boolean mClientInstalled = false;

  /**
   * Contains all of the information about the current meeting. Will be null if
   * there is no meeting. Only one Zoom meeting is allowed at a time.
   */
  @VisibleForTesting
  public Conference mConf = null;

  /**
   * Used for access to mConf.
   */
  protected final Object mConfLock = new Object();

  /**
   * Listeners that will be notified when the conferences change
   */
  public final List<ConferencesChangedListener> mListeners =
    new CopyOnWriteArrayList<>();

  /**
   * Listeners that will be notified when the conference is ringing or not
   * ringing.
   */
  public final List<ConferenceRingingStateListener> mRingingListeners =
    new CopyOnWriteArrayList<>();

  /**
   * Listeners that will be notified if an invite is rejected or fails to
   * reach a user.
   */
  public final List<ConferenceFailureListener> mFailureListeners =
    new CopyOnWriteArrayList<>();

  /**
   * Callback used when requesting a new conference ID.
   */
  public interface ConferenceIdCallback
  {
    /**
     * Called with the conference ID once the conference ID has been received
     * or if there was an error. confId can be null in either case.
     * @param confId you should start the conference with this conference ID,
     *               may be null
     */
    void onConferenceId(String confId);

    /**
     * Checked when launching the conference.
     *
     * @return true if the zoom conference should be started with local
     * video
     */
    boolean startWithHostVideo();

    /**
     * Checked when launching the conference.
     *
     * @return true if the zoom conference should be started with other
     * participants' video
     */
    boolean startWithParticipantsVideo();
  }

  /**
   * Receives the result of doesConferenceSubscriberExist.
   */
  public interface ConferenceSubscriberExistsCallback
  {
    void onConferenceSubscriberExists(boolean subscriberExists);
  }

  /**
   * Reads under mConfLock, so the result matches one consistent value of mConf. Without a
   * conference, the result is false.
   */
  public boolean isRinging()
  {
    synchronized (mConfLock)
    {
      return (mConf != null) && mConf.isRinging();
    }
  }

  public boolean isConferenceCreated()
  {
    synchronized (mConfLock)
    {
      return (mConf != null);
    }
  }

  public boolean isConferenceStarted()
  {
    synchronized (mConfLock)
    {
      return (mConf != null) && mConf.hasStarted();
    }
  }

  /**
   * Joined means the conference reports it has connected. Being created or started is not enough.
   */
  public boolean isConferenceJoined()
  {
    synchronized (mConfLock)
    {
      return (mConf != null) && mConf.hasConnected();
    }
  }

  /**
   * Creates a conference from scratch and opens the contact select dialog.
   *
   * @param openOtherTab passed on to the contact select dialog
   */
  public void createOrAdd(final boolean openOtherTab)
  {
    sLog.info("Creating conference from scratch");

    withInstalledClient(notInstalledCallback ->
    {
      sLog.info("Creating conference from scratch with installed client");
      createConferenceObject(null, null, notInstalledCallback);
      sendCreateOrAddAnalyticsEvent("Scratch", false);
      sendCreateConferenceInsightsEvent("Scratch", false);
      // mConf is read outside the lock here. This relies on createConferenceObject having just set
      // it.
      mConf.showContactSelectDialog(openOtherTab);
    });
  }

  /**
   * Starts a new conference invites participants to join it.
   *
   * Pre: contacts is not null
   * Post:if a call is active it is uplifted to the fully fledged Zoom call
   *
   * @param contacts the contacts we are to invite to a conference
   * @param callconference an active call that is to be uplifted to a
   *                       full Zoom conference
   */
  @Override
  public void createOrAdd(final Set<MetaContact> contacts,
                          final CallConference callconference)
  {
    sLog.info("Creating conference using contacts " + contacts +
              " and call " + callconference);

    withInstalledClient(notInstalledCallback ->
    {
      createConferenceObject(callconference, null, notInstalledCallback);
      // A call makes the origin "Call". Without one, the origin is "Contact", and the insights
      // event records the create as not an uplift.
      String place = (callconference != null) ? "Call" : "Contact";
      sendCreateOrAddAnalyticsEvent(place, true);
      sendCreateConferenceInsightsEvent(place, callconference != null);
      // The count is the size of the requested set, taken before any filtering done by
      // inviteParticipants.
      sendTelemetryAddParticipants(contacts.size());
      mConf.inviteParticipants(contacts, null, callconference, true);
    });
  }

  /**
   * Creates a conference from the given call, or adds the call to the
   * existing conference.
   * @param callConference the CallConference to uplift
   * @param createImmediately if true, invite the call's contacts straight
   *                          away; otherwise open the contact select dialog
   */
  public void createOrAdd(final CallConference callConference,
                          final boolean createImmediately)
  {
    sLog.info("Creating conference from call " + callConference +
              ", createImmediately = " + createImmediately);
    withInstalledClient(notInstalledCallback ->
    {
      createConferenceObject(callConference, null, notInstalledCallback);
      sendCreateOrAddAnalyticsEvent("Call", createImmediately);
      sendCreateConferenceInsightsEvent("Call", true);

      // Get the MetaContacts of the IM contacts in the call that we are able
      // to add to the conference.
      HashSet<MetaContact> validImContacts =
        getImMetaContactsFromCall(callConference, !createImmediately);

      if (createImmediately)
      {
        mConf.inviteParticipants(validImContacts, null, callConference, true);
      }
      else
      {
        // Open the contact select dialog with the preselected contacts
        UIService.ContactSelectorCallback callback = participants ->
        {
          sLog.debug("Got participants list " + participants);
          mConf.handleContactsReceived(participants, null, callConference, false);
        };

        // The third argument is true when the call can't be uplifted, meaning at least one peer is
        // not an online IM contact, or the call has no peers.
        mConf.showContactSelectDialog(validImContacts,
                                      callback,
                                      !canCallBeUplifted(callConference));
      }
    });
  }

  /**
   * Creates a conference from the given chat room, or adds the chat room to
   * the existing conference.
   * @param chatroom the ChatRoom to uplift
   * @param createImmediately if true, invite the chat room straight away;
   *                          otherwise open the contact select dialog
   */
  public void createOrAdd(final ChatRoom chatroom,
                          final boolean createImmediately)
  {
    sLog.info("Creating conference from chat room " +
              PrivacyUtils.sanitiseChatRoom(chatroom.getIdentifier()) +
              ", createImmediately = " + createImmediately);

    withInstalledClient(notInstalledCallback ->
    {
      createConferenceObject(null, chatroom, notInstalledCallback);
      sendCreateOrAddAnalyticsEvent("Group Chat", createImmediately);
      sendCreateConferenceInsightsEvent("Group Chat", false);

      if (createImmediately)
      {
        mConf.inviteParticipants(null, chatroom, null, false);
      }
      else
      {
        // Get the current chat participants
        Set<MetaContact> validImContacts = new HashSet<>();
        // While still joined, the room's current members are used. After leaving, the participants
        // recorded in message history are used instead.
        if (chatroom.isJoined())
        {
          sLog.info("User has not left the chat room - select current participants");
          validImContacts.addAll(chatroom.getMetaContactMembers());
        }
        else
        {
          sLog.info("User has left the chat room - select past participants");
          Set<String> participants = ZoomActivator.getMessageHistoryService()
            .getRoomParticipants(chatroom.getIdentifier().toString());

          for (String participant : participants)
          {
            // As we've left the chat, we don't want to pre-select ourselves, but don't mind
            // pre-selecting anyone else we've talked to
            if (!getOurAddress().equalsIgnoreCase(participant))
            {
              MetaContact participantContact = getMetaContactForImAddress(participant);
              if (participantContact != null)
              {
                validImContacts.add(participantContact);
              }
            }
          }
        }

        // Open the contact select dialog with the preselected contacts
        UIService.ContactSelectorCallback callback = participants ->
        {
          sLog.debug("Got participants list " + participants +
                     " for chat room " +
                     PrivacyUtils.sanitiseChatRoom(chatroom.getIdentifier()));
          mConf.handleContactsReceived(participants, chatroom, null, false);
        };

        mConf.showContactSelectDialog(validImContacts,
                                      callback,
                                      !canChatRoomBeUplifted(chatroom));
      }
    });
  }

  /**
   * Create a new conference with the given MetaContact as its only participant
   *
   * @param contact the participant to add to the conference
   * @param createImmediately true if we should create the conference immediately
   */
  public void createOrAdd(final MetaContact contact,
                          final boolean createImmediately)
  {
    sLog.info("Creating conference from contact " + contact +
              ", createImmediately = " + createImmediately);

    withInstalledClient(notInstalledCallback ->
    {
      createConferenceObject(null, null, notInstalledCallback);
      HashSet<MetaContact> validImContacts = new HashSet<>();

      // createImmediately forces the contact in even when it is offline or not IM capable. Without
      // it, the contact is only preselected when it can be uplifted.
      if (canContactBeUplifted(contact) || createImmediately)
      {
        sLog.info("Adding contact to preselected contacts.");
        validImContacts.add(contact);
      }
      else
      {
        sLog.debug("Contact cannot be uplifted - not preselecting any contacts: " +
                   contact);
      }

      // In immediate mode with an upliftable-or-forced contact, the invite goes out with exactly
      // one participant. No dialog is shown.
      if (createImmediately)
      {
        sLog.info("Creating conference with only preselected contacts: " +
                  validImContacts);
        mConf.inviteParticipants(validImContacts, null, null, false);
      }
      else
      {
        mConf.showContactSelectDialog(validImContacts,
                                      mConf.defaultCallback,
                                      !canContactBeUplifted(contact));
      }
    });
  }

  /**
   * Sends an analytics event
   * @param place the From value
   * @param createImmediately whether to uplift immediately or wait for the user to choose participants
   */
  protected void sendCreateOrAddAnalyticsEvent(String place, boolean createImmediately)
  {
    // Once the conference is joined, the event is recorded as adding, and createImmediately is not
    // reported.
    if (isConferenceJoined())
    {
      mAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_ADDING,
                                new String[]{"From", place});
    }
    else
    {
      String create = String.valueOf(createImmediately);
      mAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_USER_CREATE,
                                new String[]{"From", place,
                                             "Create Immediately", create});
    }
  }

  /**
   * Sends a telemetry event
   * @param place the From value
   * @param isUpliftedCall whether the conference was created for an uplifted call, or from other sources
   */
  protected void sendCreateConferenceInsightsEvent(String place, boolean isUpliftedCall)
  {
    // Map.of rejects null keys and values, so place must not be null. Every caller passes a
    // literal.
    String isUplifted = String.valueOf(isUpliftedCall);
    InsightsEvent conferenceStartInsightEvent = new InsightsEvent("User - Meeting - Create",
                                                                  Map.of("Result", AnalyticsResult.Success.INSTANCE.getValue(),
                                                                         "Uplift", isUplifted,
                                                                         "Type", MeetingType.LEGACY.getValue$maxanalytics(),
                                                                         "From", place));
    ZoomActivator.getInsightsService().logEvent(conferenceStartInsightEvent);
  }

  /**
   * Returns true if this call can be uplifted to a Zoom conference
   *
   * @param callConference the CallConference to check
   * @return true if this call can be uplifted to a Zoom conference
   */
  public boolean canCallBeUplifted(CallConference callConference)
  {
    // The call can be uplifted if all of its peers are upliftable
    return !getImMetaContactsFromCall(callConference, true).isEmpty();
  }

  /**
   * Returns true if this chat room can be converted into a Zoom group chat
   *
   * @param chatRoom the ChatRoom to check
   * @return true if this call can be uplifted to a Zoom conference
   */
  public boolean canChatRoomBeUplifted(ChatRoom chatRoom)
  {
    // If we don't have at least one other person we can't create/start a group chat
    return ((chatRoom != null) && (chatRoom.getMembers().size() > 1));
  }

  /**
   * Returns true if this contact can be uplifted to a Zoom conference
   *
   * @param contact the MetaContact to check
   * @return true if this contact can be uplifted to a Zoom conference
   */
  public boolean canContactBeUplifted(MetaContact contact)
  {
    // Two steps are needed. The contact must be IM capable, and its IM contact must exist and
    // report an online presence. Anything else returns false.
    boolean canBeUplifted = false;

    if (contact.isImCapable())
    {
      Contact imContact = contact.getIMContact();
      canBeUplifted = (imContact != null) && imContact.getPresenceStatus().isOnline();
    }

    return canBeUplifted;
  }

  /**
   * Initializes the conference object in preparation for an uplift.
   * @param call the call that we will be uplifting, may be null
   * @param chatroom the chat room that we will be uplifting, may be null
   * @param notInstalledCallback the callback to execute if the Zoom client is
   *                             not installed.
   */
  private void createConferenceObject(
    CallConference call,
    ChatRoom chatroom,
    ConferenceClientNotInstalledCallback notInstalledCallback)
  {
    sLog.info("Creating conference with call " + call +
              " and chatroom " + chatroom);
    boolean startWithHostVideo;
    boolean startWithParticipantsVideo;

    synchronized (mConfLock)
    {
      // An existing conference is reused as is. The call, chat room and video choices passed in
      // here only take effect when a new conference is built.
      if (mConf == null)
      {
        // Uplifting a call keeps our current video state, for example host video on only if one of
        // the calls is streaming local video. Participants' video starts off.
        if (call != null)
        {
          // If we are creating the conference from the call then we need to
          // see if we want to send local video
          startWithHostVideo = sendingLocalVideo(call);
          startWithParticipantsVideo = false;
          sLog.info("Uplifting call to meeting. Sending local video? " +
                    startWithHostVideo);
        }
        else
        {
          // Without a call, both our video and the others' video start on. This also applies to
          // chat room uplifts.
          sLog.info("Creating ad-hoc meeting");
          // Start the conference with both our video and others' video on.
          startWithHostVideo = true;
          startWithParticipantsVideo = true;
        }

        // The conference starts with a null ID. setConfId later replaces it, because a null stored
        // ID never matches a real one.
        mConf = new Conference(this,
                               null,
                               startWithHostVideo,
                               startWithParticipantsVideo,
                               null,
                               call,
                               chatroom,
                               notInstalledCallback);
      }
      else
      {
        sLog.info("Using existing conference " + mConf);
      }
    }
  }

  /**
   * Check if we are sending local video in the given conference.
   * @param call the call
   * @return true if we are sending local video
   */
  private boolean sendingLocalVideo(CallConference call)
  {
    boolean sendingLocalVideo = false;

    // We're sending local video if any of the calls is streaming it
    for (Call ourCall : call.getCalls())
    {
      // Each call may belong to a different provider. A provider without video telephony is
      // treated as not sending video.
      OperationSetVideoTelephony opSetVideoTelephony =
        ourCall.getProtocolProvider()
               .getOperationSet(
                 OperationSetVideoTelephony.class);

      if ((opSetVideoTelephony != null) &&
          opSetVideoTelephony.isLocalVideoStreaming(ourCall))
      {
        sendingLocalVideo = true;
        // The first call that streams local video settles the answer, so the remaining calls are
        // not checked.
        break;
      }
    }

    sLog.debug("Sending local video? " + sendingLocalVideo);

    return sendingLocalVideo;
  }

  /**
   * Sends a hidden IM to the given address.
   *
   * @param imAddress Address to send to
   * @param messageObject JSON Object containing the message to send
   */
  protected void sendHiddenMessage(String imAddress, JSONObject messageObject)
  {
    String loggableImAddress = PrivacyUtils.sanitiseChatAddress(imAddress);
    sLog.debug("Sending hidden message " +
               PrivacyUtils.sanitiseHiddenMessage(messageObject) + " to " +
               loggableImAddress);

    // The address is only resolved through the IM account's contact list. An unknown address is
    // logged as an error and nothing is sent.
    Contact imContact = getImContactForImAddress(imAddress);

    if (imContact != null)
    {
      sendHiddenMessage(imContact, messageObject);
    }
    else
    {
      sLog.error("Cannot send hidden message - no IM contact found for " +
                 loggableImAddress);
    }
  }

  protected void sendHiddenMessage(Contact contact, JSONObject messageObject)
  {
    sLog.debug("Sending hidden message " +
               PrivacyUtils.sanitiseHiddenMessage(messageObject) + " to " +
               contact);

    // A null message is rejected before any op set lookup. Nothing is sent, and only an error is
    // logged.
    if (messageObject == null)
    {
      sLog.error("Unable to send hidden message with null content to " +
                 contact);
      return;
    }

    ProtocolProviderService provider = contact.getProtocolProvider();
    OperationSetBasicInstantMessaging opSetBasMsg =
        provider.getOperationSet(OperationSetBasicInstantMessaging.class);

    OperationSetSpecialMessaging opSetSpecMsg =
        provider.getOperationSet(OperationSetSpecialMessaging.class);

    // Both op sets are required. The special one builds the hidden message, and the basic one
    // sends it to the contact's base resource.
    if (opSetBasMsg != null && opSetSpecMsg != null)
    {
      // The payload is the JSON text, tagged with the subclass's hidden message identifier.
      ImMessage message = opSetSpecMsg.createSpecialMessage(getHiddenMessageIdentifier(),
                                                            messageObject.toJSONString());
      try
      {
        opSetBasMsg.sendInstantMessage(contact,
                                       ContactResource.BASE_RESOURCE,
                                       message,
                                       false);
      }
      catch (IllegalStateException e)
      {
        sLog.error("Cannot send special message to contact: " + contact, e);
      }
    }
    else
    {
      sLog.error("Cannot send special message - contact has no basic/special IM op set: " +
                 contact);
    }
  }

  /**
   * Sends a hidden IM to the given chat room.
   * @param room the chat room to send to
   * @param messageObject JSON Object containing the message to send
   */
  protected void sendHiddenMessage(ChatRoom room, JSONObject messageObject)
  {
    // room must be non-null, because its identifier is read for logging before any check.
    sLog.debug("Sending hidden message " + messageObject + " to " +
               PrivacyUtils.sanitiseChatRoom(room.getIdentifier()));

    if (messageObject == null)
    {
      sLog.warn("Unable to send hidden message with null content to " +
                PrivacyUtils.sanitiseChatRoom(room.getIdentifier()));
      return;
    }

    ProtocolProviderService provider = room.getParentProvider();
    OperationSetSpecialMessaging opSetSpecMsg =
        provider.getOperationSet(OperationSetSpecialMessaging.class);

    if (opSetSpecMsg != null)
    {
      ImMessage message = opSetSpecMsg.createSpecialMessage(getHiddenMessageIdentifier(),
                                                            messageObject.toJSONString());
      try
      {
        room.sendMessage(message, false);
      }
      catch (OperationFailedException | IllegalStateException e)
      {
        sLog.error("Failed to send hidden message to " +
                   PrivacyUtils.sanitiseChatRoom(room.getIdentifier()), e);
      }
    }
    else
    {
      sLog.error("Cannot send special message - chat room has no special IM op set: " +
                 PrivacyUtils.sanitiseChatRoom(room.getIdentifier()));
    }
  }

  /**
   * Sends telemetry for when a user adds participants to a conference.
   */
  private void sendTelemetryAddParticipants(final int participantCount)
  {
    ZoomActivator.getInsightsService().logEvent(
      new InsightsEvent("User - Meeting - Add participants",
                        Map.of("Method",
                               InviteMethod.MEETING_INVITE.getValue$maxanalytics(),
                               "On meeting creation",
                               // We call this before the join confirmation is
                               // received so we use not connected, rather
                               // than conference start
                               String.valueOf(!isConferenceJoined()),
                               "From",
                               PageName.MEETING_ADD_PARTICIPANTS.getValue$maxanalytics()),
                        Map.of("Count",
                               Double.valueOf(participantCount))));
  }

  public void setConfId(String confId,
                        ConferenceClientNotInstalledCallback
                          notInstalledCallback)
  {
    // This is the same as the full form with no initiator, uplifted call or chat room.
    setConfId(confId, null, null, null, notInstalledCallback);
  }

  public void setConfId(String confId,
                        String initiator,
                        CallConference upliftedCall,
                        ChatRoom chatRoom,
                        ConferenceClientNotInstalledCallback
                          notInstalledCallback)
  {
    sLog.info("Setting Conf ID to " + Hasher.logHasher(confId));

    synchronized (mConfLock)
    {
      // The check and the replacement run under one hold of mConfLock. Another thread cannot
      // install a different conference between them.
      if (hasConfIdChanged(confId))
      {
        sLog.info("Updating stored conference.");

        if (mConf != null)
        {
          // The old conference is cancelled before it is replaced, because only one conference is
          // kept in mConf.
          mConf.cancel(false);
        }

        // A conference created from a received ID starts with both video flags false, unlike the
        // locally created ones in createConferenceObject.
        mConf = new Conference(this,
                               confId,
                               false,
                               false,
                               initiator,
                               upliftedCall,
                               chatRoom,
                               notInstalledCallback);
      }
    }
  }

  @Override
  public void notifyListenersRingingStateChanged()
  {
    for (ConferenceRingingStateListener listener : mRingingListeners)
    {
      listener.onRingingStateChanged();
    }
  }

  @Override
  public void notifyListenersOfInviteRejection(String from)
  {
    for (ConferenceFailureListener listener : mFailureListeners)
    {
      listener.onInviteRejection(from);
    }
  }

  @Override
  public void notifyListenersOfInviteFailure(String from)
  {
    for (ConferenceFailureListener listener : mFailureListeners)
    {
      listener.onInviteFailure(from);
    }
  }

  @Override
  public void cancelMeeting()
  {
    // The conference is marked as not ringing before it is cancelled. mConf is read under
    // mConfLock.
    synchronized (mConfLock)
    {
      if (mConf != null)
      {
        mConf.setIsRinging(false);
        mConf.cancel(true);
      }
    }
  }

  /**
   * Returns whether the given conference ID is the same as that we have
   * already.
   *
   * @param confId conference ID whose difference to our own we are to evaluate
   * @return returns true if the conference ID is different to our existing one
   */
  private boolean hasConfIdChanged(String confId)
  {
    boolean hasChanged = false;

    // A null ID never counts as a change, so setConfId with null leaves the current conference
    // untouched.
    if (confId == null)
    {
      sLog.warn("Given null conf ID");
      return false;
    }

    // Access mConf safely
    String storedConfId = null;
    // setConfId already holds mConfLock when it calls this. Java monitors are re-entrant, so
    // taking the lock again here does not block.
    synchronized (mConfLock)
    {
      if (mConf == null)
      {
        hasChanged = true;
      }
      else
      {
        storedConfId = mConf.getConfId();

        // The comparison is called on the new ID, which is known to be non-null here. A conference
        // made from scratch has a null stored ID, and that counts as changed rather than throwing.
        if (!confId.equals(storedConfId))
        {
          hasChanged = true;
        }
      }
    }

    // Post-log conf ID mis-match
    if (hasChanged)
    {
      sLog.info("Conference ID has changed from " +
                Hasher.logHasher(storedConfId) +
                " to " +
                Hasher.logHasher(confId));
    }

    return hasChanged;
  }

  /**
   * Getter for Contact from the MetaContactListService.
   *
   * @param imAddress address of MetaContact we are requesting
   * @return the contact with the given IM address. This is found using the
   * contact list service rather than the address resolution service.
   */
  protected MetaContact getMetaContactForImAddress(String imAddress)
  {
    sLog.debug("Getting IM contact for " + Hasher.logHasher(imAddress));
    MetaContact metaContact = null;
    // This returns null when there is no IM provider or the account has no unique ID. Lookups
    // never fall back to other accounts.
    ProtocolProviderService imProvider = AccountUtils.getImProvider();

    if (imProvider != null)
    {
      String accountId = imProvider.getAccountID().getAccountUniqueID();

      if (accountId != null)
      {
        metaContact = mContactListService.findMetaContactByContact(imAddress,
                                                                   accountId);
      }
    }

    return metaContact;
  }

  /**
   * Getter for Contact from the MetaContactListService.
   *
   * @param imAddress address of MetaContact we are requesting
   * @return the Contact with the given IM address. This is found using the
   * MetaContactListService rather than the address resolution service. That
   * means that VOIP-only contacts won't be returned because they can't be used
   * to uplift to a Zoom meeting.
   */
  protected Contact getImContactForImAddress(String imAddress)
  {
    sLog.debug("Getting IM contact for " + Hasher.logHasher(imAddress));
    Contact imContact = null;

    // Try and find the Contact with the given address and the IM account
    // using the contact list service, rather than the address resolution
    // service. That means that any VOIP contacts won't be returned, which is
    // what we want because there's no point in trying to uplift that contact
    // to a Zoom meeting.
    MetaContact metaContact = getMetaContactForImAddress(imAddress);

    if (metaContact != null)
    {
      // This is null when the MetaContact has no IM contact, for example a VoIP-only entry.
      imContact = metaContact.getIMContact();
    }

    return imContact;
  }

  /**
   * Returns the {@link MetaContact} in the call assuming that is uplift-able
   * and of IM type.
   *
   * @param call CallConference with a list of CallPeers
   * @param upliftableOnly only want to get upliftable contacts. Note that if
   *                       this is true then any non-uplifted peers will cause
   *                       us to return an empty HashSet. In this case it is
   *                       the responsibility of the caller to find which
   *                       callpeers and meta contacts can be uplifted.
   * @return the MetaContacts in the call that are uplift-able if
   * upliftableOnly is true or that are a real contact if upliftableOnly is
   * false. If any peer doesn't qualify we return an empty HashSet.
   */
  private HashSet<MetaContact> getImMetaContactsFromCall(
    CallConference call,
    boolean upliftableOnly)
  {
    HashSet<MetaContact> metaContacts = new HashSet<>();
    List<CallPeer> peers = call.getCallPeers();

    sLog.debug("Found call peers: " + peers);

    for (CallPeer peer : peers)
    {
      MetaContact metaContact = peer.getMetaContact();

      // A peer qualifies if it has a MetaContact and either upliftableOnly is false and that
      // MetaContact has an IM contact, or canContactBeUplifted accepts it (IM capable with an
      // online IM contact). With upliftableOnly false, an offline IM contact still qualifies.
      if (metaContact != null &&
          ((!upliftableOnly && metaContact.getIMContact() != null) ||
            canContactBeUplifted(metaContact)))
      {
        metaContacts.add(metaContact);
      }
      else
      {
        sLog.debug("Found a MetaContact that cannot be added to the HashSet: " +
                   metaContact + " so returning an empty HashSet");
        // All or nothing: one peer that does not qualify empties the set and ends the scan.
        // Callers get either every peer's MetaContact or none. A call with no peers also returns
        // an empty set, so canCallBeUplifted is false for it.
        metaContacts.clear();
        break;
      }
    }

    sLog.debug("Found MetaContacts " + metaContacts + " in call " + call);

    return metaContacts;
  }

  protected String getOurAddress()
  {
    // This is null when no IM account is configured.
    AccountID imAccount = AccountUtils.getImAccount();
    return (imAccount != null) ? imAccount.getAccountAddress() : null;
  }

  /**
   * Each createOrAdd runs its work through this. The callback is handed the not-installed
   * callback, which it passes on to the conference it creates.
   */
  protected abstract void withInstalledClient(
    final ConferenceClientInstalledCallback runnable);

  @Override
  public void onConferenceClientInstalled(
    ConferenceClientNotInstalledCallback notInstalledCallback)
  {
    sLog.info("Conference client installed");
    // This only records that the client is installed. The not-installed callback is not used here.
    mClientInstalled = true;
  }

  protected abstract JSONObject createParticipantInvitation(
    String zoomPMRNumber,
    boolean startWithLocalVideo,
    boolean useVideoForOtherParticipants);

  protected abstract JSONObject createCancelMessage(String pmrNumber);

  protected abstract JSONObject createJoinedMessage(String pmrNumber, String confId);

  protected abstract JSONObject createHostJoinedMessage(String pmrNumber, String confId);

  public abstract String getHiddenMessageIdentifier();

  public abstract String getJoinConferenceUrl();

  public abstract void requestConferenceId(
    ConferenceIdCallback conferenceIdCallback);

  public abstract void doesConferenceSubscriberExist(
    ConferenceSubscriberExistsCallback doesConferenceExistCallback);

  public abstract void startConference(
    String pmrNumber,
    ConferenceClientNotInstalledCallback notInstalledCallback);

  public abstract void joinConference(String confId,
                                      String initiator,
                                      ChatRoom chatRoom,
                                      CallConference upliftedCall);

  public abstract void inviteByPairing(String pairingCode);

  public abstract void inviteRoomCallOut(String number,
                                         RoomSystemType roomSystemType);

  public abstract void inviteDialOut(String number, String inviteMessage);

  public abstract void cancelDialOut();

  public abstract void onConferenceCancelled();

  public abstract void acceptConferenceInvite(final String confId,
                                              final String initiator,
                                              final ChatRoom chatRoom,
                                              final CallConference upliftedCall,
                                              String from);

  public abstract void rejectConferenceInvite(final String from,
                                              final String confId,
                                              final ChatRoom chatRoom,
                                              final CallConference upliftedCall,
                                              boolean declineInvite,
                                              String messageIdToReplyTo);

  public abstract void overrideAutoConnectAudio(boolean override);

  public abstract void start(BundleContext bundleContext);

  public abstract void stop();

  protected JDialog createInviteToConferenceDialog(
    ExportedConference conf,
    UIService.ContactSelectorCallback callback,
    Set<MetaContact> preSelectedContacts,
    boolean existingConference,
    boolean conferenceJoined,
    boolean openOnURLTab
  )
  {
    return new InviteToConferenceDialog(conf,
                                        callback,
                                        preSelectedContacts,
                                        existingConference,
                                        conferenceJoined,
                                        openOnURLTab);
  }

  protected void showErrorDialogWithOwner(String titleId,
                                          String messageId,
                                          Dialog owner)
  {
    // The dialog must be built on the event dispatch thread. Calls from other threads re-post
    // themselves once and return at once.
    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(() -> showErrorDialogWithOwner(titleId, messageId, owner));
      return;
    }

    new ErrorDialog(mResources.getI18NString(titleId),
                    mResources.getI18NString(messageId)).showDialog();
  }

  protected void showErrorDialog(String titleId, String messageId)
  {
    showErrorDialogWithOwner(titleId, messageId, null);
  }

  protected void handleErrorDialog(String messageId)
  {
    // The lock makes sure the conference seen by the null check is the one that handles the error.
    // With no conference, a generic error title is used.
    synchronized (mConfLock)
    {
      if (mConf != null)
      {
        mConf.handleErrorDialog(messageId);
      }
      else
      {
        // Without a conference there is no conference-specific handling, so a standalone error
        // dialog is shown.
        showErrorDialog("service.gui.ERROR", messageId);
      }
    }
  }

  public abstract void displayActiveMeeting();

  public abstract void setPendingConfigValue(String key, boolean value);

  public abstract void sendPendingConfigChanges();

  public abstract String getVanityUrl();
}
