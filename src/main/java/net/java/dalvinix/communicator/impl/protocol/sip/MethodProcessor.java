package net.java.dalvinix.communicator.impl.protocol.sip;

import javax.sip.*;

/**
 * Handles the SIP requests and responses of one method.
 */
public interface MethodProcessor
{
    /**
     * @return whether the request was handled
     */
    boolean processRequest(RequestEvent requestEvent);

    /**
     * @return whether the response was handled
     */
    boolean processResponse(ResponseEvent responseEvent);

    /**
     * @return whether the timeout was handled
     */
    boolean processTimeout(TimeoutEvent timeoutEvent);

    /**
     * @return whether the error was handled
     */
    default boolean processIOException(IOExceptionEvent exceptionEvent)
    {
        return false;
    }

    /**
     * @return whether the event was handled
     */
    default boolean processTransactionTerminated(TransactionTerminatedEvent event)
    {
        return false;
    }

    /**
     * @return whether the event was handled
     */
    default boolean processDialogTerminated(DialogTerminatedEvent event)
    {
        return false;
    }
}
