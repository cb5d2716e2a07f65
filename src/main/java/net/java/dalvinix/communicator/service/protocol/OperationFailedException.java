package net.java.dalvinix.communicator.service.protocol;

/**
 * Thrown when a protocol operation fails. Carries one of the error codes
 * below so that callers can react to the reason.
 */
public class OperationFailedException
    extends org.jitsi.service.protocol.OperationFailedException
{
    private static final long serialVersionUID = 0L;

    /** A reason other than the ones below. */
    public static final int GENERAL_ERROR = 1;

    /** The operation needs a connection that is not there. */
    public static final int NETWORK_FAILURE = 2;

    /** The provider is not registered. */
    public static final int PROVIDER_NOT_REGISTERED = 3;

    /** An internal error. */
    public static final int INTERNAL_ERROR = 4;

    /** The server rejected the credentials. */
    public static final int AUTHENTICATION_FAILED = 401;

    /** The server forbade the operation. */
    public static final int FORBIDDEN = 403;

    /** The identifier is already in use. */
    public static final int IDENTIFICATION_CONFLICT = 10;

    /** A subscription for this contact already exists. */
    public static final int SUBSCRIPTION_ALREADY_EXISTS = 6;

    /** The contact is not known. */
    public static final int NOT_FOUND = 7;

    /** An argument was not valid. */
    public static final int ILLEGAL_ARGUMENT = 11;

    /** The error code of this exception. */
    private final int errorCode;

    /**
     * Creates an exception.
     *
     * @param message the message
     * @param errorCode one of the error codes of this class
     */
    public OperationFailedException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Creates an exception with a cause.
     *
     * @param message the message
     * @param errorCode one of the error codes of this class
     * @param cause the cause
     */
    public OperationFailedException(String message, int errorCode, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code of this exception.
     *
     * @return the error code
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
