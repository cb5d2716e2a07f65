// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of a Teams link that was opened.
 */
public enum TeamsLinkType
{
    JOIN_MEETING("Join meeting"),
    CALL("Call"),
    CHAT("Chat"),
    VIEW_MEETINGS("View meetings"),
    SCHEDULE_MEETING("Schedule meeting");

    private final String value;

    TeamsLinkType(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    public String getValue$maxanalytics()
    {
        return value;
    }
}
