package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.java.dalvinix.communicator.plugin.conference.zoom.NoResponseDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONObject;

/**
 * Tracks each invitee of a conference through ack, response and join, and decides when a call
 * uplift has failed. All sets compare addresses case-insensitively, so addresses differing only in
 * case count as one invitee.
 */
public class ConferenceInvitationHandler
{
    /**
     * Logger for ConferenceInvitationHandler
     */
    private static final Logger logger =
            Logger.getLogger(ConferenceInvitationHandler.class);

    /**
     * Delay passed when scheduling the no-ack runnable, and the duration of the UPLIFT_FAILED
     * transient call state.
     */
    public static final int DEFAULT_ACK_TIMEOUT = 30000;
    public static final int DEFAULT_UPLIFT_FAILED_TIMEOUT = 10000;

    /**
     * Runnable to detect no ack messages
     */
    private CancellableRunnable mRunnable;

    /**
     * Thread service for scheduling timeout runnable
     */
    private final ThreadingService mThreadingService =
            ZoomActivator.getThreadingService();

    private static final AnalyticsService sAnalyticsService =
            ZoomActivator.getAnalyticsService();

    /**
     * The Conference instance we are providing invite handling for
     */
    private final Conference mConf;

    /**
     * The AbstractConferenceServiceImpl used to create invite messages
     */
    private final AbstractConferenceServiceZoomImpl mConfService;

    /**
     * The contacts to be invited
     */
    private final Set<MetaContact> mContacts;

    /**
     * The chat room whose members we need to invite
     */
    private final ChatRoom mChatRoom;

    /**
     * An active call which this invite is being used to uplift
     */
    private final CallConference mCall;

    /**
     * Allow auto accept of the invite?
     */
    private final boolean mAutoAccept;

    /**
     * The list of invitees who we are awaiting an ack of
     */
    private final TreeSet<String> mAwaitingAckInvitees =
            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The list of invitees who we are awaiting responses for
     */
    private final TreeSet<String> mAwaitingResponseInvitees =
            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The list of invitees who have accepted
     */
    private final TreeSet<String> mAcceptedInvitees =
            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The list of invitees who we are awaiting joining
     */
    private final TreeSet<String> mAwaitingJoinInvitees =
            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The list of invitees which definitely will not join
     */
    private final TreeSet<String> mFailedInvitees =
            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The invitees which joined before our side joined the conference; they
     * are hung up once our side has joined.
     */
    private final List<String> mJoinedInvitees =
            new ArrayList<String>();

    /**
     * Guarded by mJoinedLock after construction. Once true, invitees who join are hung up straight
     * away instead of being stored.
     */
    private boolean mJoined = false;

    /**
     * Local locks for synchronising invitation/joined state
     */
    private final Object mInviteLock = new Object();
    /**
     * mInviteLock guards the invite sets and mJoinedLock guards the joined state. The code here
     * never holds both at once.
     */
    private final Object mJoinedLock = new Object();

    /**
     * Construct a conference invitation handler for this conference
     * @param conf the conference
     * @param contacts the contacts to invite
     * @param chatRoom the chat room whose members to invite
     * @param call the call being uplifted, or null
     * @param autoAccept whether the invite may be auto accepted
     */
    public ConferenceInvitationHandler(Conference conf,
            Set<MetaContact> contacts, ChatRoom chatRoom, CallConference call,
            boolean autoAccept)
    {
        mConf = conf;
        // conf must not be null.
        mConfService = mConf.getConfService();
        mContacts = contacts;
        mChatRoom = chatRoom;
        mCall = call;
        mAutoAccept = autoAccept;

        // Construct with the currently joined status
        mJoined = conf.hasConnected();
    }

    /**
     * Function called to indicate we have received an ack response from a
     * remote user to our invite
     * @param invitee the invitee who sent the ack
     */
    public void onAckReceived(String invitee)
    {
        synchronized (mInviteLock)
        {
            logger.debug("Received invite ack from " + invitee);
            mAwaitingAckInvitees.remove(invitee);

            // The timeout is cancelled only when the last awaited ack arrives. mRunnable is null
            // if no invites have been scheduled yet.
            if (mAwaitingAckInvitees.isEmpty())
            {
                logger.debug("Cancelling runnable as all invitees have ack'd");

                if (mRunnable != null)
                {
                    mRunnable.cancel();
                }
            }
        }

        // See if need to show uplift failed due to ack
        checkForFailedUplift();
    }

    /**
     * Called when the conference started, can handle clearing video for example
     */
    public void onConferenceStarted()
    {
        // Only applies when an existing call is being uplifted.
        if (mCall != null && mConf.startWithHostVideo())
        {
            logger.info("Dropping video for call: " + mCall);
            mCall.setLocalVideo(false);
        }
    }

