/*
 * Each stage of the look-up either returns a hop or falls through to the next. A failed A/AAAA or
 * SRV look-up is only logged as a warning, so the last stage, which keeps the input host, is
 * always reached when nothing resolved.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.core.net.AddressResolver;
import gov.nist.javax.sip.stack.HopImpl;

import java.net.InetSocketAddress;

import javax.sip.ListeningPoint;
import javax.sip.address.Hop;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.SRVRecord;

/**
 * Resolves the next hop of a SIP request: a literal IP is kept; otherwise the
 * first A/AAAA address of the host, else its SRV record (_sips._tcp for TLS,
 * _sip._<transport> otherwise); where nothing resolves the hop is kept. A hop
 * with no port gets 5061 for TLS, 5060 otherwise; one with no transport, UDP.
 */
public class AddressResolverImpl
    implements AddressResolver
{
    private static final Logger logger = Logger.getLogger(AddressResolverImpl.class);

    @Override
    public Hop resolveAddress(Hop inputAddress)
    {
        String host = inputAddress.getHost();
        int port = inputAddress.getPort();
        // The transport is upper-cased so every returned hop carries one form; for example "tls"
        // becomes "TLS", which makes tls true and the default port 5061.
        String transport = inputAddress.getTransport() == null
            ? ListeningPoint.UDP : inputAddress.getTransport().toUpperCase();
        boolean tls = ListeningPoint.TLS.equalsIgnoreCase(transport);
        int defaultPort = tls ? 5061 : 5060;

        try
        {
            if (NetworkUtils.isValidIPAddress(host))
            {
                NetworkUtils.strToIPv4(host);
                // A port of zero or below counts as unset, so for example -1 over UDP becomes
                // 5060.
                return new HopImpl(host, port > 0 ? port : defaultPort, transport);
            }

            try
            {
                // The input port is passed as it is, even when unset, and the default is applied
                // only when the hop is built.
                InetSocketAddress[] addresses = NetworkUtils.getAandAAAARecords(host, port);
                if (addresses != null && addresses.length > 0)
                {
                    return new HopImpl(addresses[0].getAddress().getHostAddress(),
                                       port > 0 ? port : defaultPort, transport);
                }
            }
            catch (Exception e)
            {
                logger.warn("A/AAAA look-up of " + host + " failed: " + e.getMessage());
            }

            try
            {
                SRVRecord srv = NetworkUtils.getSRVRecord(tls ? "sips" : "sip",
                                                          tls ? ListeningPoint.TCP : transport,
                                                          host);
                // The SRV record supplies its own port, so here neither the input port nor the
                // default is used.
                if (srv != null)
                    return new HopImpl(srv.getTarget(), srv.getPort(), transport);
            }
            catch (Exception e)
            {
                logger.warn("SRV look-up of " + host + " failed: " + e.getMessage());
            }
        }
        catch (RuntimeException e)
        {
            // Only exceptions not caught by the inner blocks reach this point, such as those from
            // the IP address checks.
            logger.error("Could not resolve " + host, e);
        }
        return new HopImpl(host, port > 0 ? port : defaultPort, transport);
    }
}
