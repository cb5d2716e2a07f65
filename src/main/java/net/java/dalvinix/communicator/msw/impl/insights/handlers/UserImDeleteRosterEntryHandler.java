/*
 * Reports deletion of a roster entry, always as a success, because no result is read from the
 * parameter map.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserImDeleteRosterEntryHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        ImKt.userImDeleteRosterEntry(insightsService, AnalyticsResult.Success.INSTANCE);
    }
}
