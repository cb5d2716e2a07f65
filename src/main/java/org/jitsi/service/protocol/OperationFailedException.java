package org.jitsi.service.protocol;

/**
 * Thrown when an operation of the core's protocol layer fails. The service
 * layer's {@link net.java.dalvinix.communicator.service.protocol.OperationFailedException}
 * is one, with the error code that tells why.
 */
public class OperationFailedException
    extends Exception
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public OperationFailedException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public OperationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
