package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when calls are created and ended.
 */
public interface CallListener
    extends EventListener
{
    /**
     * An incoming call was received.
     *
     * @param event the event
     */
    void incomingCallReceived(CallEvent event);

    /**
     * An outgoing call was created.
     *
     * @param event the event
     */
    void outgoingCallCreated(CallEvent event);

    /**
     * A call ended.
     *
     * @param event the event
     */
    void callEnded(CallEvent event);
}
