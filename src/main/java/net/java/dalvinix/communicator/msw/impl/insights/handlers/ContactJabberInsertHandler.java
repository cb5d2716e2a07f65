/*
 * Logs an IM contacts insert event, tagged with the IM contact type and the number of contacts
 * added.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ContactType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.JabberParameterInfo;

public class ContactJabberInsertHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The count must be a boxed Integer. Map.of rejects null values, so both entries must be
        // non-null.
        int count = (int) parameterInfoObjectsMap.get(JabberParameterInfo.CONTACT_ADD_COUNT.name());
        insightsService.logEvent(new InsightsEvent("Contacts - Insert",
                Map.of("Type", ContactType.IM.getValue$maxanalytics(), "Count", String.valueOf(count))));
    }
}
