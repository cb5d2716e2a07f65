package net.java.dalvinix.communicator.service.callhistory;

import java.util.Date;
import java.util.List;

/**
 * A call in the call history.
 */
public interface CallRecord
{
    /** An incoming call. */
    String IN = "in";

    /** An outgoing call. */
    String OUT = "out";

    /**
     * Returns the ID of the record.
     *
     * @return the ID
     */
    String getUid();

    /**
     * Sets the ID of the record.
     *
     * @param uid the ID
     */
    void setUid(String uid);

    /**
     * Returns the direction of the call.
     *
     * @return IN or OUT
     */
    String getDirection();

    /**
     * Sets the direction of the call.
     *
     * @param direction IN or OUT
     */
    void setDirection(String direction);

    /**
     * Returns when the call started.
     *
     * @return the time
     */
    Date getStartTime();

    /**
     * Sets when the call started.
     *
     * @param startTime the time
     */
    void setStartTime(Date startTime);

    /**
     * Returns when the call ended.
     *
     * @return the time
     */
    Date getEndTime();

    /**
     * Sets when the call ended.
     *
     * @param endTime the time
     */
    void setEndTime(Date endTime);

    /**
     * Returns why the call ended.
     *
     * @return the reason code
     */
    int getEndReason();

    /**
     * Sets why the call ended.
     *
     * @param endReason the reason code
     */
    void setEndReason(Integer endReason);

    /**
     * Whether the record needs the user's attention (e.g. a missed call).
     *
     * @return whether it does
     */
    boolean getAttention();

    /**
     * Sets whether the record needs the user's attention.
     *
     * @param attention whether it does
     */
    void setAttention(Boolean attention);

    /**
     * Returns the peers of the call.
     *
     * @return the peers
     */
    List<CallPeerRecord> getPeerRecords();

    /**
     * Returns the ID of the contact of the peer.
     *
     * @return the ID, may be null
     */
    String getCallPeerContactUID();
}
