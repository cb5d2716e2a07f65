/*
 * Turns an ongoing call, a chat room, a contact or nothing at all into a meeting, and keeps the
 * one current Conference object that every request acts on. Each createOrAdd variant waits for the
 * subclass's withInstalledClient hook, then reuses or builds mConf, records an analytics event,
 * and either invites a preselected set of contacts at once or opens a contact selector seeded with
 * them. setConfId swaps in a new Conference when a different ID arrives, and cancels the old one
 * first. All reads and writes of mConf go through mConfLock. Hidden messages are JSON objects
 * wrapped as special messages and sent to a contact or a chat room. Subclasses supply the message
 * builders, the hidden message identifier, client installation and the server requests.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.Dialog;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.Message;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetVideoTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONObject;

/**
 * Abstract base that is also its own client-installed callback, so the installation hook can hand
 * this instance back when the client becomes available.
 */
public abstract class AbstractConferenceServiceImpl
        implements ConferenceService,
        OperationSetSpecialMessaging.SpecialMessageHandler,
        ConferenceClientInstalledCallback
{
    /**
     * Log lines built from IM addresses pass them through Hasher.logHasher first, so the raw
     * address is not written to the log.
     */
    private static final Logger sLog = Logger.getLogger(AbstractConferenceServiceImpl.class);
    /**
     * These services are fetched once, when the class is initialised; if the activator returns
     * null at that moment, the field stays null for the life of the class.
     */
    private static final MetaContactListService sContactListService =
            ConferenceActivator.getContactListService();
    private static final AnalyticsService sAnalyticsService =
            ConferenceActivator.getAnalyticsService();
    private static final ResourceManagementService sResources =
            ConferenceActivator.getResources();

    /**
     * Set to true only by onConferenceClientInstalled and never cleared in this class; it is read
     * and written without taking mConfLock.
     */
    protected boolean mClientInstalled;

    /**
     * The single current conference, or null until createConferenceObject or setConfId builds one.
     * It is replaced, never cleared, in this class.
     */
    protected Conference mConf = null;
    /**
     * Guards mConf; the methods that read or replace it synchronise on this object rather than on
     * the instance.
     */
    protected final Object mConfLock = new Object();

    /**
     * Always false here, so subclasses that support the full service must override it.
     */
    @Override
    public boolean isFullServiceEnabledInCoS()
    {
        return false;
    }

    /**
     * The answer is a snapshot taken under the lock and may be stale as soon as the lock is
     * released.
     */
    @Override
    public boolean isConferenceCreated()
    {
        boolean created;
        synchronized (mConfLock)
        {
            created = (mConf != null);
        }
        return created;
    }

    /**
     * False when there is no conference; otherwise defers to the conference's own
     * connecting-or-connected state.
     */
    public boolean isConferenceConnectingOrConnected()
    {
        boolean connected = false;
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                connected = mConf.isConnectingOrConnected();
            }
        }
        return connected;
    }

    /**
     * False when no conference exists yet, even if one is about to be built.
     */
    @Override
    public boolean isConferenceStarted()
    {
        boolean started = false;
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                started = mConf.hasStarted();
            }
        }
        return started;
    }

    /**
     * Based on Conference.hasConnected, so "joined" here means the local client has connected to
     * the meeting.
     */
    @Override
    public boolean isConferenceJoined()
    {
        boolean joined = false;
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                joined = mConf.hasConnected();
            }
        }
        return joined;
    }

    /**
     * Ad-hoc path with no call or room, so a newly built conference starts with host and
     * participant video both on. An existing conference is reused as it is.
     */
    @Override
    public void createOrAdd(final boolean openOtherTab)
    {
        sLog.info("Creating conference from scratch");
        // Nothing happens until the subclass hook runs the callback, which may be later or not at
        // all if the client is never installed.
        withInstalledClient(new ConferenceClientInstalledCallback()
        {
            @Override
            public void onConferenceClientInstalled(final ConferenceClientNotInstalledCallback callback)
            {
                sLog.info("Creating conference from scratch with installed client");
                createConferenceObject(null, null, callback);
                // Sent after createConferenceObject, so isConferenceJoined inside it sees the
                // conference that will be used.
                sendCreateOrAddAnalyticsEvent("Scratch", false);
                // mConf cannot be null here because createConferenceObject has just ensured one
                // exists.
                mConf.showContactSelectDialog(openOtherTab);
            }
        });
    }

    /**
     * Uplifts a call. With createImmediately the call's peers are invited straight away; otherwise
     * they are only preselected in the selector dialog.
     */
    @Override
    public void createOrAdd(final CallConference call, final boolean createImmediately)
    {
        sLog.info("Creating conference from call " + call
                + ", createImmediately = " + createImmediately);
        withInstalledClient(new ConferenceClientInstalledCallback()
        {
            @Override
            public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback notInstalled)
            {
                createConferenceObject(call, null, notInstalled);
                sendCreateOrAddAnalyticsEvent("Call", createImmediately);
                // The upliftable-only flag is the inverse of createImmediately. For an immediate
                // create, a peer that has an IM contact is accepted even if it is offline. For the
                // dialog, every peer must pass canContactBeUplifted. One failing peer empties the
                // whole set.
                HashSet<MetaContact> preselected =
                        getImMetaContactsFromCall(call, !createImmediately);

                if (createImmediately)
                {
                    // The call is passed through so the conference can be tied to it.
                    mConf.inviteParticipants(preselected, null, call, true);
                }
                else
                {
                    UIService.ContactSelectorCallback callback =
                            new UIService.ContactSelectorCallback()
                            {
                                public void onContactsReceived(Set<MetaContact> contacts)
                                {
                                    sLog.debug("Got participants list " + contacts);
                                    mConf.handleContactsReceived(contacts, null, call, false);
                                }
                            };

                    // The final flag is true when the call's peers cannot be uplifted, for example
                    // a call with a peer that has no MetaContact.
                    mConf.showContactSelectDialog(preselected, callback, !canCallBeUplifted(call));
                }
            }
        });
    }

    /**
     * Uplifts a group chat. With createImmediately the room itself is handed to the conference to
     * invite from; otherwise the room's participants are preselected in the selector.
     */
    @Override
    public void createOrAdd(final ChatRoom chatRoom, final boolean createImmediately)
    {
        sLog.info("Creating conference from chat room " + chatRoom.getIdentifier()
                + ", createImmediately = " + createImmediately);
        withInstalledClient(new ConferenceClientInstalledCallback()
        {
            @Override
            public void onConferenceClientInstalled(
                    ConferenceClientNotInstalledCallback notInstalled)
            {
                createConferenceObject(null, chatRoom, notInstalled);
                sendCreateOrAddAnalyticsEvent("Group Chat", createImmediately);
                if (createImmediately)
                {
                    mConf.inviteParticipants(null, chatRoom, null, false);
                }
                else
                {
                    Set<MetaContact> preselected = new HashSet<>();

                    // A joined room reports its live members. After leaving, the member list is
                    // rebuilt from message history instead.
                    if (chatRoom.isJoined())
                    {
                        sLog.info("User has not left the chat room - select current participants");
                        preselected.addAll(chatRoom.getMetaContactMembers());
                    }
                    else
                    {
                        sLog.info("User has left the chat room - select past participants");
                        Set<String> participants =
                                ConferenceActivator.getMessageHistoryService().getRoomParticipants(chatRoom.getIdentifier());
                        for (String participant : participants)
                        {
                            // The comparison ignores case, so our own address is excluded even
                            // when history stored it with different capitalisation.
                            if (!getOurAddress().equalsIgnoreCase(participant))
                            {
                                // History addresses with no matching MetaContact are dropped
                                // silently, so the preselection can be smaller than the stored
                                // participant list.
                                MetaContact contact = getMetaContactForImAddress(participant);
                                if (contact != null)
                                {
                                    preselected.add(contact);
                                }
                            }
                        }
                    }

                    UIService.ContactSelectorCallback callback =
                            new UIService.ContactSelectorCallback()
                            {
                                public void onContactsReceived(Set<MetaContact> contacts)
                                {
                                    sLog.debug("Got participants list " + contacts
                                            + " for chat room " + chatRoom.getIdentifier());
                                    mConf.handleContactsReceived(contacts, chatRoom, null, false);
                                }
                            };

                    // The final flag is true unless the room has more than one member, matching
                    // canChatRoomBeUplifted.
                    mConf.showContactSelectDialog(preselected, callback, !canChatRoomBeUplifted(chatRoom));
                }
            }
        });
    }

    /**
     * Uplifts a single contact or a group contact. The group's IM-capable members, or else the
     * contact itself, become the preselection, unless the contact cannot be uplifted and a dialog
     * will be shown.
     */
    @Override
    public void createOrAdd(final MetaContact contact, final boolean createImmediately)
    {
        sLog.info("Creating conference from contact " + contact
                + ", createImmediately = " + createImmediately);
        withInstalledClient(new ConferenceClientInstalledCallback()
        {
            @Override
            public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
            {
                createConferenceObject(null, null, callback);
                Contact groupContact = contact.getGroupContact();
                // A group contact is reported as "Group Contact", anything else as "Contact".
                sendCreateOrAddAnalyticsEvent((groupContact != null) ?
                        "Group Contact" : "Contact", createImmediately);
                HashSet<MetaContact> preselected = new HashSet<>();

                // This check comes first, so a contact that cannot be uplifted gets an empty
                // selector in dialog mode. In immediate mode the check is skipped and the group
                // members or the contact are still added.
                if (!canContactBeUplifted(contact) && !createImmediately)
                {
                    sLog.debug("Contact cannot be uplifted - " +
                            "not preselecting any contacts: " + contact);
                }
                else if (groupContact != null)
                {
                    sLog.info("Adding group members to preselected contacts.");
                    Set<MetaContact> groupMembers = ((OperationSetGroupContacts)
                            groupContact.getProtocolProvider().
                                    getOperationSet(OperationSetGroupContacts.class)).
                            getMetaContactMembers(groupContact);
                    for (MetaContact groupMember : groupMembers)
                    {
                        // Group members without an IM contact are left out, because invitations
                        // travel over IM.
                        if (groupMember.getIMContact() != null)
                        {
                            preselected.add(groupMember);
                        }
                    }
                }
                else
                {
                    sLog.info("Adding contact to preselected contacts.");
                    preselected.add(contact);
                }

                if (createImmediately)
                {
                    sLog.info("Creating conference with only preselected contacts: " + preselected);
                    // No call or room is passed, so the invitation is based only on the
                    // preselected contacts.
                    mConf.inviteParticipants(preselected, null, null, false);
                }
                else
                {
                    // Uses the conference's own default callback, unlike the call and room paths,
                    // which pass a callback of their own that supplies the call or room.
                    mConf.showContactSelectDialog(preselected, mConf.defaultCallback, !canContactBeUplifted(contact));
                }
            }
        });
    }

    /**
     * Records "adding" when a conference is already joined and "user create" otherwise; the
     * boolean is sent as the text "true" or "false".
     */
    protected void sendCreateOrAddAnalyticsEvent(String place, boolean createImmediately)
    {
        if (isConferenceJoined())
        {
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_ADDING, "From", place);
        }
        else
        {
            String create = String.valueOf(createImmediately);
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_USER_CREATE, "From", place, "Create Immediately", create);
        }
    }

    /**
     * True only when every peer has a MetaContact that passes canContactBeUplifted. A call with no
     * peers gives an empty set and so returns false.
     */
    @Override
    public boolean canCallBeUplifted(CallConference callConference)
    {
        return !getImMetaContactsFromCall(callConference, true).isEmpty();
    }

    /**
     * A null room returns false. A room with exactly one member also returns false.
     */
    @Override
    public boolean canChatRoomBeUplifted(ChatRoom chatRoom)
    {
        // Only group chats (more than one member) can be uplifted.
        return (chatRoom != null && chatRoom.getMembers().size() > 1);
    }

    /**
     * True when the contact is IM-capable with an online IM contact. Failing that, it is true for
     * a group contact whose provider's group operation set reports IM-capable members. For
     * example, a plain contact whose IM contact is offline returns false.
     */
    @Override
    public boolean canContactBeUplifted(MetaContact contact)
    {
        boolean canBeUplifted = false;
        if (contact.isImCapable())
        {
            Contact imContact = contact.getIMContact();
            canBeUplifted = (imContact != null && imContact.getPresenceStatus().isOnline());
        }

        // If we didn't already find a way to uplift the contact, and it's a meta
        // contact which corresponds to a group, check if it has any IM-capable members.
        if (!canBeUplifted)
        {
            Contact groupContact = contact.getGroupContact();
            if (groupContact != null)
            {
                OperationSetGroupContacts groupContactOpSet =
                        (OperationSetGroupContacts)groupContact.getProtocolProvider().
                                getOperationSet(OperationSetGroupContacts.class);
                // A provider without group contact support leaves the answer false instead of
                // failing.
                if (groupContactOpSet != null)
                {
                    canBeUplifted = groupContactOpSet.hasImCapableMembers(groupContact);
                }
            }
        }
        return canBeUplifted;
    }

    // Creates the conference object, unless one already exists.
    private void createConferenceObject(CallConference call, ChatRoom chatroom,
            ConferenceClientNotInstalledCallback notInstalledCallback)
    {
        sLog.debug("Creating conference with call " + call + " and chatroom " + chatroom);
        synchronized (mConfLock)
        {
            // The video flags and the call or room only matter for a newly built conference. An
            // existing one keeps its settings and ignores these arguments.
            if (mConf == null)
            {
                boolean startWithHostVideo;
                boolean startWithParticipantsVideo;

                if (call != null)
                {
                    // When uplifting a call, host video follows whether local video is already
                    // being sent, and participant video starts off.
                    startWithHostVideo = sendingLocalVideo(call);
                    startWithParticipantsVideo = false;
                    sLog.info("Uplifting call to meeting. Sending local video? " + startWithHostVideo);
                }
                else
                {
                    sLog.info("Creating ad-hoc meeting");
                    startWithHostVideo = true;
                    startWithParticipantsVideo = true;
                }

                // The conference ID and initiator are left null here; setConfId builds a
                // conference that carries an ID.
                mConf = new Conference(this, null, startWithHostVideo,
                        startWithParticipantsVideo, null, call, chatroom, notInstalledCallback);
            }
            else
            {
                sLog.info("Using existing conference " + mConf);
            }
        }
    }

    /**
     * Scans the calls in order and stops at the first one streaming local video. Calls whose
     * provider has no video telephony operation set are skipped. A conference with no calls gives
     * false.
     */
    private boolean sendingLocalVideo(CallConference callConference)
    {
        boolean sendingLocalVideo = false;
        for (Call call : callConference.getCalls())
        {
            OperationSetVideoTelephony opSetVideoTelephony = call.getProtocolProvider().
                    getOperationSet(OperationSetVideoTelephony.class);
            if (opSetVideoTelephony != null)
            {
                if (opSetVideoTelephony.isLocalVideoStreaming(call))
                {
                    sendingLocalVideo = true;
                    break;
                }
            }
        }
        sLog.debug("Sending local video? " + sendingLocalVideo);
        return sendingLocalVideo;
    }

    /**
     * Resolves the address to an IM contact through the contact list; an unknown address is logged
     * and nothing is sent.
     */
    protected void sendHiddenMessage(String imAddress, JSONObject messageObject)
    {
        String loggableImAddress = Hasher.logHasher(imAddress);
        sLog.debug("Sending hidden message " + messageObject + " to " + loggableImAddress);
        Contact imContact = getImContactForImAddress(imAddress);
        if (imContact != null)
        {
            sendHiddenMessage(imContact, messageObject);
        }
        else
        {
            sLog.error("Cannot send hidden message - no IM contact found for "
                    + loggableImAddress);
        }
    }

    /**
     * Needs both the basic and the special messaging operation sets on the contact's provider. The
     * JSON is serialised with toJSONString and wrapped under the subclass's identifier.
     * IllegalStateException is logged and not rethrown; other exceptions propagate to the caller.
     */
    protected void sendHiddenMessage(Contact contact, JSONObject messageObject)
    {
        sLog.debug("Sending hidden message " + messageObject + " to " + contact);
        if (messageObject == null)
        {
            sLog.error("Unable to send hidden message with null content to " + contact);
            return;
        }
        ProtocolProviderService provider = contact.getProtocolProvider();
        OperationSetBasicInstantMessaging opSetBasMsg = provider.getOperationSet(
                OperationSetBasicInstantMessaging.class);
        OperationSetSpecialMessaging opSetSpecMsg = provider.getOperationSet(
                OperationSetSpecialMessaging.class);
        if (opSetBasMsg != null && opSetSpecMsg != null)
        {
            Message message = opSetSpecMsg.createSpecialMessage(
                    getHiddenMessageIdentifier(), messageObject.toJSONString());
            try
            {
                // Sent to the contact's base resource, not to a particular device resource.
                opSetBasMsg.sendInstantMessage(contact, ContactResource.BASE_RESOURCE, message, false);
            }
            catch (IllegalStateException e)
            {
                sLog.error("Cannot send special message to contact: " + contact, e);
            }
        }
        else
        {
            sLog.error("Cannot send special message - contact has no basic/special IM op set: "
                    + contact);
        }
    }

    /**
     * Only the special messaging operation set is needed, because the room sends the message
     * itself. A null payload returns early with a warning rather than an error.
     */
    protected void sendHiddenMessage(ChatRoom room, JSONObject messageObject)
    {
        sLog.debug("Sending hidden message " + messageObject + " to " + room.getIdentifier());
        if (messageObject == null)
        {
            sLog.warn("Unable to send hidden message with null content to " + room.getIdentifier());
            return;
        }
        ProtocolProviderService provider = room.getParentProvider();
        OperationSetSpecialMessaging opSetSpecMsg = provider.getOperationSet(
                OperationSetSpecialMessaging.class);
        if (opSetSpecMsg != null)
        {
            Message message = opSetSpecMsg.createSpecialMessage(
                    getHiddenMessageIdentifier(), messageObject.toJSONString());
            try
            {
                room.sendMessage(message, false);
            }
            catch (OperationFailedException|IllegalStateException e)
            {
                sLog.error("Failed to send hidden message to " + room.getIdentifier(), e);
            }
        }
        else
        {
            sLog.error("Cannot send special message - chat room has no special " +
                    "IM op set: " + room.getIdentifier());
        }
    }

    /**
     * Shorthand that stores a conference with no initiator, call or room.
     */
    public void setConfId(String confId, ConferenceClientNotInstalledCallback notInstalled)
    {
        setConfId(confId, null, null, null, notInstalled);
    }

    /**
     * Acts only when hasConfIdChanged says so. The old conference is cancelled before it is
     * replaced, and the new one starts with host and participant video both off. A null ID, or the
     * same ID as before, leaves the current conference and ignores the other arguments.
     */
    public void setConfId(String confId, String initiator, CallConference call,
            ChatRoom chatRoom, ConferenceClientNotInstalledCallback notInstalled)
    {
        sLog.info("Setting Conf ID to " + confId);
        synchronized (mConfLock)
        {
            // hasConfIdChanged synchronises on mConfLock again; Java monitors are reentrant, so
            // the nested lock is taken without blocking.
            if (hasConfIdChanged(confId))
            {
                sLog.info("Updating stored conference.");
                if (mConf != null)
                {
                    mConf.cancel(false);
                }
                mConf = new Conference(this, confId, false, false, initiator, call, chatRoom, notInstalled);
            }
        }
    }

    /**
     * For example, stored "a1" with given "a1" gives false, and given "b2" gives true. With no
     * stored conference any non-null ID gives true, and a null ID always gives false.
     */
    private boolean hasConfIdChanged(String confId)
    {
        boolean hasChanged = false;
        if (confId == null)
        {
            sLog.warn("Given null conf ID");
            return hasChanged;
        }

        String storedConfId = null;
        synchronized (mConfLock)
        {
            if (mConf == null)
            {
                hasChanged = true;
            }
            else
            {
                storedConfId = mConf.getConfId();
                if (!confId.equals(storedConfId))
                {
                    hasChanged = true;
                }
            }
        }
        if (hasChanged)
        {
            sLog.info("Conference ID has changed from " + storedConfId + " to " + confId);
        }
        return hasChanged;
    }

    // Gets the MetaContact that corresponds to a given IM address, or
    // null if no such MetaContact exists.
    protected MetaContact getMetaContactForImAddress(String imAddress)
    {
        sLog.debug("Getting IM contact for " + Hasher.logHasher(imAddress));
        MetaContact metaContact = null;
        // Looks the address up under the IM provider's unique account ID. With no IM provider or
        // no account ID the result is null.
        ProtocolProviderService imProvider = AccountUtils.getImProvider();
        if (imProvider != null)
        {
            String accountId = imProvider.getAccountID().getAccountUniqueID();
            if (accountId != null)
            {
                metaContact = sContactListService.findMetaContactByContact(imAddress, accountId);
            }
        }
        return metaContact;
    }

    // Gets the IM contact that corresponds to a given IM address, or
    // null if no such contact exists.
    protected Contact getImContactForImAddress(String imAddress)
    {
        sLog.debug("Getting IM contact for " + Hasher.logHasher(imAddress));
        Contact imContact = null;
        MetaContact metaContact = getMetaContactForImAddress(imAddress);
        if (metaContact != null)
        {
            imContact = metaContact.getIMContact();
        }
        return imContact;
    }

    // Gets the MetaContacts of all peers in a given call, or an empty set if
    // any peer cannot be added.
    private HashSet<MetaContact> getImMetaContactsFromCall(
            CallConference call, boolean upliftableOnly)
    {
        HashSet<MetaContact> metaContacts = new HashSet<MetaContact>();
        List<CallPeer> peers = call.getCallPeers();
        sLog.debug("Found call peers: " + peers);
        for (CallPeer peer : peers)
        {
            MetaContact metaContact = peer.getMetaContact();
            // A peer with no MetaContact always fails. When upliftableOnly is true, the contact
            // must pass canContactBeUplifted. When it is false, a peer that has an IM contact
            // passes outright, and one without an IM contact must still pass canContactBeUplifted.
            if (metaContact == null ||
                    ((upliftableOnly || metaContact.getIMContact() == null) &&
                    !canContactBeUplifted(metaContact)))
            {
                // Return an empty HashSet
                sLog.debug("Found a MetaContact that cannot be added to the HashSet: " +
                        metaContact + " so returning an empty HashSet");
                // Clearing and breaking makes the result all-or-nothing: one unsuitable peer out
                // of three yields an empty set, not two contacts.
                metaContacts.clear();
                break;
            }
            metaContacts.add(metaContact);
        }
        sLog.debug("Found MetaContacts " + metaContacts + " in call " + call);
        return metaContacts;
    }

    /**
     * Null when there is no IM account.
     */
    protected String getOurAddress()
    {
        AccountID imAccount = AccountUtils.getImAccount();
        return (imAccount != null ? imAccount.getAccountAddress() : null);
    }

    /**
     * Gate for every createOrAdd path: the callback's body runs only once the subclass decides the
     * client is installed.
     */
    protected abstract void withInstalledClient(ConferenceClientInstalledCallback callback);

    /**
     * Only records that the client is installed; the callback argument is not used.
     */
    @Override
    public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
    {
        sLog.info("Conference client installed");
        mClientInstalled = true;
    }

    /**
     * Builders for the JSON payloads that the hidden-message senders wrap and send.
     */
    protected abstract JSONObject createParticipantInvitation(String confId, boolean hostVideo, boolean participantsVideo);
    protected abstract JSONObject createCancelMessage(String confId);
    protected abstract JSONObject createJoinedMessage(String confId, String imAddress);
    protected abstract JSONObject createHostJoinedMessage(String confId, String imAddress);
    /**
     * Identifier under which createSpecialMessage wraps every hidden message sent from this class.
     */
    protected abstract String getHiddenMessageIdentifier();

    public abstract String getJoinConferenceUrl();

    /**
     * Passed to requestConferenceId; it supplies the video flags for the request and receives the
     * resulting conference ID.
     */
    public interface ConferenceIdCallback
    {
        boolean startWithHostVideo();
        boolean startWithParticipantsVideo();
        void onConferenceId(String confId);
    }

    public abstract void requestConferenceId(ConferenceIdCallback callback);

    /**
     * Receives the yes or no answer from doesConferenceSubscriberExist.
     */
    public interface ConferenceSubscriberExistsCallback
    {
        void onConferenceSubscriberExists(boolean exists);
    }

    public abstract void doesConferenceSubscriberExist(
            ConferenceSubscriberExistsCallback callback);

    public abstract void startConference(String confId, ConferenceClientNotInstalledCallback notInstalled);
    public abstract void joinConference(String confId, String initiator,
                                        ChatRoom chatRoom, CallConference callConference);
    public abstract void inviteByPairing(String pairingId);
    public abstract void inviteRoomCallOut(String roomAddress, ConferenceService.RoomSystemType roomType);
    public abstract void inviteDialOut(String participant, String conferenceId);
    public abstract void cancelDialOut();
    public abstract void onConferenceCancelled();
    public abstract void acceptConferenceInvite(String confId, String initiator,
                                                ChatRoom chatRoom, CallConference callConference);
    public abstract void rejectConferenceInvite(
            String confId, String initiator, ChatRoom chatRoom, CallConference callConference, boolean rejectCall);
    public abstract void overrideAutoConnectAudio(boolean autoConnectAudio);

    /**
     * Title and text are resource keys that are looked up with getI18NString, so callers pass
     * keys, not display text. The dialog is made modal before it is shown.
     */
    protected void showErrorDialogWithOwner(String title, String text, java.awt.Dialog owner)
    {
        ErrorDialog dialog = new ErrorDialog(
                sResources.getI18NString(title),
                sResources.getI18NString(text),
                owner);
        dialog.setModal(true);
        dialog.showDialog();
    }

    /**
     * Passes a null owner, so the dialog is not tied to any parent dialog.
     */
    protected void showErrorDialog(String title, String text)
    {
        showErrorDialogWithOwner(title, text, null);
    }

    /**
     * An existing conference handles the error itself. Otherwise a generic error dialog is shown
     * with errorMessage used as a resource key.
     */
    protected void handleErrorDialog(String errorMessage)
    {
        boolean showGeneric = false;
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                mConf.handleErrorDialog(errorMessage);
            }
            else
            {
                showGeneric = true;
            }
        }
        // The generic dialog is opened after the synchronized block, so mConfLock is not held
        // while the modal dialog is on screen.
        if (showGeneric)
        {
            showErrorDialog("service.gui.ERROR", errorMessage);
        }
    }
}
