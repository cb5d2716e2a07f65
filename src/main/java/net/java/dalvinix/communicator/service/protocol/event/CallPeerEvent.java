package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A peer was added to or removed from a call.
 */
public class CallPeerEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** A peer was added. */
    public static final int CALL_PEER_ADDED = 1;

    /** A peer was removed. */
    public static final int CALL_PEER_REMOVED = 2;

    private final Call sourceCall;

    private final int eventID;

    /**
     * Creates an event.
     *
     * @param callPeer the peer
     * @param sourceCall the call
     * @param eventID one of the CALL_PEER_ constants
     */
    public CallPeerEvent(CallPeer callPeer, Call sourceCall, int eventID)
    {
        super(callPeer);
        this.sourceCall = sourceCall;
        this.eventID = eventID;
    }

    /**
     * Returns the peer.
     *
     * @return the peer
     */
    public CallPeer getSourceCallPeer()
    {
        return (CallPeer) getSource();
    }

    /**
     * Returns the call.
     *
     * @return the call
     */
    public Call getSourceCall()
    {
        return sourceCall;
    }

    /**
     * Returns the kind of the event.
     *
     * @return one of the CALL_PEER_ constants
     */
    public int getEventID()
    {
        return eventID;
    }
}
