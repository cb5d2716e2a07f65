// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the crash report event, handed to the program's logger.
package com.metaswitch.maxanalytics.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Crash report events.
 */
public final class CrashReportKt
{
    private CrashReportKt()
    {
    }

    /**
     * Logs a crash, one parameter per stack trace line: "Stack 01",
     * "Stack 02", ...
     */
    public static void crashReport(AnalyticsLogger logger,
                                   String errorId,
                                   String summary,
                                   List<String> stackLines)
    {
        List<String> namesAndValues = new ArrayList<>();
        namesAndValues.add("Error ID");
        namesAndValues.add(errorId);
        namesAndValues.add("Summary");
        namesAndValues.add(summary);
        for (int i = 0; i < stackLines.size(); i++)
        {
            namesAndValues.add(String.format("Stack %02d", i + 1));
            namesAndValues.add(stackLines.get(i));
        }
        Events.log(logger, "Crash report",
            namesAndValues.toArray(new String[0]));
    }
}
