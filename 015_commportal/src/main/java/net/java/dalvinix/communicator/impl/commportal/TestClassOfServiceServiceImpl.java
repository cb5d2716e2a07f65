/*
 * Tests for ClassOfServiceImpl that build it against MockCommPortalService, whose per-SI handlers
 * answer each request with canned JSON, a data error, a network error or nothing, and against a
 * DummyConfigurationService that keeps what the service stores. Before each test every SI is given
 * a successful handler, and individual tests overwrite the CoS entry before constructing the
 * service, because construction itself issues the CoS request. Results are checked through the
 * mock's CoS and webinar request counters, the stored config keys, and JMockit expectations and
 * verifications on mocked callbacks and analytics.
 */
package net.java.dalvinix.communicator.impl.commportal;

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
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.apache.commons.io.Charsets;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Class to test the functionality of the Class of Service Service implementation
 */
@RunWith(JMockit.class)
public class TestClassOfServiceServiceImpl
{
    /**
     * Config flag whose presence and true value show that a retrieved CoS was persisted; it must
     * match the key the implementation writes.
     */
    private static final String CONFIG_HAVE_STORED_COS = "provisioning.cos.STORED";
    /**
     * SI name the tests program the CoS response under; the mock counts it as a CoS request
     * because it contains "ClassOfService".
     */
    private static final String COS_SI = "ClassOfService,Msph_Subscriber_BaseInformation";

    /**
     * Shared by every service instance a test creates, so a second instance in
     * testCoSRetrievalFromConfig can read what the first one stored.
     */
    private ConfigurationService mConfig = new DummyConfigurationService();
    /**
     * JUnit builds a new test instance per test method, so each test starts with zero request
     * counts and a fresh SI map.
     */
    private MockCommPortalService mCPSI = new MockCommPortalService();

    @SuppressWarnings("unused")
    @Mocked AnalyticsService mAnalytics;

    /**
     * Stops ConfigurationUtils' static initializer from running, and JMockit makes its methods
     * return defaults.
     */
    @Mocked(stubOutClassInitialization=true)
    ConfigurationUtils mockConfigurationUtils;

    private ClassOfServiceService mCoSService;

    @Before public void setUp() throws Exception
    {
        // Every SI the service may ask for needs a handler, because the mock fails the test on an
        // unknown SI name; failure tests replace the CoS entry after this.
        prepareSuccessfulSIs();
    }

    @Test
    public void testRetrievesCoSOnInstantiation() throws Exception
    {
        // No explicit fetch is needed: the constructor requests the CoS.
        instantiateCoSImplWithStandardParams();

        assertCoSRequestedOnce();
    }

    @Test
    public void testRetrievesCoSOnRefresh() throws Exception
    {
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        // Refresh issues a new request, taking the count from 1 to 2.
        mCoSService.refreshStoredCos();
        assertCoSRequestedXTimes(2);
    }

    @Test
    public void testThatUsesStoredCoSWhenAskedForCoS(@Mocked final CPCosGetterCallback callback)
            throws Exception
    {
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        // Answered from the CoS already held, so the request count stays at 1 instead of rising to
        // 2.
        mCoSService.getClassOfService(callback);
        assertCoSRequestedOnce();
    }

    @Test
    public void testThatAnalyticIsSentOnCoSRetrieval() throws Exception
    {
        instantiateCoSImplWithStandardParams();
        // Name/value pairs expected from the validCoS resource loaded in setUp.
        final String [] expectedParameters =
            {"Call manager type", "ecm", "Accession Meetings Allowed", "true"};
        new Verifications()
        {{
            mAnalytics.onEvent(AnalyticsEventType.GOT_COS, expectedParameters); times = 1;
        }};
    }

