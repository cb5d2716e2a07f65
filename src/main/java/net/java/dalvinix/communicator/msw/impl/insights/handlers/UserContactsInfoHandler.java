/*
 * Reports that the user copied contact info by delegating straight to the ContactsKt helper.
 * Nothing is taken from the parameter map.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ContactsKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserContactsInfoHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        ContactsKt.userCopyContactInfo(insightsService);
    }
}
