/*
 * Reports a hold action on a call, with the call type taken from a boolean GUI parameter in which
 * true means video.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserCallHoldHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // Both entries must be present Booleans, because unboxing a missing one throws
    // NullPointerException before the event is sent. The hold flag is forwarded unchanged.
    boolean holdSelected = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_HOLD_SELECTED.name()));
    boolean isCallTypeVideo = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_TYPE.name()));
    CallType callType = isCallTypeVideo ? CallType.VIDEO : CallType.AUDIO;
    CallKt.userCallHold(insightsService, callType, holdSelected);
  }
}
