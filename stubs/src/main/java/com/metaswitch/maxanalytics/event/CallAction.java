// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * What the user did with an incoming call.
 */
public enum CallAction
{
    ACCEPTED("Accepted"),
    DECLINED("Declined");

    private final String value;

    CallAction(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    String value()
    {
        return value;
    }
}
