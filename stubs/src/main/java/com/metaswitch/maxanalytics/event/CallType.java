// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The media type of a call.
 */
public enum CallType
{
    AUDIO("Audio"),
    VIDEO("Video");

    private final String value;

    CallType(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    public String getValue$maxanalytics()
    {
        return value;
    }
}
