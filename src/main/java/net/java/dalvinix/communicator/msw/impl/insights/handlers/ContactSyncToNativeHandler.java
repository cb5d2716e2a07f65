/*
 * Reports a sync of contacts to the native address book. It passes three numbers to the analytics
 * library: the sync duration in milliseconds, an insert count and an update count.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ContactsKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.AddressBookParameterInfo;

public class ContactSyncToNativeHandler implements InsightsEventHandler {

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        long updateDuration = (long) parameterInfoObjectsMap.get(AddressBookParameterInfo.PARAM_DURATION_MS.name());
        // Both counts default to 0, so the one the event lacks is reported as zero. For example,
        // an event with INSERT_COUNT 5 reports 5 inserts and 0 updates.
        int insertCount = 0;
        int updateCount = 0;
        // The event carries either an insert count or an update count
        if (parameterInfoObjectsMap.containsKey(AddressBookParameterInfo.INSERT_COUNT.name())) {
            insertCount = (int) parameterInfoObjectsMap.get(AddressBookParameterInfo.INSERT_COUNT.name());
        } else {
            // This branch runs whenever INSERT_COUNT is absent, so UPDATE_COUNT must then be
            // present or the unboxing throws.
            updateCount = (int) parameterInfoObjectsMap.get(AddressBookParameterInfo.UPDATE_COUNT.name());
        }
        ContactsKt.contactsSyncToNative(insightsService, updateDuration, insertCount, updateCount);
    }
}
