/*
 * Checks that the SMS compose handler logs one InsightsEvent with a fixed name and exactly two
 * properties: a success result and the MAX SMS type. The event is taken from logEvent with an
 * ArgumentCaptor so that its fields can be asserted one by one.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.SmsType;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserComposeSmsHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserComposeSmsHandler
{
    @Mock
    InsightsServiceImpl insightsService;

    UserComposeSmsHandler handler = new UserComposeSmsHandler();

    /**
     * Captures the InsightsEvent object passed to logEvent, since verify alone would need an equal
     * object to match.
     */
    ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);

    @Test
    public void testUserComposeSmsEvent()
    {
        // The null map shows the handler needs no parameters to build this event.
        handler.handleEvent(insightsService, null);
        Mockito.verify(insightsService).logEvent(captor.capture());
        InsightsEvent verifiedEvent = captor.getValue();
        Assert.assertEquals("User - SMS - Open composer", verifiedEvent.getEventType());
        // The size check makes sure no property is added beyond Result and Type.
        Assert.assertTrue(verifiedEvent.getProperties().size() == 2);
        Assert.assertEquals(AnalyticsResult.Success.INSTANCE.getValue(),
                verifiedEvent.getProperties().get("Result"));
        Assert.assertEquals(SmsType.MAX.name(),
                verifiedEvent.getProperties().get("Type"));
    }
}
