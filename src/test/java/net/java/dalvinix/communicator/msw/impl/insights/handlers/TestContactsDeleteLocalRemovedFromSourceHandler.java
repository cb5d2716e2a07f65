/*
 * Checks that ContactsDeleteLocalRemovedFromSourceHandler groups deleted contacts by analytics
 * contact type and logs one "Contacts - Delete local - Removed from source" event per group, with
 * "Type" and "Count" properties. Eight mocked contacts, one per ContactType, fall into six groups:
 * JABBER and VOLATILE_JABBER both count as IM, NATIVE_MAC and NATIVE_OUTLOOK both as NATIVE, and
 * SIP as NOT_A_CONTACT. An empty list or a list holding only null must log nothing.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.SipParameterInfo;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestContactsDeleteLocalRemovedFromSourceHandler {

    @Mock
    InsightsServiceImpl insightsService;
    /**
     * Each mock returns only the ContactType stubbed for it in setUp.
     */
    @Mock
    Contact contactIM;
    @Mock
    Contact contactIMVolatile;
    @Mock
    Contact contactCP;
    @Mock
    Contact contactBGOff;
    @Mock
    Contact contactBGOn;
    @Mock
    Contact contactNativeMac;
    @Mock
    Contact contactNativeOutlook;
    @Mock
    Contact contactSip;

    private List<Contact> contactList;

    private ContactsDeleteLocalRemovedFromSourceHandler handler;

    @Before
    public void setUp() {
        when(contactIM.getContactType()).thenReturn(ContactType.JABBER);
        when(contactIMVolatile.getContactType()).thenReturn(ContactType.VOLATILE_JABBER);
        when(contactCP.getContactType()).thenReturn(ContactType.COMMPORTAL);
        when(contactBGOff.getContactType()).thenReturn(ContactType.BG_SHORT_CODE);
        when(contactBGOn.getContactType()).thenReturn(ContactType.BG_CONTACT);
        when(contactNativeMac.getContactType()).thenReturn(ContactType.NATIVE_MAC);
        when(contactNativeOutlook.getContactType()).thenReturn(ContactType.NATIVE_OUTLOOK);
        when(contactSip.getContactType()).thenReturn(ContactType.SIP);

        // A new handler is built for each test.
        handler = new ContactsDeleteLocalRemovedFromSourceHandler();
    }

    @After
    public void tearDown() {
        handler = null;
        contactList = null;
    }

    @Test
    public void handleEvent() {
        // Trace: IM 2, NATIVE 2, COMMPORTAL 1, BG_OFF_SWITCH 1 from BG_SHORT_CODE, BG_ON_SWITCH 1
        // from BG_CONTACT, NOT_A_CONTACT 1 from SIP, giving 8 contacts in 6 groups.
        contactList = List.of(contactIM, contactIMVolatile, contactCP, contactBGOff, contactBGOn, contactNativeMac, contactNativeOutlook, contactSip);
        handler.handleEvent(insightsService, Map.of(SipParameterInfo.CONTACTS_DELETED.name(), contactList));

        ArgumentCaptor<InsightsEvent> insightsEventArgumentCaptor = ArgumentCaptor.forClass(InsightsEvent.class);
        // Six calls means one event per distinct analytics type, not one per contact.
        verify(insightsService, times(6)).logEvent(insightsEventArgumentCaptor.capture());

        // getValue returns only the last captured event, so the event type is checked on that one.
        assertEquals(insightsEventArgumentCaptor.getValue().getEventType(), "Contacts - Delete local - Removed from source");

        insightsEventArgumentCaptor.getAllValues()
                .forEach(captured -> {
                    // Each event's count is looked up by its own Type value, so the order in which
                    // the handler logs the groups does not matter.
                    assertParamCountCorrectForType(captured, Map.of(
                            com.metaswitch.maxanalytics.event.ContactType.IM.getValue$maxanalytics(), 2,
                            com.metaswitch.maxanalytics.event.ContactType.NATIVE.getValue$maxanalytics(), 2,
                            com.metaswitch.maxanalytics.event.ContactType.COMMPORTAL.getValue$maxanalytics(), 1,
                            com.metaswitch.maxanalytics.event.ContactType.BG_OFF_SWITCH.getValue$maxanalytics(), 1,
                            com.metaswitch.maxanalytics.event.ContactType.BG_ON_SWITCH.getValue$maxanalytics(), 1,
                            com.metaswitch.maxanalytics.event.ContactType.NOT_A_CONTACT.getValue$maxanalytics(), 1
                    ));
                });
    }

    @Test
    public void handleEventEmptyList() {
        // An empty list must produce no event at all, not an event with a count of 0.
        handler.handleEvent(insightsService, Map.of(SipParameterInfo.CONTACTS_DELETED.name(), new ArrayList<Contact>()));

        verify(insightsService, never()).logEvent(any(InsightsEvent.class));
    }

    @Test
    public void handleEventNullContacts() {
        // ArrayList is used because List.of rejects null elements; the handler must skip the null
        // entry without throwing.
        contactList = new ArrayList<>();
        contactList.add(null);

        handler.handleEvent(insightsService, Map.of(SipParameterInfo.CONTACTS_DELETED.name(), contactList));

        verify(insightsService, never()).logEvent(any(InsightsEvent.class));
    }

    private void assertParamCountCorrectForType(InsightsEvent captured, Map<String, Integer> expectedCountMap) {
        String contactType = captured.getProperties().get("Type");
        // If the handler reports a Type missing from the expected map, get returns null and
        // unboxing throws, which fails the test.
        int count = expectedCountMap.get(contactType);

        // Whole-map equality, so each event must carry exactly these two properties.
        assertEquals(Map.of("Type", contactType, "Count", String.valueOf(count)), captured.getProperties());
    }
}
