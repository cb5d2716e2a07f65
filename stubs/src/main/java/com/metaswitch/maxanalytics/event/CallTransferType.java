// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of a call transfer.
 */
public enum CallTransferType
{
    ATTENDED("Attended"),
    UNATTENDED("Unattended");

    private final String value;

    CallTransferType(String value)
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
