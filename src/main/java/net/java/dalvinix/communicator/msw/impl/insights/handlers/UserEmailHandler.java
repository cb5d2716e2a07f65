/*
 * Logs an email-composer-opened event whose Result attribute reflects the result code in the
 * parameter map.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.enums.InsightsResultCode;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

public class UserEmailHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // Anything other than SUCCESS yields the FailureUnknown value, including a missing or null
        // code, because the comparison uses == and does not dereference the code.
        InsightsResultCode resultCode = (InsightsResultCode) parameterInfoObjectsMap.get(CommonParameterInfo.INSIGHTS_RESULT_CODE.name());
        insightsService.logEvent(new InsightsEvent(
                "User - Email - Open composer",
                Map.of("Result", (resultCode == InsightsResultCode.SUCCESS) ? AnalyticsResult.Success.INSTANCE.getValue() : AnalyticsResult.FailureUnknown.INSTANCE.getValue())
        ));
    }
}
