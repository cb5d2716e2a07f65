package net.java.dalvinix.communicator.service.callhistory;

import java.util.Date;

/**
 * A peer of a call in the call history.
 */
public interface CallPeerRecord
{
    /**
     * Returns the address of the peer.
     *
     * @return the address
     */
    String getPeerAddress();

    /**
     * Returns the name of the peer.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns when the peer joined the call.
     *
     * @return the time
     */
    Date getStartTime();

    /**
     * Returns when the peer left the call.
     *
     * @return the time
     */
    Date getEndTime();
}
