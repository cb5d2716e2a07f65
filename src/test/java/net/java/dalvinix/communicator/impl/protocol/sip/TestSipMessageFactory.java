package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.header.ims.SecurityMechanism;
import gov.nist.javax.sip.header.ims.SecurityVerify;
import gov.nist.javax.sip.header.ims.SecurityVerifyHeader;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.InvalidArgumentException;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.sip.security.SecurityHeaderFactory;
import net.java.dalvinix.communicator.impl.protocol.sip.security.SecurityServerCache;
import net.java.dalvinix.communicator.impl.protocol.sip.security.SipSecurityManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for SipMessageFactory
 */
public class TestSipMessageFactory {
    /**
     * Logger for Debug
     */
    private static final Logger logger = Logger.getLogger(TestSipMessageFactory.class.getName());
    /**
     * mock ProtocolProviderServiceSipImpl
     */
    @Mocked
    ProtocolProviderServiceSipImpl protocolProviderService;
    /**
     * mock ConfigurationService
     */
    @Mocked
    ConfigurationService configurationService;
    /**
     * mock ResourceManagementService
     */
    @Mocked
    ResourceManagementService resourceService;
    /**
     * mock SipRegistrarConnection
     */
    @Mocked
    SipRegistrarConnection registrarConnection;
    /**
     * mock SipSecurityManager
     */
    @Mocked
    SipSecurityManager securityManager;
    /**
     * mock SecurityServerCache
     */
    @Mocked
    SecurityServerCache securityServerCache;
    /**
     * created SipMessageFactory
     */
    private SipMessageFactory sipMessageFactory;
    /**
     * created HeaderFactory
     */
    private HeaderFactory headerFactory;
    /**
     * created MessageFactory
     */
    private MessageFactory messageFactory;
    /**
     * created securityHeaderFactory
     */
    private SecurityHeaderFactory securityHeaderFactory;

    /**
     * Sets up test fixture, Expectations, and stubs
     *
     * @throws ParseException if a header cannot be created
     * @throws OperationFailedException if the creation failed.
     * @throws InvalidArgumentException if a header value is invalid
     */
    @Before
    public void setUp() throws ParseException, OperationFailedException, InvalidArgumentException {
        // Real header and message factories are used so the request text is real serialized
        // output, which the string assertions compare exactly.
        headerFactory = new HeaderFactoryImpl();
        messageFactory = new MessageFactoryImpl();
        securityHeaderFactory = new SecurityHeaderFactory();
        //real object
        sipMessageFactory = new SipMessageFactory(protocolProviderService, messageFactory);
        // setup Expectations
        new Expectations()
        {{
            // Every expectation uses minTimes = 0 because not all tests reach every getter.
            // Without it, the disabled-path tests would fail for never calling
            // getSecurityServerCache or getSecurityHeaderFactory, and their "times = 0"
            // verifications could not pass.
            protocolProviderService.getHeaderFactory();
            result = headerFactory;
            minTimes = 0;
            protocolProviderService.getRegistrarConnection();
            result = registrarConnection;
            minTimes = 0;
            registrarConnection.getRegistrarURI();
            result = new SipUri();
            minTimes = 0;
            protocolProviderService.getMaxForwardsHeader();
            // Max-Forwards is not checked by any assertion; any valid value works here.
            result = headerFactory.createMaxForwardsHeader(70);
            minTimes = 0;
            protocolProviderService.getContactHeader((SipUri) any);
            result = headerFactory.createContactHeader();
            minTimes = 0;
            protocolProviderService.getSipSecurityManager();
            result = securityManager;
            minTimes = 0;
            // A null cached authorization header makes the REGISTER be built as if no credentials
            // were cached.
            securityManager.getCachedAuthorizationHeader(anyString);
            result = null;
            minTimes = 0;
            protocolProviderService.getSipCommUserAgentHeader();
            // The User-Agent content is not checked by any assertion.
            result = headerFactory.createUserAgentHeader(List.of(""));
            minTimes = 0;
            securityManager.getSecurityServerCache();
            result=securityServerCache;
            minTimes=0;
            protocolProviderService.getSecurityHeaderFactory();
            result = securityHeaderFactory;
            minTimes = 0;
        }};
        // setup stubs
        new MockUp<ProtocolProviderServiceSipImpl>() {
            // stub is3GPPMediaSecurityEnabled
            @Mock
            public boolean is3GPPMediaSecurityEnabled() {
                // The test field is read at call time, not when the mock-up is created, so each
                // test must set use3GPP before building the request. If a test never sets it, it
                // stays false.
                return use3GPP;
            }
        };
        // This mock-up replaces getHeaders on every SecurityServerCache instance, including the
        // @Mocked one returned by getSecurityServerCache.
        new MockUp<SecurityServerCache>() {
            // stub getHeaders
            @Mock
            ArrayList<SecurityVerifyHeader> getHeaders() {
                // Returns whatever list the test assigned last. In tests that never assign it,
                // this is null, and the "times = 0" verifications show the disabled path never
                // reaches it.
                return cachedHeaders;
            }
        };
    }

