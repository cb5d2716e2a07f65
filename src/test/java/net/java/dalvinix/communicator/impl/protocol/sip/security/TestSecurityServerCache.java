/*
 * Checks that SecurityServerCache turns stored Security-Server headers into Security-Verify
 * headers with the same mechanism and returns them from getHeaders. Each test stores the same
 * input ten times in a row and expects the same count every round, so a store replaces the earlier
 * contents instead of adding to them. The cases are one SRTP header, five SRTP headers, and an
 * SRTP header followed by an IPSEC one, where the output must keep the input order.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.security;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import gov.nist.javax.sip.header.ims.SecurityMechanism;
import gov.nist.javax.sip.header.ims.SecurityServer;
import gov.nist.javax.sip.header.ims.SecurityServerHeader;
import gov.nist.javax.sip.header.ims.SecurityVerify;
import gov.nist.javax.sip.header.ims.SecurityVerifyHeader;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link SecurityServerCache} class
 */
public class TestSecurityServerCache {
  private SecurityServerCache securityServerCache;

  /**
   * Number of identical SRTP headers in the multiple-header test; the expected text is the SRTP
   * line repeated this many times.
   */
  private static final int MULTIPLE_HEADERS_AMOUNT = 5;

  /**
   * Includes the CRLF that encode appends to a single header.
   */
  private static final String SECURITY_VERIFY_SRTP =
          "Security-Verify: sdes-srtp; mediasec\r\n";

  private static final String SECURITY_VERIFY_IPSEC =
          "Security-Verify: ipsec-3gpp;\r\n";

  @Before
  public void setUp() {
    securityServerCache = new SecurityServerCache();
  }

  @Test
  public void testStoreAndGetSingleSRTP() throws ParseException {
    SecurityServerHeader serverHeader = new SecurityServer();
    serverHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());

    // Ten rounds: if storeHeaders appended instead of replacing, the second round would find 2
    // headers and the size check would fail.
    for (int i = 0; i < 10; i++) {
      securityServerCache.storeHeaders(List.of(serverHeader));

      ArrayList<SecurityVerifyHeader> verifyHeaders = securityServerCache.getHeaders();
      assertEquals(1, verifyHeaders.size());

      String parsedHeader = ((SecurityVerify) verifyHeaders.get(0)).encode();
      assertEquals(SECURITY_VERIFY_SRTP, parsedHeader);
    }
  }

  @Test
  public void testStoreAndGetMultipleSRTP() throws ParseException {
    ArrayList<SecurityServerHeader> serverHeaders = new ArrayList<>();

    for (int i = 0; i < MULTIPLE_HEADERS_AMOUNT; i++) {
      SecurityServerHeader serverHeader = new SecurityServer();
      serverHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());

      serverHeaders.add(serverHeader);
    }

    for (int i = 0; i < 10; i++) {
      securityServerCache.storeHeaders(serverHeaders);

      ArrayList<SecurityVerifyHeader> verifyHeaders = securityServerCache.getHeaders();
      assertEquals(MULTIPLE_HEADERS_AMOUNT, verifyHeaders.size());

      // The headers go into a fresh request and the whole encoded message is searched for the five
      // lines in one unbroken run.
      SIPRequest message = new SIPRequest();
      for (SecurityVerifyHeader verifyHeader : verifyHeaders) {
        message.addHeader(verifyHeader);
      }

      // With 5 headers, the expected text is 5 back-to-back "Security-Verify: sdes-srtp; mediasec"
      // lines, each ending in CRLF.
      String expected = SECURITY_VERIFY_SRTP.repeat(MULTIPLE_HEADERS_AMOUNT);
      assertThat(message.encode(), containsString(expected));
    }
  }

  @Test
  public void testStoreAndGetSRTPAndIPSEC() throws ParseException {
    ArrayList<SecurityServerHeader> serverHeaders = new ArrayList<>();

    SecurityServerHeader srtpHeader = new SecurityServer();
    srtpHeader.setSecurityMechanism(SecurityMechanism.SRTP.toString());
    serverHeaders.add(srtpHeader);

    SecurityServerHeader ipsecHeader = new SecurityServer();
    ipsecHeader.setSecurityMechanism(SecurityMechanism.IPSEC.toString());
    serverHeaders.add(ipsecHeader);


    for (int i = 0; i < 10; i++) {
      securityServerCache.storeHeaders(serverHeaders);

      ArrayList<SecurityVerifyHeader> verifyHeaders = securityServerCache.getHeaders();
      assertEquals(2, verifyHeaders.size());

      // Index 0 must be SRTP and index 1 IPSEC, the same order in which the server headers were
      // added to the input list.
      String parsedSRTPHeader = ((SecurityVerify) verifyHeaders.get(0)).encode();
      assertEquals(SECURITY_VERIFY_SRTP, parsedSRTPHeader);

      String parsedIPSECHeader = ((SecurityVerify) verifyHeaders.get(1)).encode();
      assertEquals(SECURITY_VERIFY_IPSEC, parsedIPSECHeader);
    }
  }
}
