/*
 * Tests how UncaughtExceptionHandlerImpl reacts to OutOfMemoryError and to ordinary exceptions,
 * and how it turns a printed stack trace into an error ID. Setup registers mocked configuration
 * and analytics services and makes resource lookups echo their key. It then builds the handler
 * over mocked thread-dump and diagnostics services. Each test records configuration and Runtime
 * behavior, drives uncaughtException, and verifies which service calls followed.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivatorExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class TestUncaughtExceptionHandler {
    UncaughtExceptionHandlerImpl handler;
    @Mocked ThreadDumpService threadDumpService;
    @Mocked DiagnosticsService diagsService;
    @Mocked Thread thread;
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService global;
    @Mocked Thread.UncaughtExceptionHandler exceptionHandler;
    @Mocked AnalyticsService analyticsService;
    ServiceMap serviceMap = new ServiceMap();
    @Mocked Runtime runtime;

    @Before
    public void setup() {
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        serviceMap.put(analyticsService);
        new ErrorReportActivatorExpectations(serviceMap);
        new Expectations() {
            {
                configService.global();
                result = global;
                minTimes = 0;
                // This call has no minTimes of its own, unlike global() above, so it must happen
                // at least once while the handler is built or used.
                Thread.getDefaultUncaughtExceptionHandler();
                result = exceptionHandler;
            }
        };

        // Answers getI18NString with its first argument and every other call with null, so any
        // text the handler builds from resources holds the raw keys.
        ResourceManagementService mockResourceManagementService = org.mockito.Mockito.mock(
            ResourceManagementService.class,
            invocation -> "getI18NString".equals(invocation.getMethod().getName()) ?
                invocation.getArgument(0) : null);

        MockUp<UtilActivator> utilActivatorMock = new MockUp<UtilActivator>() {
            @Mock
            public ResourceManagementService getResources() { return mockResourceManagementService; }
        };

        // The handler is built with false as its first argument and with the mocked thread-dump
        // and diagnostics services, which the verifications in each test inspect.
        handler = new UncaughtExceptionHandlerImpl(false, threadDumpService, diagsService);
    }

    @Test
    @Ignore("Quick fix to get UTs running again - see DUIR-7160")
    public void testOOMErrorNoHeapDump(@Mocked Runtime runtime) throws IOException {

        new Expectations() {
            {
                // The runtime used here is the test parameter, which shadows the field of the same
                // name, so the static getRuntime returns the parameter's instance.
                Runtime.getRuntime();
                result = runtime;
                // With heap dumping turned off in configuration, the verification below expects a
                // thread dump and the out-of-memory flag, but no heap dump.
                global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false);
                result = false;
            }
        };

        handler.uncaughtException(thread, new OutOfMemoryError());

        new Verifications() {{
           global.setProperty("plugin.errorreport.OUT_OF_MEMORY", true);
           threadDumpService.dumpThreads();
           threadDumpService.triggerHeapDump(); times = 0;
           // anyInt accepts whatever thread count the handler stores after the OOM.
           global.setProperty("plugin.errorreport.OOM_NUM_THREADS", anyInt);
        }};

    }

    @Test
    @Ignore("Quick fix to get UTs running again - see DUIR-7160")
    public void testOOMErrorHeapDump(@Mocked Runtime runtime) throws IOException {

        new Expectations() {
            {
                Runtime.getRuntime();
                result = runtime;
                minTimes = 0;
                // halt is called on the mocked Runtime, so it cannot end the test JVM, and
                // minTimes of zero lets the handler halt or not.
                runtime.halt(501);
                minTimes = 0;
                global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false);
                result = true;
            }
        };

        handler.uncaughtException(thread, new OutOfMemoryError());

        new Verifications() {{
            global.setProperty("plugin.errorreport.OUT_OF_MEMORY", true);
            threadDumpService.dumpThreads();
            // times = 1 checks that enabling the setting produces exactly one heap dump for one
            // OOM.
            threadDumpService.triggerHeapDump(); times = 1;
            global.setProperty("plugin.errorreport.OOM_NUM_THREADS", anyInt);
        }};

    }

    @Test
    @Ignore("Quick fix to get UTs running again - see DUIR-7160")
    public void testMultipleOOMs(@Mocked Runtime runtime) throws IOException {

        new Expectations() {
            {
                Runtime.getRuntime();
                result = runtime;
                minTimes = 0;
                runtime.halt(501);
                minTimes = 0;
                global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false);
                result = true;
            }
        };

        // Three OOMs in a row must still produce just one heap dump, as the first verification
        // checks.
        handler.uncaughtException(thread, new OutOfMemoryError());
        handler.uncaughtException(thread, new OutOfMemoryError());
        handler.uncaughtException(thread, new OutOfMemoryError());

        new Verifications() {{
            global.setProperty("plugin.errorreport.OUT_OF_MEMORY", true);
            threadDumpService.dumpThreads();
            threadDumpService.triggerHeapDump(); times = 1;
        }};

        // An ordinary exception after the OOMs must still reach the diagnostics service as an
        // error report frame and go out as an analytics event with six string arguments.
        handler.uncaughtException(thread, new ArithmeticException("fake arithmetic exception"));

        new Verifications() {{
           diagsService.openErrorReportFrame((ReportReason) any, anyString, anyString);
           analyticsService.onEvent((AnalyticsEventType) any, anyString, anyString, anyString, anyString, anyString, anyString);
        }};

    }

    @Test
    @Ignore("Quick fix to get UTs running again - see DUIR-7160")
    public void testFormatStackTrace() {
        StringWriter sw = new StringWriter();
        new ArithmeticException("fake arithmetic exception").printStackTrace(new PrintWriter(sw));
        // The expected value keeps the exception's simple class name and message from the first
        // printed line, drops the java.lang package, and reduces the top stack frame to its simple
        // class name and method. The file name and line number are left out, and the two parts are
        // joined with " at ".
        String actualMessage = UncaughtExceptionHandlerImpl.stackTraceToErrorId(sw.toString());
        String expectedMessage = "ArithmeticException: fake arithmetic exception at TestUncaughtExceptionHandler.testFormatStackTrace";
        Assert.assertEquals(expectedMessage, actualMessage);
    }

}
