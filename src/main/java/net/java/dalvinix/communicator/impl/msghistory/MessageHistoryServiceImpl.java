/*
 * Records chat messages in two database tables by listening to every protocol provider that offers
 * basic IM or multi-user chat. start creates the tables, then tracks providers both from existing
 * service references and from service events. Each tracked provider gets message, presence and
 * room-created listeners, and each room it joins gets a message listener. Every message event
 * becomes one row through insert, which skips a UID already stored in its thread; room messages
 * also refresh the room's member list. Queries read rows back and rebuild event objects, attaching
 * live contacts and rooms from the tracked providers where they can be found.
 */
package net.java.dalvinix.communicator.impl.msghistory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.*;

import net.java.dalvinix.communicator.service.database.DatabaseConnection;
import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.service.database.util.DatabaseUtils;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.*;

/**
 * Keeps the history of chats in the local database: each message sent, received or failed on an
 * account's IM and group chat operation sets is written as it happens. A conversation (thread) is
 * keyed by the peer's address for one-to-one chats and SMS, and by the room's ID for group chats.
 * Received messages are unread until their thread is marked read. The members seen in a chat room
 * and whether the user left it are kept too.
 */
public class MessageHistoryServiceImpl
    implements MessageHistoryService, ServiceListener, MessageListener, ChatRoomMessageListener,
               LocalUserChatRoomPresenceListener, ChatRoomCreatedListener
{
    private static final Logger sLog = Logger.getLogger(MessageHistoryServiceImpl.class);

    static final String TABLE = "MessageHistoryTable";
    static final String PARTICIPANTS_TABLE = "ChatRoomParticipantsTable";

    private static final String COL_ID = "colId";
    private static final String COL_THREAD = "colThreadId";
    private static final String COL_TYPE = "colEventType";
    private static final String COL_DIR = "colDir";
    private static final String COL_ADDRESS = "colContactAddress";
    private static final String COL_NAME = "colContactName";
    private static final String COL_UID = "colMessageUid";
    private static final String COL_TEXT = "colText";
    private static final String COL_SUBJECT = "colSubject";
    private static final String COL_TIMESTAMP = "colTimestamp";
    private static final String COL_READ = "colRead";
    private static final String COL_CLOSED = "colClosed";
    private static final String COL_ROOM = "colRoomId";

    /**
     * Direction codes stored in colDir, which toEvent maps back to event classes.
     */
    private static final int DIR_IN = 0;
    private static final int DIR_OUT = 1;
    private static final int DIR_FAILED = 2;

    /**
     * Newest first. The row ID breaks ties between equal timestamps, so insertion order decides
     * those.
     */
    private static final String ORDER =
        " ORDER BY " + COL_TIMESTAMP + " DESC, " + COL_ID + " DESC";

    private final DatabaseService mDatabaseService;

    /**
     * The accounts whose messages are recorded.
     */
    private final Set<ProtocolProviderService> mProviders =
        Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Set by start and used by stop and serviceChanged, so start must run first.
     */
    private BundleContext mContext;

    /**
     * @param databaseService the database the history is kept in
     */
    public MessageHistoryServiceImpl(DatabaseService databaseService)
    {
        mDatabaseService = databaseService;
    }

    /**
     * Makes the tables if missing and listens for the messages of the accounts.
     *
     * @param context the bundle context the accounts are registered in
     */
    public void start(BundleContext context)
    {
        mContext = context;
        // colClosed defaults to false and insert never sets it, so new rows start as not closed.
        execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COL_ID
                + " BIGINT AUTO_INCREMENT PRIMARY KEY," + COL_THREAD + " VARCHAR(1024),"
                + COL_TYPE + " INT," + COL_DIR + " INT," + COL_ADDRESS + " VARCHAR(1024),"
                + COL_NAME + " VARCHAR(1024)," + COL_UID + " VARCHAR(255)," + COL_TEXT
                + " VARCHAR(1000000)," + COL_SUBJECT + " VARCHAR(4096)," + COL_TIMESTAMP
                + " BIGINT," + COL_READ + " BOOLEAN," + COL_CLOSED + " BOOLEAN DEFAULT FALSE)");
        // The two-column primary key lets the MERGE in insertInRoom keep one row per room and
        // address.
        execute("CREATE TABLE IF NOT EXISTS " + PARTICIPANTS_TABLE + " (" + COL_ROOM
                + " VARCHAR(1024)," + COL_ADDRESS + " VARCHAR(1024), PRIMARY KEY (" + COL_ROOM
                + ", " + COL_ADDRESS + "))");
        // Listening starts before the existing providers are scanned, so none registered in
        // between is missed. A provider seen both ways is ignored the second time by
        // handleProviderAdded.
        context.addServiceListener(this);
        try
        {
            ServiceReference<?>[] refs =
                context.getServiceReferences(ProtocolProviderService.class.getName(), null);
            // A null array means no providers are registered yet.
            for (int i = 0; refs != null && i < refs.length; i++)
            {
                handleProviderAdded((ProtocolProviderService) context.getService(refs[i]));
            }
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Failed to get the protocol providers", e);
        }
    }

    /**
     * Stops listening for messages.
     */
    public void stop()
    {
        mContext.removeServiceListener(this);
        // Iterates a copy because handleProviderRemoved removes entries from the set.
        for (ProtocolProviderService provider : new ArrayList<>(mProviders))
        {
            handleProviderRemoved(provider);
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        // Every service event arrives, since no filter was given. The object is only needed to
        // check its type and attach or detach listeners, so the reference is released at once.
        Object service = mContext.getService(event.getServiceReference());
        mContext.ungetService(event.getServiceReference());
        if (!(service instanceof ProtocolProviderService))
        {
            return;
        }

        // Only registering and unregistering matter; modification events are ignored.
        if (event.getType() == ServiceEvent.REGISTERED)
        {
            handleProviderAdded((ProtocolProviderService) service);
        }
        else if (event.getType() == ServiceEvent.UNREGISTERING)
        {
            handleProviderRemoved((ProtocolProviderService) service);
        }
    }

    private void handleProviderAdded(ProtocolProviderService provider)
    {
        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        OperationSetMultiUserChat muc = provider.getOperationSet(OperationSetMultiUserChat.class);
        // Providers with neither operation set are not tracked. An add that returns false makes a
        // repeated call do nothing.
        if ((im == null && muc == null) || !mProviders.add(provider))
        {
            return;
        }

        sLog.info("Recording the messages of " + provider.getAccountID());
        if (im != null)
        {
            im.addMessageListener(this);
        }
        if (muc != null)
        {
            muc.addPresenceListener(this);
            muc.addChatRoomCreatedListener(this);
            // Rooms joined before tracking began fire no created event, so they get their listener
            // here.
            for (ChatRoom chatRoom : muc.getCurrentlyJoinedChatRooms())
            {
                chatRoomCreated(chatRoom);
            }
        }
    }

    private void handleProviderRemoved(ProtocolProviderService provider)
    {
        if (!mProviders.remove(provider))
        {
            return;
        }

        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        OperationSetMultiUserChat muc = provider.getOperationSet(OperationSetMultiUserChat.class);
        if (im != null)
        {
            im.removeMessageListener(this);
        }
        if (muc != null)
        {
            muc.removePresenceListener(this);
            muc.removeChatRoomCreatedListener(this);
            // Only rooms joined at this moment are detached.
            for (ChatRoom chatRoom : muc.getCurrentlyJoinedChatRooms())
            {
                chatRoom.removeMessageListener(this);
            }
        }
    }

    @Override
    public void chatRoomCreated(ChatRoom chatRoom)
    {
        // Added once only: a room found again is not listened to twice.
        chatRoom.removeMessageListener(this);
        chatRoom.addMessageListener(this);
    }

    @Override
    public void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent evt)
    {
        // Joining a room listens to it and reopens its thread. Leaving or being kicked marks every
        // stored row of the room as closed.
        String type = evt.getEventType();
        if (LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_JOINED.equals(type))
        {
            chatRoomCreated(evt.getChatRoom());
            setChatroomClosedStatus(evt.getChatRoom(), false);
        }
        else if (LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_LEFT.equals(type)
                 || LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_KICKED.equals(type))
        {
            setChatroomClosedStatus(evt.getChatRoom(), true);
        }
    }

    @Override
    public void messageReceived(MessageReceivedEvent evt)
    {
        // For one-to-one chats and SMS, the peer identifier is both the thread key and the
        // address; no name or subject is stored.
        insert(evt.getPeerIdentifier(), evt, DIR_IN, evt.getPeerIdentifier(), null, null,
               evt.isMessageRead());
    }

    @Override
    public void messageDelivered(MessageDeliveredEvent evt)
    {
        // Sent and failed messages are stored as already read.
        insert(evt.getPeerIdentifier(), evt, DIR_OUT, evt.getPeerIdentifier(), null, null, true);
    }

    @Override
    public void messageDeliveryFailed(MessageDeliveryFailedEvent evt)
    {
        insert(evt.getPeerIdentifier(), evt, DIR_FAILED, evt.getPeerIdentifier(), null, null,
               true);
    }

    @Override
    public void messageReceived(ChatRoomMessageReceivedEvent evt)
    {
        ChatRoomMember from = evt.getSourceChatRoomMember();
        // For an incoming room message, the sender is stored as the member.
        insertInRoom(evt.getSourceChatRoom(), evt, DIR_IN, from, evt.isMessageRead());
    }

    @Override
    public void messageDelivered(ChatRoomMessageDeliveredEvent evt)
    {
        // Outgoing room messages store no member, so the address and name are null.
        insertInRoom(evt.getSourceChatRoom(), evt, DIR_OUT, null, true);
    }

    @Override
    public void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt)
    {
        // A failed room message stores the member it was meant for.
        insertInRoom(evt.getSourceChatRoom(), evt, DIR_FAILED,
                     evt.getDestinationChatRoomMember(), true);
    }

    /**
     * Records a message of a chat room and the members the room has now.
     */
    private void insertInRoom(ChatRoom chatRoom, MessageEvent evt, int dir, ChatRoomMember member,
                              boolean read)
    {
        String roomId = chatRoom.getIdentifier();
        insert(roomId, evt, dir, member == null ? null : member.getContactAddressAsString(),
               member == null ? null : member.getName(), chatRoom.getSubject(), read);
        // Every member present now is merged in on each message, so the table gathers everyone
        // ever seen at message time. Rows are never removed here.
        for (ChatRoomMember roomMember : chatRoom.getMembers())
        {
            execute("MERGE INTO " + PARTICIPANTS_TABLE + " KEY (" + COL_ROOM + ", " + COL_ADDRESS
                    + ") VALUES (?, ?)", roomId, roomMember.getContactAddressAsString());
        }
    }

    /**
     * Records a message, unless its thread already holds it (a message the server sends again).
     */
    private void insert(String threadId, MessageEvent evt, int dir, String address, String name,
                        String subject, boolean read)
    {
        // A null thread key stores nothing. The duplicate check costs one query per message and
        // matches the UID only within the same thread.
        if (threadId == null || findByXmppId(threadId, evt.getUID()) != null)
        {
            return;
        }

        // The timestamp is stored as epoch milliseconds, and colClosed keeps its default.
        execute("INSERT INTO " + TABLE + " (" + COL_THREAD + ", " + COL_TYPE + ", " + COL_DIR
                + ", " + COL_ADDRESS + ", " + COL_NAME + ", " + COL_UID + ", " + COL_TEXT + ", "
                + COL_SUBJECT + ", " + COL_TIMESTAMP + ", " + COL_READ
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                threadId, evt.getEventType(), dir, address, name, evt.getUID(), evt.getContent(),
                subject, evt.getTimestamp().getTime(), read);
    }

    @Override
    public List<MessageEvent> findLastForThread(String threadId, int count)
    {
        // LIMIT picks the newest count rows, and find returns them oldest first, e.g. rows at
        // times 1, 2 and 3 with count 2 give [2, 3].
        return find("SELECT * FROM " + TABLE + " WHERE " + COL_THREAD + " = ?" + ORDER
                    + " LIMIT ?", threadId, count);
    }

    @Override
    public List<List<MessageEvent>> findLastForAllThreads(int count)
    {
        List<List<MessageEvent>> threads = new ArrayList<>();
        DatabaseConnection connection = null;
        ResultSet rs = null;
        try
        {
            connection = mDatabaseService.connect();
            // Lists each thread once, starting with the thread that has the most recent message.
            // Each thread's messages then come from its own query over its own connection.
            PreparedStatement statement = connection.prepare(
                "SELECT " + COL_THREAD + " FROM " + TABLE + " GROUP BY " + COL_THREAD
                + " ORDER BY MAX(" + COL_TIMESTAMP + ") DESC");
            statement.closeOnCompletion();
            rs = statement.executeQuery();
            while (rs.next())
            {
                threads.add(findLastForThread(rs.getString(1), count));
            }
        }
        catch (SQLException e)
        {
            sLog.error("Failed to read the chat threads", e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection, rs);
        }
        return threads;
    }

    @Override
    public MessageEvent findByXmppId(String threadId, String xmppId)
    {
        List<MessageEvent> found = find("SELECT * FROM " + TABLE + " WHERE " + COL_THREAD
                                        + " = ? AND " + COL_UID + " = ?" + ORDER + " LIMIT 1",
                                        threadId, xmppId);
        // The newest matching row, or null when the thread has no message with that UID.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void updateReadStatusToReadForAllUnread(String threadId)
    {
        // Only rows that are still unread are changed.
        execute("UPDATE " + TABLE + " SET " + COL_READ + " = TRUE WHERE " + COL_THREAD
                + " = ? AND " + COL_READ + " = FALSE", threadId);
    }

    @Override
    public Set<String> getRoomParticipants(String roomId)
    {
        // Empty when the room has no recorded members or the query fails.
        Set<String> participants = new HashSet<>();
        DatabaseConnection connection = null;
        ResultSet rs = null;
        try
        {
            connection = mDatabaseService.connect();
            PreparedStatement statement = connection.prepare("SELECT " + COL_ADDRESS + " FROM "
                + PARTICIPANTS_TABLE + " WHERE " + COL_ROOM + " = ?");
            statement.setString(1, roomId);
            statement.closeOnCompletion();
            rs = statement.executeQuery();
            while (rs.next())
            {
                participants.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            sLog.error("Failed to read the members of a chat room", e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection, rs);
        }
        return participants;
    }

    @Override
    public void setChatroomClosedStatus(ChatRoom chatRoom, boolean closed)
    {
        // Sets the flag on every stored row of the room's thread, whatever its direction.
        execute("UPDATE " + TABLE + " SET " + COL_CLOSED + " = ? WHERE " + COL_THREAD + " = ?",
                closed, chatRoom.getIdentifier());
    }

    /**
     * Reads messages, newest first in the query, and returns them oldest first.
     */
    private List<MessageEvent> find(String sql, Object... values)
    {
        List<MessageEvent> events = new ArrayList<>();
        DatabaseConnection connection = null;
        ResultSet rs = null;
        try
        {
            connection = mDatabaseService.connect();
            PreparedStatement statement = connection.prepare(sql);
            for (int i = 0; i < values.length; i++)
            {
                statement.setObject(i + 1, values[i]);
            }
            statement.closeOnCompletion();
            rs = statement.executeQuery();
            while (rs.next())
            {
                // Adding each row at the front reverses the query order, so newest-first rows come
                // back oldest first.
                events.add(0, toEvent(rs));
            }
        }
        catch (SQLException e)
        {
            // Errors are logged, and whatever rows were read so far are returned.
            sLog.error("Failed to read the message history", e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection, rs);
        }
        return events;
    }

    /**
     * Makes the event of a stored message, as the accounts fire it.
     */
    private MessageEvent toEvent(ResultSet rs) throws SQLException
    {
        String threadId = rs.getString(COL_THREAD);
        int type = rs.getInt(COL_TYPE);
        int dir = rs.getInt(COL_DIR);
        String address = rs.getString(COL_ADDRESS);
        Date timestamp = new Date(rs.getLong(COL_TIMESTAMP));
        boolean read = rs.getBoolean(COL_READ);
        boolean closed = rs.getBoolean(COL_CLOSED);
        String subject = rs.getString(COL_SUBJECT);
        ImMessage message = new StoredMessage(rs.getString(COL_TEXT), rs.getString(COL_UID));

        // Any type other than a group or status message is rebuilt as a one-to-one event, keyed by
        // the thread's peer address. Failed one-to-one rows come back as delivered events.
        if (type != MessageEvent.GROUP_MESSAGE && type != MessageEvent.STATUS_MESSAGE)
        {
            Contact contact = findContact(threadId);
            return dir == DIR_IN
                ? new MessageReceivedEvent(message, contact, timestamp, type, read)
                : new MessageDeliveredEvent(message, contact, timestamp, type);
        }

        // Null when no tracked account knows the room now; the event is still built with that
        // null.
        ChatRoom chatRoom = findRoom(threadId);
        // StoredMember uses the address as the name when no name was stored.
        ChatRoomMember member = new StoredMember(chatRoom, address, rs.getString(COL_NAME));
        switch (dir)
        {
            case DIR_IN:
                return new ChatRoomMessageReceivedEvent(message, chatRoom, threadId, subject,
                    member, timestamp, read, closed, type);
            case DIR_FAILED:
                // No error detail is stored, so failures come back with UNKNOWN_ERROR and a null
                // reason.
                return new ChatRoomMessageDeliveryFailedEvent(message, chatRoom, member,
                    MessageDeliveryFailedEvent.UNKNOWN_ERROR, null, timestamp);
            default:
                return new ChatRoomMessageDeliveredEvent(message, chatRoom, threadId, subject,
                    timestamp, closed, type);
        }
    }

    /**
     * @return the contact of an address on an account, or one holding only the address when no
     * account knows it
     */
    private Contact findContact(String address)
    {
        // Providers are tried in the set's insertion order, and the first contact found wins.
        ProtocolProviderService first = null;
        for (ProtocolProviderService provider : new ArrayList<>(mProviders))
        {
            OperationSetPresence presence = provider.getOperationSet(OperationSetPresence.class);
            Contact contact = presence == null ? null : presence.findContactByID(address);
            if (contact != null)
            {
                return contact;
            }
            // Keeps the first provider tried, which the placeholder contact below reports.
            first = first == null ? provider : first;
        }

        // The placeholder shows the address as its display name. Its provider is null when no
        // account is tracked.
        ProtocolProviderService provider = first;
        return new ContactSkeleton()
        {
            @Override
            public String getAddress()
            {
                return address;
            }

            @Override
            public String getDisplayName()
            {
                return address;
            }

            @Override
            public ProtocolProviderService getProtocolProvider()
            {
                return provider;
            }
        };
    }

    /**
     * @return the chat room of an ID on an account, or null if no account knows it now
     */
    private ChatRoom findRoom(String roomId)
    {
        for (ProtocolProviderService provider : new ArrayList<>(mProviders))
        {
            OperationSetMultiUserChat muc =
                provider.getOperationSet(OperationSetMultiUserChat.class);
            // The first tracked account whose chat operation set knows the ID.
            ChatRoom chatRoom = muc == null ? null : muc.findRoom(roomId);
            if (chatRoom != null)
            {
                return chatRoom;
            }
        }
        return null;
    }

    /**
     * Failures are logged and not thrown, so callers get no signal of whether a write happened.
     */
    private void execute(String sql, Object... values)
    {
        DatabaseConnection connection = null;
        try
        {
            connection = mDatabaseService.connect();
            PreparedStatement statement = connection.prepare(sql);
            for (int i = 0; i < values.length; i++)
            {
                statement.setObject(i + 1, values[i]);
            }
            connection.execute(statement);
        }
        catch (SQLException e)
        {
            sLog.error("Failed to write the message history", e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection);
        }
    }

    /**
     * A message as stored.
     */
    private static class StoredMessage implements ImMessage
    {
        private final String mContent;
        private final String mUid;

        StoredMessage(String content, String uid)
        {
            mContent = content;
            mUid = uid;
        }

        @Override
        public String getContent()
        {
            return mContent;
        }

        @Override
        public String getContentType()
        {
            // Stored content has no recorded type, so the default MIME type is reported.
            return DEFAULT_MIME_TYPE;
        }

        @Override
        public String getMessageUID()
        {
            return mUid;
        }

        @Override
        public String getSubject()
        {
            // The room subject is carried on the rebuilt event, not on the message.
            return null;
        }

        @Override
        public int getSize()
        {
            // Counts characters, and gives 0 for null content.
            return mContent == null ? 0 : mContent.length();
        }
    }

    /**
     * The member of a chat room who sent (or was sent) a stored message.
     */
    private static class StoredMember implements ChatRoomMember
    {
        private final ChatRoom mChatRoom;
        private final String mAddress;
        private final String mName;

        StoredMember(ChatRoom chatRoom, String address, String name)
        {
            mChatRoom = chatRoom;
            mAddress = address;
            mName = name == null ? address : name;
        }

        @Override
        public ChatRoom getChatRoom()
        {
            return mChatRoom;
        }

        @Override
        public String getContactAddressAsString()
        {
            return mAddress;
        }

        @Override
        public String getContactAddress()
        {
            return mAddress;
        }

        @Override
        public String getName()
        {
            return mName;
        }

        @Override
        public Contact getContact()
        {
            // Stored members have no live contact or role, so both getters return null.
            return null;
        }

        @Override
        public ChatRoomMemberRole getRole()
        {
            return null;
        }
    }
}
