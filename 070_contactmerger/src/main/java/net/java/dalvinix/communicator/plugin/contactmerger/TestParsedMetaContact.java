package net.java.dalvinix.communicator.plugin.contactmerger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Set;

import net.java.dalvinix.communicator.impl.protocol.jabber.InfoRetreiver;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.PrepareServiceUtils;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.PrepareConfigurationUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.StringAssertUtils;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * @ExtendWith annotation is required to implement the lifecycle of Mockito automagially.
 * Ensuring mocks are blank at the start of each test, and that strict stubbing strategy is implemented.
 * The latter could help ensure this suite of tests does not contain unused expectation.
 */
@ExtendWith(MockitoExtension.class)
public final class TestParsedMetaContact
{
    // Shared by all tests; ContactMergerActivator returns it as the phone number utils service
    static final PhoneNumberUtilsService phoneNumberUtilsService = mock(PhoneNumberUtilsService.class);


    @Mock
    OperationSetServerStoredContactInfo opStoredContactPersonal;
    
    @Mock
    OperationSetServerStoredContactInfo opStoredContactBG;
    
    @Mock
    MetaContact metaContact;
    
    @Mock
    MetaContact metaContactA;
    
    @Mock
    MetaContact metaContactB;
    
    @Mock
    Contact personalContact;
    
    @Mock
    Contact BGContact;
    
    @Mock
    Contact IMContact;
    
    @Mock
    ProtocolProviderService providerPersonal;
    
    @Mock
    ProtocolProviderService providerBG;
    
    @Mock
    ProtocolProviderService providerIM;
    
    @Mock
    ResourceManagementServiceImpl resourceManagementService;
    
    @Mock
    ConfigurationServiceImpl configurationService;
    
    @Mock
    ScopedConfigurationService global;
    
    @Mock
    ScopedConfigurationService user;
    
    /** Object to mock ServiceUtils used to mock returns otherwise requires OSGI. */
    MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    
    /** Object to mock UtilActivator used to mock returns otherwise requires OSGI. */
    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    
    /** Object to mock ConfigurationUtils used to mock return value for Im Provisioning method, otherwise returns an error. */
    MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
      
    /** Object to mock ContactMergerActivator used to return the phone number utils and configuration services. */
    MockedStatic<ContactMergerActivator> contactMergerActivatorMockedStatic;
    
    
    private ServiceMap serviceMap;
    
    /** Object under test. */
    private ParsedMetaContact parsedMetaContact;


    @BeforeEach
    public void setup()
    {
        // Expectations are recorded before the service is put in the map and handed to the static
        // mocks that return it.
        ConfigurationServiceExpectations.recordForMockito(configurationService, global, user);
        
        // A new map is created for each test, so services registered in one test do not carry into
        // the next.
        serviceMap = new ServiceMap();
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        
        
        // Service lookups return the services in the map instead of going through OSGI
        serviceUtilsMockedStatic = PrepareServiceUtils.prepareMocks(serviceMap);
        
        // UtilActivator returns the services in the map as well
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        
        // Due to no OSGI this mocks the return values of ConfigurationUtils
        configurationUtilsMockedStatic = PrepareConfigurationUtils.prepareMocks();
        
        // Each static mock opened here must be closed in tearDown. Mockito refuses to open a
        // second static mock of the same class on a thread while one is still open.
        contactMergerActivatorMockedStatic = mockStatic(ContactMergerActivator.class);
        
        // Mock return value for method need the `phoneNumberUtilsService` object
        contactMergerActivatorMockedStatic.when(ContactMergerActivator::getPhoneNumberUtilsService).thenReturn(phoneNumberUtilsService);
        // getCfg returns the same configuration service that the map serves to lookups.
        contactMergerActivatorMockedStatic.when(ContactMergerActivator::getCfg).thenReturn(configurationService);
       
        // Lenient because strict stubbing would report these as unnecessary in tests that never
        // reach an operation set, such as the equals tests.
        lenient().when(providerPersonal.getOperationSet(OperationSetServerStoredContactInfo.class)).thenReturn(opStoredContactPersonal);
        lenient().when(providerBG.getOperationSet(OperationSetServerStoredContactInfo.class)).thenReturn(opStoredContactBG);
        
        // By default the meta contact holds all three sub-contacts. Tests needing another layout
        // record new stubs and rebuild the object under test.
        ContactExpectations.recordMocksForMetaContact(metaContact, personalContact, BGContact, IMContact);
        
        // Only the personal and BG contacts get providers. IMContact's getProtocolProvider keeps
        // the Mockito default of null.
        lenient().when(personalContact.getProtocolProvider()).thenReturn(providerPersonal);
        lenient().when(BGContact.getProtocolProvider()).thenReturn(providerBG);
        
        // Built last, after all stubs, because the sub-contacts are read from the meta contact
        // when it is constructed. Tests that change the meta contact's stubs construct a new
        // instance for this reason.
        parsedMetaContact = new ParsedMetaContact(metaContact);
    }
    
    
    @AfterEach
    public void tearDown()
    {
        // The object under test is rebuilt in every setup.
        parsedMetaContact = null;
        
        // Should be called as it can affect other test execution timing and contents when left open
        serviceUtilsMockedStatic.close();
        // Every static mock is closed, because one left open makes the next test's mockStatic call
        // fail.
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        contactMergerActivatorMockedStatic.close();
    }


