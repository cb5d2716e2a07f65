/*
 * Logs an emergency call retry event whose one property is the first attempt's result code,
 * written as decimal text.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class EmergencyCallRetryHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // A missing entry or a value that is not an Integer throws here.
        int sipResult = (int) parameterInfoObjectsMap
                .get(GuiParameterInfo.EMERGENCY_CALL_FIRST_ATTEMPT_RESULT.name());

        insightsService.logEvent(new InsightsEvent("Emergency call - Retry",
                Map.of( "First attempt result", String.valueOf(sipResult))));
    }
}
