/*
 * Hands out one bound RTP/RTCP socket pair per media type for a SIP call peer, creating it on
 * first request and returning the same one until it is closed. The local address comes from the
 * SIP provider's listening point for the default transport, or from its first listening point when
 * that transport has none. The pair is bound through DefaultStreamConnector.bind from a random
 * start port, with MAX_PORT as the upper bound. All three public methods synchronize on the
 * instance, so the connector map and the last used host are read and written under one lock.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.EnumMap;
import java.util.Map;

import javax.sip.ListeningPoint;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.media.TransportManager;

import org.jitsi.service.neomedia.DefaultStreamConnector;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.StreamConnector;

/**
 * The RTP/RTCP sockets of a SIP call peer, bound on the address the SIP
 * stack listens on, in the RTP port range.
 */
public class TransportManagerSipImpl
    extends TransportManager<CallPeerSipImpl>
{
    static final int MIN_PORT = 10000;

    static final int MAX_PORT = 20000;

    /**
     * Holds one connector per media type, and an entry stays until closeStreamConnector removes
     * it, so repeated getStreamConnector calls reuse the same sockets.
     */
    private final Map<MediaType, StreamConnector> connectors = new EnumMap<>(MediaType.class);

    /**
     * Null until the first successful bind, and not cleared when connectors are closed.
     */
    private InetAddress lastUsedLocalHost;

    public TransportManagerSipImpl(CallPeerSipImpl callPeer)
    {
        super(callPeer);
    }

    @Override
    public synchronized StreamConnector getStreamConnector(MediaType mediaType)
        throws OperationFailedException
    {
        StreamConnector connector = connectors.get(mediaType);
        if (connector != null)
            return connector;
        try
        {
            InetAddress local = localAddress();
            if (local == null)
                throw new OperationFailedException("No local SIP address",
                                                   OperationFailedException.INTERNAL_ERROR);
            // Math.random() times 9900, cast to int, gives 0 to 9899, so start runs from 10000 to
            // 19899 and at least 101 ports remain below MAX_PORT; for example, 0.5 gives 14950.
            int start = MIN_PORT + (int) (Math.random() * (MAX_PORT - MIN_PORT - 100));
            connector = DefaultStreamConnector.bind(local, start, MAX_PORT);
            // Set only after bind succeeds, so a failed bind keeps the previous host.
            lastUsedLocalHost = local;
            connectors.put(mediaType, connector);
            return connector;
        }
        catch (SocketException e)
        {
            throw new OperationFailedException("No RTP port",
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    private InetAddress localAddress()
    {
        try
        {
            ListeningPoint lp = getCallPeer().getJainSipProvider().getListeningPoint(
                getCallPeer().getProtocolProvider().getDefaultTransport());
            // An empty listening point array throws here, and the catch below turns that into
            // null.
            if (lp == null)
                lp = getCallPeer().getJainSipProvider().getListeningPoints()[0];
            return InetAddress.getByName(lp.getIPAddress());
        }
        catch (Exception e)
        {
            // Any failure, including an address that will not resolve, yields null, which
            // getStreamConnector turns into an OperationFailedException.
            return null;
        }
    }

    @Override
    public synchronized void closeStreamConnector(MediaType mediaType)
    {
        // Removing the entry before closing makes a later getStreamConnector bind fresh sockets; a
        // type with no connector is ignored.
        StreamConnector connector = connectors.remove(mediaType);
        if (connector != null)
            connector.close();
    }

    @Override
    public synchronized InetAddress getLastUsedLocalHost()
    {
        return lastUsedLocalHost;
    }
}
