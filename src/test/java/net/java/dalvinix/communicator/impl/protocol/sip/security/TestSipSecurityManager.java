/*
 * Drives SipSecurityManager.handleChallenge with a 401 Unauthorized response, then checks what it
 * leaves in its SecurityServerCache or that it throws OperationFailedException. The mocked client
 * transaction returns a REGISTER request that carries a CSeq header. A MockUp makes
 * ProtocolProviderServiceSipImpl.is3GPPMediaSecurityEnabled return the use3GPP field, so each test
 * sets that field and builds the response before the call. With the switch on, an SRTP
 * Security-Server header must be cached as one matching Security-Verify header, and a missing or
 * unsupported header fails. With the switch off, a response that carries the header fails, and one
 * without it leaves the cache empty.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.nist.javax.sip.header.CSeq;
import gov.nist.javax.sip.header.ims.SecurityMechanism;
import gov.nist.javax.sip.header.ims.SecurityServer;
import gov.nist.javax.sip.header.ims.SecurityServerHeader;
import gov.nist.javax.sip.header.ims.SecurityVerify;
import gov.nist.javax.sip.header.ims.SecurityVerifyHeader;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.message.Response;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link SipSecurityManager} class
 */
public class TestSipSecurityManager {
  private SipSecurityManager securityManager;

  private SecurityHeaderFactory securityHeaderFactory;

  private SIPResponse response;

  private SecurityServer serverHeader;

  private static final String SECURITY_VERIFY = "Security-Verify: sdes-srtp; mediasec\r\n";

  /**
   * Read by the mocked is3GPPMediaSecurityEnabled each time the manager asks, so it must be set
   * before handleChallenge runs.
   */
  private boolean use3GPP;

  @Mocked
  ClientTransaction transaction;

  @Mocked
  SipProvider provider;

  @Mocked
  AccountID accountID;

  @Mocked
  ProtocolProviderServiceSipImpl protocolProviderService;

  @Before
  public void setUp() {
    securityManager = new SipSecurityManager(accountID, protocolProviderService);

    securityHeaderFactory = new SecurityHeaderFactory();

    // A real factory is set on the manager, so header checks run through its actual code unless a
    // test mocks them.
    securityManager.setSecurityHeaderFactory(securityHeaderFactory);

    SIPRequest request = new SIPRequest();
    request.setMethod("REGISTER");
    request.addHeader(new CSeq());

    // Each getRequest call on the mocked transaction returns this REGISTER request.
    new Expectations() {{
      transaction.getRequest();
      result = request;
    }};

    new MockUp<ProtocolProviderServiceSipImpl>() {
      @Mock public boolean is3GPPMediaSecurityEnabled() {
        return use3GPP;
      }
    };
  }

  @Test
  public void testStoreSecurityServer3GPPEnabled() throws InvalidArgumentException, OperationFailedException,
          ParseException, SipException {
    use3GPP = true;
    setUpServerResponse(true);

    securityManager.handleChallenge(response, transaction, provider);

    SecurityServerCache serverCache = securityManager.getSecurityServerCache();
    ArrayList<SecurityVerifyHeader> verifyHeaders = serverCache.getHeaders();

    assertEquals(1, verifyHeaders.size());
    assertEquals(SECURITY_VERIFY, ((SecurityVerify) verifyHeaders.get(0)).encode());
  }

  /**
   * The response carries a Security-Server header while 3GPP media security is off, and the test
   * expects handleChallenge to throw.
   */
  @Test(expected = OperationFailedException.class)
  public void testStoreSecurityServer3GPPDisabled() throws InvalidArgumentException, OperationFailedException,
          ParseException, SipException {
    use3GPP = false;
    setUpServerResponse(true);

    securityManager.handleChallenge(response, transaction, provider);
  }

  /**
   * The switch is on but the response has no Security-Server header, which must end in an
   * exception.
   */
  @Test(expected = OperationFailedException.class)
  public void testStoreSecurityServerNotReceived() throws InvalidArgumentException, OperationFailedException,
          ParseException, SipException {
    use3GPP = true;
    setUpServerResponse(false);

    securityManager.handleChallenge(response, transaction, provider);
  }

  @Test(expected = OperationFailedException.class)
  public void testStoreSecurityServerUnsupported() throws InvalidArgumentException, OperationFailedException,
          ParseException, SipException {
    // Forces the factory's check to report no supported mechanism even though an SRTP header is
    // present, so the expected failure comes from that check alone.
    new MockUp<SecurityHeaderFactory>() {
      @Mock boolean doesSupportedSecurityHeaderExist(List<SecurityServerHeader> headers, SecurityMechanism mechanism) {
        return false;
      }
    };

    use3GPP = true;
    setUpServerResponse(true);

    securityManager.handleChallenge(response, transaction, provider);
  }

  /**
   * With neither the switch nor the header, handleChallenge returns normally and the cache stays
   * empty.
   */
  @Test
  public void test3GPPDisabled() throws InvalidArgumentException, OperationFailedException, ParseException, SipException {
    use3GPP = false;
    setUpServerResponse(false);

    securityManager.handleChallenge(response, transaction, provider);

    SecurityServerCache serverCache = securityManager.getSecurityServerCache();
    ArrayList<SecurityVerifyHeader> verifyHeaders = serverCache.getHeaders();

    assertTrue(verifyHeaders.isEmpty());
  }

  /**
   * Builds a fresh 401 response in the field and adds one SRTP Security-Server header only when
   * addSecurityServer is true.
   */
  private void setUpServerResponse(boolean addSecurityServer) throws ParseException {
    response = new SIPResponse();
    response.setStatusCode(Response.UNAUTHORIZED);

    if (addSecurityServer) {
      serverHeader = new SecurityServer();
      serverHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());

      response.addHeader(serverHeader);
    }
  }
}
