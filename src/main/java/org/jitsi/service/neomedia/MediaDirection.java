package org.jitsi.service.neomedia;

/**
 * The directions media may flow in, as the SDP direction attributes name them.
 */
public enum MediaDirection
{
    INACTIVE("inactive", false, false),
    SENDONLY("sendonly", true, false),
    RECVONLY("recvonly", false, true),
    SENDRECV("sendrecv", true, true);

    private final String name;

    private final boolean sends;

    private final boolean receives;

    MediaDirection(String name, boolean sends, boolean receives)
    {
        this.name = name;
        this.sends = sends;
        this.receives = receives;
    }

    /**
     * @return whether media is sent in this direction
     */
    public boolean allowsSending()
    {
        return sends;
    }

    /**
     * @return whether media is received in this direction
     */
    public boolean allowsReceiving()
    {
        return receives;
    }

    /**
     * @param other another direction
     * @return the direction that both this one and {@code other} allow
     */
    public MediaDirection and(MediaDirection other)
    {
        return of(sends && other.sends, receives && other.receives);
    }

    /**
     * @param other another direction
     * @return the direction that this one or {@code other} allows
     */
    public MediaDirection or(MediaDirection other)
    {
        return of(sends || other.sends, receives || other.receives);
    }

    /**
     * @return the direction as the far end sees it (send and receive swapped)
     */
    public MediaDirection getReverseDirection()
    {
        return of(receives, sends);
    }

    /**
     * @return the direction that sends and receives what this one does
     */
    public static MediaDirection of(boolean sends, boolean receives)
    {
        if (sends)
            return receives ? SENDRECV : SENDONLY;
        return receives ? RECVONLY : INACTIVE;
    }

    /**
     * @param name an SDP direction attribute name
     * @return the direction of that name
     * @throws IllegalArgumentException if no direction has that name
     */
    public static MediaDirection parseString(String name)
        throws IllegalArgumentException
    {
        for (MediaDirection direction : values())
        {
            if (direction.name.equalsIgnoreCase(name))
                return direction;
        }
        throw new IllegalArgumentException(name + " is not a media direction");
    }

    @Override
    public String toString()
    {
        return name;
    }
}
