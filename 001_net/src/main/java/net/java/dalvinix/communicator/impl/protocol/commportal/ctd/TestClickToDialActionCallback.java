/*
 * Tests ClickToDialActionCallback by replacing its collaborators with JMockit mocks and feeding it
 * JSON strings. createCallback builds a fresh unit for each test, and getJson builds either a
 * success response or a failure response. The success tests capture the data registrations made
 * with the CommPortal service and check the call ids passed to the status displayer. The failure
 * tests make the mocked ClickToDialCallStatus constructor return one known instance, so that
 * instance can be checked when it reaches the displayer.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for {@link ClickToDialActionCallback}
 */
public class TestClickToDialActionCallback {
    /** Unit Under Test */
    ClickToDialActionCallback clickToDialActionCallback;

    /**
     * These values go both into the constructor and into the assertions; DEVICE_ID only ever
     * appears inside the success JSON.
     */
    private static final String SOURCE_NUMBER = "123", TARGET_NUMBER = "456", DEVICE_ID = "xyz";
    private static final String CALL_1_ID = "call1abc";
    private static final String CALL_2_ID = "call2abc";

    @Mocked
    CommPortalService commPortalService;

    @Mocked
    ClickToDialDataHandler clickToDialDataHandler;

    @Mocked
    ClickToDialStatusDisplayer clickToDialStatusDisplayer;

    @Mocked
    ClickToDialCallStatus clickToDialCallStatus;

    @Before
    public void setup() {
        // Every test starts with autoOriginate true; testGetRequestParams replaces this instance
        // to cover false as well.
        clickToDialActionCallback = createCallback(true);
    }

    /**
     * Tests make CTD call action that is completed twice with different calls, both are
     * tracked using data registrations
     */
    @Test
    public void testMultipleActionsCompleted() {
        // withCapture(listeners) appends each registration argument in call order, so index 0
        // belongs to the first completion.
        final List<CPDataRegistrationWithDataCallback> listeners = new ArrayList<>();
        new Expectations() {{
            commPortalService.registerForNotificationsWithData(
                    (CPDataRegistrationWithDataCallback) withCapture(listeners),
                    null);
          }};

        // Two completions with different callIDs must give two separate registrations rather than
        // one replaced registration.
        clickToDialActionCallback.onActionComplete(getJson(CALL_1_ID, null));
        clickToDialActionCallback.onActionComplete(getJson(CALL_2_ID, null));
        
        MatcherAssert.assertThat(listeners, Matchers.hasSize(2));
        // The data id wraps the call id, for example "call1abc" becomes "Connection[call1abc]".
        Assert.assertEquals("Connection[" + CALL_1_ID + "]", listeners.get(0).getCPDataID());
        Assert.assertEquals("Connection[" + CALL_2_ID + "]", listeners.get(1).getCPDataID());

        new Verifications() {{
            clickToDialStatusDisplayer.setCallId(CALL_1_ID);
            clickToDialStatusDisplayer.setCallId(CALL_2_ID);
        }};
    }

    /**
     * Tests make CTD call action that is failed where the failure reason matches invalid source number
     */
    @Test
    public void testCallFailedInvalidNumber() {
        new Expectations() {
            {
                // Recording the constructor with CallFailed, a null second argument and
                // INVALID_SOURCE means only that exact construction returns the mocked status.
                new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallFailed, null,
                        ClickToDialCallStatus.CallFailReason.INVALID_SOURCE);
                result = clickToDialCallStatus;
            }
        };

        // With no callID, getJson puts "invalidCallingNumber" under "operation", which the unit is
        // expected to map to INVALID_SOURCE.
        clickToDialActionCallback.onActionComplete(getJson(null, "invalidCallingNumber"));

        new Verifications() {
            {
                clickToDialStatusDisplayer.setStatus(clickToDialCallStatus);
            }
        };
    }

    /**
     * Tests make CTD call action that is failed where the failure reason is unknown
     */
    @Test
    public void testCallFailedUnknownReason() {
        new Expectations() {
            {
                // An operation the unit does not recognise is expected to give a null fail reason.
                new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallFailed, null, null);
                result = clickToDialCallStatus;
            }
        };

        clickToDialActionCallback.onActionComplete(getJson(null, "someOtherFailureReason"));

        new Verifications() {
            {
                clickToDialStatusDisplayer.setStatus(clickToDialCallStatus);
            }
        };
    }

    /**
     * Tests the construction of the make CTD call action request parameters
     */
    @Test
    public void testGetRequestParams() {
        // The false case must produce "prompt", and the true case below must produce
        // "doNotPrompt".
        clickToDialActionCallback = createCallback(false);

        Map<String, Object>requestParams = clickToDialActionCallback.getRequestParams();
        Assert.assertEquals(SOURCE_NUMBER, requestParams.get("callingDevice"));
        Assert.assertEquals("prompt", requestParams.get("autoOriginate"));
        Assert.assertEquals(TARGET_NUMBER, requestParams.get("calledDirectoryNumber"));

        clickToDialActionCallback = createCallback(true);

        requestParams = clickToDialActionCallback.getRequestParams();
        Assert.assertEquals("doNotPrompt", requestParams.get("autoOriginate"));
    }

    private ClickToDialActionCallback createCallback(boolean autoOriginate) {
        return new ClickToDialActionCallback(SOURCE_NUMBER, TARGET_NUMBER, autoOriginate, clickToDialDataHandler,
                clickToDialStatusDisplayer, commPortalService);
    }

    /**
     * A non-null callID gives the success shape and ignores failureReason; a null callID gives an
     * object with only "operation". Either way the result is a one-element JSON array as text, and
     * its key order is not fixed.
     */
    private String getJson(String callID, String failureReason) {
        JSONObject messageData = new JSONObject();
        if (callID != null) {
            JSONObject callingDeviceData = new JSONObject();
            callingDeviceData.put("callID", callID);
            callingDeviceData.put("deviceID", DEVICE_ID);
            messageData.put("callingDevice", callingDeviceData);
            messageData.put("objectType", "MakeCallResponse");
        } else {
            messageData.put("operation", failureReason);
        }
        JSONArray array = new JSONArray();
        array.add(messageData);

        return array.toString();
    }
}
