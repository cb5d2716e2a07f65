/*
 * Checks that ContactSyncToNativeHandler logs "Contacts - Sync to native" through
 * logEvent$maxanalytics with the duration and whichever count is present, all as strings. Each
 * test supplies only one of UPDATE_COUNT or INSERT_COUNT, so the handler must cope with the other
 * key missing.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.AddressBookParameterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestContactSyncToNativeHandler {

    @Mock
    InsightsServiceImpl insightsService;
    /**
     * A long that should appear as "123" under "Duration (ms)".
     */
    private final long updateDuration = 123;

    /**
     * Passes UPDATE_COUNT only and expects "Update count" to be "1".
     */
    @Test
    public void testContactSyncToNativeHandler_insert() {
        new ContactSyncToNativeHandler().handleEvent(
                insightsService,
                Map.of(
                        AddressBookParameterInfo.PARAM_DURATION_MS.name(), updateDuration,
                        AddressBookParameterInfo.UPDATE_COUNT.name(), 1
                )
        );

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        // eq is needed on the event name because the captor is a matcher too.
        verify(insightsService).logEvent$maxanalytics(eq("Contacts - Sync to native"), captor.capture());

        Map<String, String> params = captor.getValue();
        assertEquals(String.valueOf(123), params.get("Duration (ms)"));
        assertEquals("1", params.get("Update count"));
    }

    /**
     * Passes INSERT_COUNT only and expects "Insert count" to be "1".
     */
    @Test
    public void testContactSyncToNativeHandler_update() {
        new ContactSyncToNativeHandler().handleEvent(
                insightsService,
                Map.of(
                        AddressBookParameterInfo.PARAM_DURATION_MS.name(), updateDuration,
                        AddressBookParameterInfo.INSERT_COUNT.name(), 1
                )
        );

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        verify(insightsService).logEvent$maxanalytics(eq("Contacts - Sync to native"), captor.capture());

        Map<String, String> params = captor.getValue();
        assertEquals(String.valueOf(123), params.get("Duration (ms)"));
        assertEquals("1", params.get("Insert count"));
    }
}
