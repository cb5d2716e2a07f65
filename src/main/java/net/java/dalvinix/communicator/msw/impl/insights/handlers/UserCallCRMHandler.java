/*
 * Reports a CRM action on a call together with its outcome, always tagged as an audio call.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserCallCRMHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // A true value is reported as FailureUnknown and false as Success. A missing entry does not
    // default to either outcome: unboxing it throws NullPointerException, so no event is sent.
    boolean error = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_CRM_RESULT.name()));
    AnalyticsResult analyticsResult = error
      ? AnalyticsResult.FailureUnknown.INSTANCE
      : AnalyticsResult.Success.INSTANCE;
    CallKt.userCallCRM(insightsService, CallType.AUDIO, analyticsResult);
  }
}
