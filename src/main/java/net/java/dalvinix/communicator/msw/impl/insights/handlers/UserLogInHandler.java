/*
 * Reduces the outcome of a login attempt, read from a parameter map keyed by provisioning
 * parameter names, to one analytics result and reports it with the login context. handleEvent
 * tries the sources in priority order: a non-200 HTTP status, then the exception, then the
 * provisioning error code. A 200 response with no exception or error code counts as success, and
 * every other case counts as an unknown failure. It also reports whether SSO was used, whether a
 * username was already held, whether a password was remembered and whether the username is an
 * email address.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.LogInKt;
import com.metaswitch.maxanalytics.event.OpenIdProvider;

import java.io.IOException;
import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.provisioning.ProvisioningServiceImpl;
import net.java.dalvinix.communicator.service.httputil.HTTPResponseResult;
import net.java.dalvinix.communicator.service.insights.parameters.ProvisioningParameterInfo;

import org.jitsi.util.StringUtils;

public class UserLogInHandler implements InsightsEventHandler
{
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
    {
        HTTPResponseResult responseResult = (HTTPResponseResult) parameterInfoObjectsMap
                .get(ProvisioningParameterInfo.LOG_IN_RESPONSE.name());
        // Yields an HttpError only for a non-200 status and null otherwise, so a 200 still leaves
        // the exception and error code to be checked.
        AnalyticsResult result = parseResponseResult(responseResult);

        Exception exception = (Exception) parameterInfoObjectsMap.get(ProvisioningParameterInfo.LOG_IN_EXCEPTION.name());
        // An HTTP error outranks the exception, so this runs only when no non-200 status was seen.
        // parseException never returns null, so a present exception always decides the result.
        if (result == null && exception != null)
        {
            result = parseException(exception);
        }

        ProvisioningServiceImpl.ErrorResponse errorResponse = (ProvisioningServiceImpl.ErrorResponse) parameterInfoObjectsMap
                .get(ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name());
        // Reached with a null result only when there was neither a non-200 status nor an
        // exception.
        if (result == null && errorResponse != null)
        {
            result = parseErrorResponse(errorResponse);
        }

        // Success needs a response with status 200 and nothing else reported. For example, a
        // missing response with no exception or error code falls to FailureUnknown.
        if (result == null && exception == null && errorResponse == null && responseResult != null
                && responseResult.getStatusCode() == 200)
        {
            result = AnalyticsResult.Success.INSTANCE;
        }
        else if (result == null)
        {
            result = AnalyticsResult.FailureUnknown.INSTANCE;
        }

        // True when PreLoginUtils already held a username before this login.
        boolean accountChanged = (PreLoginUtils.currentUsername != null);

        // Only whether the entry is non-null counts, not its value.
        boolean rememberedPassword = (parameterInfoObjectsMap.get(ProvisioningParameterInfo.USER_REMEMBERED_PASSWORD.name()) != null);

        boolean emailLogin = StringUtils.isEmailAddress((String) parameterInfoObjectsMap.get(ProvisioningParameterInfo.USER_NAME.name()));

        // The provider is MICROSOFT when the login went through SSO, otherwise NONE.
        LogInKt.userLogIn(insightsService, result, PreLoginUtils.isLoggedInViaSSO() ? OpenIdProvider.MICROSOFT : OpenIdProvider.NONE, accountChanged,
                rememberedPassword, emailLogin);
    }

    private AnalyticsResult parseException(Exception exception)
    {
        // IOException and its subclasses map to a network error. The message check that follows is
        // an exact, case-sensitive match.
        if (exception instanceof IOException)
        {
            return AnalyticsResult.NetworkError.INSTANCE;
        }
        else if ("Unrecognized configuration".equals(exception.getMessage()))
        {
            return AnalyticsResult.InvalidData.INSTANCE;
        }
        else
        {
            return AnalyticsResult.FailureUnknown.INSTANCE;
        }
    }

    private AnalyticsResult parseErrorResponse(ProvisioningServiceImpl.ErrorResponse errorResponse)
    {
        AnalyticsResult result;

        // Several codes share one category; for example, BadSPID, BadCos and BadSubscriberType all
        // become InvalidCos. Codes not listed become FailureUnknown.
        switch (errorResponse)
        {
        case AuthFailed:
        case NoPasswordSupplied:
        case MissingUsername:
        case MissingUsernameEmail:
            result = AnalyticsResult.InvalidCredentials.INSTANCE;
            break;
        case SubNotFound:
        case MissingParameter:
            result = AnalyticsResult.InvalidRequest.INSTANCE;
            break;
        case BadSPID:
        case BadCos:
        case BadSubscriberType:
            result = AnalyticsResult.InvalidCos.INSTANCE;
            break;
        case ClientOutOfDate:
            result = AnalyticsResult.ClientOutOfDate.INSTANCE;
            break;
        case FailedGet:
        case InternalError:
            result = AnalyticsResult.ServerError.INSTANCE;
            break;
        case RetryExceeded:
            result = AnalyticsResult.RetryLimitExceeded.INSTANCE;
            break;
        case SubscriberBlocked:
            result = AnalyticsResult.AccountBlocked.INSTANCE;
            break;
        default:
            result = AnalyticsResult.FailureUnknown.INSTANCE;
            break;
        }

        return result;
    }

    /**
     * Returns null both for a missing response and for a 200, so the caller has to tell these two
     * cases apart.
     */
    private AnalyticsResult parseResponseResult(HTTPResponseResult responseResult)
    {
        if (responseResult == null)
        {
            return null;
        }

        if (responseResult.getStatusCode() != 200)
        {
            return new AnalyticsResult.HttpError(responseResult.getStatusCode());
        }

        return null;
    }
}
