/*
 * Checks that the hold handler logs one "User - Call - Hold" event built from two boolean
 * parameters. GUI_CALL_TYPE picks the Type entry, with true giving video and false audio.
 * GUI_CALL_HOLD_SELECTED picks the Hold entry, with true giving "On" and false "Off". Each test
 * uses a new handler and captures the map passed to the mocked service.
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
public class TestUserCallHoldHandler {
    @Mock
    InsightsServiceImpl insightsService;

    UserCallHoldHandler userCallHoldHandler;

    @Before
    public void setUp() {
        userCallHoldHandler = new UserCallHoldHandler();
    }

    /**
     * Both flags true must give Type video and Hold "On".
     */
    @Test
    public void testHandleEventVideoCallHoldSelected() {
        userCallHoldHandler.handleEvent(insightsService, Map.of(
                GuiParameterInfo.GUI_CALL_HOLD_SELECTED.name(), true,
                GuiParameterInfo.GUI_CALL_TYPE.name(), true));

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - Hold"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.VIDEO.getValue$maxanalytics(), params.get("Type"));
        Assert.assertEquals("On", params.get("Hold"));
    }

    /**
     * Both flags false must give Type audio and Hold "Off".
     */
    @Test
    public void testHandleEventAudioCallHoldDeselected() {
        userCallHoldHandler.handleEvent(insightsService, Map.of(
                GuiParameterInfo.GUI_CALL_HOLD_SELECTED.name(), false,
                GuiParameterInfo.GUI_CALL_TYPE.name(), false));

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - Hold"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.AUDIO.getValue$maxanalytics(), params.get("Type"));
        Assert.assertEquals("Off", params.get("Hold"));
    }
}
