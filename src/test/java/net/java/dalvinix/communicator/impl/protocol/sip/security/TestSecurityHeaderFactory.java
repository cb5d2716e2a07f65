/*
 * Runs SecurityHeaderFactory against real SIPRequest objects and checks the encoded request text
 * for the headers each method adds. addMediaSecurityHeaders must add Security-Client, Require and
 * Proxy-Require for mediasec, and addSignallingSecurityHeaders must not add them. Security-Verify
 * headers come from a SecurityServerCache whose getHeaders is redirected to the test's own list,
 * so a test fills that list before the call. doesSupportedSecurityHeaderExist is checked for both
 * mechanisms against header lists that hold, lack or mix the matching Security-Server header.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.security;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.nist.javax.sip.header.ims.SecurityMechanism;
import gov.nist.javax.sip.header.ims.SecurityServer;
import gov.nist.javax.sip.header.ims.SecurityServerHeader;
import gov.nist.javax.sip.header.ims.SecurityVerify;
import gov.nist.javax.sip.header.ims.SecurityVerifyHeader;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import org.junit.Before;
import org.junit.Test;

public class TestSecurityHeaderFactory {
  private SIPRequest sipRequest;

  private SecurityHeaderFactory securityHeaderFactory;

  /**
   * Shared with the MockUp in setUp: whatever a test adds here is what the cache hands back to the
   * factory.
   */
  private ArrayList<SecurityVerifyHeader> securityVerifyHeaders;

  @Mocked
  SecurityServerCache securityServerCache;

  private static final String SECURITY_CLIENT_SRTP =
          "Security-Client: sdes-srtp; mediasec";

  private static final String SECURITY_VERIFY_SRTP =
          "Security-Verify: sdes-srtp; mediasec";

  private static final String SECURITY_VERIFY_IPSEC = "Security-Verify: ipsec-3gpp;";

  private static final String REQUIRE_SRTP = "Require: mediasec";

  private static final String PROXY_REQUIRE_SRTP = "Proxy-Require: mediasec";

  @Before
  public void setUp() {
    // A fresh request for each test, so headers added in one test never show up in another test's
    // encoded text.
    sipRequest = new SIPRequest();

    securityHeaderFactory = new SecurityHeaderFactory();

    securityVerifyHeaders = new ArrayList<>();

    // Redirects getHeaders on every SecurityServerCache instance, including the @Mocked one passed
    // to addSecurityVerifyHeader, to the list field.
    new MockUp<SecurityServerCache>() {
      @Mock ArrayList<SecurityVerifyHeader> getHeaders() {
        return securityVerifyHeaders;
      }
    };
  }

  @Test
  public void testAddMediaSecurityHeaders() {
    securityHeaderFactory.addMediaSecurityHeaders(sipRequest);

    String message = sipRequest.encode();

    assertThat(message, containsString(SECURITY_CLIENT_SRTP));

    assertThat(message, containsString(REQUIRE_SRTP));

    assertThat(message, containsString(PROXY_REQUIRE_SRTP));
  }

  /**
   * Checks only that the media-security headers are absent; it asserts nothing about which
   * signalling headers are added.
   */
  @Test
  public void testIgnoreSignallingSecurityHeaders() {
    securityHeaderFactory.addSignallingSecurityHeaders(sipRequest);

    String message = sipRequest.encode();

    assertThat(message, not(containsString(SECURITY_CLIENT_SRTP)));

    assertThat(message, not(containsString(REQUIRE_SRTP)));

    assertThat(message, not(containsString(PROXY_REQUIRE_SRTP)));
  }

  @Test
  public void testAddSecurityVerifyHeaders() throws ParseException {
    SecurityVerify srtpHeader = new SecurityVerify();
    srtpHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
    securityVerifyHeaders.add(srtpHeader);

    SecurityVerify ipsecHeader = new SecurityVerify();
    ipsecHeader.setSecurityMechanism(SecurityMechanism.IPSEC.toString());
    securityVerifyHeaders.add(ipsecHeader);

    // With an SRTP entry and an IPSEC entry in the list, both must appear in the encoded request
    // as Security-Verify headers.
    securityHeaderFactory.addSecurityVerifyHeader(sipRequest, securityServerCache);

    String message = sipRequest.encode();

    assertThat(message, containsString(SECURITY_VERIFY_SRTP));

    assertThat(message, containsString(SECURITY_VERIFY_IPSEC));
  }

  @Test
  public void testSupportedSecurityMechanismExists() throws ParseException {
    SecurityServerHeader srtpHeader = new SecurityServer();
    srtpHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());

    SecurityServerHeader ipsecHeader = new SecurityServer();
    ipsecHeader.setSecurityMechanism(SecurityMechanism.IPSEC.toString());

    assertTrue(checkHeaders(SecurityMechanism.SRTP, srtpHeader, ipsecHeader));

    assertTrue(checkHeaders(SecurityMechanism.SRTP, srtpHeader));

    // A list that holds only the other mechanism's header counts as unsupported, and the call with
    // no headers (an empty list) also yields false.
    assertFalse(checkHeaders(SecurityMechanism.SRTP, ipsecHeader));

    assertFalse(checkHeaders(SecurityMechanism.SRTP));


    assertTrue(checkHeaders(SecurityMechanism.IPSEC, srtpHeader, ipsecHeader));

    assertTrue(checkHeaders(SecurityMechanism.IPSEC, ipsecHeader));

    assertFalse(checkHeaders(SecurityMechanism.IPSEC, srtpHeader));

    assertFalse(checkHeaders(SecurityMechanism.IPSEC));
  }

  /**
   * Varargs let each assertion pass zero, one or two headers, and Arrays.asList wraps them in the
   * list type that the factory method takes.
   */
  private boolean checkHeaders(SecurityMechanism mechanism, SecurityServerHeader... headers) {
    return securityHeaderFactory.doesSupportedSecurityHeaderExist(Arrays.asList(headers), mechanism);
  }
}
