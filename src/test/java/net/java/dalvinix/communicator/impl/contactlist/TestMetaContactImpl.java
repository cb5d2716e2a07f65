/*
 * Tests how MetaContactImpl picks a display name from its protocol contacts, and checks that
 * adding an avatar overlay copes with an icon future that resolves to null. Every collaborator is
 * a JMockit mock. setUp stubs the contact logger and the activator's phone-number utilities. The
 * mockOut helpers then record, for each contact, which provider it returns, the protocol name that
 * provider reports and the contact's display name. Each test then calls assertDisplayNameIs, which
 * passes the contacts, in list order, to a new MetaContactImpl and compares the name it returns.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsSkeleton;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.hamcrest.CoreMatchers;
import org.jitsi.service.resources.ImageIconFuture;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestMetaContactImpl
{
    /**
     * Display name recorded for the BG contact; the multi-contact tests expect it to win over the
     * IM contact's name.
     */
    private static final String MOCK_CONTACT_DISPLAY_NAME =
        "Agile Alligator";

    private static final String MOCK_IM_CONTACT_DISPLAY_NAME =
        "2345559999@IM.domain.com";

    /**
     * Protocol name that mockDefaultProtocolProvider reports, unlike the "a_non_default_protocol"
     * name recorded for the BG and IM providers.
     */
    private static final String DEFAULT_PROTOCOL = "";

    private static final String DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME =
        "Default Doggo";

    @Mocked
    ContactLogger mockContactLogger;

    @Mocked
    ProtocolProviderService mockBGProtocolProvider;

    @Mocked
    ProtocolProviderServiceJabberImpl mockIMProtocolProvider;

    @Mocked
    Contact mockBGContact;

    @Mocked
    Contact mockIMContact;

    @Mocked
    Contact mockContactUsingDefaultProtocol;

    @Mocked
    ProtocolProviderService mockDefaultProtocolProvider;

    @Mocked
    ImageIconFuture avatarIconFuture;

    /**
     * Runs before each test so that no test reaches the real logger or the real phone-number
     * lookup through ContactlistActivator.
     */
    @Before
    public void setUp()
    {
        /*
         * Stubs out any calls to the contact logger while this test is in
         * progress.
         */
        new Expectations()
        {
            {
                ContactLogger.getLogger();
                this.result = mockContactLogger;
                // minTimes of 0 makes the call optional; otherwise JMockit would fail any test
                // that never asks for the logger.
                this.minTimes = 0;

                mockContactLogger.note(
                    (MetaContact) this.any, this.any, (Throwable) this.any);
                this.minTimes = 0;

                mockContactLogger.note(
                    (MetaContact) this.any, this.any);
                this.minTimes = 0;

                // Covers the one-argument note overload, so all three overloads may be called or
                // skipped.
                mockContactLogger.note(this.any);
                this.minTimes = 0;
            }
        };

        // Every call to getPhoneNumberUtils gets a fresh empty service instead of the real
        // activator's lookup.
        new MockUp<ContactlistActivator>()
        {
            @Mock
            PhoneNumberUtilsService getPhoneNumberUtils()
            {
                return new PhoneNumberUtilsSkeleton();
            }
        };
    }

    /**
     * Records what a contact and its provider return. When shortcut is true, the contact's display
     * name is not recorded, so the test does not supply a name for that contact.
     */
    private void mockOutContact(
        final Contact contact,
        final String mockContactDisplayName,
        final ProtocolProviderService protocolProvider,
        boolean shortcut)
    {
        new Expectations()
        {
            {
                contact.getProtocolProvider();
                this.result = protocolProvider;

                /*
                 * Every contact must report some non-default protocol
                 * display name.
                 */
                protocolProvider.getProtocolDisplayName();
                // The provider must be asked for its protocol name at least once during the test,
                // or JMockit verification fails.
                this.minTimes = 1;
                this.result = "a_non_default_protocol";

                if(!shortcut)
                {
                    contact.getDisplayName();
                    this.result = mockContactDisplayName;
                }
            }
        };
    }

    /**
     * Mock out the BG {@link Contact} to return the
     * MOCK_CONTACT_DISPLAY_NAME and the mockBGProtocolProvider for its
     * protocol details.
     */
    private void mockOutBGContact()
    {
        mockOutContact(
            mockBGContact, MOCK_CONTACT_DISPLAY_NAME,
                mockBGProtocolProvider, false);
    }

    private void mockOutIMContact()
    {
        mockOutContact(
            mockIMContact, MOCK_IM_CONTACT_DISPLAY_NAME,
                mockIMProtocolProvider, false);
    }

    /**
     * Used when another contact in the list already supplies the expected name, so this contact's
     * display name is left unrecorded.
     */
    private void mockOutIMContactWithShortcut()
    {
        mockOutContact(
            mockIMContact, MOCK_IM_CONTACT_DISPLAY_NAME,
                mockIMProtocolProvider, true);
    }

    private void mockContactUsingDefaultProtocol()
    {
        mockContactUsingDefaultProtocol(DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME);
    }

    /**
     * Takes the name as a parameter so a test can give the default-protocol contact a blank name.
     */
    private void mockContactUsingDefaultProtocol(final String name)
    {
        new Expectations()
        {
            {
                mockContactUsingDefaultProtocol.getProtocolProvider();
                this.result = mockDefaultProtocolProvider;

                /*
                 * The default protocol reports a blank protocol display name.
                 */
                mockDefaultProtocolProvider.getProtocolDisplayName();
                this.result = DEFAULT_PROTOCOL;

                mockContactUsingDefaultProtocol.getDisplayName();
                this.result = name;
            }
        };
    }

    /**
     * With an empty iterator, the expected result is null rather than an empty string.
     */
    @Test
    public void testFindDisplayNameFromContactsWithNoContacts()
    {
        assertDisplayNameIs(
            Collections.<Contact>emptyList(), null);
    }

    @Test
    public void testFindDisplayNameFromContactsWithBGContactOnly()
    {
        mockOutBGContact();

        List<? extends Contact> singleContactList =
            Collections.singletonList(mockBGContact);

        assertDisplayNameIs(singleContactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testFindDisplayNameFromContactsWithIMContactOnly()
    {
        mockOutIMContact();

        List<? extends Contact> singleContactList =
            Collections.singletonList(mockIMContact);

        assertDisplayNameIs(singleContactList, MOCK_IM_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testFindDisplayNameWithTwoContacts_BG_then_IM()
    {
        mockOutBGContact();
        // Uses the shortcut variant, so only the BG contact has a display name recorded, and
        // BG_NAME is still expected when the BG contact comes first.
        mockOutIMContactWithShortcut();

        List<? extends Contact> contactList = Lists.newArrayList(new Contact[]{
            mockBGContact, mockIMContact });

        assertDisplayNameIs(contactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testFindDisplayNameWithTwoContacts_IM_then_BG()
    {
        // Same two contacts in reverse order; the BG name is still expected, so the result does
        // not depend on which contact comes first.
        mockOutIMContact();
        mockOutBGContact();

        List<? extends Contact> contactList = Lists.newArrayList(new Contact[]{
            mockIMContact, mockBGContact });

        assertDisplayNameIs(contactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    /**
     * Even when it comes after the BG and IM contacts, the default-protocol contact's name is
     * expected to win.
     */
    @Test
    public void testDefaultProtocolContactWhenEncounteredLast()
    {
        mockOutIMContact();
        mockOutBGContact();
        mockContactUsingDefaultProtocol();

        List<? extends Contact> contactList = Lists.newArrayList(new Contact[]{
            mockIMContact, mockBGContact, mockContactUsingDefaultProtocol });

        assertDisplayNameIs(contactList, DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testDefaultProtocolContactWhenEncounteredFirst()
    {
        // Only the default-protocol contact is recorded here; the IM and BG contacts keep plain
        // mocked behaviour, yet its name is still expected.
        mockContactUsingDefaultProtocol();
        List<? extends Contact> contactList = Lists.newArrayList(new Contact[]{
            mockContactUsingDefaultProtocol, mockIMContact, mockBGContact });

        assertDisplayNameIs(contactList, DEFAULT_PROTOCOL_CONTACT_DISPLAY_NAME);
    }

    @Test
    public void testDefaultProtocolContactWhenEmptyName()
    {
        // Four spaces: the name is present but blank, so the test expects the BG name instead of
        // this one.
        mockContactUsingDefaultProtocol("    ");
        mockOutIMContact();
        mockOutBGContact();

        List<? extends Contact> contactList = Lists.newArrayList(new Contact[]{
            mockContactUsingDefaultProtocol, mockIMContact, mockBGContact });

        /*
         * A blank name on the default protocol contact defers to the other
         * contacts.
         */
        assertDisplayNameIs(contactList, MOCK_CONTACT_DISPLAY_NAME);
    }

    /**
     * Has no assertion; the test passes as long as addOverlayToAvatar completes without throwing
     * when resolve gives null.
     */
    @Test
    public void testAvatarIconNotResolving()
    {
        final MetaContactImpl metaContact = new MetaContactImpl();

        new Expectations()
        {{
                avatarIconFuture.resolve();
                result = null;
                // resolve is allowed but not required, so the test does not depend on whether
                // addOverlayToAvatar calls it.
                minTimes = 0;
            }};

        metaContact.addOverlayToAvatar(avatarIconFuture);
    }

    /**
     * Builds a new MetaContactImpl on every call so that no state carries over from earlier
     * checks.
     */
    private void assertDisplayNameIs(List<? extends Contact> inputContacts,
                                     String assertedName)
    {
        MetaContactImpl metaContact = new MetaContactImpl();

        // Passes an iterator rather than the list, so the contacts are offered once each, in list
        // order.
        Assert.assertThat(metaContact.
            findDisplayNameFromContacts(inputContacts.iterator()),
                CoreMatchers.equalTo(assertedName));
    }

}
