/*
 * Reports a change to the analytics-enabled setting, sending only its new value.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ChangeSettingKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

public class UserChangeSettingAnalyticsEnabledHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // Here NEW_VALUE must hold a Boolean. A missing entry throws NullPointerException, and a
    // String value, which other setting handlers read from the same key, would throw
    // ClassCastException.
    final boolean isEnabled = ((boolean) parameterInfoObjectsMap.get(CommonParameterInfo.NEW_VALUE.name()));
    ChangeSettingKt.userChangeSettingAnalyticsEnabled(insightsService, isEnabled);
  }
}