    /**
     * Test if 3GPP headers are not added to REGISTER if it is not enabled
     *
     * @throws ParseException never
     * @throws OperationFailedException never
     * @throws InvalidArgumentException never
     */
    @Test
    public void testRegister3GPPDisabled()  throws ParseException, OperationFailedException, InvalidArgumentException {
        // This must be set before createRegisterRequest, because the is3GPPMediaSecurityEnabled
        // stub reads it during that call.
        use3GPP = false; //disable 3GPP
        // create sip request using Message Factory
        Request request = sipMessageFactory.createRegisterRequest(
                new AddressImpl(), 600, new CallID("1"), 1L);
        // convert it to string
        String reqString = request.toString();
        // show it
        logger.info("3GPP headers disabled, no Security-Verify cache, REGISTER is...\r\n" + reqString);
        // headers should not be present
        checkContainsNo3GPPHeaders(reqString);
        // cachedHeaders and securityHeaderFactory are not used in this case
        new Verifications(){{
            // These two calls are the only way into the cache and the security header factory, so
            // zero calls proves the disabled path never builds 3GPP headers.
            securityManager.getSecurityServerCache(); times=0;
            protocolProviderService.getSecurityHeaderFactory(); times=0;
        }};
    }

    /**
     * Test if the 3GPP headers are added to initial REGISTER if it is enabled,
     * and there is no information cached
     *
     * @throws ParseException never happens
     * @throws OperationFailedException never happens
     * @throws InvalidArgumentException never happens
     */
    @Test
    public void testRegister3GPPEnabledNoCache() throws ParseException, OperationFailedException, InvalidArgumentException {
        // With an empty cache (set just below), REGISTER still gets Security-Client and the
        // require headers, but no Security-Verify.
        use3GPP = true;
        // no cached headers
        cachedHeaders = new ArrayList<>();
        // get the request
        Request request = sipMessageFactory.createRegisterRequest(new AddressImpl(), 600, new CallID("1"), 1L);
        // convert it to string
        String reqString = request.toString();
        // show it
        logger.info("3GPP headers enabled, no Security-Verify in cache, REGISTER is...\r\n" + reqString);
        // REGISTER should contain following headers exactly once
        containsHeader(reqString, SECURITY_CLIENT, 1);
        // With 3GPP enabled, REGISTER carries the mediasec option tag in both Proxy-Require and
        // Require.
        containsHeader(reqString, PROXY_REQUIRE, 1);
        containsHeader(reqString, REQUIRE, 1);
        // REGISTER should not contain following headers
        containsHeader(reqString, SECURITY_VERIFY, 0);
        // No request built here ever carries Security-Server.
        containsHeader(reqString, SECURITY_SERVER, 0);
    }

