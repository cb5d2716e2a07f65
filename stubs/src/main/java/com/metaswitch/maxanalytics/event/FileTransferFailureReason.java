// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why a file transfer failed.
 */
public enum FileTransferFailureReason implements FailureReason
{
    CANCELLED("Cancelled"),
    REJECTED("Rejected");

    private final String value;

    FileTransferFailureReason(String value)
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
