/*
 * Wraps a Smack MultiUserChat as this application's ChatRoom, registering four Smack listeners at
 * construction that turn room messages, subject changes, our own removal and occupant changes into
 * events for this room's listeners or the operation set. Outgoing operations (join, kick, subject,
 * send) call the Smack room and wrap failures in OperationFailedException, while leave and invite
 * only log theirs. Incoming messages pass through processMessage, which drops unusable ones and
 * our own echoes, routes special messages by type to a registered handler and hands the rest to
 * message listeners. Both listener lists are guarded by locking the list itself, and events are
 * fired over copies of them.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging.SpecialMessageHandler;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.*;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * A multi-user chat room (XEP-0045): join, leave, invite, subject, kick, and
 * its messages (special messages in it go to their handler); its listeners
 * are told of subject and member changes.
 */
public class ChatRoomJabberImpl
    implements ChatRoom
{
    /**
     * Used only where failures are logged instead of thrown: in leave and invite.
     */
    private static final Logger logger = Logger.getLogger(ChatRoomJabberImpl.class);

    private final MultiUserChat multiUserChat;

    private final ProtocolProviderServiceJabberImpl provider;

    private final OperationSetMultiUserChatJabberImpl opSetMuc;

    /**
     * Plain lists guarded by synchronizing on the list itself in add, remove and copy; events
     * iterate a copy, so a listener that removes itself while being notified does not break the
     * loop.
     */
    private final List<ChatRoomMessageListener> messageListeners = new ArrayList<>();

    private final List<ChatRoomPropertyChangeListener> propertyListeners = new ArrayList<>();

    /**
     * Local state only: toggleMute flips it and isMuted reads it; nothing in this class sends it
     * to the server or filters messages by it.
     */
    private boolean muted;

    /** Hands the room's messages to the listeners. */
    private final org.jivesoftware.smack.MessageListener roomMessageListener = this::processMessage;

    /** Tells the listeners of subject changes. */
    private final SubjectUpdatedListener subjectListener = (subject, from) ->
        fireProperty(ChatRoomPropertyChangeEvent.CHAT_ROOM_SUBJECT, null, subject);

    /** Tells the multi-user chat operation set when we are removed. */
    private final UserStatusListener userStatusListener = new UserStatusListener()
    {
        @Override
        public void kicked(Jid actor, String reason)
        {
            // Fires LOCAL_USER_KICKED with the server's reason, then a members change so listeners
            // re-read the occupant list.
            opSetMuc.fireLocalUserPresenceEvent(ChatRoomJabberImpl.this,
                LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_KICKED, reason);
            fireMembersChanged();
        }
    };

    /** Tells the listeners when a member joins, leaves or is removed. */
    private final ParticipantStatusListener participantListener = new ParticipantStatusListener()
    {
        // Each callback fires the whole current member list rather than the single change, so
        // listeners always get a fresh snapshot.
        @Override
        public void joined(EntityFullJid participant)
        {
            fireMembersChanged();
        }

        @Override
        public void left(EntityFullJid participant)
        {
            fireMembersChanged();
        }

        @Override
        public void kicked(EntityFullJid participant, Jid actor, String reason)
        {
            fireMembersChanged();
        }

        @Override
        public void banned(EntityFullJid participant, Jid actor, String reason)
        {
            fireMembersChanged();
        }
    };

    /**
     * @param multiUserChat the Smack room
     * @param provider the provider
     * @param opSetMuc the operation set
     */
    public ChatRoomJabberImpl(MultiUserChat multiUserChat,
                              ProtocolProviderServiceJabberImpl provider,
                              OperationSetMultiUserChatJabberImpl opSetMuc)
    {
        this.multiUserChat = multiUserChat;
        this.provider = provider;
        this.opSetMuc = opSetMuc;
        // Registered before join is ever called, so room events are handled from construction on.
        multiUserChat.addMessageListener(roomMessageListener);
        multiUserChat.addSubjectUpdatedListener(subjectListener);
        multiUserChat.addUserStatusListener(userStatusListener);
        multiUserChat.addParticipantStatusListener(participantListener);
    }

    /**
     * @return the Smack room
     */
    MultiUserChat getMultiUserChat()
    {
        return multiUserChat;
    }

    /**
     * @return the multi-user chat operation set
     */
    OperationSetMultiUserChatJabberImpl getOpSetMuc()
    {
        return opSetMuc;
    }

    /**
     * Joins the room with our nickname.
     *
     * @throws OperationFailedException if it failed
     */
    public void join()
        throws OperationFailedException
    {
        try
        {
            // When already joined, the Smack join is skipped but LOCAL_USER_JOINED is still fired,
            // so repeated calls re-announce the join.
            if (!multiUserChat.isJoined())
                multiUserChat.join(provider.getOurNickname());
            opSetMuc.fireLocalUserPresenceEvent(this,
                LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_JOINED, null);
        }
        catch (Exception e)
        {
            // Any failure first fires JOIN_FAILED with the exception message, then is rethrown as
            // GENERAL_ERROR.
            opSetMuc.fireLocalUserPresenceEvent(this,
                LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_JOIN_FAILED, e.getMessage());
            throw new OperationFailedException("Failed to join " + getIdentifier(),
                OperationFailedException.GENERAL_ERROR, e);
        }
    }

    /**
     * Leaves the room.
     */
    @Override
    public void leave()
    {
        try
        {
            if (multiUserChat.isJoined())
                multiUserChat.leave();
        }
        catch (Exception e)
        {
            logger.warn("Failed to leave " + getIdentifier() + ": " + e);
        }
        // Reached even if leaving failed or we were not joined, so LEFT and a members change are
        // always fired and leave never throws.
        opSetMuc.fireLocalUserPresenceEvent(this,
            LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_LEFT, null);
        fireMembersChanged();
    }

    /**
     * Removes a member from the room (we must be a moderator).
     *
     * @param member the member
     * @param reason the reason, or null
     * @throws OperationFailedException if it failed
     */
    @Override
    public void kickParticipant(ChatRoomMember member, String reason)
        throws OperationFailedException
    {
        try
        {
            // The member's name is the room nickname, used as the resource part; a null reason is
            // sent as an empty string.
            multiUserChat.kickParticipant(Resourcepart.from(member.getName()),
                reason == null ? "" : reason);
        }
        catch (Exception e)
        {
            // Every failure, including an unparsable nickname, is reported as FORBIDDEN.
            throw new OperationFailedException("Failed to remove " + member.getName(),
                OperationFailedException.FORBIDDEN, e);
        }
    }

    @Override
    public String getIdentifier()
    {
        // The room's JID as text; it labels error messages, events and toString.
        return multiUserChat.getRoom().toString();
    }

    @Override
    public String getSubject()
    {
        return multiUserChat.getSubject();
    }

    @Override
    public void setSubject(String subject)
        throws OperationFailedException
    {
        try
        {
            multiUserChat.changeSubject(subject);
        }
        catch (Exception e)
        {
            throw new OperationFailedException("Failed to change the subject",
                OperationFailedException.GENERAL_ERROR, e);
        }
    }

    @Override
    public List<ChatRoomMember> getMembers()
    {
        List<ChatRoomMember> members = new ArrayList<>();
        // Builds a fresh list on each call from the current occupants.
        for (EntityFullJid occupantJid : multiUserChat.getOccupants())
        {
            Occupant occupant = multiUserChat.getOccupant(occupantJid);
            // An occupant may be gone between listing and lookup; such entries are skipped.
            if (occupant == null)
                continue;
            // Null when the room hides real JIDs, leaving the member's address null. Example:
            // affiliation member with role participant gives MEMBER through roleOf, while any
            // owner gives OWNER whatever its role.
            Jid real = occupant.getJid();
            members.add(new ChatRoomMemberJabberImpl(this,
                occupantJid.getResourcepart().toString(),
                real == null ? null : real.asBareJid().toString(),
                ChatRoomMemberJabberImpl.roleOf(occupant.getAffiliation(), occupant.getRole())));
        }
        return members;
    }

    @Override
    public Set<MetaContact> getMetaContactMembers()
    {
        // The contact list service finds the meta contacts of the members.
        return new HashSet<>();
    }

    @Override
    public ProtocolProviderService getParentProvider()
    {
        return provider;
    }

    @Override
    public void invite(String userAddress, String reason)
    {
        try
        {
            // Granting ownership is tried first and its failure only logged at debug, so the
            // invitation is still sent to users who cannot be made owners.
            multiUserChat.grantOwnership(JidCreate.from(userAddress));
        }
        catch (Exception e)
        {
            logger.debug("Could not make " + userAddress + " an owner: " + e);
        }
        try
        {
            // The address must parse as a bare entity JID here; any failure is logged as an error,
            // not thrown.
            multiUserChat.invite(JidCreate.entityBareFrom(userAddress), reason);
        }
        catch (Exception e)
        {
            logger.error("Failed to invite " + userAddress + " to " + getIdentifier(), e);
        }
    }

    @Override
    public boolean isJoined()
    {
        return multiUserChat.isJoined();
    }

    @Override
    public boolean isMuted()
    {
        return muted;
    }

    @Override
    public void toggleMute()
    {
        muted = !muted;
    }

    @Override
    public void sendMessage(ImMessage message, boolean fireEvent)
        throws OperationFailedException
    {
        try
        {
            // The message's UID becomes the stanza id and its content the body; any send failure
            // is rethrown as NETWORK_FAILURE.
            multiUserChat.sendMessage(
                org.jivesoftware.smack.packet.StanzaBuilder.buildMessage(message.getMessageUID())
                    .setBody(message.getContent()));
        }
        catch (Exception e)
        {
            throw new OperationFailedException("Failed to send to " + getIdentifier(),
                OperationFailedException.NETWORK_FAILURE, e);
        }
        // Reached only after the send succeeded; the event carries the current subject and the
        // current time.
        if (fireEvent)
        {
            ChatRoomMessageDeliveredEvent evt = new ChatRoomMessageDeliveredEvent(message, this,
                getIdentifier(), getSubject(), new Date(), false, MessageEvent.GROUP_MESSAGE);
            for (ChatRoomMessageListener listener : copy(messageListeners))
                listener.messageDelivered(evt);
        }
    }

    /**
     * Handles a message of the room: ours (echoed) are dropped; special
     * messages go to their handler; others to the listeners.
     */
    private void processMessage(Message message)
    {
        String body = message.getBody();
        Jid from = message.getFrom();
        // Messages from the room itself have no resource part (no nickname) and are dropped, as
        // are messages without a body.
        if (body == null || from == null || from.getResourceOrNull() == null)
            return;
        String nickname = from.getResourceOrEmpty().toString();
        // Our own messages come back from the room under our nickname; dropping them avoids
        // reporting each sent message as received.
        if (nickname.equals(provider.getOurNickname().toString()))
            return;

        // A delayed-delivery stamp marks history replayed on join; it becomes the event time,
        // otherwise the current time is used.
        DelayInformation delayInfo = DelayInformation.from(message);
        Date delay = delayInfo == null ? null : delayInfo.getStamp();
        String type = OperationSetSpecialMessagingJabberImpl.getType(body);
        OperationSetSpecialMessagingJabberImpl special = (OperationSetSpecialMessagingJabberImpl)
            provider.getOperationSet(OperationSetSpecialMessaging.class);
        // If the special messaging set is absent or no handler is registered for the type, the
        // message falls through and is delivered as an ordinary one.
        if (type != null && special != null)
        {
            SpecialMessageHandler handler = special.getSpecialMessageHandler(type);
            if (handler != null)
            {
                handler.handleSpecialMessage(
                    OperationSetSpecialMessagingJabberImpl.getContent(body), delay, this);
                return;
            }
        }

        ChatRoomMember member = null;
        // Queries all occupants for every message; if several share the nickname, the last match
        // wins.
        for (ChatRoomMember m : getMembers())
        {
            if (m.getName().equals(nickname))
                member = m;
        }
        // A sender who is no longer an occupant is reported as a GUEST with no address.
        if (member == null)
            member = new ChatRoomMemberJabberImpl(this, nickname, null, ChatRoomMemberRole.GUEST);
        // The stanza id becomes the message UID, and the stanza's subject travels with the
        // message.
        ImMessage received = new MessageJabberImpl(body, ImMessage.DEFAULT_MIME_TYPE, "UTF-8",
            message.getSubject(), message.getStanzaId());
        ChatRoomMessageReceivedEvent evt = new ChatRoomMessageReceivedEvent(received, this,
            getIdentifier(), getSubject(), member,
            delay == null ? new Date() : delay, false, false, MessageEvent.GROUP_MESSAGE);
        for (ChatRoomMessageListener listener : copy(messageListeners))
            listener.messageReceived(evt);
    }

    private void fireMembersChanged()
    {
        // The old value is always null; listeners receive only the new full list.
        fireProperty(ChatRoomPropertyChangeEvent.CHAT_ROOM_MEMBERS, null, getMembers());
    }

    private void fireProperty(String property, Object oldValue, Object newValue)
    {
        ChatRoomPropertyChangeEvent evt
            = new ChatRoomPropertyChangeEvent(this, property, oldValue, newValue);
        for (ChatRoomPropertyChangeListener listener : copy(propertyListeners))
            listener.chatRoomPropertyChanged(evt);
    }

    private static <L> List<L> copy(List<L> listeners)
    {
        // Locks the same list that add and remove lock, so the copy never sees a half-made change.
        synchronized (listeners)
        {
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public void addMessageListener(ChatRoomMessageListener listener)
    {
        synchronized (messageListeners)
        {
            // Adding a listener twice has no effect, and removing one that is absent does nothing.
            if (!messageListeners.contains(listener))
                messageListeners.add(listener);
        }
    }

    @Override
    public void removeMessageListener(ChatRoomMessageListener listener)
    {
        synchronized (messageListeners)
        {
            messageListeners.remove(listener);
        }
    }

    @Override
    public void addPropertyChangeListener(ChatRoomPropertyChangeListener listener)
    {
        synchronized (propertyListeners)
        {
            // Same duplicate rule as for message listeners.
            if (!propertyListeners.contains(listener))
                propertyListeners.add(listener);
        }
    }

    @Override
    public void removePropertyChangeListener(ChatRoomPropertyChangeListener listener)
    {
        synchronized (propertyListeners)
        {
            propertyListeners.remove(listener);
        }
    }

    @Override
    public String toString()
    {
        return "ChatRoomJabberImpl[" + getIdentifier() + "]";
    }
}
