/*
 * Tests BGContactDataHandler, which turns business group subscriber and named short code JSON into
 * contacts for a CommPortal provider. Each test first runs init, which records mocks for
 * configuration, logging, resources and CommPortal, then builds the handler over a mocked
 * provider. The init tests fake Timer to run the scheduled task at once and fake
 * getServiceIndication to return canned data or an error. They then capture the JSONArray the
 * handler passes to runBGContactComparatorThread. The other tests build contacts from single JSON
 * objects, check that operation sets are registered and that stop cancels its task, and expect
 * subscribe and unsubscribe to throw.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import java.util.Timer;
import java.util.TimerTask;

import mockit.Capturing;
import mockit.Delegate;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public final class TestBGContactDataHandler
{
    @Mocked
    AbstractCPContactProtocolProviderService abstractCPContactProvider;
    @Mocked
    ConfigurationServiceImpl configurationService;
    /**
     * Mocking ContactLogger mocks the Logger it extends too, so the loggers of classes loaded
     * during a test are this mock (see init).
     */
    @Mocked
    ContactLogger contactLogger;
    @Mocked
    CommPortalService commPortalService;
    @Mocked
    DiagnosticsServiceRegistrar diagnosticsServiceRegistrar;
    /**
     * global and user are the two scoped views handed to ConfigurationServiceExpectations.record;
     * only global gets values below.
     */
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;
    @Mocked
    ResourceManagementService resourceManagementService;

    private BGContactDataHandler bgcontactHandler;

    private ServiceMap serviceMap;

    /***** Test data *****/
    // BG Contacts
    private final String bgDN1 = "2345551234";
    /**
     * The handler reports this value unchanged as the BG contact's UID (see
     * testCreateBGContactFromJSON).
     */
    private final String bgUID1 = "2019120217500882EF3612062064";
    private final String bgIntercomCode1 = "#1234";
    private final String bgDisplayName1 = "BG Contact 1";
    private final String bgDN2 = "2345555678";
    private final String bgUID2 = "2019050908253591353612066135";
    private final String bgIntercomCode2 = "#5678";
    private final String bgDisplayName2 = "BG Contact 2";
    // SC Contacts
    private final String scDN1 = "2345552468";
    /**
     * Short code contacts carry no SubscriberUID in their JSON, so their UID is derived by hashing
     * (see testCreateSCContactFromJSON).
     */
    private final String scShortCode1 = "#2468";
    private final String scDisplayName1 = "SC Contact 1";
    private final String scDN2 = "2345551357";
    private final String scShortCode2 = "#1357";
    private final String scDisplayName2 = "SC Contact 2";

    // Full BG Si JSON Array Data
    private final String bgJsonArray =
            getBgJsonDataString(
                    bgDN1, bgUID1, bgIntercomCode1, bgDisplayName1)
                    + ","
                    + getBgJsonDataString(
                    bgDN2, bgUID2, bgIntercomCode2, bgDisplayName2);
    /**
     * Wraps both BG subscribers in a Subscriber array under dataType EASBGSubscriberAllFragments,
     * the same SI name the init delegate uses to choose this payload.
     */
    private final String bgSiData =
            "[{\"data\":{\"Subscriber\":[" + bgJsonArray + "]}," +
                    "\"dataType\":\"EASBGSubscriberAllFragments\"," +
                    "\"objectIdentity\":{\"bg\":\"QA_ACC_BCM + QA_ALL\"}}]";

    // Full SC Si JSON Array Data
    private final String scJsonArray =
            getScJsonDataString(scShortCode1, scDN1, scDisplayName1)
                    + ","
                    + getScJsonDataString(scShortCode2, scDN2, scDisplayName2);
    /**
     * The SC payload keeps its entries under ShortCode next to a _SequenceNumber; scSiNoShortCodes
     * drops that key to model a group with no short codes.
     */
    private final String scSiData =
            "[{\"data\":{\"ShortCode\":[" + scJsonArray
                    + "],\"_SequenceNumber\":54872}," +
                    "\"dataType\":\"Meta_BusinessGroup_DialingPlan_NamedShortCodesList\"," +
                    "\"objectIdentity\":{\"bg\":\"BG_NAME\"}}]";
    // Empty SC Si JSON Array Data
    private final String scSiNoShortCodes =
            "[{\"data\":{\"_SequenceNumber\":54872}," +
                    "\"dataType\":\"Meta_BusinessGroup_DialingPlan_NamedShortCodesList\"," +
                    "\"objectIdentity\":{\"bg\":\"BG_NAME\"}}]";

    /**
     * Adds fields such as Department and AttendantLineType that createContactFromJSON does not
     * keep: the stored contact JSON holds only SubscriberUID, IntercomDialingCode, DirectoryNumber
     * and Name.
     */
    private String getBgJsonDataString(String bgDN, String bgUID, String bgIntercomCode, String bgDisplayName)
    {
        return "{\"Department\":\"None\"," +
                "\"BusinessGroupAdministrationAccountType\":\"Normal\"," +
                "\"SubscriberUID\":\"" + bgUID + "\"," +
                "\"IntercomDialingCode\":\"" + bgIntercomCode + "\"," +
                "\"AdditionalNumber\":false," +
                "\"SpokenNameRecorded\":true," +
                "\"DirectoryNumber\":\"" + bgDN + "\"," +
                "\"Name\":\"" + bgDisplayName + "\"," +
                "\"AttendantLineType\":\"None\"}";
    }

    /**
     * Builds one named short code entry; its ExternalDirectoryNumber and ShortCode survive into
     * the contact JSON.
     */
    private String getScJsonDataString(String scShortCode, String scDN, String scDisplayName)
    {
        return "{\"ShortCode\":\"" + scShortCode + "\"," +
                "\"Department\":\"None\"," +
                "\"ExternalDirectoryNumber\":\"" + scDN + "\"," +
                "\"Name\":\"" + scDisplayName + "\"}";
    }

    /**
     * The order matters: services go into the map before the expectation helpers read it, and the
     * handler is built last so its constructor already sees the faked activator, loggers and
     * config values. minTimes = 0 makes every recorded call optional.
     */
    @Before
    public void init()
    {
        initDependencies();

        new UtilActivatorExpectations(serviceMap);
        new ServiceUtilsExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global, user);

        // Only the activator's resource getter is faked; its other getters stay real.
        new MockUp<CommPortalProtocolActivator>()
        {
            @Mock
            ResourceManagementService getResourceService()
            {
                return resourceManagementService;
            }
        };

        new Expectations()
        {{
                // Any class asking for a logger during a test gets contactLogger, so logging from
                // the handler never touches real logging.
                Logger.getLogger((Class<?>) any); result = contactLogger; minTimes = 0;
            }};

        new Expectations()
        {{
                // "my_username" is the value testBGContactNotCreatedForSelf puts in
                // DirectoryNumber to check that the user's own entry is skipped.
                global.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME", ""); result = "my_username"; minTimes = 0;
                // Intercom codes are listed, as they are by default.
                global.getBoolean("net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES", true); result = true; minTimes = 0;
            }};

        bgcontactHandler = new BGContactDataHandler(abstractCPContactProvider);
    }

    /**
     * Registers the mocked services in a fresh map that UtilActivatorExpectations and
     * ServiceUtilsExpectations use to answer service lookups.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(commPortalService);
        serviceMap.put(resourceManagementService);
    }

    @Test
    public void testInitDataReceived(@Mocked Timer timer)
    {
        // With both SIs returning data, the comparator gets one array: both BG subscribers first,
        // then both short codes.
        checkInitSiResponse(timer, bgJsonArray + "," + scJsonArray, true);
    }

    @Test
    public void testInitDataReceivedNoShortCodes(@Mocked Timer timer)
    {
        // The SC SI answers without a ShortCode key, so only the two BG subscribers reach the
        // comparator.
        checkInitSiResponse(timer, bgJsonArray, false);
    }

    @Test
    public void testInitErrorReceived(@Mocked Timer timer)
    {
        // Both SI requests fail, yet the comparator still runs once with "[]" and the handler
        // still reports being registered.
        checkInitSiResponse(timer, "", false);
    }

    /**
     * expectedArray is the inner text of the array the comparator should receive; when empty it
     * also switches the fake service to the error path. scConfigured picks which SC payload is
     * served.
     */
    private void checkInitSiResponse(Timer timer, String expectedArray, boolean scConfigured)
    {
        new Expectations()
        {{
                // times = 1 asserts the handler schedules exactly one repeating task; running it
                // inside the delegate makes the SI requests happen synchronously within init().
                timer.scheduleAtFixedRate(((TimerTask) any), anyLong, anyLong); times = 1;
                result = new Delegate()
                {
                    @SuppressWarnings("unused")
                    void scheduleAtFixedRate(TimerTask task, long delay, long period)
                    {
                        // Run the task immediately.
                        task.run();
                    }
                };

                // Expects two requests, made with a null network error callback and isForeground
                // false; the delegate tells them apart by callback.getSIName().
                commPortalService.getServiceIndication(((CPDataGetterCallback)any), (CPOnNetworkErrorCallback)withNull(), false);
                times = 2;
                result = new Delegate()
                {
                    @SuppressWarnings("unused")
                    void getServiceIndication(
                            CPDataGetterCallback callback,
                            CPOnNetworkErrorCallback networkErrorCallback,
                            boolean isForeground)
                    {
                        // Error case: onDataError with unknownDataType is delivered to every
                        // request instead of data.
                        if (expectedArray.isEmpty())
                        {
                            callback.onDataError(CPDataError.unknownDataType);
                        }
                        else
                        {
                            // EASBGSubscriberAllFragments gets the BG payload; any other SI name
                            // gets SC data, with or without short codes.
                            String siData = "EASBGSubscriberAllFragments".equals(callback.getSIName()) ?
                                    bgSiData :
                                    (scConfigured ? scSiData : scSiNoShortCodes);
                            callback.onDataReceived(siData);
                        }
                    }
                };
            }};

        // Check the appropriate BG Contact Comparator is run.
        new Expectations(bgcontactHandler)
        {{
                // Partial mocking of the real handler: only runBGContactComparatorThread is
                // replaced, so no comparator thread starts while init and the callbacks run for
                // real.
                bgcontactHandler.runBGContactComparatorThread((JSONArray)any); times = 1;
            }};

        bgcontactHandler.init();

        Assert.assertTrue(bgcontactHandler.isRegistered());

        new Verifications()
        {{
                // Check the BG Contact JSON passed into the BG Contact Comparator class.
                JSONArray bgContactsArray;
                // Captures the array from that single call, e.g. "[]" in testInitErrorReceived,
                // and compares its string form with the bracketed expectation.
                bgcontactHandler.runBGContactComparatorThread(bgContactsArray = withCapture()); times = 1;

                Assert.assertEquals("[" + expectedArray + "]", bgContactsArray.toString());
            }};
    }

    @Test
    public void testCreateBGContactFromJSON(@Injectable ContactGroup contactGroup)
            throws JSONException
    {
        JSONObject bgSiJsonObject = new JSONObject(getBgJsonDataString(
                bgDN1, bgUID1, bgIntercomCode1, bgDisplayName1));
        // Only these four keys are expected in the contact's JSON; the other input fields must be
        // dropped.
        String bgGeneratedJson = "{\"SubscriberUID\":\"" + bgUID1 + "\"," +
                "\"IntercomDialingCode\":\"" + bgIntercomCode1 + "\"," +
                "\"DirectoryNumber\":\"" + bgDN1 + "\"," +
                "\"Name\":\"" + bgDisplayName1 + "\"}";

        AbstractCPContact bgContact = bgcontactHandler.createContactFromJSON(
                contactGroup, bgSiJsonObject, true);

        Assert.assertEquals(bgDisplayName1, bgContact.getDisplayName());
        Assert.assertEquals(bgUID1, bgContact.getUID());
        Assert.assertEquals(bgGeneratedJson, bgContact.toJson().toString());

        Assert.assertTrue(bgContact instanceof BGContact);
        // BG subscriber contacts support IM auto-population, while short code contacts (next test)
        // do not.
        Assert.assertTrue(bgContact.supportsIMAutoPopulation());
        Assert.assertFalse(bgContact instanceof BGNamedShortCodeContact);
    }

    @Test
    public void testCreateSCContactFromJSON(@Injectable ContactGroup contactGroup)
            throws JSONException
    {
        JSONObject bgSiJsonObject = new JSONObject(getScJsonDataString(
                scShortCode1, scDN1, scDisplayName1));
        // The expected UID mirrors the handler: a SHA-224 based value from Hasher with argument
        // 10, computed over the object's string form, so changing how the handler hashes breaks
        // this test.
        String scUID = Hasher.sha224(bgSiJsonObject.toString(), 10);
        String scGeneratedJson = "{\"ShortCode\":\"" + scShortCode1 + "\"," +
                "\"SubscriberUID\":\"" + scUID + "\"," +
                "\"ExternalDirectoryNumber\":\"" + scDN1 + "\"," +
                "\"Name\":\"" + scDisplayName1 + "\"}";

        AbstractCPContact bgContact = bgcontactHandler.createContactFromJSON(
                contactGroup, bgSiJsonObject, true);

        Assert.assertEquals(scDisplayName1, bgContact.getDisplayName());
        Assert.assertEquals(scUID, bgContact.getUID());
        Assert.assertEquals(scGeneratedJson, bgContact.toJson().toString());

        // A short code contact is a BGNamedShortCodeContact that is also a BGContact, unlike the
        // previous test's subscriber.
        Assert.assertTrue(bgContact instanceof BGContact);
        Assert.assertFalse(bgContact.supportsIMAutoPopulation());
        Assert.assertTrue(bgContact instanceof BGNamedShortCodeContact);
    }

    @Test
    public void testBGContactNotCreatedForSelf(@Injectable ContactGroup contactGroup)
            throws JSONException
    {
        // Uses the configured username as DirectoryNumber; createContactFromJSON must return null
        // for that entry.
        JSONObject bgSiJsonObject = new JSONObject(getBgJsonDataString(
                "my_username",
                bgUID1, bgIntercomCode1, bgDisplayName1));

        AbstractCPContact bgContact = bgcontactHandler.createContactFromJSON(
                contactGroup, bgSiJsonObject, true);

        Assert.assertNull(bgContact);
    }

    @Test
    public void testStop(@Mocked Timer timer, @Capturing TimerTask timerTask)
    {
        bgcontactHandler.init();
        bgcontactHandler.stop();

        // mRegistered is private, so it is read by reflection; stop must clear it.
        Assert.assertFalse((Boolean)getField(bgcontactHandler, "mRegistered"));
        new Verifications()
        {{
                timerTask.cancel();
            }};
    }

    @Test
    public void testRegisterOperationSets()
    {
        bgcontactHandler.registerOperationSets();

        // Check that both the OperationSetPersistentPresence and the
        // OperationSetServerStoredContactInfo have been added to the provider.
        new Verifications()
        {{
                // The handler registers itself as the implementation of both operation sets.
                abstractCPContactProvider.addSupportedOperationSet(OperationSetPersistentPresence.class, bgcontactHandler);
                abstractCPContactProvider.addSupportedOperationSet(OperationSetServerStoredContactInfo.class, bgcontactHandler);
            }};
    }

    @Test(expected = OperationFailedException.class)
    public void testSubscribe(@Injectable ContactGroup contactGroup)
            throws OperationFailedException
    {
        // Passes only if subscribe throws OperationFailedException for any group and id.
        bgcontactHandler.subscribe(contactGroup, "contactid");
    }

    @Test(expected = OperationFailedException.class)
    public void testUnsubscribe(@Injectable Contact contact)
            throws OperationFailedException
    {
        // This assert runs first: if unsubscribeSupported returned true, an AssertionError would
        // fail the test before unsubscribe is called.
        Assert.assertFalse(bgcontactHandler.unsubscribeSupported(contact));
        bgcontactHandler.unsubscribe(contact);
    }

    /**
     * Reads a private field of an object (by name).
     */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object object, String name)
    {
        try
        {
            // getDeclaredField searches only the runtime class itself, so the field must be
            // declared directly in BGContactDataHandler, not inherited.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            // Wrapping reflection failures as AssertionError fails the test at once without
            // checked exceptions in test signatures.
            throw new AssertionError(e);
        }
    }
}
