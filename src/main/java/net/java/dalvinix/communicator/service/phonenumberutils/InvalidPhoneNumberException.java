package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * Thrown when a phone number cannot be parsed.
 */
public class InvalidPhoneNumberException
    extends Exception
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an exception.
     *
     * @param cause why the number could not be parsed
     */
    public InvalidPhoneNumberException(Throwable cause)
    {
        super(cause);
    }
}
