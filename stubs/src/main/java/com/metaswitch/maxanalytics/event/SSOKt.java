// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the single sign-on event, handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Single sign-on events.
 */
public final class SSOKt
{
    private SSOKt()
    {
    }

    public static void userSSOAuthentication(AnalyticsLogger logger,
                                             AnalyticsResult result,
                                             OpenIdProvider ssoProvider)
    {
        Events.log(logger, "User - SSO authentication",
            "Result", result.getValue(),
            "SSO IDP", ssoProvider.getProvider());
    }
}
