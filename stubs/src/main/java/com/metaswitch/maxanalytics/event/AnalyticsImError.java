// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why an instant message action failed.
 */
public enum AnalyticsImError implements FailureReason
{
    INTERRUPTED("Interrupted"),
    XMPP_ERROR("XMPP error");

    private final String value;

    AnalyticsImError(String value)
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
