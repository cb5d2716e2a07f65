package net.java.dalvinix.communicator.service.protocol;

/**
 * The roles of chat room members, from the most to the least powerful.
 */
public enum ChatRoomMemberRole
{
    /** Owns the room. */
    OWNER,

    /** Administers the room. */
    ADMINISTRATOR,

    /** Moderates the room. */
    MODERATOR,

    /** A member of the room. */
    MEMBER,

    /** A guest of the room. */
    GUEST,

    /** Was banned or removed. */
    OUTCAST,

    /** Not known to the room. */
    SILENT_MEMBER
}
