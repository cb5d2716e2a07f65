package net.java.dalvinix.communicator.service.dns;

/**
 * A DNS answer failed DNSSEC validation.
 */
public class DnssecException
    extends Exception
{
    private static final long serialVersionUID = 0L;

    public DnssecException(DnssecRuntimeException cause)
    {
        super(cause.getMessage(), cause);
    }
}
