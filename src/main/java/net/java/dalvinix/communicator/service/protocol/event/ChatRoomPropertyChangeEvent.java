package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A property of a chat room (e.g. its subject) changed.
 */
public class ChatRoomPropertyChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The subject changed. */
    public static final String CHAT_ROOM_SUBJECT = "ChatRoomSubject";

    /** The members changed: one joined, left or was removed, or we left. */
    public static final String CHAT_ROOM_MEMBERS = "ChatRoomMembers";

    /**
     * Creates an event.
     *
     * @param source the chat room
     * @param propertyName one of the CHAT_ROOM_ constants
     * @param oldValue the value before
     * @param newValue the value now
     */
    public ChatRoomPropertyChangeEvent(ChatRoom source, String propertyName,
                                       Object oldValue, Object newValue)
    {
        super(source, propertyName, oldValue, newValue);
    }

    /**
     * Returns the chat room.
     *
     * @return the chat room
     */
    public ChatRoom getSourceChatRoom()
    {
        return (ChatRoom) getSource();
    }
}
