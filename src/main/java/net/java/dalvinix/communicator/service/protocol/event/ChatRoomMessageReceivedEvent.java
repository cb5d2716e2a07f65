package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A message was received in a chat room.
 */
public class ChatRoomMessageReceivedEvent
    extends MessageEvent
{
    private static final long serialVersionUID = 0L;

    private final ChatRoom chatRoom;

    private final String peerIdentifier;

    private final String subject;

    private final ChatRoomMember from;

    private final boolean isRead;

    private final boolean isClosed;

    /**
     * Creates an event.
     *
     * @param message the message
     * @param chatRoom the chat room
     * @param peerIdentifier the ID of the chat room
     * @param subject the subject of the chat room
     * @param from the member who sent it
     * @param timestamp when it was received
     * @param isRead whether it has been read
     * @param isClosed whether the chat room is closed (left)
     * @param eventType one of the _MESSAGE constants
     */
    public ChatRoomMessageReceivedEvent(ImMessage message, ChatRoom chatRoom,
                                        String peerIdentifier, String subject,
                                        ChatRoomMember from, Date timestamp,
                                        boolean isRead, boolean isClosed, int eventType)
    {
        super(message, timestamp, eventType);
        this.chatRoom = chatRoom;
        this.peerIdentifier = peerIdentifier;
        this.subject = subject;
        this.from = from;
        this.isRead = isRead;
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
     * Returns the member who sent the message.
     *
     * @return the member
     */
    public ChatRoomMember getSourceChatRoomMember()
    {
        return from;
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
    public boolean isMessageRead()
    {
        return isRead;
    }

    @Override
    public String getPeerIdentifier()
    {
        return peerIdentifier;
    }

    @Override
    public String getContactAddress()
    {
        return from == null ? null : from.getContactAddressAsString();
    }
}
