package net.java.dalvinix.communicator.plugin.contactmerger;

import static org.jitsi.impl.unittest.StringAssertUtils.menuEntryCheckCaseInsensitive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.protocol.jabber.InfoRetreiver.WorkPagerDetail;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.OtherPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.EmailAddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.MobilePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PhoneNumberDetail;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for ParsedMetaContact.
 */
public final class TestParsedMetaContact
{
    /**
     * ContactLogger is mocked, so the tests log nothing.
     */
    @Mocked
    ContactLogger contactLogger;

    @Injectable MetaContact metaContact;

    @Injectable Contact personalContact, BGContact, IMContact;

    @Injectable ProtocolProviderService providerPersonal,
            providerBG,
            providerIM;

    @Injectable PhoneNumberUtilsService phoneNumberUtilsService;

    @Injectable OperationSetServerStoredContactInfo opStoredContactPersonal,
            opStoredContactBG;

    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ResourceManagementServiceImpl resourceManagementService;

    /**
     * Test config svc with global and user props.
     */
    @Mocked ScopedConfigurationService global, user;

    private ParsedMetaContact parsedMetaContact;

    private ServiceMap serviceMap;


    @Before
    public void init()
    {
        // Must run first; the expectation helpers below take serviceMap and need the services
        // already registered in it.
        initDependencies();

        new ServiceUtilsExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);

        ConfigurationServiceExpectations.record(configurationService, global, user);

        // minTimes = 0 makes these optional; recorded expectations otherwise demand at least one
        // call, and tests that never reach a provider's operation set or a resource string would
        // fail.
        new Expectations()
        {{
            providerPersonal.getOperationSet(OperationSetServerStoredContactInfo.class);
            result = opStoredContactPersonal;
            minTimes = 0;

            providerBG.getOperationSet(OperationSetServerStoredContactInfo.class);
            result = opStoredContactBG;
            minTimes = 0;

            // Any i18n key returns the same text, so assertions cannot tell labels apart by their
            // wording.
            resourceManagementService.getI18NString(anyString);
            result = "someString";
            minTimes = 0;

            resourceManagementService.getSettingsString(anyString);
            result = "1234";
            minTimes = 0;
        }};

        new ConfigurationUtilsExpectations(serviceMap);

        // These getters carry no minTimes, so each must be called at least once after recording;
        // the constructor below has to read all three subcontacts. Tests that call
        // addExpectationsForMetaContact rely on that later recording taking effect.
        new Expectations()
        {{
            metaContact.getPersonalContact();
            result = personalContact;

            metaContact.getBGContact();
            result = BGContact;

            metaContact.getIMContact();
            result = IMContact;

            personalContact.getProtocolProvider();
            result = providerPersonal;
            minTimes = 0;

            BGContact.getProtocolProvider();
            result = providerBG;
            minTimes = 0;

            IMContact.getProtocolProvider();
            result = providerIM;
            minTimes = 0;
        }};

