/*
 * Checks that CallEndedHandler logs one InsightsEvent named "Call - Ended" whose properties equal
 * the entries of the JSONObject passed under NETWORK_AND_CALL_STATS_JSON.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.verify;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.ProtocolMediaParameterInfo;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestCallEndedHandler {

    CallEndedHandler callEndedHandler = new CallEndedHandler();

    @Mock
    InsightsServiceImpl insightsService;

    @Test
    public void testCallEndedEvent() {

        // A single string entry, so the property map can be compared to it directly.
        Map<String, String> testMap = Map.of("testKey", "testValue");
        ArgumentCaptor<InsightsEvent> insightsEventArgumentCaptor = ArgumentCaptor.forClass(InsightsEvent.class);

        callEndedHandler.handleEvent(
                insightsService,
                Map.of(ProtocolMediaParameterInfo.NETWORK_AND_CALL_STATS_JSON.name(), new JSONObject(testMap))
        );

        // Plain verify means exactly one logEvent call.
        verify(insightsService).logEvent(insightsEventArgumentCaptor.capture());

        InsightsEvent ie = insightsEventArgumentCaptor.getValue();

        assertEquals(ie.getEventType(), "Call - Ended");
        // Map equality, so the event must carry the JSON entries as given, with no extra or
        // renamed keys.
        assertEquals(ie.getProperties(), testMap);
    }
}
