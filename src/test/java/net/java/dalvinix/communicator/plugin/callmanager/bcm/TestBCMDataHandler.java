/*
 * Tests the BCM data handler with JMockit, mocking the status bar, the CommPortal, analytics and
 * WISPA services, the activator and BCMData, so no real network or parsing of BCM data takes
 * place. Each test builds a service map, installs ServiceUtilsExpectations for it, then calls a
 * handler method and verifies the calls it made on the mocks. The handler comes from a static
 * singleton, so every test shares one instance, and its registration flag can carry over between
 * tests. Private state is checked through reflection in getField.
 */
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for {@link BCMDataHandler} class.
 */
public final class TestBCMDataHandler
{
    @Mocked
    BCMStatusBar bcmStatusBar;

    @Mocked
    CommPortalService commPortalService;

    @Mocked
    AnalyticsService analyticsService;

    @Mocked
    WISPAService sWISPAService;

    /**
     * Mocking the activator makes its static getters return mocks, which is how the handler
     * reaches the mocked WISPA and analytics services.
     */
    @Mocked
    CallManagerActivator callManagerActivator;

    /**
     * With BCMData mocked, the BCMData constructor and copy in onDataReceived do no real work, but
     * the string must still parse as a JSON array or onDataReceived returns false.
     */
    @Mocked
    BCMData bcmData;

    private BCMDataHandler bcmDataHandler;

    private ServiceMap serviceMap;

    /**
     * Holds three entries, one for each SI name the handler requests, each with a data object and
     * a dataType.
     */
    private final String BCMDataJsonString =
    "[" +
                "{" +
                    "\"data\":" +
                    "{" +
                        "\"ServiceLevel\":" +
                        "{" +
                            "\"Value\":\"Selective Call Acceptance\"" +
                        "}," +
                        "\"Subscribed\":" +
                        "{" +
                            "\"Value\":true" +
                        "}," +
                        "\"Enabled\":true" +
                    "}," +
                    "\"dataType\":\"SubscriberDoNotDisturb\"" +
                "}," +
                "{" +
                    "\"data\":" +
                    "{" +
                        "\"ServiceLevel\":" +
                        "{" +
                            "\"Value\":\"Selective Call Acceptance\"" +
                        "}," +
                        "\"Subscribed\":" +
                        "{" +
                            "\"Value\":true" +
                        "}" +
                    "}," +
                    "\"dataType\":\"SubscriberFMFM\"" +
                "}," +
                "{" +
                    "\"data\":" +
                    "{" +
                        "\"Number\":\"12345678\"," +
                        "\"Subscribed\":" +
                        "{" +
                            "\"Value\":true" +
                        "}," +
                        "\"Enabled\":true" +
                    "}," +
                    "\"dataType\":\"SubscriberUncondCallForw\"" +
                "}" +
            "]";

    @Before
    public void init()
    {
        initDependencies();

        new ServiceUtilsExpectations(serviceMap);

        // Only the first call creates the handler, so the status bar passed here matters only once
        // per test run.
        bcmDataHandler = BCMDataHandler.getInstance(bcmStatusBar);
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

        // The expected order is call forwarding, then Do Not Disturb, then FMFM, joined by commas
        // with no spaces.
        Assert.assertEquals("SubscriberUncondCallForw,SubscriberDoNotDisturb,SubscriberFMFM", siName);
    }

    @Test
    public void testOnDataReceived()
    {
        boolean returned = bcmDataHandler.onDataReceived(BCMDataJsonString);

        Assert.assertTrue(returned);

        new Verifications()
        {{
            bcmStatusBar.onDataReceived(withInstanceOf(BCMData.class));
        }};
    }

    @Test
    public void testOnDataReceivedCallNotify()
    {
        boolean returned = bcmDataHandler.onDataReceived(BCMDataJsonString);

        Assert.assertTrue(returned);

        new Verifications()
        {{
            // Recording through the mocked activator's getter matches the notify call on the WISPA
            // mock it returns.
            CallManagerActivator.getWISPAService().notify(WISPANamespace.SETTINGS,
                                                          WISPAAction.UPDATE,
                                                          anyBoolean);
            // Each onDataReceived call notifies WISPA once.
            times = 1;
        }};
    }

    @Test
    public void testOnDataReceivedWasNotRegistered()
    {
        // Clears the registration flag first, because an earlier test on the shared singleton may
        // have set it and then onDataReceived would skip registering.
        bcmDataHandler.stop();

        boolean returned = bcmDataHandler.onDataReceived(BCMDataJsonString);

        Assert.assertTrue(returned);

        new Verifications()
        {{
            bcmStatusBar.onDataReceived(withInstanceOf(BCMData.class));

            commPortalService.registerForNotifications((CPDataRegistrationWithoutDataCallback) withNotNull(),
                                                       (CPOnNetworkErrorCallback) withNotNull());
        }};

        // The flag must now be true so later data does not register a second time.
        Assert.assertTrue((Boolean) getField(bcmDataHandler, "mRegistered"));
    }

    @Test
    public void testSendChangedData(@Mocked final BCMData bcmData)
    {
        new Expectations()
        {{
            bcmData.getState();
            // sendChangedData logs and reports the state through toString, so FORWARD arrives at
            // analytics as the string FORWARD.
            result = CallManagerStatesEnum.FORWARD;

            bcmData.toJSON();
            result = "{\"SubscriberFMFM\":{\"Subscribed\":{\"Value\":false}}}";
        }};

        bcmDataHandler.sendChangedData(bcmData);

        new Verifications()
        {{
            analyticsService.onEvent(AnalyticsEventType.BCM_DATA_CHANGE,
                                     "New status",
                                     "FORWARD");

            // The true flag matches the literal that sendChangedData passes with its sender and
            // error callback.
            commPortalService.postServiceIndication((CPDataSenderCallback) withNotNull(),
                                                    (CPOnNetworkErrorCallback) withNotNull(),
                                                    true);
        }};
    }

    @Test
    public void testStop()
    {
        bcmDataHandler.stop();

        new Verifications()
        {{
            commPortalService.unregisterForNotifications((CPDataRegistrationCallback) withNotNull());
        }};

        // testOnDataReceivedWasNotRegistered depends on this reset of the flag by stop.
        Assert.assertFalse((Boolean) getField(bcmDataHandler, "mRegistered"));
    }

    @Test
    public void testOnDataError(@Mocked CPDataError error)
    {
        bcmDataHandler.onDataError(error);

        new Verifications()
        {{
            // withAny matches any value, since onDataError passes null when no data has arrived
            // yet and a copy otherwise.
            bcmStatusBar.failedToGetData(withAny(bcmData));

            // Checks that the error handling triggered by onDataError requests the data again,
            // with the handler as callback, a null second argument and true.
            commPortalService.getServiceIndication(bcmDataHandler, null, true);
        }};
    }

    /** Reads a private field (JMockit 1.49 has no Deencapsulation). */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object target, String name)
    {
        try
        {
            // Passing true for forceAccess lets the read reach private fields.
            return (T) org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
        }
        catch (IllegalAccessException e)
        {
            // Rethrowing as an AssertionError fails the test without adding a throws clause to
            // every caller.
            throw new AssertionError(e);
        }
    }
}
