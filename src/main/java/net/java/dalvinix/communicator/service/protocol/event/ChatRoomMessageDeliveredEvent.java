package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A message was delivered to a chat room.
 */
public class ChatRoomMessageDeliveredEvent
    extends MessageEvent
{
    private static final long serialVersionUID = 0L;

    private final ChatRoom chatRoom;

    private final String peerIdentifier;

    private final String subject;

    private final boolean isClosed;

    /**
     * Creates an event.
     *
     * @param message the message
     * @param chatRoom the chat room
     * @param peerIdentifier the ID of the chat room
     * @param subject the subject of the chat room
     * @param timestamp when it was delivered
     * @param isClosed whether the chat room is closed (left)
     * @param eventType one of the _MESSAGE constants
     */
    public ChatRoomMessageDeliveredEvent(ImMessage message, ChatRoom chatRoom,
                                         String peerIdentifier, String subject,
                                         Date timestamp, boolean isClosed, int eventType)
    {
        super(message, timestamp, eventType);
        this.chatRoom = chatRoom;
        this.peerIdentifier = peerIdentifier;
        this.subject = subject;
        this.isClosed = isClosed;
    }

    /**
     * Returns the chat room.
     *
     * @return the chat room
     */
    public ChatRoom getSourceChatRoom()
    {
        return chatRoom;
    }

    /**
     * Returns the subject of the chat room.
     *
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Whether the chat room is closed (left).
     *
     * @return whether it is
     */
    public boolean isConversationClosed()
    {
        return isClosed;
    }

    @Override
    public String getPeerIdentifier()
    {
        return peerIdentifier;
    }

    @Override
    public String getContactAddress()
    {
        return chatRoom == null ? null : chatRoom.getParentProvider().getAccountID().getAccountAddress();
    }
}
