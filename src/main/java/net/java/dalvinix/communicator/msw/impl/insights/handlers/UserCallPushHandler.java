/*
 * Reports a call push, tagged with the call type from a boolean GUI parameter.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserCallPushHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // True selects VIDEO and false selects AUDIO. A missing entry throws NullPointerException when
    // unboxed, so nothing is reported.
    boolean isCallTypeVideo = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_TYPE.name()));
    CallType callType = isCallTypeVideo ? CallType.VIDEO : CallType.AUDIO;
    CallKt.userCallPush(insightsService, callType);
  }
}
