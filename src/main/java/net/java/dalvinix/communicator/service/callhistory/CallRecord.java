package net.java.dalvinix.communicator.service.callhistory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A call in the call history: its direction, times, end reason, whether it needs the user's
 * attention (e.g. a missed call), and its peers.
 */
public class CallRecord
{
    /** An incoming call. */
    public static final String IN = "in";

    /** An outgoing call. */
    public static final String OUT = "out";

    protected String mUid;

    protected String mDirection;

    protected Date mStartTime;

    protected Date mEndTime;

    protected int mEndReason = -1;

    protected boolean mAttention;

    protected String mCallPeerContactUID;

    protected final List<CallPeerRecord> mPeerRecords = new LinkedList<>();

    /**
     * An empty record.
     */
    public CallRecord()
    {
    }

    /**
     * @param direction IN or OUT
     * @param startTime when the call started
     * @param endTime when the call ended, null while it lasts
     */
    public CallRecord(String direction, Date startTime, Date endTime)
    {
        mDirection = direction;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * @return the ID of the record
     */
    public String getUid()
    {
        return mUid;
    }

    /**
     * @param uid the ID of the record
     */
    public void setUid(String uid)
    {
        mUid = uid;
    }

    /**
     * @return IN or OUT
     */
    public String getDirection()
    {
        return mDirection;
    }

    /**
     * @param direction IN or OUT
     */
    public void setDirection(String direction)
    {
        mDirection = direction;
    }

    /**
     * @return when the call started
     */
    public Date getStartTime()
    {
        return mStartTime;
    }

    /**
     * @param startTime when the call started
     */
    public void setStartTime(Date startTime)
    {
        mStartTime = startTime;
    }

    /**
     * @return when the call ended
     */
    public Date getEndTime()
    {
        return mEndTime;
    }

    /**
     * @param endTime when the call ended
     */
    public void setEndTime(Date endTime)
    {
        mEndTime = endTime;
    }

    /**
     * @return why the call ended (a SIP response code), -1 if unknown
     */
    public int getEndReason()
    {
        return mEndReason;
    }

    /**
     * @param endReason why the call ended
     */
    public void setEndReason(Integer endReason)
    {
        mEndReason = endReason == null ? -1 : endReason;
    }

    /**
     * @return whether the record needs the user's attention (e.g. a missed call)
     */
    public boolean getAttention()
    {
        return mAttention;
    }

    /**
     * @param attention whether the record needs the user's attention
     */
    public void setAttention(Boolean attention)
    {
        mAttention = attention != null && attention;
    }

    /**
     * @return the peers of the call
     */
    public List<CallPeerRecord> getPeerRecords()
    {
        return mPeerRecords;
    }

    /**
     * @return the ID of the contact of the peer, may be null
     */
    public String getCallPeerContactUID()
    {
        return mCallPeerContactUID;
    }

    @Override
    public String toString()
    {
        return "CallRecord " + mUid + " " + mDirection + " " + mStartTime + " - " + mEndTime
               + " " + mPeerRecords;
    }
}
