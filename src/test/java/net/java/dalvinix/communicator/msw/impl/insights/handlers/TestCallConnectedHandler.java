/*
 * Checks that CallConnectedHandler turns a map of network type, connected flag, codec name and
 * clock rate into one static call to CallKt.callConnected, with NetworkInfo and CodecInfo objects
 * that carry those values. CallKt is mocked statically around each test, so the handler's call is
 * recorded instead of run and can be checked with argument captors.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CodecInfo;
import com.metaswitch.maxanalytics.event.NetworkInfo;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ProtocolMediaParameterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestCallConnectedHandler {

    @Mock
    InsightsServiceImpl insightsService;
    /**
     * Static mock of CallKt for the current thread; it is opened in setup and must be closed in
     * after.
     */
    MockedStatic<CallKt> callKtMockedStatic;
    CallConnectedHandler handler = new CallConnectedHandler();

    @Before
    public void setup() {
        // Mockito allows only one open static mock of a class per thread, so each test opens a
        // fresh one here before the handler runs.
        callKtMockedStatic = Mockito.mockStatic(CallKt.class);
    }

    @After
    public void after() {
        // Closing restores the real CallKt; without it the next test's mockStatic call would fail
        // because a mock is already registered.
        callKtMockedStatic.close();
    }

    @Test
    public void testCallConnectedEvent() {
        // One case: connected true, so the NetworkInfo flag is expected as 1L, and a clock rate of
        // 16 is expected back unchanged.
        handleEventAndVerify("testNetworkType", true, "testCodecName", 16);
    }

    private void handleEventAndVerify(String networkType, boolean isConnected, String codecName, int clockRate) {
        ArgumentCaptor<NetworkInfo> networkInfoArgumentCaptor = ArgumentCaptor.forClass(NetworkInfo.class);
        ArgumentCaptor<CodecInfo> codecInfoArgumentCaptor = ArgumentCaptor.forClass(CodecInfo.class);

        // Keys are the enum constant names; Map.of rejects null values, so every parameter must be
        // given.
        handler.handleEvent(
                insightsService,
                Map.of(
                        ProtocolMediaParameterInfo.NETWORK_TYPE.name(), networkType,
                        ProtocolMediaParameterInfo.CONNECTED.name(), isConnected,
                        ProtocolMediaParameterInfo.CODEC_NAME.name(), codecName,
                        ProtocolMediaParameterInfo.CLOCK_RATE.name(), clockRate
                )
        );

        // Because captors act as matchers, the service argument is wrapped in eq, since Mockito
        // needs all arguments to be matchers once any one is.
        callKtMockedStatic.verify(
                () -> CallKt.callConnected(
                        eq(insightsService),
                        networkInfoArgumentCaptor.capture(),
                        codecInfoArgumentCaptor.capture()
                )
        );

        NetworkInfo networkInfo = networkInfoArgumentCaptor.getValue();
        // The boolean flag is stored as a long: true gives 1L, false gives 0L.
        assertEquals(networkInfo.getConnected(), isConnected ? 1L : 0L);
        assertEquals(networkInfo.getNetworkType(), networkType);

        CodecInfo codecInfo = codecInfoArgumentCaptor.getValue();
        assertEquals(codecInfo.getCodecName(), codecName);
        assertEquals(codecInfo.getClockRate(), clockRate);
    }
}
