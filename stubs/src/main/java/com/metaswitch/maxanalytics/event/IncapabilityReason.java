// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why an incoming meeting invitation could not be taken.
 */
public enum IncapabilityReason
{
    LEGACY_INVITE_RECEIVED("Legacy invite received"),
    NO_TEAMS_LICENSE("No Teams license"),
    SSO_LOGIN_NOT_USED("SSO login not used");

    private final String value;

    IncapabilityReason(String value)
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
