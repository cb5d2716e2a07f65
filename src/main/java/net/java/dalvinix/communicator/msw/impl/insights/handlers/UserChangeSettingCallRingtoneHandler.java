/*
 * Reports a ringtone setting change, always as a success. It chooses the internal or the external
 * call ringtone type from a boolean parameter.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.RingtoneType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GeneralConfigPluginParameterInfo;

public class UserChangeSettingCallRingtoneHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // True maps to INTERNAL_CALL and false to EXTERNAL_CALL. No failure result is ever sent from
    // here, and a missing entry throws NullPointerException on unboxing, so then no event is sent
    // at all.
    final boolean isInternal = ((boolean) parameterInfoObjectsMap.get(GeneralConfigPluginParameterInfo.RINGTONE_IS_INTERNAL.name()));
    ChangeSettingKt.userChangeSettingCallRingtone(insightsService,
                                                  AnalyticsResult.Success.INSTANCE,
                                                  isInternal ? RingtoneType.INTERNAL_CALL : RingtoneType.EXTERNAL_CALL);
  }
}