    /**
     * Called when an invitee accepts the invite
     * @param invitee the invitee who accepted
     */
    public void onAcceptReceived(String invitee)
    {
        logger.debug("Received accept to invite from " + invitee);
        synchronized (mInviteLock)
        {
            // An accepted invitee stays in the awaiting-join set until it joins and is hung up, so
            // the uplift outcome still waits for it.
            mAwaitingResponseInvitees.remove(invitee);
            mAcceptedInvitees.add(invitee);
        }

        // See if need to show uplift failed due to no join
        checkForFailedUplift();
    }

    /**
     * Received notification that one of the invitees has joined
     * @param invitee the invitee who joined
     */
    public void onJoinedReceived(String invitee)
    {
        logger.debug("Invitee joined: " + invitee);

        // Joins only matter when a call is being uplifted. Without a call they are only logged.
        if (mCall != null)
        {
            boolean joined = false;

            // Synchronise to check if the conference has joined
            synchronized (mJoinedLock)
            {
                joined = mJoined;

                // If we have not joined yet, store who joined so we can hang up
                // these users when we join.
                if (!joined)
                {
                    mJoinedInvitees.add(invitee);
                }
            }

            // Hang up outside mJoinedLock, since hangUpUser takes mInviteLock and calls into
            // telephony.
            if (joined)
            {
                // If conference is already joined then hang up the user
                hangUpUser(invitee);
            }
        }
    }

    /**
     * Received a reject to the invite
     * @param invitee the invitee who rejected
     */
    public void onRejectReceived(String invitee)
    {
        logger.debug("Received reject to invite from " + invitee);

        synchronized (mInviteLock)
        {
            mAwaitingResponseInvitees.remove(invitee);
            // A reject ends the wait for both response and join. The invitee counts as failed once
            // every other invitee has settled.
            mAwaitingJoinInvitees.remove(invitee);

            mFailedInvitees.add(invitee);
        }

        // Uplift has failed this user won't join
        checkForFailedUplift();
    }

    /**
     * Called when our side has confirmed the conference has been joined
     */
    public void onConferenceJoined()
    {
        List<String> joinedInvitees;

        synchronized (mJoinedLock)
        {
            // Set under the same lock that onJoinedReceived reads it under, so each joined invitee
            // is either stored here or hung up there, never missed.
            mJoined = true;

            // If we have any joined invitees then we will need to hang them up
            // await until outside the lock before doing this
            joinedInvitees = new ArrayList<String>(mJoinedInvitees);
            mJoinedInvitees.clear();
        }

        // The copied list is always empty without a call, because onJoinedReceived stores invitees
        // only when mCall is set.
        if (mCall != null)
        {
            logger.debug("Conference joined. Hang up joined invitees");

            for (String invitee : joinedInvitees)
            {
                hangUpUser(invitee);
            }
        }
    }

    public void sendHostJoined()
    {
        // To send host joined to each participant invited, we need to
        // protect the accepted list
        List<String> acceptedInvitees;
        synchronized (mInviteLock)
        {
            // A snapshot is taken so messages are sent without holding mInviteLock.
            acceptedInvitees =
                    new ArrayList<String>(mAcceptedInvitees);
        }

        // Now send a host joined to each accepted invitee
        for (String invitee : acceptedInvitees)
        {
            // Send host joined message
            JSONObject msgJson = mConfService
                    .createHostJoinedMessage(mConf.getConfId(), invitee);

            logger.debug("Sending HostJoined to contact " + invitee);
            mConfService.sendHiddenMessage(invitee, msgJson);
        }
    }

    /**
     * Send invites to the configured chat room and contacts
     */
    public void sendInvites()
    {
        // Chat room invites go first, because inviteChatRoom removes room members from mContacts
        // so they are not invited twice.
        logger.info("Sending invites");

        sAnalyticsService
                .onEvent(AnalyticsEventType.ACC_MEET_INVITE, new String[] {
                        "From",
                        "Contact"
                });

        // First send invites to any chat room we have
        inviteChatRoom();

        // Now send invites to any contacts
        inviteContacts();

        // If we have an active call then set the state now to uplifting
        if (mCall != null)
        {
            logger.info("Setting call state to uplifting for CallConference:" +
                    mCall.hashCode());
            mCall.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
        }

        // Now schedule the runnable to detect invitees which have not ack'd
        scheduleRunnable();
    }

