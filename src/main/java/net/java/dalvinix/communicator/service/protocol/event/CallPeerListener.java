package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the changes of a call peer.
 */
public interface CallPeerListener
    extends EventListener
{
    /**
     * The state of the peer changed.
     *
     * @param evt the event
     */
    void peerStateChanged(CallPeerChangeEvent evt);

    /**
     * The name of the peer changed.
     *
     * @param evt the event
     */
    void peerDisplayNameChanged(CallPeerChangeEvent evt);

    /**
     * The address of the peer changed.
     *
     * @param evt the event
     */
    void peerAddressChanged(CallPeerChangeEvent evt);
}
