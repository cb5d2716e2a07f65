// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// instant message and file transfer events, each handed to the program's
// logger.
package com.metaswitch.maxanalytics.event;

/**
 * Instant message and file transfer events.
 */
public final class ImKt
{
    private ImKt()
    {
    }

    public static void userImAddParticipants(AnalyticsLogger logger,
                                             ImType type)
    {
        Events.log(logger, "User - IM - Add participants",
            "Type", type.getValue$maxanalytics());
    }

    public static void userImDeleteRosterEntry(AnalyticsLogger logger,
                                               AnalyticsResult result)
    {
        Events.log(logger, "User - IM - Delete roster entry",
            "Result", result.getValue());
    }

    public static void userImExport(AnalyticsLogger logger,
                                    ImType type,
                                    AnalyticsResult result)
    {
        Events.log(logger, "User - IM - Export",
            "Type", type.getValue$maxanalytics(),
            "Result", result.getValue());
    }

    public static void userImLeave(AnalyticsLogger logger,
                                   AnalyticsResult result)
    {
        Events.log(logger, "User - IM - Leave",
            "Result", result.getValue());
    }

    public static void userImRemoveParticipant(AnalyticsLogger logger,
                                               AnalyticsResult result)
    {
        Events.log(logger, "User - IM - Remove participant",
            "Result", result.getValue());
    }

    public static void userImSendMessage(AnalyticsLogger logger,
                                         ImType type,
                                         int contentLength,
                                         AnalyticsResult result)
    {
        Events.log(logger, "User - IM - Send message",
            "Type", type.getValue$maxanalytics(),
            "Length", String.valueOf(contentLength),
            "Result", result.getValue());
    }

    public static void userImUpdateSubject(AnalyticsLogger logger,
                                           AnalyticsResult result)
    {
        Events.log(logger, "User - IM - Update subject",
            "Result", result.getValue());
    }

    public static void userImWindowLaunch(AnalyticsLogger logger,
                                          InputDevice clickedWith)
    {
        Events.log(logger, "User - IM - Launch window",
            "Clicked with", clickedWith.getValue());
    }

    public static void userSendFileTransfer(AnalyticsLogger logger,
                                            FileTransferType type,
                                            FileTransferMethod method,
                                            AnalyticsResult result)
    {
        Events.log(logger, "User - File transfer - Send",
            "Type", type.value(),
            "Method", method.value(),
            "Result", result.getValue());
    }

    public static void userReceiveFileTransfer(AnalyticsLogger logger,
                                               FileTransferType type,
                                               FileTransferMethod method,
                                               AnalyticsResult result)
    {
        Events.log(logger, "User - File transfer - Receive",
            "Type", type.value(),
            "Method", method.value(),
            "Result", result.getValue());
    }
}
