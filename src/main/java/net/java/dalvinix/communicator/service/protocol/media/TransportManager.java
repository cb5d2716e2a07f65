package net.java.dalvinix.communicator.service.protocol.media;

import java.net.InetAddress;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.StreamConnector;

/**
 * The local sockets of a call peer's media streams, one connector per media type.
 *
 * @param <U> the call peer type
 */
public abstract class TransportManager<U extends MediaAwareCallPeer<?, ?, ?>>
{
    private final U callPeer;

    protected TransportManager(U callPeer)
    {
        this.callPeer = callPeer;
    }

    public U getCallPeer()
    {
        return callPeer;
    }

    /**
     * @param mediaType a media type
     * @return its connector, bound on first use
     * @throws OperationFailedException if no socket can be bound
     */
    public abstract StreamConnector getStreamConnector(MediaType mediaType)
        throws OperationFailedException;

    /**
     * Closes the connector of a media type.
     */
    public abstract void closeStreamConnector(MediaType mediaType);

    /**
     * @return the local address the media was last bound to, or null
     */
    public abstract InetAddress getLastUsedLocalHost();

    /**
     * Closes every connector.
     */
    public void close()
    {
        for (MediaType type : MediaType.values())
            closeStreamConnector(type);
    }
}
