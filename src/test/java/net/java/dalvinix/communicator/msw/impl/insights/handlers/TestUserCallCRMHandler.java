/*
 * Checks how the CRM call handler maps the boolean GUI_CALL_CRM_RESULT parameter onto a logged
 * "User - Call - CRM" event. Each test builds a new handler and captures the parameter map passed
 * to the mocked service's logEvent. It then checks that Type is always audio and that Result
 * matches the flag.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserCallCRMHandler {
    @Mock
    InsightsServiceImpl insightsService;

    UserCallCRMHandler userCallCRMHandler;

    @Before
    public void setUp() {
        userCallCRMHandler = new UserCallCRMHandler();
    }

    /**
     * A false flag must be logged as the Success value.
     */
    @Test
    public void testHandleEventCRMAudioCallSuccess() {
        userCallCRMHandler.handleEvent(insightsService, Map.of(GuiParameterInfo.GUI_CALL_CRM_RESULT.name(),
                false));

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        // Captures the single logged parameter map so that its Type and Result entries can be read
        // back.
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - CRM"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.AUDIO.getValue$maxanalytics(), params.get("Type"));
        Assert.assertEquals(AnalyticsResult.Success.INSTANCE.getValue(), params.get("Result"));
    }

    /**
     * A true flag must be logged as the FailureUnknown value, not as Success.
     */
    @Test
    public void testHandleEventCRMAudioCallFailure() {
        userCallCRMHandler.handleEvent(insightsService, Map.of(GuiParameterInfo.GUI_CALL_CRM_RESULT.name(),
                true));

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - CRM"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.AUDIO.getValue$maxanalytics(), params.get("Type"));
        Assert.assertEquals(AnalyticsResult.FailureUnknown.INSTANCE.getValue(), params.get("Result"));
    }
}
