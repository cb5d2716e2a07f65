// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of a transferred file.
 */
public enum FileTransferType
{
    IMAGE("Image"),
    VIDEO("Video"),
    DOCUMENT("Document");

    private final String value;

    FileTransferType(String value)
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
