/*
 * Records the userCallSendIm event, always tagged as audio. The parameter map is never read, so
 * the event carries the same data every time.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserCallSendImHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    CallKt.userCallSendIm(insightsService, CallType.AUDIO);
  }
}
