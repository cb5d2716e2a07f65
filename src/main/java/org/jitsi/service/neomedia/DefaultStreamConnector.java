package org.jitsi.service.neomedia;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A UDP stream connector: an RTP socket on an even port and the RTCP socket
 * on the port above it, both bound to one local address.
 */
public class DefaultStreamConnector
    implements StreamConnector
{
    private final DatagramSocket dataSocket;

    private final DatagramSocket controlSocket;

    /**
     * @param dataSocket the RTP socket
     * @param controlSocket the RTCP socket
     */
    public DefaultStreamConnector(DatagramSocket dataSocket, DatagramSocket controlSocket)
    {
        this.dataSocket = dataSocket;
        this.controlSocket = controlSocket;
    }

    /**
     * Binds an RTP/RTCP pair of sockets on the first free even port in the range.
     *
     * @param address the local address to bind to
     * @param minPort the lowest port to try
     * @param maxPort the highest port to try
     * @return the connector
     * @throws SocketException if no pair of ports in the range is free
     */
    public static DefaultStreamConnector bind(InetAddress address, int minPort, int maxPort)
        throws SocketException
    {
        int start = minPort + (minPort % 2);
        for (int port = start; port + 1 <= maxPort; port += 2)
        {
            DatagramSocket data = null;
            try
            {
                data = new DatagramSocket(port, address);
                DatagramSocket control = new DatagramSocket(port + 1, address);
                return new DefaultStreamConnector(data, control);
            }
            catch (SocketException e)
            {
                if (data != null)
                    data.close();
            }
        }
        throw new SocketException("No free RTP port pair in " + minPort + "-" + maxPort);
    }

    @Override
    public DatagramSocket getDataSocket()
    {
        return dataSocket;
    }

    @Override
    public DatagramSocket getControlSocket()
    {
        return controlSocket;
    }

    @Override
    public Protocol getProtocol()
    {
        return Protocol.UDP;
    }

    @Override
    public void close()
    {
        if (dataSocket != null)
            dataSocket.close();
        if (controlSocket != null)
            controlSocket.close();
    }
}
