/*
 * Logs an IM log-in event with a result and the single sign-on identity provider. The result is
 * success unless the parameter map holds a login exception, in which case the exception's class
 * picks the failure kind. The provider is Microsoft when the user logged in via SSO and none
 * otherwise.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsImError;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.OpenIdProvider;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.JabberParameterInfo;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class IMLoginEventHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        var analyticsResult = getAnalyticsResult(parameterInfoObjectsMap);
        var openIdProvider = PreLoginUtils.isLoggedInViaSSO() ? OpenIdProvider.MICROSOFT.getProvider() : OpenIdProvider.NONE.getProvider();
        insightsService.logEvent(new InsightsEvent("User - IM - Log in",
                Map.of("Result", analyticsResult.getValue(), "SSO IDP", openIdProvider)));
    }

    private static AnalyticsResult getAnalyticsResult(Map<String, Object> parameterInfoObjectsMap) {
        // Success is the answer when no exception key is present. The cast widens the singleton to
        // the base type so the variable can later hold the other results.
        var analyticsResult = (AnalyticsResult) AnalyticsResult.Success.INSTANCE;
        if (parameterInfoObjectsMap.containsKey(JabberParameterInfo.IM_LOGIN_EXCEPTION.name())) {
            // Only the key's presence marks a failure. A key present with a null value matches no
            // instanceof test and is reported as an unknown failure.
            var exception = (Exception) parameterInfoObjectsMap.get(JabberParameterInfo.IM_LOGIN_EXCEPTION.name());
            // Interruption and XMPP errors become typed failures, a lost connection becomes a
            // network error, no response becomes a server error, and anything else becomes an
            // unknown failure.
            if (exception instanceof InterruptedException) {
                analyticsResult = new AnalyticsResult.Failure(AnalyticsImError.INTERRUPTED);
            } else if (exception instanceof SmackException.NotConnectedException) {
                analyticsResult = AnalyticsResult.NetworkError.INSTANCE;
            } else if (exception instanceof SmackException.NoResponseException) {
                analyticsResult = AnalyticsResult.ServerError.INSTANCE;
            } else if (exception instanceof XMPPException.XMPPErrorException) {
                analyticsResult = new AnalyticsResult.Failure(AnalyticsImError.XMPP_ERROR);
            } else {
                analyticsResult = AnalyticsResult.FailureUnknown.INSTANCE;
            }
        }
        return analyticsResult;
    }
}
