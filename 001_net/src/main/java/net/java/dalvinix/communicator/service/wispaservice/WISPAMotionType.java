package net.java.dalvinix.communicator.service.wispaservice;

/**
 * Add constants only for actions jitsi starts and sends to the UI.
 */
public enum WISPAMotionType
{
    /*
     * These are all actions that the jitsi code can initialize and send to the application UI.
     */
    SHUTDOWN, RATING, UPDATE_INFO, UPDATE_PROGRESS_INFO, ERROR, REFRESH_SSO_TOKEN, SHOW_LOGGING_IN
}
