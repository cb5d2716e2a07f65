/*
 * Unit tests for CommPortalServiceImpl covering URL overrides, session ID checks, GR workaround
 * attempts, how work items are queued per work type, comet thread registration and backoff after
 * network errors. Each test drives a MockCommPortalServiceImpl through its public and
 * package-level methods, then inspects its fields directly. The mock's dependency provider returns
 * this test's own configuration service and HTTP client skeleton. That lets a test write override
 * URLs into configuration and read back what the service stored. The mock also seeds a session ID
 * and token, so assertions can tell original login details from override ones.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import mockit.Mock;
import mockit.MockUp;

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
import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit 4 builds a new instance of this class for each test method, so every field below,
 * including the service under test, starts fresh per test.
 */
public class TestCommPortalServiceImpl
{
    /**
     * Configuration key for the normal CommPortal URL; the URL tests check that setUrl leaves it
     * at DEFAULT_TEST_CP_URL.
     */
    private static final String CONFIG_CP_URL = "net.java.dalvinix.communicator.impl.commportal.URL";
    /**
     * Configuration key for the override URL; setUrl writes here, and configureOverrideUrl sets it
     * directly to emulate a GR or federated system.
     */
    private static final String CONFIG_CP_URL_OVERRIDE = "net.java.dalvinix.communicator.impl.commportal.URL.override";
    /**
     * Seeded into mSessionId by the mock constructor; after a GR workaround the assertions expect
     * this same value in mOverrideSessionId, with mSessionId cleared.
     */
    private static final String DUMMY_SESSION_ID = "deadbeef_session_id";
    /**
     * Seeded into mToken by the mock constructor; after a GR workaround the assertions expect it
     * in mOverrideToken, with mToken cleared.
     */
    private static final String DUMMY_TOKEN = "deadbeef_token";
    /**
     * Written to CONFIG_CP_URL by the mock constructor; emulateFederatedOrGrSystem appends
     * "_OVERRIDE" to it to get a different override URL.
     */
    private static final String DEFAULT_TEST_CP_URL = "DEFAULT_TEST_CP_URL";

    /**
     * The same instance is returned by the dependency provider, so the service and the tests read
     * and write one shared configuration.
     */
    private ConfigurationService mConfigService = new DummyConfigurationService();
    /**
     * Returned by both HTTP client getters of the dependency provider.
     */
    private HttpClient mHttpClient = new HttpClientSkeleton();
    /**
     * Records whether onNetworkError was called and with which error; the consecutive-workaround
     * test replaces it so the second check sees only the second attempt.
     */
    private DummyCPOnNetworkErrorCallback mNetworkErrorCallback = new DummyCPOnNetworkErrorCallback();
    /**
     * Must stay below mConfigService and mHttpClient: field initializers run in textual order, and
     * the mock's constructor uses both through the provider and directly.
     */
    private MockCommPortalServiceImpl mCPSI = new MockCommPortalServiceImpl();

    @Test
    public void testSetUrlThatWhenNoOverrideUrl()
    {
        // Arms the backoff of every work type so the test can see whether setUrl clears it.
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();

            //First emulate two consecutive errors - one across the internals of the backoff
            //and one to exceed them.
            backoff.onError();
            backoff.onError();

            //Check that the backoff is active
            Assert.assertTrue(backoff.shouldWait());
        }

        String newUrl = "NEW_OVERRIDE_URL";
        // No override URL is configured here, so the new URL differs from any stored override.
        mCPSI.setUrl(newUrl);

        //For a usual system with no GR overrides, the original login details are valid for
        //the new url (the login details are per Adapter, and the new url
        //is on the same machine
        assertThatHaveOriginalLoginDetails();

