/*
 * Checks that the remove-participant handler turns each insights result code into the
 * AnalyticsResult given to the static ImKt.userImRemoveParticipant call. A one-entry map keyed by
 * the INSIGHTS_RESULT_CODE name goes into the handler. The per-test static mock of ImKt records
 * the call, and a captor supplies the result, which is compared by its string value.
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
public class TestUserImRemoveParticipantHandler {

    @Mock
    InsightsServiceImpl insightsService;
    /**
     * Opened in setup and closed in after for every test, since an unclosed static mock keeps ImKt
     * mocked on this thread and makes the next mockStatic of ImKt fail.
     */
    MockedStatic<ImKt> imKtMockedStatic;
    ArgumentCaptor<AnalyticsResult> captor;

    UserImRemoveParticipantHandler handler = new UserImRemoveParticipantHandler();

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
    public void testRemoveParticipantSuccess() {
        handleAndVerifyEvent(InsightsResultCode.SUCCESS, AnalyticsResult.Success.INSTANCE);
    }

    @Test
    public void testRemoveParticipantUserCancelled() {
        handleAndVerifyEvent(InsightsResultCode.USER_CANCELLED, AnalyticsResult.UserCancelled.INSTANCE);
    }

    @Test
    public void testRemoveParticipantInvalidJID() {
        handleAndVerifyEvent(InsightsResultCode.ROOM_JID_NOT_VALID,
                new AnalyticsResult.Failure(AnalyticsImGroupFailure.ROOM_JID_NOT_VALID));
    }

    @Test
    public void testRemoveParticipantXMPPError() {
        handleAndVerifyEvent(InsightsResultCode.XMPP_ERROR,
                new AnalyticsResult.Failure(AnalyticsImError.XMPP_ERROR));
    }

    @Test
    public void testRemoveParticipantUnknownError() {
        // Here NOT_IN_ROOM is expected to give FailureUnknown, whereas the leave-room handler maps
        // the same code to a specific group failure.
        handleAndVerifyEvent(InsightsResultCode.NOT_IN_ROOM, AnalyticsResult.FailureUnknown.INSTANCE);
    }

    private void handleAndVerifyEvent(InsightsResultCode resultCode, AnalyticsResult result) {
        handler.handleEvent(insightsService, Map.of(CommonParameterInfo.INSIGHTS_RESULT_CODE.name(), resultCode));
        // The mock is wrapped in eq because the captor counts as a matcher, and Mockito then needs
        // matchers for every argument.
        imKtMockedStatic.verify(() -> ImKt.userImRemoveParticipant(ArgumentMatchers.eq(insightsService), captor.capture()));
        AnalyticsResult capturedResult = captor.getValue();
        Assert.assertEquals(result.getValue(), capturedResult.getValue());
    }

}
