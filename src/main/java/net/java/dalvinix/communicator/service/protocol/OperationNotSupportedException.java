package net.java.dalvinix.communicator.service.protocol;

/**
 * Thrown when an operation is not supported by a provider or in its current
 * state.
 */
public class OperationNotSupportedException
    extends Exception
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an exception with no message.
     */
    public OperationNotSupportedException()
    {
        super();
    }

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public OperationNotSupportedException(String message)
    {
        super(message);
    }
}
