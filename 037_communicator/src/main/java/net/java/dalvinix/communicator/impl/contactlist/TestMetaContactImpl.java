/*
 * Checks how MetaContactImpl.findDisplayNameFromContacts picks a display name from an iterator of
 * protocol contacts, with JMockit mocks standing in for the contacts, their providers, the logger
 * and the activator's phone-number service. setUp stubs the shared dependencies before every test.
 * Each test then records per-contact expectations through the mockOut helpers, builds an ordered
 * list and hands it to assertDisplayNameIs. The expected results are: null for no contacts; the
 * name of a contact whose provider reports DEFAULT_PROTOCOL, wherever it sits, unless that name is
 * blank; and otherwise the BG contact's name over the IM contact's, whichever comes first.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class) // <-- add this to use @Mocked
public class TestMetaContactImpl {
    private static final String MOCK_CONTACT_DISPLAY_NAME = "Agile Alligator";
    private static final String MOCK_CONTACT_ADDRESS = "an address";

    private static final String MOCK_IM_CONTACT_DISPLAY_NAME = "2345559999@IM.domain.com";
    /**
     * The IM contact's display name and address are the same text and differ only in letter case,
     * unlike the BG contact's pair.
     */
    private static final String MOCK_IM_CONTACT_ADDRESS = "2345559999@im.DOMAIN.com";

    /**
     * Provider display name that marks a contact as using the default protocol.
     * mockOutProtocolProvider returns a different value, so BG and IM contacts do not match it.
     */
    private static final String DEFAULT_PROTOCOL = "";

    private static final String DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME = "Default Doggo";

    /**
     * stubOutClassInitialization keeps ContactLogger's static initializer from running while the
     * class is mocked.
     */
    @Mocked(stubOutClassInitialization = true)
    ContactLogger mockContactLogger;

    @Mocked
    ProtocolProviderService mockProtocolProvider;

    @Mocked
    Contact mockBGContact;

    @Mocked
    Contact mockIMContact;

    @Mocked
    Contact mockContactUsingDefaultProtocol;

    @Mocked
    ProtocolProviderService mockDefaultProtocolProvider;

    @Before
    public void setUp() {
        // Non-strict recording: getLogger hands this mock to the code under test, and minTimes = 0
        // lets each note overload be called any number of times, including none, so logging never
        // fails a test.
        new NonStrictExpectations() {
            {
                ContactLogger.getLogger();
                result = mockContactLogger;
                mockContactLogger.note(
                        (MetaContact) any, any, (Throwable) any);
                minTimes = 0;
                mockContactLogger.note((MetaContact) any, any);
                minTimes = 0;
                mockContactLogger.note(any);
                minTimes = 0;
            }
        };

        // Replaces ContactlistActivator.getPhoneNumberUtils so the code under test receives a
        // PhoneNumberUtilsService built from an empty MockUp, whose methods all return default
        // values.
        new MockUp<ContactlistActivator>() {
            @Mock
            PhoneNumberUtilsService getPhoneNumberUtils() {
                return (PhoneNumberUtilsService)
                        (new MockUp<PhoneNumberUtilsService>() {
                        }).getMockInstance();
            }
        };
    }

    private void mockOutProtocolProvider() {
        new NonStrictExpectations() {
            {
                // If the mock has a protocol provider, it must support
                // getProtocolDisplayName so we can compare it with
                // the default protocol's display name
                mockProtocolProvider.getProtocolDisplayName();
                // minTimes = 1 fails the test if the provider's protocol name is never read. Every
                // contact set up by mockOutContact shares this provider, so BG and IM contacts
                // both report this same non-default name.
                minTimes = 1;
                result = "a_non_default_protocol";
            }
        };
    }

    /**
     * Records, as Expectations that must each occur at least once, that the contact returns the
     * shared mockProtocolProvider. Unless shortcut is true, it also records the display name and
     * address. With shortcut true those two calls are left unrecorded, so the test does not demand
     * them.
     */
    private void mockOutContact(
            Contact contact,
            String mockContactDisplayName,
            String mockContactAddress,
            boolean shortcut
    ) {
        new Expectations() {
            {
                /*
                    The following expectation enables the assumption in some
                    tests that non-null protocolProvider implies the same
                    contact has non-null display name and address. If that
                    assumption is incorrect, the tests will always fail on the
                    "protocol provider is non-null; get display name+address"
                    operation.
                 */

                contact.getProtocolProvider();
                result = mockProtocolProvider;

                if (!shortcut) {
                    contact.getDisplayName();
                    result = mockContactDisplayName;

                    contact.getAddress();
                    result = mockContactAddress;
                }
            }
        };
    }

    private void mockOutBGContact() {
        mockOutContact(
                mockBGContact,
                MOCK_CONTACT_DISPLAY_NAME,
                MOCK_CONTACT_ADDRESS,
                false
        );
    }

    private void mockOutIMContact() {
        mockOutContact(
                mockIMContact,
                MOCK_IM_CONTACT_DISPLAY_NAME,
                MOCK_IM_CONTACT_ADDRESS,
                false
        );
    }

    /**
     * Used when the IM contact comes after the BG contact, where only its provider lookup is
     * expected.
     */
    private void mockOutIMContactWithShortcut() {
        mockOutContact(
                mockIMContact,
                MOCK_IM_CONTACT_DISPLAY_NAME,
                MOCK_IM_CONTACT_ADDRESS,
                true
        );
    }

    private void mockContactUsingDefaultProtocol() {
        mockContactUsingDefaultProtocol(DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME);
    }

    /**
     * Records a contact whose provider reports DEFAULT_PROTOCOL and whose display name is the
     * given name. Its address is not recorded.
     */
    private void mockContactUsingDefaultProtocol(String name) {
        new Expectations() {
            {
                mockContactUsingDefaultProtocol.getProtocolProvider();
                result = mockDefaultProtocolProvider;

                mockDefaultProtocolProvider.getProtocolDisplayName();
                result = DEFAULT_PROTOCOL;

                mockContactUsingDefaultProtocol.getDisplayName();
                result = name;
            }
        };
    }

    /**
     * An empty iterator must yield null.
     */
    @Test
    public void testFindDisplayNameFromContactsWithNoContacts() {
        assertDisplayNameIs(
                Collections.<Contact>emptyList(),
                null
        );
    }

    @Test
    public void testFindDisplayNameFromContactsWithBGContactOnly() {
        mockOutBGContact();
        mockOutProtocolProvider();

        List<? extends Contact> singleContactList =
                Collections.singletonList(mockBGContact);

        assertDisplayNameIs(singleContactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testFindDisplayNameWithTwoContacts_BG_then_IM() {
        mockOutBGContact();
        mockOutProtocolProvider();

        // Details of mockIMContact purposely not mocked out
        mockOutIMContactWithShortcut();

        List<? extends Contact> contactList = Lists.newArrayList(
                mockBGContact,
                mockIMContact
        );
        // The BG name is expected even though the IM contact is read after it.
        assertDisplayNameIs(contactList, MOCK_CONTACT_DISPLAY_NAME);

    }

    @Test
    public void testFindDisplayNameWithTwoContacts_IM_then_BG() {
        mockOutIMContact();
        mockOutBGContact();
        mockOutProtocolProvider();

        List<? extends Contact> contactList = Lists.newArrayList(
                mockIMContact,
                mockBGContact
        );

        // The name of the IM Contact must not be preferred
        assertDisplayNameIs(contactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testDefaultProtocolContactWhenEncounteredLast() {
        // Listed last, the default-protocol contact is still expected to win over the BG name that
        // the earlier contacts would otherwise give.
        mockOutIMContact();
        mockOutBGContact();
        mockOutProtocolProvider();

        mockContactUsingDefaultProtocol();
        List<? extends Contact> contactList = Lists.newArrayList(
                mockIMContact,
                mockBGContact,
                mockContactUsingDefaultProtocol
        );

        assertDisplayNameIs(contactList, DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testDefaultProtocolContactWhenEncounteredFirst() {
        // Only the default-protocol contact is recorded here. The IM and BG mocks carry no
        // expectations, so any calls on them return JMockit's default values.
        mockContactUsingDefaultProtocol();
        List<? extends Contact> contactList = Lists.newArrayList(
                mockContactUsingDefaultProtocol,
                mockIMContact,
                mockBGContact
        );

        assertDisplayNameIs(contactList, DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testDefaultProtocolContactWhenEmptyName() {
        // A name of four spaces is treated as empty. The expected result falls back to the BG
        // name, skipping the IM contact listed before it.
        mockContactUsingDefaultProtocol("    ");
        mockOutIMContact();
        mockOutBGContact();
        mockOutProtocolProvider();

        List<? extends Contact> contactList = Lists.newArrayList(
                mockContactUsingDefaultProtocol,
                mockIMContact,
                mockBGContact
        );

        assertDisplayNameIs(contactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    private void assertDisplayNameIs(
            List<? extends Contact> inputContacts,
            String assertedName
    ) {
        // A new MetaContactImpl is built for every assertion, and the list is passed as an
        // iterator, the form the method takes.
        final MetaContactImpl metaContact = new MetaContactImpl();
        Assert.assertThat(
                metaContact.findDisplayNameFromContacts(
                        inputContacts.iterator()),
                CoreMatchers.equalTo(assertedName)
        );
    }
}
