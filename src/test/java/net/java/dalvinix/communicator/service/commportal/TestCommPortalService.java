/*
 * Pins down how CommPortalService masks session IDs for logging, and how getLoggableURL applies
 * that masking inside URLs whether the ID follows "session=" or runs straight on from "session".
 */
package net.java.dalvinix.communicator.service.commportal;

import org.junit.Assert;
import org.junit.Test;

public class TestCommPortalService {

	@Test
	public void testSessionIdObfuscation() {
    
		// A 20-character ID is expected to keep its first 8 and last 4 characters around the
		// removal marker.
		String SESSION_ID_20 = "3a76abcde54326548bcf";
		Assert.assertEquals("3a76abcd__removed__8bcf", CommPortalService.obfuscateSessionId(SESSION_ID_20));

    String SESSION_ID_16 = "3a76abcde6548bcf";
    Assert.assertEquals("3a76abcd__removed__", CommPortalService.obfuscateSessionId(SESSION_ID_16));

    // One character under 16 yields a fixed redaction message instead of any part of the ID.
    String SESSION_ID_15 = "3a76abc26548bcf";
    Assert.assertEquals("__Redacted as less than 16 characters.__", CommPortalService.obfuscateSessionId(SESSION_ID_15));

    // Check that passing in null doesn't cause an exception.
    Assert.assertNull(CommPortalService.obfuscateSessionId(null));
	}

  @Test
  public void testGetLoggableURL() {

    String urlNoEquals = "http://portal.provider.example/cust/session3a76abcde54326548bcf/line/settings.html";
    Assert.assertEquals("http://portal.provider.example/cust/session3a76abcd__removed__8bcf/line/settings.html",
      CommPortalService.getLoggableURL(urlNoEquals));

    String urlEquals = "http://portal.provider.example/cust/AccessionSuccess.html?session=3a76abcde54326548bcf&redirectDomain=portal.provider.example&latestVersion=9.5.40";
    Assert.assertEquals("http://portal.provider.example/cust/AccessionSuccess.html?session=3a76abcd__removed__8bcf&redirectDomain=portal.provider.example&latestVersion=9.5.40",
      CommPortalService.getLoggableURL(urlEquals));

    // A URL without a session ID is expected back unchanged.
    String noSessionID = "http://portal.provider.example/cust/no_session_id/line/settings.html";
    Assert.assertEquals(noSessionID, CommPortalService.getLoggableURL(noSessionID));
  }
}
