package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the messages of a chat room.
 */
public interface ChatRoomMessageListener
    extends EventListener
{
    /**
     * A message was received.
     *
     * @param evt the event
     */
    void messageReceived(ChatRoomMessageReceivedEvent evt);

    /**
     * A message was delivered.
     *
     * @param evt the event
     */
    void messageDelivered(ChatRoomMessageDeliveredEvent evt);

    /**
     * A message could not be delivered.
     *
     * @param evt the event
     */
    void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt);
}
