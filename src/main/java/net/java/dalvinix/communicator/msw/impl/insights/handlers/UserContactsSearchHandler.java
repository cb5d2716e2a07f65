/*
 * Logs a named contacts-search event with no attributes each time it is handled. Nothing is read
 * from the parameter map.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserContactsSearchHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        insightsService.logEvent("User - Contacts - Search");
    }
}
