// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * A setting whose change is reported.
 */
public enum Setting
{
    CALL_RATING_ENABLED("Call rating enabled"),
    ACCOUNT_PASSWORD("Account password");

    private final String value;

    Setting(String value)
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
