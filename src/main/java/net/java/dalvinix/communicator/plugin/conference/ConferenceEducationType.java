package net.java.dalvinix.communicator.plugin.conference;

/**
 * Describes the types of conference education screens that will be displayed in
 * the client. Can be used for learning why the screen was shown.
 */
public enum ConferenceEducationType {
    /** The first time the user uses conferencing */
    FIRST_TIME_USE,
    /** When the user is invited to a meeting, but does not have a licence */
    MEETING_INVITE_NO_LICENCE,
    /** When the user is invited to a meeting, but does not have standard SSO */
    MEETING_INVITE_NO_SSO,
    /** When the user is invited to a meeting, but does not have legacy SSO */
    MEETING_INVITE_LEGACY,
    /** When the user logs in without SSO where SSO is required */
    STANDARD_LOGIN_NO_SSO,
    /** When the user logs in without SSO where SSO is no longer supported */
    STANDARD_LOGIN_SSO_DISABLED,
    /** When the user logs in successfully with SSO */
    SSO_LOGIN_SUCCESSFUL,
    /** When the user logs in with SSO where no licence is available */
    SSO_LOGIN_NO_LICENCE,
    /** When the user logs in with SSO and the feature has become disabled */
    SSO_LOGIN_FEATURE_DISABLED,
    /** When the user is prompted to download the Teams app */
    DOWNLOAD_APP;
}