        // setUrl stores the new URL under the override key and leaves the normal URL untouched.
        Assert.assertEquals(DEFAULT_TEST_CP_URL,
                            mConfigService.user().getString(CONFIG_CP_URL));
        Assert.assertEquals(newUrl,
                            mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));

        //No backoffs applied
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertFalse(backoff.shouldWait());
        }
    }

    @Test
    public void testSetUrlThatWhenHaveDifferentOverrideUrl()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();

            //First emulate two consecutive errors - one across the internals of the backoff
            //and one to exceed them.
            backoff.onError();
            backoff.onError();

            //Check that the backoff is active
            Assert.assertTrue(backoff.shouldWait());
        }

        // Configures an override that differs from the URL passed to setUrl below.
        emulateFederatedOrGrSystem();

        String newUrl = "NEW_OVERRIDE_URL";
        mCPSI.setUrl(newUrl);

        //Different URL - the original login details are kept
        assertThatHaveOriginalLoginDetails();
        Assert.assertEquals(DEFAULT_TEST_CP_URL,
                            mConfigService.user().getString(CONFIG_CP_URL));
        Assert.assertEquals(newUrl,
                            mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));

        //No backoffs applied
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertFalse(backoff.shouldWait());
        }
    }

    @Test
    public void testSetUrlThatWhenHaveSameReliableOverrideUrl()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();

            //First emulate two consecutive errors - one across the internals of the backoff
            //and one to exceed them.
            backoff.onError();
            backoff.onError();

            //Check that the backoff is active
            Assert.assertTrue(backoff.shouldWait());
        }

        String newUrl = "NEW_OVERRIDE_URL";
        // The configured override already equals the URL passed to setUrl, so setUrl sees no
        // change.
        configureOverrideUrl(newUrl);

        mCPSI.setUrl(newUrl);

        //For a usual system with no GR overrides, the original login details are valid for
        //the new url (the login details are per Adapter, and the new url
        //is on the same machine
        assertThatHaveOriginalLoginDetails();

        Assert.assertEquals(DEFAULT_TEST_CP_URL,
                            mConfigService.user().getString(CONFIG_CP_URL));
        Assert.assertEquals(newUrl,
                            mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));

        //Backoffs active since override URL is the reliable one
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertTrue(backoff.shouldWait());
        }
    }

    @Test
    public void testSetUrlThatWhenHaveSameOverrideUrlAndOverrideUrlIsUnreliable()
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();

            //First emulate two consecutive errors - one across the internals of the backoff
            //and one to exceed them.
            backoff.onError();
            backoff.onError();

            //Check that the backoff is active
            Assert.assertTrue(backoff.shouldWait());
        }

        //Emulate the conditions to have an unreliable override address
        emulateFederatedOrGrSystem();
        // Marks the override URL unreliable and moves the login details into the override fields;
        // setUrl is then called with the override URL that is already stored.
        mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback);
        String newUrl = mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE);

        mCPSI.setUrl(newUrl);

        //Same URL as before, and the current URL is the reliable version, so login details
        //are retained
        assertThatHaveOriginalLoginDetails();

        Assert.assertEquals(DEFAULT_TEST_CP_URL,
                            mConfigService.user().getString(CONFIG_CP_URL));
        Assert.assertEquals(newUrl,
                            mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE));

        //Backoffs active since URL is the reliable version
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertTrue(backoff.shouldWait());
        }
    }

    @Test
    public void testGetValidSessionIdWhenSessionIsValid()
    {
        // A known version together with the seeded session ID is the case in which
        // getValidSessionId returns the ID without asking for a new one.
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        String sessionId = mCPSI.getValidSessionId();

        Assert.assertEquals("Null session ID is not valid",
                            DUMMY_SESSION_ID,
                            sessionId);
        // Zero requests: a valid session ID never triggers requestSessionId.
        Assert.assertEquals(0, mCPSI.mSessionIdRequests);
    }

    @Test
    public void testGetValidSessionIdWhenNoSessionId()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        // With no session ID, getValidSessionId returns null and makes one request.
        mCPSI.mSessionId = null;

        String sessionId = mCPSI.getValidSessionId();

        Assert.assertNull("Invalid session ID should be null",
                          sessionId);

        // One session ID request, triggered in getValidSessionId.
        Assert.assertEquals(1, mCPSI.mSessionIdRequests);
    }

    @Test
    public void testGetValidSessionIdWhenCaptivePortal()
    {
        mCPSI.mLatestVersion = new CommPortalVersion("9.3.20");
        // Behind a captive portal, getValidSessionId returns null and makes no request, although a
        // session ID is present.
        mCPSI.mIsCaptivePortal = true;

        String sessionId = mCPSI.getValidSessionId();

        Assert.assertNull("Invalid session ID should be null",
                          sessionId);
        Assert.assertEquals(0, mCPSI.mSessionIdRequests);
    }

    @Test
    public void testGetValidSessionIdWhenNoLatestVersion()
    {
        // With a null version, getValidSessionId returns null and requests a session ID even
        // though mSessionId still holds the seeded value.
        mCPSI.mLatestVersion = null;

        String sessionId = mCPSI.getValidSessionId();

        Assert.assertNull("Invalid session ID should be null",
                          sessionId);
        // One session ID request, triggered in getValidSessionId.
        Assert.assertEquals(1, mCPSI.mSessionIdRequests);
    }

    @Test
    public void testThatGrWorkaroundsAreAttemptedIfTheOverrideUrlIsDifferent()
    {
        // The override URL now differs from the normal URL, which is the condition under which a
        // workaround is attempted.
        emulateFederatedOrGrSystem();

        boolean attempted = mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE,
                                                      mNetworkErrorCallback);

        assertThatGrWorkaroundWasAttempted(attempted);
    }

    @Test
    public void testThatGrWorkaroundsAreNotAttempedWhenTheOverridenUrlIsTheSameAsUsualUrl()
    {
        // An override equal to the normal URL gives nothing to fall back to, so no workaround.
        configureOverrideUrl(DEFAULT_TEST_CP_URL);

        boolean attempted = mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE,
                                                      mNetworkErrorCallback);

        assertThatGrWorkaroundWasNotAttempted(attempted);
    }

    @Test
    public void testThatGrWorkaroundsAreNotAttemptedWithNoOverrideURL()
    {
        // A null override is the no-override case; the error must go straight to the callback.
        configureOverrideUrl(null);

        boolean attempted = mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE,
                                                      mNetworkErrorCallback);

        assertThatGrWorkaroundWasNotAttempted(attempted);
    }

    @Test
    public void testThatConsecutiveGrWorkaroundsAreNotAttempted()
    {
        emulateFederatedOrGrSystem();
        boolean attempted = mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE,
                                                      mNetworkErrorCallback);
        assertThatGrWorkaroundWasAttempted(attempted);

        //Reset the network callback for the second attempt
        mNetworkErrorCallback = new DummyCPOnNetworkErrorCallback();
        boolean secondAttempted = mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE,
                                                            mNetworkErrorCallback);
        // The second attempt returns false and reports the error, but the login details stay
        // overridden and the request count stays at 1 from the first attempt.
        assertThatGrWorkaroundWasNotReattempted(secondAttempted);
    }

    @Test
    public void testThatGrWorkaroundsAreNotAttemptedAgainstACaptivePortal()
    {
        emulateFederatedOrGrSystem();
        // Captive portal state blocks the workaround even though the override URL differs.
        mCPSI.mIsCaptivePortal = true;
        boolean attempted = mCPSI.attemptGrWorkAround(CPNetworkError.NETWORK_UNAVAILABLE,
                                                      mNetworkErrorCallback);
        assertThatGrWorkaroundWasNotAttempted(attempted);
    }

    /**
     * A successful attempt consumes the error: it is not passed to the callback, and exactly one
     * session ID request is made against the override URL.
     */
    private void assertThatGrWorkaroundWasAttempted(boolean returnValue)
    {
        Assert.assertTrue(returnValue);
        Assert.assertFalse(mNetworkErrorCallback.wasCalled);
        // One session ID request, triggered in attemptGrWorkAround.
        Assert.assertEquals(1, mCPSI.mSessionIdRequests);
        assertThatLoginDetailsAreOverridden();
    }

    /**
     * An attempt that is refused forwards the original error unchanged to the callback, makes no
     * session ID request and keeps the original login details.
     */
    private void assertThatGrWorkaroundWasNotAttempted(boolean returnValue)
    {
        Assert.assertFalse(returnValue);
        Assert.assertTrue(mNetworkErrorCallback.wasCalled);
        Assert.assertEquals(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback.networkError);
        Assert.assertEquals(0, mCPSI.mSessionIdRequests);
        assertThatHaveOriginalLoginDetails();
    }

    /**
     * Like the not-attempted case, but state from the earlier successful attempt remains: one
     * request and overridden details.
     */
    private void assertThatGrWorkaroundWasNotReattempted(boolean returnValue)
    {
        Assert.assertFalse(returnValue);
        Assert.assertTrue(mNetworkErrorCallback.wasCalled);
        Assert.assertEquals(CPNetworkError.NETWORK_UNAVAILABLE, mNetworkErrorCallback.networkError);
        Assert.assertEquals(1, mCPSI.mSessionIdRequests);
        assertThatLoginDetailsAreOverridden();
    }

    /**
     * The override fields hold the seeded dummy values, the original fields are null, and the
     * override URL is flagged unreliable.
     */
    private void assertThatLoginDetailsAreOverridden()
    {
        Assert.assertEquals(DUMMY_TOKEN, mCPSI.mOverrideToken);
        Assert.assertEquals(DUMMY_SESSION_ID, mCPSI.mOverrideSessionId);

        Assert.assertNull(mCPSI.mSessionId);
        Assert.assertNull(mCPSI.mToken);

        Assert.assertTrue(mCPSI.mOverrideUrlUnreliable);
    }

    /**
     * The exact opposite of assertThatLoginDetailsAreOverridden: originals populated, override
     * fields null, flag false.
     */
    private void assertThatHaveOriginalLoginDetails()
    {
        Assert.assertEquals(DUMMY_TOKEN, mCPSI.mToken);
        Assert.assertEquals(DUMMY_SESSION_ID, mCPSI.mSessionId);

        Assert.assertNull(mCPSI.mOverrideSessionId);
        Assert.assertNull(mCPSI.mOverrideToken);

        Assert.assertFalse(mCPSI.mOverrideUrlUnreliable);
    }

    /**
     * Gives "DEFAULT_TEST_CP_URL_OVERRIDE", which differs from DEFAULT_TEST_CP_URL and so counts
     * as a real override.
     */
    private void emulateFederatedOrGrSystem()
    {
        configureOverrideUrl(DEFAULT_TEST_CP_URL + "_OVERRIDE");
    }

    /**
     * Writes straight to user configuration under the override key; tests also pass null or the
     * default URL to emulate the other cases.
     */
    private void configureOverrideUrl(String overrideUrl)
    {
        mConfigService.user().setProperty(CONFIG_CP_URL_OVERRIDE,
                                          /* url= */overrideUrl);
    }

    @Test
    public void testGetServiceIndication()
    {

        // true selects the foreground work type and false the background one, matching
        // getServiceIndication's last argument.
        for (boolean workType : new boolean[]{ true, false })
        {

            WorkType workTypeUnderTest = workType ? mCPSI.mForegroundWorkType : mCPSI.mBackgroundWorkType;
            CopyOnWriteArrayList<WorkItem> workList = workTypeUnderTest.getWorkList();
            GetCallback callback1 = new GetCallback();
            mCPSI.getServiceIndication(callback1, null, workType);
            GetCallback callback2 = new GetCallback();
            mCPSI.getServiceIndication(callback2, null, workType);
            GetCallback callback3 = new GetCallback();
            mCPSI.getServiceIndication(callback3, null, workType);

            // Three calls give three items, queued in call order, as the index checks below
            // confirm.
            Assert.assertEquals("Wrong number of work items", 3, workList.size());

            Assert.assertEquals("work item 1 wrong", callback1, workList.get(0).mCallBack);
            Assert.assertEquals("work item 2 wrong", callback2, workList.get(1).mCallBack);
            Assert.assertEquals("work item 3 wrong", callback3, workList.get(2).mCallBack);

            // Confirms the flag routes work to one work type only.
            assertOtherWorkTypesHaveEmptyWorkLists(workTypeUnderTest);

            // Resets work list to state prior to test.
            workList.clear();

        }

    }

    @Test
    public void testSendServiceIndication()
    {

        // Same routing check as testGetServiceIndication, for posts.
        for (boolean workType : new boolean[]{ true, false })
        {

            WorkType workTypeUnderTest = workType ? mCPSI.mForegroundWorkType : mCPSI.mBackgroundWorkType;
            CopyOnWriteArrayList<WorkItem> workList = workTypeUnderTest.getWorkList();
            PostCallback callback1 = new PostCallback();
            mCPSI.postServiceIndication(callback1, null, workType);
            PostCallback callback2 = new PostCallback();
            mCPSI.postServiceIndication(callback2, null, workType);
            PostCallback callback3 = new PostCallback();
            mCPSI.postServiceIndication(callback3, null, workType);

            // One item per post, in call order.
            Assert.assertEquals("Wrong number of work items", 3, workList.size());

            Assert.assertEquals("work item 1 wrong", callback1, workList.get(0).mCallBack);
            Assert.assertEquals("work item 2 wrong", callback2, workList.get(1).mCallBack);
            Assert.assertEquals("work item 3 wrong", callback3, workList.get(2).mCallBack);

            assertOtherWorkTypesHaveEmptyWorkLists(workTypeUnderTest);

            // Resets work list to state prior to test.
            workList.clear();

        }

    }

    @Test
    public void testUploadFile()
    {
        // File uploads have their own work type, separate from foreground and background.
        CopyOnWriteArrayList<WorkItem> workList = mCPSI.mFileUploadWorkType.getWorkList();

        UploadCallback callback1 = new UploadCallback();
        mCPSI.uploadFile(callback1, null);
        UploadCallback callback2 = new UploadCallback();
        mCPSI.uploadFile(callback2, null);
        UploadCallback callback3 = new UploadCallback();
        mCPSI.uploadFile(callback3, null);

        Assert.assertEquals("Wrong number of work items", 3, workList.size());

        // Upload items keep their callback in mFileUploadCallback rather than mCallBack, so each
        // item is cast to WorkItemUploadFile first.
        List<CPFileUploadCallback> callbacks = workList.stream()
                                                       .map(w -> (WorkItemUploadFile) w)
                                                       .map(w -> w.mFileUploadCallback)
                                                       .collect(Collectors.toList());
        Assert.assertEquals("work item 1 wrong", callback1, callbacks.get(0));
        Assert.assertEquals("work item 2 wrong", callback2, callbacks.get(1));
        Assert.assertEquals("work item 3 wrong", callback3, callbacks.get(2));

        // Uploads must not leak into the foreground or background lists.
        assertOtherWorkTypesHaveEmptyWorkLists(mCPSI.mFileUploadWorkType);

        // Resets work list to state prior to test.
        workList.clear();
    }

    @Test
    public void testRegistrationCometWithoutData()
    {
        // No comet threads exist before the first registration.
        assertThatNumberOfCometThreadsCreatedIs(0);

        RegistrationCallback callback1 = new RegistrationCallback("first");
        mCPSI.registerForNotifications(callback1, null);
        assertThatNumberOfCometThreadsCreatedIs(1);
        // mCometMap is keyed by the callback's SI name, here "first".
        CommPortalCometThread firstThread = mCPSI.mCometMap.get("first");
        Assert.assertNotNull("First comet thread null", firstThread);
        Assert.assertEquals("Added callback not as expected", callback1, firstThread.getCallbacks().get(0));

        RegistrationCallback callback2 = new RegistrationCallback("first");
        // A second callback with the same SI name joins the existing thread at index 1 instead of
        // creating a thread.
        mCPSI.registerForNotifications(callback2, null);
        assertThatNumberOfCometThreadsCreatedIs(1);
        Assert.assertEquals("Added callback not as expected", callback2, firstThread.getCallbacks().get(1));

        // Registering an already-added callback creates no new thread.
        mCPSI.registerForNotifications(callback2, null);
        assertThatNumberOfCometThreadsCreatedIs(1);

        // A new SI name creates a second thread.
        RegistrationCallback callback3 = new RegistrationCallback("second");
        mCPSI.registerForNotifications(callback3, null);
        assertThatNumberOfCometThreadsCreatedIs(2);

        // Both callbacks for "first" are removed before callback1 is registered again.
        mCPSI.unregisterForNotifications(callback1);
        mCPSI.unregisterForNotifications(callback2);

        mCPSI.registerForNotifications(callback1, /* cpOnNetworkErrorCallback= */ null);
        // The count stays at 2, yet the most recently created thread holds callback1 at index 0,
        // so registering again after all callbacks were removed created a new thread for "first".
        assertThatNumberOfCometThreadsCreatedIs(2);
        Assert.assertEquals("Callback wrong", callback1,
                            mCPSI.mLastCometThreadToBeCreated.getCallbacks().get(0));
    }

    @Test
    public void testThatSessionIdRequestIsPlacedAtFrontOfForegroundWorkList()
    {

        //Ensure no work is completed during the test
        mCPSI.mForegroundWorkType.pause();
        mCPSI.mBackgroundWorkType.pause();

        PostCallback callback1 = new PostCallback();
        mCPSI.postServiceIndication(callback1,
                                    /* cpOnNetworkErrorCallback= */ null,
                                    /* isForeground= */ true);

        // Also provide a background work for use as a control
        mCPSI.postServiceIndication(callback1,
                                    /* cpOnNetworkErrorCallback= */ null,
                                    /* isForeground= */ false);

        PostCallback callback2 = new PostCallback();
        mCPSI.postServiceIndication(callback2,
                                    /* cpOnNetworkErrorCallback= */ null,
                                    /* isForeground= */ true);

        // The session expiry and the explicit request below together yield a single session ID
        // item.
        mCPSI.onSessionExpired();

        //Put an additional session ID request on top of this
        mCPSI.requestSessionId();

        PostCallback callback3 = new PostCallback();
        mCPSI.postServiceIndication(callback3,
                                    /* cpOnNetworkErrorCallback= */ null,
                                    /* isForeground= */ true);

        CopyOnWriteArrayList<WorkItem> foregroundWorkList = mCPSI.mForegroundWorkType.getWorkList();
        CopyOnWriteArrayList<WorkItem> backgroundWorkList = mCPSI.mBackgroundWorkType.getWorkList();
        // Four foreground items: one session ID request ahead of the three posts.
        Assert.assertEquals("Wrong number of work items", 4, foregroundWorkList.size());
        Assert.assertEquals("Wrong number of work items", 1, backgroundWorkList.size());
        // Index 1 onward holds the posts in their original order, even though the session request
        // was queued after callback2's post.
        Assert.assertEquals("work item 1 wrong", callback1, foregroundWorkList.get(1).mCallBack);
        Assert.assertEquals("work item 2 wrong", callback2, foregroundWorkList.get(2).mCallBack);
        Assert.assertEquals("work item 3 wrong", callback3, foregroundWorkList.get(3).mCallBack);

        // Check that the first item in the front thread is the request for details and we only
        // have one, even though we requested two session Ids.
        Assert.assertTrue("Work item 0 not a get session id work item",
                          foregroundWorkList.get(0) instanceof WorkItemGetSessionId);

        // Check the background thread has only one.
        Assert.assertEquals("List has wrong number of items", 1, backgroundWorkList.size());

        // Resets work list to state prior to test.
        foregroundWorkList.clear();
    }

    /**
     * Counts distinct SI-name entries in mCometMap, not callbacks.
     */
    private void assertThatNumberOfCometThreadsCreatedIs(int expectedNumberOfThreads)
    {
        Assert.assertEquals("Incorrect number of COMET created",
                            expectedNumberOfThreads, mCPSI.mCometMap.size());
    }

    /**
     * Compares by reference, so only the given work type instance is skipped.
     */
    private void assertOtherWorkTypesHaveEmptyWorkLists(WorkType referenceWorkType)
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            if (workType != referenceWorkType)
            {
                Assert.assertTrue("Other list not empty", workType.getWorkList().isEmpty());
            }
        }
    }

    /**
     * Class that uses a mocked HTTP client for ease of testing
     */
    private class MockCommPortalServiceImpl extends CommPortalServiceImpl
    {

        /** The captive portal status - if true, the Adapter and Ringer are not allowed network
         * access (even though all other applications can).
         * Overrides the actual captive portal state for simulation purposes. */
        private boolean mIsCaptivePortal = false;

        //Test helper members
        private int mSessionIdRequests = 0;
        /**
         * Set each time the parent creates a comet thread, so a test can inspect the newest one.
         */
        private CommPortalCometWithoutDataThread mLastCometThreadToBeCreated = null;

        /**
         * mConfigService is the enclosing test's field, already initialized because mCPSI is
         * declared after it.
         */
        public MockCommPortalServiceImpl()
        {
            //Pass a mock provider - the only thing that really needs overriden is the HTTP client
            super(new MockCommPortalDependencyProvider());

            // Written after super returns, so the service's constructor runs before this URL is in
            // configuration.
            mConfigService.user().setProperty(CONFIG_CP_URL, DEFAULT_TEST_CP_URL);
            // Seeds the original login details that assertThatHaveOriginalLoginDetails expects.
            mSessionId = DUMMY_SESSION_ID;
            mToken = DUMMY_TOKEN;
        }

        @Override
        public boolean isCaptivePortal()
        {
            return mIsCaptivePortal;
        }

        /**
         * Increments before delegating, so calls that the parent drops as duplicates are still
         * counted.
         */
        @Override
        public synchronized void requestSessionId()
        {
            mSessionIdRequests++;
            super.requestSessionId();
        }

        /**
         * Delegates creation to the parent and only records the result.
         */
        @Override
        CommPortalCometWithoutDataThread createNewCometWithoutDataThread(
                CPDataRegistrationWithoutDataCallback callback,
                CPOnNetworkErrorCallback cpOnNetworkErrorCallback)
        {
            CommPortalCometWithoutDataThread thread =
                    super.createNewCometWithoutDataThread(callback, cpOnNetworkErrorCallback);
            mLastCometThreadToBeCreated = thread;
            return thread;
        }
    }

    /**
     * Returns the test's shared HTTP client and configuration, but creates new dummy credential,
     * certificate and network services on every call.
     */
    final private class MockCommPortalDependencyProvider
            implements CommPortalServiceDependencyProvider
    {
        @Override
        public HttpClient getHttpClientWithTimeout(ClientConnectionManager connectionManager,
                                                   int socketTimeoutInMilliseconds)
        {
            return mHttpClient;
        }

        @Override
        public HttpClient getHttpClient(ClientConnectionManager connectionManager)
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
     * Dummy class for registering Comet
     */
    private class RegistrationCallback implements CPDataRegistrationWithoutDataCallback
    {
        private final String mName;

        private RegistrationCallback(String name)
        {
            mName = name;
        }

        @Override
        public void onDataError(CPDataError cpDataError)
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

        @Override
        public String getSIName()
        {
            return mName;
        }
    }

    /**
     * Dummy class for sending POST/PUT/DELETE
     */
    private class PostCallback implements CPDataSenderCallback
    {

        @Override
        public void onDataError(CPDataError cpDataError)
        {
        }

        @Override
        public String getData(String aSIName)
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
        public boolean onDataSent(String aData)
        {
            return false;
        }
    }

    /**
     * Dummy class for callback on work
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
        public void onDataError(CPDataError cpDataError)
        {
        }

        @Override
        public boolean onDataReceived(String aData)
        {
            return true;
        }

        @Override
        public String getCommPortalVersion()
        {
            return null;
        }

    }

    /**
     * Dummy class for file upload callbacks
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
        public void onDataFailure(CPDataError aError)
        {

        }

    }

    @Test
    public void testBackoffOnNetworkErrorRequestingSessionID() throws InterruptedException
    {
        //Mock the work item that gets the session ID to record the network error callbacks
        final List<CPOnNetworkErrorCallback> errorCallbacks = new ArrayList<>();
        // JMockit replaces WorkItemGetSessionId's constructor and doWork: the constructor only
        // captures the network error callback, and doWork reports success without network traffic.
        new MockUp<WorkItemGetSessionId>()
        {
            @Mock
            public void $init(CPOnNetworkErrorCallback callback_,
                              CPDataGetterCallback cpGetterCallback,
                              InternalCommPortalService commPortalService,
                              WorkType workType)
            {
                errorCallbacks.add(callback_);
            }

            @Mock
            protected boolean doWork()
            {
                return true;
            }
        };

        //Request a session ID (which should result in the mock work item being queued)
        mCPSI.mSessionId = null;
        mCPSI.requestSessionId();
        // Waits until the queued item has been processed and removed, so its constructor mock has
        // run.
        waitForWorkListsToComplete();

        //Simulate network error
        Assert.assertEquals(1, errorCallbacks.size());
        CPOnNetworkErrorCallback errorCallback = errorCallbacks.get(0);

        //Simulate no GR workarounds. The work types should have no errors
        mCPSI.mOverrideUrlUnreliable = false;
        // One error from one request leaves no work type in backoff.
        errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertFalse(backoff.shouldWait());
        }

        // Emulate another failure on the same callback. The backoff should not kick in yet.
        errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertFalse(backoff.shouldWait());
        }

        //Try to request the session ID again
        mCPSI.mSessionId = null;
        mCPSI.requestSessionId();
        // Drain again so the second captured callback is available.
        waitForWorkListsToComplete();

        //The work types should have backed off
        Assert.assertEquals(2, errorCallbacks.size());
        errorCallback = errorCallbacks.get(1);
        // An error from a second, separate request puts every work type into backoff, with a 1000
        // ms wait.
        errorCallback.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            CommPortalBackoff backoff = workType.getBackoff();
            Assert.assertTrue(backoff.shouldWait());
            Assert.assertEquals(1000, backoff.getBackOffTime());
        }
    }

    /**
     * Polls each work type in turn every 10 ms and throws once the counter passes 1000, so it
     * waits about 10 seconds per work type at most.
     */
    private void waitForWorkListsToComplete() throws InterruptedException
    {
        for (WorkType workType : mCPSI.mWorkTypes)
        {
            int i = 0;
            while (!workType.getWorkList().isEmpty())
            {
                if (i > 1000)
                {
                    throw new InterruptedException("Work list not empty");
                }
                TimeUnit.MILLISECONDS.sleep(10);
                ++i;
            }
        }
    }
}
