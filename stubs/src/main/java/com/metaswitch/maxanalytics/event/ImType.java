// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of an instant message conversation.
 */
public enum ImType
{
    CHAT("Chat"),
    SMS("SMS"),
    GROUP_CHAT("Group chat");

    private final String value;

    ImType(String value)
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
