package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The user joined or left a chat room.
 */
public class LocalUserChatRoomPresenceChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The user joined. */
    public static final String LOCAL_USER_JOINED = "LocalUserJoined";

    /** Joining failed. */
    public static final String LOCAL_USER_JOIN_FAILED = "LocalUserJoinFailed";

    /** The user left. */
    public static final String LOCAL_USER_LEFT = "LocalUserLeft";

    /** The user was removed. */
    public static final String LOCAL_USER_KICKED = "LocalUserKicked";

    /** The chat room was destroyed. */
    public static final String LOCAL_USER_DROPPED = "LocalUserDropped";

    private final ChatRoom chatRoom;

    private final String eventType;

    private final String reason;

    /**
     * Creates an event.
     *
     * @param source the multi-user chat operation set
     * @param chatRoom the chat room
     * @param eventType one of the LOCAL_USER_ constants
     * @param reason the reason, may be null
     */
    public LocalUserChatRoomPresenceChangeEvent(OperationSetMultiUserChat source,
                                                ChatRoom chatRoom,
                                                String eventType,
                                                String reason)
    {
        super(source);
        this.chatRoom = chatRoom;
        this.eventType = eventType;
        this.reason = reason;
    }

    /**
     * Returns the chat room.
     *
     * @return the chat room
     */
    public ChatRoom getChatRoom()
    {
        return chatRoom;
    }

    /**
     * Returns the kind of change.
     *
     * @return one of the LOCAL_USER_ constants
     */
    public String getEventType()
    {
        return eventType;
    }

    /**
     * Returns the reason.
     *
     * @return the reason, may be null
     */
    public String getReason()
    {
        return reason;
    }
}
