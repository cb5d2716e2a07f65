/*
 * Reports the end of a call, classed as video or audio from the SIP media type parameter.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.SipParameterInfo;

public class UserCallEndHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    CallType callType;
    // The match is exact and case-sensitive, so "video", "VIDEO" or any other value counts as
    // audio. A missing entry makes the equals call throw NullPointerException.
    if (parameterInfoObjectsMap.get(SipParameterInfo.CALL_MEDIA_TYPE.name()).equals("Video"))
    {
      callType = CallType.VIDEO;
    }
    else
    {
      callType = CallType.AUDIO;
    }
    CallKt.userCallEnd(insightsService, callType);
  }
}
