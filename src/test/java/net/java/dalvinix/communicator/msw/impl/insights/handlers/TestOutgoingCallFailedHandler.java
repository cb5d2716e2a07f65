/*
 * Checks that the outgoing-call-failed handler turns its parameter map into a call of the static
 * outgoingCallFailed reporting function, which each test replaces with a static mock. A map
 * holding only a result code must lead to the two-argument form with a matching analytics result.
 * A map holding a reason code, network type and connection flag must lead to the three-argument
 * form with network info and a SIP error. Two private helpers do the invoking, capturing and
 * comparing.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.CallFailureResult;
import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.NetworkInfo;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.enums.InsightsResultCode;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;
import net.java.dalvinix.communicator.service.insights.parameters.ProtocolMediaParameterInfo;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestOutgoingCallFailedHandler {
    @Mock
    InsightsServiceImpl insightsService;

    /**
     * Recreated before and released after every test, so each verification sees only the current
     * test's static calls.
     */
    MockedStatic<CallKt> callKtMockedStatic;

    OutgoingCallFailedHandler handler = new OutgoingCallFailedHandler();

    @Before
    public void setup() {
        callKtMockedStatic = Mockito.mockStatic(CallKt.class);
    }

    @After
    public void after() {
        // Mockito allows only one active static mock per class per thread, so without this close
        // the next test's mockStatic call would fail.
        callKtMockedStatic.close();
    }

    @Test
    public void testSuccess() {
        handleEventAndVerifyResult(InsightsResultCode.SUCCESS, AnalyticsResult.Success.INSTANCE);
    }

    @Test
    public void testBadConfig() {
        handleEventAndVerifyResult(InsightsResultCode.BAD_CONFIG,
                               new AnalyticsResult.Failure(CallFailureResult.BAD_CONFIG));
    }

    @Test
    public void testBadDN() {
        handleEventAndVerifyResult(InsightsResultCode.BAD_DN,
                               new AnalyticsResult.Failure(CallFailureResult.BAD_DN));

    }

    /**
     * XMPP_ERROR has no dedicated failure here, so the handler must report it as FailureUnknown.
     */
    @Test
    public void testFailureUnknown() {
        handleEventAndVerifyResult(InsightsResultCode.XMPP_ERROR,
                               AnalyticsResult.FailureUnknown.INSTANCE);
    }

    /**
     * Both network tests use reason code 200 and a "wired" network and differ only in the
     * connected flag.
     */
    @Test
    public void testNetworkInfoWithInternetFailed() {
        handleEventAndVerifyReasonCode(200, true, "wired");
    }

    @Test
    public void testNetworkInfoWithoutInternetFailed() {
        handleEventAndVerifyReasonCode(200, false, "wired");
    }

    /**
     * Requires exactly one two-argument call for this service. It then compares string values, so
     * the check depends on the reported text, not on object identity.
     */
    private void handleEventAndVerifyResult(InsightsResultCode resultCode, AnalyticsResult result) {
        ArgumentCaptor<AnalyticsResult> analyticsResultCaptor = ArgumentCaptor.forClass(AnalyticsResult.class);

        handler.handleEvent(insightsService, Map.of(CommonParameterInfo.INSIGHTS_RESULT_CODE.name(), resultCode));

        callKtMockedStatic.verify(() ->
                        CallKt.outgoingCallFailed(ArgumentMatchers.eq(insightsService),
                                analyticsResultCaptor.capture()));
        AnalyticsResult analyticsResult = analyticsResultCaptor.getValue();
        Assert.assertEquals(analyticsResult.getValue(), result.getValue());
    }

    private void handleEventAndVerifyReasonCode(int reasonCode, boolean isConnected,
                                                String networkType) {
        ArgumentCaptor<NetworkInfo> networkInfoArgumentCaptor = ArgumentCaptor.forClass(NetworkInfo.class);
        ArgumentCaptor<AnalyticsResult.SipError> sipErrorArgumentCaptor = ArgumentCaptor.forClass(AnalyticsResult.SipError.class);

        handler.handleEvent(insightsService, Map.of(
                ProtocolMediaParameterInfo.CALL_FAILED_REASON_CODE.name(), reasonCode,
                ProtocolMediaParameterInfo.NETWORK_TYPE.name(), networkType,
                ProtocolMediaParameterInfo.CONNECTED.name(), isConnected
        ));

        callKtMockedStatic.verify(() ->
                        CallKt.outgoingCallFailed(ArgumentMatchers.eq(insightsService),
                                networkInfoArgumentCaptor.capture(),
                                sipErrorArgumentCaptor.capture()));
        NetworkInfo networkInfo = networkInfoArgumentCaptor.getValue();
        // The boolean is reported as a number: true must arrive as 1 and false as 0.
        Assert.assertEquals(networkInfo.getConnected(), isConnected ? 1L : 0L);
        Assert.assertEquals(networkInfo.getNetworkType(), networkType);

        AnalyticsResult.SipError sipError = sipErrorArgumentCaptor.getValue();
        // The expected text comes from the library's own SipError built from the same code, here
        // 200, so the test follows its formatting rather than a fixed string.
        String expectedSipErrorString = new AnalyticsResult.SipError(reasonCode).getValue();
        Assert.assertEquals(sipError.getValue(), expectedSipErrorString);
    }
}
