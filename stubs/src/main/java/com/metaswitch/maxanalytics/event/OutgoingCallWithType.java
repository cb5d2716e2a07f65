// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * What outgoing calls are made with.
 */
public enum OutgoingCallWithType
{
    ASK("Ask"),
    CTD("CTD"),
    VOIP("VoIP"),
    UNKNOWN("Unknown");

    private final String value;

    OutgoingCallWithType(String value)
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
