// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of a contact.
 */
public enum ContactType
{
    IM("IM"),
    NATIVE("Native"),
    BG_ON_SWITCH("BG on switch"),
    BG_OFF_SWITCH("BG off switch"),
    COMMPORTAL("CommPortal"),
    NOT_A_CONTACT("Not a contact"),
    MAX("App");

    private final String value;

    ContactType(String value)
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
