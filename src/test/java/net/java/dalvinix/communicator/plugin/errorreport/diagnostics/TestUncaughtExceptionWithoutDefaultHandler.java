package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.mockito.Mockito.*;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;

import org.junit.After;
import org.junit.Test;

/**
 * With no default handler before it (as at the program's start), an
 * uncaught exception is reported and the handler itself throws nothing.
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
        Thread.setDefaultUncaughtExceptionHandler(null);
        DiagnosticsService diagnostics = mock(DiagnosticsService.class);
        UncaughtExceptionHandlerImpl handler = new UncaughtExceptionHandlerImpl(
            false, mock(ThreadDumpService.class), diagnostics);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("probe"));

        verify(diagnostics).openErrorReportFrame(eq(ReportReason.UNCAUGHT_EXCEPTION),
                                                 anyString(), anyString());
    }
}