    /**
     * Test if the 3GPP headers are added to initial REGISTER if it is enabled,
     * and there is information cached
     *
     * @throws ParseException never happens
     * @throws OperationFailedException never happens
     * @throws InvalidArgumentException never happens
     */
    @Test
    public void testRegister3GPPEnabledWithCache() throws ParseException, OperationFailedException, InvalidArgumentException {
        use3GPP = true;
        // create new cached headers, and add a Security Verify header in it
        cachedHeaders = new ArrayList<>();
        // One SRTP Security-Verify entry is cached. The test expects it to be written as the
        // SECURITY_VERIFY line.
        SecurityVerifyHeader verifyHeader = new SecurityVerify();
        verifyHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
        cachedHeaders.add(verifyHeader);
        // get the request
        Request request = sipMessageFactory.createRegisterRequest(new AddressImpl(), 600, new CallID("1"), 1L);
        // convert it to string
        String reqString = request.toString();
        // show it
        logger.info("3GPP headers enabled, one Security-Verify in cache, REGISTER is...\r\n" + reqString);
        // REGISTER should contain following headers exactly once
        containsHeader(reqString, SECURITY_CLIENT, 1);
        containsHeader(reqString, PROXY_REQUIRE, 1);
        containsHeader(reqString, REQUIRE, 1);
        // The single cached entry must appear exactly once, not once per lookup.
        containsHeader(reqString, SECURITY_VERIFY, 1);
        // REGISTER should not contain following headers
        containsHeader(reqString, SECURITY_SERVER, 0);
    }

    /**
     * Test if the 3GPP headers are added to INVITE if it is enabled,
     * and there is information cached
     *
     * @throws ParseException never happens
     */
    @Test
    public void testInvite3GPPEnabled() throws ParseException {
        use3GPP = true;
        // create new cached headers, and add a Security Verify header to it
        cachedHeaders = new ArrayList<>();
        SecurityVerifyHeader verifyHeader = new SecurityVerify();
        verifyHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
        cachedHeaders.add(verifyHeader);
        // create the request
        SIPRequest request = new SIPRequest();
        // The request gets only a method and a Call-ID, so any 3GPP header in the output must come
        // from attachScSpecifics.
        request.setMethod("INVITE");
        // avoid null pointer
        request.setCallId(callID);
        // convert the request to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers enabled, one Security-Verify in cache, INVITE is...\r\n" + reqString);
        // INVITE should contain following headers exactly once
        containsHeader(reqString, SECURITY_VERIFY, 1);
        // INVITE should not contain following headers
        containsHeader(reqString, SECURITY_CLIENT, 0);
        // INVITE gets only Security-Verify. Security-Client and the require headers are limited to
        // REGISTER.
        containsHeader(reqString, SECURITY_SERVER, 0);
        containsHeader(reqString, PROXY_REQUIRE, 0);
        containsHeader(reqString, REQUIRE, 0);
    }

    /**
     * Test if the 3GPP headers are not added to INVITE if it is disabled
     */
    @Test
    public void testInvite3GPPDisabled() {
        // With 3GPP disabled, the cache is left unassigned; the verifications below confirm it is
        // never read.
        use3GPP = false;
        // create the request
        SIPRequest request = new SIPRequest();
        request.setMethod("INVITE");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers disabled, no Security-Verify in cache, INVITE is...\r\n" + reqString);
        // INVITE should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
        // cachedHeaders and securityHeaderFactory are not used in this case
        new Verifications(){{
            securityManager.getSecurityServerCache(); times=0;
            protocolProviderService.getSecurityHeaderFactory(); times=0;
        }};
    }

    /**
     * Test if the 3GPP headers are added to SUBSCRIBE if it is enabled,
     * and there is information cached
     *
     * @throws ParseException never happens
     */
    @Test
    public void testSubscribe3GPPEnabled() throws ParseException {
        use3GPP = true;
        // create new cached headers, and add a Security Verify header to it
        cachedHeaders = new ArrayList<>();
        SecurityVerifyHeader verifyHeader = new SecurityVerify();
        verifyHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
        cachedHeaders.add(verifyHeader);
        // create the request
        SIPRequest request = new SIPRequest();
        request.setMethod("SUBSCRIBE");
        // avoid null pointer
        request.setCallId(callID);
        // convert the request to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers enabled, one Security-Verify in cache, SUBSCRIBE is...\r\n" + reqString);
        // SUBSCRIBE should contain following headers exactly once
        containsHeader(reqString, SECURITY_VERIFY, 1);
        // SUBSCRIBE should not contain following headers
        containsHeader(reqString, SECURITY_CLIENT, 0);
        // Like INVITE, SUBSCRIBE gets only Security-Verify.
        containsHeader(reqString, SECURITY_SERVER, 0);
        containsHeader(reqString, PROXY_REQUIRE, 0);
        containsHeader(reqString, REQUIRE, 0);
    }

