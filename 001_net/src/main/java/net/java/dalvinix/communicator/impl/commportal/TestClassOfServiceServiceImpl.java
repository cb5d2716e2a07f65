/*
 * Unit tests for ClassOfServiceImpl that drive it through an in-memory CommPortal service. setUp
 * gives each test a fresh dummy configuration and registers canned JSON replies for every service
 * indication (SI) the implementation requests. JMockit mocks stand in for analytics, configuration
 * utilities and WISPA. Each test builds the implementation, whose constructor makes the first CoS
 * request, then checks request counts, callbacks, analytics events or stored configuration.
 * MockCommPortalService counts CoS and webinar requests and answers each SI through a handler
 * looked up by exact name, failing the test on an unknown name.
 */
package net.java.dalvinix.communicator.impl.commportal;

import com.google.common.io.Resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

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

import org.apache.commons.io.Charsets;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestClassOfServiceServiceImpl {
    private static final String CONFIG_HAVE_STORED_COS = "provisioning.cos.STORED";
    /**
     * Exact key of the CoS request in the mock's handler map; the implementation's SI name must
     * equal it for the lookup to succeed, while request counting only needs it to contain
     * "ClassOfService".
     */
    private static final String COS_SI = "ClassOfService,Msph_Subscriber_BaseInformation";

    private ConfigurationService mConfig;
    private MockCommPortalService mCPSI;
    private ClassOfServiceService mCoSService;

    @Mocked
    AnalyticsService mAnalytics;

    /**
     * Also stubs out the class's static initializer, so ConfigurationUtils runs none of its own
     * static setup during these tests.
     */
    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils mockConfigurationUtils;

    @Mocked
    WISPAService mWispaService;

    @Before
    public void setUp() throws Exception {
        mConfig = new DummyConfigurationService();
        mCPSI = new MockCommPortalService();

        prepareSuccessfulSIs();
    }

    @Test
    public void testRetrievesCoSOnInstantiation() throws Exception {
        // Assert CoS was requested once on instantiation
        instantiateCoSImplWithStandardParams();
        // Construction alone triggers the request, with no call from the test.
        assertCoSRequestedOnce();
    }

    @Test
    public void testRetrievesCoSOnRefresh() throws Exception {
        // Assert CoS was requested once on instantiation
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        // Then twice after a refresh was requested
        mCoSService.refreshStoredCos();
        assertCoSRequestedXTimes(2);
    }

    @Test
    public void testThatUsesStoredCoSWhenAskedForCoS(@Mocked CPCosGetterCallback callback) throws Exception {
        // On an initial call to getClassOfService, CoS should have been previously requested
        instantiateCoSImplWithStandardParams();
        // And not requested again
        assertCoSRequestedOnce();
        mCoSService.getClassOfService(callback);
        assertCoSRequestedOnce();
    }

    @Test
    public void testThatAnalyticIsSentOnCoSRetrieval() throws Exception {
        instantiateCoSImplWithStandardParams();

        // The event must be logged exactly once, with parameters matching these name and value
        // pairs.
        String[] expectedParameters = new String[]{
                "Call manager type", "ecm",
                "Accession Meetings Allowed", "true"
        };
        new Verifications() {{
            mAnalytics.onEvent(AnalyticsEventType.GOT_COS, expectedParameters); times = 1;
        }};
    }

    @Test
    public void testNoAccessionDesktopNorAMeetInMashups(@Mocked CPLoginFailureCallback callback) throws Exception {
        // Replaces the CoS reply for this test only. The expectation is recorded before
        // construction because the constructor itself makes the request and reports the error.
        setCoSDataFromFile("noAccessionDesktopOrMeetingCos");
        new Expectations() {{
            callback.handleCosConfigError();
            times = 1;
        }};
        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);
    }

    @Test
    public void testServiceUnavailableOnCoSRetrieval(@Mocked CPLoginFailureCallback callback) {
        // The first CoS request fails, later ones get no response
        mCPSI.putOnetimeCallback(COS_SI,
                MockCommPortalServiceCallbackHandler.withDataError(CPDataError.serviceUnavailable));

        // Service-unavailable here and the network error below are both expected as a service
        // error, whereas noSuchObject is expected as a config error.
        new Expectations() {{
            callback.handleCosServiceError();
            times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        assertCoSRequestedXTimes(2); // Initial request plus one retry
    }

    @Test
    public void testDataErrorOnCoSRetrieval(@Mocked CPLoginFailureCallback callback) {
        // Installed with a plain put rather than once, so every request would fail; the single
        // request asserted below shows no retry follows this data error.
        mCPSI.mSIMap.put(COS_SI,
                MockCommPortalServiceCallbackHandler.withDataError(CPDataError.noSuchObject));

        new Expectations() {{
            callback.handleCosConfigError();
            times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        assertCoSRequestedOnce();
    }

    @Test
    public void testNetworkErrorOnCoSRetrieval(@Mocked CPLoginFailureCallback callback) {
        // A one-time handler: the retry hits doNothing and never completes, so the count stops at
        // two.
        mCPSI.putOnetimeCallback(COS_SI,
                MockCommPortalServiceCallbackHandler.withNetworkError(CPNetworkError.NETWORK_UNAVAILABLE));

        new Expectations() {{
            callback.handleCosServiceError();
            times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics, mWispaService);

        assertCoSRequestedXTimes(2); // Initial request plus one retry
    }

    @Test
    public void testCallbackRegistration(@Mocked CPCosGetterCallback cb1, @Mocked CPCosGetterCallback cb2) throws Exception {
        instantiateCoSImplWithStandardParams();// CB 1 will not receive an update on this!

        // getClassOfService answers the caller once from the CoS fetched at construction, and, as
        // the refresh step shows, keeps it registered for later updates.
        new Expectations() {{
            cb1.onCosReceived((CPCos) any); times = 1;
        }};
        mCoSService.getClassOfService(cb1);

        new Expectations() {{
            cb1.onCosReceived((CPCos) any); times = 1;
        }};
        mCoSService.refreshStoredCos();

        // Registering cb2 must not notify cb1, which is already registered.
        new Expectations(){{
            cb1.onCosReceived((CPCos) any);times = 0;
            cb2.onCosReceived((CPCos) any);times = 1;
        }};
        mCoSService.getClassOfService(cb2);

        new Expectations(){{
            cb1.onCosReceived((CPCos) any);times = 0; // not even after unregistration and refresh
            cb2.onCosReceived((CPCos) any);times = 1;
        }};

        // After cb1 is removed, a refresh must reach only cb2.
        mCoSService.unregisterCallback(cb1);
        mCoSService.refreshStoredCos();
    }

    @Test
    public void testCoSRetrievalFromConfig(@Mocked CPCosGetterCallback cp1, @Mocked CPCosGetterCallback cp2) throws Exception {
        // Get the initial CoS from CP, then create a second service whose CP request never
        // answers, so the CoS it hands out must be the stored one
        instantiateCoSImplWithStandardParams();

        // withCapture appends each delivered CoS to this list, so index 0 holds the first
        // service's value and index 1 the second's.
        List<CPCos> collectedCoses = new ArrayList<>();

        new Expectations() {{
            cp1.onCosReceived((CPCos) withCapture(collectedCoses)); times = 1;
        }};
        mCoSService.getClassOfService(cp1);

        Assert.assertEquals(1, collectedCoses.size());

        CPCos firstCos = collectedCoses.get(0);
        Assert.assertTrue(firstCos.isResolved());

        // From here CoS requests never answer, so whatever the second service hands out can only
        // come from mConfig, which the first service filled.
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.doNothing());

        ClassOfServiceService secondCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics, mWispaService);

        new Expectations() {{
            cp2.onCosReceived((CPCos) withCapture(collectedCoses)); times = 1;
        }};
        secondCoSService.getClassOfService(cp2);

        Assert.assertEquals(2, collectedCoses.size());

        CPCos secondCos = collectedCoses.get(1);
        assertCoSEquals(firstCos, secondCos);
        // A CoS loaded from configuration is expected to report itself unresolved, unlike the one
        // fetched live.
        Assert.assertFalse(secondCos.isResolved());
    }

    @Test
    public void testThatRetrievedCoSIsStoredInConfig() throws Exception {
        instantiateCoSImplWithStandardParams();
        // each property under provision node must have a non null value
        Assert.assertTrue(mConfig.user().getBoolean(CONFIG_HAVE_STORED_COS, false));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.COS_DATA"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.BASE_INFO"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.BCM_DATA"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.EAS_BG_INFO"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.GROUP_INFO"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.WEBINAR_INFO"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.CTD_INFO"));
        Assert.assertNotNull(mConfig.user().getProperty("provisioning.cos.VOIPALLOWED"));
    }

    @Test
    public void testWebinarInfoRequestedOnBackAppliedVersion() throws Exception {
        mCPSI.setCommPortalVersion("9.1.10.06");
        instantiateCoSImplWithStandardParams();
        assertWebinarInfoRequested();
    }

    @Test
    public void testWebinarInfoNotRequestedOnNonBackAppliedVersion() throws Exception {
        mCPSI.setCommPortalVersion("9.2.10.04");
        instantiateCoSImplWithStandardParams();
        assertWebinarInfoNotRequested();
    }

    @Test
    public void testWebinarInfoRequestedAfterIntroduction() throws Exception {
        mCPSI.setCommPortalVersion("9.3.20.0");
        instantiateCoSImplWithStandardParams();
        assertWebinarInfoRequested();
    }

    private static void assertCoSEquals(CPCos firstCos, CPCos secondCos) {
        // Only a handful of properties are compared
        Assert.assertEquals(firstCos.getBCMSubscribed(), secondCos.getBCMSubscribed());
        Assert.assertEquals(firstCos.getSubscribedMashups().isGroupImAllowed(),
                secondCos.getSubscribedMashups().isGroupImAllowed());
    }

    //region CoS retrieval asserts

    private void instantiateCoSImplWithStandardParams() {
        // Passes no login-failure callback; tests that check error reporting build the service
        // themselves with a mocked one.
        mCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics, mWispaService);
    }

    private void assertCoSRequestedXTimes(int numTimes) {
        Assert.assertEquals(numTimes, mCPSI.mCoSRequests);
    }

    private void assertWebinarInfoRequested() {
        // Checks only that at least one webinar request was made, not how many.
        Assert.assertTrue(mCPSI.mWebinarRequests > 0);
    }

    private void assertWebinarInfoNotRequested() {
        Assert.assertEquals(0, mCPSI.mWebinarRequests);
    }

    private void assertCoSRequestedOnce() {
        assertCoSRequestedXTimes(1);
    }

    //endregion

    //region Setup methods

    private String getJsonDataFromFile(String filename) throws Exception {
        // Guava looks the path up on the test classpath and throws IllegalArgumentException if the
        // file is absent, which fails the calling test.
        URL resourceUrl = Resources.getResource("test/" + filename + ".json");
        return Resources.toString(resourceUrl, Charsets.UTF_8);
    }

    private void setCoSDataFromFile(String filename) throws Exception {
        setSIDataFromFile(COS_SI, filename);
    }

    private void setSIDataFromFile(String siName, String filename) throws Exception {
        String data = getJsonDataFromFile(filename);
        mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.withData(data));
    }

    /**
     * Each key must equal the SI name the implementation requests; an SI left out here makes the
     * mock fail the test on its first request.
     */
    private void prepareSuccessfulSIs() throws Exception {
        setCoSDataFromFile("validCoS");
        setSIDataFromFile("Meta_Subscriber_BaseInformation,Meta_Subscriber_GroupMembershipsList", "validMetaSub");
        setSIDataFromFile("SubscriberBCM", "validBCM");
        setSIDataFromFile("Msph_Subscriber_CollaborationWebinars", "validWebinar");
        setSIDataFromFile("Msph_Subscriber_BusinessGroup", "validEasBusinessGroup");
        setSIDataFromFile("CTDDeviceConfig", "validCTDDeviceConfig");
    }

    //endregion

    //region Mock service infra

    private interface MockCommPortalServiceCallbackHandler {
        /**
         * Decides how one request is answered: with data, a data error, a network error, or not at
         * all, in which case the implementation gets no reply.
         */
        void execute(CPDataGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback);

        static MockCommPortalServiceCallbackHandler withNetworkError(final CPNetworkError error) {
            return (callback, networkErrorCallback) -> networkErrorCallback.onNetworkError(error);
        }

        static MockCommPortalServiceCallbackHandler doNothing() {
            return (callback, networkErrorCallback) -> {};
        }

        static MockCommPortalServiceCallbackHandler withDataError(final CPDataError dataError) {
            return (callback, networkErrorCallback) -> callback.onDataError(dataError);
        }

        static MockCommPortalServiceCallbackHandler withData(final String string) {
            return (callback, networkErrorCallback) -> callback.onDataReceived(string);
        }
    }

    private class MockCommPortalService extends CommPortalSkeleton {
        private int mCoSRequests;
        private int mWebinarRequests;

        private CommPortalVersion mCommPortalVersion = new CommPortalVersion("9.3.20.0");

        private Map<String, MockCommPortalServiceCallbackHandler> mSIMap = new HashMap<>();

        @Override
        public void getServiceIndication(CPDataGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback, boolean isForeground) {
            // Counting uses substring matches while handler lookup uses the whole name, so a
            // combined name such as COS_SI counts as a CoS request.
            String siName = callback.getSIName();

            // Counting happens before the lookup, so a request counts even when it goes unanswered
            // or fails the test.
            if (siName.contains("ClassOfService")) {
                mCoSRequests++;
            } else if (siName.contains("Webinar")) {
                mWebinarRequests++;
            }

            MockCommPortalServiceCallbackHandler callbackHandler = mSIMap.get(siName);

            if (callbackHandler != null) {
                callbackHandler.execute(callback, networkErrorCallback);
            } else {
                // Any SI not prepared in setUp or by the test ends the test here.
                Assert.fail("Unexpected SI call: " + siName);
            }
        }

        @Override
        public CommPortalVersion getLatestVersion() {
            return mCommPortalVersion;
        }

        private void setCommPortalVersion(String versionNum) {
            mCommPortalVersion = new CommPortalVersion(versionNum);
        }

        /**
         * Serves exactly one request with the given handler; the wrapper swaps itself for
         * doNothing before delegating, so later requests for the same SI get no reply.
         */
        public void putOnetimeCallback(final String siName, final MockCommPortalServiceCallbackHandler callbackHandler) {
            mSIMap.put(siName, new MockCommPortalServiceCallbackHandler() {
                @Override
                public void execute(CPDataGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback) {
                    // replace this SI callback with a doNothing callback and invoke the specified
                    // callback
                    mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.doNothing());
                    callbackHandler.execute(callback, networkErrorCallback);
                }
            });
        }
    }

    //endregion
}
