package net.java.dalvinix.communicator.service.history;

import net.java.dalvinix.communicator.service.history.records.HistoryRecordStructure;

/**
 * One history: its records, read and written.
 */
public interface History
{
    /**
     * @return the history's name
     */
    HistoryID getID();

    /**
     * @return the names of its records' values
     */
    HistoryRecordStructure getHistoryRecordsStructure();

    /**
     * @return what finds its records
     */
    HistoryReader getReader();

    /**
     * @return what adds and changes its records
     */
    HistoryWriter getWriter();
}
