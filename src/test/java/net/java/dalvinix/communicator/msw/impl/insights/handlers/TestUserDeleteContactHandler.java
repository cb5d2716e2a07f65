/*
 * Checks how the delete-contact handler turns the protocol's ContactType and a boolean result into
 * the analytics ContactType and AnalyticsResult passed to ContactsKt.userDeleteContact. Each test
 * builds a map under the CONTACT_LIST_META_RESULT and CONTACT_LIST_CONTACT_TYPE keys and runs
 * handleEvent, and verifyAnalyticsAreSent then checks the static call. The ContactsKt mock is
 * opened and a fresh handler is created before each test, and the mock is closed after it. Two
 * different ContactType enums share the simple name, so the analytics one is written fully
 * qualified throughout.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ContactsKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ContactListParameterInfo;
import net.java.dalvinix.communicator.service.protocol.ContactType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserDeleteContactHandler {

    @Mock
    InsightsServiceImpl insightsService;

    MockedStatic<ContactsKt> contactsKtMockedStatic;

    UserDeleteContactHandler userDeleteContactHandler;

    @Before
    public void setUp() {
        contactsKtMockedStatic = Mockito.mockStatic(ContactsKt.class);
        userDeleteContactHandler = new UserDeleteContactHandler();
    }

    @After
    public void tearDown() {
        contactsKtMockedStatic.close();
    }

    @Test
    public void testSuccessfulDelete() {

        // COMMPORTAL with a true result is expected to become the analytics COMMPORTAL type with a
        // Success result.
        ContactType contactType = ContactType.COMMPORTAL;
        userDeleteContactHandler.handleEvent(insightsService,
                Map.of(
                        ContactListParameterInfo.CONTACT_LIST_META_RESULT.name(), true,
                        ContactListParameterInfo.CONTACT_LIST_CONTACT_TYPE.name(), contactType
                )
        );
        verifyAnalyticsAreSent(AnalyticsResult.Success.INSTANCE,
                com.metaswitch.maxanalytics.event.ContactType.COMMPORTAL);
    }

    @Test
    public void testFailedDelete() {

        // A false result is expected as FailureUnknown, and a JABBER contact is expected to be
        // reported as the analytics IM type.
        ContactType contactType = ContactType.JABBER;
        userDeleteContactHandler.handleEvent(insightsService,
                Map.of(
                        ContactListParameterInfo.CONTACT_LIST_META_RESULT.name(), false,
                        ContactListParameterInfo.CONTACT_LIST_CONTACT_TYPE.name(), contactType
                ));

        verifyAnalyticsAreSent(AnalyticsResult.FailureUnknown.INSTANCE,
                com.metaswitch.maxanalytics.event.ContactType.IM);
    }

    @Test
    public void testInvalidContactTypeDelete() {

        // BG_CONTACT is expected to fall outside the mapped types and be reported as
        // NOT_A_CONTACT; the verify passing also shows the handler completes for this type.
        ContactType contactType = ContactType.BG_CONTACT;
        userDeleteContactHandler.handleEvent(insightsService,
                Map.of(
                        ContactListParameterInfo.CONTACT_LIST_META_RESULT.name(), false,
                        ContactListParameterInfo.CONTACT_LIST_CONTACT_TYPE.name(), contactType
                ));

        verifyAnalyticsAreSent(AnalyticsResult.FailureUnknown.INSTANCE,
                com.metaswitch.maxanalytics.event.ContactType.NOT_A_CONTACT);
    }

    private void verifyAnalyticsAreSent(AnalyticsResult result, com.metaswitch.maxanalytics.event.ContactType maContactType )
    {
        // The argument order here is service, contact type, result, unlike the setting checks,
        // where the result comes second.
        contactsKtMockedStatic.verify(() -> ContactsKt.userDeleteContact(
                insightsService,
                maContactType,
                result));
    }
}
