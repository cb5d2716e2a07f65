/*
 * Logs how many local contacts were deleted because they were removed from their source, with one
 * event per analytics contact type. Null entries in the deleted list are dropped. The rest are
 * grouped by the analytics type string that the private mapper derives from each contact's own
 * type, and each group's size becomes that event's count.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.SipParameterInfo;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactType;

public class ContactsDeleteLocalRemovedFromSourceHandler implements InsightsEventHandler {

    @SuppressWarnings("unchecked")
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The list must be present: a missing key gives null and the stream call throws.
        var contacts = (List<Contact>) parameterInfoObjectsMap.get(SipParameterInfo.CONTACTS_DELETED.name());
        // Grouping is by the mapped string, so several contact types can share one event. For
        // example, two NATIVE_OUTLOOK contacts and one NATIVE_MAC contact give a single event with
        // count 3.
        contacts.stream()
            .filter(Objects::nonNull)
            .collect(Collectors.groupingBy(contact -> getContactTypeMAString(contact.getContactType())))
            .forEach((contactType, contactList) -> {
                insightsService.logEvent(new InsightsEvent("Contacts - Delete local - Removed from source",
                    Map.of("Type", contactType, "Count", String.valueOf(contactList.size()))));
            });
    }

    /**
     * Maps the program's contact types onto the analytics library's contact type strings, with any
     * type not listed falling to the not-a-contact value.
     */
    private String getContactTypeMAString(ContactType contactType) {
        // A contact whose type is null makes this switch throw.
        return switch (contactType) {
            case NATIVE_OUTLOOK, NATIVE_MAC ->
                com.metaswitch.maxanalytics.event.ContactType.NATIVE.getValue$maxanalytics();
            case BG_CONTACT -> com.metaswitch.maxanalytics.event.ContactType.BG_ON_SWITCH.getValue$maxanalytics();
            case BG_SHORT_CODE -> com.metaswitch.maxanalytics.event.ContactType.BG_OFF_SWITCH.getValue$maxanalytics();
            case COMMPORTAL -> com.metaswitch.maxanalytics.event.ContactType.COMMPORTAL.getValue$maxanalytics();
            case VOLATILE_JABBER, JABBER -> com.metaswitch.maxanalytics.event.ContactType.IM.getValue$maxanalytics();
            default -> com.metaswitch.maxanalytics.event.ContactType.NOT_A_CONTACT.getValue$maxanalytics();
        };
    }
}
