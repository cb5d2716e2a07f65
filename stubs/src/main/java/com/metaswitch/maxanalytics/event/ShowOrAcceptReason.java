// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why a legal document was shown or accepted.
 */
public enum ShowOrAcceptReason
{
    ONBOARDING("Onboarding"),
    SETTINGS("Settings"),
    UPDATE("Update");

    private final String value;

    ShowOrAcceptReason(String value)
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
