// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * How participants were invited to a meeting.
 */
public enum InviteMethod
{
    MEETING_INVITE("Meeting invite");

    private final String value;

    InviteMethod(String value)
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
