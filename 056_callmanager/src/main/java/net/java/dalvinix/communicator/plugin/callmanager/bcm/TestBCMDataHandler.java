/*
 * Unit tests for BCMDataHandler that run it against JMockit mocks of the status bar, the
 * CommPortal service and the analytics service. Before each test the two services go into a
 * ServiceMap, ServiceUtilsExpectations serves them, and only then is a fresh handler built around
 * the mocked status bar. Each test calls one handler method and then verifies which calls reached
 * the mocks. Some tests also read the private mRegistered flag through Deencapsulation to check
 * whether the handler is registered.
 */
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;

import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Unit tests for the BCMDataHandler class
 */
@RunWith(JMockit.class)
public final class TestBCMDataHandler
{
  /**
   * Stubbing out class initialization stops BCMStatusBar's static initializers, such as its
   * logger, from running under the mock.
   */
  @Mocked(stubOutClassInitialization = true)
  BCMStatusBar bcmStatusBar;
  @Mocked
  CommPortalService commPortalService;
  @Mocked
  AnalyticsService analyticsService;

  private BCMDataHandler bcmDataHandler;
  private ServiceMap serviceMap;
  /**
   * Server-style payload: an array of three objects, each pairing a dataType with its data object,
   * in the same shape that TestBCMData builds by hand.
   */
  private final String BCMDataJsonString = "[{\"data\":{\"ServiceLevel\":"
    + "{\"Value\":\"Selective Call Acceptance\"},\"Subscribed\":"
    + "{\"Value\":true},\"Enabled\":true},\"dataType\":\"SubscriberDoNotDisturb\"},"
    + "{\"data\":{\"ServiceLevel\":{\"Value\":\"Selective Call Acceptance\"},\"Subscribed\":"
    + "{\"Value\":true}},\"dataType\":\"SubscriberFMFM\"},{\"data\":{\"Number\":\"12345678\","
    + "\"Subscribed\":{\"Value\":true},\"Enabled\":true},\"dataType\":\"SubscriberUncondCallForw\"}]";

  @Before
  public void init()
  {
    initDependencies();

    // The expectations are set up before the handler is constructed, so the mocked services are
    // already available when the constructor runs.
    new ServiceUtilsExpectations(serviceMap);
    bcmDataHandler = new BCMDataHandler(bcmStatusBar);
  }

  private void initDependencies()
  {
    serviceMap = new ServiceMap();

    serviceMap.put(commPortalService);
    serviceMap.put(analyticsService);
  }

  @Test
  public void testGetSIName()
  {
    String siName = bcmDataHandler.getSIName();
    // The assertion is on the exact string, so both the order of the three data types and the
    // comma separator are part of the contract.
    Assert.assertEquals("SubscriberUncondCallForw,SubscriberDoNotDisturb,SubscriberFMFM",
      siName);
  }

  @Test
  public void testOnDataReceived()
  {
    final boolean returned = bcmDataHandler.onDataReceived(BCMDataJsonString);
    Assert.assertTrue(returned);
    new Verifications()
    {{
        bcmStatusBar.onDataReceived((BCMData)withInstanceOf(BCMData.class));
      }};
  }

  @Test
  public void testOnDataReceivedWasNotRegistered()
  {
    // Stopping first leaves the handler unregistered, so this test checks that receiving data
    // registers it for notifications again.
    bcmDataHandler.stop();
    final boolean returned = bcmDataHandler.onDataReceived(BCMDataJsonString);
    Assert.assertTrue(returned);
    new Verifications()
    {{
        bcmStatusBar.onDataReceived((BCMData)withInstanceOf(BCMData.class));
        commPortalService.registerForNotifications(
          (CPDataRegistrationWithoutDataCallback)withNotNull(),
          (CPOnNetworkErrorCallback)withNotNull());
      }};

    Assert.assertTrue((Boolean)Deencapsulation.getField(bcmDataHandler, "mRegistered"));
  }

  @Test
  public void testSendChangedData(@Mocked final BCMData bcmData)
  {
    // The mocked data reports the FORWARD state and a fixed JSON body, and the verifications below
    // check that this state name reaches the analytics event.
    new Expectations()
    {{
        bcmData.getState();
        result = CallManagerStatesEnum.FORWARD;
        bcmData.toJSON();
        result = "{\"SubscriberFMFM\":{\"Subscribed\":{\"Value\":false}}}";
      }};
    bcmDataHandler.sendChangedData(bcmData);

    new Verifications()
    {{
        analyticsService.onEvent(
          AnalyticsEventType.BCM_DATA_CHANGE,
          new String[]{"New status", "FORWARD"});
        commPortalService.postServiceIndication(
          (CPDataSenderCallback)withNotNull(),
          (CPOnNetworkErrorCallback)withNotNull(),
          true);
      }};
  }

  @Test
  public void testStop()
  {
    bcmDataHandler.stop();

    new Verifications()
    {{
        commPortalService.unregisterForNotifications(
          (CPDataRegistrationCallback)withNotNull());
      }};
    Assert.assertFalse((Boolean)Deencapsulation.getField(bcmDataHandler, "mRegistered"));
  }

  @Test
  public void testOnDataError(@Mocked final CPDataError error)
  {
    bcmDataHandler.onDataError(error);

    new Verifications()
    {{
        // A data error both marks the status bar as failed and asks the service for the data
        // again, with the handler itself as the first argument.
        bcmStatusBar.failedToGetData(null);
        commPortalService.getServiceIndication(bcmDataHandler, null, true);
      }};
  }
}