    /**
     * Send invites to the members of our selected chat room
     */
    private void inviteChatRoom()
    {
        if (mChatRoom == null)
        {
            return;
        }

        boolean isJoined = mChatRoom.isJoined();

        logger.debug("Inviting chat room " + mChatRoom.getIdentifier() + ", is joined? " + isJoined);

        if (isJoined)
        {
            if (mContacts != null)
            {
                // We know about the members in this chat room we will invite to the conference
                // there is no need to send a conference invite to an existing chat room member
                logger.debug("Removing chat room members from MetaContacts to invite");
                // This changes the set passed to the constructor.
                mContacts.removeAll(mChatRoom.getMetaContactMembers());
            }

            // Send invite to each chat room member
            List<ChatRoomMember> members = mChatRoom.getMembers();
            for (ChatRoomMember member : members)
            {
                String contactAddress = member.getContactAddress();

                // Don't send invite back to ourselves
                if (!mConfService.getOurAddress().equalsIgnoreCase(contactAddress))
                {
                    // The invitation names one member but is sent to the whole room. Each invitee
                    // is added to all three awaiting sets before its message is sent.
                    JSONObject invitation =
                            mConfService.createParticipantInvitation(contactAddress,
                                    mAutoAccept, mCall != null);

                    synchronized (mInviteLock)
                    {
                        mAwaitingAckInvitees.add(contactAddress);
                        mAwaitingResponseInvitees.add(contactAddress);
                        mAwaitingJoinInvitees.add(contactAddress);
                    }
                    logger.debug("Sending invite to chat room member " + contactAddress);
                    mConfService.sendHiddenMessage(mChatRoom, invitation);
                }
            }
        }
    }

    /**
     * Send invites to the selected MetaContacts
     */
    private void inviteContacts()
    {
        if (mContacts == null || mContacts.isEmpty())
        {
            // No MetaContacts so nothing to do
            return;
        }

        // Send invite to each selected MetaContact
        for (MetaContact metaContact : mContacts)
        {
            Contact imContact = metaContact.getIMContact();

            // Contacts without an IM contact get no invite and are not tracked, so they never hold
            // up the uplift outcome.
            if (imContact != null)
            {
                String contactAddress = imContact.getAddress();

                JSONObject invitation =
                        mConfService.createParticipantInvitation(contactAddress, mAutoAccept, mCall != null);

                synchronized (mInviteLock)
                {
                    mAwaitingAckInvitees.add(contactAddress);
                    mAwaitingResponseInvitees.add(contactAddress);
                    mAwaitingJoinInvitees.add(contactAddress);
                }
                logger.debug("Sending invite to contact " + contactAddress);
                mConfService.sendHiddenMessage(imContact, invitation);
            }
            else
            {
                logger.error("No IM contact found for " + metaContact + ", unable to send invite");
            }
        }
    }

    /**
     * Hang up the specified user
     * @param user the IM address of the user to hang up
     */
    private void hangUpUser(String user)
    {
        // Only called when mCall is set.
        List<CallPeer> callPeers = mCall.getCallPeers();
        for (CallPeer callPeer : callPeers)
        {
            MetaContact metaContact = callPeer.getMetaContact();

            Contact imContact = metaContact != null ? metaContact.getIMContact() : null;

            // Matches peers by IM address, ignoring case. Peers without a MetaContact or IM
            // contact are skipped.
            if (imContact != null &&
                user.equalsIgnoreCase(imContact.getAddress()))
            {
                logger.debug("Hanging up " + user);
                OperationSetBasicTelephony<?> basicTelephony = (OperationSetBasicTelephony<?>)
                        callPeer.getProtocolProvider().getOperationSet(OperationSetBasicTelephony.class);
                // If there is no telephony operation set, or the hangup fails, the user is still
                // removed from the awaiting-join set below.
                if (basicTelephony != null)
                {
                    try
                    {
                        basicTelephony.hangupCallPeer(callPeer);
                    }
                    catch (OperationFailedException e)
                    {
                        logger.error("Failed to hang up " + user, e);
                    }
                }
            }
        }

        synchronized (mInviteLock)
        {
            // A join counts as this invitee's final answer, whether or not the hangup worked.
            mAwaitingJoinInvitees.remove(user);
        }

        // See if uplift has to complete due to all users responded
        checkForFailedUplift();
    }

    /**
     * If our uplift has failed then check to see if we should let the UI know
     * that the uplift did not succeed
     */
    /**
     * @return whether every invitee has answered (acked, then accepted or
     * rejected, and joined if they accepted)
     */
    public boolean allResponsesReceived()
    {
        synchronized (mInviteLock)
        {
            return mAwaitingAckInvitees.isEmpty() && mAwaitingResponseInvitees.isEmpty()
                && mAwaitingJoinInvitees.isEmpty();
        }
    }

