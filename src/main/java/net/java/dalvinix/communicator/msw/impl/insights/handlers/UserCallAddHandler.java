/*
 * Records that the user added a call and always tags it as audio. The parameter map is never read,
 * so every event carries the same data.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;
import com.metaswitch.maxanalytics.event.CallType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserCallAddHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    CallKt.userCallAdd(insightsService, CallType.AUDIO);
  }
}
