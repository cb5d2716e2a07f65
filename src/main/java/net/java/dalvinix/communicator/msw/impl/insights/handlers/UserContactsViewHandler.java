/*
 * Logs a view-contact event whose single Type attribute is always the MAX contact type, whatever
 * the parameter map holds.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ContactType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;

public class UserContactsViewHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The attribute map is a one-entry immutable Map.of, and its value comes from the
        // analytics ContactType's value accessor.
        insightsService.logEvent(new InsightsEvent(
                "User - Contacts - View contact",
                Map.of("Type", ContactType.MAX.getValue$maxanalytics())
        ));
    }
}
