/*
 * Unit tests for how PhoneNumberUtils splits a dial string into a network portion and a post-dial
 * portion. The expected values show the network portion keeping digits, '*', '#', 'N' and only the
 * first '+'. It drops spaces, brackets, dots and dashes, and ends at the first ',' or ';', where
 * the post-dial portion begins.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class TestPhoneNumberUtils
{
  @Test
  public void testExtractNetworkPortionAlt()
  {
    Assertions.assertEquals("+17005554141", PhoneNumberUtils.extractNetworkPortionAlt("+17005554141"));
    Assertions.assertEquals("+17005554141", PhoneNumberUtils.extractNetworkPortionAlt("+1 (700).555-4141"));
    Assertions.assertEquals("17005554141", PhoneNumberUtils.extractNetworkPortionAlt("1 (700).555-4141"));
    Assertions.assertEquals("17005554141*#", PhoneNumberUtils.extractNetworkPortionAlt("1 (700).555-4141*#"));
    Assertions.assertEquals("170055541NN", PhoneNumberUtils.extractNetworkPortionAlt("1 (700).555-41NN"));
    // Both ',' and ';' end the network portion, and everything after them is left out.
    Assertions.assertEquals("170055541NN", PhoneNumberUtils.extractNetworkPortionAlt("1 (700).555-41NN,1234"));
    Assertions.assertEquals("170055541NN", PhoneNumberUtils.extractNetworkPortionAlt("1 (700).555-41NN;1234"));
    // A '+' is kept even after a service code prefix, not only at the start.
    Assertions.assertEquals("**21**+17005554141#", PhoneNumberUtils.extractNetworkPortionAlt("**21**+17005554141#"));
    Assertions.assertEquals("*31#+447700900123", PhoneNumberUtils.extractNetworkPortionAlt("*31#+447700900123"));
    Assertions.assertEquals("*31#+447700900123", PhoneNumberUtils.extractNetworkPortionAlt("*31# (+44) 77 0090 0123"));
    Assertions.assertEquals("", PhoneNumberUtils.extractNetworkPortionAlt(""));
    // Input that begins with a post-dial separator has an empty network portion.
    Assertions.assertEquals("", PhoneNumberUtils.extractNetworkPortionAlt(",1234"));
    Assertions.assertNull(PhoneNumberUtils.extractNetworkPortionAlt(null));
  }

  @Test
  public void testExtractPostDialPortion()
  {
    Assertions.assertEquals("", PhoneNumberUtils.extractPostDialPortion("+17005554141"));
    Assertions.assertEquals("", PhoneNumberUtils.extractPostDialPortion("+1 (700).555-4141"));
    Assertions.assertEquals("", PhoneNumberUtils.extractPostDialPortion("+1 (700).555-41NN"));
    Assertions.assertEquals(",1234", PhoneNumberUtils.extractPostDialPortion("+1 (700).555-41NN,1234"));
    Assertions.assertEquals(";1234", PhoneNumberUtils.extractPostDialPortion("+1 (700).555-41NN;1234"));
    // Separators inside the post-dial portion are removed too, while later ',' , ';' and 'N' are
    // kept, so ";1-2.34 ,;N" becomes ";1234,;N".
    Assertions.assertEquals(";1234,;N", PhoneNumberUtils.extractPostDialPortion("+1 (700).555-41NN;1-2.34 ,;N"));
  }
  
  @Test
  public void testMultiplePlusSigns()
  {
    // Only the first '+' survives. The later one is dropped and its digits are appended.
    Assertions.assertEquals("+447700900123123", PhoneNumberUtils.extractNetworkPortionAlt("(+44) 77 0090 0123 +123"));
  }
  
  @Test
  public void testNullValues()
  {
    // Both methods return null for null input rather than throwing.
    Assertions.assertNull(PhoneNumberUtils.extractNetworkPortionAlt(null));
    Assertions.assertNull(PhoneNumberUtils.extractPostDialPortion(null));
  }
}