    private void checkForFailedUplift()
    {
        // No call to uplift
        if (mCall == null)
        {
            return;
        }

        // The uplift fails only when nothing is pending in any awaiting set and at least one
        // invitee failed. If everyone joined, nothing happens here.
        boolean upliftFailed = false;

        synchronized (mInviteLock)
        {
            // Calculate if we have an answer from everyone we are awaiting from
            boolean allResponsesReceived = allResponsesReceived();

            // Calculate if our uplift has failed
            upliftFailed = allResponsesReceived && !mFailedInvitees.isEmpty();

            // Clearing the failed set makes each failure be reported once, and lets a later uplift
            // start fresh.
            if (upliftFailed)
            {
                logger.info("Uplift failed for CallConference:" + mCall.hashCode() +
                        ", failed invitees = " + mFailedInvitees);

                // Clear failed for next uplift
                mFailedInvitees.clear();
            }
        }

        // If we have decided uplift has failed then start failed uplift
        // transient state
        if (upliftFailed)
        {
            mCall.setCallStateTransient(CallConference.CallConferenceStateEnum.UPLIFT_FAILED, DEFAULT_UPLIFT_FAILED_TIMEOUT);
        }
    }

    /**
     * Schedule a runnable to detect if we don't receive any ack of our invitation
     * messages.
     */
    private void scheduleRunnable()
    {
        // Runs after DEFAULT_ACK_TIMEOUT unless cancelled. Every invitee still without an ack is
        // marked failed and no longer awaited.
        mRunnable = new CancellableRunnable()
        {
            @Override
            public void run()
            {
                StringBuilder invitees = new StringBuilder();
                synchronized (mInviteLock)
                {
                    // Nothing is marked failed and no dialog is shown if every ack has arrived.
                    if (mAwaitingAckInvitees.isEmpty())
                    {
                        logger.debug("Not displaying dialog as no pending invitees");
                        return;
                    }

                    for (String awaitingAckInvitee : mAwaitingAckInvitees)
                    {
                        MetaContact metaContact =
                                mConfService.getMetaContactForImAddress(awaitingAckInvitee);
                        // Falls back to the raw IM address when no MetaContact is known.
                        String displayName = metaContact != null ? metaContact.getDisplayName() : awaitingAckInvitee;

                        invitees.append(displayName + "\n");

                        // Invitees still awaiting an ack are failed as well
                        mFailedInvitees.add(awaitingAckInvitee);
                        mAwaitingResponseInvitees.remove(awaitingAckInvitee);
                        mAwaitingJoinInvitees.remove(awaitingAckInvitee);
                    }

                    mAwaitingAckInvitees.clear();
                }

                // See if uplift has now failed
                checkForFailedUplift();

                // The modal dialog is shown after mInviteLock is released, so other invite events
                // are not blocked while it is open.
                NoResponseDialog noResponseDialog = new NoResponseDialog(invitees.toString(), mConf);

                noResponseDialog.setModal(true);
                noResponseDialog.showDialog();
            }
        };

        mThreadingService.schedule("ConfInviteAckTimeout", mRunnable, DEFAULT_ACK_TIMEOUT);
    }

    /**
     * Cancel any pending invites which are still waiting for a response.
     */
    public void cancelInvites()
    {
        logger.info("Cancelling all pending invites");

        // The runnable is cancelled and the invite sets are cleared under one lock, so a timeout run
        // cannot see a half-cleared state.
        synchronized (mInviteLock)
        {
            // Cancel the ack timeout runnable
            if (mRunnable != null)
            {
                // Cancel the runnable
                mRunnable.cancel();
            }

            // Cancel awaiting ack invitees too
            mAwaitingAckInvitees.clear();

            // Send cancel to any outstanding invites
            for (String awaitingResponseInvitee : mAwaitingResponseInvitees)
            {
                // A cancel goes directly to the invitee's IM contact if one exists, otherwise to
                // the chat room. Otherwise it is only logged.
                JSONObject cancelMessage = mConfService.createCancelMessage(awaitingResponseInvitee);

                // See if we have an IM Contact we can send this cancel message to
                Contact imContact = mConfService.getImContactForImAddress(awaitingResponseInvitee);

                if (imContact != null)
                {
                    logger.debug("Sending cancel to contact " + awaitingResponseInvitee);
                    mConfService.sendHiddenMessage(imContact, cancelMessage);
                }
                else if (mChatRoom != null)
                {
                    logger.debug("Sending cancel to chat room " + mChatRoom.getIdentifier() +
                            " for " + awaitingResponseInvitee);
                    mConfService.sendHiddenMessage(mChatRoom, cancelMessage);
                }
                else
                {
                    logger.error("Unable to send cancel to " + awaitingResponseInvitee + " as no IM Contact or chat room found");
                }
            }

            // No longer awaiting responses
            mAwaitingResponseInvitees.clear();
            mAwaitingJoinInvitees.clear();
        }

        synchronized (mJoinedLock)
        {
            mJoinedInvitees.clear();
        }

        // If we have an active call then set the state now to default
        if (mCall != null)
        {
            logger.info("Setting call state to default for CallConference:" + mCall.hashCode());
            // The call returns to DEFAULT rather than UPLIFT_FAILED, because these invites were
            // withdrawn rather than refused.
            mCall.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
        }
    }
}
