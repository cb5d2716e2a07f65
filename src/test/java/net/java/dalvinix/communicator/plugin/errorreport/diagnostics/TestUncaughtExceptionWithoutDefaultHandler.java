/*
 * Clears the default uncaught exception handler and builds UncaughtExceptionHandlerImpl with a
 * false flag and mocked thread dump and diagnostics services. It then calls the handler directly
 * on the current thread with System.err redirected to a buffer, and checks both the printed trace
 * header and the report frame request. tearDown clears the default handler again, so no handler
 * outlives the test.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;

import org.junit.After;
import org.junit.Test;

/**
 * With no default handler before it (as at the program's start), an
 * uncaught exception is reported, the handler itself throws nothing, and
 * the trace is printed as the JVM prints it with no handler.
 */
public class TestUncaughtExceptionWithoutDefaultHandler
{
    @After
    public void tearDown()
    {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void testReportedWithNoOriginalHandler()
    {
        // Cleared before the handler is built, so there is no earlier default handler for it to
        // pass the exception to.
        Thread.setDefaultUncaughtExceptionHandler(null);
        DiagnosticsService diagnostics = mock(DiagnosticsService.class);
        UncaughtExceptionHandlerImpl handler = new UncaughtExceptionHandlerImpl(
            false, mock(ThreadDumpService.class), diagnostics);

        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer by the time it is read.
        System.setErr(new PrintStream(printed, true));
        try
        {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("probe"));
        }
        finally
        {
            // Restored in the finally block, so a handler that throws still leaves System.err as
            // it was.
            System.setErr(err);
        }

        // This matches the JVM's own format when no handler is set: Exception in thread "name",
        // followed by the exception's class and message.
        assertTrue(printed.toString(), printed.toString().contains("Exception in thread \""
            + Thread.currentThread().getName() + "\" java.lang.IllegalStateException: probe"));

        // Any trace and error ID strings are accepted; only the report reason is checked.
        verify(diagnostics).openErrorReportFrame(eq(ReportReason.UNCAUGHT_EXCEPTION),
                                                 anyString(), anyString());
    }
}
