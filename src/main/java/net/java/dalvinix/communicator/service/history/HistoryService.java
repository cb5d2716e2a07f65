package net.java.dalvinix.communicator.service.history;

import java.io.IOException;

import net.java.dalvinix.communicator.service.history.records.HistoryRecordStructure;

/**
 * Keeps histories: lists of dated records of named values, stored in the
 * user's folder.
 */
public interface HistoryService
{
    /**
     * @param id the history's name
     * @return whether it has been made
     */
    boolean isHistoryExisting(HistoryID id);

    /**
     * @param id the history's name
     * @return the history
     * @throws IOException if it doesn't exist or can't be read
     */
    History getHistory(HistoryID id) throws IOException;

    /**
     * Makes a history.
     *
     * @param id its name
     * @param recordStructure the names of its records' values
     * @return the history
     * @throws IOException if it can't be stored
     */
    History createHistory(HistoryID id, HistoryRecordStructure recordStructure)
        throws IOException;
}
