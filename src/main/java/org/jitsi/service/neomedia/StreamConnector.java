package org.jitsi.service.neomedia;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The local sockets a media stream sends and receives its RTP (data) and RTCP
 * (control) packets through.
 */
public interface StreamConnector
{
    /**
     * The transport protocols a connector may use.
     */
    enum Protocol
    {
        UDP,
        TCP
    }

    /**
     * @return the socket for RTP packets
     */
    DatagramSocket getDataSocket();

    /**
     * @return the socket for RTCP packets
     */
    DatagramSocket getControlSocket();

    /**
     * @return the transport protocol of this connector
     */
    Protocol getProtocol();

    /**
     * Closes both sockets.
     */
    void close();

    /**
     * @return the local address the sockets are bound to
     */
    default InetAddress getLocalAddress()
    {
        DatagramSocket socket = getDataSocket();
        return socket == null ? null : socket.getLocalAddress();
    }
}
