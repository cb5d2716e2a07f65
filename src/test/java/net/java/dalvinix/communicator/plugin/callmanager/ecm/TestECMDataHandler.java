/*
 * Tests the handler that parses CommPortal JSON, passes the parsed data to the status bar and
 * posts changed settings back to the server. Before each test a fresh handler is built against a
 * mocked status bar and mocked CommPortal, analytics and insights services held in a service map.
 * Each test calls one handler method, then checks which calls reached the mocks and reads private
 * fields such as the registration flag by reflection.
 */
package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.insights.InsightsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Class to test the functionality of the {@link ECMDataHandler} class
 *
 */
public class TestECMDataHandler {

  @Mocked
  ECMStatusBar ecmStatusBar;

  @Mocked
  CommPortalService commPortalService;

  @Mocked
  AnalyticsService analyticsService;

  @Mocked
  ResourceManagementService resourceManagementService;

  @Mocked
  InsightsService insightsService;

  private ECMDataHandler ecmDataHandler;

  private ServiceMap serviceMap;

  /**
   * A two-element array in the layout the handler parses: one contact groups entry and one ICM
   * entry, each picked out by its dataType string. The handler compares these strings exactly, so
   * changing either one means that entry is skipped.
   */
  private final String ECMDataJsonString =
      "[ "
      + "{   "
      + "\"objectIdentity\": {\"line\":\"a fine line\"},   "
      + "\"dataType\": \"Meta_Subscriber_MetaSphere_ContactGroups\",   "
      + "\"data\": {\"Group\": [{\"g1\": {}, \"g2\": {}}] } }, "
      + "{   \"objectIdentity\": {\"device\":\"dummyDevice\",\"line\":\"a fine line\"},   "
      + "\"dataType\": \"Meta_SubscriberDevice_MetaSphere_ICM\",   "
      + "\"data\": {\"data\": \"more relevant data\"} }]";

  @Before
  public void init() {
    initDependencies();
    // Set up after the map is filled and before getInstance, so the mocked services are in place
    // when the handler is constructed.
    new ServiceUtilsExpectations(serviceMap);
    // The handler is a singleton now: a fresh one for each test.
    ECMDataHandler.classSingleton = null;
    ecmDataHandler = ECMDataHandler.getInstance(ecmStatusBar);
  }

  private void initDependencies() {
    serviceMap = new ServiceMap();
    serviceMap.put(commPortalService);
    serviceMap.put(analyticsService);
    serviceMap.put(insightsService);
  }

  @Test
  public void testOnDataReceived(@Mocked SimpleICM newData) {
    // The handler returns false only when the JSON fails to parse; both entries here parse, so
    // true is expected.
    boolean returned = ecmDataHandler.onDataReceived(ECMDataJsonString);

    Assert.assertTrue(returned);

    new Verifications() {
      {
        JSONObject simpleIcmData;
        SIContactGroups contactGrps;
        // Captures both constructor arguments: the ICM entry's inner data object should arrive
        // unchanged, and the contact groups object should hold the Group array in its mGroups
        // field.
        new SimpleICM(simpleIcmData = withCapture(),
                      contactGrps = withCapture());
        Assert.assertEquals("{\"data\":\"more relevant data\"}", simpleIcmData.toString());
        JSONArray groups = getField(contactGrps, "mGroups");
        Assert.assertEquals("[{\"g1\":{},\"g2\":{}}]", groups.toString());
        ecmStatusBar.onDataReceived((SimpleICM) withNotNull());
      }
    };
  }

  @Test
  public void testOnDataReceivedWasUnregistered(@Mocked SimpleICM newData) {
    // stop leaves the registered flag false, as testStop checks, so the data received next should
    // make the handler register for notifications again.
    ecmDataHandler.stop();
    boolean returned = ecmDataHandler.onDataReceived(ECMDataJsonString);

    Assert.assertTrue(returned);

    new Verifications() {
      {
        ecmStatusBar.onDataReceived((SimpleICM) withNotNull());
        commPortalService.registerForNotifications((CPDataRegistrationWithoutDataCallback) withNotNull(),
                                                   (CPOnNetworkErrorCallback) withNotNull());
      }
    };

    Assert.assertTrue((Boolean) getField(ecmDataHandler, "mRegistered"));
  }

  @Test
  public void testGetSIName() {
    String siName = ecmDataHandler.getSIName();
    Assert.assertEquals("Meta_Subscriber_MetaSphere_ContactGroups,Meta_SubscriberDevice_MetaSphere_ICM",
                 siName);
  }

  @Test
  public void testSendChangedData(@Mocked SimpleICM simpleICM) {
    new Expectations() {
      {
        // sendChangedData calls toString on the profile for the analytics event, so stubbing
        // DEFAULT here is what lets the verification expect the string "DEFAULT".
        simpleICM.getProfile();
        result = SimpleICM.SimpleICMProfile.DEFAULT;
      }
    };

    ecmDataHandler.sendChangedData(simpleICM);

    new Verifications() {
      {
        analyticsService.onEvent(AnalyticsEventType.ECM_DATA_CHANGE, "New status", "DEFAULT");
        // The final true matches the literal that sendChangedData passes as its third argument.
        commPortalService.postServiceIndication((CPDataSenderCallback) withNotNull(),
                                                (CPOnNetworkErrorCallback) withNotNull(),
                                                true);
      }
    };
  }

  @Test
  public void testStop() {
    ecmDataHandler.stop();

    new Verifications() {
      {
        commPortalService.unregisterForNotifications((CPDataRegistrationCallback) withNotNull());
      }
    };

    Assert.assertFalse((Boolean) getField(ecmDataHandler, "mRegistered"));
  }

    /** Reads a private field (JMockit 1.49 has no Deencapsulation). */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object target, String name)
    {
        try
        {
            // The true argument lets the read reach private fields.
            return (T) org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
        }
        catch (IllegalAccessException e)
        {
            // Wrapping the checked exception makes any test that reads a missing or inaccessible
            // field fail straight away.
            throw new AssertionError(e);
        }
    }
}
