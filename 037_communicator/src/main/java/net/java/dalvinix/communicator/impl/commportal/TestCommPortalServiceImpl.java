/*
 * Unit tests drive CommPortalServiceImpl through a subclass, MockCommPortalServiceImpl, whose
 * dependency provider hands back a shared DummyConfigurationService, a shared HttpClientSkeleton
 * and dummy credential, certificate and network services. The test class seeds the configuration
 * with a default CommPortal URL, and the subclass seeds a session ID and token. The tests then
 * check how setUrl, getValidSessionId and attemptGrWorkAround move those login details, the
 * backoffs and the override URL, and how get, post, upload and registration calls land on work
 * lists and comet threads. The subclass counts requestSessionId calls and holds the captive portal
 * flag and the last comet thread it created, so assertions read that shared state directly.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.certificate.DummyCertificateService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPFileUploadCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.commportal.DummyCPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.credentialsstorage.DummyCredentialsService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerServiceSkeleton;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;

/**
 * JUnit 3 makes a new instance of this class for each test method, so every test starts with fresh
 * field values and a fresh service.
 */
public class TestCommPortalServiceImpl extends TestCase
{
    /**
     * Configuration key for the usual CommPortal URL; the mock constructor sets it to
     * DEFAULT_TEST_CP_URL, and the setUrl tests expect it to stay unchanged.
     */
    private static final String CONFIG_CP_URL =
                      "net.java.dalvinix.communicator.impl.commportal.URL";
    /**
     * Configuration key for the override URL; setUrl writes here, and the GR tests expect a
     * workaround only when this holds a non-null value that differs from the usual URL.
     */
    private static final String CONFIG_CP_URL_OVERRIDE =
                      "net.java.dalvinix.communicator.impl.commportal.URL.override";
    /**
     * The session ID and token the mock seeds into mSessionId and mToken; assertions use them to
     * tell whether details sit in the original or the override fields.
     */
    private static final String DUMMY_SESSION_ID = "deadbeef_session_id";
    private static final String DUMMY_TOKEN = "deadbeef_token";
    /**
     * Stored under CONFIG_CP_URL; emulateFederatedOrGrSystem appends a suffix to it to build an
     * override URL that differs.
     */
    private static final String DEFAULT_TEST_CP_URL = "DEFAULT_TEST_CP_URL";

    /**
     * Shared by the tests and the service: the dependency provider returns this same object, so
     * properties set here are the ones the service reads and writes. It must be declared before
     * mCPSI, because field initializers run in order and the mock constructor uses it.
     */
    private ConfigurationService
                          mConfigService = new DummyConfigurationService();
    private HttpClient
                          mHttpClient = new HttpClientSkeleton();
    /**
     * Not final, because testThatConsecutiveGrWorkaroundsAreNotAttempted swaps in a new one so
     * that the helper assertions check only the second call.
     */
    private DummyCPOnNetworkErrorCallback
                          mNetworkErrorCallback = new DummyCPOnNetworkErrorCallback();

    /**
     * Built after the fields above, since its constructor and provider read mConfigService and
     * mHttpClient through the outer instance.
     */
    private final MockCommPortalServiceImpl mCPSI = new MockCommPortalServiceImpl();

