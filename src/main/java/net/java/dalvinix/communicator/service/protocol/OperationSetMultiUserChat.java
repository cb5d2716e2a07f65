package net.java.dalvinix.communicator.service.protocol;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.event.*;

/**
 * Creates, finds and joins chat rooms.
 */
public interface OperationSetMultiUserChat
    extends OperationSet
{
    /**
     * Creates a chat room and joins it.
     *
     * @param roomName the name of the room, or null for a generated one
     * @param roomProperties the properties of the room, may be null
     * @return the room
     * @throws OperationFailedException if it fails
     * @throws OperationNotSupportedException if rooms can't be created
     */
    ChatRoom createChatRoom(String roomName, java.util.Map<String, Object> roomProperties)
        throws OperationFailedException, OperationNotSupportedException;

    /**
     * Finds a chat room by its ID.
     *
     * @param roomName the ID
     * @return the room, or null
     */
    ChatRoom findRoom(String roomName);

    /**
     * Returns the rooms the user is in.
     *
     * @return the rooms
     */
    List<ChatRoom> getCurrentlyJoinedChatRooms();

    /**
     * Adds a listener for the user joining and leaving rooms.
     *
     * @param listener the listener
     */
    void addPresenceListener(LocalUserChatRoomPresenceListener listener);

    /**
     * Removes a listener for the user joining and leaving rooms.
     *
     * @param listener the listener
     */
    void removePresenceListener(LocalUserChatRoomPresenceListener listener);

    /**
     * Adds a listener for rooms being created.
     *
     * @param listener the listener
     */
    void addChatRoomCreatedListener(ChatRoomCreatedListener listener);

    /**
     * Removes a listener for rooms being created.
     *
     * @param listener the listener
     */
    void removeChatRoomCreatedListener(ChatRoomCreatedListener listener);
}
