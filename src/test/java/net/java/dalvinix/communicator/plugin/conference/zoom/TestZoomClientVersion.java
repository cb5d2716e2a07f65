/*
 * Checks how ZoomClientVersion parses strings: a lone component or non-numeric trailing text
 * throws, while comma and period both split components and leading components are ignored when
 * comparing.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import org.junit.Assert;
import org.junit.Test;

public class TestZoomClientVersion
{
    @Test
    public void test1ComponentPart()
    {
      Exception e = null;
      try
      {
          new ZoomClientVersion("1");
      }
      catch(Exception ex)
      {
        e = ex;
      }
      Assert.assertNotNull(e);
    }

    @Test
    public void testNonNumeric()
    {
        Exception e = null;
        try
        {
            new ZoomClientVersion("1.hello.world");
        }
        catch(Exception ex)
        {
            e = ex;
        }
        Assert.assertNotNull(e);
    }

    @Test
    public void testEquality()
    {
        // v1 and v2 differ only in separator and v3 adds leading components, so all three compare
        // as 3.14.
        ZoomClientVersion v1 = new ZoomClientVersion("3,14");
        ZoomClientVersion v2 = new ZoomClientVersion("3.14");
        ZoomClientVersion v3 = new ZoomClientVersion("1.2.3.14");

        // This doesn't make logical sense, but the version class parses the last
        // elements as the version where both , and . are delimiters
        ZoomClientVersion v4 = new ZoomClientVersion("once,upon,a,time...3.14");

        Assert.assertNotEquals(null, v1);
        Assert.assertNotEquals(this, v1);
        Assert.assertNotEquals(new ZoomClientVersion("3.15"), v1);

        Assert.assertEquals(v1, v2);
        Assert.assertEquals(v1, v3);
        Assert.assertEquals(v1, v4);

        Assert.assertEquals(v1.hashCode(), v4.hashCode());
        Assert.assertEquals("" + v1, "" + v4);
    }
}
