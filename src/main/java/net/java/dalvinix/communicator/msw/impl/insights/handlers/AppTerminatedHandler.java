/*
 * Reports app termination to the insights service as a one-property event giving the app's running
 * time in seconds, logged as text.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class AppTerminatedHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The value must be a boxed Long. A missing key unboxes null and throws.
        long appSecondsRunning = (long) parameterInfoObjectsMap.get(GuiParameterInfo.APP_SECONDS_RUNNING.name());
        insightsService.logEvent(new InsightsEvent("App - Terminated", "App running time (s)",
                String.valueOf(appSecondsRunning)));
    }
}
