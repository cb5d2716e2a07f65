// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// service provider directory (CDAP) events, each handed to the program's
// logger.
package com.metaswitch.maxanalytics.event;

/**
 * Service provider directory events.
 */
public final class CdapKt
{
    private CdapKt()
    {
    }

    public static void userCdapConfirmProvider(AnalyticsLogger logger,
                                               String providerName)
    {
        Events.log(logger, "User - CDAP - Confirm provider",
            "Provider", providerName);
    }

    public static void userCdapSearch(AnalyticsLogger logger)
    {
        Events.log(logger, "User - CDAP - Search");
    }
}
