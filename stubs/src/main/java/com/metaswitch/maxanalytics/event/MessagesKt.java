// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the message received event, handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Message events.
 */
public final class MessagesKt
{
    private MessagesKt()
    {
    }

    public static void reportMessageReceived(AnalyticsLogger logger,
                                             MessageType type)
    {
        Events.log(logger, "Messages - Receive message",
            "Type", type.getValue$maxanalytics());
    }
}