    @Test
    public void testNoAccessionDesktopNorAMeetInMashups(
            @Mocked final CPLoginFailureCallback callback) throws Exception
    {
        // Must be set before construction, since the constructor fetches and validates the CoS.
        setCoSDataFromFile("noAccessionDesktopOrMeetingCos");

        // Recorded before the constructor runs because the error is reported during construction.
        new Expectations()
        {{
            callback.handleCosConfigError(); times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);
    }

    @Test
    public void testServiceUnavailableOnCoSRetrieval(@Mocked final CPLoginFailureCallback callback)
    {
        // First request gets serviceUnavailable, then the handler turns into doNothing, so the
        // retry gets no answer and requests stop at exactly two.
        mCPSI.putOnetimeCallback(COS_SI, MockCommPortalServiceCallbackHandler.
                withDataError(CPDataError.serviceUnavailable));

        new Expectations()
        {{
            // An unavailable service is a service error, unlike noSuchObject below, which counts
            // as a config error.
            callback.handleCosServiceError(); times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);

        // Expect first request and then retry
        assertCoSRequestedXTimes(2);
    }

    @Test
    public void testDataErrorOnCoSRetrieval(@Mocked final CPLoginFailureCallback callback)
    {
        // Put directly rather than one-time: a data error leads to no retry, so the count stays at
        // 1.
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.
                withDataError(CPDataError.noSuchObject));

        new Expectations()
        {{
            callback.handleCosConfigError(); times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);
        assertCoSRequestedOnce();
    }

    @Test
    public void testNetworkErrorOnCoSRetrieval(@Mocked final CPLoginFailureCallback callback)
    {
        // Delivered through the network error callback; one-time so the retry is left unanswered
        // and the count ends at 2.
        mCPSI.putOnetimeCallback(COS_SI, MockCommPortalServiceCallbackHandler.
                withNetworkError(CPNetworkError.NETWORK_UNAVAILABLE));

        new Expectations()
        {{
            callback.handleCosServiceError(); times = 1;
        }};

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);

        // Expect first request and then retry
        assertCoSRequestedXTimes(2);
    }

    /**
     * Test functionality of callback registration and unregistration.
     */
    @Test
    public void testCallbackRegistration(@Mocked final CPCosGetterCallback cb1,
            @Mocked final CPCosGetterCallback cb2) throws Exception
    {
        // After construction the CoS is already held, so callbacks registered later get it
        // immediately.
        instantiateCoSImplWithStandardParams();

        // Register one callback for when the SI first completes
        new Expectations()
        {{
            // Each Expectations block covers only the call that follows it, so counts are per
            // step, not cumulative.
            cb1.onCosReceived((CPCos) any);
            times = 1;
        }};
        mCoSService.getClassOfService(cb1);

        // Refresh, expecting one more update on cb1
        new Expectations()
        {{
            cb1.onCosReceived((CPCos) any);
            times = 1;
        }};
        // Refresh re-fetches and notifies every registered callback, which here is just cb1.
        mCoSService.refreshStoredCos();

        // Register a callback that isn't cb1.
        // New callback should get called, cb1 should not.
        new Expectations()
        {{
            cb1.onCosReceived((CPCos) any);
            times = 0;

            cb2.onCosReceived((CPCos) any);
            times = 1;
        }};
        // Registering cb2 delivers the held CoS to cb2 alone; cb1 is not notified again.
        mCoSService.getClassOfService(cb2);

        // Unregister cb1 and invoke a refresh.
        // cb2 should get called, cb1 shouldn't.
        new Expectations()
        {{
            cb1.onCosReceived((CPCos) any);
            times = 0;

            cb2.onCosReceived((CPCos) any);
            times = 1;
        }};
        // After unregistering, the refresh below reaches cb2 only.
        mCoSService.unregisterCallback(cb1);
        mCoSService.refreshStoredCos();
    }

    @Test
    public void testCoSRetrievalFromConfig(@Mocked final CPCosGetterCallback cp1,
            @Mocked final CPCosGetterCallback cp2) throws Exception
    {
        // First retrieve the CoS data from CPSI normally
        instantiateCoSImplWithStandardParams();

        // withCapture appends each captured argument, so the list collects the CoS from both
        // service instances in order.
        final List<CPCos> collectedCoses = new ArrayList<>();
        new Expectations()
        {{
            cp1.onCosReceived((CPCos)withCapture(collectedCoses));
            times = 1;
        }};

        mCoSService.getClassOfService(cp1);

        Assert.assertEquals(1, collectedCoses.size());
        CPCos firstCos = collectedCoses.get(0);
        // A CoS built from a live response reports itself as resolved.
        Assert.assertTrue(firstCos.isResolved());

        // Now make CPSI do nothing for CoS and restart the CoS service with the same config
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.doNothing());
        // With the CoS handler silent, the second instance can only get a CoS from the config
        // written by the first instance.
        ClassOfServiceService secondCoSService =
                new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics);

