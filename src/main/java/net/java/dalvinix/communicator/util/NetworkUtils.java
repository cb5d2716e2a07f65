package net.java.dalvinix.communicator.util;

import java.net.*;
import java.text.ParseException;
import java.util.*;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import net.java.dalvinix.communicator.service.dns.DnssecException;

/**
 * Address checks and DNS look-ups (A/AAAA through the system resolver, SRV
 * through the JDK's DNS naming provider).
 */
public final class NetworkUtils
{
    private static final Logger logger = Logger.getLogger(NetworkUtils.class);

    private NetworkUtils()
    {
    }

    /**
     * @param address the text to check
     * @return whether the text is an IPv4 address in dotted decimal form
     */
    public static boolean isIPv4Address(String address)
    {
        return address != null && address.matches(
            "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}"
            + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
    }

    /**
     * @return whether the text is a literal IPv4 or IPv6 address
     */
    public static boolean isValidIPAddress(String address)
    {
        return address != null && (strToIPv4(address) != null || isIPv6Literal(address));
    }

    private static boolean isIPv6Literal(String address)
    {
        String a = address.startsWith("[") && address.endsWith("]")
            ? address.substring(1, address.length() - 1) : address;
        if (!a.contains(":") || !a.matches("[0-9a-fA-F:.%a-zA-Z]+"))
            return false;
        try
        {
            return InetAddress.getByName(a) instanceof Inet6Address;
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    /**
     * Resolves a host name or literal address.
     *
     * @param hostAddress the name or address
     * @return the address
     * @throws UnknownHostException if the name can't be resolved
     */
    public static InetAddress getInetAddress(String hostAddress)
        throws UnknownHostException
    {
        return InetAddress.getByName(hostAddress);
    }

    /**
     * @return whether the address is an IPv4 link-local one (169.254.0.0/16)
     */
    public static boolean isLinkLocalIPv4Address(InetAddress address)
    {
        return address instanceof Inet4Address && address.isLinkLocalAddress();
    }

    /**
     * @return the four bytes of a dotted IPv4 address, or null if it is not one
     */
    public static byte[] strToIPv4(String address)
    {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4)
            return null;
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            if (!parts[i].matches("\\d{1,3}"))
                return null;
            int value = Integer.parseInt(parts[i]);
            if (value > 255)
                return null;
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * @param domain a host name
     * @param port the port to pair with each address
     * @return its A and AAAA addresses
     * @throws ParseException if the name is not valid
     * @throws DnssecException if DNSSEC validation fails
     */
    public static InetSocketAddress[] getAandAAAARecords(String domain, int port)
        throws ParseException, DnssecException
    {
        if (domain == null || domain.isEmpty() || domain.contains(" "))
            throw new ParseException("Bad domain " + domain, 0);
        try
        {
            InetAddress[] addresses = InetAddress.getAllByName(domain);
            InetSocketAddress[] result = new InetSocketAddress[addresses.length];
            for (int i = 0; i < addresses.length; i++)
                result[i] = new InetSocketAddress(addresses[i], Math.max(port, 0));
            return result;
        }
        catch (UnknownHostException e)
        {
            return new InetSocketAddress[0];
        }
    }

    /**
     * @param service the service, e.g. "sip"
     * @param proto the protocol, e.g. "UDP"
     * @param domain the domain
     * @return the SRV record of highest priority, or null if there is none
     * @throws ParseException if the name is not valid
     * @throws DnssecException if DNSSEC validation fails
     */
    public static SRVRecord getSRVRecord(String service, String proto, String domain)
        throws ParseException, DnssecException
    {
        String name = "_" + service + "._" + proto.toLowerCase(Locale.ROOT) + "." + domain;
        InitialDirContext ctx = null;
        try
        {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            env.put("com.sun.jndi.dns.timeout.retries", "1");
            ctx = new InitialDirContext(env);
            Attribute srv = ctx
                .getAttributes(name, new String[] {"SRV"}).get("SRV");
            if (srv == null || srv.size() == 0)
                return null;
            SRVRecord best = null;
            for (int i = 0; i < srv.size(); i++)
            {
                String[] f = srv.get(i).toString().trim().split("\\s+");
                SRVRecord record = new SRVRecord(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                                                 Integer.parseInt(f[2]), f[3]);
                if (best == null || record.getPriority() < best.getPriority())
                    best = record;
            }
            return best;
        }
        catch (NamingException | RuntimeException e)
        {
            logger.debug("No SRV record " + name + ": " + e.getMessage());
            return null;
        }
        finally
        {
            if (ctx != null)
            {
                try
                {
                    ctx.close();
                }
                catch (NamingException e)
                {
                    logger.debug("Could not close DNS context: " + e.getMessage());
                }
            }
        }
    }
}
