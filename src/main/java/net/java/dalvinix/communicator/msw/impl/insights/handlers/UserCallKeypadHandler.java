/*
 * Reports a keypad action during a call, with the call type taken from a boolean GUI parameter in
 * which true means video.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserCallKeypadHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // Both values are unboxed from Boolean entries, so if either entry is missing a
    // NullPointerException is thrown before anything is reported. The keypad flag is forwarded
    // unchanged.
    boolean keyPadSelected = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_KEYPAD_SELECTED.name()));
    boolean isCallTypeVideo = ((boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_CALL_TYPE.name()));
    CallType callType = isCallTypeVideo ? CallType.VIDEO : CallType.AUDIO;
    CallKt.userCallKeypad(insightsService, callType, keyPadSelected);
  }
}
