package net.java.dalvinix.communicator.service.msghistory;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;

/**
 * Stores and reads the history of chats, group chats and SMS.
 */
public interface MessageHistoryService
{
    /**
     * Returns the last messages of a conversation.
     *
     * @param threadId the conversation (a peer's address or a chat room's ID)
     * @param count how many
     * @return the messages, oldest first
     */
    List<MessageEvent> findLastForThread(String threadId, int count);

    /**
     * Returns the last messages of every conversation.
     *
     * @param count how many per conversation
     * @return the messages of each conversation
     */
    List<List<MessageEvent>> findLastForAllThreads(int count);

    /**
     * Returns the message of an XMPP ID in a conversation.
     *
     * @param threadId the conversation
     * @param xmppId the XMPP ID of the message
     * @return the message, or null
     */
    MessageEvent findByXmppId(String threadId, String xmppId);

    /**
     * Marks all unread messages of a conversation read.
     *
     * @param threadId the conversation
     */
    void updateReadStatusToReadForAllUnread(String threadId);

    /**
     * Returns the members of a chat room, as stored.
     *
     * @param roomId the ID of the chat room
     * @return the addresses of the members
     */
    Set<String> getRoomParticipants(String roomId);

    /**
     * Stores whether the user left a chat room.
     *
     * @param chatRoom the chat room
     * @param closed whether the user left it
     */
    void setChatroomClosedStatus(ChatRoom chatRoom, boolean closed);
}
