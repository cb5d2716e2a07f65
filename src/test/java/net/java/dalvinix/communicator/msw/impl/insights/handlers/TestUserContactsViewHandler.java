/*
 * Checks that the contact view handler, reading no parameters, logs one InsightsEvent named for
 * viewing a contact, with a Type property holding the MAX contact type.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ContactType;

import java.util.Map;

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
 * Tests for UserContactsViewHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserContactsViewHandler
{
    @Mock
    InsightsServiceImpl insightsService;

    @Test
    public void testHandleEvent()
    {
        // Captures the logged event so that its name and properties can be asserted separately
        // instead of matched as a whole.
        ArgumentCaptor<InsightsEvent> insightsEventArgumentCaptor =
                ArgumentCaptor.forClass(InsightsEvent.class);

        UserContactsViewHandler userContactsViewHandler = new UserContactsViewHandler();
        userContactsViewHandler.handleEvent(insightsService, null);
        Mockito.verify(insightsService).logEvent(insightsEventArgumentCaptor.capture());
        Map<String, String> properties =
                insightsEventArgumentCaptor.getValue().getProperties();
        Assert.assertEquals("User - Contacts - View contact",
                insightsEventArgumentCaptor.getValue().getEventType());
        // The expected Type is the value string taken from ContactType.MAX, not its enum name,
        // unlike the SMS test, which uses name().
        Assert.assertEquals(ContactType.MAX.getValue$maxanalytics(), properties.get("Type"));
    }
}
