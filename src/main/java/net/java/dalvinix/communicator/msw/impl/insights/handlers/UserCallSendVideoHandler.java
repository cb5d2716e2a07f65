/*
 * Reports a send-video action, passing the GUI video-enabled flag through as is.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserCallSendVideoHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // Unlike the other call handlers, no call type is passed. A missing entry throws
    // NullPointerException on unboxing.
    boolean videoEnabled = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_VIDEO_ENABLED.name()));
    CallKt.userCallSendVideo(insightsService, videoEnabled);
  }
}
