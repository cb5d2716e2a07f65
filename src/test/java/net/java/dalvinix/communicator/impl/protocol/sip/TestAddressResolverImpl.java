/*
 * Unit tests for AddressResolverImpl.resolveAddress, run with JMockit so that every DNS lookup
 * goes through mocked NetworkUtils static methods and a mocked SRVRecord instead of the network.
 * Each test records in an Expectations block what the mocks return, builds a HopImpl, resolves it,
 * and asserts the host, port and transport of the returned hop. A Verifications block then checks
 * how often each lookup was made. Together the tests pin down the order the resolver follows: a
 * literal IP skips all lookups, otherwise A/AAAA records are tried first, an SRV record only when
 * that gives nothing, and when both fail the hop keeps its host and transport.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.core.net.AddressResolver;
import gov.nist.javax.sip.stack.HopImpl;

import java.net.InetSocketAddress;
import java.text.ParseException;

import javax.sip.ListeningPoint;
import javax.sip.address.Hop;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.service.dns.DnssecRuntimeException;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.SRVRecord;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for AddressResolverImpl
 *
 */
public class TestAddressResolverImpl
{
    /**
     * Standard SIP ports for TLS and for plain UDP/TCP; the no-port tests expect the resolver to
     * fill in one of these when the hop's port is -1.
     */
    private static final int TLS_PORT = 5061;
    private static final int NON_TLS_PORT = 5060;
    /**
     * Literal dotted address; testIPProvided stubs strToIPv4 to return the matching bytes 1, 2, 3,
     * 4.
     */
    private static final String PRE_RESOLVED_IP = "1.2.3.4";

    private static final String AAAA_DOMAIN = "test.aaaa.domain";
    /**
     * Lookup of this name yields two addresses, which shows which entry of the returned array
     * wins.
     */
    private static final String AAAA_MULTI_DOMAIN = "test.aaaa.multi.domain";
    private static final String AAAA_IP_1 = "5.6.7.8";
    /**
     * AAAA_IP_2 is placed first in the multi-record array, so it, not AAAA_IP_1, is the host
     * expected in that test.
     */
    private static final String AAAA_IP_2 = "8.7.6.5";

    private static final String SRV_DOMAIN = "test.srv.domain";
    /**
     * Target that the mocked SRVRecord returns; it is expected as the resolved host in both SRV
     * tests.
     */
    private static final String SRV_IP = "2.4.6.8";

    /**
     * Name for which every lookup comes back empty or null, so resolution must leave the hop as
     * given.
     */
    private static final String NON_DNS_DOMAIN = "test.non.dns.domain";

    /**
     * Contains characters that are not legal in a host name; its lookups are made to throw rather
     * than return.
     */
    private static final String INVALID_DOMAIN = "#*&NONESENSEDOMAIN$£!";

    /**
     * Only a label; the DNSSEC failure itself is simulated by the mock throwing DnssecException.
     */
    private static final String DNSSEC_FAILURE_DOMAIN = "DNSSEC_FAILURE";

    /**
     * JUnit creates a new test-class instance for each test method, so every test gets its own
     * resolver and no state carries over between tests.
     */
    private AddressResolver mAddressResolver = new AddressResolverImpl();

    @Mocked
    SRVRecord srvRecord;

    @Mocked NetworkUtils mockedNetworkUtils;

