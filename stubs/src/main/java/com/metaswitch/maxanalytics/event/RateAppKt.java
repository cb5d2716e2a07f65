// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// app rating events, each handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * App rating events.
 */
public final class RateAppKt
{
    private static final String EVENT = "User - Rate app";

    private RateAppKt()
    {
    }

    /**
     * @param comment the user's comment, or null
     */
    public static void userSubmittedAppRating(AnalyticsLogger logger,
                                              RatingValue overall,
                                              RatingValue chat,
                                              RatingValue calls,
                                              RatingValue meetings,
                                              RatingValue contacts,
                                              String comment)
    {
        Events.log(logger, EVENT,
            "Submitted", "Yes",
            "Overall", overall.value(),
            "Chat", chat.value(),
            "Calls", calls.value(),
            "Meetings", meetings.value(),
            "Contacts", contacts.value(),
            "Comment", comment);
    }

    public static void userDeclinedAppRating(AnalyticsLogger logger,
                                             RatingDeclinedOption option)
    {
        Events.log(logger, EVENT,
            "Submitted", option.value());
    }
}
