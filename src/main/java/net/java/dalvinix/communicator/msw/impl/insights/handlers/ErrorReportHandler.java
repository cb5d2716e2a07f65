/*
 * Sends a crash report to the analytics library using the exception, its summary and its stack
 * trace text from the parameter map. The trace is split into lines. The id is hashed from the
 * exception, so exceptions with the same top frame and the same message get the same id.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CrashReportKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ErrorReportParameterInfo;

public class ErrorReportHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        var exception = (Throwable) parameterInfoObjectsMap.get(ErrorReportParameterInfo.CRASH_EXCEPTION.name());
        var crashMessage = (String) parameterInfoObjectsMap.get(ErrorReportParameterInfo.CRASH_SUMMARY.name());
        var stacktrace = (String) parameterInfoObjectsMap.get(ErrorReportParameterInfo.CRASH_STACKTRACE.name());
        // The id is sent as decimal text. The stack trace string must be non-null because lines()
        // is called on it.
        CrashReportKt.crashReport(insightsService, String.valueOf(calcErrorId(exception)), crashMessage, stacktrace.lines().toList());
    }

    // Derives an id from the top stack frame (falling back to the cause's) and the exception message
    private int calcErrorId(Throwable exception) {
        StackTraceElement[] lines = exception.getStackTrace();
        if ((lines == null || lines.length == 0) && exception.getCause() != null)
            lines = exception.getCause().getStackTrace();
        if (lines != null && lines.length > 0) {
            var line = lines[0];
            // Even when the cause's frame is used, the message is the outer exception's. A null
            // message is concatenated as the text "null".
            return (line.getClassName() + line.getLineNumber() + exception.getMessage()).hashCode();
        }
        // When neither the exception nor its cause has stack frames, the id is 0.
        return 0;
    }
}
