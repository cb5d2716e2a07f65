/*
 * Reports a mute action on a call. Both the video flag and the mute state come from telephony
 * media parameters rather than GUI ones.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ProtocolMediaParameterInfo;

public class UserCallMuteHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // Each entry must be a present Boolean: a null value throws NullPointerException on unboxing,
    // and the analytics call is never made.
    boolean isVideo = ((boolean) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.TELEPHONY_CALL_IS_VIDEO.name()));
    boolean isMuted = ((boolean) parameterInfoObjectsMap.get(ProtocolMediaParameterInfo.TELEPHONY_CALL_IS_MUTED.name()));
    CallKt.userCallMute(insightsService, isVideo ? CallType.VIDEO : CallType.AUDIO, isMuted);
  }
}
