package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A message could not be delivered to a chat room.
 */
public class ChatRoomMessageDeliveryFailedEvent
    extends MessageEvent
{
    private static final long serialVersionUID = 0L;

    private final ChatRoom chatRoom;

    private final ChatRoomMember to;

    private final int errorCode;

    private final String reason;

    /**
     * Creates an event.
     *
     * @param message the message
     * @param chatRoom the chat room
     * @param to the member it was for, may be null
     * @param errorCode the error code (see MessageDeliveryFailedEvent)
     * @param reason the reason, may be null
     * @param timestamp when it failed
     */
    public ChatRoomMessageDeliveryFailedEvent(ImMessage message, ChatRoom chatRoom,
                                              ChatRoomMember to, int errorCode,
                                              String reason, Date timestamp)
    {
        super(message, timestamp, GROUP_MESSAGE);
        this.chatRoom = chatRoom;
        this.to = to;
        this.errorCode = errorCode;
        this.reason = reason;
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
     * Returns the member the message was for.
     *
     * @return the member, may be null
     */
    public ChatRoomMember getDestinationChatRoomMember()
    {
        return to;
    }

    /**
     * Returns the error code.
     *
     * @return the code
     */
    public int getErrorCode()
    {
        return errorCode;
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

    @Override
    public String getPeerIdentifier()
    {
        return chatRoom == null ? null : chatRoom.getIdentifier();
    }

    @Override
    public String getContactAddress()
    {
        return to == null ? null : to.getContactAddressAsString();
    }
}
