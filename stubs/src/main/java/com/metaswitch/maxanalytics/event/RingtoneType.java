// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The calls a ringtone is for.
 */
public enum RingtoneType
{
    INTERNAL_CALL("Internal call"),
    EXTERNAL_CALL("External call");

    private final String value;

    RingtoneType(String value)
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
