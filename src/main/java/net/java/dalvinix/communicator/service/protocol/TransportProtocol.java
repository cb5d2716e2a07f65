package net.java.dalvinix.communicator.service.protocol;

/**
 * The transport protocols a provider may use for its signalling.
 */
public enum TransportProtocol
{
    /** The transport is not known. */
    UNKNOWN,

    /** UDP. */
    UDP,

    /** TCP. */
    TCP,

    /** TLS over TCP. */
    TLS;

    /**
     * Returns the transport of the given name, or <tt>UNKNOWN</tt> for a
     * null or unknown name.
     *
     * @param name the name, in any case
     * @return the transport
     */
    public static TransportProtocol parse(String name)
    {
        if (name != null)
        {
            for (TransportProtocol t : values())
            {
                if (t.name().equalsIgnoreCase(name.trim()))
                    return t;
            }
        }
        return UNKNOWN;
    }
}
