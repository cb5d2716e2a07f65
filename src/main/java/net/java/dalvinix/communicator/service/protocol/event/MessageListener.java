package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of instant messages received, delivered and failed.
 */
public interface MessageListener
    extends EventListener
{
    /**
     * A message was received.
     *
     * @param evt the event
     */
    void messageReceived(MessageReceivedEvent evt);

    /**
     * A message was delivered.
     *
     * @param evt the event
     */
    void messageDelivered(MessageDeliveredEvent evt);

    /**
     * A message could not be delivered.
     *
     * @param evt the event
     */
    void messageDeliveryFailed(MessageDeliveryFailedEvent evt);
}
