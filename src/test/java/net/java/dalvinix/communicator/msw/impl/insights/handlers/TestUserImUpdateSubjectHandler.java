/*
 * Checks how the update-subject handler translates insights result codes into the AnalyticsResult
 * passed to the static ImKt.userImUpdateSubject call. Each test hands the handler a map holding
 * only the result code under the INSIGHTS_RESULT_CODE name. It then verifies the static call
 * through the mock of ImKt opened in setup and reads the result back with a captor.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsImError;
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
public class TestUserImUpdateSubjectHandler {

    @Mock
    InsightsServiceImpl insightsService;
    MockedStatic<ImKt> imKtMockedStatic;
    ArgumentCaptor<AnalyticsResult> captor;

    UserImUpdateSubjectHandler handler = new UserImUpdateSubjectHandler();

    @Before
    public void setup() {
        imKtMockedStatic = Mockito.mockStatic(ImKt.class);
        captor = ArgumentCaptor.forClass(AnalyticsResult.class);
    }

    @After
    public void after() {
        // Closing releases the thread-bound static mock so the next test's setup can create a new
        // one.
        imKtMockedStatic.close();
    }

    @Test
    public void testUpdateSubjectSuccess() {
        handleAndVerifyEvent(InsightsResultCode.SUCCESS, AnalyticsResult.Success.INSTANCE);
    }

    @Test
    public void testUpdateSubjectUserCancelled() {
        handleAndVerifyEvent(InsightsResultCode.USER_CANCELLED, AnalyticsResult.UserCancelled.INSTANCE);
    }

    @Test
    public void testUpdateSubjectXMPPError() {
        handleAndVerifyEvent(InsightsResultCode.XMPP_ERROR,
                new AnalyticsResult.Failure(AnalyticsImError.XMPP_ERROR));
    }

    @Test
    public void testUpdateSubjectUnknownError() {
        // NOT_IN_ROOM, which the leave-room handler maps to a group failure, is expected here to
        // give FailureUnknown. This pins down the result for a code outside the success, cancel
        // and XMPP cases.
        handleAndVerifyEvent(InsightsResultCode.NOT_IN_ROOM, AnalyticsResult.FailureUnknown.INSTANCE);
    }

    private void handleAndVerifyEvent(InsightsResultCode resultCode, AnalyticsResult result) {
        handler.handleEvent(insightsService, Map.of(
                CommonParameterInfo.INSIGHTS_RESULT_CODE.name(), resultCode));
        imKtMockedStatic.verify(() -> ImKt.userImUpdateSubject(ArgumentMatchers.eq(insightsService), captor.capture()));
        AnalyticsResult capturedResult = captor.getValue();
        // Only the string values are compared, so a new Failure built here matches the handler's
        // own instance by content.
        Assert.assertEquals(result.getValue(), capturedResult.getValue());
    }

}
