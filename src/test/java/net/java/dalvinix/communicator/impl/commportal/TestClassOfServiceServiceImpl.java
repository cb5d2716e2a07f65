/*
 * Tests ClassOfServiceImpl by feeding it canned CommPortal service-indication replies from an
 * in-test fake, then checking what it requests, stores and reports. The tests expect the
 * constructor to request data straight away. The fake looks up a handler by SI name, counts
 * requests whose name contains ClassOfService, and replays JSON from classpath files, a data
 * error, a network error or nothing. Assertions read that request count, the user scope of a
 * DummyConfigurationService shared by every service built in one test, and calls made on mocked
 * login-failure, CoS-getter and analytics objects. Static access to UtilActivator and
 * ConfigurationUtils is mocked for each test and released afterwards.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.google.common.io.Resources;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalSkeleton;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.io.Charsets;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestClassOfServiceServiceImpl {
    /**
     * User-scope config key that the tests expect to read true once a CoS has been fetched and
     * stored.
     */
    final private static String CONFIG_HAVE_STORED_COS = "provisioning.cos.STORED";
    /**
     * SI name used for the CoS request itself; it contains ClassOfService, so each request for it
     * raises the fake's mCoSRequests counter.
     */
    final private static String COS_SI = "ClassOfService,Msph_Subscriber_BaseInformation";
    /**
     * A fresh in-memory config is built for each test, because JUnit creates a new test instance
     * per method; it carries a stored CoS from one service to a second service built in the same
     * test.
     */
    private ConfigurationService mConfig = new DummyConfigurationService();
    /**
     * Fake server shared by all services built in a test; its request counter is never reset
     * within a test, so counts accumulate across constructions and refreshes.
     */
    private MockCommPortalService mCPSI = new MockCommPortalService();
    @Mock AnalyticsService mAnalytics;
    @Mock WISPAService mWispaService;
    @Mock ResourceManagementServiceImpl resourceManagementService;
    @Mock ConfigurationService configurationService;
    @Mock ScopedConfigurationService scopedConfigurationService;
    /**
     * Static mocks are bound to the current thread and must be closed after each test, otherwise
     * the next mockStatic call for the same class fails.
     */
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;

    private ClassOfServiceService mCoSService;

    @BeforeEach
    public void setUp() throws Exception {
        // Every SI the implementation may ask for is mapped before construction, because the fake
        // fails the test on any unmapped name; individual tests then overwrite single entries.
        prepareSuccessfulSIs(mCPSI);
        utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);
        utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(resourceManagementService);
        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(configurationService);
        // Lenient because some tests never reach configurationService.global(), and strict
        // stubbing would otherwise report the stub as unnecessary.
        lenient().when(configurationService.global()).thenReturn(scopedConfigurationService);
        // No stubs are set, so every static ConfigurationUtils method returns Mockito defaults
        // such as null, false or zero during the test.
        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);
    }

    @AfterEach
    public void after() {
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
    }

    @Test
    public void testRetrievesCoSOnInstantiation() throws Exception {
        // Building the service alone must trigger exactly one CoS request.
        instantiateCoSImplWithStandardParams();

        assertCoSRequestedOnce();
    }

    @Test
    public void testRetrievesCoSOnRefresh() throws Exception {
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        // The refresh must fetch again: one request from the constructor plus one from the refresh
        // gives 2.
        mCoSService.refreshStoredCos();

        assertCoSRequestedXTimes(2);
    }

    @Test
    public void testThatUsesStoredCoSWhenAskedForCoS() throws Exception {
        CPCosGetterCallback callback = mock(CPCosGetterCallback.class);

        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        // A getter call after construction must be served from the CoS already held, so the count
        // stays at 1.
        mCoSService.getClassOfService(callback);

        assertCoSRequestedOnce();
    }

    @Test
    public void testThatAnalyticIsSentOnCoSRetrieval() throws Exception {
        instantiateCoSImplWithStandardParams();
        String[] expectedParameters = {"Call manager type", "ecm"};
        // Expects one GOT_COS event carrying exactly these two parameters after the constructor's
        // successful fetch of validCoS.
        verify(mAnalytics).onEvent(AnalyticsEventType.GOT_COS, expectedParameters);
    }

    @Test
    public void testNoAccessionDesktopNorAMeetInMashups() throws Exception {
        CPLoginFailureCallback callback = mock(CPLoginFailureCallback.class);

        // The CoS reply is replaced before construction, so the constructor's first fetch already
        // sees this file; a configuration error reported with false is expected.
        setCoSDataFromFile(mCPSI, "noAccessionDesktopOrMeetingCos");
        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        verify(callback).handleCosConfigError(false);
    }

    @Test
    public void testServiceUnavailableOnCoSRetrieval() {
        CPLoginFailureCallback callback = mock(CPLoginFailureCallback.class);

        // serviceUnavailable is answered only once; the test expects one retry, which gets no
        // reply, giving two requests and a service error rather than a configuration error.
        mCPSI.putOnetimeCallback(COS_SI, MockCommPortalServiceCallbackHandler.withDataError((CPDataError.serviceUnavailable)));
        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        assertCoSRequestedXTimes(2);
        verify(callback).handleCosServiceError();
    }

    @Test
    public void testDataErrorOnCoSRetrieval() {
        CPLoginFailureCallback callback = mock(CPLoginFailureCallback.class);

        // Unlike the one-time cases, noSuchObject stays mapped, yet the test expects no retry: one
        // request and a configuration error reported with true.
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.withDataError(CPDataError.noSuchObject));
        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        assertCoSRequestedOnce();
        verify(callback).handleCosConfigError(true);
    }

    @Test
    public void testNetworkErrorOnCoSRetrieval() {
        CPLoginFailureCallback callback = mock(CPLoginFailureCallback.class);

        // Same pattern as service-unavailable: a one-time network error, then silence, so two
        // requests and a service error are expected.
        mCPSI.putOnetimeCallback(COS_SI, MockCommPortalServiceCallbackHandler.withNetworkError(CPNetworkError.NETWORK_UNAVAILABLE));
        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        assertCoSRequestedXTimes(2);
        verify(callback).handleCosServiceError();
    }

    @Test
    public void testCallbackRegistration() throws Exception {
        // Traces which registered getters receive each CoS. cb1 gets one on registration and one
        // on the first refresh. cb2 gets one as soon as it registers. Once cb1 is unregistered,
        // the last refresh reaches only cb2, leaving both at 2.
        CPCosGetterCallback cb1 = mock(CPCosGetterCallback.class);
        CPCosGetterCallback cb2 = mock(CPCosGetterCallback.class);

        instantiateCoSImplWithStandardParams();
        mCoSService.getClassOfService(cb1);
        verify(cb1).onCosReceived(any(CPCos.class));
        mCoSService.refreshStoredCos();
        verify(cb1, times(2)).onCosReceived(any(CPCos.class));
        mCoSService.getClassOfService(cb2);
        verify(cb1, times(2)).onCosReceived(any(CPCos.class));
        verify(cb2).onCosReceived(any(CPCos.class));
        mCoSService.unregisterCallback(cb1);
        mCoSService.refreshStoredCos();
        verify(cb1, times(2)).onCosReceived(any(CPCos.class));
        verify(cb2, times(2)).onCosReceived(any(CPCos.class));
    }

    @Test
    public void testCoSRetrievalFromConfig() throws Exception {
        CPCosGetterCallback cp1 = mock(CPCosGetterCallback.class);
        CPCosGetterCallback cp2 = mock(CPCosGetterCallback.class);

        instantiateCoSImplWithStandardParams();

        // One captor is reused for both getters, so getAllValues grows from one CoS to two and the
        // second service's CoS sits at index 1.
        ArgumentCaptor<CPCos> cpCosArgumentCaptor =
            ArgumentCaptor.forClass(CPCos.class);
        mCoSService.getClassOfService(cp1);
        verify(cp1).onCosReceived(cpCosArgumentCaptor.capture());
        List<CPCos> collectedCoses = cpCosArgumentCaptor.getAllValues();
        assertEquals(1, collectedCoses.size());
        CPCos firstCos = collectedCoses.get(0);

        // The first CoS came from a live reply, so it must be resolved.
        assertTrue(firstCos.isResolved());

        // With the CoS SI now silent, the second service can only hand out what the first one
        // stored in mConfig; the test expects equal fields but an unresolved CoS.
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.doNothing());
        ClassOfServiceService secondCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics, mWispaService);
        secondCoSService.getClassOfService(cp2);
        verify(cp2).onCosReceived(cpCosArgumentCaptor.capture());

        collectedCoses = cpCosArgumentCaptor.getAllValues();
        assertEquals(2, collectedCoses.size());
        CPCos secondCos = collectedCoses.get(1);
        assertCoSEquals(firstCos, secondCos);

        // check that this CoS is not resolved
        assertFalse(secondCos.isResolved());
    }

    @Test
    public void testThatRetrievedCoSIsStoredInConfig() throws Exception {
        instantiateCoSImplWithStandardParams();
        // The constructor's successful fetch must set the stored flag and write each of the
        // user-scope entries checked below.
        assertTrue(mConfig.user().getBoolean(CONFIG_HAVE_STORED_COS, false));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.COS_DATA"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.BASE_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.BCM_DATA"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.EAS_BG_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.GROUP_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.CTD_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.VOIPALLOWED"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.CONFIG_CALLER_ID_FOR_OUTBOUND_CALLS"));
    }

    @Test
    public void testBGGroupInvalid() throws Exception {
        CPCosGetterCallback cp1 = mock(CPCosGetterCallback.class);

        MockCommPortalService commPortalServiceInvalidFile = new MockCommPortalService();
        // Only the business-group base information is swapped for a file without the CPN data; all
        // other SIs stay valid, and caller-ID override must then be disallowed.
        String data = getJsonDataFromFile("subscriberBG_missingCPN");
        prepareSuccessfulSIs(commPortalServiceInvalidFile);
        commPortalServiceInvalidFile.mSIMap.put("Meta_BusinessGroup_BaseInformation",
                MockCommPortalServiceCallbackHandler.withData(data));

        ClassOfServiceImpl coSService = new ClassOfServiceImpl(commPortalServiceInvalidFile, null, mConfig, mAnalytics, mWispaService);
        ArgumentCaptor<CPCos> cpCosArgumentCaptor =
                ArgumentCaptor.forClass(CPCos.class);
        coSService.getClassOfService(cp1);
        verify(cp1).onCosReceived(cpCosArgumentCaptor.capture());
        List<CPCos> collectedCoses = cpCosArgumentCaptor.getAllValues();
        assertEquals(1, collectedCoses.size());
        assertFalse(collectedCoses.get(0).isAllowedToOverrideOutgoingCallerID());
    }

    @Test
    public void testMetaSubInvalid() throws Exception {
        CPCosGetterCallback cp1 = mock(CPCosGetterCallback.class);

        MockCommPortalService commPortalServiceInvalidFile = new MockCommPortalService();
        prepareSuccessfulSIs(commPortalServiceInvalidFile);
        // An empty body for the subscriber SI must still deliver a CoS, with both the overridable
        // CPN and the outbound caller ID left null.
        commPortalServiceInvalidFile.mSIMap.put("Meta_Subscriber_BaseInformation,Meta_Subscriber_GroupMembershipsList",
                MockCommPortalServiceCallbackHandler.withData(""));

        ClassOfServiceImpl coSService = new ClassOfServiceImpl(commPortalServiceInvalidFile, null, mConfig, mAnalytics, mWispaService);
        ArgumentCaptor<CPCos> cpCosArgumentCaptor =
                ArgumentCaptor.forClass(CPCos.class);
        coSService.getClassOfService(cp1);
        verify(cp1).onCosReceived(cpCosArgumentCaptor.capture());
        List<CPCos> collectedCoses = cpCosArgumentCaptor.getAllValues();
        assertEquals(1, collectedCoses.size());
        assertNull(collectedCoses.get(0).getOverridableCPN());
        assertNull(collectedCoses.get(0).getCallerIDForOutboundCalls());
    }

    /**
     * Compares two CoS objects field by field through their getters; resolution state is not
     * compared, because callers check it separately.
     */
    private static void assertCoSEquals(CPCos firstCos, CPCos secondCos) {
        assertEquals(firstCos.getBGName(), secondCos.getBGName());
        assertEquals(firstCos.getAADTenantID(), secondCos.getAADTenantID());
        assertEquals(firstCos.getCallerIDForOutboundCalls(), secondCos.getCallerIDForOutboundCalls());
        assertEquals(firstCos.getPhoneNumber(), secondCos.getPhoneNumber());
        assertEquals(firstCos.getOverridableCPN(), secondCos.getOverridableCPN());
        assertEquals(firstCos.getMaximumPasswordAge(), secondCos.getMaximumPasswordAge());
        assertEquals(firstCos.getBCMSubscribed(), secondCos.getBCMSubscribed());
        assertEquals(firstCos.getSubscribedMashups().isGroupImAllowed(), secondCos.getSubscribedMashups().isGroupImAllowed());
        assertEquals(firstCos.getCallLogEnabled(), secondCos.getCallLogEnabled());
        assertEquals(firstCos.getClickToDialEnabled(), secondCos.getClickToDialEnabled());
        assertEquals(firstCos.getClickToDialRemoteEnabled(), secondCos.getClickToDialRemoteEnabled());
        assertEquals(firstCos.getFusionUiEnabled(), secondCos.getFusionUiEnabled());
        assertEquals(firstCos.getFaxEnabled(), secondCos.getFaxEnabled());
        assertEquals(firstCos.getIchAllowed(), secondCos.getIchAllowed());
        assertEquals(firstCos.getMaxPasswordLength(), secondCos.getMaxPasswordLength());
        assertEquals(firstCos.getPasswordStrengthMinLetters(), secondCos.getPasswordStrengthMinLetters());
        assertEquals(firstCos.getPasswordStrengthMinDigits(), secondCos.getPasswordStrengthMinDigits());
        assertEquals(firstCos.getPasswordChangedDate(), secondCos.getPasswordChangedDate());
        assertEquals(firstCos.getMinPasswordLength(), secondCos.getMinPasswordLength());
        assertEquals(firstCos.getGroupListLength(), secondCos.getGroupListLength());
        assertEquals(firstCos.getIsPasswordAged(), secondCos.getIsPasswordAged());
        assertEquals(firstCos.getSubscriberType(), secondCos.getSubscriberType());
        assertEquals(firstCos.getMinPinLength(), secondCos.getMinPinLength());
        assertEquals(firstCos.getNotifyMWIAvailable(), secondCos.getNotifyMWIAvailable());
    }

    private void instantiateCoSImplWithStandardParams() {
        // Passes no login-failure callback; tests that check failure reporting build the service
        // themselves with a mock.
        mCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics, mWispaService);
    }

    private void assertCoSRequestedXTimes(int numTimes) {
        // Compares against the fake's running count of ClassOfService requests, which includes the
        // constructor's request.
        assertEquals(numTimes, mCPSI.mCoSRequests);
    }

    private void assertCoSRequestedOnce() {
        assertCoSRequestedXTimes(1);
    }

    private String getJsonDataFromFile(String filename) throws Exception {
        // Loads test/<filename>.json from the classpath, so "validCoS" becomes test/validCoS.json;
        // Guava throws IllegalArgumentException if the resource is absent.
        URL resourceUrl = Resources.getResource("test/" + filename + ".json");
        return Resources.toString(resourceUrl, Charsets.UTF_8);
    }

    private void setCoSDataFromFile(MockCommPortalService mCPSI, String filename) throws Exception {
        setSIDataFromFile(mCPSI, COS_SI, filename);
    }

    private void setSIDataFromFile(MockCommPortalService mCPSI, String siName, String filename)
            throws Exception {
        String data = getJsonDataFromFile(filename);
        // Overwrites any earlier handler for the SI, so the last call for a name wins.
        mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.withData(data));
    }

    private void prepareSuccessfulSIs(MockCommPortalService mCPSI) throws Exception {
        setCoSDataFromFile(mCPSI, "validCoS");
        setSIDataFromFile(mCPSI, "Meta_Subscriber_BaseInformation,Meta_Subscriber_GroupMembershipsList", "validMetaSub");
        setSIDataFromFile(mCPSI, "SubscriberBCM", "validBCM");
        // Both business-group SI names are answered with the same file.
        setSIDataFromFile(mCPSI, "Msph_Subscriber_BusinessGroup", "validEasBusinessGroup");
        setSIDataFromFile(mCPSI, "Msph_Subscriber_BusinessGroup,Msph_BusinessGroup_BaseInformation", "validEasBusinessGroup");
        setSIDataFromFile(mCPSI, "CTDDeviceConfig", "validCTDDeviceConfig");
        setSIDataFromFile(mCPSI, "Meta_BusinessGroup_BaseInformation", "validSubscriberBG");
    }

    /**
     * Each handler decides how the fake answers one SI request: with data, a data error, a network
     * error, or no answer at all.
     */
    private interface MockCommPortalServiceCallbackHandler {
        /**
         * Execute the callback, something like
         * CPDataGetterCallback.onDataReceived().
         */
        void execute(CPDataGetterCallback callback,
                     CPOnNetworkErrorCallback networkErrorCallback);

        /**
         * Return an object which will execute onNetworkError().
         */
        static MockCommPortalServiceCallbackHandler withNetworkError(CPNetworkError error) {
            return (callback, networkErrorCallback) ->
                    networkErrorCallback.onNetworkError(error);
        }

        static MockCommPortalServiceCallbackHandler doNothing() {
            // Invokes neither callback, so the request stays unanswered; it models a server that
            // goes silent, and it is also what a one-time handler leaves behind.
            return (callback, networkErrorCallback) -> {
            };
        }

        /**
         * Return an object which will execute onDataError().
         */
        static MockCommPortalServiceCallbackHandler withDataError(CPDataError dataError) {
            return (callback, networkErrorCallback) ->
                    callback.onDataError(dataError);
        }

        /**
         * Return an object which will execute onDataReceived().
         */
        static MockCommPortalServiceCallbackHandler withData(String data) {
            return (callback, networkErrorCallback) ->
                    callback.onDataReceived(data);
        }
    }

    /**
     * A non-static inner class, so it can reach the test's mCPSI field.
     */
    private class MockCommPortalService extends CommPortalSkeleton {
        private int mCoSRequests;
        private CommPortalVersion mCommPortalVersion = new CommPortalVersion("9.3.20.0");
        private Map<String, MockCommPortalServiceCallbackHandler> mSIMap = new HashMap<>();

        @Override
        public void getServiceIndication(CPDataGetterCallback callback,
                                         CPOnNetworkErrorCallback onNetworkErrorCallback, boolean foreground) {
            String siName = callback.getSIName();
            // The substring match counts only the CoS SI, since none of the other mapped names
            // contains ClassOfService.
            if (siName.contains("ClassOfService")) {
                mCoSRequests++;
            }

            MockCommPortalServiceCallbackHandler callbackHandler = mSIMap.get(siName);
            if (callbackHandler != null) {
                callbackHandler.execute(callback, onNetworkErrorCallback);
            } else {
                // An SI that the implementation asks for but the test never mapped ends the test
                // at once.
                fail("Unexpected SI call: " + siName);
            }
        }

        @Override
        public CommPortalVersion getLatestVersion() {
            return mCommPortalVersion;
        }

        /**
         * Map the given CP SI to the specified callback handler, for one use only.
         */
        public void putOnetimeCallback(String siName, MockCommPortalServiceCallbackHandler callbackHandler) {
            // Wraps the handler so that it runs only once; afterwards the SI stays mapped but
            // answers nothing.
            mSIMap.put(siName, new MockCommPortalServiceCallbackHandler() {
                @Override
                public void execute(CPDataGetterCallback callback,
                                    CPOnNetworkErrorCallback networkErrorCallback) {
                    // The entry is replaced before the wrapped handler runs, so a retry made from
                    // inside the error callback already finds doNothing. That is why the retry
                    // tests count exactly two requests. The replacement goes into the test's mCPSI
                    // map, the instance every caller here uses.
                    mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.doNothing());
                    callbackHandler.execute(callback, networkErrorCallback);
                }
            });
        }
    }
}
