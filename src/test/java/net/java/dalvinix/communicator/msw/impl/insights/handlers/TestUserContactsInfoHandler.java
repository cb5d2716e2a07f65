/*
 * Checks that the contact info handler forwards to the static userCopyContactInfo analytics
 * function with the same insights service.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ContactsKt;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserContactsInfoHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserContactsInfoHandler
{
    @Mock
    InsightsServiceImpl insightsService;

    @Test
    public void testHandleEvent()
    {
        // try-with-resources scopes the static mock to this test and closes it even if verify
        // throws, so ContactsKt behaves normally again afterwards.
        try (MockedStatic<ContactsKt> contactsKtMockedStatic = Mockito.mockStatic(
                ContactsKt.class))
        {
            UserContactsInfoHandler userContactsInfoHandler = new UserContactsInfoHandler();
            userContactsInfoHandler.handleEvent(insightsService, null);
            // The map is null, so the handler is expected to need no parameters.
            contactsKtMockedStatic.verify(
                    () -> ContactsKt.userCopyContactInfo(insightsService));
        }
    }
}
