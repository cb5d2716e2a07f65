// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// setting change events, each handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Events for settings the user changed.
 */
public final class ChangeSettingKt
{
    private static final String EVENT = "User - Settings - Change";

    private ChangeSettingKt()
    {
    }

    public static void userChangeSettingAnalyticsEnabled(AnalyticsLogger logger,
                                                         boolean enabled)
    {
        Events.log(logger, EVENT,
            "Setting", "Analytics enabled",
            "New value", Events.yesNo(enabled));
    }

    public static void userChangeSettingCallRingtone(AnalyticsLogger logger,
                                                     AnalyticsResult result,
                                                     RingtoneType ringtoneType)
    {
        Events.log(logger, EVENT,
            "Setting", "Call ringtone",
            "Result", result.getValue(),
            "Ringtone type", ringtoneType.value());
    }

    public static void userChangeSettingCallRatingEnabled(AnalyticsLogger logger,
                                                          AnalyticsResult result,
                                                          boolean enabled,
                                                          PageName pageName)
    {
        Events.log(logger, EVENT,
            "Setting", Setting.CALL_RATING_ENABLED.getValue$maxanalytics(),
            "Result", result.getValue(),
            "New value", Events.yesNo(enabled),
            "Page name", pageName.getValue$maxanalytics());
    }

    public static void userChangeSettingOutgoingCTDWith(AnalyticsLogger logger,
                                                        AnalyticsResult result,
                                                        OutgoingCTDWithType oldValue,
                                                        OutgoingCTDWithType newValue)
    {
        Events.log(logger, EVENT,
            "Setting", "Outgoing click to dial with",
            "Result", result.getValue(),
            "Old value", oldValue.value(),
            "New value", newValue.value());
    }

    public static void userChangeSettingOutgoingCallWith(AnalyticsLogger logger,
                                                         OutgoingCallWithType oldValue,
                                                         OutgoingCallWithType newValue)
    {
        Events.log(logger, EVENT,
            "Setting", "Outgoing call with",
            "Old value", oldValue.value(),
            "New value", newValue.value());
    }

    /**
     * @param oldValue the caller ID before, or null if not a known type
     * @param newValue the caller ID after, or null if not a known type
     */
    public static void userChangeSettingOutgoingCallerId(AnalyticsLogger logger,
                                                         AnalyticsResult result,
                                                         OutgoingCallerIdType oldValue,
                                                         OutgoingCallerIdType newValue)
    {
        Events.log(logger, EVENT,
            "Setting", "Outgoing caller ID",
            "Result", result.getValue(),
            "Old value", (oldValue == null) ? null : oldValue.value(),
            "New value", (newValue == null) ? null : newValue.value());
    }

    public static void userChangeSettingUseDistinctiveRingtoneForInternalCallers(
        AnalyticsLogger logger,
        AnalyticsResult result,
        boolean distinctive)
    {
        Events.log(logger, EVENT,
            "Setting", "Use distinctive ringtone for internal callers",
            "Result", result.getValue(),
            "New value", Events.yesNo(distinctive));
    }
}
