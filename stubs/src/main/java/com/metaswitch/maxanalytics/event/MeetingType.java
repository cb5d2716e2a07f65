// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of a meeting.
 */
public enum MeetingType
{
    LEGACY("Legacy"),
    TEAMS("Teams");

    private final String value;

    MeetingType(String value)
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
