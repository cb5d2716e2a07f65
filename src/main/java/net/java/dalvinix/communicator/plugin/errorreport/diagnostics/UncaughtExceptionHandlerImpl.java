package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.media.NotConfiguredInCodecChainError;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Handles uncaught exceptions, generates error reports for
 * the uncaught exceptions and provides a state dump of all
 * uncaught exceptions hit during the running of the application.
 *
 */
public class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler, StateDumper
{
    private static final Logger sLogger = Logger.getLogger(UncaughtExceptionHandlerImpl.class);
    private static final String PROPERTY_OUT_OF_MEMORY = "plugin.errorreport.OUT_OF_MEMORY";
    private static final String PROPERTY_OOM_NUM_THREADS = "plugin.errorreport.OOM_NUM_THREADS";
    private static final String DUMP_HEAP_ON_OOM = "plugin.errorreport.DUMP_HEAP_ON_OOM";

    /** An exit code that signifies we were killed by our own code because we ran out of memory */
    private static final int ERROR_OUT_OF_MEMORY = 501;

    // Cache current exceptions to deliver the status on the uncaughtExceptions encountered.
    private final Cache<String, Throwable> mExceptions =
                    CacheBuilder.newBuilder().maximumSize(10).build();

    private final Thread.UncaughtExceptionHandler mOriginalExceptionHandler;
    private final DiagnosticsService mDiagsService;
    private final ThreadDumpService mThreadDumper;

    /**
     * Create an UncaughtExceptionHandler that will report any uncaught exceptions.
     * @param qaMode not used by this handler.
     * @param threadDumper the ThreadDumpService to use when the application is about to die and
     *                     we need to save a thread dump.
     * @param diagsService  a reference to the DiagnosticsService providing access to openErrorReportFrame.
     */
    public UncaughtExceptionHandlerImpl (boolean qaMode,
                                         ThreadDumpService threadDumper,
                                         DiagnosticsService diagsService)
    {
        mDiagsService = diagsService;
        // The previous default handler is kept so every exception can still be passed on, and so
        // that stop() can restore it.
        mOriginalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mThreadDumper = threadDumper;
        Thread.setDefaultUncaughtExceptionHandler(this);
        mDiagsService.addStateDumper(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception)
    {
        try
        {
            sLogger.error("Uncaught exception hit: " + exception + " in " + thread);
            // A new formatter is created per call because SimpleDateFormat is not thread-safe, and
            // this handler can run on many threads at once.
            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");
            // The trailing blank line becomes part of the key, which separates the timestamp from
            // the exception in getState.
            String now = format.format(new Date()) + "\n\n";

            mExceptions.put(now, exception);
            //Serialise the exception
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();

            // Handle different types of uncaught exceptions.
            if (exception instanceof NotConfiguredInCodecChainError)
            {
                sLogger.error("NotConfiguredError: " + exception.getMessage());
                mDiagsService.openErrorReportFrame(ReportReason.MAC_AUDIO_CONFIG_ERROR);
            }
            // Disabled auto-prompt for OutOfMemoryError.
            else if (!(exception instanceof OutOfMemoryError))
            {
                mDiagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, stackTrace,
                        stackTraceToErrorId(stackTrace));
            }

            // Generate analytics event for the uncaught exception error.
            ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.UNCAUGHT_EXCEPTION,
                    "Exception type", exception.toString(),
                    "Error message", exception.getMessage() + "",
                    "Stack trace", stackTrace);
        }
        catch (Throwable e) {
            // Ignore any exceptions thrown in the report process.
        }
        finally
        {
            if (exception instanceof OutOfMemoryError)
            {
                // The handling of the out of memory error is now in a method of its own so that
                // it is in scope of a separate try-catch-finally block. If an error occurs while
                // generating error report we never want to leave it to the JVM to handle or we run
                // the risk of the process continuing to run.
                handleOutOfMemory();
            }
        }

