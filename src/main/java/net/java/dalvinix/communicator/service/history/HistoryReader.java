package net.java.dalvinix.communicator.service.history;

import java.util.Date;

import net.java.dalvinix.communicator.service.history.records.HistoryRecord;

/**
 * Finds the records of a history.
 */
public interface HistoryReader
{
    /**
     * @param startDate the first time wanted, or null for no limit
     * @param endDate the last time wanted, or null for no limit
     * @return the records made in that time, oldest first
     */
    QueryResultSet<HistoryRecord> findByPeriod(Date startDate, Date endDate);
}
