/*
 * Reports a failed outgoing call to the analytics library in one of two forms. If the parameter
 * map holds an insights result code, that code is translated into an analytics result and sent
 * alone. Otherwise a SIP reason code, connection state and network type are read and sent as a SIP
 * error with network info.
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

public class OutgoingCallFailedHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // A missing key gives null here, which selects the SIP branch. The cast itself accepts
        // null.
        var resultCode = (InsightsResultCode) parameterInfoObjectsMap.get(CommonParameterInfo.INSIGHTS_RESULT_CODE.name());
        if (resultCode != null) {
            CallKt.outgoingCallFailed(insightsService, getResultFromResultCode(resultCode));
        } else {
            // In this branch all three keys must be present, because the primitive casts throw on
            // a missing entry.
            int reasonCode = (int) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.CALL_FAILED_REASON_CODE.name());
            boolean isConnected = (boolean) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.CONNECTED.name());
            String networkType = (String) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.NETWORK_TYPE.name());

            // The connection is sent as 1 or 0, with the other network fields null.
            NetworkInfo networkInfo = new NetworkInfo(isConnected ? 1 : 0, networkType, null, null, null);

            CallKt.outgoingCallFailed(insightsService, networkInfo, new AnalyticsResult.SipError(reasonCode));
        }
    }

    /**
     * Only success, bad config and bad DN have their own results, and every other code becomes an
     * unknown failure. For example, BAD_CONFIG yields a failure carrying
     * CallFailureResult.BAD_CONFIG.
     */
    private AnalyticsResult getResultFromResultCode(InsightsResultCode resultCode) {
        return switch (resultCode) {
            case SUCCESS -> AnalyticsResult.Success.INSTANCE;
            case BAD_CONFIG -> new AnalyticsResult.Failure(CallFailureResult.BAD_CONFIG);
            case BAD_DN -> new AnalyticsResult.Failure(CallFailureResult.BAD_DN);
            default -> AnalyticsResult.FailureUnknown.INSTANCE;
        };
    }
}
