// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// contact events, each handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Contact events.
 */
public final class ContactsKt
{
    private ContactsKt()
    {
    }

    public static void contactsSyncToNative(AnalyticsLogger logger,
                                            long durationMs,
                                            int insertCount,
                                            int updateCount)
    {
        Events.log(logger, "Contacts - Sync to native",
            "Duration (ms)", String.valueOf(durationMs),
            "Insert count", String.valueOf(insertCount),
            "Update count", String.valueOf(updateCount));
    }

    public static void userAddContact(AnalyticsLogger logger,
                                      AnalyticsResult result,
                                      PageName pageName)
    {
        Events.log(logger, "User - Contacts - Add contact",
            "Result", result.getValue(),
            "Page name", pageName.getValue$maxanalytics());
    }

    public static void userCopyContactInfo(AnalyticsLogger logger)
    {
        Events.log(logger, "User - Contacts - Copy contact info");
    }

    public static void userDeleteContact(AnalyticsLogger logger,
                                         ContactType type,
                                         AnalyticsResult result)
    {
        Events.log(logger, "User - Contacts - Delete contact",
            "Type", type.getValue$maxanalytics(),
            "Result", result.getValue());
    }
}
