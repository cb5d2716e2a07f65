// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The page or screen an event happened on.
 */
public enum PageName
{
    AUDIO_CALL("Audio call"),
    CONTACTS("Contacts"),
    CONTACT_ADD("Add contact"),
    SETTINGS("Settings"),
    NOT_SPECIFIED("Not specified"),
    MEETING_ADD_PARTICIPANTS("Meeting - Add participants"),
    MEETING_INVITE_IM_CONTACTS("Meeting - Invite IM contacts"),
    TEAMS_EDUCATION_FIRST_TIME_USE("Teams education - First time use"),
    TEAMS_EDUCATION_LEGACY_INVITE_RECEIVED("Teams education - Legacy invite received"),
    TEAMS_EDUCATION_LICENSE_REMOVED("Teams education - License removed"),
    TEAMS_EDUCATION_MICROSOFT_ACCOUNT_REQUIRED("Teams education - Microsoft account required"),
    TEAMS_EDUCATION_NO_TEAMS_LICENSE("Teams education - No Teams license"),
    TEAMS_EDUCATION_SSO_LOGIN_NOT_USED("Teams education - SSO login not used"),
    TEAMS_EDUCATION_SSO_LOGIN_REQUIRED("Teams education - SSO login required"),
    TEAMS_EDUCATION_TEAMS_INTEGRATION_ENABLED("Teams education - Teams integration enabled"),
    TEAMS_EDUCATION_TEAMS_LICENSE_REQUIRED("Teams education - Teams license required");

    private final String value;

    PageName(String value)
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
