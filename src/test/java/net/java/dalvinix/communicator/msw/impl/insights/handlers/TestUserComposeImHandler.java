/*
 * Checks that the IM compose handler logs a fixed plain event name on the insights service.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserComposeImHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserComposeImHandler
{
    @Mock
    InsightsServiceImpl insightsService;

    UserComposeImHandler handler = new UserComposeImHandler();

    @Test
    public void testUserComposeImEvent()
    {
        // A null parameter map is passed, so the handler must reach logEvent without reading any
        // parameter.
        handler.handleEvent(insightsService, null);
        Mockito.verify(insightsService).logEvent("User - IM - Open composer");
    }
}
