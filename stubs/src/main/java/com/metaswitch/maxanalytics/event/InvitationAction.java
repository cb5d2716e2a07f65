// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * What became of an incoming meeting invitation.
 */
public enum InvitationAction
{
    ACCEPTED("Accepted"),
    INCAPABLE("Incapable"),
    MISSED("Missed");

    private final String value;

    InvitationAction(String value)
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
