package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

/**
 * Told when a chat room is created.
 */
public interface ChatRoomCreatedListener
    extends EventListener
{
    /**
     * A chat room was created.
     *
     * @param chatRoom the chat room
     */
    void chatRoomCreated(ChatRoom chatRoom);
}