        // The subcontacts are captured when the object is built (the merge tests read them back
        // from its fields). Any test that re-records the MetaContact getters must therefore build
        // a fresh ParsedMetaContact afterwards.
        parsedMetaContact = new ParsedMetaContact(metaContact);
    }

    /**
     * Registers the configuration, phone-number and resource services the code under test looks
     * up.
     */
    public void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        // Service lookups ask for the interface, so the mock is also held under its name.
        serviceMap.put("ConfigurationService", configurationService);
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(resourceManagementService);
    }

    /**
     * The Personal subcontact has all the non-work contact details of the BG
     * subcontact, the method should return true.
     */
    @Test
    public void testOtherDetailsMatchPersonalContainBgDetails()
    {
        // BG holds phone 11 and pager 22, and personal holds those plus mobile 44. Extra details
        // on the personal side still count as a match, so the check only requires BG's details to
        // appear in personal.
        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                BGContact,
                opStoredContactBG,
                OtherPhoneDetail.class,
                new PhoneNumberDetail("33333311"),
                new WorkPagerDetail("33333322"));

        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                personalContact,
                opStoredContactPersonal,
                OtherPhoneDetail.class,
                new PhoneNumberDetail("33333311"),
                new WorkPagerDetail("33333322"),
                new MobilePhoneDetail("33333344"));

        assertTrue(parsedMetaContact.otherDetailsMatch());
    }

    /**
     * The Personal subcontact has no non-work details, but the BG subcontact
     * does, the method should return true.
     */
    @Test
    public void testOtherDetailsMatchPersonalDetailsIsEmpty()
    {
        // BG has details while the personal contact has none; an empty personal list is still
        // expected to match.
        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                BGContact,
                opStoredContactBG,
                OtherPhoneDetail.class,
                new PhoneNumberDetail("33333311"),
                new WorkPagerDetail("33333322"));

        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                personalContact, opStoredContactPersonal,
                OtherPhoneDetail.class);

        assertTrue(parsedMetaContact.otherDetailsMatch());
    }

    /**
     * Check that the string to be used for display in the
     * {@link MergeContactDialog} code is generated from the BG contact when
     * there is no personal contact.
     */
    @Test
    public void testGetMergeStringBGContact()
    {
        // The work number is shown in E.164 form: the raw "33333322" is expected to appear as
        // "+443333-3322". The name check is case-insensitive, so "dummyName" satisfies
        // "dummyname".
        new Expectations()
        {{
             BGContact.getDisplayName();
             result = "dummyName";
             phoneNumberUtilsService.formatNumberToE164("33333322");
             result = "+443333-3322";
         }};

        ContactExpectations.addExpectationsForWorkPhoneDetails(BGContact,
                                                               opStoredContactBG,
                                                               "33333322");
        // personalContact is considered null
        addExpectationsForMetaContact(metaContact,
                                      null,
                                      BGContact,
                                      IMContact);
        // Rebuilt after re-recording so the missing personal contact takes effect; the merge
        // string then has to come from the BG contact.
        parsedMetaContact = new ParsedMetaContact(metaContact);

        String mergeString = parsedMetaContact.getMergeString();
        assertTrue(menuEntryCheckCaseInsensitive(mergeString, "name", "dummyname"));
        assertTrue(menuEntryCheckCaseInsensitive(mergeString, "workNumber", "+443333-3322"));
    }

    /**
     * Check that the string to be used for display in the
     * {@link MergeContactDialog} code is generated from the personal contact
     * when there is no BG contact.
     */
    @Test
    public void testGetMergeString()
    {
        new Expectations()
        {{
             personalContact.getDisplayName();
             result = "dummyName";
             phoneNumberUtilsService.formatNumberToE164("33333322");
             result = "+443333-3322";
         }};

        ContactExpectations.addExpectationsForWorkPhoneDetails(personalContact,
                                                               opStoredContactPersonal,
                                                               "33333322");

        // bgContact is considered null
        addExpectationsForMetaContact(metaContact,
                                      personalContact,
                                      null,
                                      IMContact);
        // Rebuilt with no BG contact, so the merge string has to come from the personal contact.
        parsedMetaContact = new ParsedMetaContact(metaContact);

        String mergeString = parsedMetaContact.getMergeString();
        assertTrue(menuEntryCheckCaseInsensitive(mergeString, "name", "dummyname"));
        assertTrue(menuEntryCheckCaseInsensitive(mergeString, "workNumber", "+443333-3322"));
    }

    /**
     * Compare the parsedMetaContact with itself and with other objects.
     * The parsed metacontact should only be equal to itself.
     */
    @Test
    public void testEqualsSanity()
    {
        // equals must reject null and foreign types, including the wrapped MetaContact and its own
        // subcontacts.
        assertTrue(parsedMetaContact.equals(parsedMetaContact));
        assertFalse(parsedMetaContact.equals(null));
        assertFalse(parsedMetaContact.equals("potato"));

        // a metacontact is not a parsedmetacontact
        assertFalse(parsedMetaContact.equals(metaContact));
        // one of its own subcontacts is not a parsedmetacontact either
        assertFalse(parsedMetaContact.equals(personalContact));
    }

    /**
     * ParsedMetaContacts created from the same metaContact should be equal.
     */
    @Test
    public void testEquals()
    {
        // Two separate instances wrapping the same MetaContact must compare equal, so equality
        // cannot be by identity.
        ParsedMetaContact parsedMetaContactAnother =
                new ParsedMetaContact(metaContact);
        assertTrue(parsedMetaContact.equals(parsedMetaContactAnother));
    }

    /**
     * The personal and bg subcontact both have non-work contact details, but
     * they're different. The method should return false.
     */
    @Test
    public void testOtherDetailsMatchPersonalDoesNotContainBgDetails()
    {
        // Phone and pager agree, but the mobile numbers differ (44 vs 55); a single differing
        // detail is enough to make the result false.
        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                BGContact,
                opStoredContactBG,
                OtherPhoneDetail.class,
                new PhoneNumberDetail("33333311"),
                new WorkPagerDetail("33333322"),
                // this detail doesn't match the corresponding detail in persoanl
                //contact
                new MobilePhoneDetail("33333344"));

        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                personalContact, opStoredContactPersonal,
                OtherPhoneDetail.class,
                new PhoneNumberDetail("33333311"),
                new WorkPagerDetail("33333322"),
                new MobilePhoneDetail("33333355"));

        assertFalse(parsedMetaContact.otherDetailsMatch());
    }

    /**
     * Test that the method correctly generates the string to be shown in the
     * merge dialog.
     */
    @Test
    public void testCreateMergeStringForContact()
    {
        ContactExpectations.addExpectationsForWorkPhoneDetails(personalContact, opStoredContactPersonal,
                                                               "33333322");

        new Expectations()
        {{
             personalContact.getDisplayName();
             result = "dummyName";
             phoneNumberUtilsService.formatNumberToE164("33333322");
             result = "+443333-3322";
         }};

        // The static form builds the string from a single Contact without wrapping it in a
        // ParsedMetaContact.
        String mergeString = ParsedMetaContact.createMergeStringForContact(personalContact);
        assertTrue(menuEntryCheckCaseInsensitive(
                mergeString, "name", "dummyname"));
        assertTrue(menuEntryCheckCaseInsensitive(
                mergeString, "workNumber", "+443333-3322"));
    }

    /**
     * Can't merge the metaContacts if one or more of the subcontact types
     * overlap.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testMergeParsedContactsOverlaps
        (@Injectable MetaContact metaContactA,
         @Injectable MetaContact metaContactB)
    {
        // Both sides fill the BG slot, so merging must throw IllegalArgumentException rather than
        // pick one.
        addExpectationsForMetaContact(metaContactA, null, BGContact, null);
        addExpectationsForMetaContact(metaContactB, null, BGContact, IMContact);

        ParsedMetaContact a = new ParsedMetaContact(metaContactA);
        ParsedMetaContact b = new ParsedMetaContact(metaContactB);

        ParsedMetaContact.mergeParsedContacts(a, b);
    }

    /**
     * Two compatible parsed contacts can be merged.
     */
    @Test
    public void testMergeParsedContacts
        (@Injectable MetaContact metaContactA,
         @Injectable MetaContact metaContactB)
    {
        // Each slot is filled from whichever side has it: BG from a, personal and IM from b.
        addExpectationsForMetaContact(metaContactA, null, BGContact, null);
        addExpectationsForMetaContact(metaContactB, personalContact, null, IMContact);

        ParsedMetaContact a = new ParsedMetaContact(metaContactA);
        ParsedMetaContact b = new ParsedMetaContact(metaContactB);

        ParsedMetaContact merged = ParsedMetaContact.mergeParsedContacts(a, b);

        // getField reads private fields by name, so renaming mPersonalContact, mBGContact
        // or mIMContact breaks these assertions without a compile error.
        assertEquals(personalContact, getField(merged, "mPersonalContact"));
        assertEquals(BGContact, getField(merged, "mBGContact"));
        assertEquals(IMContact, getField(merged, "mIMContact"));
    }

    /**
     * Check if one can merge compatible parsed contacts regardless of order.
     */
    @Test
    public void testMergeParsedContactsPermutation
        (@Injectable MetaContact metaContactA,
         @Injectable MetaContact metaContactB)
    {
        // A slot empty on both sides stays null in the result.
        addExpectationsForMetaContact(metaContactA, personalContact, null, null);
        addExpectationsForMetaContact(metaContactB, null, BGContact, null);

        ParsedMetaContact a = new ParsedMetaContact(metaContactA);
        ParsedMetaContact b = new ParsedMetaContact(metaContactB);

        ParsedMetaContact merged = ParsedMetaContact.mergeParsedContacts(a, b);

        assertEquals(personalContact, getField(merged, "mPersonalContact"));
        assertEquals(BGContact, getField(merged, "mBGContact"));
        assertNull(getField(merged, "mIMContact"));
    }

    /**
     * Compare a parsedmetacontact with both a BG and personal contact
     * against a parsedmetacontact with only an IM contact.
     * There should be no overlap.
     */
    @Test
    public void testSubContactsOverlap_PersonalAndBg_VS_IM(
            @Injectable Contact PersonalContact,
            @Injectable Contact BGContact,
            @Injectable Contact IMContact,
            @Injectable MetaContact anotherMetaContact)
    {
        // Assigns the field so this test compares the freshly configured object, not the one built
        // in init.
        addExpectationsForMetaContact(metaContact, PersonalContact, BGContact, null);
        addExpectationsForMetaContact(anotherMetaContact, null, null, IMContact);

        this.parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact =
                new ParsedMetaContact(anotherMetaContact);

        assertFalse(
                parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }

    /**
     * Compare a parsedmetacontact with only a BG contact
     * against a parsedmetacontact with both a personal and IM contact.
     * There should be no overlap.
     */
    @Test
    public void testSubContactsOverlap_BG_VS_PersonalAndIM(
            @Injectable Contact PersonalContact,
            @Injectable Contact BGContact,
            @Injectable Contact IMContact,
            @Injectable MetaContact anotherMetaContact)
    {
        addExpectationsForMetaContact(metaContact, null, BGContact, null);
        addExpectationsForMetaContact(anotherMetaContact,
                                      PersonalContact,
                                      null,
                                      IMContact);

        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact =
                new ParsedMetaContact(anotherMetaContact);

        assertFalse(
                parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }

    /**
     * Compare a parsedmetacontact with personal contact
     * against a parsedmetacontact with both an IM and BG contact.
     * There should be no overlap.
     */
    @Test
    public void testSubContactsOverlap_Personal_VS_IMAndBg(
            @Injectable Contact PersonalContact,
            @Injectable Contact BGContact,
            @Injectable Contact IMContact,
            @Injectable MetaContact anotherMetaContact)
    {
        addExpectationsForMetaContact(metaContact,
                                      PersonalContact,
                                      null,
                                      null);
        addExpectationsForMetaContact(anotherMetaContact,
                                      null,
                                      BGContact,
                                      IMContact);

        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact =
                new ParsedMetaContact(anotherMetaContact);

        assertFalse(
                parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }

    /**
     * Compare a parsedmetacontact with personal and BG contact
     * against a parsedmetacontact with both an IM and BG contact.
     * There SHOULD be overlap.
     */
    @Test
    public void testSubContactsOverlap_PersonalAndBG_VS_IMAndBg(
            @Injectable Contact PersonalContact,
            @Injectable Contact BGContact,
            @Injectable Contact IMContact,
            @Injectable MetaContact anotherMetaContact)
    {
        // The overlapping tests pass the same BGContact or PersonalContact instance to both sides.
        // They therefore do not show whether overlap is decided by slot or by instance.
        addExpectationsForMetaContact(metaContact,
                                      PersonalContact,
                                      BGContact,
                                      null);
        addExpectationsForMetaContact(anotherMetaContact,
                                      null,
                                      BGContact,
                                      IMContact);

        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact =
                new ParsedMetaContact(anotherMetaContact);

        assertTrue(
                parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }

    /**
     * Compare a parsedmetacontact with personal and IM contact
     * against a parsedmetacontact with both an IM and BG contact.
     * There SHOULD be overlap.
     */
    @Test
    public void testSubContactsOverlap_PersonalAndIM_VS_IMAndBg(
            @Injectable Contact PersonalContact,
            @Injectable Contact BGContact,
            @Injectable Contact IMContact,
            @Injectable MetaContact anotherMetaContact)
    {
        addExpectationsForMetaContact(metaContact,
                                      PersonalContact,
                                      null,
                                      IMContact);
        addExpectationsForMetaContact(anotherMetaContact,
                                      null,
                                      BGContact,
                                      IMContact);

        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact =
                new ParsedMetaContact(anotherMetaContact);

        assertTrue(
                parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }

    /**
     * Compare a parsedmetacontact with personal and IM contact
     * against a parsedmetacontact with both a personal and BG contact.
     * There SHOULD be overlap.
     */
    @Test
    public void testSubContactsOverlap_PersonalAndIM_VS_BgAndPersonal(
            @Injectable Contact PersonalContact,
            @Injectable Contact BGContact,
            @Injectable Contact IMContact,
            @Injectable MetaContact anotherMetaContact)
    {
        addExpectationsForMetaContact(metaContact,
                                      PersonalContact,
                                      null,
                                      IMContact);
        addExpectationsForMetaContact(anotherMetaContact,
                                      PersonalContact,
                                      BGContact,
                                      null);

        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact =
                new ParsedMetaContact(anotherMetaContact);

        assertTrue(
                parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }

    /**
     * Check we can correctly extract IM details from opset email details
     * if the provider is manually configured.
     */
    @Test
    public void testGetIMDetailsForContactProvisioningSourceManual()
    {
        // With no provisioning source recorded, only the email details are expected to become IM
        // details, and both addresses are kept.
        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                personalContact,
                opStoredContactPersonal,
                EmailAddressDetail.class,
                new EmailAddressDetail("dummyfriend@workhost.com"),
                new EmailAddressDetail("dummyfriend@anotherhost.com"));

        ParsedMetaContact parsedMetaContact = this.parsedMetaContact;
        Set<String> imDetails = ParsedMetaContact.getIMDetailsForContact(personalContact);

        assertTrue(imDetails.contains("dummyfriend@workhost.com"));
        assertTrue(imDetails.contains("dummyfriend@anotherhost.com"));
    }

    /**
     * Check we can correctly extract contact details from opset phone details
     * if the provider is automatically configured.
     */
    @Test
    public void testGetIMDetailsForContactProvisioningSourceCommPortal()
    {
        new Expectations()
        {{
            ConfigurationUtils.getImProvSource();
            result = "CommPortal";

            // anyString for both arguments means any config key and default resolve to
            // "ourhost.com"; the key itself is not checked.
            user.getString(anyString, anyString);
            result = "ourhost.com";

            phoneNumberUtilsService.formatNumberToNational("(+44)3333-3311");
            result = "33333311";

            phoneNumberUtilsService.formatNumberToNational("(+44)3333-3322");
            result = "33333322";
        }};

        ContactExpectations.addExpectationsForEmailDetails(
                personalContact,
                opStoredContactPersonal,
                "dummyfriend@workhost.com");


        ContactExpectations.addExpectationsForOpStoredContactReturnDetails(
                personalContact,
                opStoredContactPersonal,
                PhoneNumberDetail.class,
                new PhoneNumberDetail("(+44)3333-3311"),
                new WorkPagerDetail("(+44)3333-3322"));

        ParsedMetaContact parsedMetaContact = this.parsedMetaContact;
        Set<String> imDetails = ParsedMetaContact.getIMDetailsForContact(personalContact);

        assertTrue(imDetails.contains("dummyfriend@workhost.com"));
        assertTrue(imDetails.contains("(+44)3333-3322@ourhost.com"));
        assertTrue(imDetails.contains("(+44)3333-3311@ourhost.com"));
        assertTrue(imDetails.contains("33333322@ourhost.com"));
        assertTrue(imDetails.contains("33333311@ourhost.com"));

    }

    /**
     * No minTimes is set, so each getter recorded here must be called later; every MetaContact
     * passed in has to be wrapped in a ParsedMetaContact within the test.
     */
    private void addExpectationsForMetaContact
        (final MetaContact metaContact,
         final Contact personalContact,
         final Contact BGContact,
         final Contact IMContact)
    {
        new Expectations()
        {{
             metaContact.getPersonalContact();
             result = personalContact;

             metaContact.getBGContact();
             result = BGContact;

             metaContact.getIMContact();
             result = IMContact;
         }};
    }

    /**
     * Reads a private field of an object (what JMockit's removed
     * Deencapsulation.getField did).
     */
    private static Object getField(Object object, String fieldName)
    {
        try
        {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
