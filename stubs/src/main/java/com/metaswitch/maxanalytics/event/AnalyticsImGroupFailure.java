// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why a group chat action failed.
 */
public enum AnalyticsImGroupFailure implements FailureReason
{
    ROOM_JID_NOT_VALID("Room JID not valid"),
    NOT_IN_ROOM("Not in room");

    private final String value;

    AnalyticsImGroupFailure(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    @Override
    public String getValue$maxanalytics()
    {
        return value;
    }
}
