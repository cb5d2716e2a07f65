package net.java.dalvinix.communicator.service.diagnostics;

import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Describes the reason why the user has chosen to send an error report.
 *
 */
public enum ReportReason
{
    /**
     * Uncaught exception was encountered.
     */
    UNCAUGHT_EXCEPTION("UNCAUGHT_EXCEPTION_HEADER", "UNCAUGHT_EXCEPTION", true),

    /**
     * Jitsi was detected to have crashed during the last run.
     */
    CRASH_LAST_TIME("KNOWN_ISSUE_HEADER", "CRASH_LAST_TIME", false),

    /**
     * Hang on shutdown was detected.
     */
    HANG_ON_SHUTDOWN("KNOWN_ISSUE_HEADER", "HANG_ON_SHUTDOWN", false),

    /**
     * User has chosen to report a problem.
     */
    USER(null, null, false),

    /**
     * End of call.
     */
    CALL_END(null, null, false),

    /**
     * Automatic periodic report.
     */
    AUTO_SEND("KNOWN_ISSUE_HEADER", null, false),

    KNOWN_PROBLEM("KNOWN_ISSUE_HEADER", null, false),

    OOM_CRASH_LAST_TIME("KNOWN_ISSUE_HEADER", "CRASH_LAST_TIME", true),

    DATABASE_MIGRATION_ERROR("KNOWN_ISSUE_HEADER", "DATABASE_MIGRATION", false),

    OUTLOOK_CRASHED("KNOWN_ISSUE_HEADER", "OUTLOOK_CRASHED", false),

    MAC_AUDIO_CONFIG_ERROR("KNOWN_ISSUE_HEADER", null, false),

    UNACKNOWLEDGED_USE_OF_STORED_CONFIG("KNOWN_ISSUE_HEADER", null, false);

    /**
     * The resource keys of the report frame's text start with this.
     */
    private static final String PREFIX = "plugin.errorreport.";

    /**
     * The header's key suffix, null for a report the user starts.
     */
    private final String mHeader;

    /**
     * The key suffix of the text that tells of this problem, or null.
     */
    private final String mDetail;

    /**
     * Whether a report for this reason needs only what shows the stack traces:
     * it leaves out old logs, packet captures and the meeting client's logs.
     */
    private final boolean mOnlyInterestedInStackTraces;

    ReportReason(String header, String detail, boolean onlyInterestedInStackTraces)
    {
        mHeader = header;
        mDetail = detail;
        mOnlyInterestedInStackTraces = onlyInterestedInStackTraces;
    }

    /**
     * @return the reason's name, e.g. "KNOWN PROBLEM", the error ID of reports
     * raised for it
     */
    public String getName()
    {
        return name().replace('_', ' ');
    }

    /**
     * @return whether a report for this reason needs only what shows the
     * stack traces
     */
    public boolean onlyInterestedInStackTraces()
    {
        return mOnlyInterestedInStackTraces;
    }

    /**
     * The text shown above the error report form for this reason: for a
     * problem the program found, a header, what the problem is and a prompt
     * to send diagnostics; for a report the user starts, the manual report
     * preamble.
     */
    public String getPreambleText()
    {
        ResourceManagementService res = UtilActivator.getResources();
        if (mHeader == null)
        {
            return text(res, "POP_UP_PREAMBLE_MANUAL_REPORT");
        }
        return text(res, mHeader) + text(res, mDetail) + text(res, "SEND_DIAGS_PROMPT");
    }

    private static String text(ResourceManagementService res, String key)
    {
        String text = (key == null) ? null : res.getI18NString(PREFIX + key);
        return (text == null) ? "" : text;
    }
}
