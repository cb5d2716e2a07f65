package net.java.dalvinix.communicator.service.dns;

/**
 * A DNSSEC validation failure thrown where no checked exception can be.
 */
public class DnssecRuntimeException
    extends RuntimeException
{
    private static final long serialVersionUID = 0L;

    public DnssecRuntimeException(String message)
    {
        super(message);
    }
}
