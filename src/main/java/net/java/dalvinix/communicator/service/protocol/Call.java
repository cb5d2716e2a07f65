package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.event.CallChangeListener;

/**
 * A call of a protocol provider, with one or more peers.
 */
public interface Call
{
    /**
     * Returns the ID of the call.
     *
     * @return the ID
     */
    String getCallID();

    /**
     * Returns the peers of the call.
     *
     * @return the peers
     */
    Iterator<? extends CallPeer> getCallPeers();

    /**
     * Returns the number of peers.
     *
     * @return the number
     */
    int getCallPeerCount();

    /**
     * Returns the state of the call.
     *
     * @return the state
     */
    CallState getCallState();

    /**
     * Returns the conference the call is part of.
     *
     * @return the conference
     */
    CallConference getConference();

    /**
     * Returns the provider of the call.
     *
     * @return the provider
     */
    ProtocolProviderService getProtocolProvider();

    /**
     * Returns when the user saw the call start (in ms since the epoch).
     *
     * @return the time
     */
    long getUserPerceivedCallStartTime();

    /**
     * Adds a listener for the changes of the call.
     *
     * @param listener the listener
     */
    void addCallChangeListener(CallChangeListener listener);

    /**
     * Removes a listener for the changes of the call.
     *
     * @param listener the listener
     */
    void removeCallChangeListener(CallChangeListener listener);
}
