/*
 * Unit tests for UncaughtExceptionHandlerImpl covering its out-of-memory path, repeated OOMs, an
 * ordinary throwable arriving after an OOM, and the stack-trace-to-id formatter. Before each test,
 * setup registers the mocked services in a ServiceMap, installs static mocks for the activators,
 * ThreadUtils and Runtime, and builds a fresh handler. The after method closes every static mock.
 * Tests drive the handler only through uncaughtException and then check what it did by verifying
 * calls on the mocks.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.insights.parameters.ErrorReportParameterInfo;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.ThreadUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUncaughtExceptionHandlerImpl
{
    UncaughtExceptionHandlerImpl handler;

    @Mock
    ThreadDumpService threadDumpService;

    @Mock
    DiagnosticsService diagsService;

    /**
     * Passed as the throwing thread, so no real thread has to be started.
     */
    @Mock
    Thread thread;

    @Mock
    ConfigurationService configService;

    /**
     * Returned by configService.global(); the OOM flags the handler writes are verified on this
     * mock.
     */
    @Mock
    ScopedConfigurationService global;

    /**
     * Returned from the mocked ThreadUtils.getDefaultUncaughtExceptionHandler.
     */
    @Mock
    Thread.UncaughtExceptionHandler exceptionHandler;

    @Mock
    AnalyticsService analyticsService;

    @Mock
    InsightsService insightsService;

    @Mock
    ResourceManagementService resourceManagementService;

    /**
     * Returned from the mocked Runtime.getRuntime(). Nothing on it is stubbed, so its numeric
     * methods return Mockito's default of zero.
     */
    @Mock
    Runtime runtime;


    /**
     * Replaced by a new map in initDependencies on every setup, so no registrations carry over
     * between tests.
     */
    ServiceMap serviceMap = new ServiceMap();
    /**
     * Static mocks stay active on this thread until closed, so each one opened in initDependencies
     * is closed in after.
     */
    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private MockedStatic<ThreadUtils> threadUtilsMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<Runtime> runtimeMockedStatic;

    @Before
    public void setup()
    {
        initDependencies();
        // Must come after initDependencies, because the static mocks only exist once it has run.
        threadUtilsMockedStatic.when(ThreadUtils::getDefaultUncaughtExceptionHandler).thenReturn(exceptionHandler);
        runtimeMockedStatic.when(Runtime::getRuntime).thenReturn(runtime);

        // Marked lenient because not every test reaches these calls, and strict stubbing would
        // otherwise report them as unnecessary.
        lenient().when(configService.global()).thenReturn(global);
        // Without this stub, an unstubbed String method returns null; here localized text comes
        // back as an empty string.
        lenient().when(resourceManagementService.getI18NString(anyString())).thenReturn("");
        // Heap dumps on OOM are enabled by default; testOOMErrorNoHeapDump overrides this to
        // false.
        lenient().when(global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false)).thenReturn(true);

        // A fresh handler per test matters because the handler remembers an earlier OOM, as
        // testMultipleOOMs shows.
        handler = new UncaughtExceptionHandlerImpl(false, threadDumpService,
            diagsService);
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        serviceMap.put(analyticsService);
        serviceMap.put(insightsService);
        serviceMap.put(resourceManagementService);

        // The returned static mocks are kept so that after can close them.
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        threadUtilsMockedStatic = mockStatic(ThreadUtils.class);
        runtimeMockedStatic = mockStatic(Runtime.class);
    }

    @After
    public void after()
    {
        // If a static mock is left open, the next mockStatic of the same class on this thread
        // fails.
        errorReportActivatorMockedStatic.close();
        threadUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        runtimeMockedStatic.close();
    }

    @Test
    public void testOOMErrorNoHeapDump()
        throws IOException
    {
        // Overrides setup's lenient stub so that heap dumps are disabled for this test only.
        when(global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false)).thenReturn(false);

        // The trigger OOM.
        handler.uncaughtException(thread, new OutOfMemoryError());

        // Verify that we flagged a prior OOM event.
        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        // Verify that we performed a thread dump.
        verify(threadDumpService).dumpThreads();

        // Verify that we did not perform a heap dump.
        verify(threadDumpService, never()).triggerHeapDump();

        // We should have flagged the number of threads at the time of the OOM.
        verify(global).setProperty(eq("plugin.errorreport.OOM_NUM_THREADS"), anyInt());
    }

    /**
     * Relies on setup's default, which enables heap dumps.
     */
    @Test
    public void testOOMErrorHeapDump()
        throws IOException
    {
        // The trigger OOM.
        handler.uncaughtException(thread, new OutOfMemoryError());

        // Verify that we flagged a prior OOM event.
        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        // Verify that we performed a thread dump.
        verify(threadDumpService).dumpThreads();

        // Verify that we did perform a heap dump.
        verify(threadDumpService).triggerHeapDump();

        // We should have flagged the number of threads at the time of the OOM.
        verify(global).setProperty(eq("plugin.errorreport.OOM_NUM_THREADS"), anyInt());
    }

    @Test
    public void testMultipleOOMs()
        throws IOException
    {
        // Kept in a variable, with a message, so the captured insights parameters can be compared
        // against this exact instance.
        OutOfMemoryError oomException = new OutOfMemoryError("Error");

        // The trigger OOM.
        handler.uncaughtException(thread, oomException);

        // Simulate a second OOM event after the first.
        handler.uncaughtException(thread, new OutOfMemoryError());

        // Simulate a third OOM event after the first.
        handler.uncaughtException(thread, new OutOfMemoryError());

        // Verify that we only do the diagnostics work once even when multiple
        // OOM events occur.
        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        // Verify that we performed only one thread dump.
        verify(threadDumpService).dumpThreads();

        // Verify that we did perform only one heap dump.
        verify(threadDumpService).triggerHeapDump();

        // Verify that arbitrary throwables are handled as usual when they
        // occur after the first OOM event.
        ArithmeticException fakeArithmeticException
            = new ArithmeticException("fake arithmetic exception");
        // Sent after three OOMs to show that non-OOM throwables are still reported.
        handler.uncaughtException(thread, fakeArithmeticException);

        // Plain verify means exactly once, so only the arithmetic exception opened the report
        // frame.
        verify(diagsService).openErrorReportFrame(
            eq(ReportReason.UNCAUGHT_EXCEPTION),
            anyString(), anyString());

        // Of the six event values, only the fourth is pinned: it must be the exception's message.
        verify(analyticsService).onEvent(eq(AnalyticsEventType.UNCAUGHT_EXCEPTION),
            new String[]{
                anyString(), anyString(), anyString(),
                eq("fake arithmetic exception"), anyString(), anyString()});

        // Built from the raw Map class, so the assignment to a generic captor is an unchecked
        // conversion.
        ArgumentCaptor<Map<String, Object>> captor = ArgumentCaptor.forClass(Map.class);
        // Two crash events are expected, the first OOM and the arithmetic exception, so the second
        // and third OOMs logged nothing. Captured values keep call order: index 0 is the OOM and
        // index 1 the arithmetic exception.
        verify(insightsService, times(2)).logEvent(eq(InsightsEventHint.EVENT_CRASH_REPORT.name()),
            captor.capture());

        Map<String, Object> paramsOOM = captor.getAllValues().get(0);
        // The expected text is rebuilt the same way printStackTrace writes it, so it can be
        // compared for equality with the stack-trace string the handler logged.
        StringWriter sw1 = new StringWriter();
        oomException.printStackTrace(new PrintWriter(sw1));
        String oomStackTrace = sw1.toString();

        assertEquals(oomException,
            paramsOOM.get(ErrorReportParameterInfo.CRASH_EXCEPTION.name()));
        assertEquals(oomException.getMessage(),
            paramsOOM.get(ErrorReportParameterInfo.CRASH_SUMMARY.name()));
        assertEquals(oomStackTrace,
            paramsOOM.get(ErrorReportParameterInfo.CRASH_STACKTRACE.name()));

        Map<String, Object> paramsArithmetic = captor.getAllValues().get(1);
        StringWriter sw2 = new StringWriter();
        fakeArithmeticException.printStackTrace(new PrintWriter(sw2));
        String arithmeticStackTrace = sw2.toString();

        assertEquals(fakeArithmeticException,
            paramsArithmetic.get(ErrorReportParameterInfo.CRASH_EXCEPTION.name()));
        assertEquals(fakeArithmeticException.getMessage(),
            paramsArithmetic.get(ErrorReportParameterInfo.CRASH_SUMMARY.name()));
        assertEquals(arithmeticStackTrace,
            paramsArithmetic.get(ErrorReportParameterInfo.CRASH_STACKTRACE.name()));
    }

    @Test
    public void testFormatStackTrace()
    {
        StringWriter sw = new StringWriter();

        new ArithmeticException("fake arithmetic exception")
            .printStackTrace(new PrintWriter(sw));

        // The error id is derived from the printed trace text alone, not from the exception
        // object.
        String actualMessage = UncaughtExceptionHandlerImpl.stackTraceToErrorId(sw.toString());

        // For the trace "java.lang.ArithmeticException: fake arithmetic exception" followed by "at
        // net.java...TestUncaughtExceptionHandlerImpl.testFormatStackTrace(...)", the id keeps the
        // simple class name and message, then "at" with the top frame's simple class and method.
        // The package, file name and line number are all dropped.
        assertEquals("ArithmeticException: fake arithmetic exception " +
            "at TestUncaughtExceptionHandlerImpl.testFormatStackTrace", actualMessage);
    }
}
