package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.SipStackImpl;

import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.*;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The JAIN-SIP stack of a provider: UDP and TCP listening points on one local
 * address and port (the preferred port if free, else a free one), one SIP
 * provider over both, and the provider's listener on it. Requests outside a
 * dialog's route set go to the outbound proxy first.
 */
public class SipStackSharing
{
    private static final Logger logger = Logger.getLogger(SipStackSharing.class);

    private static final AtomicInteger stackCount = new AtomicInteger();

    private final SipStack stack;

    private final SipProvider jainSipProvider;

    private final SipListener listener;

    private final Map<String, ListeningPoint> listeningPoints = new HashMap<>();

    /**
     * @param listener the listener of the stack's events
     * @param localAddress the local address to listen on
     * @param preferredPort the port to listen on if free (0 for any)
     * @param outboundProxy the proxy as "address:port/transport", or null
     * @throws OperationFailedException if the stack cannot start
     */
    public SipStackSharing(SipListener listener, InetAddress localAddress, int preferredPort,
                           String outboundProxy)
        throws OperationFailedException
    {
        this.listener = listener;
        SipStack created = null;
        try
        {
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME",
                                   "communicator-sip-" + stackCount.incrementAndGet());
            properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", SipLogger.class.getName());
            properties.setProperty("gov.nist.javax.sip.SERVER_LOGGER", SipLogger.class.getName());
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            properties.setProperty("gov.nist.javax.sip.MAX_FORK_TIME_SECONDS", "0");
            properties.setProperty("gov.nist.javax.sip.CACHE_CLIENT_CONNECTIONS", "true");
            // Message-summary NOTIFYs may come with no subscription (RFC 3842 5).
            properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
            if (outboundProxy != null)
                properties.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy);
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            stack = created = factory.createSipStack(properties);
            ((SipStackImpl) stack).setAddressResolver(new AddressResolverImpl());

            // One provider at a time picks its port and binds it, so two
            // accounts starting together don't both take the same free port.
            int port;
            String ip = localAddress.getHostAddress();
            ListeningPoint udp;
            ListeningPoint tcp;
            synchronized (SipStackSharing.class)
            {
                port = bindPort(localAddress, preferredPort);
                udp = stack.createListeningPoint(ip, port, ListeningPoint.UDP);
                tcp = stack.createListeningPoint(ip, port, ListeningPoint.TCP);
            }
            listeningPoints.put(ListeningPoint.UDP, udp);
            listeningPoints.put(ListeningPoint.TCP, tcp);
            jainSipProvider = stack.createSipProvider(udp);
            jainSipProvider.addListeningPoint(tcp);
            jainSipProvider.addSipListener(listener);
            stack.start();
            logger.info("SIP stack listening on " + ip + ":" + port + " (UDP, TCP)");
        }
        catch (Exception e)
        {
            if (created != null)
                created.stop();
            throw new OperationFailedException("Could not start the SIP stack",
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    private static int bindPort(InetAddress address, int preferred)
        throws SocketException
    {
        if (preferred > 0 && isFree(address, preferred))
            return preferred;
        for (int i = 0; i < 50; i++)
        {
            int port;
            try (DatagramSocket probe = new DatagramSocket(0, address))
            {
                port = probe.getLocalPort();
            }
            if (isFree(address, port))
                return port;
        }
        throw new SocketException("No free SIP port");
    }

    private static boolean isFree(InetAddress address, int port)
    {
        try (DatagramSocket udp = new DatagramSocket(port, address);
             ServerSocket tcp = new ServerSocket(port, 1, address))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * @return the SIP provider over all the listening points
     */
    public SipProvider getJainSipProvider()
    {
        return jainSipProvider;
    }

    /**
     * @param transport "UDP" or "TCP"
     * @return the listening point of that transport (UDP where there is none)
     */
    public ListeningPoint getListeningPoint(String transport)
    {
        ListeningPoint lp = transport == null ? null
            : listeningPoints.get(transport.toUpperCase(Locale.ROOT));
        return lp == null ? listeningPoints.get(ListeningPoint.UDP) : lp;
    }

    /**
     * Stops the stack and frees its ports.
     */
    public void shutdown()
    {
        try
        {
            jainSipProvider.removeSipListener(listener);
            for (ListeningPoint lp : listeningPoints.values())
                jainSipProvider.removeListeningPoint(lp);
            stack.deleteSipProvider(jainSipProvider);
            for (ListeningPoint lp : listeningPoints.values())
                stack.deleteListeningPoint(lp);
        }
        catch (ObjectInUseException e)
        {
            logger.warn("Could not free the SIP provider: " + e.getMessage());
        }
        stack.stop();
    }
}
