/*
 * Checks that CallReceiveVideoHandler passes the GUI_RECEIVE_VIDEO flag unchanged to
 * CallKt.callReceiveVideo, once for true and once for false. CallKt is mocked statically per test,
 * opened in setup and closed in after so the next test can open it again.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestCallReceiveVideoHandler {

    @Mock
    InsightsServiceImpl insightsService;

    CallReceiveVideoHandler handler = new CallReceiveVideoHandler();
    MockedStatic<CallKt> callKtMockedStatic;

    @Before
    public void setup() {
        callKtMockedStatic = Mockito.mockStatic(CallKt.class);
    }

    @After
    public void after() {
        callKtMockedStatic.close();
    }

    @Test
    public void testVideoStarted() {
        handleAndVerifyEvent(true);
    }

    @Test
    public void testVideoStopped() {
        handleAndVerifyEvent(false);
    }

    /**
     * The flag is the receive-video state from the map, not a connection state.
     */
    private void handleAndVerifyEvent(boolean isConnected) {
        handler.handleEvent(
                insightsService,
                Map.of(GuiParameterInfo.GUI_RECEIVE_VIDEO.name(), isConnected)
        );

        // All arguments are raw values, so they are matched by equality and the exact flag must
        // reach CallKt.
        callKtMockedStatic.verify(
                () -> CallKt.callReceiveVideo(
                        insightsService,
                        isConnected
                )
        );
    }
}
