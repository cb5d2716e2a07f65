// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Whether a follow-up email was sent.
 */
public enum SendFollowupEmail
{
    NOT_ASKED("Not asked");

    private final String value;

    SendFollowupEmail(String value)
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
