/*
 * Checks that Capability.allToString joins every enum constant name in declaration order,
 * separated by commas without spaces.
 */
package net.java.dalvinix.communicator.service.commportal;

import org.junit.Assert;
import org.junit.Test;

public class TestCPTokenGetterCallback {

    @Test
    public void testCapabilitiesAllToString() {

      String cpString = CPTokenGetterCallback.Capability.allToString();
      Assert.assertEquals("AccessionMeetingSSO,CallMe", cpString);
    }
}
