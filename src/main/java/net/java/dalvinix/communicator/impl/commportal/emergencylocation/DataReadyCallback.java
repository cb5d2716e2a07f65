package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

/**
 * Callback when data is ready.
 *
 * @param <T> The type of the data handler whose data's ready
 */
public abstract class DataReadyCallback<T>
{
    /**
     * Callback for when the data handler has new data from the server.
     * @param dataHandler The data handler that has fresh data
     * @param data The piece of data that is ready
     */
    public abstract void dataReceived(final T dataHandler,
                                      final Object data);

    /**
     * Callback for when the data handler has an error trying to get data
     * (typically a failed HTTP request).  The error is probably transient
     * and a retry might succeed with new data.
     * @param dataHandler The data handler receiving the error
     * @param error Information indicating the error.
     */
    public abstract void errorReceived(final T dataHandler,
                                       final Object error);
}
