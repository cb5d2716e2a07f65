/*
 * Checks that ErrorReportHandler logs "Crash report" with an Error ID, the summary and one "Stack
 * NN" entry per line of the stack trace text. The Error ID is the hash of the top frame's class
 * name, its line number and the message, taken from the exception's own stack trace, else from its
 * cause's, else "0". Throwable and StackTraceElement are mocks, so each test can stub which stack
 * trace is null.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ErrorReportParameterInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestErrorReportHandler {

    @Mock
    InsightsServiceImpl insightsService;
    /**
     * Mocked so getStackTrace and getCause can be stubbed freely, including returning null.
     */
    @Mock
    Throwable exception;
    @Mock
    Throwable cause;
    @Mock
    StackTraceElement stackTraceElement1;
    @Mock
    StackTraceElement stackTraceElement2;

    private final String errorMessage = "This is an error message";
    private final String errorName = "TestError";

    private final String stackStaceLine1 = "stackStaceLine1";
    private final String stackStaceLine2 = "stackStaceLine2";
    /**
     * Joined with a newline; the handler is expected to split it into "Stack 01" and "Stack 02",
     * numbered from 01 with two digits.
     */
    private final String stacktraceList = stackStaceLine1 + "\n" + stackStaceLine2;

    private final int lineNumber = 33;
    private StackTraceElement[] stackTrace;

    @Before
    public void before() {
        stackTrace = new StackTraceElement[]{stackTraceElement1, stackTraceElement2};
        when(exception.getStackTrace()).thenReturn(stackTrace);
        when(exception.getMessage()).thenReturn(errorMessage);
        when(stackTraceElement1.getClassName()).thenReturn(errorName);
        // Only the first frame is stubbed, because the ID uses the top frame alone.
        when(stackTraceElement1.getLineNumber()).thenReturn(lineNumber);
    }

    @Test
    public void testErrorReportHandler() {

        // The ID is built from "TestError", 33 and the message concatenated into one string, whose
        // hashCode is sent as a decimal string.
        String expectedErrorId  = String.valueOf((errorName + lineNumber + errorMessage).hashCode());
        testHandleEvent(expectedErrorId);
    }

    @Test
    public void testErrorReportHandler_causeIsTheSource() {
        // With no stack trace on the exception itself, the handler falls back to the cause's
        // trace, so the same ID is expected.
        when(exception.getStackTrace()).thenReturn(null);
        when(exception.getCause()).thenReturn(cause);
        when(cause.getStackTrace()).thenReturn(stackTrace);

        String expectedErrorId  = String.valueOf((errorName + lineNumber + errorMessage).hashCode());
        testHandleEvent(expectedErrorId);
    }

    @Test
    public void testErrorReportHandler_noStacktrace() {
        when(exception.getStackTrace()).thenReturn(null);
        when(exception.getCause()).thenReturn(cause);
        when(cause.getStackTrace()).thenReturn(null);

        // Neither exception nor cause has a trace, so the ID falls back to "0" while the summary
        // and stack lines are still sent.
        testHandleEvent("0");
    }

    private void testHandleEvent(String expectedErrorId) {
        new ErrorReportHandler().handleEvent(
                insightsService,
                Map.of(
                        ErrorReportParameterInfo.CRASH_EXCEPTION.name(), exception,
                        ErrorReportParameterInfo.CRASH_SUMMARY.name(), errorMessage,
                        ErrorReportParameterInfo.CRASH_STACKTRACE.name(), stacktraceList
                )
        );

        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        // eq is needed on the event name because the captor is a matcher.
        verify(insightsService).logEvent$maxanalytics(eq("Crash report"), captor.capture());

        Map<String, String> params = captor.getValue();
        assertEquals(expectedErrorId, params.get("Error ID"));
        // Summary comes from CRASH_SUMMARY as given, and the stack lines from CRASH_STACKTRACE.
        assertEquals(errorMessage, params.get("Summary"));
        assertEquals(stackStaceLine1, params.get("Stack 01"));
        assertEquals(stackStaceLine2, params.get("Stack 02"));
    }
}
