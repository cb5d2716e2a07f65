package net.java.dalvinix.communicator.service.callhistory;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.CallPeerState;

/**
 * A peer of a call in the call history.
 */
public class CallPeerRecord
{
    protected String mPeerAddress;

    protected String mDisplayName;

    protected Date mStartTime;

    protected Date mEndTime;

    protected CallPeerState mState;

    /**
     * @param peerAddress the peer's address
     * @param startTime when the peer joined the call
     * @param endTime when the peer left the call
     */
    public CallPeerRecord(String peerAddress, Date startTime, Date endTime)
    {
        mPeerAddress = peerAddress;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * @return the address of the peer
     */
    public String getPeerAddress()
    {
        return mPeerAddress;
    }

    /**
     * @return the name of the peer
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * @return when the peer joined the call
     */
    public Date getStartTime()
    {
        return mStartTime;
    }

    /**
     * @return when the peer left the call
     */
    public Date getEndTime()
    {
        return mEndTime;
    }

    /**
     * @return the last state of the peer in the call
     */
    public CallPeerState getState()
    {
        return mState;
    }

    @Override
    public String toString()
    {
        return "CallPeerRecord " + mPeerAddress + " " + mStartTime + " - " + mEndTime;
    }
}
