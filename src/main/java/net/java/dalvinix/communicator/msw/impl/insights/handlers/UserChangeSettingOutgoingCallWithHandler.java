/*
 * Reports a change to the outgoing call setting, mapping the old and new string values to
 * analytics types. No result argument is passed, unlike the other setting handlers.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.OutgoingCallWithType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

public class UserChangeSettingOutgoingCallWithHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    final String oldValue = ((String) parameterInfoObjectsMap.get(CommonParameterInfo.OLD_VALUE.name()));
    final String newValue = ((String) parameterInfoObjectsMap.get(CommonParameterInfo.NEW_VALUE.name()));
    ChangeSettingKt.userChangeSettingOutgoingCallWith(insightsService, getOutgoingCallAnalyticsType(oldValue), getOutgoingCallAnalyticsType(newValue));
  }

  private OutgoingCallWithType getOutgoingCallAnalyticsType(String type)
  {
    // Matching is exact and case-sensitive, so "Ask" or "sip" fall through to UNKNOWN. A null
    // value makes the switch on a String throw NullPointerException, and the event is then never
    // sent.
    switch (type)
    {
      case "ask": return OutgoingCallWithType.ASK;
      case "CTD_CommPortal": return OutgoingCallWithType.CTD;
      case "SIP": return OutgoingCallWithType.VOIP;
      default:
        return OutgoingCallWithType.UNKNOWN;
    }
  }
}
