package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when the count of waiting messages changes.
 */
public interface MessageWaitingListener
    extends EventListener
{
    /**
     * The count of waiting messages changed.
     *
     * @param event the event
     */
    void messageWaitingNotify(MessageWaitingEvent event);
}