    /**
     *  This should NOT go for an IP resolution at all.
     */
    @Test
    public void testIPProvided() throws DnssecException, ParseException
    {
        // Only the IP check and the conversion are stubbed; any DNS lookup the resolver made would
        // be caught by the times = 0 checks below.
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(PRE_RESOLVED_IP);
                result = true;

                NetworkUtils.strToIPv4(PRE_RESOLVED_IP);
                result = new byte[] {1, 2, 3, 4};
            }
        };

        // Transport is null here, yet the result is asserted as UDP, so the resolver supplies UDP
        // when no transport is given.
        HopImpl udpPreResolvedHop = new HopImpl(PRE_RESOLVED_IP, NON_TLS_PORT, null);
        Hop nextHop = mAddressResolver.resolveAddress(udpPreResolvedHop);

        Assert.assertEquals(PRE_RESOLVED_IP, nextHop.getHost());
        Assert.assertEquals(NON_TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.UDP, nextHop.getTransport());

        new Verifications()
        {
            {

                NetworkUtils.isValidIPAddress(PRE_RESOLVED_IP);
                times = 1;

                NetworkUtils.strToIPv4(PRE_RESOLVED_IP);
                times = 1;

                // times = 0 with the anyString and anyInt matchers fails the test if any A/AAAA or
                // SRV lookup happened at all, whatever its arguments.
                NetworkUtils.getAandAAAARecords(anyString, anyInt);
                times = 0;

                NetworkUtils.getSRVRecord(anyString, anyString, anyString);
                times = 0;
            }
        };
    }

    /**
     * We find a AAAA "Ipv6" record for the TLS domain.
     */
    @Test
    public void testAAAAADomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(AAAA_DOMAIN);
                result = false;

                // The hop's port is passed into the A/AAAA lookup, and the returned socket address
                // supplies the new host.
                NetworkUtils.getAandAAAARecords(AAAA_DOMAIN, TLS_PORT);
                result = new InetSocketAddress[] {new InetSocketAddress(
                    AAAA_IP_1, TLS_PORT)};
            }
        };
        HopImpl tlsAAAAHop = new HopImpl(AAAA_DOMAIN, TLS_PORT, "TLS");
        Hop nextHop = mAddressResolver.resolveAddress(tlsAAAAHop);

        Assert.assertEquals(AAAA_IP_1, nextHop.getHost());
        Assert.assertEquals(TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TLS, nextHop.getTransport());

        new Verifications()
        {
            {

                NetworkUtils.isValidIPAddress(AAAA_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(AAAA_DOMAIN, TLS_PORT);
                times = 1;

                // A non-empty A/AAAA answer must end resolution before any SRV query is made.
                NetworkUtils.getSRVRecord(anyString, anyString, anyString);
                times = 0;
            }
        };
    }

    /**
     * We find multiple AAAA "Ipv6" records for a non-tls domain and the first
     * record is returned
     */
    @Test
    public void testAAAAAMultiDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(AAAA_MULTI_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(
                    AAAA_MULTI_DOMAIN, NON_TLS_PORT);
                // Order matters: AAAA_IP_2 comes first, so the assertion below expects it;
                // swapping the elements would change the expected host.
                InetSocketAddress[] aaAAAAMultiRecords =
                    new InetSocketAddress[] {new InetSocketAddress(AAAA_IP_2,
                            NON_TLS_PORT),
                        new InetSocketAddress(AAAA_IP_1, NON_TLS_PORT)};
                result = aaAAAAMultiRecords;
            }
        };
        HopImpl tlsAAAAMultiHop =
            new HopImpl(AAAA_MULTI_DOMAIN, NON_TLS_PORT, "TCP");
        Hop nextHop = mAddressResolver.resolveAddress(tlsAAAAMultiHop);

        Assert.assertEquals(AAAA_IP_2, nextHop.getHost());
        Assert.assertEquals(NON_TLS_PORT, nextHop.getPort());
        // The transport given as the plain string TCP passes through and compares equal to
        // ListeningPoint.TCP.
        Assert.assertEquals(ListeningPoint.TCP, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(AAAA_MULTI_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(
                    AAAA_MULTI_DOMAIN, NON_TLS_PORT);
                times = 1;

                NetworkUtils.getSRVRecord(anyString, anyString, anyString);
                times = 0;
            }
        };
    }

    /**
     * We find NO AAAA but an "Ipv4" SRV
     */
    @Test
    public void testSRVTLSDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(SRV_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(SRV_DOMAIN, TLS_PORT);
                // An empty array, not null, stands for "no A/AAAA records"; it sends the resolver
                // on to the SRV lookup.
                InetSocketAddress[] noAaAAAARecords = new InetSocketAddress[0];
                result = noAaAAAARecords;

                // For a TLS hop the SRV query uses service sips over protocol TCP.
                NetworkUtils.getSRVRecord("sips", "TCP", SRV_DOMAIN);
                result = srvRecord;

                srvRecord.getTarget();
                result = SRV_IP;

                srvRecord.getPort();
                result = TLS_PORT;
            }
        };
        HopImpl tlsSRVHop = new HopImpl(SRV_DOMAIN, TLS_PORT, "TLS");
        Hop nextHop = mAddressResolver.resolveAddress(tlsSRVHop);

        Assert.assertEquals(SRV_IP, nextHop.getHost());
        Assert.assertEquals(TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TLS, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(SRV_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(SRV_DOMAIN, TLS_PORT);
                times = 1;

                // The SRV lookup and each record accessor are expected exactly once per
                // resolution.
                NetworkUtils.getSRVRecord("sips", "TCP", SRV_DOMAIN);
                times = 1;

                srvRecord.getTarget();
                times = 1;

                srvRecord.getPort();
                times = 1;
            }
        };
    }

    /**
     * We find NO AAAA but an "Ipv4" SRV
     */
    @Test
    public void testSRVNonTLSDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(SRV_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(SRV_DOMAIN, NON_TLS_PORT);
                InetSocketAddress[] noAaAAAARecords = new InetSocketAddress[0];
                result = noAaAAAARecords;

                // A UDP hop maps to service sip and protocol UDP, in contrast to sips/TCP for the
                // TLS hop above.
                NetworkUtils.getSRVRecord("sip", "UDP", SRV_DOMAIN);
                result = srvRecord;

                srvRecord.getTarget();
                result = SRV_IP;

                srvRecord.getPort();
                result = NON_TLS_PORT;
            }
        };
        HopImpl nonTLSSRVHop =
            new HopImpl(SRV_DOMAIN, NON_TLS_PORT, ListeningPoint.UDP);
        Hop nextHop = mAddressResolver.resolveAddress(nonTLSSRVHop);

        Assert.assertEquals(SRV_IP, nextHop.getHost());
        Assert.assertEquals(NON_TLS_PORT, nextHop.getPort());
        // The returned hop keeps the UDP transport of the input hop.
        Assert.assertEquals(ListeningPoint.UDP, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(SRV_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(SRV_DOMAIN, NON_TLS_PORT);
                times = 1;

                NetworkUtils.getSRVRecord("sip", "UDP", SRV_DOMAIN);
                times = 1;

                srvRecord.getTarget();
                times = 1;

                srvRecord.getPort();
                times = 1;
            }
        };
    }

    /**
     * IP NOT found, this is not a DNS domain.
     */
    @Test
    public void testNonDNSTCPDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(NON_DNS_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(NON_DNS_DOMAIN, NON_TLS_PORT);
                result = new InetSocketAddress[0];

                // A null SRV record means none was found; with A/AAAA also empty, the resolver
                // falls back to the hop as given.
                NetworkUtils.getSRVRecord("sip", "TCP", NON_DNS_DOMAIN);
                result = null;
            }
        };

        HopImpl nonDNSTCPHop =
            new HopImpl(NON_DNS_DOMAIN, NON_TLS_PORT, "TCP");
        Hop nextHop = mAddressResolver.resolveAddress(nonDNSTCPHop);

        // Nothing is changed
        Assert.assertEquals(NON_DNS_DOMAIN, nextHop.getHost());
        Assert.assertEquals(NON_TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TCP, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(NON_DNS_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(NON_DNS_DOMAIN, NON_TLS_PORT);
                times = 1;

                NetworkUtils.getSRVRecord("sip", "TCP", NON_DNS_DOMAIN);
                times = 1;
            }
        };
    }

    /**
     * IP NOT found, this is not a DNS domain, but the port is not specified
     * TLS chosen.
     */
    @Test
    public void testNoPortTLSNonDNSDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(NON_DNS_DOMAIN);
                result = false;

                // The unset port -1 reaches the A/AAAA lookup as is, so no default port is filled
                // in before this lookup.
                NetworkUtils.getAandAAAARecords(NON_DNS_DOMAIN, -1);
                result = new InetSocketAddress[0];

                // Even if tel is configured for TCP we still get SIPS.
                NetworkUtils.getSRVRecord("sips", "TCP", NON_DNS_DOMAIN);
                result = null;
            }
        };

        HopImpl nonDNSNoPortTLSHop = new HopImpl(NON_DNS_DOMAIN, -1, "TLS");
        Hop nextHop = mAddressResolver.resolveAddress(nonDNSNoPortTLSHop);

        // Port is set based on {sip, sips} an NOT the original {tel, sip} or
        // {tel, sips}
        Assert.assertEquals(NON_DNS_DOMAIN, nextHop.getHost());
        // With port -1 and TLS transport the result port becomes 5061; the TCP variant below gets
        // 5060 instead.
        Assert.assertEquals(TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TLS, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(NON_DNS_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(NON_DNS_DOMAIN, -1);
                times = 1;

                // Even if tel is configured for TCP we still get SIPS.
                NetworkUtils.getSRVRecord("sips", "TCP", NON_DNS_DOMAIN);
                times = 1;
            }
        };
    }

    /**
     * IP NOT found, this is not a DNS domain, but the port is not specified
     * TCP chosen.
     */
    @Test
    public void testNoPortTCPNonDNSDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(NON_DNS_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(NON_DNS_DOMAIN, -1);
                result = new InetSocketAddress[0];

                // A non-TLS TCP hop maps to service sip and protocol TCP.
                NetworkUtils.getSRVRecord("sip", "TCP", NON_DNS_DOMAIN);
                result = null;
            }
        };

        HopImpl nonDNSNoPortTCPHop = new HopImpl(NON_DNS_DOMAIN, -1, "TCP");
        Hop nextHop = mAddressResolver.resolveAddress(nonDNSNoPortTCPHop);

        // Port is set based on {sip, sips} an NOT the original {tel, sip} or
        // {tel, sips}
        Assert.assertEquals(NON_DNS_DOMAIN, nextHop.getHost());
        // Here -1 becomes 5060 because the transport is TCP rather than TLS.
        Assert.assertEquals(NON_TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TCP, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(NON_DNS_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(NON_DNS_DOMAIN, -1);
                times = 1;

                NetworkUtils.getSRVRecord("sip", "TCP", NON_DNS_DOMAIN);
                times = 1;
            }
        };
    }

    /**
     * IP NOT found, this is not a DNS domain.
     */
    @Test
    public void testInvalidDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(INVALID_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(INVALID_DOMAIN, NON_TLS_PORT);
                // Assigning a Throwable to result makes JMockit throw it from the mocked call, so
                // both lookups in this test fail with exceptions.
                result = new ParseException(INVALID_DOMAIN, 1);

                NetworkUtils.getSRVRecord("sip", "TCP", INVALID_DOMAIN);
                result = new Exception(INVALID_DOMAIN);
            }
        };

        HopImpl invalidDomainHop =
            new HopImpl(INVALID_DOMAIN, NON_TLS_PORT, "TCP");
        // resolveAddress has to absorb both failures, because an exception escaping here would end
        // the test before the assertions run.
        Hop nextHop = mAddressResolver.resolveAddress(invalidDomainHop);

        // Nothing is changed
        Assert.assertEquals(INVALID_DOMAIN, nextHop.getHost());
        Assert.assertEquals(NON_TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TCP, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(INVALID_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(INVALID_DOMAIN, NON_TLS_PORT);
                times = 1;

                // SRV is still attempted after the A/AAAA lookup threw, so a failure in the first
                // step does not skip the second.
                NetworkUtils.getSRVRecord("sip", "TCP", INVALID_DOMAIN);
                times = 1;
            }
        };
    }

    /**
     * DNSSEC Issue
     */
    @Test
    public void testDnssecFailureDomain() throws DnssecException, ParseException
    {
        new Expectations()
        {
            {
                NetworkUtils.isValidIPAddress(DNSSEC_FAILURE_DOMAIN);
                result = false;

                NetworkUtils.getAandAAAARecords(DNSSEC_FAILURE_DOMAIN, TLS_PORT);
                // The DnssecException wraps a DnssecRuntimeException; the resolver is expected to
                // carry on to the sips/TCP SRV query after it.
                result = new DnssecException(
                        new DnssecRuntimeException(DNSSEC_FAILURE_DOMAIN));

                NetworkUtils.getSRVRecord("sips", "TCP", DNSSEC_FAILURE_DOMAIN);
                result = null;
            }
        };

        // A TLS hop with an explicit port 5061, which leads to the sips/TCP SRV query recorded
        // above.
        HopImpl nonDNSNoPortTLSHop = new HopImpl(DNSSEC_FAILURE_DOMAIN, TLS_PORT, "TLS");
        Hop nextHop = mAddressResolver.resolveAddress(nonDNSNoPortTLSHop);

        // Nothing is changed in the host
        Assert.assertEquals(DNSSEC_FAILURE_DOMAIN, nextHop.getHost());
        // After the DNSSEC failure and a null SRV record, the port and transport also stay as they
        // were given.
        Assert.assertEquals(TLS_PORT, nextHop.getPort());
        Assert.assertEquals(ListeningPoint.TLS, nextHop.getTransport());

        new Verifications()
        {
            {
                NetworkUtils.isValidIPAddress(DNSSEC_FAILURE_DOMAIN);
                times = 1;

                NetworkUtils.getAandAAAARecords(DNSSEC_FAILURE_DOMAIN, TLS_PORT);
                times = 1;

                // Even if tel is configured for TCP we still get SIPS.
                NetworkUtils.getSRVRecord("sips", "TCP", DNSSEC_FAILURE_DOMAIN);
                times = 1;
            }
        };
    }
}
