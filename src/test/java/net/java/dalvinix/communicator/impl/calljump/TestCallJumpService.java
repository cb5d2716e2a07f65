package net.java.dalvinix.communicator.impl.calljump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsSkeleton;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalSkeleton;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ConfigurationServiceSkeleton;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Assert;
import org.junit.Test;

/**
 * TestCallJumpService is a unit test for the class CallJumpService.
 * Each test builds JSON call data in the shape of a CallJump update and checks how it is
 * extracted or reevaluated.
 */
public class TestCallJumpService
{
    private static final String CALL_STATE_CONNECTED = "connected";
    private static final String CALL_STATE_RINGING = "ringing";
    private static final String CALL_TYPE_NORMAL = "normal";
    private static final String CALLER_NUMBER = "2345551234";
    private static final String CALLEE_NUMBER = "2345554321";
    /**
     * Appended to the caller number to form each test callID. For example, CALLER_NUMBER gives
     * "2345551234" followed by this suffix, which the extraction tests compare against.
     */
    private static final String CALL_ID_SUFFIX = "-e6c5-4ac3-bcb0-a264a93f6890_++1++7e1a4a4390b7ffe115f48a43";

    /**
     * JUnit builds a new instance of this class for every test method, so each test gets fresh
     * skeleton services and a fresh service. State left by handleNewCall in one test never reaches
     * another.
     */
    private final ConfigurationService mConfigService = new ConfigurationServiceSkeleton();
    private final AnalyticsService mAnalyticsService = new AnalyticsSkeleton();
    private final CommPortalService mCommPortalService = new CommPortalSkeleton();
    private final CallJumpServiceImpl mCallJumpService =
        new CallJumpServiceImpl(mConfigService, mAnalyticsService, mCommPortalService);

    private final TestCallJumpComponent mCallPullComponent = new TestCallJumpComponent();
    private final TestCallJumpComponent mCallPushComponent = new TestCallJumpComponent();

    /**
     * Tests whether extractCallData will return an empty list if there are no active calls
     */
    @Test
    public void testExtractCallDataNoCalls()
    {
        // An empty map gives an empty "calls" array, which must produce an empty list rather than
        // null.
        String testDataNoCalls = getTestDataString(Collections.emptyMap());
        List<CallData> result = mCallJumpService.extractCallData(testDataNoCalls);
        Assert.assertEquals(0, result.size());
    }