    /**
     * Test if the 3GPP headers are not added to SUBSCRIBE if it is disabled
     */
    @Test
    public void testSubscribe3GPPDisabled() {
        use3GPP = false;
        // create the request
        SIPRequest request = new SIPRequest();
        // With 3GPP disabled, no cache list is assigned; the verifications below confirm it is
        // never read.
        request.setMethod("SUBSCRIBE");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers disabled, no Security-Verify in cache, SUBSCRIBE is...\r\n" + reqString);
        // SUBSCRIBE should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
        // cachedHeaders and securityHeaderFactory are not used in this case
        new Verifications(){{
            securityManager.getSecurityServerCache(); times=0;
            protocolProviderService.getSecurityHeaderFactory(); times=0;
        }};
    }

    /**
     * Test if the 3GPP headers are not added to CANCEL
     *
     * @throws ParseException never happens
     */
    @Test
    public void testCancel3GPPEnabled() throws ParseException {
        // The cache is filled even though CANCEL expects no 3GPP headers. This shows CANCEL is
        // left out because of its method, not because the cache is empty.
        use3GPP = true;
        // create new cached headers, and add a Security Verify header to it
        cachedHeaders = new ArrayList<>();
        SecurityVerifyHeader verifyHeader = new SecurityVerify();
        verifyHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
        cachedHeaders.add(verifyHeader);
        // get the request
        SIPRequest request = new SIPRequest();
        request.setMethod("CANCEL");
        // avoid null pointer
        request.setCallId(callID);
        // convert the request to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers enabled, one Security-Verify in cache, CANCEL is...\r\n" + reqString);
        // CANCEL should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
    }

    /**
     * Test if the 3GPP headers are not added to CANCEL if it is disabled
     */
    @Test
    public void testCancel3GPPDisabled() {
        use3GPP = false;
        // get the request
        SIPRequest request = new SIPRequest();
        request.setMethod("CANCEL");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers disabled, no Security-Verify in cache, CANCEL is...\r\n" + reqString);
        // CANCEL should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
        // cachedHeaders and securityHeaderFactory are not used in this case
        new Verifications(){{
            securityManager.getSecurityServerCache(); times=0;
            protocolProviderService.getSecurityHeaderFactory(); times=0;
        }};
    }

    /**
     * Test if the 3GPP headers are not added to ACK
     *
     * @throws ParseException never happens
     */
    @Test
    public void testAck3GPPEnabled() throws ParseException {
        // The cache is filled so that leaving out the headers is tied to the ACK method, not to an
        // empty cache.
        use3GPP = true;
        // create new cached headers, and add a Security Verify header to it
        cachedHeaders = new ArrayList<>();
        SecurityVerifyHeader verifyHeader = new SecurityVerify();
        verifyHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
        cachedHeaders.add(verifyHeader);
        // get the request
        SIPRequest request = new SIPRequest();
        request.setMethod("ACK");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers enabled, one Security-Verify in cache, ACK is...\r\n" + reqString);
        // ACK should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
    }

    /**
     * Test if the 3GPP headers are not added to ACK
     */
    @Test
    public void testAck3GPPDisabled() {
        // ACK with 3GPP disabled must also make no call into the security cache.
        use3GPP = false;
        // get the request
        SIPRequest request = new SIPRequest();
        request.setMethod("ACK");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers disabled, no Security-Verify in cache, ACK is...\r\n" + reqString);
        // ACK should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
        // cachedHeaders and securityHeaderFactory are not used in this case
        new Verifications(){{
            securityManager.getSecurityServerCache(); times=0;
            protocolProviderService.getSecurityHeaderFactory(); times=0;
        }};
    }
    /**
     * Test if the 3GPP headers are not added to PRACK
     *
     * @throws ParseException never happens
     */
    @Test
    public void testPrack3GPPEnabled() throws ParseException {
        // The cache is filled so that leaving out the headers is tied to the PRACK method, not to
        // an empty cache.
        use3GPP = true;
        // create new cached headers, and add a Security Verify header to it
        cachedHeaders = new ArrayList<>();
        SecurityVerifyHeader verifyHeader = new SecurityVerify();
        verifyHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
        cachedHeaders.add(verifyHeader);
        // get the request
        SIPRequest request = new SIPRequest();
        request.setMethod("PRACK");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers enabled, one Security-Verify in cache, PRACK is...\r\n" + reqString);
        // PRACK should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
    }

