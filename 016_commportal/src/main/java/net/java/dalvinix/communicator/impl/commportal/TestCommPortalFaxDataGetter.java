/*
 * JMockit tests for the fax data getter. The getter requests two service indications from
 * CommPortal and turns the reply into an unread fax count, which it pushes through the
 * message-waiting operation set. In each test, Expectations route the static
 * CommPortalActivator.getProviderWithMwi() to a mocked provider whose operation-set lookup returns
 * the mocked MWI set. The test then feeds in an error, a network failure or JSON built by
 * getJsonString. Verifications check the count pushed, the log lines written and whether the
 * indications are requested again. Every failure and malformed-reply case shown expects a count of
 * zero, and every onDataReceived case expects true.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

public class TestCommPortalFaxDataGetter
{
  @Mocked
  CommPortalService mCommPortalService;

  @Mocked
  CommPortalActivator mCommPortalActivator;

  @Mocked
  ProtocolProviderService mPPS;

  @Mocked
  OperationSetMessageWaiting mOpSetMWI;

  @Mocked
  Logger sLog;

  private CommPortalFaxDataGetter mCommPortalFaxDataGetter;

  @Before
  public void setUp()
  {
    // A new getter is built for every test, bound to the mocked service, so no state carries over
    // between tests.
    mCommPortalFaxDataGetter = new CommPortalFaxDataGetter(mCommPortalService);
  }

  @Test
  public void testGetSIName()
  {
    String siName = mCommPortalFaxDataGetter.getSIName();
    // The name is the two data types joined by a comma, the same two dataType values that
    // getSubscriberData and getFaxCountsData put in the reply.
    assertEquals("SubscriberFaxMessageCounts,Msph_Subscriber_CommpSubscriberSettings", siName);
  }

  @Test
  public void testOnDataErrorUnavailable()
  {
    new Expectations()
    {
      {
        // The recorded static call returns mPPS, whose lookup returns mOpSetMWI; this chain is how
        // the pushed count reaches the verifications.
        CommPortalActivator.getProviderWithMwi(); result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
      }
    };

    // serviceUnavailable is expected to zero the count and request the indications again with null
    // as the second argument, where requestSIForFaxCounts passes the getter itself.
    mCommPortalFaxDataGetter.onDataError(CPDataError.serviceUnavailable);

    new Verifications()
    {
      {
        mOpSetMWI.totalMessagesAndFireNotification(0);
        mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, null, true);
      }
    };
  }

  @Test
  public void testOnDataErrorInternal()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi(); result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
      }
    };

    mCommPortalFaxDataGetter.onDataError(CPDataError.internalError);

    new Verifications()
    {
      {
        mOpSetMWI.totalMessagesAndFireNotification(0);
        // internalError still zeroes the count, but times = 0 requires that no new request is
        // made.
        mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, null, true); times = 0;
      }
    };
  }

  @Test
  public void testOnDataErrorNoOpSet()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi(); result = mPPS;
        // With no operation set available, the getter must skip the push entirely; the test also
        // fails if onDataError throws.
        mPPS.getOperationSet(OperationSetMessageWaiting.class); result = null;
      }
    };

    mCommPortalFaxDataGetter.onDataError(CPDataError.internalError);

    new Verifications()
    {
      {
        mOpSetMWI.totalMessagesAndFireNotification(0); times = 0;
      }
    };
  }

  @Test
  public void testOnDataReceived1()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    // getJsonString(true, 1, true, true) gives both indications with 1 unread and MWI on, so
    // exactly 1 is pushed and the reply is accepted.
    boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 1, true, true));

    new Verifications()
    {
      {
        mOpSetMWI.totalMessagesAndFireNotification(1);
        assertTrue(result);
      }
    };
  }

  @Test
  public void testOnDataReceived0()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 0, true, true));

    new Verifications()
    {
      {
        // times = 0 requires that neither line is logged when the reply is complete and MWI is on.
        // The concatenation evaluates to "Fax MWI enabled: null", while the count line must still
        // be logged.
        sLog.error("Server did not return both SIs"); times = 0;
        sLog.debug("" + "Fax MWI enabled: " + null); times = 0;
        sLog.debug("Found 0 unread fax messages");
        mOpSetMWI.totalMessagesAndFireNotification(0);
        assertTrue(result);
      }
    };
  }


  @Test
  public void testOnNoSubDataReceived()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    // With the subscriber part omitted, the array holds only the settings object; the getter must
    // log the missing indications and push 0 instead of the unread count.
    boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(false, 1, true, true));

    new Verifications()
    {
      {
        sLog.error("Server did not return both SIs");
        mOpSetMWI.totalMessagesAndFireNotification(0);
        assertTrue(result);
      }
    };
  }

  @Test
  public void testOnNoFaxDataReceived()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 1, false, true));

    new Verifications()
    {
      {
        sLog.error("Server did not return both SIs");
        mOpSetMWI.totalMessagesAndFireNotification(0);
        assertTrue(result);
      }
    };
  }

  @Test
  public void testOnEmptyDataReceived()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    // With both parts omitted, getJsonString returns "[]", which is handled like a partial reply.
    boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(false, 1, false, true));

    new Verifications()
    {
      {
        sLog.error("Server did not return both SIs");
        mOpSetMWI.totalMessagesAndFireNotification(0);
        assertTrue(result);
      }
    };
  }

  @Test
  public void testOnInvalidJSONReceived()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    // The text cannot be parsed as JSON, so the getter is expected to log a JSONException, push 0
    // and still return true.
    String invalidJson = "[{{{{{;'%Nonsense*#//}]";

    boolean result = mCommPortalFaxDataGetter.onDataReceived(invalidJson);

    new Verifications()
    {
      {
        sLog.error("Invalid JSON returned by server", (JSONException) any);
        mOpSetMWI.totalMessagesAndFireNotification(0);
        assertTrue(result);
      }
    };
  }


  @Test
  public void testOnDataReceivedMwiDisabled()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    // MWI off sets NotifyByMWI to false and drops the Mwi array, so 1 unread message must still be
    // reported as 0.
    boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 1, true, false));

    new Verifications()
    {
      {
        sLog.debug("" + "Fax MWI enabled: " + null);
        mOpSetMWI.totalMessagesAndFireNotification(0);
        assertTrue(result);
      }
    };
  }

  @Test
  public void testGetDataFormat()
  {
    CPDataCallback.DataFormat dataFormat = mCommPortalFaxDataGetter.getDataFormat();

    assertEquals(CPDataCallback.DataFormat.DATA, dataFormat);
  }

  @Test
  public void testOnNetworkError()
  {
    new Expectations()
    {
      {
        CommPortalActivator.getProviderWithMwi();
        result = mPPS;
        mPPS.getOperationSet(OperationSetMessageWaiting.class);
        result = mOpSetMWI;
      }
    };

    // Expected to be handled like serviceUnavailable: the count is zeroed and the indications are
    // requested again with a null second argument.
    mCommPortalFaxDataGetter.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);

    new Verifications()
    {
      {
        mOpSetMWI.totalMessagesAndFireNotification(0);
        mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, null, true);
      }
    };
  }

  @Test
  public void testRequestSIForFaxCounts()
  {
    mCommPortalFaxDataGetter.requestSIForFaxCounts();

    new Verifications()
    {
      {
        // A normal request passes the getter itself as both the first and second arguments.
        mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, mCommPortalFaxDataGetter, true);
      }
    };
  }

  /**
   * Joins the parts into a JSON array, adding a comma only when both are present. For example,
   * (true, 1, true, true) gives "[" + subscriber + "," + settings + "]", while (false, 1, false,
   * true) gives "[]".
   */
  private String getJsonString(boolean includeSub, int numUnread, boolean includeFax, boolean faxMwiEnabled)
  {
    // Two-part SI: Both unread counts, and whether MWI is enabled.
    String subscriberData = includeSub ? getSubscriberData(numUnread) : "";
    String faxCountsData = includeFax ? getFaxCountsData(faxMwiEnabled) : "";

    return "[" + subscriberData + (includeSub && includeFax ? "," : "") + faxCountsData + "]";
  }

  private String getSubscriberData(int numUnread)
  {
    // Unread and Total both carry numUnread, each wrapped as {"_": value}, the value shape this
    // reply format uses.
    return "{\"data\":" +
        "{" +
        "\"Unread\": {\"_\": " + numUnread + "}," +
        "\"Total\": {\"_\": " + numUnread + "}" +
        "}," +
        "\"dataType\":\"SubscriberFaxMessageCounts\"," +
        "\"objectIdentity\":{}}";
  }

  private String getFaxCountsData(boolean faxMwiEnabled)
  {
    // The Mwi trigger array is only added when MWI is enabled, so a disabled reply carries only
    // NotifyByMWI set to false.
    String MwiData = faxMwiEnabled ? "\"Mwi\":" + "[ " +
        "{\"TriggerOnFax\": {\"_\": \"All\"}}" +
        " ]"
        : "";

    return "{\"data\":" +
        "{" +
        "\"Notifications\":" +
        "{" +
        "\"NotifyByMWI\": {\"_\": " + faxMwiEnabled + "}," +
        MwiData +
        "}" +
        "}," +
        "\"dataType\":\"Msph_Subscriber_CommpSubscriberSettings\"," +
        "\"objectIdentity\":{}}";
  }
}
