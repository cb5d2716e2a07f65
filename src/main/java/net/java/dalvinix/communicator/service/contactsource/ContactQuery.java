package net.java.dalvinix.communicator.service.contactsource;

import java.util.List;

/**
 * A search of a contact source, running or done.
 */
public interface ContactQuery
{
    /** The query is running. */
    int QUERY_IN_PROGRESS = 0;

    /** The query has finished. */
    int QUERY_COMPLETED = 1;

    /** The query was cancelled. */
    int QUERY_CANCELED = 2;

    /** The query failed. */
    int QUERY_ERROR = 3;

    /**
     * Returns the source being searched.
     *
     * @return the source
     */
    ContactSourceService getContactSource();

    /**
     * Returns the text searched for.
     *
     * @return the text
     */
    String getQueryString();

    /**
     * Returns the contacts found so far.
     *
     * @return the contacts
     */
    List<SourceContact> getQueryResults();

    /**
     * Cancels the query.
     */
    void cancel();

    /**
     * Returns the status of the query.
     *
     * @return one of the QUERY_ constants
     */
    int getStatus();

    /**
     * Adds a listener for the results.
     *
     * @param l the listener
     */
    void addContactQueryListener(ContactQueryListener l);

    /**
     * Removes a listener for the results.
     *
     * @param l the listener
     */
    void removeContactQueryListener(ContactQueryListener l);
}
