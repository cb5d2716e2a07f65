package net.java.dalvinix.communicator.service.history;

import java.io.IOException;

import net.java.dalvinix.communicator.service.history.records.HistoryRecord;

/**
 * Adds records to a history and changes them.
 */
public interface HistoryWriter
{
    /**
     * Adds a record; the oldest records go once there are more than
     * {@link #setMaxRecords(int)} allows.
     *
     * @param record the record
     * @throws IOException if it can't be stored
     */
    void addRecord(HistoryRecord record) throws IOException;

    /**
     * Sets a value of the records whose value of another name is given.
     *
     * @param idProperty the name of the value that picks the records
     * @param idValue its value in them
     * @param property the name of the value to set
     * @param newValue the value to set
     * @throws IOException if the change can't be stored
     */
    void updateRecord(String idProperty, String idValue, String property, String newValue)
        throws IOException;

    /**
     * @param max how many records one stored file holds
     */
    void setMaxRecordsPerFile(int max);

    /**
     * @param max how many records the history keeps
     */
    void setMaxRecords(int max);

    /**
     * @return how many records the history keeps
     */
    int getMaxRecords();
}
