/*
 * Turns a call-connected event into the analytics library's call-connected report. It reads the
 * connection state, network type, codec name and clock rate from the parameter map. It wraps them
 * in network and codec info objects and passes both, with the insights service, to the library.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CodecInfo;
import com.metaswitch.maxanalytics.event.NetworkInfo;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ProtocolMediaParameterInfo;

public class CallConnectedHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // All four keys must be present with matching boxed types, because the primitive casts
        // throw on a missing entry.
        boolean isConnected = (boolean) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.CONNECTED.name());
        String networkType = (String) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.NETWORK_TYPE.name());
        String codecName = (String) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.CODEC_NAME.name());
        int clockRate = (int) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.CLOCK_RATE.name());

        // The connection flag is sent as 1 or 0, and the three remaining network fields are left
        // null.
        NetworkInfo networkInfo = new NetworkInfo(isConnected ? 1 : 0, networkType, null, null, null);
        CodecInfo codecInfo = new CodecInfo(codecName, clockRate);

        CallKt.callConnected(insightsService, networkInfo, codecInfo);
    }
}
