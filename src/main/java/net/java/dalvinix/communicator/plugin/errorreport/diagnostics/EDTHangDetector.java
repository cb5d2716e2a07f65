package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;

/**
 * Watches the Swing event dispatch thread (EDT) and logs a thread dump, with
 * EDT_HANG and EDT_RECOVERED events, when it stops processing events.
 */
public class EDTHangDetector
    extends UIHangDetector
{
    /**
     * @param threadDumper gives the thread dump logged on a hang
     */
    public EDTHangDetector(ThreadDumpService threadDumper)
    {
        super("EDT",
              AnalyticsEventType.EDT_HANG,
              AnalyticsEventType.EDT_RECOVERED,
              threadDumper);
    }

    @Override
    protected void runOnThread(Runnable runnable)
    {
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * The check that cancels the hang timer must run on the EDT itself.
     */
    @Override
    protected void runUsingWorkerThread(Runnable runnable)
    {
        runOnThread(runnable);
    }
}
