/*
 * Logs that the client handled an emergency call. Its single property says whether the location
 * was sent, logged as "true" or "false".
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class EmergencyCallHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The value must be a boxed Boolean, and a missing entry throws on unboxing.
        boolean callLocationSent = (boolean) parameterInfoObjectsMap
                .get(GuiParameterInfo.EMERGENCY_CALL_LOCATION_SENT.name());

        insightsService.logEvent(new InsightsEvent("Emergency call - Handled by client",
                "Location sent", String.valueOf(callLocationSent)));
    }
}
