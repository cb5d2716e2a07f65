/*
 * Tests how ClickToDialActionCallback reacts to click-to-dial server responses and data errors,
 * and which request parameters it builds. Responses are JSON array strings made by getJson. A
 * MakeCallResponse carrying a call ID should lead to a notification registration for
 * "Connection[id]" and a setCallId on the status displayer, while an "operation" failure should
 * lead to a CallFailed status and clearing the current call on the data handler.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestClickToDialActionCallback
{
    ClickToDialActionCallback clickToDialActionCallback;

    /**
     * Fixed values let the request-parameter and data-ID checks compare exact strings.
     */
    private static final String SOURCE_NUMBER = "123";
    private static final String TARGET_NUMBER = "456";
    private static final String DEVICE_ID = "xyz";
    private static final String CALL_1_ID = "call1abc";
    private static final String CALL_2_ID = "call2abc";

    @Mock
    CommPortalService commPortalService;
    @Mock
    ClickToDialDataHandler clickToDialDataHandler;
    @Mock
    ClickToDialStatusDisplayer clickToDialStatusDisplayer;
    @Mock
    ClickToDialCallStatus clickToDialCallStatus;

    @Before
    public void setup()
    {
        // Tests that need the prompting variant rebuild the callback themselves.
        clickToDialActionCallback = createCallback(true);
    }

    @Test
    public void testMultipleActionsCompleted()
    {
        ArgumentCaptor<CPDataRegistrationWithDataCallback>
                cpDataRegistrationArgumentCaptor
                = ArgumentCaptor.forClass(CPDataRegistrationWithDataCallback.class);
        // Two successful responses in a row with different call IDs should each lead to their own
        // registration.
        clickToDialActionCallback.onActionComplete(getJson(CALL_1_ID, null));
        clickToDialActionCallback.onActionComplete(getJson(CALL_2_ID, null));
        // The network-error callback is expected to be null; the cast picks the overload of
        // registerForNotificationsWithData.
        Mockito.verify(commPortalService, Mockito.times(2))
                .registerForNotificationsWithData(
                        cpDataRegistrationArgumentCaptor.capture(),
                        (CPOnNetworkErrorCallback) Mockito.isNull());
        final List<CPDataRegistrationWithDataCallback>
                dataRegistrationWithDataCallbacks
                = cpDataRegistrationArgumentCaptor.getAllValues();
        MatcherAssert.assertThat(dataRegistrationWithDataCallbacks, Matchers.hasSize(2));
        // Captured values come back in call order, so index 0 belongs to the first response.
        Assert.assertEquals("Connection[" + CALL_1_ID + "]",
                dataRegistrationWithDataCallbacks.get(0).getCPDataID());
        Assert.assertEquals("Connection[" + CALL_2_ID + "]",
                dataRegistrationWithDataCallbacks.get(1).getCPDataID());
        Mockito.verify(clickToDialStatusDisplayer).setCallId(CALL_1_ID);
        Mockito.verify(clickToDialStatusDisplayer).setCallId(CALL_2_ID);
    }

    @Test
    public void testCallFailedInvalidNumber()
    {
        // Inside the try block every ClickToDialCallStatus built is a mock; the lambda stores it
        // in the field so the verify below can match the exact object the callback passed. The
        // settings give CallFailed, null and INVALID_SOURCE as the mock's constructor arguments.
        try (MockedConstruction<ClickToDialCallStatus>
                     clickToDialCallStatusMockedConstruction
                     = Mockito.mockConstruction(ClickToDialCallStatus.class,
                Mockito.withSettings().useConstructor(
                        ClickToDialCallStatus.CallStatus.CallFailed,
                        null,
                        ClickToDialCallStatus.CallFailReason.INVALID_SOURCE),
                (mock, context) -> {
                    clickToDialCallStatus = mock;
                }
        ))
        {
            // getJson(null, "invalidCallingNumber") yields a one-element array whose object holds
            // only "operation": "invalidCallingNumber".
            clickToDialActionCallback
                    .onActionComplete(getJson(null, "invalidCallingNumber"));
            Mockito.verify(clickToDialStatusDisplayer).setStatus(clickToDialCallStatus);
        }
    }

    @Test
    public void testCallFailedUnknownReason()
    {
        // Same setup as the invalid-number test, but with a null fail reason for an operation the
        // callback does not map to a known reason.
        try (MockedConstruction<ClickToDialCallStatus>
                     clickToDialCallStatusMockedConstruction
                     = Mockito.mockConstruction(ClickToDialCallStatus.class,
                Mockito.withSettings().useConstructor(
                        ClickToDialCallStatus.CallStatus.CallFailed,
                        null,
                        null),
                (mock, context) -> {
                    clickToDialCallStatus = mock;
                }
        ))
        {
            clickToDialActionCallback
                    .onActionComplete(getJson(null, "someOtherFailureReason"));
            Mockito.verify(clickToDialStatusDisplayer).setStatus(clickToDialCallStatus);
            // A data error in place of a response fails the call too and ends it, so the user
            // can make another.
            clickToDialActionCallback.onDataError(CPDataError.noSuchObject);
            Mockito.verify(clickToDialStatusDisplayer).setStatus(clickToDialCallStatus);
            // clearCurrentCall is counted across the failed response and the data error together,
            // hence exactly two calls.
            Mockito.verify(clickToDialDataHandler, Mockito.times(2)).clearCurrentCall();
        }
    }

    @Test
    public void testGetRequestParams()
    {
        // false should give autoOriginate "prompt"; true should give "doNotPrompt".
        clickToDialActionCallback = createCallback(false);
        Map<String, Object> requestParams
                = clickToDialActionCallback.getRequestParams();
        // callingDevice carries the source number and calledDirectoryNumber the target number.
        Assert.assertEquals(SOURCE_NUMBER, requestParams.get("callingDevice"));
        Assert.assertEquals("prompt", requestParams.get("autoOriginate"));
        Assert.assertEquals(TARGET_NUMBER, requestParams.get("calledDirectoryNumber"));
        // just test the doNotPrompt path
        clickToDialActionCallback = createCallback(true);
        requestParams = clickToDialActionCallback.getRequestParams();
        Assert.assertEquals("doNotPrompt", requestParams.get("autoOriginate"));
    }

    /**
     * Shares the mocked data handler, status displayer and CommPortalService across all callbacks,
     * so verifications see calls from every callback built in a test.
     */
    private ClickToDialActionCallback createCallback(boolean autoOriginate)
    {
        return new ClickToDialActionCallback(SOURCE_NUMBER, TARGET_NUMBER,
                autoOriginate, clickToDialDataHandler,
                clickToDialStatusDisplayer, commPortalService);
    }

    /**
     * Builds a one-element JSON array string in the form the callback parses. With a call ID, the
     * object has objectType "MakeCallResponse" and a callingDevice object holding callID and
     * deviceID "xyz"; for example getJson("call1abc", null) carries callID "call1abc". Without
     * one, it has only "operation" set to failureReason. Key order in the text may vary, since
     * json-simple objects are maps.
     */
    private String getJson(String callID, String failureReason)
    {
        JSONObject messageData = new JSONObject();
        if(callID != null)
        {
            JSONObject callingDeviceData =  new JSONObject();
            callingDeviceData.put("callID", callID);
            callingDeviceData.put("deviceID", DEVICE_ID);
            messageData.put("callingDevice", callingDeviceData);
            messageData.put("objectType", "MakeCallResponse");
        }
        else
        {
            messageData.put("operation", failureReason);
        }
        JSONArray array = new JSONArray();
        array.add(messageData);
        return array.toString();
    }
}
