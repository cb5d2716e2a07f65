/*
 * Contract shared by the handlers: read named event parameters from the map and report them
 * through the given insights service.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public interface InsightsEventHandler {
    void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap);
}