    /**
     * Extra details on the personal contact do not stop a match. Here BG holds 33333311 and
     * 33333322, and personal holds those plus 33333344, so the result is true.
     */
    @Test
    /**
     * Contacts have details (various telephone numbers) on a BG contact. If duplicates exist on both the personal contact and meta contact then the two can be merged into the personal contact.
     */
    public void testOtherDetailsMatchPersonalContainBgDetails()
    {
        // Setup details for this test
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(BGContact, opStoredContactBG, PersonalContactDetails.OtherPhoneDetail.class, new ServerStoredDetails.PhoneNumberDetail("33333311"), new InfoRetreiver.WorkPagerDetail("33333322"));
        // Personal holds the same two numbers as BG plus a mobile number.
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(personalContact, opStoredContactPersonal, PersonalContactDetails.OtherPhoneDetail.class, new ServerStoredDetails.PhoneNumberDetail("33333311"), new InfoRetreiver.WorkPagerDetail("33333322"), new ServerStoredDetails.MobilePhoneDetail("33333344"));
    
        // action and assert
        assertTrue(parsedMetaContact.otherDetailsMatch());
    }

    
    /**
     * An empty personal contact also counts as a match, even though BG's two numbers are not
     * present on it. The rule is therefore not simply that BG's details must all be on personal.
     */
    @Test
    /**
     * Contacts have details (various telephone numbers) on a BG contact. If the personal contact had no details then the two can be merged into the personal contact.
     */
    public void testOtherDetailsMatchPersonalDetailsIsEmpty()
    {
        // Setup details for this test
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(BGContact, opStoredContactBG, PersonalContactDetails.OtherPhoneDetail.class, new ServerStoredDetails.PhoneNumberDetail("33333311"), new InfoRetreiver.WorkPagerDetail("33333322"));
        // No details are passed, so the personal contact yields an empty iterator.
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(personalContact, opStoredContactPersonal, PersonalContactDetails.OtherPhoneDetail.class);
    
        // action and assert
        assertTrue(parsedMetaContact.otherDetailsMatch());
    }
    
    
    @Test
    /**
     * Contacts have a work phone number in e.164 format on a BG contact.
     */
    public void testGetMergeStringBGContact()
    {
        when(BGContact.getDisplayName()).thenReturn("dummyName");
        // phoneNumberUtilsService is a static mock created once, outside the extension. It is not
        // reset between tests, so this stub stays for later ones.
        when(phoneNumberUtilsService.formatNumberToE164("33333322")).thenReturn("+443333-3322");
        ContactExpectations.recordMocksForWorkPhoneDetails(BGContact, opStoredContactBG, "33333322");
        // With no personal contact, the merge string has to come from the BG contact.
        ContactExpectations.recordMocksForMetaContact(metaContact, null, BGContact, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);

        String mergeString = parsedMetaContact.getMergeString();
        
        // Checked case-insensitively, since the display name is stubbed as "dummyName".
        assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(mergeString, "name", "dummyname"));
        assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(mergeString, "workNumber", "+443333-3322"));
    }
    
    
    @Test
    /**
     * Contacts have a work phone number in e.164 format on a personal contact.
     */
    public void testGetMergeString()
    {
        when(personalContact.getDisplayName()).thenReturn("dummyName");
        when(phoneNumberUtilsService.formatNumberToE164("33333322")).thenReturn("+443333-3322");
        ContactExpectations.recordMocksForWorkPhoneDetails(personalContact, opStoredContactPersonal, "33333322");
        // With no BG contact, the merge string comes from the personal contact.
        ContactExpectations.recordMocksForMetaContact(metaContact, personalContact, null, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);

        String mergeString = parsedMetaContact.getMergeString();
        
        assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(mergeString, "name", "dummyname"));
        assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(mergeString, "workNumber", "+443333-3322"));
    }

    
    @Test
    public void testEqualsSanity()
    {
        // reflexive
        assertEquals(parsedMetaContact, parsedMetaContact);
        
        // null
        assertNotEquals(null, parsedMetaContact);
        
        // Wrong type
        assertNotEquals("potato", parsedMetaContact);

        // A ParsedMetaContact never equals the MetaContact it wraps, nor one of its sub-contacts.
        assertNotEquals(parsedMetaContact, metaContact);
        assertNotEquals(parsedMetaContact, personalContact);
    }
    
    
    /**
     * Equality depends on contents, not identity. Two instances built from the same meta contact
     * are equal.
     */
    @Test
    public void testEquals()
    {
        // New object with same mocks
        ParsedMetaContact parsedMetaContact_another = new ParsedMetaContact(metaContact);
        
        // assert
        assertEquals(parsedMetaContact, parsedMetaContact_another);
    }
    
    
    /**
     * One differing number is enough to fail. BG has 33333344 where personal has 33333355, and the
     * other two numbers agree.
     */
    @Test
    /**
     * Contacts have details (various telephone numbers) on a BG contact. If the personal contact lacks one of the BG contact's details then the details do not match.
     */
    public void testOtherDetailsMatchPersonalDoesNotContainBgDetails()
    {
        // Setup details for this test
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(BGContact, opStoredContactBG, PersonalContactDetails.OtherPhoneDetail.class, new ServerStoredDetails.PhoneNumberDetail("33333311"), new InfoRetreiver.WorkPagerDetail("33333322"), new ServerStoredDetails.MobilePhoneDetail("33333344"));
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(personalContact, opStoredContactPersonal, PersonalContactDetails.OtherPhoneDetail.class, new ServerStoredDetails.PhoneNumberDetail("33333311"), new InfoRetreiver.WorkPagerDetail("33333322"), new ServerStoredDetails.MobilePhoneDetail("33333355"));
    
        // action and assert
        assertFalse(parsedMetaContact.otherDetailsMatch());
    }

    
    @Test
    /**
     * Contacts have a work phone number in e.164 format on a personal contact.
     */
    public void testCreateMergeStringForContact()
    {
        when(personalContact.getDisplayName()).thenReturn("dummyName");
        when(phoneNumberUtilsService.formatNumberToE164("33333322")).thenReturn("+443333-3322");
        ContactExpectations.recordMocksForWorkPhoneDetails(personalContact, opStoredContactPersonal, "33333322");
        
        // A static method working on a single Contact, with no meta contact involved.
        String mergeString = ParsedMetaContact.createMergeStringForContact(personalContact);
        
        assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(mergeString, "name", "dummyname"));
        assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(mergeString, "workNumber", "+443333-3322"));
    }
    
    
    /**
     * Stubbing and construction are inside the lambda as well as the merge, so this passes
     * whichever of those steps throws IllegalArgumentException. The inputs share the same
     * BGContact instance.
     */
    @Test
    public void testMergeParsedContactsOverlaps()
    {
        // assert
        assertThrows(IllegalArgumentException.class,
            ()->
            {
            // Both meta contacts share the BG contact
            ContactExpectations.recordMocksForMetaContact(metaContactA, null, BGContact,    null);
            // Only metaContactB has an IM contact, so the overlap comes from the BG slot alone.
            ContactExpectations.recordMocksForMetaContact(metaContactB, null, BGContact, IMContact);
            
            ParsedMetaContact pmcA = new ParsedMetaContact(metaContactA);
            ParsedMetaContact pmcB = new ParsedMetaContact(metaContactB);
            
            // action
            ParsedMetaContact.mergeParsedContacts(pmcA, pmcB);
            });
    }
    
    
    /**
     * Each sub-contact slot of the result is taken from whichever input has it filled.
     */
    @Test
    public void testMergeParsedContacts()
    {
        ContactExpectations.recordMocksForMetaContact(metaContactA, null, BGContact,    null);
        ContactExpectations.recordMocksForMetaContact(metaContactB, personalContact, null, IMContact);
        
        ParsedMetaContact pmcA = new ParsedMetaContact(metaContactA);
        ParsedMetaContact pmcB = new ParsedMetaContact(metaContactB);
        
        // object under test
        ParsedMetaContact pmcMerged = ParsedMetaContact.mergeParsedContacts(pmcA, pmcB);
        
        assertEquals(personalContact, pmcMerged.getPersonalContact());
        assertEquals(BGContact, pmcMerged.getBGContact());
        assertEquals(IMContact, pmcMerged.getIMContact());
    }
    
    
    // The sub-contacts are split across the two inputs the other way round
    @Test
    public void testMergeParsedContactsPermutation()
    {
        // Neither input has an IM contact, so that slot of the merged result stays null.
        ContactExpectations.recordMocksForMetaContact(metaContactA, personalContact, null, null);
        ContactExpectations.recordMocksForMetaContact(metaContactB, null, BGContact, null);
        
        ParsedMetaContact pmcA = new ParsedMetaContact(metaContactA);
        ParsedMetaContact pmcB = new ParsedMetaContact(metaContactB);
        
        // object under test
        ParsedMetaContact pmcMerged = ParsedMetaContact.mergeParsedContacts(pmcA, pmcB);
        
        assertEquals(personalContact, pmcMerged.getPersonalContact());
        assertEquals(BGContact, pmcMerged.getBGContact());
        assertNull(pmcMerged.getIMContact());
    }
    
    
    // PB vs   I  subContactsOverlap == False
    // B  vs P I  subContactsOverlap == False
    // P  vs  BI  subContactsOverlap == False
    // PB vs  BI  subContactsOverlap == TRUE
    // PI vs  BI  subContactsOverlap == TRUE
    // PI vs PB   subContactsOverlap == TRUE
    
    
    @Test
    /**
     * Personal and BG contacts on one metacontact do not overlap with the IM contact on another metacontact
     */
    public void testSubContactsOverlap_PersonalAndBg_VS_IM()
    {
        // Set up data
        Contact PersonalContact = mock(Contact.class);
        // BGContact and IMContact here shadow the fields of the same name. These are fresh mocks
        // with no provider stubs, and the fields are left untouched.
        Contact BGContact = mock(Contact.class);
        Contact IMContact = mock(Contact.class);
        MetaContact anotherMetaContact = mock(MetaContact.class);
        
        // Personal and BG on one side against IM alone on the other, with no slot in common.
        ContactExpectations.recordMocksForMetaContact(metaContact, PersonalContact, BGContact, null);
        ContactExpectations.recordMocksForMetaContact(anotherMetaContact, null, null, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact = new ParsedMetaContact(anotherMetaContact);
        
        // action and assert
        assertFalse(parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }
    

    @Test
    /**
     * BG contact on one metacontact does not overlap with the personal and IM contacts on another metacontact
     */
    public void testSubContactsOverlap_BG_VS_PersonalAndIM()
    {
        // Set up data
        Contact PersonalContact = mock(Contact.class);
        Contact BGContact = mock(Contact.class);
        Contact IMContact = mock(Contact.class);
        MetaContact anotherMetaContact = mock(MetaContact.class);
        
        ContactExpectations.recordMocksForMetaContact(metaContact, null, BGContact, null);
        ContactExpectations.recordMocksForMetaContact(anotherMetaContact, PersonalContact, null, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact = new ParsedMetaContact(anotherMetaContact);
        
        // action and assert
        assertFalse(parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }
    

    @Test
    /**
     * Personal contact on one metacontact does not overlap with the IM and BG contacts on another metacontact
     */
    public void testSubContactsOverlap_Personal_VS_IMAndBg()
    {
        // Set up data
        Contact PersonalContact = mock(Contact.class);
        Contact BGContact = mock(Contact.class);
        Contact IMContact = mock(Contact.class);
        MetaContact anotherMetaContact = mock(MetaContact.class);
        
        ContactExpectations.recordMocksForMetaContact(metaContact, PersonalContact, null, null);
        ContactExpectations.recordMocksForMetaContact(anotherMetaContact, null, BGContact, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact = new ParsedMetaContact(anotherMetaContact);
        
        // action and assert
        assertFalse(parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }
    

    @Test
    /**
     * Both metacontacts have a BG contact, so they overlap
     */
    public void testSubContactsOverlap_PersonalAndBG_VS_IMAndBg()
    {
        // Set up data
        Contact PersonalContact = mock(Contact.class);
        Contact BGContact = mock(Contact.class);
        Contact IMContact = mock(Contact.class);
        MetaContact anotherMetaContact = mock(MetaContact.class);
        
        // Both meta contacts hold the same BGContact instance.
        ContactExpectations.recordMocksForMetaContact(metaContact, PersonalContact, BGContact, null);
        ContactExpectations.recordMocksForMetaContact(anotherMetaContact, null, BGContact, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact = new ParsedMetaContact(anotherMetaContact);
        
        // action and assert
        assertTrue(parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }
    

    @Test
    /**
     * Both metacontacts have an IM contact, so they overlap
     */
    public void testSubContactsOverlap_PersonalAndIM_VS_IMAndBg()
    {
        // Set up data
        Contact PersonalContact = mock(Contact.class);
        Contact BGContact = mock(Contact.class);
        Contact IMContact = mock(Contact.class);
        MetaContact anotherMetaContact = mock(MetaContact.class);
        
        // Both meta contacts hold the same IMContact instance.
        ContactExpectations.recordMocksForMetaContact(metaContact, PersonalContact, null, IMContact);
        ContactExpectations.recordMocksForMetaContact(anotherMetaContact, null, BGContact, IMContact);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact = new ParsedMetaContact(anotherMetaContact);
        
        // action and assert
        assertTrue(parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }
    

    @Test
    /**
     * Both metacontacts have a personal contact, so they overlap
     */
    public void testSubContactsOverlap_PersonalAndIM_VS_BgAndPersonal()
    {
        // Set up data
        Contact PersonalContact = mock(Contact.class);
        Contact BGContact = mock(Contact.class);
        Contact IMContact = mock(Contact.class);
        MetaContact anotherMetaContact = mock(MetaContact.class);
        
        ContactExpectations.recordMocksForMetaContact(metaContact, PersonalContact, null, IMContact);
        // Both meta contacts hold the same PersonalContact instance.
        ContactExpectations.recordMocksForMetaContact(anotherMetaContact, PersonalContact, BGContact, null);
        
        // Re-assign the SUT with the new stubs
        parsedMetaContact = new ParsedMetaContact(metaContact);
        ParsedMetaContact anotherParsedMetaContact = new ParsedMetaContact(anotherMetaContact);
        
        // action and assert
        assertTrue(parsedMetaContact.subContactsOverlap(anotherParsedMetaContact));
    }
    
       
    /**
     * Runs with the provisioning source left as set up in setup. Only the CommPortal test
     * overrides it.
     */
    @Test
    /**
     * With manual IM provisioning the email addresses of a contact are returned as its IM details.
     */
    public void testGetIMDetailsForContactProvisioningSourceManual()
    {
        // No IM details on the personal contact
        ArrayList<PersonalContactDetails.IMDetail> empty = new ArrayList<>(); 
        // Lenient so the test does not depend on whether this path asks for IM details at all.
        lenient().when(opStoredContactPersonal.getDetailsAndDescendants(personalContact, PersonalContactDetails.IMDetail.class)).thenReturn(empty.iterator());

        // Setup data for use in single test
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(personalContact, opStoredContactPersonal, ServerStoredDetails.EmailAddressDetail.class, new ServerStoredDetails.EmailAddressDetail("dummyfriend@workhost.com"), new ServerStoredDetails.EmailAddressDetail("dummyfriend@anotherhost.com"));
        
        // action and assert
        Set<String> imDetails = ParsedMetaContact.getIMDetailsForContact(personalContact);
        // Under manual provisioning both email addresses are returned unchanged.
        assertTrue(imDetails.contains("dummyfriend@workhost.com"));
        assertTrue(imDetails.contains("dummyfriend@anotherhost.com"));
    }
    

    @Test
    /**
     * With CommPortal IM provisioning the phone numbers of a contact, both as stored and in national format,
     * are returned as IM addresses at the configured domain, along with its email addresses.
     */
    public void testGetIMDetailsForContactProvisioningSourceCommPortal()
    {
        // Change initial setup for provisioning source. This test is interested in this path, not the manual path.
        configurationUtilsMockedStatic.when(ConfigurationUtils::getImProvSource).thenReturn("CommPortal");
        
        // No IM details on the personal contact
        ArrayList<PersonalContactDetails.IMDetail> empty = new ArrayList<>(); 
        lenient().when(opStoredContactPersonal.getDetailsAndDescendants(personalContact, PersonalContactDetails.IMDetail.class)).thenReturn(empty.iterator());
        
        // prepare to mock `ConfigurationService`
        when(user.getString(anyString(), anyString())).thenReturn("ourhost.com");
        
        // prepare to mock `PhoneNumberUtils`
        when(phoneNumberUtilsService.formatNumberToNational("(+44)3333-3311")).thenReturn("33333311");
        // The national forms are stubbed for exactly the strings the phone details hold, so other
        // inputs get the mock default.
        when(phoneNumberUtilsService.formatNumberToNational("(+44)3333-3322")).thenReturn("33333322");
        
        // Setup data for use in single test
        ContactExpectations.recordMocksForEmailDetails(personalContact, opStoredContactPersonal, "dummyfriend@workhost.com");
        // Example: the stored number "(+44)3333-3311" formats nationally to "33333311", and both
        // forms get "@ourhost.com" appended. Two numbers give four addresses, plus one email, for
        // five entries.
        ContactExpectations.recordMocksForOpStoredContactReturnDetails(personalContact, opStoredContactPersonal, ServerStoredDetails.PhoneNumberDetail.class, new ServerStoredDetails.PhoneNumberDetail("(+44)3333-3311"), new InfoRetreiver.WorkPagerDetail("(+44)3333-3322"));
        
        // action and assert
        Set<String> imDetails = ParsedMetaContact.getIMDetailsForContact(personalContact);
        
        // Only contains() is checked, so extra entries in the set would not fail this test.
        assertTrue(imDetails.contains("dummyfriend@workhost.com"));
        assertTrue(imDetails.contains("(+44)3333-3322" + "@ourhost.com"));
        assertTrue(imDetails.contains("(+44)3333-3311" + "@ourhost.com"));
        // The national forms come from the formatNumberToNational stubs above.
        assertTrue(imDetails.contains("33333322" + "@ourhost.com"));
        assertTrue(imDetails.contains("33333311" + "@ourhost.com"));
    }
}
