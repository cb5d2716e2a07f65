/*
 * Checks that the call-add handler accepts a null parameter map and still logs one "User - Call -
 * Add" event whose Type entry is the audio call type.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserCallAddHandler {
    @Mock
    InsightsServiceImpl insightsService;

    @Test
    public void testHandleEventAddAudioCall() {
        UserCallAddHandler userCallAddHandler = new UserCallAddHandler();

        userCallAddHandler.handleEvent(insightsService, null);

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        // The $maxanalytics suffix is the JVM name Kotlin gives to internal members, which is how
        // this Java test reaches logEvent. verify also requires exactly one such call.
        Mockito.verify(insightsService).logEvent$maxanalytics(ArgumentMatchers.eq("User - Call - Add"), captor.capture());
        Map<String, String> params = captor.getValue();
        Assert.assertEquals(CallType.AUDIO.getValue$maxanalytics(), params.get("Type"));
    }
}