    /**
     * Two onError calls put each backoff into a waiting state. With no override URL stored, setUrl
     * should save the new URL as the override, leave the usual URL and the login details alone,
     * and clear every backoff.
     */
    public void testSetUrlThatWhenNoOverrideUrl()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            backoff.onError();
            backoff.onError();
            assertTrue(backoff.shouldWait());
        }
        String newUrl = "NEW_OVERRIDE_URL";
        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertEquals(DEFAULT_TEST_CP_URL, mConfigService.user().getString(CONFIG_CP_URL));
        assertEquals(newUrl, mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            assertFalse(backoff.shouldWait());
        }
    }

    /**
     * Same as the previous test, but a different override URL is already stored; changing it must
     * still reset all backoffs.
     */
    public void testSetUrlThatWhenHaveDifferentOverrideUrl()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            backoff.onError();
            backoff.onError();
            assertTrue(backoff.shouldWait());
        }
        emulateFederatedOrGrSystem();
        String newUrl = "NEW_OVERRIDE_URL";
        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertEquals(DEFAULT_TEST_CP_URL, mConfigService.user().getString(CONFIG_CP_URL));
        assertEquals(newUrl, mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            assertFalse(backoff.shouldWait());
        }
    }

    /**
     * When the new URL equals the stored override and no workaround has marked it unreliable,
     * setUrl leaves the backoffs waiting, so setting an unchanged URL does not clear errors.
     */
    public void testSetUrlThatWhenHaveSameReliableOverrideUrl()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            backoff.onError();
            backoff.onError();
            assertTrue(backoff.shouldWait());
        }
        String newUrl = "NEW_OVERRIDE_URL";
        configureOverrideUrl(newUrl);
        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertEquals(DEFAULT_TEST_CP_URL, mConfigService.user().getString(CONFIG_CP_URL));
        assertEquals(newUrl, mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            assertTrue(backoff.shouldWait());
        }
    }

    /**
     * After a successful workaround the override URL is flagged unreliable and the login details
     * sit in the override fields. Setting that same URL again should restore the original session
     * ID and token and clear the flag, yet keep the backoffs waiting.
     */
    public void testSetUrlThatWhenHaveSameOverrideUrlAndOverrideUrlIsUnreliable()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            backoff.onError();
            backoff.onError();
            assertTrue(backoff.shouldWait());
        }
        emulateFederatedOrGrSystem();
        mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);
        // Reads back the override written by emulateFederatedOrGrSystem, so setUrl receives
        // exactly the stored value.
        String newUrl = mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE);
        mCPSI.setUrl(newUrl);

        assertThatHaveOriginalLoginDetails();
        assertEquals(DEFAULT_TEST_CP_URL, mConfigService.user().getString(CONFIG_CP_URL));
        assertEquals(newUrl, mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            assertTrue(backoff.shouldWait());
        }
    }

    /**
     * With a version known and a session ID present, the stored ID comes back and no new request
     * is made, so the count stays at 0.
     */
    public void testGetValidSessionIdWhenSessionIsValid()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        String sessionId = mCPSI.getValidSessionId();
        assertEquals("Null session ID is not valid", DUMMY_SESSION_ID, sessionId);
        assertEquals(0, mCPSI.mSessionIdRequests);
    }

    /**
     * A missing session ID yields null and triggers exactly one requestSessionId call.
     */
    public void testGetValidSessionIdWhenNoSessionId()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        mCPSI.mSessionId = null;
        String sessionId = mCPSI.getValidSessionId();
        assertNull("Invalid session ID should be null", sessionId);
        assertEquals(1, mCPSI.mSessionIdRequests);
    }

    /**
     * On a captive portal the service returns null without requesting a session, even though
     * mSessionId is still set.
     */
    public void testGetValidSessionIdWhenCaptivePortal()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        mCPSI.mIsCaptivePortal = true;
        String sessionId = mCPSI.getValidSessionId();
        assertNull("Invalid session ID should be null", sessionId);
        assertEquals(0, mCPSI.mSessionIdRequests);
    }

    /**
     * Without a latest version the existing ID is not treated as valid: null is returned and one
     * request is made.
     */
    public void testGetValidSessionIdWhenNoLatestVersion()
    {
        mCPSI.mLatestVersion = null;
        String sessionId = mCPSI.getValidSessionId();
        assertNull("Invalid session ID should be null", sessionId);
        assertEquals(1, mCPSI.mSessionIdRequests);
    }

    /**
     * The override URL differs from DEFAULT_TEST_CP_URL, so the workaround is expected to run.
     */
    public void testThatGrWorkaroundsAreAttemptedIfTheOverrideUrlIsDifferent()
    {
        emulateFederatedOrGrSystem();
        boolean attempted =
            mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);

        assertThatGrWorkaroundWasAttempted(attempted);
    }

    /**
     * An override equal to the usual URL gives no alternative server, so the error should go
     * straight to the callback.
     */
    public void testThatGrWorkaroundsAreNotAttempedWhenTheOverridenUrlIsTheSameAsUsualUrl()
    {
        configureOverrideUrl(DEFAULT_TEST_CP_URL);
        boolean attempted =
             mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);

        assertThatGrWorkaroundWasNotAttempted(attempted);
    }

    public void testThatGrWorkaroundsAreNotAttemptedWithNoOverrideURL()
    {
        configureOverrideUrl(null);
        boolean attempted =
             mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);

        assertThatGrWorkaroundWasNotAttempted(attempted);
    }

    /**
     * The first call switches to the override and marks it unreliable. The second call, with a
     * fresh callback, must report the error instead of retrying, which leaves the request count at
     * one.
     */
    public void testThatConsecutiveGrWorkaroundsAreNotAttempted()
    {
        emulateFederatedOrGrSystem();
        boolean attempted =
            mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);
        assertThatGrWorkaroundWasAttempted(attempted);
        mNetworkErrorCallback = new DummyCPOnNetworkErrorCallback();
        boolean secondAttempted =
            mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);
        assertThatGrWorkaroundWasNotReattempted(secondAttempted);
    }

    /**
     * The captive portal flag blocks the workaround even though the override URL differs.
     */
    public void testThatGrWorkaroundsAreNotAttemptedAgainstACaptivePortal()
    {
        emulateFederatedOrGrSystem();
        mCPSI.mIsCaptivePortal = true;
        boolean attempted =
            mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);

        assertThatGrWorkaroundWasNotAttempted(attempted);
    }

    /**
     * Success path: true is returned, the error callback is not used, one session ID is requested,
     * and the details move to the override fields.
     */
    private void assertThatGrWorkaroundWasAttempted(boolean returnValue)
    {
        assertTrue(returnValue);
        assertFalse(mNetworkErrorCallback.wasCalled);
        assertEquals(1, mCPSI.mSessionIdRequests);
        assertThatLoginDetailsAreOverriden();
    }

    /**
     * Failure path: false is returned, the caller's callback receives the same NETWORK_UNAVAILABLE
     * error, no session is requested and the original details remain.
     */
    private void assertThatGrWorkaroundWasNotAttempted(boolean returnValue)
    {
        assertFalse(returnValue);
        assertTrue(mNetworkErrorCallback.wasCalled);
        assertEquals(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback.networkError);
        assertEquals(0, mCPSI.mSessionIdRequests);
        assertThatHaveOriginalLoginDetails();
    }

    /**
     * Like the failure path, but the request count of one and the overridden details left by the
     * first attempt are expected to persist.
     */
    private void assertThatGrWorkaroundWasNotReattempted(boolean returnValue)
    {
        assertFalse(returnValue);
        assertTrue(mNetworkErrorCallback.wasCalled);
        assertEquals(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback.networkError);
        assertEquals(1, mCPSI.mSessionIdRequests);
        assertThatLoginDetailsAreOverriden();
    }

    /**
     * After a workaround the seeded token and session ID live in the override fields, the usual
     * fields are null, and the override URL is marked unreliable.
     */
    private void assertThatLoginDetailsAreOverriden()
    {
        assertEquals(DUMMY_TOKEN, mCPSI.mOverrideToken);
        assertEquals(DUMMY_SESSION_ID, mCPSI.mOverrideSessionId);
        assertNull(mCPSI.mSessionId);
        assertNull(mCPSI.mToken);
        assertTrue(mCPSI.mOverrideUrlUnreliable);
    }

    /**
     * Matches the state set by the mock constructor: details in the usual fields, override fields
     * null, and the unreliable flag clear.
     */
    private void assertThatHaveOriginalLoginDetails()
    {
        assertEquals(DUMMY_TOKEN, mCPSI.mToken);
        assertEquals(DUMMY_SESSION_ID, mCPSI.mSessionId);
        assertNull(mCPSI.mOverrideSessionId);
        assertNull(mCPSI.mOverrideToken);
        assertFalse(mCPSI.mOverrideUrlUnreliable);
    }

    /**
     * Yields DEFAULT_TEST_CP_URL plus "_OVERRIDE", a value that differs from the usual URL.
     */
    private void emulateFederatedOrGrSystem()
    {
        String differentUrl = DEFAULT_TEST_CP_URL + "_OVERRIDE";
        configureOverrideUrl(differentUrl);
    }

    /**
     * Writes the override key directly into the shared configuration; the no-override test passes
     * null here.
     */
    private void configureOverrideUrl(String overrideUrl)
    {
        mConfigService.user().setProperty(CONFIG_CP_URL_OVERRIDE, overrideUrl);
    }

    /**
     * Runs once for foreground (true) and once for background (false); each pass expects three
     * gets appended, in call order, to the chosen work list only.
     */
    public void testGetServiceIndication()
    {
        // Test that the service indication are correctly placed on the work lists
        boolean[] workTypes = {true, false};

        for (boolean workType : workTypes)
        {
            // The boolean given to getServiceIndication picks the work type: true maps to
            // mForegroundWorkType and false to mBackgroundWorkType.
            WorkType workTypeUnderTest =
                workType ? mCPSI.mForegroundWorkType : mCPSI.mBackgroundWorkType;
            CopyOnWriteArrayList<WorkItem> workList = workTypeUnderTest.getWorkList();
            GetCallback callback1 = new GetCallback();
            mCPSI.getServiceIndication(callback1, null, workType);
            GetCallback callback2 = new GetCallback();
            mCPSI.getServiceIndication(callback2, null, workType);
            GetCallback callback3 = new GetCallback();
            mCPSI.getServiceIndication(callback3, null, workType);

            assertEquals("Wrong number of work items", 3, workList.size());
            assertEquals("work item 1 wrong", callback1, workList.get(0).mCallBack);
            assertEquals("work item 2 wrong", callback2, workList.get(1).mCallBack);
            assertEquals("work item 3 wrong", callback3, workList.get(2).mCallBack);
            // On the second pass this check needs the foreground list that the first pass cleared;
            // without that clear, the background pass would fail here.
            assertOtherWorkTypesHaveEmptyWorkLists(workTypeUnderTest);
            // And reset the work lists for subsequent tests
            workList.clear();
        }
    }

    /**
     * Same check for posts: three postServiceIndication calls must queue in order on the chosen
     * list and nowhere else.
     */
    public void testSendServiceIndication()
    {
        boolean[] workTypes = {true, false};

        for (boolean workType : workTypes)
        {
            WorkType workTypeUnderTest =
                workType ? mCPSI.mForegroundWorkType : mCPSI.mBackgroundWorkType;
            CopyOnWriteArrayList<WorkItem> workList = workTypeUnderTest.getWorkList();
            PostCallback callback1 = new PostCallback();
            mCPSI.postServiceIndication(callback1, null, workType);
            PostCallback callback2 = new PostCallback();
            mCPSI.postServiceIndication(callback2, null, workType);
            PostCallback callback3 = new PostCallback();
            mCPSI.postServiceIndication(callback3, null, workType);

            assertEquals("Wrong number of work items", 3, workList.size());
            assertEquals("work item 1 wrong", callback1, workList.get(0).mCallBack);
            assertEquals("work item 2 wrong", callback2, workList.get(1).mCallBack);
            assertEquals("work item 3 wrong", callback3, workList.get(2).mCallBack);
            assertOtherWorkTypesHaveEmptyWorkLists(workTypeUnderTest);
            // And reset the work lists for subsequent tests
            workList.clear();
        }
    }

    /**
     * Uploads go to mFileUploadWorkType and take no foreground flag; the three items must appear
     * in call order while all other lists stay empty.
     */
    public void testUploadFile()
    {
        CopyOnWriteArrayList<WorkItem> workList = mCPSI.mFileUploadWorkType.getWorkList();
        UploadCallback callback1 = new UploadCallback();
        mCPSI.uploadFile(callback1, null);
        UploadCallback callback2 = new UploadCallback();
        mCPSI.uploadFile(callback2, null);
        UploadCallback callback3 = new UploadCallback();
        mCPSI.uploadFile(callback3, null);

        assertEquals("Wrong number of work items", 3, workList.size());
        // The cast assumes every queued item is a WorkItemUploadFile; any other item type would
        // throw ClassCastException.
        List<CPFileUploadCallback> callbacks = workList.stream()
            .map(item -> (WorkItemUploadFile)item)
            .map(fileUploadWorkItem -> fileUploadWorkItem.mFileUploadCallback)
            .collect(Collectors.toList());
        assertEquals("work item 1 wrong", callback1, callbacks.get(0));
        assertEquals("work item 2 wrong", callback2, callbacks.get(1));
        assertEquals("work item 3 wrong", callback3, callbacks.get(2));
        assertOtherWorkTypesHaveEmptyWorkLists(mCPSI.mFileUploadWorkType);
        // And reset the work lists for subsequent tests
        workList.clear();
    }

    /**
     * Comet threads are keyed by the SI name from getSIName. Trace: registering "first" creates
     * one thread; a second "first" callback joins it at index 1; registering callback2 again adds
     * no thread; "second" makes two threads.
     */
    public void testRegistrationCometWithoutData()
    {
        assertThatNumberOfCometThreadsCreatedIs(0);
        RegistrationCallback callback1 = new RegistrationCallback("first");
        mCPSI.registerForNotifications(callback1, null);
        assertThatNumberOfCometThreadsCreatedIs(1);
        CommPortalCometThread firstThread = mCPSI.mCometMap.get("first");
        assertNotNull("First comet thread null", firstThread);
        assertEquals("Added callback not as expected", callback1, firstThread.getCallbacks().get(0));

        RegistrationCallback callback2 = new RegistrationCallback("first");
        mCPSI.registerForNotifications(callback2, null);
        assertThatNumberOfCometThreadsCreatedIs(1);
        assertEquals("Added callback not as expected", callback2, firstThread.getCallbacks().get(1));

        mCPSI.registerForNotifications(callback2, null);
        assertThatNumberOfCometThreadsCreatedIs(1);

        RegistrationCallback callback3 = new RegistrationCallback("second");
        mCPSI.registerForNotifications(callback3, null);
        assertThatNumberOfCometThreadsCreatedIs(2);

        // With both "first" callbacks unregistered, registering callback1 again keeps the map at
        // two entries. The latest created thread holds callback1 first, so a new thread was built
        // for it.
        mCPSI.unregisterForNotifications(callback1);
        mCPSI.unregisterForNotifications(callback2);
        mCPSI.registerForNotifications(callback1, null);
        assertThatNumberOfCometThreadsCreatedIs(2);
        assertEquals("Callback wrong", callback1, mCPSI.mLastCometThreadToBeCreated.getCallbacks().get(0));
    }

    /**
     * Both work types are paused first so that queued items stay on the lists for inspection.
     */
    public void testThatSessionIdRequestIsPlacedAtFrontOfForegroundWorkList()
    {
        mCPSI.mForegroundWorkType.pause();
        mCPSI.mBackgroundWorkType.pause();
        // Post work items to both work lists
        PostCallback callback1 = new PostCallback();
        mCPSI.postServiceIndication(callback1, null, true);
        mCPSI.postServiceIndication(callback1, null, false);
        PostCallback callback2 = new PostCallback();
        mCPSI.postServiceIndication(callback2, null, true);
        // Now fake up that we get a SESSION_EXPIRED error
        mCPSI.onSessionExpired();
        // Trace: the foreground list holds [callback1, callback2]; requestSessionId puts a
        // WorkItemGetSessionId at index 0, giving three items, and callback3 is appended after it,
        // giving four. The background list keeps only its one callback1 item.
        mCPSI.requestSessionId();
        // Ensure that the session id request was added at the front of the list
        PostCallback callback3 = new PostCallback();
        mCPSI.postServiceIndication(callback3, null, true);
        CopyOnWriteArrayList<WorkItem> foregroundWorkList = mCPSI.mForegroundWorkType.getWorkList();
        CopyOnWriteArrayList<WorkItem> backgroundWorkList = mCPSI.mBackgroundWorkType.getWorkList();

        assertEquals("Wrong number of work items", 4, foregroundWorkList.size());
        assertEquals("Wrong number of work items", 1, backgroundWorkList.size());
        assertEquals("work item 1 wrong", callback1, foregroundWorkList.get(1).mCallBack);
        assertEquals("work item 2 wrong", callback2, foregroundWorkList.get(2).mCallBack);
        assertEquals("work item 3 wrong", callback3, foregroundWorkList.get(3).mCallBack);
        assertTrue("Work item 0 not a get session id work item",
            foregroundWorkList.get(0) instanceof WorkItemGetSessionId);
        assertEquals("List has wrong number of items", 1, backgroundWorkList.size());
        // Only the foreground list is cleared; each test gets a fresh service in any case.
        foregroundWorkList.clear();
    }

    /**
     * Each mCometMap entry is one comet thread, so the map size is the thread count.
     */
    private void assertThatNumberOfCometThreadsCreatedIs(int expectedNumberOfThreads)
    {
        assertEquals("Incorrect number of COMET created", expectedNumberOfThreads, mCPSI.mCometMap.size());
    }

    /**
     * Compared by identity: every work type other than the given one must have an empty list.
     */
    private void assertOtherWorkTypesHaveEmptyWorkLists(WorkType referenceWorkType)
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            if (workType != referenceWorkType)
            {
                assertTrue("Other list not empty", workType.getWorkList().isEmpty());
            }
        }
    }

    /**
     * Subclass hooks let the tests control captive portal detection, count session requests and
     * see the last comet thread created, while the logic under test stays in the parent.
     */
    private class MockCommPortalServiceImpl extends CommPortalServiceImpl
    {
        private boolean mIsCaptivePortal = false;
        private int mSessionIdRequests = 0;
        private CommPortalCometWithoutDataThread mLastCometThreadToBeCreated = null;

        /**
         * super runs first with the mock provider. The URL and the seeded credentials are set
         * afterwards, so they form the starting state that assertThatHaveOriginalLoginDetails
         * checks.
         */
        public MockCommPortalServiceImpl()
        {
            super(new MockCommPortalDependencyProvider());
            TestCommPortalServiceImpl.this.mConfigService.user()
                .setProperty(CONFIG_CP_URL, DEFAULT_TEST_CP_URL);
            mSessionId = DUMMY_SESSION_ID;
            mToken = DUMMY_TOKEN;
        }

        /**
         * Returns the flag that tests set directly, in place of real detection.
         */
        @Override
        public boolean isCaptivePortal()
        {
            return mIsCaptivePortal;
        }

        /**
         * Counts every call, including calls made inside the parent from getValidSessionId or
         * attemptGrWorkAround. It then delegates, so the parent still queues its session ID work
         * item.
         */
        @Override
        public synchronized void requestSessionId()
        {
            ++mSessionIdRequests;
            super.requestSessionId();
        }

        /**
         * Delegates creation and keeps the result for testRegistrationCometWithoutData to inspect.
         */
        @Override
        CommPortalCometWithoutDataThread createNewCometWithoutDataThread(
            CPDataRegistrationWithoutDataCallback callback,
            CPOnNetworkErrorCallback networkErrorCallback
        )
        {
            CommPortalCometWithoutDataThread thread =
                super.createNewCometWithoutDataThread(callback, networkErrorCallback);
            mLastCometThreadToBeCreated = thread;
            return thread;
        }
    }

    /**
     * Both HTTP getters ignore the connection manager and timeout and return the shared skeleton
     * client. The credential, certificate and network services are new dummy instances on each
     * call, while the configuration service is the shared test field.
     */
    private final class MockCommPortalDependencyProvider implements CommPortalServiceDependencyProvider
    {
        @Override
        public HttpClient getHttpClientWithTimeout(final ClientConnectionManager connectionManager, final int timeout)
        {
            return mHttpClient;
        }

        @Override
        public HttpClient getHttpClient(final ClientConnectionManager connectionManager)
        {
            return mHttpClient;
        }

        @Override
        public CredentialsStorageService getCredentialStorageService()
        {
            return new DummyCredentialsService();
        }

        @Override
        public ConfigurationService getConfigService()
        {
            return mConfigService;
        }

        @Override
        public CertificateService getCertificateService()
        {
            return new DummyCertificateService();
        }

        @Override
        public NetworkAddressManagerService getNetworkService()
        {
            return new NetworkAddressManagerServiceSkeleton();
        }
    }

    /**
     * The name given here is returned by getSIName and becomes the comet map key; the other
     * methods do nothing or return null.
     */
    private class RegistrationCallback implements CPDataRegistrationWithoutDataCallback
    {
        private final String mName;

        private RegistrationCallback(String name)
        {
            mName = name;
        }

        @Override
        public String getSIName()
        {
            return mName;
        }

        @Override
        public void onDataError(final CPDataError error)
        {
        }

        @Override
        public void onDataChanged()
        {
        }

        @Override
        public String getCommPortalVersion()
        {
            return null;
        }

        @Override
        public String getUrlSpecifier()
        {
            return null;
        }
    }

    /**
     * A stub whose methods do nothing; tests only compare it by identity against queued items.
     */
    private class UploadCallback implements CPFileUploadCallback
    {

        @Override
        public File getFile()
        {
            return null;
        }

        @Override
        public String getUploadLocation()
        {
            return null;
        }

        @Override
        public void onUploadSuccess()
        {
        }

        @Override
        public void onDataFailure(final CPDataError error)
        {
        }
    }

    /**
     * A stub sender whose methods return null or false; only its identity in the work lists is
     * checked.
     */
    private class PostCallback implements CPDataSenderCallback
    {
        @Override
        public void onDataError(final CPDataError error)
        {
        }

        @Override
        public String getData(final String siName)
        {
            return null;
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return null;
        }

        @Override
        public String getSIName()
        {
            return null;
        }

        @Override
        public String getCommPortalVersion()
        {
            return null;
        }

        @Override
        public boolean onDataSent(final String result)
        {
            return false;
        }
    }

    /**
     * Returns a fixed SI name and reports data as handled; only identity matters to the tests.
     */
    private class GetCallback implements CPDataGetterCallback
    {
        @Override
        public String getSIName()
        {
            return "SIName";
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return null;
        }

        @Override
        public void onDataError(final CPDataError error)
        {
        }

        @Override
        public boolean onDataReceived(final String data)
        {
            return true;
        }

        @Override
        public String getCommPortalVersion()
        {
            return null;
        }
    }
}
