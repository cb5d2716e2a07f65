/*
 * Watches the SWT UI thread for hangs and records SWT hang and recovery analytics events. Probe
 * work is queued with asyncExec on the SWT display thread, and work meant for a worker thread is
 * also sent to that same thread.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;

public class SWTHangDetector extends UIHangDetector {

    public SWTHangDetector(ThreadDumpService threadDumper) {
        super("SWT",
                AnalyticsEventType.SWT_HANG,
                AnalyticsEventType.SWT_RECOVERED,
                threadDumper);
    }

    @Override
    public void runOnThread(Runnable runnable) {
        ErrorReportActivator.getDisplay().asyncExec(runnable);
    }

    @Override
    public void runUsingWorkerThread(Runnable runnable) {
        runOnThread(runnable);
    }
}
