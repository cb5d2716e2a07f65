package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Describes the reason why the user has chosen to send an error report.
 *
 */
public enum ReportReason
{
    /**
     * Uncaught exception was encountered.
     */
    UNCAUGHT_EXCEPTION(true),

    /**
     * Jitsi was detected to have crashed during the last run.
     */
    CRASH_LAST_TIME,

    /**
     * Hang on shutdown was detected.
     */
    HANG_ON_SHUTDOWN,

    /**
     * User has chosen to report a problem.
     */
    USER,

    /**
     * End of call.
     */
    CALL_END,

    /**
     * Automatic periodic report.
     */
    AUTO_SEND,

    KNOWN_PROBLEM,

    OOM_CRASH_LAST_TIME(true),

    DATABASE_MIGRATION_ERROR,

    OUTLOOK_CRASHED,

    MAC_AUDIO_CONFIG_ERROR,

    UNACKNOWLEDGED_USE_OF_STORED_CONFIG;

    /**
     * Whether a report for this reason needs only what shows the stack traces:
     * it leaves out old logs, packet captures and the meeting client's logs.
     */
    private final boolean mOnlyInterestedInStackTraces;

    ReportReason()
    {
        this(false);
    }

    ReportReason(boolean onlyInterestedInStackTraces)
    {
        mOnlyInterestedInStackTraces = onlyInterestedInStackTraces;
    }

    /**
     * @return the reason's name, the error ID of reports raised for it
     */
    public String getName()
    {
        return name();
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
     * The text shown above the error report form for this reason.
     */
    public String getPreambleText()
    {
        return org.jitsi.service.libjitsi.LibJitsi.getResourceManagementService()
            .getI18NString("plugin.errorreport.POP_UP_PREAMBLE_" + name());
    }
}
