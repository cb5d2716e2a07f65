/*
 * Keeps the chat rooms it knows in a map keyed by room JID, creates rooms on request, joins the
 * rooms it is invited to, and tells the created-room and local-presence listeners. A leftRooms set
 * holds the rooms we left, were kicked from or failed to join after an invitation. Every 60 s a
 * timer task rejoins each room that is not joined, has a MultiUserChat and is not in that set, but
 * only while the provider is registered. The room map and leftRooms are guarded by this object's
 * monitor, and each listener list by its own lock.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.*;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Multi-user chat: creates and finds rooms, joins the rooms we are invited
 * to, and (on the "checkMUC" timer) rejoins joined rooms after a reconnect.
 */
public class OperationSetMultiUserChatJabberImpl
    implements OperationSetMultiUserChat
{
    private static final Logger logger = Logger.getLogger(OperationSetMultiUserChatJabberImpl.class);

    /** Account property: the domain of the chat-room service. */
    public static final String CHAT_ROOM_SERVICE = "CHAT_ROOM_SERVICE";

    /** How often joined rooms are checked, in ms. */
    private static final long CHECK_MUC_INTERVAL = 60000;

    private final ProtocolProviderServiceJabberImpl provider;

    /** The presence operation set, which finds the contacts of room members. */
    private final OperationSetPersistentPresence presenceOpSet;

    /** The rooms we know, by room JID. */
    private final Map<String, ChatRoomJabberImpl> chatRooms = new HashMap<>();

    private final List<LocalUserChatRoomPresenceListener> presenceListeners = new ArrayList<>();

    private final List<ChatRoomCreatedListener> createdListeners = new ArrayList<>();

    /** Checks that the rooms we joined are still joined. */
    private final Timer checkMucTimer;

    /** Joins the rooms we are invited to. */
    private final InvitationListener invitationListener
        = (con, room, inviter, reason, password, message, invitation) ->
            onInvitation(room, inviter == null ? null : inviter.toString());

    /**
     * @param provider the provider
     */
    public OperationSetMultiUserChatJabberImpl(ProtocolProviderServiceJabberImpl provider)
    {
        this.provider = provider;
        // Read once here; if the provider has no presence operation set yet, this stays null and
        // findContact returns null for every address.
        presenceOpSet = provider.getOperationSet(OperationSetPersistentPresence.class);
        // The Timer runs its tasks on one non-daemon thread until it is cancelled in cleanUp.
        checkMucTimer = new Timer("checkMUC");
        // First check after 60000 ms, then again 60000 ms after each run starts, as schedule with
        // a period is fixed-delay.
        checkMucTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                rejoinRooms();
            }
        }, CHECK_MUC_INTERVAL, CHECK_MUC_INTERVAL);
        // The connection is read when the event arrives, so the invitation listener is put on
        // whichever connection is current at each REGISTERED event.
        provider.addRegistrationStateChangeListener(evt ->
        {
            XMPPConnection con = provider.getConnection();
            if (evt.getNewState() == RegistrationState.REGISTERED && con != null)
                MultiUserChatManager.getInstanceFor(con).addInvitationListener(invitationListener);
        });
    }

    /**
     * Stops the timer (on unregistering).
     */
    public void cleanUp()
    {
        // A cancelled Timer cannot schedule again, so rooms are not rechecked after this on this
        // instance.
        checkMucTimer.cancel();
        XMPPConnection con = provider.getConnection();
        if (con != null)
            MultiUserChatManager.getInstanceFor(con).removeInvitationListener(invitationListener);
    }

    /**
     * Rejoins rooms the server dropped us from (e.g. after a reconnect).
     */
    private void rejoinRooms()
    {
        // No rejoin is tried while signed out; the next tick tries again.
        if (!provider.isRegistered())
            return;
        // Iterates over a copy taken under the monitor, so the lock is not held while join talks
        // to the server.
        for (ChatRoomJabberImpl room : getRooms())
        {
            // Example: after a reconnect a room reports not joined; if we never left it, it is
            // rejoined, but a room we left or were kicked from stays out.
            if (!room.isJoined() && room.getMultiUserChat() != null && wasJoined(room))
            {
                try
                {
                    room.join();
                }
                catch (OperationFailedException e)
                {
                    // The room stays out of leftRooms, so the next tick tries it again.
                    logger.warn("Failed to rejoin " + room.getIdentifier());
                }
            }
        }
    }

    /** The rooms we left ourselves. */
    private final Set<String> leftRooms = new HashSet<>();

    /**
     * leftRooms is only read or changed under this monitor.
     */
    private synchronized boolean wasJoined(ChatRoomJabberImpl room)
    {
        return !leftRooms.contains(room.getIdentifier());
    }

    private synchronized List<ChatRoomJabberImpl> getRooms()
    {
        return new ArrayList<>(chatRooms.values());
    }

    /**
     * Joins a room we were invited to and tells the listeners.
     */
    private void onInvitation(MultiUserChat muc, String inviter)
    {
        logger.info("Invited to " + muc.getRoom() + " by " + inviter);
        // Taking the room here also removes it from leftRooms, so a room we left becomes eligible
        // for rejoining once we are invited back.
        ChatRoomJabberImpl room = getOrCreateRoom(muc);
        try
        {
            room.join();
            fireChatRoomCreated(room);
        }
        catch (OperationFailedException e)
        {
            logger.error("Failed to join " + muc.getRoom(), e);
            // Marks the room as left so that the timer does not keep retrying a join that failed.
            synchronized (this)
            {
                leftRooms.add(room.getIdentifier());
            }
        }
    }

    /**
     * Returns the same object for the same room JID string, which is also the key findRoom looks
     * up first.
     */
    private synchronized ChatRoomJabberImpl getOrCreateRoom(MultiUserChat muc)
    {
        String id = muc.getRoom().toString();
        ChatRoomJabberImpl room = chatRooms.get(id);
        if (room == null)
        {
            room = new ChatRoomJabberImpl(muc, provider, this);
            chatRooms.put(id, room);
        }
        leftRooms.remove(id);
        return room;
    }

    @Override
    public ChatRoom createChatRoom(String roomName, Map<String, Object> roomProperties)
        throws OperationFailedException, OperationNotSupportedException
    {
        XMPPConnection con = provider.getConnection();
        if (con == null)
        {
            throw new OperationFailedException("Not signed in",
                OperationFailedException.PROVIDER_NOT_REGISTERED);
        }
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(con);
        try
        {
            EntityBareJid roomJid = roomJid(manager, roomName);
            MultiUserChat muc = manager.getMultiUserChat(roomJid);
            // Smack returns a handle only when this call created the room; for an existing room it
            // returns null and the room is just joined, so no configuration is sent.
            MultiUserChat.MucCreateConfigFormHandle handle
                = muc.createOrJoin(provider.getOurNickname());
            if (handle != null)
                configureNewRoom(muc, handle);
            ChatRoomJabberImpl room = getOrCreateRoom(muc);
            room.join();
            fireChatRoomCreated(room);
            return room;
        }
        catch (OperationFailedException e)
        {
            // Rethrown as is, so an error from room.join keeps its own code instead of being
            // wrapped as GENERAL_ERROR below.
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Failed to create " + roomName, e);
            throw new OperationFailedException("Failed to create " + roomName,
                OperationFailedException.GENERAL_ERROR, e);
        }
    }

    /**
     * Makes a new room usable: its members see each other's JIDs, where the
     * server allows; else it is made with the server's defaults.
     */
    private static void configureNewRoom(MultiUserChat muc,
                                         MultiUserChat.MucCreateConfigFormHandle handle)
        throws Exception
    {
        try
        {
            FillableForm form = muc.getConfigurationForm().getFillableForm();
            // The whois answer is set only when the form offers that field; otherwise the form is
            // sent with its other fields unchanged.
            if (form.getDataForm().getField("muc#roomconfig_whois") != null)
                form.setAnswer("muc#roomconfig_whois", "anyone");
            muc.sendConfigurationForm(form);
        }
        catch (Exception e)
        {
            logger.debug("Room configuration refused, using the defaults: " + e);
            // Accepts the server's default configuration so the new room is still unlocked.
            handle.makeInstant();
        }
    }

    /**
     * @return the JID of a room: the name if it is one, else the name (a new
     * unique one for none) at the account's chat-room service (or the first
     * the server offers)
     */
    private EntityBareJid roomJid(MultiUserChatManager manager, String roomName)
        throws Exception
    {
        // A null name gets a random UUID, whose lowercase hex digits and hyphens pass the mapping
        // below unchanged.
        if (roomName == null)
            roomName = UUID.randomUUID().toString();
        // A name containing "@" is taken as a full room JID and is not mapped.
        if (roomName.contains("@"))
            return JidCreate.entityBareFrom(roomName);
        String service = provider.getAccountID().getAccountPropertyString(CHAT_ROOM_SERVICE);
        DomainBareJid domain;
        if (service != null && !service.isEmpty())
        {
            domain = JidCreate.domainBareFrom(service);
        }
        else
        {
            List<DomainBareJid> services = manager.getMucServiceDomains();
            if (services.isEmpty())
                throw new OperationNotSupportedException("The server has no chat-room service");
            // Takes the first chat-room service in the order the server lists them.
            domain = services.get(0);
        }
        // Lowercases and turns each character outside a-z, 0-9, '.', '_' and '-' into '-', e.g.
        // "Team Chat!" becomes "team-chat-".
        String local = roomName.toLowerCase().replaceAll("[^a-z0-9._-]", "-");
        return JidCreate.entityBareFrom(local + "@" + domain);
    }

    @Override
    public synchronized ChatRoom findRoom(String roomName)
    {
        ChatRoomJabberImpl room = chatRooms.get(roomName);
        if (room != null)
            return room;
        // Same mapping as roomJid, so a room created as "Team Chat!" is found under that name
        // through its local part "team-chat-".
        String local = roomName.toLowerCase().replaceAll("[^a-z0-9._-]", "-");
        // If rooms on several services share the local part, the first one in the map's iteration
        // order is returned.
        for (ChatRoomJabberImpl candidate : chatRooms.values())
        {
            if (candidate.getIdentifier().startsWith(roomName + "@")
                || candidate.getIdentifier().startsWith(local + "@"))
                return candidate;
        }
        return null;
    }

    @Override
    public List<ChatRoom> getCurrentlyJoinedChatRooms()
    {
        // A snapshot at call time; rooms that join or leave later are not reflected.
        List<ChatRoom> joined = new ArrayList<>();
        for (ChatRoomJabberImpl room : getRooms())
        {
            if (room.isJoined())
                joined.add(room);
        }
        return joined;
    }

    /**
     * @param address a bare JID
     * @return the contact with that address, or null
     */
    Contact findContact(String address)
    {
        return presenceOpSet == null ? null : presenceOpSet.findContactByID(address);
    }

    /**
     * Tells the listeners our presence in a room changed.
     *
     * @param room the room
     * @param eventType the change
     * @param reason the reason, or null
     */
    void fireLocalUserPresenceEvent(ChatRoomJabberImpl room, String eventType, String reason)
    {
        // Only leaving and being kicked stop the timer's rejoins; other event types leave
        // leftRooms alone.
        if (LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_LEFT.equals(eventType)
            || LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_KICKED.equals(eventType))
        {
            synchronized (this)
            {
                leftRooms.add(room.getIdentifier());
            }
        }
        LocalUserChatRoomPresenceChangeEvent evt
            = new LocalUserChatRoomPresenceChangeEvent(this, room, eventType, reason);
        // Listeners are called on a copy outside the lock, so one may add or remove listeners
        // while it is being called.
        List<LocalUserChatRoomPresenceListener> copy;
        synchronized (presenceListeners)
        {
            copy = new ArrayList<>(presenceListeners);
        }
        for (LocalUserChatRoomPresenceListener listener : copy)
            listener.localUserPresenceChanged(evt);
    }

    private void fireChatRoomCreated(ChatRoom room)
    {
        List<ChatRoomCreatedListener> copy;
        synchronized (createdListeners)
        {
            copy = new ArrayList<>(createdListeners);
        }
        for (ChatRoomCreatedListener listener : copy)
            listener.chatRoomCreated(room);
    }

    @Override
    public void addPresenceListener(LocalUserChatRoomPresenceListener listener)
    {
        synchronized (presenceListeners)
        {
            // A listener already present is not added twice, so it is told each event once.
            if (!presenceListeners.contains(listener))
                presenceListeners.add(listener);
        }
    }

    @Override
    public void removePresenceListener(LocalUserChatRoomPresenceListener listener)
    {
        synchronized (presenceListeners)
        {
            // Removing a listener that was never added changes nothing.
            presenceListeners.remove(listener);
        }
    }

    @Override
    public void addChatRoomCreatedListener(ChatRoomCreatedListener listener)
    {
        synchronized (createdListeners)
        {
            // Duplicates are ignored here as for the presence listeners.
            if (!createdListeners.contains(listener))
                createdListeners.add(listener);
        }
    }

    @Override
    public void removeChatRoomCreatedListener(ChatRoomCreatedListener listener)
    {
        synchronized (createdListeners)
        {
            createdListeners.remove(listener);
        }
    }
}