    /**
     * Tests whether extractCallData will return an empty list if the only call state is "ringing"
     */
    @Test
    public void testExtractCallDataRinging()
    {
        Map<String, String> ringingCall = Collections.singletonMap(CALLER_NUMBER, CALL_STATE_RINGING);
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(ringingCall));
        Assert.assertEquals(0, result.size());
    }

    /**
     * Tests whether extractCallData will return a list with data in it when there is a single "connected" call
     */
    @Test
    public void testExtractCallDataConnected()
    {
        Map<String, String> connectedCall = Collections.singletonMap(CALLER_NUMBER, CALL_STATE_CONNECTED);
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(connectedCall));

        Assert.assertEquals(1, result.size());
        CallData resultData = result.get(0);
        Assert.assertEquals(CALLER_NUMBER, resultData.getCallerNumber());
        Assert.assertEquals(CALLER_NUMBER + CALL_ID_SUFFIX, resultData.getCallID());
        Assert.assertEquals(CALL_STATE_CONNECTED, resultData.getCallState());
        Assert.assertEquals(CALL_TYPE_NORMAL, resultData.getCallType());
    }

    /**
     * Tests whether extractCallData will return call data if a "connected" call is anonymous
     */
    @Test
    public void testExtractCallDataConnectedAnonymous()
    {
        // singletonMap accepts a null key, which stands for an anonymous caller with no
        // callerNumber field.
        Map<String, String> anonymousCall = Collections.singletonMap(null, CALL_STATE_CONNECTED);
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(anonymousCall));

        Assert.assertEquals(1, result.size());
        CallData resultData = result.get(0);
        Assert.assertNull(resultData.getCallerNumber());
        // The test call ID of an anonymous call starts with "null" in place of the caller number
        Assert.assertEquals("null" + CALL_ID_SUFFIX, resultData.getCallID());
        Assert.assertEquals(CALL_STATE_CONNECTED, resultData.getCallState());
        Assert.assertEquals(CALL_TYPE_NORMAL, resultData.getCallType());
    }

    /**
     * Tests whether extractCallData will return call data for all "connected" calls
     */
    @Test
    public void testExtractCallDataConnectedMultiple()
    {
        // Test two connected calls with one ringing call
        Map<String, String> multipleCalls = new HashMap<>();
        multipleCalls.put(CALLER_NUMBER, CALL_STATE_CONNECTED);
        multipleCalls.put(CALLEE_NUMBER, CALL_STATE_RINGING);
        // The null key is a second connected anonymous call. Together with the ringing call this
        // gives three JSON entries, of which only the two connected ones are extracted.
        multipleCalls.put(null, CALL_STATE_CONNECTED);
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(multipleCalls));

        Assert.assertEquals(2, result.size());

        CallData resultData1 = result.get(0);
        Assert.assertEquals(CALLER_NUMBER, resultData1.getCallerNumber());
        Assert.assertEquals(CALLER_NUMBER + CALL_ID_SUFFIX, resultData1.getCallID());
        Assert.assertEquals(CALL_STATE_CONNECTED, resultData1.getCallState());
        Assert.assertEquals(CALL_TYPE_NORMAL, resultData1.getCallType());

        CallData resultData2 = result.get(1);
        Assert.assertNull(resultData2.getCallerNumber());
        // The test call ID of an anonymous call starts with "null" in place of the caller number
        Assert.assertEquals("null" + CALL_ID_SUFFIX, resultData2.getCallID());
        Assert.assertEquals(CALL_STATE_CONNECTED, resultData2.getCallState());
        Assert.assertEquals(CALL_TYPE_NORMAL, resultData2.getCallType());
    }

    /**
     * Tests whether extractCallData returns null if the JSON object is invalid
     */
    @Test
    public void testExtractCallDataInvalidJson()
    {
        // Unparseable input yields null, which is distinct from the empty list returned for a
        // valid update with no calls.
        List<CallData> result = mCallJumpService.extractCallData("}{::bad-json{");
        Assert.assertNull(result);
    }

    /**
     * Tests reevaluate call data for a basic call push enabled state
     */
    @Test
    public void testCallPushEnabled()
    {
        CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), false, true);
    }

    /**
     * Tests reevaluate call data for a basic call pull enabled state
     */
    @Test
    public void testCallPullEnabled()
    {
        CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), true, false);
    }

    /**
     * Tests whether call push is enabled when there is no caller number
     */
    @Test
    public void testCallPushAnonymousEnabled()
    {
        CallData callData = getTestCallData(null, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), false, true);
    }

    /**
     * Tests whether call pull is enabled when there is no caller number
     */
    @Test
    public void testCallPullAnonymousEnabled()
    {
        CallData callData = getTestCallData(null, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), true, false);
    }

    /**
     * Tests whether neither CallJump mode is enabled if there aren't any calls
     */
    @Test
    public void testCallJumpDisabledNoCalls()
    {
        assertCallJumpEnabledState(new ArrayList<>(), false, false);
    }

    /**
     * Tests whether neither CallJump mode is enabled if there is more than one call
     */
    @Test
    public void testCallJumpDisabledMultipleCalls()
    {
        List<CallData> multipleCalls = new ArrayList<>();
        multipleCalls.add(getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED));
        multipleCalls.add(getTestCallData(null, CALL_STATE_CONNECTED));
        // Two connected calls disable both modes, even though each call alone would enable one of
        // them.
        assertCallJumpEnabledState(multipleCalls, false, false);
    }

    /**
     * Given a certain call data, make several checks to ensure we are accurately reevaluating it
     */
    private void assertCallJumpEnabledState(List<CallData> callData, boolean isPull, boolean isPush)
    {
        // We should never expect call pull and call push to be enabled at the same time
        Assert.assertFalse( isPull && isPush);

        // First enable call push mode by mocking a new call
        if (isPush)
        {
            // Call push is only expected after a new call has been handled. Without this step the
            // same single connected call enables pull instead, as the paired pull and push tests
            // show.
            mCallJumpService.handleNewCall(null);
        }
        // The account is registered and both components subscribe before reevaluating, so the
        // result of reevaluateCallData reaches the mock components through setEnabled.
        mCallJumpService.handleAccountRegistered();
        mCallJumpService.registerForCallPullUpdates(mCallPullComponent);
        mCallJumpService.registerForCallPushUpdates(mCallPushComponent, null);

        // Only a list of exactly one call is passed on to an enabled component. With zero or two
        // calls the expected data is null.
        CallData callJumpData = (callData.size() == 1) ? callData.get(0) : null;
        mCallJumpService.reevaluateCallData(callData);

        Assert.assertEquals(isPull, mCallPullComponent.getEnabledState());
        // A component that is not enabled is expected to hold null call data, not the stale call.
        Assert.assertEquals((isPull) ? callJumpData : null, mCallPullComponent.getCallData());
        Assert.assertEquals(isPush, mCallPushComponent.getEnabledState());
        Assert.assertEquals((isPush) ? callJumpData : null, mCallPushComponent.getCallData());
    }

    /**
     * Construct a JSON string representation of a CurrentCalls update event for testing.
     * The event's "data.calls" array holds one entry per call in the given map, and
     * "objectIdentity.line" is set to the callee number.
     *
     * @param callsMap A Map of calls containing
     *                 key = { callerNumber } and value = { callState };
     *                 entries with a null call state are skipped
     *
     * @return A string of the test data corresponding to the params passed into this method
     */
    private String getTestDataString(Map<String, String> callsMap)
    {
        StringJoiner calls = new StringJoiner(",");
        for (String callerNumber: callsMap.keySet())
        {
            String callState = callsMap.get(callerNumber);
            // Entries with a null state are dropped, so the map can only describe calls that have
            // a state.
            if (callState != null)
            {
                calls.add(getTestCallString(callerNumber, callState));
            }
        }
        // The line object is always the callee number, whatever callers are in the map.
        return "[{ \"data\": { \"calls\":[ " + calls + "] }, " +
               "\"objectIdentity\": {\"line\": \"" + CALLEE_NUMBER + "\"}, " +
               "\"subscription\":\"CurrentCalls\", \"eventType\": \"Update\", }]";
    }

    /**
     * Construct a JSON string representation of a single call for testing.
     *
     * @param callerNumber The caller number for the call
     * @param callState The state of the call
     * @return A JSON string of a single call corresponding to the parameters passed in
     */
    private String getTestCallString(String callerNumber, String callState)
    {
        // null callerNumber is expected to yield the JSON field being left out of the object
        String callerNumberString = (callerNumber == null) ? "" : "\"callerNumber\":\"" + callerNumber + "\", ";
        return "{\"callState\":\"" + callState + "\", " +
               callerNumberString +
               "\"callType\":\"normal\", " +
               "\"callID\":\"" + callerNumber + CALL_ID_SUFFIX + "\"} ";

    }

    /**
     * Construct the CallData of a single call for testing.
     *
     * @param callerNumber The caller number for the call
     * @param callState The state of the call
     * @return The CallData of a single call corresponding to the parameters passed in,
     *         or null if the call JSON could not be parsed
     */
    private CallData getTestCallData(String callerNumber, String callState)
    {
        CallData callData = null;
        JSONObject call = null;
        JSONParser parser = new JSONParser();
        try
        {
            call = (JSONObject) parser.parse(getTestCallString(callerNumber, callState));
        }
        catch (ParseException e)
        {
            // Assert.fail throws, so the null check below only matters if parsing returned null
            // without an exception.
            Assert.fail(e.toString());
        }
        if (call != null)
        {
            callData = new CallData(call);
        }
        return callData;
    }

    /**
     * Mocks an implementation of a CallJumpComponent for testing purposes
     */
    private class TestCallJumpComponent implements CallJumpComponent
    {
        /**
         * A component that setEnabled never called reads as disabled with no call data, which
         * matches the expected state for the no-call and multiple-call cases.
         */
        private boolean mEnabled = false;
        private CallData mCallData = null;

        @Override
        public void setEnabled(boolean xiEnabled, CallData xiCallData)
        {
            mEnabled = xiEnabled;
            mCallData = xiCallData;
        }

        /**
         * Data errors are ignored, so these tests check only the enabled state and the call data.
         */
        @Override
        public void onDataError(CallJumpService.CallJumpResult xiErrorStatus) {}

        private boolean getEnabledState()
        {
            return mEnabled;
        }

        private CallData getCallData()
        {
            return mCallData;
        }
    }
}
