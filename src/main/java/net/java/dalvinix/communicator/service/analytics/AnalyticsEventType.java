/*
 * Lists the events the program reports and turns each constant's name into the text the analytics
 * server receives.
 */
package net.java.dalvinix.communicator.service.analytics;

/**
 * The analytics events the program raises.
 */
public enum AnalyticsEventType
{
    /**
     * The constant names are the event names the server sees, so renaming or respelling one
     * changes what is reported.
     */
    ACC_MEET_ADDING,

    ACC_MEET_ADD_ASSISTANT,

    ACC_MEET_ENDED,

    ACC_MEET_INSTALLED,

    ACC_MEET_INVITE,

    ACC_MEET_JOINED,

    ACC_MEET_JOIN_FAILED,

    ACC_MEET_NOT_JOINED,

    ACC_MEET_RECORDED,

    ACC_MEET_REMOVE_ASSISTANT,

    ACC_MEET_SCHEDULED,

    ACC_MEET_SCHEDULER,

    ACC_MEET_SET_CONFIG,

    ACC_MEET_START,

    ACC_MEET_USER_CREATE,

    ADD_CONTACT,

    APP_STARTED,

    AUTO_UPDATE_ON,

    BCM_DATA_CHANGE,

    CALL_ENDED,

    CALL_FAILED,

    CALL_JUMP_COMPLETE,

    CALL_RATING,

    CALL_WITH_DIRECT_CALLING_DISABLED,

    CDAP_PROVISIONING_URI_MATCH,

    CLICK_TO_DIAL,

    CLOUD_HOSTED_SERVICE_LAUNCHED,

    CONFIG_RETRIEVED,

    CONTACT_STORE_UNAVAIL,

    CP_TOKEN_RETRIEVED,

    CREATE_ERROR_EMAIL_FOLLOW_UP,

    DEADLOCK,

    ECM_DATA_CHANGE,

    EDIT_CONTACT,

    EDT_HANG,

    EDT_RECOVERED,

    ELECTRON_DOWN,

    ERROR_WINDOW_OPEN,

    FAVORITES_ADD,

    FAVORITES_REMOVE,

    GOT_COS,

    HELP_OPENED,

    NSERIES_CONF_START,

    OEM_LAST_TIME,

    OOM_LAST_TIME,

    OPENING_SETTINGS,

    OPENING_TOOLS,

    OUTBOUND_CALL,

    SAS_MARKER_ONLY,

    SCHEDULED_EXECUTOR_BAD_STATE,

    SEND_ERROR_REPORT,

    SEND_GROUP_IM,

    SEND_IM,

    SHUTDOWN,

    SWT_HANG,

    SWT_RECOVERED,

    SYS_RUNNING,

    THIRD_PARTY_INTEGRATION_LAUNCHED,

    TIMEOUT_GETTING_EMERGENCY_LOCATION,

    UNCAUGHT_ELECTRON_EXCEPTION,

    UNCAUGHT_EXCEPTION,

    VIEW_CONTACT,

    VIEW_CONTACT_DETAILS,

    VOICEMAIL_OPEN,

    XMPP_AUTHENTICATION_BACKOFF_HIT_MAX_FAILURES;

    /**
     * The event's name as sent to the analytics server: the constant's words
     * in sentence case, e.g. "Sys running".
     */
    public String toStringForAnalytics()
    {
        // Underscores become spaces and every letter is lowered, e.g. CALL_JUMP_COMPLETE gives
        // "call jump complete".
        String words = name().replace('_', ' ').toLowerCase();
        // Only the first letter is raised again, giving "Call jump complete"; acronyms end up as
        // "Xmpp" or "Ecm". Every constant name is non-empty, so charAt(0) exists.
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