        // Pass over to the original exception handler, where there was one; else print the
        // trace as the JVM does when no handler is set.
        if (mOriginalExceptionHandler != null)
        {
            sLogger.debug("Passing exception to the exception handler.");
            mOriginalExceptionHandler.uncaughtException(thread, exception);
        }
        else
        {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            exception.printStackTrace(System.err);
        }
    }

    /**
     * Format the stack trace into a short fingerprint.
     * Free-form examples:
     * VoiceLostException at jmf.SourceChannel.processInputBuffer
     * NullPointerException at com.example.MyClass.doSomething
     *
     * @param stackTrace the printed stack trace to format
     * @return formatted stack trace or raw stack trace, depending on whether the formatting was successful.
     */
    public static String stackTraceToErrorId(String stackTrace)
    {
        try
        {
            // printStackTrace ends lines with the system separator, so splitting on it yields the
            // trace lines.
            String[] lines = stackTrace.split(System.getProperty("line.separator"));
            // For "java.lang.NullPointerException: msg", the last dot-separated piece is
            // "NullPointerException: msg". A message that contains dots shortens this to its final
            // piece.
            String classAndType = lines[0].split("\\.")[lines[0].split("\\.").length - 1];
            // "\tat com.example.MyClass.doSomething(MyClass.java:10)" is cut at "(" and split on
            // dots. The last two pieces give "MyClass.doSomething".
            String[] secondLineSplitOnDot = lines[1].split("\\(")[0].split("\\.");
            String location = secondLineSplitOnDot[secondLineSplitOnDot.length - 2] + "."
                    + secondLineSplitOnDot[secondLineSplitOnDot.length - 1];
            return classAndType + " at " + location;
        }
        catch (Exception e)
        {
            sLogger.error("Error formatting stack trace");
            return stackTrace;
        }
    }

    private void handleOutOfMemory()
    {
        try
        {
            try
            {
                // Log the memory state, record the out-of-memory in the configuration and save
                // a thread dump (and optionally a heap dump) before exiting.
                sLogger.error("Force quit due to out of memory");
                sLogger.logMemoryStats(Level.SEVERE);
                int numThreads = ManagementFactory.getThreadMXBean().getThreadCount();
                sLogger.error("Number threads: " + numThreads);
                ScopedConfigurationService global = ErrorReportActivator.getConfigurationService().global();
                // Both the out-of-memory flag and the thread count are written to the global
                // configuration before the dumps are attempted.
                global.setProperty(PROPERTY_OUT_OF_MEMORY, true);
                global.setProperty(PROPERTY_OOM_NUM_THREADS, numThreads);
                mThreadDumper.dumpThreads();
                // A heap dump is taken only when DUMP_HEAP_ON_OOM is set; it defaults to false.
                if (global.getBoolean(DUMP_HEAP_ON_OOM, false))
                {
                    mThreadDumper.triggerHeapDump();
                }
            }
            catch (Throwable t)
            {
                try {
                    sLogger.error(t);
                }
                catch (Throwable t2) {
                    /* Not even logging is safe to attempt. Ignore exceptions as we are going down */
                }
            }
            // Exit with a dedicated error code marking an out-of-memory termination.
            System.exit(ERROR_OUT_OF_MEMORY);
        }
        catch (Throwable t)
        {
            try {
                sLogger.error(t);
            }
            catch (Throwable t2) {
                /* Not even logging is safe to attempt. Ignore exceptions as we are going down */
            }
            final Runtime runtime = Runtime.getRuntime();
            runtime.halt(ERROR_OUT_OF_MEMORY);
        }
    }

    /**
     * Stop the exception handler.
     */
    public void stop ()
    {
        // The default handler is restored and the state dumper registered in the constructor
        // is removed.
        Thread.setDefaultUncaughtExceptionHandler(mOriginalExceptionHandler);
        mDiagsService.removeStateDumper(this);
    }

    @Override
    public String getStateDumpName()
    {
        return "UncaughtException";
    }

    @Override
    public String getState() {
        StringBuilder state = new StringBuilder();
        // Iteration follows the cache's map view, which is not guaranteed to be in time order.
        ConcurrentMap<String, Throwable> exceptions = mExceptions.asMap();
        for (Map.Entry<String, Throwable> entry: exceptions.entrySet())
        {
            state.append(entry.getKey());
            Throwable t = entry.getValue();
            state.append("\n").append(t).append("\n").append(t.getMessage());
            for (StackTraceElement line: t.getStackTrace())
            {
                state.append("\n").append(line);
            }
            state.append("\n\n");
        }
        return state.toString();
    }
}
