package net.java.dalvinix.communicator.service.contactsource;

/**
 * A source of contacts (a directory, the call history...) that can be
 * searched.
 */
public interface ContactSourceService
{
    /** A source of no particular kind. */
    int DEFAULT_TYPE = 0;

    /** A directory to search. */
    int SEARCH_TYPE = 1;

    /** A history (e.g. of calls). */
    int HISTORY_TYPE = 2;

    /** The contact list. */
    int CONTACT_LIST_TYPE = 3;

    /**
     * Returns the kind of the source.
     *
     * @return one of the _TYPE constants
     */
    int getType();

    /**
     * Returns the name to show for the source.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Starts a search of the source.
     *
     * @param queryString the text to search for
     * @return the query
     */
    ContactQuery queryContactSource(String queryString);
}
