/*
 * Logs a call-ended event whose properties are the network and call statistics passed in as a JSON
 * object, each value turned into its string form.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.ProtocolMediaParameterInfo;

import org.json.simple.JSONObject;

public class CallEndedHandler implements InsightsEventHandler {
    /**
     * The JSON object's key set is untyped, hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        JSONObject networkAndCallStatsObject = (JSONObject) parameterInfoObjectsMap.get(
                ProtocolMediaParameterInfo.NETWORK_AND_CALL_STATS_JSON.name());
        Map<String, String> networkAndCallStatsMap = new HashMap<>();
        // Keys are cast to String and values turned into text with toString, so a number such as
        // 42 becomes "42". A null value in the JSON object throws here.
        for (Object key : networkAndCallStatsObject.keySet()) {
            String keyStr = (String) key;
            String value = networkAndCallStatsObject.get(keyStr).toString();
            networkAndCallStatsMap.put(keyStr, value);
        }
        insightsService.logEvent(new InsightsEvent("Call - Ended", networkAndCallStatsMap));
    }
}
