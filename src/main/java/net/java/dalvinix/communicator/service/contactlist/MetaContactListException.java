package net.java.dalvinix.communicator.service.contactlist;

/**
 * Thrown when a change of the meta contact list fails, with a code telling
 * why.
 */
public class MetaContactListException
    extends RuntimeException
{
    private static final long serialVersionUID = 0L;

    /** A reason other than the ones below. */
    public static final int CODE_UNKNOWN_ERROR = 1;

    /** The network or the server failed. */
    public static final int CODE_NETWORK_ERROR = 2;

    /** The contact is already in the list. */
    public static final int CODE_CONTACT_ALREADY_EXISTS_ERROR = 3;

    /** The group is already in the list. */
    public static final int CODE_GROUP_ALREADY_EXISTS_ERROR = 4;

    /** A local error. */
    public static final int CODE_LOCAL_IO_ERROR = 5;

    /** The code of this exception. */
    private final int errorCode;

    /**
     * Creates an exception; its message is the given one followed by the code,
     * e.g. "Network Error - error code 2".
     *
     * @param message the message
     * @param errorCode one of the CODE_ constants
     */
    public MetaContactListException(String message, int errorCode)
    {
        this(message, null, errorCode);
    }

    /**
     * Creates an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     * @param errorCode one of the CODE_ constants
     */
    public MetaContactListException(String message, Throwable cause, int errorCode)
    {
        super(message + " - error code " + errorCode, cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the code of this exception.
     *
     * @return one of the CODE_ constants
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