    /**
     * Test if the 3GPP headers are not added to PRACK
     */
    @Test
    public void testPrack3GPPDisabled() {
        // PRACK with 3GPP disabled must also make no call into the security cache.
        use3GPP = false;
        // get the request
        SIPRequest request = new SIPRequest();
        request.setMethod("PRACK");
        // avoid null pointer
        request.setCallId(callID);
        // convert it to string
        String reqString = sipMessageFactory.attachScSpecifics(request).toString();
        // show it
        logger.info("3GPP headers disabled, no Security-Verify in cache, PRACK is...\r\n" + reqString);
        // PRACK should not contain any 3GPP headers
        checkContainsNo3GPPHeaders(reqString);
        // cachedHeaders and securityHeaderFactory are not used in this case
        new Verifications(){{
            securityManager.getSecurityServerCache(); times=0;
            protocolProviderService.getSecurityHeaderFactory(); times=0;
        }};
    }

    /** Check containing times of a header
     *
     * @param message string to check containing
     * @param header string to contain
     * @param times  expected containing times
     */
    private void containsHeader(String message, String header, int times) {
        // Each header is wrapped in CRLF on both sides so it only matches as a whole line with an
        // exact value. For example, "\r\nRequire: mediasec\r\n" is not counted inside
        // "Proxy-Require: mediasec", because there the text is preceded by "Proxy-" rather than a
        // line break.
        header = "\r\n" + header + "\r\n";
        // CR and LF are escaped so the whole message prints on one line when the assertion fails.
        // countMatches counts non-overlapping occurrences, so a header repeated on two lines
        // counts as 2.
        Assert.assertEquals(message.replace("\r", "\\r").replace("\n", "\\n") + " should contain "
                        + header.replace("\r", "\\r").replace("\n", "\\n") + " " + times + " times",
                times, StringUtils.countMatches(message, header));
    }

    /**
     * Check if a string does not contain 3GPP headers
     *
     * @param message string to check
     */
    private void checkContainsNo3GPPHeaders(String message) {
        // 3GPP related headers
        containsHeader(message, SECURITY_VERIFY, 0);
        // Security-Client and Security-Server must both be absent.
        containsHeader(message, SECURITY_CLIENT, 0);
        containsHeader(message, SECURITY_SERVER, 0);
        // Proxy-Require and Require are checked as exact lines, so other option tags on these
        // headers are not counted.
        containsHeader(message, PROXY_REQUIRE, 0);
        containsHeader(message, REQUIRE, 0);
    }

    /**
     * Security-Client Header (mediasec)
     */
    private static final String SECURITY_CLIENT = "Security-Client: sdes-srtp; mediasec";
    /**
     * Security-Verify Header (mediasec)
     */
    private static final String SECURITY_VERIFY = "Security-Verify: sdes-srtp; mediasec";
    /**
     * Security-Server Header (mediasec)
     */
    private static final String SECURITY_SERVER = "Security-Server: sdes-srtp; mediasec";
    /**
     * Required Header (mediasec)
     */
    private static final String REQUIRE = "Require: mediasec";
    /**
     * Proxy-Require Header (mediasec)
     */
    private static final String PROXY_REQUIRE = "Proxy-Require: mediasec";
    /**
     * Line break
     */
    private static final String LINE_BREAK = "\r\n";

    // behavioral fields
    /**
     * whether 3GPP is enabled
     */
    private boolean use3GPP;
    /**
     * CallID that does not cause null pointer
     */
    private static final CallID callID = new CallID("1");
    /**
     * Cached SecurityVerifyHeaders
     */
    private ArrayList<SecurityVerifyHeader> cachedHeaders;
}
