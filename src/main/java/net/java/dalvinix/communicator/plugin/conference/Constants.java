/*
 * Holds the Teams web address and the path fragments that Teams links are built from, which
 * DeepLinkManager also matches to pick the link type it reports.
 */
package net.java.dalvinix.communicator.plugin.conference;

public class Constants
{
    public static final String CONFERENCING_URL = "https://teams.microsoft.com";
    public static final String CALL_PATH = "/l/call/0/0?users=";
    public static final String CHAT_PATH = "/l/chat/0/0?users=";
    public static final String JOIN_MEETING_PATH = "/meet/";
    public static final String CALENDAR_PATH = "/_#/calendarv2";
    public static final String SCHEDULE_MEETING_PATH = "/l/meeting/new?";

    public static final String CONFERENCING_URL_EXTENDED = CONFERENCING_URL + JOIN_MEETING_PATH;
    public static final String ADDITIONAL_JOIN_PARAM = "?fqdn=teams.microsoft.com";
    /**
     * Begins with & rather than ?, so it only forms a valid query when placed after a parameter
     * that opened one, such as ADDITIONAL_JOIN_PARAM.
     */
    public static final String TRACKING_PARAM = "&launchAgent=MaXUC_desktop";
}
