// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The caller ID presented on outgoing calls.
 */
public enum OutgoingCallerIdType
{
    SUBSCRIBER_DN("Subscriber DN"),
    CONFIGURED_CALLING_PARTY_NUMBER("Configured calling party number");

    private final String value;

    OutgoingCallerIdType(String value)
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
