/*
 * Reports the call rating setting being switched on or off, always as a success and always on the
 * settings page.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.PageName;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

public class UserChangeSettingEnableCallRatingHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // Only the new value is read. A missing entry throws NullPointerException on unboxing, so no
    // event is sent. The result and the page are fixed whatever the value.
    final boolean isEnabled = ((boolean) parameterInfoObjectsMap.get(CommonParameterInfo.NEW_VALUE.name()));
    ChangeSettingKt.userChangeSettingCallRatingEnabled(insightsService,
                                                       AnalyticsResult.Success.INSTANCE,
                                                       isEnabled,
                                                       PageName.SETTINGS);
  }
}
