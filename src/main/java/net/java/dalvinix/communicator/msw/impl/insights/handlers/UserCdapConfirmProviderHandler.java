/*
 * Reports which provider the user confirmed, passing the provider name string straight through.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CdapKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ProvisioningParameterInfo;

public class UserCdapConfirmProviderHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
  {
    // A cast to String accepts null, so a missing name entry is forwarded as null rather than
    // failing here. A non-String value throws ClassCastException.
    String providerName = ((String) parameterInfoObjectsMap.get(ProvisioningParameterInfo.CDAP_NAME.name()));
    CdapKt.userCdapConfirmProvider(insightsService, providerName);
  }
}
