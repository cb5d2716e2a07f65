// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * What click-to-dial calls are made with.
 */
public enum OutgoingCTDWithType
{
    ASK("Ask"),
    ACCOUNT("Account"),
    OTHER_NUMBER("Other number"),
    UNKNOWN("Unknown");

    private final String value;

    OutgoingCTDWithType(String value)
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
