// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why a service indication update failed.
 */
public enum SIFailureReason implements FailureReason
{
    UPDATE_ERROR("Update error"),
    NOT_SUPPORTED_FOR_SUBSCRIBER("Not supported for subscriber");

    private final String value;

    SIFailureReason(String value)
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