        // Check that retrieving CoS from the new CoS Service retrieves the same data as before
        new Expectations()
        {{
            cp2.onCosReceived((CPCos)withCapture(collectedCoses));
            times = 1;
        }};

        secondCoSService.getClassOfService(cp2);

        // One entry from each instance.
        Assert.assertEquals(2, collectedCoses.size());

        CPCos secondCos = collectedCoses.get(1);
        assertCoSEquals(firstCos, secondCos);
        // A CoS rebuilt from stored config is not resolved, which distinguishes it from a server
        // response.
        Assert.assertFalse(secondCos.isResolved());
    }

    @Test
    public void testThatRetrievedCoSIsStoredInConfig() throws Exception
    {
        instantiateCoSImplWithStandardParams();

        // Default false, so a missing key fails the assertion.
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
    public void testWebinarInfoRequestedOnBackAppliedVersion() throws Exception
    {
        mCPSI.setCommPortalVersion("9.1.10.06");
        instantiateCoSImplWithStandardParams();
        assertWebinarInfoRequested();
    }

    @Test
    public void testWebinarInfoNotRequestedOnNonBackAppliedVersion() throws Exception
    {
        mCPSI.setCommPortalVersion("9.2.10.04");
        instantiateCoSImplWithStandardParams();
        assertWebinarInfoNotRequested();
    }

    @Test
    public void testWebinarInfoRequestedAfterIntroduction() throws Exception
    {
        mCPSI.setCommPortalVersion("9.3.20.0");
        instantiateCoSImplWithStandardParams();
        assertWebinarInfoRequested();
    }

    /**
     * Tests the subset of the {@link CPCos} that we use for the Communicator functionality
     */
    private static void assertCoSEquals(CPCos firstCos, CPCos secondCos)
    {
        // Compares only the BCM subscription and the group IM mashup flag, not the whole object.
        Assert.assertEquals(firstCos.getBCMSubscribed(),
                secondCos.getBCMSubscribed());
        Assert.assertEquals(firstCos.getSubscribedMashups().isGroupImAllowed(),
                secondCos.getSubscribedMashups().isGroupImAllowed());
    }

    private void instantiateCoSImplWithStandardParams()
    {
        // Null failure callback, so only tests that expect success use this.
        mCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics);
    }

    private void assertCoSRequestedXTimes(int numTimes)
    {
        // Counts every CoS request the mock saw, retries included.
        Assert.assertEquals(numTimes, mCPSI.mCoSRequests);
    }

    private void assertWebinarInfoRequested()
    {
        // Only checks that at least one webinar request was made, since the exact number is not
        // pinned.
        Assert.assertTrue(mCPSI.mWebinarRequests > 0);
    }

    private void assertWebinarInfoNotRequested()
    {
        Assert.assertEquals(0, mCPSI.mWebinarRequests);
    }

    private void assertCoSRequestedOnce()
    {
        assertCoSRequestedXTimes(1);
    }

    private String getJsonDataFromFile(String filename) throws Exception
    {
        // Looked up on the classpath under test/; Guava's getResource throws
        // IllegalArgumentException if the file is absent.
        URL resourceUrl = com.google.common.io.Resources.getResource("test/" + filename + ".json");
        String sipString =
                com.google.common.io.Resources.toString(resourceUrl, Charsets.UTF_8);
        return sipString;
    }

    private void setCoSDataFromFile(String filename) throws Exception
    {
        setSIDataFromFile(COS_SI, filename);
    }

    private void setSIDataFromFile(String siName, String filename) throws Exception
    {
        String data = getJsonDataFromFile(filename);
        // The same data string is delivered on every request for this SI.
        mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.withData(data));
    }

    private void prepareSuccessfulSIs() throws Exception
    {
        setCoSDataFromFile("validCoS");
        // SI names must equal exactly the names the implementation requests, because the mock
        // looks handlers up by exact key.
        setSIDataFromFile("Meta_Subscriber_BaseInformation,Meta_Subscriber_GroupMembershipsList",
                "validMetaSub");
        setSIDataFromFile("SubscriberBCM", "validBCM");
        setSIDataFromFile("Msph_Subscriber_CollaborationWebinars", "validWebinar");
        setSIDataFromFile("Msph_Subscriber_BusinessGroup", "validEasBusinessGroup");
        setSIDataFromFile("CTDDeviceConfig", "validCTDDeviceConfig");
    }


    /**
     * Decides how one SI request is answered, given the request's data callback and network error
     * callback; handlers run synchronously inside getServiceIndication.
     */
    private interface MockCommPortalServiceCallbackHandler {
        void execute(
                @SuppressWarnings("rawtypes") CPDataGetterCallback cb,
                CPOnNetworkErrorCallback eb);

        static MockCommPortalServiceCallbackHandler withNetworkError(CPNetworkError error) {
            // The data callback is never called on this path.
            return (theCallback, theErrorBlock) -> theErrorBlock.onNetworkError(error);
        }

        static MockCommPortalServiceCallbackHandler doNothing() {
            // Leaves the request unanswered, which lets tests stop retries or force the service to
            // rely on stored config.
            return (theCallback, theErrorBlock) -> {};
        }

        static MockCommPortalServiceCallbackHandler
                withDataError(CPDataError dataError) {
            // Reports the error through the data callback rather than the network error callback.
            return (theCallback, theErrorBlock) -> theCallback.onDataError(
                    dataError);
        }

        static MockCommPortalServiceCallbackHandler withData(String string) {
            return (theCallback, theErrorBlock) -> {
                // Hands the raw JSON string to the callback for parsing.
                theCallback.onDataReceived(string);
            };
        }
    }

    /**
     * Mock implementation of the CommPortalService that we can program for our needs.
     */
    private class MockCommPortalService extends CommPortalSkeleton
    {
        /**
         * Incremented for each request whose SI name contains "ClassOfService".
         */
        private int mCoSRequests;
        /**
         * Incremented for each request whose SI name contains "Webinar" but not "ClassOfService".
         */
        private int mWebinarRequests;
        /**
         * Default version used by tests that do not set one.
         */
        private CommPortalVersion mCommPortalVersion = new CommPortalVersion("9.3.20.0");
        /**
         * Keyed by exact SI name; tests write it directly to reprogram responses.
         */
        private Map<String, MockCommPortalServiceCallbackHandler> mSIMap = new HashMap<>();

        @Override
        public void getServiceIndication(CPDataGetterCallback siCallback,
                CPOnNetworkErrorCallback cpOnNetworkErrorCallback, boolean isForeground)
        {
            // Counting happens before dispatch, so unanswered and failing requests still count.
            String siName = siCallback.getSIName();
            if (siName.contains("ClassOfService")) {
                mCoSRequests++;
            } else if (siName.contains("Webinar")) {
                mWebinarRequests++;
            }

            MockCommPortalServiceCallbackHandler callbackHandler = mSIMap.get(siName);
            if (callbackHandler != null) {
                callbackHandler.execute(siCallback, cpOnNetworkErrorCallback);
            } else {
                // Fails loudly so an unexpected SI request cannot go unnoticed.
                Assert.fail("Unexpected SI call: " + siName);
            }
        }

        @Override
        public CommPortalVersion getLatestVersion() {
            return mCommPortalVersion;
        }

        // Utility for changing the version of the CP after creation of the service
        private void setCommPortalVersion(String versionNum) {
            // Only affects requests made after this call, so tests call it before constructing the
            // service.
            mCommPortalVersion = new CommPortalVersion(versionNum);
        }

        // Utility for putting in a callback that replaces itself with a no-op after being
        // called once. Useful for testing retry functionality.
        public void putOnetimeCallback(String siName, MockCommPortalServiceCallbackHandler callbackHandler) {
            // Writes through mCPSI's map; in these tests mCPSI is the only mock, so this is the
            // same map.
            mSIMap.put(siName, new MockCommPortalServiceCallbackHandler() {
                @Override
                @SuppressWarnings("rawtypes")
                public void execute(CPDataGetterCallback cb, CPOnNetworkErrorCallback eb)
                {
                    // Swapped before running the handler, so a retry triggered synchronously from
                    // inside the callback already finds doNothing.
                    mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.doNothing());
                    callbackHandler.execute(cb, eb);
                }

            });
        }
    }
}
