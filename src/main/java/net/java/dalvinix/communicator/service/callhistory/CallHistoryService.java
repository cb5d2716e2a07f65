package net.java.dalvinix.communicator.service.callhistory;

import java.util.*;

/**
 * Stores and reads the history of calls.
 */
public interface CallHistoryService
{
    /**
     * Returns the last calls.
     *
     * @param count how many, -1 for all
     * @return the calls
     */
    Collection<CallRecord> findLast(int count);

    /**
     * Returns the calls that ended after a date.
     *
     * @param endDate the date
     * @return the calls
     */
    Collection<CallRecord> findByEndDate(Date endDate);

    /**
     * Returns the calls between two dates.
     *
     * @param startDate the start
     * @param endDate the end
     * @return the calls
     */
    Collection<CallRecord> findByPeriod(Date startDate, Date endDate);

    /**
     * Returns the last calls with a peer.
     *
     * @param address the peer's address
     * @param count how many
     * @return the calls
     */
    Collection<CallRecord> findByPeer(String address, int count);

    /**
     * Returns the calls stored after a date.
     *
     * @param date the date
     * @return the calls
     */
    Collection<CallRecord> findCallsAddedToDbAfter(Date date);

    /**
     * Returns the call of an ID.
     *
     * @param uid the ID
     * @return the call, or null
     */
    CallRecord findByUid(String uid);

    /**
     * Stores whether a call needs the user's attention.
     *
     * @param record the call
     */
    void updateAttentionState(CallRecord record);

    /**
     * Adds a listener told of the calls written to or deleted from the history.
     *
     * @param listener the listener
     */
    void addCallHistoryChangeListener(CallHistoryChangeListener listener);

    /**
     * Removes a listener added by {@link #addCallHistoryChangeListener}.
     *
     * @param listener the listener
     */
    void removeCallHistoryChangeListener(CallHistoryChangeListener listener);

    /**
     * Told of the calls written to or deleted from the history.
     */
    interface CallHistoryChangeListener
    {
        /**
         * @param changes the calls that changed: true for one written, false for one deleted
         */
        void callHistoryChanged(Map<CallRecord, Boolean> changes);
    }
}
