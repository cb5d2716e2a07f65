package net.java.dalvinix.communicator.service.contactsource;

import java.util.regex.Pattern;

/**
 * A contact source that can be searched with a regular expression.
 */
public interface ExtendedContactSourceService
    extends ContactSourceService
{
    /**
     * Starts a search of the source.
     *
     * @param queryPattern the pattern to search for
     * @return the query
     */
    ContactQuery queryContactSource(Pattern queryPattern);
}
