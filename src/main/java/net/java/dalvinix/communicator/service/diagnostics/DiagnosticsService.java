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
     * @param fullMessage The message that explains the error, may be null.
     * @param errorID An ID for the error, used to suppress repeats, may be null.
     */
    public void openErrorReportFrame(ReportReason reason,
                                     String fullMessage,
                                     String errorID);

    public void openErrorReportFrame(ReportReason reason, String fullMessage);

    public void openErrorReportFrame(ReportReason reason);

    public void addActiveError(String errorID);

    public void removeActiveError(String errorID);

    public java.util.Set<String> getActiveErrors();

    public void clearEncounteredErrors();

    public java.util.Set<StateDumper> getDumpers();

    public String getUserSuppressedErrors();

    public void setUserSuppressedErrors(String fullList);

    public String getSystemSuppressedErrors();

    /**
     * Add the specified {@link StateDumper}.
     */
    public void addStateDumper(StateDumper stateDumper);

    /**
     * Remove the specified {@link StateDumper}.
     */
    public void removeStateDumper(StateDumper stateDumper);
}
