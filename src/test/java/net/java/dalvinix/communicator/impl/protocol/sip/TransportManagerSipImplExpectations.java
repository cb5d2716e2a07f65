package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetAddress;

import mockit.Expectations;

/**
 * Records on a mocked TransportManagerSipImpl the local address its sockets
 * are bound on (loopback). It need not be asked.
 */
public class TransportManagerSipImplExpectations
{
    public TransportManagerSipImplExpectations(final TransportManagerSipImpl transportManager)
    {
        // JMockit only records from anonymous expectation blocks.
        new Expectations()
        {{
            transportManager.getLastUsedLocalHost();
            result = InetAddress.getLoopbackAddress();
            minTimes = 0;
        }};
    }
}
