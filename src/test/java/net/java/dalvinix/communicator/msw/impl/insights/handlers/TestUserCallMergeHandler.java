/*
 * Checks that the merge handler logs one "User - Call - Merge" event whose Type entry comes from
 * the single GUI_CALL_TYPE flag: true gives video and false gives audio. A new handler is built
 * before each test, and the parameter map sent to the mocked service is captured for inspection.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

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
public class TestUserCallMergeHandler {
    @Mock
    InsightsServiceImpl insightsService;

    UserCallMergeHandler userCallMergeHandler;

    @Before
    public void setUp() {
        userCallMergeHandler = new UserCallMergeHandler();
    }

    /**
     * Only the call-type key is supplied, so the handler must not need any other parameter.
     */
    @Test
    public void testHandleEventMergeVideoCall() {
        userCallMergeHandler.handleEvent(insightsService, Map.of(
                GuiParameterInfo.GUI_CALL_TYPE.name(), true));

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - Merge"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.VIDEO.getValue$maxanalytics(), params.get("Type"));
    }

    /**
     * A false call-type flag must fall back to the audio type.
     */
    @Test
    public void testHandleEventMergeAudioCall() {
        userCallMergeHandler.handleEvent(insightsService, Map.of(
                GuiParameterInfo.GUI_CALL_TYPE.name(), false));

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - Merge"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.AUDIO.getValue$maxanalytics(), params.get("Type"));
    }
}
