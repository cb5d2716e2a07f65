/*
 * Reports a change to the outgoing caller ID setting. Success or failure depends on an optional
 * error object in the parameter map. The old and new values are each converted first to the
 * service's OutgoingCallerIDType and then to the analytics type.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.OutgoingCallerIdType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.OutgoingCallerIDType;
import net.java.dalvinix.communicator.service.insights.parameters.GeneralConfigPluginParameterInfo;

public class UserChangeSettingOutgoingCallerIdHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    final String oldCallerId = ((String) parameterInfoObjectsMap.get(GeneralConfigPluginParameterInfo.OUTGOING_CALLER_ID_OLD.name()));
    final String newCallerId = ((String) parameterInfoObjectsMap.get(GeneralConfigPluginParameterInfo.OUTGOING_CALLER_ID_NEW.name()));
    // A null error, including a missing entry, yields Success. Any non-null CPDataError yields
    // FailureUnknown, whatever it contains.
    final CPDataError error = ((CPDataError) parameterInfoObjectsMap.get(GeneralConfigPluginParameterInfo.OUTGOING_CALLER_ID_ERROR.name()));
    ChangeSettingKt.userChangeSettingOutgoingCallerId(insightsService,
                                                      error == null ? AnalyticsResult.Success.INSTANCE : AnalyticsResult.FailureUnknown.INSTANCE,
                                                      getCallerId(oldCallerId),
                                                      getCallerId(newCallerId));
  }

  /**
   * Converts in two steps: the string is looked up with findByValue, and the resulting constant is
   * then mapped to the analytics constant of the same name.
   */
  private OutgoingCallerIdType getCallerId(String value)
  {
    OutgoingCallerIDType idType = OutgoingCallerIDType.findByValue(value);
    // When findByValue yields null, this returns null before the switch, since a switch on a null
    // enum would throw NullPointerException. The analytics call may therefore receive null for the
    // old or the new side.
    if (idType == null)
    {
      return null;
    }
    switch (idType)
    {
      case SUBSCRIBER_DN:
        return OutgoingCallerIdType.SUBSCRIBER_DN;
      case CONFIGURED_CALLING_PARTY_NUMBER:
        return OutgoingCallerIdType.CONFIGURED_CALLING_PARTY_NUMBER;
      // Any other OutgoingCallerIDType constant also becomes null, so only SUBSCRIBER_DN and
      // CONFIGURED_CALLING_PARTY_NUMBER ever reach analytics as non-null values.
      default:
        return null;
    }
  }
}
