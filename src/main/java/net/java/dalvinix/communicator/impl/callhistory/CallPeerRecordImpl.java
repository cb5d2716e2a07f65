package net.java.dalvinix.communicator.impl.callhistory;

import java.util.Date;

import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;

/**
 * A peer record the call history service fills in.
 */
public class CallPeerRecordImpl extends CallPeerRecord
{
    /**
     * @param peerAddress the peer's address
     * @param startTime when the peer joined the call
     * @param endTime when the peer left the call
     */
    public CallPeerRecordImpl(String peerAddress, Date startTime, Date endTime)
    {
        super(peerAddress, startTime, endTime);
        setDefaultCallPeerState();
    }

    /**
     * A new peer's state is unknown until it is set.
     */
    protected void setDefaultCallPeerState()
    {
        mState = CallPeerState.UNKNOWN;
    }

    /**
     * @param state the last state of the peer
     */
    public void setState(CallPeerState state)
    {
        mState = state;
    }

    /**
     * @param displayName the name of the peer
     */
    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }

    /**
     * @param endTime when the peer left the call
     */
    public void setEndTime(Date endTime)
    {
        mEndTime = endTime;
    }
}
