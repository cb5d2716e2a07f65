package net.java.dalvinix.communicator.service.gui;

/**
 * The user interface service. Its members are added as their callers come
 * into the build.
 */
public interface UIService
{
    /**
     * Opens the chat of a chat room.
     *
     * @param chatRoomUid the ID of the chat room
     * @param isClosed whether the user left the chat room
     * @param chatRoomSubject the subject of the chat room
     */
    void startGroupChat(String chatRoomUid, boolean isClosed, String chatRoomSubject);
}
