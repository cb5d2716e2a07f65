/*
 * Tests ZoomAssistantHelper, which reads, adds and removes a subscriber's assistants through
 * CommPortal, and decides whether assistants are supported at all. MockZoomAssistantHelper swaps
 * the helper's services for inner mocks that all work on this test's fields. The CommPortal mock
 * answers every read with mGetAssistantsJson and records every posted body in
 * mMostRecentlySentJson. The contact list mock resolves numbers through mMetaContactsMap, and the
 * supported checks read the version, subscriber type, business group and calling flag fields.
 * Results come back through callbacks: maps are appended to mRetrievedAssistantMaps and errors are
 * stored in mMostRecentlyReceivedError, which the tests then assert on.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.service.analytics.AnalyticsSkeleton;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalSkeleton;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListSkeleton;
import net.java.dalvinix.communicator.service.contactlist.MetaContactSkeleton;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContactSkeleton;
import net.java.dalvinix.communicator.service.gui.UIContactSkeleton;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsSkeleton;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactSkeleton;
import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestZoomAssistantHelper
{
    private static final String PROPERTIES_KEY = "net.java.dalvinix.communicator.plugin.conference.impls.assistants";
    private static final String VALID_SUBSCRIBER_TYPE = "BusinessGroupLine";
    private static final String VALID_BG_NAME = "An_EAS_Business_Group";
    private static final CommPortalVersion VALID_CP_VERSION = new CommPortalVersion("9.3.20");

    /**
     * Maps every contact number, in its raw form, to the meta contact the contact list mock
     * returns for it; the instance initializer blocks below fill it.
     */
    private final Map<String, MetaContact> mMetaContactsMap = new HashMap<>();

    /**
     * Alice is the only contact with a BG contact, which the add tests show limits the posted
     * numbers to her first (work) number.
     */
    private static final String DISPLAY_NAME0 = "Alice";
    private static final String NUMBER0a = "2345556789";
    private static final String NUMBER0b = "2345556788";
    private final SourceContact SOURCE_CONTACT0;
    {
        ContactDetail numberDetail1 = new ContactDetail(NUMBER0a,
                ContactDetail.Category.Phone, ContactDetail.SubCategory.Work);
        ContactDetail numberDetail2 = new ContactDetail(NUMBER0b,
                ContactDetail.Category.Phone, ContactDetail.SubCategory.Home);
        SOURCE_CONTACT0 = new MockSourceContact(Arrays.asList(numberDetail1, numberDetail2));
        MockMetaContact metaContact0 = new MockMetaContact(DISPLAY_NAME0, true);
        mMetaContactsMap.put(NUMBER0a, metaContact0);
        mMetaContactsMap.put(NUMBER0b, metaContact0);
    }

    private static final String DISPLAY_NAME1 = "Bob";
    private static final String NUMBER1a = "2345556790";
    private static final String NUMBER1b = "2345556791";
    private final SourceContact SOURCE_CONTACT1;
    {
        ContactDetail numberDetail1 = new ContactDetail(NUMBER1a,
                ContactDetail.Category.Phone, ContactDetail.SubCategory.Work);
        ContactDetail numberDetail2 = new ContactDetail(NUMBER1b,
                ContactDetail.Category.Phone, ContactDetail.SubCategory.Home);
        SOURCE_CONTACT1 = new MockSourceContact(Arrays.asList(numberDetail1, numberDetail2));
        MockMetaContact metaContact1 = new MockMetaContact(DISPLAY_NAME1, false);
        mMetaContactsMap.put(NUMBER1a, metaContact1);
        mMetaContactsMap.put(NUMBER1b, metaContact1);
    }

    /**
     * Carl's numbers contain dashes, so they differ from the form sent to CommPortal and exercise
     * the formatted-number lookup path.
     */
    private static final String DISPLAY_NAME2 = "Carl";
    private static final String NUMBER2a = "234-555-6793";
    private static final String NUMBER2b = "234-555-6792";
    private final SourceContact SOURCE_CONTACT2;
    {
        ContactDetail numberDetail1 = new ContactDetail(NUMBER2a,
                ContactDetail.Category.Phone, ContactDetail.SubCategory.Work);
        ContactDetail numberDetail2 = new ContactDetail(NUMBER2b,
                ContactDetail.Category.Phone, ContactDetail.SubCategory.Home);
        SOURCE_CONTACT2 = new MockSourceContact(Arrays.asList(numberDetail1, numberDetail2));
        MockMetaContact metaContact2 = new MockMetaContact(DISPLAY_NAME2, false);
        mMetaContactsMap.put(NUMBER2a, metaContact2);
        mMetaContactsMap.put(NUMBER2b, metaContact2);
    }

    /**
     * Body the CommPortal mock returns for the assistant service indication; tests overwrite it to
     * state which assistants the server claims to hold.
     */
    private String mGetAssistantsJson;

    private List<Map<String,String>> mRetrievedAssistantMaps;
    private String mMostRecentlySentJson;
    private ZoomAssistantHelper.AssistantError mMostRecentlyReceivedError;

    private final ConfigurationService mDummyConfigurationService = new DummyConfigurationService();
    private final ZoomAssistantHelper mZoomAssistantHelper = new MockZoomAssistantHelper();
    /**
     * The lambda reads mRetrievedAssistantMaps when it is called, not when it is created, so it
     * appends to the fresh list that setUp assigns before each test.
     */
    private Consumer<Map<String, String>> mReceivedAssistantsCallback =
            assistantsMap -> mRetrievedAssistantMaps.add(assistantsMap);

    private CommPortalVersion mLatestVersion;
    private String mSubscriberType;
    private boolean mCallingOrImEnabled;
    private String mBusinessGroupName;

    public TestZoomAssistantHelper()
    {
        // Default reply: an array with one element whose data object lists no assistants.
        mGetAssistantsJson = "[{\"data\":{}}]";
    }

    /**
     * JUnit builds a new instance for each test, so the helper, dummy configuration and contacts
     * start fresh. This method only resets the capture fields and restores every supported check
     * to a passing value.
     */
    @Before
    public void setUp()
    {
        Hasher.setSalt("1234567890");

        mRetrievedAssistantMaps = new ArrayList<>();
        mMostRecentlySentJson = null;
        mMostRecentlyReceivedError = null;

        mSubscriberType = VALID_SUBSCRIBER_TYPE;
        mBusinessGroupName = VALID_BG_NAME;
        mLatestVersion = VALID_CP_VERSION;
        mCallingOrImEnabled = true;
    }

    @Test
    public void testAddBGContact()
    {
        // Alice has a BG contact, so only her work number is expected in the apply body, and the
        // received-assistants callback fires once.
        mZoomAssistantHelper.addAssistant(new MockUIContact(SOURCE_CONTACT0), mReceivedAssistantsCallback, error -> {});

        String expectedJson = "{\"_Action\":\"apply\",\"Assistant\":[{\"Number\":\"2345556789\"}]}";
        Assert.assertEquals(expectedJson, mMostRecentlySentJson);
        Assert.assertEquals(1, mRetrievedAssistantMaps.size());
    }

    @Test
    public void testAddNonBGContact()
    {
        // Bob has no BG contact, so both of his numbers are sent in detail order, work number
        // first.
        mZoomAssistantHelper.addAssistant(new MockUIContact(SOURCE_CONTACT1), mReceivedAssistantsCallback, error -> {});

        String expectedJson = "{\"_Action\":\"apply\",\"Assistant\":[{\"Number\":\"2345556790\"},{\"Number\":\"2345556791\"}]}";
        Assert.assertEquals(expectedJson, mMostRecentlySentJson);
        Assert.assertEquals(1, mRetrievedAssistantMaps.size());
    }

    @Test
    public void testAddContactWithNonCommPortalFormattedNumber()
    {
        // Expected numbers are computed through the mock formatter, which turns 234-555-6793 into
        // 2345556793.
        String number2aFormatted = mZoomAssistantHelper.mPhoneNumberUtils
                .formatNumberToSendToCommPortal(NUMBER2a);
        String number2bFormatted = mZoomAssistantHelper.mPhoneNumberUtils
                .formatNumberToSendToCommPortal(NUMBER2b);
        // The server reply lists only Carl's formatted work number, which is enough for the add
        // not to be reported as FAILED_TO_ADD_ANY.
        mGetAssistantsJson = "[{\"data\":{\"Assistant\":[{\"Number\":\"" +
                number2aFormatted + "\"}]}}]";

        mZoomAssistantHelper.addAssistant(
                new MockUIContact(SOURCE_CONTACT2), mReceivedAssistantsCallback,
                error -> mMostRecentlyReceivedError = error);

        String expectedJson = "{\"_Action\":\"apply\",\"Assistant\":[" +
                "{\"Number\":\"" + number2aFormatted + "\"}," +
                "{\"Number\":\"" + number2bFormatted + "\"}" +
                "]}";
        Assert.assertEquals(expectedJson, mMostRecentlySentJson);
        Assert.assertEquals(1, mRetrievedAssistantMaps.size());
        Assert.assertNotEquals(mMostRecentlyReceivedError, ZoomAssistantHelper
                .AssistantError.FAILED_TO_ADD_ANY);
    }

    @Test
    public void testFailedAddAssistant()
    {
        // The server reply lists only Bob's number, never Alice's, and the test expects
        // FAILED_TO_ADD_ANY.
        mGetAssistantsJson = "[{\"data\":{\"Assistant\":[{\"Number\":\"" +
                NUMBER1a + "\"}]}}]";

        mZoomAssistantHelper.addAssistant(
                new MockUIContact(SOURCE_CONTACT0), mReceivedAssistantsCallback,
                error -> mMostRecentlyReceivedError = error);

        Assert.assertEquals(ZoomAssistantHelper.AssistantError.FAILED_TO_ADD_ANY,
                mMostRecentlyReceivedError);
    }

    @Test
    public void testRemoveAssistant()
    {
        // With the default reply listing no assistants, the delete body carries the single number
        // and the callback fires once.
        mZoomAssistantHelper.removeAssistant(NUMBER0a, mReceivedAssistantsCallback, error -> {});

        String expectedJson = "{\"_Action\":\"delete\",\"Assistant\":[{\"Number\":\"2345556789\"}]}";
        Assert.assertEquals(expectedJson, mMostRecentlySentJson);
        Assert.assertEquals(1, mRetrievedAssistantMaps.size());
    }

    @Test
    public void testFailedRemoveAssistant()
    {
        // The server still lists NUMBER0a after the delete is posted, and the test expects
        // FAILED_TO_REMOVE.
        mGetAssistantsJson = "[{\"data\":{\"Assistant\":[{\"Number\":\"" +
                NUMBER0a + "\"}]}}]";
        mZoomAssistantHelper.removeAssistant(NUMBER0a, mReceivedAssistantsCallback,
                error -> mMostRecentlyReceivedError = error);

        Assert.assertEquals(ZoomAssistantHelper.AssistantError.FAILED_TO_REMOVE,
                mMostRecentlyReceivedError);
    }

    /**
     * The first callback carries the numbers stored in the user configuration as map keys, and a
     * second callback follows, so two maps arrive in all.
     */
    @Test
    public void testGetAssistantsFromProperties()
    {
        List<String> assistantsListFromProperties = Arrays.asList(NUMBER0b, NUMBER1b);
        mDummyConfigurationService.user().setProperty(PROPERTIES_KEY, assistantsListFromProperties);

        mZoomAssistantHelper.getAssistants(
                mReceivedAssistantsCallback, error -> {});

        Assert.assertEquals(2, mRetrievedAssistantMaps.size());
        Assert.assertEquals(assistantsListFromProperties.size(), mRetrievedAssistantMaps.get(0).size());
        Assert.assertTrue(mRetrievedAssistantMaps
                .get(0).keySet().containsAll(assistantsListFromProperties));
    }

    /**
     * An empty stored list still produces a first, empty map before the second callback, so two
     * maps arrive.
     */
    @Test
    public void testGetEmptyAssistantsFromProperties()
    {
        List<String> assistantsListFromProperties = Collections.emptyList();
        mDummyConfigurationService.user().setProperty(PROPERTIES_KEY, assistantsListFromProperties);

        mZoomAssistantHelper.getAssistants(
                mReceivedAssistantsCallback, error -> {});

        Assert.assertEquals(2, mRetrievedAssistantMaps.size());
        Assert.assertEquals(assistantsListFromProperties.size(), mRetrievedAssistantMaps.get(0).size());
    }

    /**
     * With no stored property, only one map arrives.
     */
    @Test
    public void testGetNoAssistantsInProperties()
    {
        mDummyConfigurationService.user().removeProperty(PROPERTIES_KEY);

        mZoomAssistantHelper.getAssistants(
                mReceivedAssistantsCallback, error -> {});

        Assert.assertEquals(1, mRetrievedAssistantMaps.size());
    }

    @Test
    public void testGetAssistantsFromCommPortal()
    {
        // The map from the first callback is keyed by number, and each value is the display name
        // of the meta contact the contact list mock finds for that number.
        mGetAssistantsJson = "[{\"data\":{\"Assistant\":[{\"Number\":\"" +
                NUMBER0a + "\"},{\"Number\":\"" + NUMBER1a + "\"}]}}]";
        mZoomAssistantHelper.getAssistants(mReceivedAssistantsCallback, error -> {});
        Map<String, String> retrievedAssistantMap = mRetrievedAssistantMaps.get(0);
        Assert.assertNotNull(retrievedAssistantMap);
        Assert.assertEquals(2, retrievedAssistantMap.size());
        Assert.assertEquals(DISPLAY_NAME0, retrievedAssistantMap.get(NUMBER0a));
        Assert.assertEquals(DISPLAY_NAME1, retrievedAssistantMap.get(NUMBER1a));
    }

    @Test
    public void testAssistantsSupportedCPVersion()
    {
        String[] unsupportedVersions = new String[]{"9.3.10", "9.2.20", "8.3.11"};
        for (String version: unsupportedVersions)
        {
            mLatestVersion = new CommPortalVersion(version);
            Assert.assertFalse("Version: " + version, mZoomAssistantHelper.areAssistantsSupported());
        }

        String[] supportedVersions = new String[]{"9.3.20", "9.3.20.10", "9.3.30", "9.4"};
        for (String version: supportedVersions)
        {
            mLatestVersion = new CommPortalVersion(version);
            Assert.assertTrue("Version: " + version, mZoomAssistantHelper.areAssistantsSupported());
        }
    }

    @Test
    public void testAssistantsSupportedBGMembership()
    {
        // Only the BusinessGroupLine subscriber type passes; another type or null fails.
        mSubscriberType = "IndividualLine";
        Assert.assertFalse("Subscriber type: " + mSubscriberType, mZoomAssistantHelper.areAssistantsSupported());

        mSubscriberType = "BusinessGroupLine";
        Assert.assertTrue("Subscriber type: " + mSubscriberType, mZoomAssistantHelper.areAssistantsSupported());

        mSubscriberType = null;
        Assert.assertFalse("Subscriber type: " + mSubscriberType, mZoomAssistantHelper.areAssistantsSupported());
    }

    @Test
    public void testAssistantsSupportedEASBGConfig()
    {
        // Any non-null business group name passes, even the one-character "_"; only null fails.
        mBusinessGroupName = "Another_BG_name";
        Assert.assertTrue("Business group: " + mBusinessGroupName, mZoomAssistantHelper.areAssistantsSupported());

        mBusinessGroupName = null;
        Assert.assertFalse("Business group: " + mBusinessGroupName, mZoomAssistantHelper.areAssistantsSupported());

        mBusinessGroupName = "_";
        Assert.assertTrue("Business group: " + mBusinessGroupName, mZoomAssistantHelper.areAssistantsSupported());
    }

    @Test
    public void testAssistantsSupportedNoContactsFunction()
    {
        // Support also needs calling or IM enabled; with it off the check fails while every other
        // condition still passes.
        mCallingOrImEnabled = true;
        Assert.assertTrue("Contact Function enabled", mZoomAssistantHelper.areAssistantsSupported());

        mCallingOrImEnabled = false;
        Assert.assertFalse("Contact Function disabled", mZoomAssistantHelper.areAssistantsSupported());
    }

    /**
     * Where dependency injection cannot be used in the construction of an object, it can be used when initialising the
     * services. This replaces the commonly replaced (for testing) services, specifically the contact list
     * service, CommPortal service and configuration service.
     */
    private class MockZoomAssistantHelper extends ZoomAssistantHelper
    {
        /**
         * Runs in place of the real service lookup, and each mock reads this test's fields.
         * Sharing mDummyConfigurationService lets tests set or remove the assistants property that
         * the helper then reads.
         */
        @Override
        void getServices()
        {
            mCommPortalService = new MockCommPortalService();
            mContactListService = new MockContactListService();
            mResources = null;
            mPhoneNumberUtils = new MockPhoneNumberUtil();
            mConfigurationService = mDummyConfigurationService;
            mAnalyticsService = new AnalyticsSkeleton();
        }

        /**
         * These three overrides make the supported checks read the fields that each test sets.
         */
        @Override
        boolean isCallingOrImEnabled()
        {
            return mCallingOrImEnabled;
        }

        @Override
        String getSubscriberType()
        {
            return mSubscriberType;
        }

        @Override
        String getEASBusinessGroup()
        {
            return mBusinessGroupName;
        }
    }

    /**
     * Formats numbers by stripping dashes only, so tests can predict the exact number that goes to
     * CommPortal.
     */
    private class MockPhoneNumberUtil extends PhoneNumberUtilsSkeleton
    {
        @Override
        public String formatNumberToSendToCommPortal(String phoneNumberString)
        {
            // Just remove all "-" for mocking purpose.
            return phoneNumberString.replace("-", "");
        }
    }

    /**
     * Exposes the wrapped source contact as its descriptor, which is the only way the helper sees
     * the contact's numbers in these tests.
     */
    private class MockUIContact extends UIContactSkeleton
    {
        private final SourceContact mSourceContact;

        private MockUIContact(SourceContact sourceContact)
        {
            mSourceContact = sourceContact;
        }

        @Override
        public Object getDescriptor()
        {
            return mSourceContact;
        }
    }

    private class MockSourceContact extends SourceContactSkeleton
    {
        private final List<ContactDetail> mContactDetails = new ArrayList<>();

        private MockSourceContact(Collection<ContactDetail> details)
        {
            mContactDetails.addAll(details);
        }

        @Override
        public List<ContactDetail> getContactDetails()
        {
            // Returns the live list in the order given, which fixes the order of numbers in the
            // posted body.
            return mContactDetails;
        }
    }

    private class MockMetaContact extends MetaContactSkeleton
    {
        private String mDisplayName;
        private Contact mBGContact;

        private MockMetaContact(String displayName, boolean isBGContact)
        {
            mDisplayName = displayName;
            // A placeholder ContactSkeleton marks a BG contact; null marks one without.
            mBGContact = isBGContact ? new ContactSkeleton() : null;
        }

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public Contact getBGContact()
        {
            return mBGContact;
        }
    }

    private class MockContactListService extends MetaContactListSkeleton
    {
        /**
         * A number is looked up raw first. If that misses, it is looked up again under each key's
         * CommPortal form; for example, 2345556793 misses raw but matches Carl once 234-555-6793
         * is formatted.
         */
        @Override
        public List<MetaContact> findMetaContactByNumber(String phoneNumber)
        {
            ArrayList<MetaContact> metaContacts = new ArrayList<>();

            MetaContact match = mMetaContactsMap.get(phoneNumber);
            if (match != null)
            {
                // Mimic retrieval from address book using raw number.
                metaContacts.add(match);
            }
            else
            {
                // Mimic retrieval after number is formatted.
                metaContacts.add(mMetaContactsMap.entrySet().stream()
                        .collect(Collectors.toMap(
                                entry -> mZoomAssistantHelper.mPhoneNumberUtils
                                        .formatNumberToSendToCommPortal(entry.getKey()),
                                Map.Entry::getValue))
                        .get(phoneNumber));
            }

            return metaContacts;
        }
    }

    private class MockCommPortalService extends CommPortalSkeleton
    {
        @Override
        public void getServiceIndication(
                CPDataGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback, boolean isForeground)
        {
            // Only the assistant service indication gets data; every other request gets a data
            // error with no payload.
            if ("Msph_Subscriber_CollaborationAssistant".equals(callback.getSIName()))
            {
                callback.onDataReceived(mGetAssistantsJson);
            }
            else
            {
                callback.onDataError(null);
            }
        }

        @Override
        public void postServiceIndication(
                CPDataSenderCallback callback, CPOnNetworkErrorCallback networkErrorCallback, boolean isForeground)
        {
            // Records the body the helper would send, then reports success without a response
            // body, so no send in these tests fails.
            mMostRecentlySentJson = callback.getData(null);
            // Not retrieving JSON response here.
            callback.onDataSent(null);
        }

        @Override
        public CommPortalVersion getLatestVersion()
        {
            return mLatestVersion;
        }
    }
}
