/*
 * Checks that the email handler logs one event named for opening the email composer, with a single
 * Result property taken from the INSIGHTS_RESULT_CODE parameter. Both tests go through
 * handleAndVerifyEvent, which runs the handler, captures the logged InsightsEvent and compares its
 * name and properties.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.enums.InsightsResultCode;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserEmailHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserEmailHandler
{
    UserEmailHandler handler = new UserEmailHandler();

    @Mock
    InsightsServiceImpl insightsService;

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own captor and
     * no captured values carry over between tests.
     */
    ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);

    @Test
    public void testUserEmailSuccessful()
    {
        handleAndVerifyEvent(InsightsResultCode.SUCCESS, AnalyticsResult.Success.INSTANCE);
    }

    @Test
    public void testUserEmailFailure()
    {
        handleAndVerifyEvent(InsightsResultCode.FAILURE_UNKNOWN, AnalyticsResult.FailureUnknown.INSTANCE);
    }

    private void handleAndVerifyEvent(InsightsResultCode resultCode, AnalyticsResult result)
    {
        // SUCCESS is expected to become the Success value and FAILURE_UNKNOWN the FailureUnknown
        // value; the map holds the enum itself, not its name.
        handler.handleEvent(insightsService,
                Map.of(CommonParameterInfo.INSIGHTS_RESULT_CODE.name(), resultCode));
        Mockito.verify(insightsService).logEvent(captor.capture());
        InsightsEvent verifiedEvent = captor.getValue();
        Assert.assertEquals("User - Email - Open composer", verifiedEvent.getEventType());
        // Exactly one property is expected: unlike the SMS compose event, no Type is added.
        Assert.assertTrue(verifiedEvent.getProperties().size() == 1);
        Assert.assertEquals(result.getValue(),
                verifiedEvent.getProperties().get("Result"));
    }
}
