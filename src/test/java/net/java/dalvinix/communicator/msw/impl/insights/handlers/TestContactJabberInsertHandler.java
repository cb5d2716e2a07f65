/*
 * Checks that ContactJabberInsertHandler turns the CONTACT_ADD_COUNT integer into one "Contacts -
 * Insert" event whose "Count" property is that number as a decimal string.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.verify;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.JabberParameterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestContactJabberInsertHandler {

    @Mock
    InsightsServiceImpl insightsService;

    @Test
    public void testHandleEvent() {

        // Passed as an int and expected back as the string "300".
        int contactsInserted = 300;

        ArgumentCaptor<InsightsEvent> insightsEventArgumentCaptor = ArgumentCaptor.forClass(InsightsEvent.class);

        ContactJabberInsertHandler handler = new ContactJabberInsertHandler();

        handler.handleEvent(
                insightsService,
                Map.of(JabberParameterInfo.CONTACT_ADD_COUNT.name(), contactsInserted)
        );

        // Plain verify means exactly one logEvent call for the whole batch.
        verify(insightsService).logEvent(insightsEventArgumentCaptor.capture());

        Map<String, String> properties = insightsEventArgumentCaptor.getValue().getProperties();

        assertEquals("Contacts - Insert", insightsEventArgumentCaptor.getValue().getEventType());
        assertEquals(String.valueOf(contactsInserted), properties.get("Count"));
    }
}
