package net.java.dalvinix.communicator.impl.calljump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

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
import net.java.dalvinix.communicator.slick.configuration.ConfigurationServiceSkeleton;

import org.jitsi.service.configuration.ConfigurationService;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Test;

public class TestCallJumpService {

    //
    // Constants.
    //

    // Some test call json strings.
    private static final String CALL_STATE_CONNECTED = "connected";
    private static final String CALL_STATE_RINGING = "ringing";
    private static final String CALL_TYPE_NORMAL = "normal";
    private static final String CALLER_NUMBER = "2345551234";
    private static final String CALLEE_NUMBER = "2345554321";
    /**
     * Appended to the caller number to form each test callID, so IDs stay distinct per caller.
     */
    private static final String CALL_ID_SUFFIX =
            "-e6c5-4ac3-bcb0-a264a93f6890_++1++7e1a4a4390b7ffe115f48a43";


    //
    // Members.
    //

    private final ConfigurationService mConfigService = new ConfigurationServiceSkeleton();
    private final AnalyticsService mAnalyticsService = new AnalyticsSkeleton();
    private final CommPortalService mCommPortalService = new CommPortalSkeleton();
    /**
     * JUnit creates a new test instance for each test method, so this service and both components
     * start fresh for every test.
     */
    private final CallJumpServiceImpl mCallJumpService = new CallJumpServiceImpl(
            mConfigService, mAnalyticsService, mCommPortalService);

    // Two test CallJumpComponent implementations to handle receiving updates.
    // One is used for the Call Pull case, and one for the Call Push case.
    private final TestCallJumpComponent mCallPullComponent = new TestCallJumpComponent();
    /**
     * Both components start disabled with no call data. A test that never triggers setEnabled
     * still sees false and null.
     */
    private final TestCallJumpComponent mCallPushComponent = new TestCallJumpComponent();


    //
    // Tests.
    //

    @Test
    public void testExtractCallDataNoCalls() {
        // If there are no calls, none should be returned.
        String testDataNoCalls = getTestDataString(Collections.emptyMap());
        List<CallData> result = mCallJumpService.extractCallData(testDataNoCalls);
        assertEquals(0, result.size());
    }

