// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Whether feedback was submitted.
 */
public enum SendFeedbackSubmitted
{
    YES("Yes"),
    NO("No");

    private final String value;

    SendFeedbackSubmitted(String value)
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
