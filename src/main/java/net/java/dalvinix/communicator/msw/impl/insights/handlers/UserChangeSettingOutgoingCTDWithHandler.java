/*
 * Reports a change to the outgoing CTD setting, always as a success. The old and new setting
 * strings are each turned into an analytics type by prefix matching.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.OutgoingCTDWithType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

public class UserChangeSettingOutgoingCTDWithHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    final String oldValue = ((String) parameterInfoObjectsMap.get(CommonParameterInfo.OLD_VALUE.name()));
    final String newValue = ((String) parameterInfoObjectsMap.get(CommonParameterInfo.NEW_VALUE.name()));
    // Each side is mapped on its own. For example, a change from an unrecognised string to the
    // account value reports UNKNOWN as the old type and ACCOUNT as the new one.
    ChangeSettingKt.userChangeSettingOutgoingCTDWith(insightsService,
                                                     AnalyticsResult.Success.INSTANCE,
                                                     getOutgoingCTDAnalyticsType(oldValue),
                                                     getOutgoingCTDAnalyticsType(newValue));
  }

  /**
   * Checks the prefixes in a fixed order and returns the first that matches. The first check is
   * against the literal text "null", not a null reference: a null argument throws
   * NullPointerException from startsWith. A string matching none of the three prefixes gives
   * UNKNOWN.
   */
  private OutgoingCTDWithType getOutgoingCTDAnalyticsType(String type)
  {
    if (type.startsWith("null"))
    {
      return OutgoingCTDWithType.ASK;
    }
    else if (type.startsWith("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME"))
    {
      return OutgoingCTDWithType.ACCOUNT;
    }
    else if (type.startsWith("net.java.dalvinix.communicator.impl.protocol.commportal.ctd.myphones"))
    {
      return OutgoingCTDWithType.OTHER_NUMBER;
    }
    else
    {
      return OutgoingCTDWithType.UNKNOWN;
    }
  }
}
