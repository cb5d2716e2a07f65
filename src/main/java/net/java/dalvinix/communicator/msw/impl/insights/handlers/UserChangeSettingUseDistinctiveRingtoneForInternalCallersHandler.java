/*
 * Reports a change to the distinctive-ringtone-for-internal-callers setting, always as a success.
 * The new setting value is read from the event parameters and passed to the ChangeSettingKt
 * helper.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GeneralConfigPluginParameterInfo;

public class UserChangeSettingUseDistinctiveRingtoneForInternalCallersHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The value is keyed by the enum constant's name and unboxed here. A missing entry throws
        // NullPointerException, and a non-Boolean value throws ClassCastException.
        boolean isDistinctive = (boolean) parameterInfoObjectsMap.get(GeneralConfigPluginParameterInfo.RINGTONE_IS_DISTINCTIVE.name());
        ChangeSettingKt.userChangeSettingUseDistinctiveRingtoneForInternalCallers(insightsService, AnalyticsResult.Success.INSTANCE, isDistinctive);
    }
}
