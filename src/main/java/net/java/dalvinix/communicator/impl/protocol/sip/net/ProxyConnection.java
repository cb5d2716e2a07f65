package net.java.dalvinix.communicator.impl.protocol.sip.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.sip.ListeningPoint;
import javax.sip.address.Hop;

import gov.nist.javax.sip.stack.HopImpl;

import net.java.dalvinix.communicator.impl.protocol.sip.AddressResolverImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The address a provider's requests are sent to first: the account's proxy
 * (PROXY_ADDRESS, PROXY_PORT) where it has one, else its registrar
 * (SERVER_ADDRESS, SERVER_PORT), over the preferred transport, resolved
 * through DNS.
 */
public class ProxyConnection
{
    private static final Logger logger = Logger.getLogger(ProxyConnection.class);

    private final String host;

    private final int port;

    private final String transport;

    private InetSocketAddress address;

    private boolean resolved;

    protected ProxyConnection(String host, int port, String transport)
    {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    /**
     * @param provider the provider
     * @return the connection of its account
     */
    public static ProxyConnection create(ProtocolProviderServiceSipImpl provider)
    {
        AccountID account = provider.getAccountID();
        String host = account.getAccountPropertyString("PROXY_ADDRESS");
        int port;
        if (host == null || host.isEmpty())
        {
            host = account.getAccountPropertyString(ProtocolProviderFactory.SERVER_ADDRESS);
            port = account.getAccountPropertyInt("SERVER_PORT", 5060);
        }
        else
        {
            port = account.getAccountPropertyInt("PROXY_PORT", 5060);
        }
        String transport = account.getAccountPropertyString(
            ProtocolProviderFactory.PREFERRED_TRANSPORT, ListeningPoint.UDP);
        return new ProxyConnection(host, port, transport.toUpperCase());
    }

    /**
     * Resolves the next address to try.
     *
     * @return whether there is one
     */
    public boolean getNextAddress()
    {
        if (resolved)
            return false;
        resolved = true;
        if (host == null)
            return false;
        Hop hop = new AddressResolverImpl().resolveAddress(new HopImpl(host, port, transport));
        try
        {
            address = new InetSocketAddress(InetAddress.getByName(hop.getHost()), hop.getPort());
            return true;
        }
        catch (UnknownHostException e)
        {
            logger.warn("Cannot resolve " + host + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the address last resolved, or null
     */
    public InetSocketAddress getAddress()
    {
        return address;
    }

    /**
     * @return the proxy as host:port/transport
     */
    public String getOutboundProxyString()
    {
        return host + ":" + port + "/" + transport;
    }

    public String getTransport()
    {
        return transport;
    }

    public String getHost()
    {
        return host;
    }
}
