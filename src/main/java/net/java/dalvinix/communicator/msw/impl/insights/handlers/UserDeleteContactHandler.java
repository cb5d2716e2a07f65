/*
 * Reports a contact deletion. handleEvent reads a success flag and the protocol-level contact
 * type, translates the type into the analytics ContactType via getMAContactType, and turns the
 * flag into Success or FailureUnknown.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ContactsKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ContactListParameterInfo;
import net.java.dalvinix.communicator.service.protocol.ContactType;

public class UserDeleteContactHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // Both lookups use enum constant names as keys. A missing success flag throws
        // NullPointerException on unboxing.
        boolean success = (boolean) parameterInfoObjectsMap.get(ContactListParameterInfo.CONTACT_LIST_META_RESULT.name());
        ContactType contactType = (ContactType) parameterInfoObjectsMap.get(ContactListParameterInfo.CONTACT_LIST_CONTACT_TYPE.name());

        // Two ContactType enums are in use here, so the analytics one is written fully qualified.
        com.metaswitch.maxanalytics.event.ContactType maContactType = getMAContactType(contactType);
        final AnalyticsResult result = success ? AnalyticsResult.Success.INSTANCE : AnalyticsResult.FailureUnknown.INSTANCE;
        ContactsKt.userDeleteContact(insightsService, maContactType, result);
    }

    /**
     * Only JABBER and COMMPORTAL have analytics counterparts, and every other protocol type
     * becomes NOT_A_CONTACT. A null type throws NullPointerException from the switch.
     */
    private com.metaswitch.maxanalytics.event.ContactType getMAContactType(ContactType contactType) {
        switch (contactType) {
            case JABBER:
                return com.metaswitch.maxanalytics.event.ContactType.IM;

            case COMMPORTAL:
                return com.metaswitch.maxanalytics.event.ContactType.COMMPORTAL;

            default:
                return com.metaswitch.maxanalytics.event.ContactType.NOT_A_CONTACT;
        }
    }
}
