/*
 * Logs an SMS composer-opened event with fixed attributes and never reads the parameter map. The
 * result is always success and the type is always the MAX SMS type.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.SmsType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;

public class UserComposeSmsHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // Map.of builds an immutable two-entry attribute map. "Result" holds the value from
        // Success.getValue(), and "Type" holds the SmsType constant's name.
        InsightsEvent insightsEvent = new InsightsEvent(
                "User - SMS - Open composer",
                Map.of("Result", AnalyticsResult.Success.INSTANCE.getValue(), "Type", SmsType.MAX.name())
        );
        insightsService.logEvent(insightsEvent);
    }
}
