/*
 * Lists the result codes that insights hints report, from success to XMPP errors.
 */
package net.java.dalvinix.communicator.service.insights.enums;

/**
 * Results that hints report.
 */
public enum InsightsResultCode
{
    BAD_CONFIG,
    BAD_DN,
    FAILURE_UNKNOWN,
    NOT_IN_ROOM,
    ROOM_JID_NOT_VALID,
    SUCCESS,
    USER_CANCELLED,
    XMPP_ERROR
}
