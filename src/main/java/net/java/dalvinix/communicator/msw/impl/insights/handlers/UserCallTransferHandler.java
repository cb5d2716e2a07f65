/*
 * Reports a call transfer with its call type, its transfer kind and its outcome, all derived from
 * GUI parameters.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallTransferType;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserCallTransferHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    boolean isAttended = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_ATTENDED.name()));
    // The call type comes from the video-enabled flag, not from GUI_CALL_TYPE as in the other call
    // handlers. True gives VIDEO.
    boolean isVideo = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_VIDEO_ENABLED.name()));
    // Success is judged by absence. A missing or null exception entry counts as transferred, and
    // any non-null value, whatever it holds, gives FailureUnknown.
    boolean hasTransfered = (parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_EXCEPTION.name()) == null);
    CallType callType = isVideo ? CallType.VIDEO : CallType.AUDIO;
    // True gives ATTENDED and false gives UNATTENDED. Both boolean entries must be present, or
    // unboxing throws NullPointerException.
    CallTransferType callTransferType = isAttended ? CallTransferType.ATTENDED : CallTransferType.UNATTENDED;
    AnalyticsResult analyticsResult = hasTransfered ? AnalyticsResult.Success.INSTANCE: AnalyticsResult.FailureUnknown.INSTANCE;
    CallKt.userCallTransfer(insightsService, callType, callTransferType, analyticsResult);
  }
}
