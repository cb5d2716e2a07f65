// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the result of a user action, sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The result of an action: success or one of the kinds of failure.
 */
public abstract class AnalyticsResult
{
    private final String value;

    private AnalyticsResult(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    public String getValue()
    {
        return value;
    }

    public static final class Success extends AnalyticsResult
    {
        public static final Success INSTANCE = new Success();

        private Success()
        {
            super("Success");
        }
    }

    public static final class FailureUnknown extends AnalyticsResult
    {
        public static final FailureUnknown INSTANCE = new FailureUnknown();

        private FailureUnknown()
        {
            super("Failure - Unknown");
        }
    }

    public static final class NetworkError extends AnalyticsResult
    {
        public static final NetworkError INSTANCE = new NetworkError();

        private NetworkError()
        {
            super("Failure - Network error");
        }
    }

    public static final class ServerError extends AnalyticsResult
    {
        public static final ServerError INSTANCE = new ServerError();

        private ServerError()
        {
            super("Failure - Server error");
        }
    }

    public static final class UserCancelled extends AnalyticsResult
    {
        public static final UserCancelled INSTANCE = new UserCancelled();

        private UserCancelled()
        {
            super("User cancelled");
        }
    }

    public static final class InvalidData extends AnalyticsResult
    {
        public static final InvalidData INSTANCE = new InvalidData();

        private InvalidData()
        {
            super("Failure - Invalid data");
        }
    }

    public static final class InvalidCredentials extends AnalyticsResult
    {
        public static final InvalidCredentials INSTANCE =
            new InvalidCredentials();

        private InvalidCredentials()
        {
            super("Failure - Invalid credentials");
        }
    }

    public static final class InvalidRequest extends AnalyticsResult
    {
        public static final InvalidRequest INSTANCE = new InvalidRequest();

        private InvalidRequest()
        {
            super("Failure - Invalid request");
        }
    }

    public static final class InvalidCos extends AnalyticsResult
    {
        public static final InvalidCos INSTANCE = new InvalidCos();

        private InvalidCos()
        {
            super("Failure - Invalid CoS");
        }
    }

    public static final class ClientOutOfDate extends AnalyticsResult
    {
        public static final ClientOutOfDate INSTANCE = new ClientOutOfDate();

        private ClientOutOfDate()
        {
            super("Failure - Client out of date");
        }
    }

    public static final class RetryLimitExceeded extends AnalyticsResult
    {
        public static final RetryLimitExceeded INSTANCE =
            new RetryLimitExceeded();

        private RetryLimitExceeded()
        {
            super("Failure - Retry limit exceeded");
        }
    }

    public static final class AccountBlocked extends AnalyticsResult
    {
        public static final AccountBlocked INSTANCE = new AccountBlocked();

        private AccountBlocked()
        {
            super("Failure - Account blocked");
        }
    }

    /**
     * A failure for a given reason.
     */
    public static final class Failure extends AnalyticsResult
    {
        public Failure(FailureReason reason)
        {
            super("Failure - " + reason.getValue$maxanalytics());
        }
    }

    /**
     * A failure with an HTTP error status.
     */
    public static final class HttpError extends AnalyticsResult
    {
        public HttpError(int statusCode)
        {
            super("Failure - HTTP " + statusCode);
        }
    }

    /**
     * A failure with a SIP error status.
     */
    public static final class SipError extends AnalyticsResult
    {
        public SipError(int statusCode)
        {
            super("Failure - SIP " + statusCode);
        }
    }
}
