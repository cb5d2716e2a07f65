package net.java.dalvinix.communicator.service.history;

import java.util.Iterator;

/**
 * The results of a history query, in order.
 *
 * @param <T> the kind of result
 */
public interface QueryResultSet<T>
    extends Iterator<T>
{
}
