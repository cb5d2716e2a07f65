/*
 * Reports an SSO authentication attempt with provider NONE. It counts as success when the map's
 * token-refreshed flag is true and as an unknown failure when it is false.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.OpenIdProvider;
import com.metaswitch.maxanalytics.event.SSOKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.DesktopUtilParameterInfo;

public class UserSSOAuthenticationHandler implements InsightsEventHandler
{
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
    {
        AnalyticsResult result;
        // The value is cast and unboxed straight from the map, so the caller must put a Boolean
        // under this key.
        boolean tokenRefreshed = (boolean) parameterInfoObjectsMap.get(DesktopUtilParameterInfo.SSO_TOKEN_REFRESHED.name());

        if (tokenRefreshed)
        {
            result = AnalyticsResult.Success.INSTANCE;
        }
        else
        {
            result = AnalyticsResult.FailureUnknown.INSTANCE;
        }

        SSOKt.userSSOAuthentication(insightsService, result, OpenIdProvider.NONE);
    }
}
