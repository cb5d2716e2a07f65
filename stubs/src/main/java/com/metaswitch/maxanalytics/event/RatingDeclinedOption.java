// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * How the user declined to rate the app.
 */
public enum RatingDeclinedOption
{
    LATER("Later"),
    NEVER("Never"),
    DISMISSED("Dismissed");

    private final String value;

    RatingDeclinedOption(String value)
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
