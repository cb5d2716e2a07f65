package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CdapKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

/**
 * Records a Cdap search event. The parameter map is never read, so every call produces an
 * identical report.
 */
public class UserCdapSearchHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    CdapKt.userCdapSearch(insightsService);
  }
}
