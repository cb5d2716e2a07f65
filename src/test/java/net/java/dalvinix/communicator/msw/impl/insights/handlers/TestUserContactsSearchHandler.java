/*
 * Checks that the contacts search handler logs the plain event name "User - Contacts - Search" and
 * needs no parameters.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserContactsSearchHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserContactsSearchHandler
{
    @Mock
    InsightsServiceImpl insightsService;

    @Test
    public void testHandleEvent()
    {
        UserContactsSearchHandler userContactsSearchHandler = new UserContactsSearchHandler();
        // Passing null instead of a map shows that the handler reads no parameters before logging.
        userContactsSearchHandler.handleEvent(insightsService, null);
        Mockito.verify(insightsService).logEvent("User - Contacts - Search");
    }
}
