// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the log in event, handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Log in events.
 */
public final class LogInKt
{
    private LogInKt()
    {
    }

    public static void userLogIn(AnalyticsLogger logger,
                                 AnalyticsResult result,
                                 OpenIdProvider ssoProvider,
                                 boolean accountChanged,
                                 boolean rememberPassword,
                                 boolean emailLogin)
    {
        Events.log(logger, "User - Log in",
            "Result", result.getValue(),
            "SSO IDP", ssoProvider.getProvider(),
            "Account changed", Events.yesNo(accountChanged),
            "Remember password", Events.yesNo(rememberPassword),
            "Email login", Events.yesNo(emailLogin));
    }
}
