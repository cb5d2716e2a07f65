package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import java.util.Objects;

import net.java.dalvinix.communicator.util.Hasher;

/**
 * Tuple for a public IP address and a subnet address.
 */
public class IPPairing
{
    /**
     * Either field may be null, because LocationMapping stores pairs with a part missing; equals
     * and hashCode treat null as an ordinary value.
     */
    final String publicIp;
    final String internalSubnet;

    /**
     * Initializes the pairing with the supplied values.
     *
     * @param publicIP the dotted-quad public IP address
     * @param internalSubnet the dotted-quad address of the internal subnet
     *                       above the true internal subnet address.  For
     *                       example to specify all addresses starting with
     *                       192.168, you would use 192.168.0.0.
     */
    public IPPairing(final String publicIP,
                     final String internalSubnet)
    {
        this.publicIp = publicIP;
        this.internalSubnet = internalSubnet;
    }

    @Override public boolean equals(final Object other)
    {
        boolean equals;
        if (this == other)
        {
            equals = true;
        }
        else if ((other == null) || (getClass() != other.getClass()))
        {
            equals = false;
        }
        else
        {
            IPPairing ipPairing = (IPPairing)other;
            equals = Objects.equals(publicIp,
                                    ipPairing.publicIp) &&
                     Objects.equals(internalSubnet,
                                    ipPairing.internalSubnet);
        }
        return equals;
    }

    @Override public int hashCode()
    {
        return Objects.hash(publicIp, internalSubnet);
    }

    /**
     * Converts the pairing to a string, used only for logging.
     *
     * @return the pairing converted to a string
     */
    @Override
    public String toString()
    {
        return "IPPairing{" +
               "IP: " + Hasher.logHasher(publicIp) +
               ", Subnet: " + Hasher.logHasher(internalSubnet) +
               '}';
    }
}
