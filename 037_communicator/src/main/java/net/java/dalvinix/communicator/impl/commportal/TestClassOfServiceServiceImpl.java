/*
 * Checks ClassOfServiceImpl against a fake CommPortal service that answers each service-indication
 * request by looking up a canned handler under the request's SI name, with every handler filled in
 * by setUp from JSON test resources. Each test builds the implementation, which the tests expect
 * to request the class of service inside its constructor. It then checks request counts, the
 * failure callbacks, the analytics event, the stored configuration entries or delivery to
 * registered CPCosGetterCallback objects. Error tests replace one map entry before construction,
 * either permanently or through putOnetimeCallback, which answers once and then goes silent.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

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
import net.sf.fmj.utility.IOUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.Before;
import org.junit.Test;

public class TestClassOfServiceServiceImpl
{
    /**
     * Boolean user property the tests expect to be true once a CoS has been fetched and saved.
     */
    private final static String CONFIG_HAVE_STORED_COS = "provisioning.cos.STORED";
    /**
     * Combined SI name the implementation requests for the class of service; the mock counts any
     * name containing "ClassOfService" as a CoS request.
     */
    private final static String COS_SI = "ClassOfService,Msph_Subscriber_BaseInformation";
    /**
     * Relative to the working directory, so tests must run from the directory holding plugins; for
     * example "validCoS" resolves to plugins/commportal-service/resources/test/validCoS.json with
     * the platform separator.
     */
    private final static String RESOURCE_DIRECTORY =
            "plugins" + File.separator + "commportal-service" + File.separator +
                "resources" + File.separator + "test" + File.separator;

    /**
     * JUnit builds a fresh test object per test, so stored CoS data in this config never carries
     * over from one test to the next.
     */
    private ConfigurationService mConfig = new DummyConfigurationService();
    private MockCommPortalService mCPSI = new MockCommPortalService();
    /**
     * JMockit injects a mock here, so the analytics test can verify onEvent calls without a real
     * analytics service.
     */
    @Mocked AnalyticsService mAnalytics;
    private ClassOfServiceService mCoSService;

    /**
     * Runs before every test so each one starts with a successful handler for all six SI names;
     * individual tests then overwrite single entries.
     */
    @Before
    public void setUp() throws Exception
    {
        prepareSuccessfulSIs();
    }

    @Test
    public void testRetrievesCoSOnInstantiation() throws Exception
    {
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();
    }

    /**
     * refreshStoredCos is expected to issue a new request, taking the count from 1 to 2.
     */
    @Test
    public void testRetrievesCoSOnRefresh() throws Exception
    {
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        mCoSService.refreshStoredCos();
        assertCoSRequestedXTimes(2);
    }

    /**
     * The count staying at 1 shows getClassOfService answers from the CoS fetched at construction
     * instead of requesting it again.
     */
    @Test
    public void testThatUsesStoredCoSWhenAskedForCoS(@Mocked CPCosGetterCallback callback) throws Exception
    {
        instantiateCoSImplWithStandardParams();
        assertCoSRequestedOnce();

        mCoSService.getClassOfService(callback);
        assertCoSRequestedOnce();
    }

    @Test
    public void testThatAnalyticIsSentOnCoSRetrieval() throws Exception
    {
        instantiateCoSImplWithStandardParams();

        String[] expectedParameters = new String[] { "Call manager type", "ecm",
                "Accession Meetings Allowed", "true" };

        // Verifications checks calls already made; the expected array alternates parameter names
        // and values and must match what the implementation derives from the validCoS resource.
        new Verifications()
        {
            {
                mAnalytics.onEvent(AnalyticsEventType.GOT_COS, expectedParameters);
                times = 1;
            }
        };
    }

    /**
     * The resource must be installed before construction because the CoS is requested inside the
     * constructor; the noAccessionDesktopCos data is expected to be reported as a config error
     * exactly once.
     */
    @Test
    public void testAccessionDesktopNotInMashups(@Mocked CPLoginFailureCallback callback) throws Exception
    {
        setCoSDataFromFile("noAccessionDesktopCos");

        new Expectations()
        {
            {
                callback.handleCosConfigError();
                times = 1;
            }
        };

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);
    }

    @Test
    public void testServiceUnavailableOnCoSRetrieval(@Mocked CPLoginFailureCallback callback) throws Exception
    {
        // Installed one-shot: the first request fails, the expected retry hits the do-nothing
        // entry, so the count ends at 2 and handleCosServiceError fires once.
        mCPSI.putOnetimeCallback(COS_SI, MockCommPortalServiceCallbackHandler.withDataError(CPDataError.serviceUnavailable));

        new Expectations()
        {
            {
                callback.handleCosServiceError();
                times = 1;
            }
        };

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);
        assertCoSRequestedXTimes(2);
    }

    @Test
    public void testDataErrorOnCoSRetrieval(@Mocked CPLoginFailureCallback callback) throws Exception
    {
        // Unlike serviceUnavailable, noSuchObject is installed permanently, yet only one request
        // is expected, so the test requires that this data error is not retried and is reported as
        // a config error.
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.withDataError(CPDataError.noSuchObject));

        new Expectations()
        {
            {
                callback.handleCosConfigError();
                times = 1;
            }
        };

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);
        assertCoSRequestedOnce();
    }

    @Test
    public void testNetworkErrorOnCoSRetrieval(@Mocked CPLoginFailureCallback callback) throws Exception
    {
        // A network error is expected to be treated like serviceUnavailable: one retry, then a
        // single service-error callback.
        mCPSI.putOnetimeCallback(COS_SI, MockCommPortalServiceCallbackHandler.withNetworkError(CPNetworkError.NETWORK_UNAVAILABLE));

        new Expectations()
        {
            {
                callback.handleCosServiceError();
                times = 1;
            }
        };

        mCoSService = new ClassOfServiceImpl(mCPSI, callback, mConfig, mAnalytics);
        assertCoSRequestedXTimes(2);
    }

    /**
     * Traces registration: getClassOfService answers cb1 and keeps it registered, so the refresh
     * reaches cb1 again; cb2 is answered once when it registers; after cb1 is unregistered only
     * cb2 hears the next refresh.
     */
    @Test
    public void testCallbackRegistration(@Mocked CPCosGetterCallback cb1, @Mocked CPCosGetterCallback cb2)
        throws Exception
    {
        instantiateCoSImplWithStandardParams();

        new Expectations()
        {
            {
                cb1.onCosReceived((CPCos) any);
                times = 1;
            }
        };

        mCoSService.getClassOfService(cb1);

        new Expectations()
        {
            {
                cb1.onCosReceived((CPCos) any );
                times = 1;
            }
        };

        mCoSService.refreshStoredCos();

        new Expectations()
        {
            {
                cb1.onCosReceived((CPCos) any);
                times = 0;
                cb2.onCosReceived((CPCos) any);
                times = 1;
            }
        };

        mCoSService.getClassOfService(cb2);

        new Expectations()
        {
            {
                cb1.onCosReceived((CPCos) any);
                times = 0;
                cb2.onCosReceived((CPCos) any);
                times = 1;
            }
        };

        mCoSService.unregisterCallback(cb1);
        mCoSService.refreshStoredCos();
    }

    @Test
    public void testCoSRetrievalFromConfig(@Mocked CPCosGetterCallback cp1, @Mocked CPCosGetterCallback cp2) throws Exception
    {
        instantiateCoSImplWithStandardParams();

        // Both expectation blocks capture into this one list, so index 0 holds the CoS fetched
        // from the SI and index 1 the one rebuilt from config.
        final List<CPCos> collectedCoses = new ArrayList<>();
        new Expectations()
        {
            {
                cp1.onCosReceived((CPCos) withCapture(collectedCoses));
                times = 1;
            }
        };

        mCoSService.getClassOfService(cp1);
        assertEquals(1, collectedCoses.size());
        CPCos firstCos = collectedCoses.get(0);
        assertTrue(firstCos.isResolved());

        // Set empty callback for Cos retrieval, such that it never succeeds. This and the
        // collectedCoses check will prove that the CoS is being pulled from the stored config,
        // not from the SI.
        mCPSI.mSIMap.put(COS_SI, MockCommPortalServiceCallbackHandler.doNothing());

        // Create a new instance that uses the stored CoS value
        ClassOfServiceService secondCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics);
        new Expectations()
        {
            {
                cp2.onCosReceived((CPCos) withCapture(collectedCoses));
                times = 1;
            }
        };

        secondCoSService.getClassOfService(cp2);

        assertEquals(2, collectedCoses.size());
        // Compare that the firstCos and secondCos are the same.
        CPCos secondCos = collectedCoses.get(1);
        assertCoSEquals(firstCos, secondCos);
        // Since we're retrieving unresolved data from the config, it will not be resolved.
        assertFalse(secondCos.isResolved());
    }

    /**
     * After a successful fetch the implementation is expected to save the flag plus seven data
     * properties, one per kind of SI result.
     */
    @Test
    public void testThatRetrievedCoSIsStoredInConfig() throws Exception
    {
        instantiateCoSImplWithStandardParams();

        assertTrue(mConfig.user().getBoolean(CONFIG_HAVE_STORED_COS, false));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.COS_DATA"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.BASE_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.BCM_DATA"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.EAS_BG_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.GROUP_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.WEBINAR_INFO"));
        assertNotNull(mConfig.user().getProperty("provisioning.cos.CTD_INFO"));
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
     * Compares only the BCM subscription and the group IM mashup flag, not the whole CoS.
     */
    private static void assertCoSEquals(CPCos firstCos, CPCos secondCos)
    {
        assertEquals(firstCos.getBCMSubscribed(), secondCos.getBCMSubscribed());
        assertEquals(firstCos.getSubscribedMashups().isGroupImAllowed(), secondCos.getSubscribedMashups().isGroupImAllowed());
    }

    /**
     * Passes no login failure callback; tests that check failure paths construct the
     * implementation themselves with a mocked one.
     */
    private void instantiateCoSImplWithStandardParams() throws Exception
    {
        mCoSService = new ClassOfServiceImpl(mCPSI, null, mConfig, mAnalytics);
    }

    private void assertCoSRequestedXTimes(int numTimes)
    {
        // mCoSRequests counts every request whose SI name contains "ClassOfService", retries
        // included.
        assertEquals(numTimes, mCPSI.mCoSRequests);
    }

    private void assertWebinarInfoRequested()
    {
        assertTrue((mCPSI.mWebinarRequests > 0));
    }

    private void assertWebinarInfoNotRequested()
    {
        assertTrue((mCPSI.mWebinarRequests == 0));
    }

    private void assertCoSRequestedOnce()
    {
        assertCoSRequestedXTimes(1);
    }

    private String getJsonDataFromFile(String filename) throws Exception
    {
        return IOUtils.readAllToString(new FileInputStream(
                RESOURCE_DIRECTORY + filename + ".json"));
    }

    private void setCoSDataFromFile(String filename) throws Exception
    {
        setSIDataFromFile(COS_SI, filename);
    }

    /**
     * Installs a permanent handler that answers every request for siName with the file's contents.
     */
    private void setSIDataFromFile(String siName, String filename) throws Exception
    {
        String data = getJsonDataFromFile(filename);
        mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.withData(data));
    }

    /**
     * These must be the exact SI names the implementation passes, since the mock looks handlers up
     * by full name and fails the test on any name it lacks.
     */
    private void prepareSuccessfulSIs() throws Exception
    {
        setCoSDataFromFile("validCoS");
        setSIDataFromFile("Meta_Subscriber_BaseInformation,Meta_Subscriber_GroupMembershipsList", "validMetaSub");
        setSIDataFromFile("SubscriberBCM", "validBCM");
        setSIDataFromFile("Msph_Subscriber_CollaborationWebinars", "validWebinar");
        setSIDataFromFile("Msph_Subscriber_BusinessGroup", "validEasBusinessGroup");
        setSIDataFromFile("CTDDeviceConfig", "validCTDDeviceConfig");
    }

    /**
     * Canned reply to one SI request; each factory returns a lambda that calls the data callback,
     * the network-error callback or neither, so tests can simulate data, a data error, a network
     * error or silence.
     */
    private interface MockCommPortalServiceCallbackHandler
    {
        public void execute(CPDataGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback);

        static MockCommPortalServiceCallbackHandler withNetworkError(final CPNetworkError error)
        {
            return (callback, networkErrorCallback) -> { networkErrorCallback.onNetworkError(error); };
        }

        static MockCommPortalServiceCallbackHandler doNothing()
        {
            return (callback, networkErrorCallback) -> {};
        }

        static MockCommPortalServiceCallbackHandler withDataError(final CPDataError dataError)
        {
            return (callback, networkErrorCallback) -> { callback.onDataError(dataError); };
        }

        static MockCommPortalServiceCallbackHandler withData(final String string)
        {
            return (callback, networkErrorCallback) -> { callback.onDataReceived(string); };
        }
    }

    /**
     * Fake CommPortal that counts CoS and webinar requests and replies synchronously through the
     * handler mapped to the SI name.
     */
    private class MockCommPortalService extends CommPortalSkeleton
    {
        private int mCoSRequests;
        private int mWebinarRequests;
        private CommPortalVersion mCommPortalVersion = new CommPortalVersion("9.3.20.0");
        private Map<String, MockCommPortalServiceCallbackHandler> mSIMap =
            new HashMap<>();

        @Override
        public void getServiceIndication(CPDataGetterCallback mDataManager, CPOnNetworkErrorCallback callback, boolean foreground)
        {
            // Counting happens before the lookup, so a request counts even when its handler does
            // nothing; a name containing both words counts only as CoS.
            String siName = mDataManager.getSIName();
            if (siName.contains("ClassOfService"))
            {
                mCoSRequests++;
            }
            else if (siName.contains("Webinar"))
            {
                mWebinarRequests++;
            }

            MockCommPortalServiceCallbackHandler callbackHandler = mSIMap.get(siName);
            if (callbackHandler != null)
            {
                callbackHandler.execute(mDataManager, callback);
            }
            else
            {
                // fail throws AssertionError, so an SI request the test did not prepare stops it
                // at once.
                fail("Unexpected SI call: " + siName);
            }
        }

        @Override
        public CommPortalVersion getLatestVersion()
        {
            return mCommPortalVersion;
        }

        private void setCommPortalVersion(String versionNum)
        {
            mCommPortalVersion = new CommPortalVersion(versionNum);
        }

        public void putOnetimeCallback(String siName, final MockCommPortalServiceCallbackHandler callbackHandler)
        {
            // Wraps the handler so its reply is given on the first request only.
            mSIMap.put(siName, new MockCommPortalServiceCallbackHandler()
            {
                @Override
                public void execute(CPDataGetterCallback callback, CPOnNetworkErrorCallback networkErrorCallback)
                {
                    // Return the special callback once, then the empty callback.
                    mCPSI.mSIMap.put(siName, MockCommPortalServiceCallbackHandler.doNothing());
                    // The map entry is replaced before the wrapped handler runs, so any repeat
                    // request, even one made from inside that handler, finds the do-nothing entry
                    // instead of repeating the error; this is why the error tests see exactly two
                    // CoS requests.
                    callbackHandler.execute(callback, networkErrorCallback);
                }
            });
        }
    }
}
