/*
 * Installs itself, on construction, as the VM-wide default handler for uncaught exceptions and
 * registers as a state dumper with the diagnostics service. Each uncaught exception is logged,
 * kept in a small cache keyed by time, reported as an error report zip or, in QA mode, a report
 * window, sent to analytics, and then handed to the handler that was in place before. An
 * OutOfMemoryError instead ends the process after setting a configuration flag and writing a
 * thread dump; the next construction sees that flag, reports it to analytics and clears it. stop
 * restores the earlier handler.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportZipper;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

public class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler, StateDumper
{
    /**
     * The {@link Logger} used by this class
     */
    private static final Logger sLogger = Logger
        .getLogger(UncaughtExceptionHandlerImpl.class);
    private static final String PROPERTY_SEND_ON_UNCAUGHT = "plugin.errorreport.SEND_ON_UNCAUGHT_EXCEPTION";
    private static final String PROPERTY_OUT_OF_MEMORY = "plugin.errorreport.OUT_OF_MEMORY";
    private static final int ERROR_OUT_OF_MEMORY = 501;
    /**
     * Holds at most ten recent exceptions for getState, keyed by the formatted timestamp; two
     * exceptions in the same millisecond share a key and the later replaces the earlier.
     */
    private final Cache<String, Throwable> mExceptions =
        CacheBuilder.newBuilder()
            .maximumSize(10)
            .build();
    private final Thread.UncaughtExceptionHandler mOriginalExceptionHandler;
    private final boolean sendReportOnUncaughtException;
    private final boolean mQAMode;
    private final ThreadDumpService mThreadDumper;

    public UncaughtExceptionHandlerImpl(final boolean qaMode,
                                        ThreadDumpService threadDumper,
                                        DiagnosticsService diagsService)
    {
        mQAMode = qaMode;
        // Captured before this handler is installed, so exceptions can be passed on and stop can
        // put it back; it may be null when no default was set.
        mOriginalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mThreadDumper = threadDumper;
        final ConfigurationService cfg = ErrorReportActivator.getConfigurationService();

        sendReportOnUncaughtException = cfg.global().getBoolean(
            PROPERTY_SEND_ON_UNCAUGHT, true);
        Thread.setDefaultUncaughtExceptionHandler(this);

        // The flag is written by handleOutOfMemory just before the process exits, so it reads true
        // only on the start after such an exit; clearing it means the event is sent once.
        if (cfg.global().getBoolean(PROPERTY_OUT_OF_MEMORY, false))
        {
            sLogger.info("Crashed due to out of memory last time");
            final AnalyticsService analyticsService = ErrorReportActivator.getAnalyticsService();
            analyticsService.onEvent(AnalyticsEventType.OEM_LAST_TIME);

            cfg.global().setProperty(PROPERTY_OUT_OF_MEMORY, false);
        }

        diagsService.addStateDumper(this);
    }

    public void uncaughtException(Thread thread, Throwable exception)
    {
        try
        {
            sLogger.error("Uncaught exception hit: " + exception + " in " + thread);

            final SimpleDateFormat format = new SimpleDateFormat(
                "EEE, d MMM yyyy, hh:mm:ss:SSS aaa");
            final String now = format.format(new Date()) + "\n\n";
            // Stored before any reporting, so getState can show the exception even if a later step
            // fails.
            mExceptions.put(now, exception);

            final StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString(); // stack trace as a string

            String errorMessage = "Uncaught exception\n\n" + stackTrace;
            // QA mode always shows the report window and never auto-sends, whatever the send
            // setting; outside QA mode with sending disabled, only the analytics event below is
            // produced.
            if (!mQAMode && sendReportOnUncaughtException)
            {
                new ErrorReportZipper(errorMessage, ReportReason.UNCAUGHT_EXCEPTION, false, false).start();
            }
            else if (mQAMode)
            {
                String preambleRes = "plugin.errorreport.POP_UP_PREAMBLE_QA_MODE";
                new ErrorReportFrame(preambleRes, errorMessage, true).setVisible(true);
            }

            final AnalyticsService analyticsService = ErrorReportActivator.getAnalyticsService();
            // getMessage may return null; appending an empty string turns that into the text null
            // instead of passing null as a value.
            analyticsService.onEvent(AnalyticsEventType.UNCAUGHT_EXCEPTION,
                "Exception type", exception.toString(),
                "Error message", exception.getMessage() + "",
                "Stack trace", stackTrace);
        }
        catch (Throwable e)
        {
        }
        finally
        {
            // An out of memory error makes the client quit
            if (exception instanceof OutOfMemoryError)
            {
                // handleOutOfMemory ends the process, so for an OutOfMemoryError the earlier
                // handler below is never called.
                handleOutOfMemory();
            }
        }

        sLogger.debug("Passing exception to the exception handler.");
        if (mOriginalExceptionHandler != null)
        {
            mOriginalExceptionHandler.uncaughtException(thread, exception);
        }
        else
        {
            // With no earlier handler, prints the header and stack trace to standard error in the
            // same form the VM uses for an unhandled exception.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            exception.printStackTrace(System.err);
        }
    }

    private void handleOutOfMemory()
    {
        try
        {
            // NOTE: this code needs to stay entirely within try blocks for
            // safety since the jvm is in an unhealthy state at this point
            // and cannot be relied upon. Logging can fail and exceptions
            // may be re-thrown
            try
            {
                sLogger.error("Force quit due to out of memory");
                sLogger.error("JVM max memory: " + Runtime.getRuntime()
                    .maxMemory());
                sLogger.error("JVM free Memory: " + Runtime.getRuntime()
                    .freeMemory());
                sLogger.error("Number threads: " + Thread.activeCount());

                final ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
                // Set before the thread dump so the next start reports the crash even if dumping
                // fails.
                cfg.global().setProperty(PROPERTY_OUT_OF_MEMORY, true);

                // Writes over the single dump file kept by the thread dump service.
                mThreadDumper.dumpThreads();
            }
            catch (Throwable t)
            {
                try
                {
                    sLogger.error(t);
                }
                catch (Throwable e)
                {
                }
            }

            // Reached whether or not the steps above failed, since the inner catch absorbs their
            // errors.
            System.exit(ERROR_OUT_OF_MEMORY);
        }
        catch (Throwable t)
        {
            try
            {
                sLogger.error(t);
            }
            catch (Throwable e)
            {
            }
            // halt is the fallback when exit itself throws; it ends the VM at once without running
            // shutdown hooks.
            Runtime.getRuntime().halt(ERROR_OUT_OF_MEMORY);
        }
    }

    public void stop()
    {
        // Restores the handler captured at construction, which may be null.
        Thread.setDefaultUncaughtExceptionHandler(mOriginalExceptionHandler);
    }

    @Override
    public String getStateDumpName()
    {
        return "UncaughtException";
    }

    @Override
    public String getState()
    {
        final StringBuilder state = new StringBuilder();
        final ConcurrentMap<String, Throwable> exceptions = mExceptions.asMap();

        // Entries come out in the order of the cache's map view, not in the time order of the
        // exceptions.
        for(Map.Entry<String, Throwable> entry : exceptions.entrySet())
        {
            state.append(entry.getKey());

            Throwable t = entry.getValue();
            state.append("\n").append(t).append("\n").append(t.getMessage());

            for (StackTraceElement line : t.getStackTrace())
            {
                state.append("\n").append(line);
            }

            state.append("\n\n");
        }

        return state.toString();
    }

    @Override
    public boolean isPrivate()
    {
        return false;
    }
}