    @Test
    public void testExtractCallDataRinging() {
        // The call is ringing, so it shouldn't be present in the output list.
        Map<String, String> ringingCall = Collections.singletonMap(CALLER_NUMBER, CALL_STATE_RINGING);
        // A ringing call is filtered out. Only connected calls count as live for Call Jump.
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(ringingCall));
        assertEquals(0, result.size());
    }

    @Test
    public void testExtractCallDataConnected() {
        // The call is connected, so it should be parsed out as normal.
        Map<String, String> connectedCall = Collections.singletonMap(CALLER_NUMBER, CALL_STATE_CONNECTED);
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(connectedCall));
        assertEquals(1, result.size());
        CallData resultData = result.get(0);
        assertEquals(CALLER_NUMBER, resultData.getCallerNumber());
        assertEquals(CALLER_NUMBER + CALL_ID_SUFFIX, resultData.getCallID());
        assertEquals(CALL_STATE_CONNECTED, resultData.getCallState());
        assertEquals(CALL_TYPE_NORMAL, resultData.getCallType());
    }

    @Test
    public void testExtractCallDataConnectedAnonymous() {
        // The call is connected, so it should be parsed out as normal.
        // This one is an anonymous call, so the caller number should be null.
        Map<String, String> anonymousCall = Collections.singletonMap(null, CALL_STATE_CONNECTED);
        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(anonymousCall));
        assertEquals(1, result.size());
        CallData resultData = result.get(0);
        assertEquals(null, resultData.getCallerNumber());
        // String concatenation turns null into the text "null", which matches the callID that
        // getTestCallString writes for an anonymous call.
        assertEquals(null + CALL_ID_SUFFIX, resultData.getCallID());
        assertEquals(CALL_STATE_CONNECTED, resultData.getCallState());
        assertEquals(CALL_TYPE_NORMAL, resultData.getCallType());
    }

    @Test
    public void testExtractCallDataConnectedMultiple() {
        // There are three current calls on the line. Two of them are connected,
        // and one is ringing.  So only two should be in the output list.
        Map<String, String> multipleCalls = new HashMap<>();
        multipleCalls.put(CALLER_NUMBER, CALL_STATE_CONNECTED);
        multipleCalls.put(CALLEE_NUMBER, CALL_STATE_RINGING);
        // A null key stands for an anonymous caller. HashMap accepts one null key, so only one
        // anonymous call can be described this way.
        multipleCalls.put(null, CALL_STATE_CONNECTED);

        List<CallData> result = mCallJumpService.extractCallData(getTestDataString(multipleCalls));
        // Three calls go in and the ringing one is dropped, leaving 2.
        assertEquals(2, result.size());

        // Validate the first call.
        CallData resultData1 = result.get(0);
        assertEquals(CALLER_NUMBER, resultData1.getCallerNumber());
        assertEquals(CALLER_NUMBER + CALL_ID_SUFFIX, resultData1.getCallID());
        assertEquals(CALL_STATE_CONNECTED, resultData1.getCallState());
        assertEquals(CALL_TYPE_NORMAL, resultData1.getCallType());

        // Validate the second call, which is anonymous.
        CallData resultData2 = result.get(1);
        assertEquals(null, resultData2.getCallerNumber());
        assertEquals(null + CALL_ID_SUFFIX, resultData2.getCallID());
        assertEquals(CALL_STATE_CONNECTED, resultData2.getCallState());
        assertEquals(CALL_TYPE_NORMAL, resultData2.getCallType());
    }

    @Test
    public void testExtractCallDataInvalidJson() {
        // Bad json; extractCallData() should return null.
        List<CallData> result = mCallJumpService.extractCallData("}{::bad-json{");
        // Unparseable input gives null, not an empty list. Callers must tell "no calls" (size 0)
        // apart from "bad data" (null).
        assertEquals(null, result);
    }

    @Test
    public void testCallPushEnabled() {
        // A single live call to a normal phone number should enable Call Push.
        CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), false, true);
    }

    @Test
    public void testCallPullEnabled() {
        // A single live call to a normal phone number should enable Call Pull.
        CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), true, false);
    }

    @Test
    public void testCallPushAnonymousEnabled() {
        // A single live call to an anonymous phone number should enable Call Push.
        CallData callData = getTestCallData(null, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), false, true);
    }

    @Test
    public void testCallPullAnonymousEnabled() {
        // A single live call to an anonymous phone number should enable Call Pull.
        CallData callData = getTestCallData(null, CALL_STATE_CONNECTED);
        assertCallJumpEnabledState(Collections.singletonList(callData), true, false);
    }

    @Test
    public void testCallJumpDisabledNoCalls() {
        // With a list of empty call data, neither Call Push nor Call Pull
        // should be enabled.
        assertCallJumpEnabledState(new ArrayList<>(), false, false);
    }

    @Test
    public void testCallJumpDisabledMultipleCalls() {
        // With multiple live calls, neither Call Push nor Call Pull
        // should be enabled, regardless of each call data being normal or anonymous.
        List<CallData> multipleCalls = new ArrayList<>();
        multipleCalls.add(getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED));
        multipleCalls.add(getTestCallData(null, CALL_STATE_CONNECTED));
        // Two live calls make the choice ambiguous, so both features stay off even though each
        // call alone would qualify.
        assertCallJumpEnabledState(multipleCalls, false, false);
    }


    //
    // Helper methods.
    //

    // Helper method that simulates receiving the provided list of call data as the
    // updated current calls state and validates whether or not Call Pull and
    // Call Push are correctly enabled or disabled. This also simulates making and
    // registering the appropriate components as well as setting up a new call
    // to enable / disable Call Push correctly if necessary.
    private void assertCallJumpEnabledState(
            final List<CallData> callData, final boolean isPull, final boolean isPush) {
        // Pull and Push are never expected to be enabled at the same time for one call list.
        assertFalse(isPull && isPush);

        // Set a new call on the line if Call Push should be active.
        if (isPush) {
            // Push needs a new call on this client before the data is reevaluated. Pull cases skip
            // this step, which is the only thing that tells the two expectations apart for the
            // same call data.
            mCallJumpService.handleNewCall(null);
        }

        // Since this simulates registration having succeeded, call Call Jump's
        // method for handling being notified of this event.
        mCallJumpService.handleAccountRegistered();

        // Simulate unit tests registering for call jump updates with the test appropriate implementation.
        mCallJumpService.registerForCallPullUpdates(mCallPullComponent);
        // Both components are registered in every case. The test then checks that exactly the
        // expected one, or neither, gets enabled.
        mCallJumpService.registerForCallPushUpdates(mCallPushComponent, null);

        // The call Data to expect for components if Call Push or Call Pull will or
        // won't be enabled.
        CallData callJumpData = (callData.size() == 1) ? callData.get(0) : null;

        // Reevaluate which call is eligible for CallJump with that of the supplied list.
        mCallJumpService.reevaluateCallData(callData);

        // Check is Call Pull was correctly enabled or disabled, as well as the call Data passed to the components if necessary.
        assertEquals(isPull, mCallPullComponent.getEnabledState());
        // A component that should stay disabled must also receive null call data, not just a false
        // flag.
        assertEquals(isPull ? callJumpData : null, mCallPullComponent.getCallData());

        // Check is Call Push was correctly enabled or disabled, as well as the call Data passed to the components if necessary.
        assertEquals(isPush, mCallPushComponent.getEnabledState());
        assertEquals(isPush ? callJumpData : null, mCallPushComponent.getCallData());
    }

    // Helper method that generates a mock JSon string of live calls on the line with the supplied availability details.
    private String getTestDataString(final Map<String, String> callsMap) {
        StringJoiner calls = new StringJoiner(",");
        // The calls appear in the JSON in this map's iteration order. For a HashMap that is not
        // insertion order, so any test that reads results by index depends on that order.
        for (String callerNumber : callsMap.keySet()) {
            String callState = callsMap.get(callerNumber);
            // Entries with a null state are left out of the calls array, not written as empty
            // calls.
            if (callState != null) {
                calls.add(getTestCallString(callerNumber, callState));
            }
        }

        return "[{ \"data\": { \"calls\":[ " + calls + "] }, " +
                "\"objectIdentity\": {\"line\": \"" + CALLEE_NUMBER + "\"}, " +
                "\"subscription\":\"CurrentCalls\", " +
                "\"eventType\": \"Update\", " +
                "}]";
    }

    // Helper method that generates a mock JSon string exactly like the one
    // provided as an update notification for CurrentCalls.  It contains only
    // the provided information about a call on the line.
    private String getTestCallString(final String callerNumber, final String callState) {
        // Anonymous calls leave out the callerNumber field entirely rather than writing it as
        // null. This matches an update with no caller.
        String callerNumberString = (callerNumber == null) ? "" :
                "\"callerNumber\":\"" + callerNumber + "\", ";

        // The callID is still built from callerNumber, so a null caller turns into the text "null"
        // in front of the suffix.
        return "{\"callState\":\"" + callState + "\", "
                + callerNumberString + "\"callType\":\"" + CALL_TYPE_NORMAL + "\", "
                + "\"callID\":\"" + callerNumber + CALL_ID_SUFFIX + "\"} ";
    }

    // Helper method that generates a mock Call Data object exactly like the one
    // provided as an update notification for CurrentCalls.
    private CallData getTestCallData(final String callerNumber, final String callState) {
        CallData callData = null;

        // Create the json simple object that fake data is created with to provide the call data instance.
        JSONObject call = null;
        JSONParser parser = new JSONParser();
        try {
            // The call JSON string is parsed with the same builder the update strings use, so
            // CallData objects built here match what extractCallData would produce.
            call = (JSONObject) parser.parse(getTestCallString(callerNumber, callState));
        }
        catch (ParseException e) {
            // fail throws, so a parse error ends the test here instead of returning null.
            fail(e.toString());
        }

        // Create the call Data to be returned if the method parsed the call data successfully.
        if (call != null) {
            callData = new CallData(call);
        }

        return callData;
    }

    //
    // Helper classes.
    //

    /* Test class used to simulate implementations of the CallJumpComponent interface. */
    private class TestCallJumpComponent implements CallJumpComponent {
        // Whether or not Call Pull and Call Push should be enabled for
        // this test component, and if so, what the call Data associated with it is.
        private boolean mEnabled = false;
        private CallData mCallData = null;

        /**
         * Sets the enabled state of Call Pull and Call Push
         * with the provided an eligible call data if enabled.
         *
         * @param xiEnabled Indicates whether the call jump icon should be
         *                  enabled or disabled(or otherwise show an error if
         *                  supported on the current platform)
         * @param xiCallData The call data associated with the call that is eligible to be Call Pull or Call Push.
         */
        @Override
        public void setEnabled(final boolean xiEnabled, final CallData xiCallData) {
            mEnabled = xiEnabled;
            // The data is stored even when disabled, so the test can check that null is passed in
            // that case.
            mCallData = xiCallData;
        }

        /**
         * Used to convey that an operation has failed and the resulting
         * state change of the tools (when performing action steps other than
         * setting enabled or disabled).  The supplied error will be passed
         * to a prompt or other UI mechanism in order to convey error details
         * to an end user.
         *
         * @param xiError The error conveyed if an operation has failed and the
         *                resulting state change of the tools (when performing
         *                action steps other than setting enabled or disabled).
         */
        @Override
        public void onDataError(final CallJumpService.CallJumpResult xiError) {
            // Method not used for unit tests.
        }

        /* Methods used by unit tests to validate if they received the expected callbacks. */
        private boolean getEnabledState() {
            return mEnabled;
        }
        private CallData getCallData() {
            return mCallData;
        }
    }

}
