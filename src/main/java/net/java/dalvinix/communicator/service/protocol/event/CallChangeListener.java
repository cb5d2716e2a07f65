package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the changes of a call.
 */
public interface CallChangeListener
    extends EventListener
{
    /**
     * A peer was added to the call.
     *
     * @param evt the event
     */
    void callPeerAdded(CallPeerEvent evt);

    /**
     * A peer was removed from the call.
     *
     * @param evt the event
     */
    void callPeerRemoved(CallPeerEvent evt);

    /**
     * The state of the call changed.
     *
     * @param evt the event
     */
    void callStateChanged(CallChangeEvent evt);
}
