/*
 * Drives the leave-room handler with each insights result code and checks which AnalyticsResult it
 * passes to the static ImKt.userImLeave call. Each test builds a one-entry parameter map keyed by
 * the INSIGHTS_RESULT_CODE name. The static mock of ImKt records the call, and a captor pulls out
 * the result for comparison. The static mock is opened before and closed after every test.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsImError;
import com.metaswitch.maxanalytics.event.AnalyticsImGroupFailure;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.enums.InsightsResultCode;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserImLeaveRoomHandler {

    @Mock
    InsightsServiceImpl insightsService;
    MockedStatic<ImKt> imKtMockedStatic;
    /**
     * Recreated in setup so no captured value carries over between tests.
     */
    ArgumentCaptor<AnalyticsResult> captor;

    UserImLeaveRoomHandler handler = new UserImLeaveRoomHandler();

    @Before
    public void setup() {
        imKtMockedStatic = Mockito.mockStatic(ImKt.class);
        captor = ArgumentCaptor.forClass(AnalyticsResult.class);
    }

    @After
    public void after() {
        imKtMockedStatic.close();
    }

    @Test
    public void testLeaveRoomSuccess() {
        handleAndVerifyEvent(InsightsResultCode.SUCCESS, AnalyticsResult.Success.INSTANCE);
    }

    @Test
    public void testLeaveRoomUserCancelled() {
        handleAndVerifyEvent(InsightsResultCode.USER_CANCELLED, AnalyticsResult.UserCancelled.INSTANCE);
    }

    @Test
    public void testLeaveRoomInvalidJID() {
        handleAndVerifyEvent(InsightsResultCode.ROOM_JID_NOT_VALID,
                new AnalyticsResult.Failure(AnalyticsImGroupFailure.ROOM_JID_NOT_VALID));
    }

    @Test
    public void testLeaveRoomNotInRoom() {
        // Unlike the remove-participant and update-subject tests, leaving maps NOT_IN_ROOM to a
        // specific group failure rather than an unknown failure.
        handleAndVerifyEvent(InsightsResultCode.NOT_IN_ROOM,
                new AnalyticsResult.Failure(AnalyticsImGroupFailure.NOT_IN_ROOM));
    }

    @Test
    public void testLeaveRoomXMPPError() {
        handleAndVerifyEvent(InsightsResultCode.XMPP_ERROR,
                new AnalyticsResult.Failure(AnalyticsImError.XMPP_ERROR));
    }

    private void handleAndVerifyEvent(InsightsResultCode resultCode, AnalyticsResult result) {
        handler.handleEvent(insightsService, Map.of(CommonParameterInfo.INSIGHTS_RESULT_CODE.name(), resultCode));
        // The eq matcher is needed because Mockito requires every argument to be a matcher once
        // the captor is used as one.
        imKtMockedStatic.verify(() -> ImKt.userImLeave(ArgumentMatchers.eq(insightsService), captor.capture()));
        AnalyticsResult capturedResult = captor.getValue();
        // Comparing the getValue strings rather than the result objects keeps the check
        // independent of how AnalyticsResult defines equality for the freshly built Failure
        // instances.
        Assert.assertEquals(result.getValue(), capturedResult.getValue());
    }

}
