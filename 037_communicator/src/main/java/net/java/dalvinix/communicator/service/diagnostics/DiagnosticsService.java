package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Collects internal state and sends it back in error reports.
 *
 */
public interface DiagnosticsService
{
    /**
     * Show a frame that lets the user send an error report.
     *
     * @param reason The reason for showing the report frame.
     * @param customMessage A custom message to be added to the top of the
     * window (before the main prompt).
     */
    public void showErrorReportFrame(ReportReason reason,
                                     String customMessage);

    /**
     * Send an error report directly, without asking the user.
     */
    public void sendErrorReport(String customMessage, ReportReason reason);

    /**
     * Trigger an error report. This may or may not result in the report
     * actually being sent, depending on the user's settings, Jitsi version,
     * and how long it has been since a previous error report was sent out.
     */
    public void triggerErrorReport(String customMessage, int minDumpVersion);

    /**
     * Add the specified {@link StateDumper}.
     */
    public void addStateDumper(StateDumper stateDumper);

    /**
     * Remove the specified {@link StateDumper}.
     */
    public void removeStateDumper(StateDumper stateDumper);
}
