// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * How a file was transferred.
 */
public enum FileTransferMethod
{
    IBB("IBB");

    private final String value;

    FileTransferMethod(String value)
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
