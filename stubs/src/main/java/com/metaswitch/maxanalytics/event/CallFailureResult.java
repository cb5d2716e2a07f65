// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why an outgoing call failed.
 */
public enum CallFailureResult implements FailureReason
{
    BAD_CONFIG("Bad config"),
    BAD_DN("Bad DN");

    private final String value;

    CallFailureResult(String value)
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
