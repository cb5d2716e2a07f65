/*
 * Drives the CommPortal login work item through scripted HTTP responses and checks three things:
 * how it moves between the original and federated portal URLs, how it grows or resets the
 * foreground backoff, and whether it keeps or drops queued data requests. The worker thread and
 * network listener constructors are mocked, so no background thread runs. Each test instead steps
 * the foreground queue by hand through runNextWorkItem. Answers come from one mocked HttpClient
 * whose next response is set by respondWith, and assertRequests checks afterwards that every
 * request was a POST to the expected base URL plus the login path. Setup and teardown save and
 * restore the static SSO token and close the static and construction mocks.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Deque;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.certificate.DummyCertificateService;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.credentialsstorage.DummyCredentialsService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

public class TestCommPortalLoginRetry
{
    private static final String ORIGINAL_URL = "https://original.example.com";
    private static final String FEDERATED_URL = "https://federated.example.com";
    /**
     * Query part every login POST must carry; assertRequests compares each request URI to a base
     * URL followed by exactly this string.
     */
    private static final String LOGIN_PATH =
        "/login?version=8.0&redirectTo=AccessionSuccess.html&errorRedirectTo=AccessionFailure.html";

    /**
     * One mock serves both the plain and the timeout-bound client lookups, so every request the
     * service makes is recorded here and answered by whatever respondWith last set.
     */
    private final HttpClient httpClient = mock(HttpClient.class);
    private final DummyConfigurationService config =
        new DummyConfigurationService();
    /**
     * Intercepting these constructions keeps the service from starting real worker threads or
     * network listeners, which is why work runs only when a test calls runNextWorkItem.
     */
    private MockedConstruction<CommPortalWorkThread> workers;
    private MockedConstruction<CommPortalNetworkListener> networkListeners;
    private MockedStatic<CommPortalActivator> activator;
    private CommPortalServiceImpl service;
    private WorkType foreground;
    /**
     * Holds the static SSO token found before the test so tearDown can put it back.
     */
    private String previousSSOToken;

    @BeforeEach
    public void setUp()
    {
        workers = mockConstruction(CommPortalWorkThread.class);
        networkListeners = mockConstruction(CommPortalNetworkListener.class);
        activator = mockStatic(CommPortalActivator.class);
        // Code that looks up the configuration service through the activator gets the same
        // in-memory config the service was built with.
        activator.when(CommPortalActivator::getConfigService).thenReturn(config);
        previousSSOToken = PreLoginUtils.currentSSOToken;
        // Cleared so a token left by another test cannot change the login flow.
        PreLoginUtils.currentSSOToken = null;
        // The original URL is stored before the service is built, so the service starts on
        // ORIGINAL_URL.
        config.user().setProperty(
            "net.java.dalvinix.communicator.impl.commportal.URL",
            ORIGINAL_URL);
        config.global().setProperty(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER",
            "test-user");

        CommPortalServiceDependencyProvider dependencies =
            mock(CommPortalServiceDependencyProvider.class);
        when(dependencies.getConfigService()).thenReturn(config);
        when(dependencies.getCredentialStorageService())
            .thenReturn(new DummyCredentialsService());
        when(dependencies.getCertificateService())
            .thenReturn(new DummyCertificateService());
        when(dependencies.getHttpClientWithTimeout(any(), anyInt()))
            .thenReturn(httpClient);
        when(dependencies.getHttpClient(any())).thenReturn(httpClient);
        service = new CommPortalServiceImpl(dependencies);
        // Set directly on the package-visible field rather than obtained through a real login.
        service.mLongLivedToken = "synthetic-test-token";
        foreground = service.mForegroundWorkType;
    }

    @AfterEach
    public void tearDown()
    {
        // The service is stopped while the mocks are still active, and the null check covers a
        // setUp that failed before the service existed.
        if (service != null) service.stop();
        PreLoginUtils.currentSSOToken = previousSSOToken;
        activator.close();
        networkListeners.close();
        workers.close();
    }

    /**
     * A bare 403 with no redirect on the federated URL ends the login. The queued data item is
     * dropped, its error callback gets NETWORK_UNAVAILABLE once, and the backoff stays at -1, the
     * value these tests read as unset.
     */
    @Test
    public void testBare403ReportsNetworkErrorAndRemovesCallbackWork()
        throws IOException
    {
        service.setUrl(FEDERATED_URL);
        CPOnNetworkErrorCallback errorCallback =
            mock(CPOnNetworkErrorCallback.class);
        foreground.addWorkItem(new WorkItemGetData(
            errorCallback,
            mock(CPDataGetterCallback.class),
            service,
            foreground));
        // The login item goes to the head of the queue, ahead of the data item, which is why the
        // next run sends a request.
        service.requestSessionId();
        respondWith(response(403));

        // The failed login still reports completion, and the data item is removed with it, leaving
        // the queue empty.
        assertTrue(runNextWorkItem());
        assertTrue(foreground.getWorkQueue().isEmpty());
        assertEquals(FEDERATED_URL, service.getUrl());
        assertNull(service.mSessionId);
        verify(errorCallback, times(1))
            .onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
        assertEquals(-1L, foreground.getBackoff().getBackOffTime());
        assertRequests(FEDERATED_URL);
    }

    @ParameterizedTest
    // Exercise persistent 403s both without and after a redirect to the
    // federated domain.
    @ValueSource(booleans = {false, true})
    public void testPersistent403BacksOffButDoesNotLimitAttempts(
        boolean federated)
        throws IOException
    {
        // Running the data item with no session returns false and sends nothing; the later
        // instanceof check shows it queues a login item ahead of itself.
        WorkItem pendingData = addPendingData();
        assertFalse(runNextWorkItem());
        verifyNoInteractions(httpClient);
        if (federated)
        {
            // The redirect keeps the login item queued and sends the next attempt to FEDERATED_URL
            // without starting a backoff.
            respondWith(redirect(FEDERATED_URL));
            assertFalse(runNextWorkItem());
            assertEquals(-1L, foreground.getBackoff().getBackOffTime());
        }
        String target = federated ? FEDERATED_URL : ORIGINAL_URL;
        // The first 403 on the original domain does not back off; after a
        // redirect, the first 403 already does.
        long[] expectedBackoffs = federated
            ? new long[] {1000L, 2000L, 4000L, 8000L, 16000L, 32000L,
                64000L, 128000L, 256000L, 512000L, 1024000L,
                1024000L, 1024000L, 1024000L}
            : new long[] {-1L, 1000L, 2000L, 4000L, 8000L, 16000L, 32000L,
                64000L, 128000L, 256000L, 512000L, 1024000L,
                1024000L, 1024000L};
        // Each round, a 403 completes the login item, and the data item then finds no session and
        // queues a fresh login without changing the backoff. The sequence doubles from 1000 to
        // 1024000 (1000 × 2^10) and then stays there.
        for (int i = 0; i < expectedBackoffs.length; i++)
        {
            respondWith(response(403));
            assertTrue(runNextWorkItem());
            assertEquals(expectedBackoffs[i],
                foreground.getBackoff().getBackOffTime(),
                "Backoff after 403 number " + (i + 1));
            assertEquals(target, service.getUrl());
            assertNull(service.mSessionId);
            assertEquals(1, foreground.getWorkQueue().size());
            assertSame(pendingData, foreground.getWorkQueue().peekFirst());
            assertFalse(runNextWorkItem());
            assertInstanceOf(WorkItemGetSessionId.class,
                foreground.getWorkQueue().peekFirst());
            assertEquals(expectedBackoffs[i],
                foreground.getBackoff().getBackOffTime());
            // One request per 403 so far, plus, in the federated case, the first original-domain
            // request that produced the redirect.
            verify(httpClient, times(i + 1 + (federated ? 1 : 0)))
                .execute(any(HttpUriRequest.class), any(HttpContext.class));
        }
        // Fourteen 403s pass the doubling cap, and every round still sent a request, so no attempt
        // limit applies.
        assertTrue(foreground.getBackoff().hasHitMaxDoubles());
        String[] targets = new String[expectedBackoffs.length
            + (federated ? 1 : 0)];
        Arrays.fill(targets, target);
        // In the federated case the first request went to the original domain, before the
        // redirect.
        if (federated) targets[0] = ORIGINAL_URL;
        assertRequests(targets);
    }

    /**
     * After a federated 403 sets the backoff to 1000, a success response restores the session,
     * keeps the federated URL, leaves the data item queued and clears the backoff.
     */
    @Test
    public void testFederated403CanRecoverWithoutManualRetry()
        throws IOException
    {
        WorkItem pendingData = addPendingData();
        assertFalse(runNextWorkItem());
        respondWith(redirect(FEDERATED_URL));
        assertFalse(runNextWorkItem());
        respondWith(response(403));

        assertTrue(runNextWorkItem());
        assertEquals(1000L, foreground.getBackoff().getBackOffTime());
        assertFalse(runNextWorkItem());

        // A 302 to AccessionSuccess.html with a session parameter is the success case; its session
        // value, test-session, becomes the valid session id.
        HttpResponse success = response(302);
        success.setHeader(
            "Location",
            FEDERATED_URL + "/AccessionSuccess.html"
                + "?session=test-session&latestVersion=9.8.10");
        respondWith(success);
        assertTrue(runNextWorkItem());

        assertEquals("test-session", service.getValidSessionId());
        assertEquals(FEDERATED_URL, service.getUrl());
        assertEquals(1, foreground.getWorkQueue().size());
        assertSame(pendingData, foreground.getWorkQueue().peekFirst());
        // Every work type is checked, not only foreground, to show success leaves no backoff
        // anywhere.
        for (WorkType workType : service.mWorkTypes)
        {
            assertEquals(-1L, workType.getBackoff().getBackOffTime());
        }
        assertRequests(ORIGINAL_URL, FEDERATED_URL, FEDERATED_URL);
    }

    /**
     * A redirect to the URL already in use is treated as a server error. The login ends, the data
     * item's callback gets SERVER_ERROR and the item is dropped, and the URL stays put.
     */
    @Test
    public void testSameTargetRedirectEndsLoginAttempt()
        throws IOException
    {
        CPOnNetworkErrorCallback errorCallback =
            mock(CPOnNetworkErrorCallback.class);
        foreground.addWorkItem(new WorkItemGetData(
            errorCallback,
            mock(CPDataGetterCallback.class),
            service,
            foreground));
        service.requestSessionId();
        respondWith(redirect(ORIGINAL_URL));

        assertTrue(runNextWorkItem());
        verify(errorCallback).onNetworkError(CPNetworkError.SERVER_ERROR);
        assertTrue(foreground.getWorkQueue().isEmpty());
        assertEquals(ORIGINAL_URL, service.getUrl());
        assertRequests(ORIGINAL_URL);
    }

    /**
     * A 400 response after a redirect falls back to the original portal URL,
     * while the backoff keeps growing across the alternating responses.
     */
    @Test
    public void testRedirect400FallbackPreservesBackoff_BUG53846()
        throws IOException
    {
        service.requestSessionId();
        WorkItem login = foreground.getWorkQueue().peekFirst();
        // Even steps answer with a federated redirect and odd steps with a 400. Once the first 400
        // sets 1000, every later step doubles the backoff, redirects included: -1, 1000, 2000,
        // 4000, 8000, 16000.
        long[] expectedBackoffs = {-1L, 1000L, 2000L, 4000L, 8000L, 16000L};

        for (int i = 0; i < expectedBackoffs.length; i++)
        {
            if (i % 2 == 0)
            {
                respondWith(redirect(FEDERATED_URL));
            }
            else
            {
                HttpResponse failure = response(400);
                failure.setEntity(new StringEntity("Unexpected login response"));
                respondWith(failure);
            }

            // The login never completes here; the same item stays at the head and is retried.
            assertFalse(runNextWorkItem());
            assertSame(login, foreground.getWorkQueue().peekFirst());
            // Even steps leave the URL at the redirect target, and odd steps fall back to the
            // original URL after the 400.
            assertEquals(i % 2 == 0 ? FEDERATED_URL : ORIGINAL_URL,
                service.getUrl());
            assertEquals(expectedBackoffs[i],
                foreground.getBackoff().getBackOffTime());
        }

        assertRequests(
            ORIGINAL_URL, FEDERATED_URL,
            ORIGINAL_URL, FEDERATED_URL,
            ORIGINAL_URL, FEDERATED_URL);
    }

    /**
     * Each redirect between the two domains currently leaves the backoff
     * unset, so the login is retried without waiting.
     */
    @Test
    public void testAlternatingRedirectsCurrentlyResetBackoffEveryTime()
        throws IOException
    {
        service.requestSessionId();
        WorkItem login = foreground.getWorkQueue().peekFirst();
        // Twenty alternating redirects: each request goes to the URL the previous redirect set,
        // and none of them starts a backoff or reaches the doubling cap.
        String[] targets = new String[20];
        for (int i = 0; i < targets.length; i++)
        {
            targets[i] = i % 2 == 0 ? ORIGINAL_URL : FEDERATED_URL;
            // Requests alternate starting from ORIGINAL_URL, and each response redirects to the
            // other domain.
            respondWith(redirect(i % 2 == 0 ? FEDERATED_URL : ORIGINAL_URL));
            assertFalse(runNextWorkItem());
            assertEquals(1, foreground.getWorkQueue().size());
            assertSame(login, foreground.getWorkQueue().peekFirst());
            assertEquals(-1L, foreground.getBackoff().getBackOffTime());
            assertFalse(foreground.getBackoff().hasHitMaxDoubles());
        }
        assertRequests(targets);
    }

    /**
     * Both error codes on the failure page show one ErrorDialog per attempt and grow the backoff
     * from unset to 1000, 2000, 4000.
     */
    @ParameterizedTest
    @ValueSource(strings = {"accountBlocked", "retryLimitExceeded"})
    public void testBlockedAccountBacksOff(String error)
        throws IOException
    {
        activator.when(CommPortalActivator::getResourceService)
            .thenReturn(mock(ResourceManagementService.class));
        long[] expectedBackoffs = {-1L, 1000L, 2000L, 4000L};
        // ErrorDialog construction is intercepted so no real window appears and the dialogs built
        // can be counted.
        try (MockedConstruction<ErrorDialog> dialogs =
            mockConstruction(ErrorDialog.class))
        {
            addPendingData();
            // Set once, this failure answers every login attempt in the loop.
            respondWith(loginFailure(error));

            for (int i = 0; i < expectedBackoffs.length; i++)
            {
                // Each round, the data item finds no session and queues a login (false), then the
                // login reads the failure redirect and completes (true).
                assertFalse(runNextWorkItem());
                assertTrue(runNextWorkItem());
                assertEquals(expectedBackoffs[i],
                    foreground.getBackoff().getBackOffTime(),
                    "Backoff after " + error + " number " + (i + 1));
            }
            assertEquals(expectedBackoffs.length,
                dialogs.constructed().size());
        }
    }

    /**
     * Queues a data request with a null error callback, so tests that use it observe only queue,
     * URL and backoff effects.
     */
    private WorkItem addPendingData()
    {
        WorkItem pendingData = new WorkItemGetData(
            null,
            mock(CPDataGetterCallback.class),
            service,
            foreground);
        foreground.addWorkItem(pendingData);
        return pendingData;
    }

    /**
     * Runs the head of the foreground queue on the test thread in place of the mocked worker, and
     * fails if the queue is empty.
     */
    private boolean runNextWorkItem()
    {
        Deque<WorkItem> queue = foreground.getWorkQueue();
        WorkItem work = queue.peekFirst();
        assertNotNull(work, "Expected scheduled work");
        boolean complete = work.doWork();
        if (complete)
        {
            // Removed by reference rather than by polling the head, because doWork may have pushed
            // a login item in front of this one.
            queue.remove(work);
        }
        return complete;
    }

    private void respondWith(HttpResponse response)
        throws IOException
    {
        // Re-stubbing replaces the previous answer, so every later request returns this response
        // until the next call.
        when(httpClient.execute(any(HttpUriRequest.class), any(HttpContext.class)))
            .thenReturn(response);
    }

    private HttpResponse response(int status)
    {
        return new BasicHttpResponse(
            HttpVersion.HTTP_1_1, status, "Synthetic response");
    }

    private HttpResponse redirect(String target)
    {
        // A 302 whose Location is the given domain's login page with a token, which the login item
        // follows as a move to that domain.
        HttpResponse response = response(302);
        response.setHeader(
            "Location", target + "/login?Token=synthetic-redirect-token");
        return response;
    }

    private HttpResponse loginFailure(String error)
    {
        // A 302 to the failure page on the original domain carrying the given error code.
        HttpResponse response = response(302);
        response.setHeader(
            "Location",
            ORIGINAL_URL + "/AccessionFailure.html?error=" + error);
        return response;
    }

    /**
     * Checks the exact request count, and that request i was a POST to targets[i] followed by
     * LOGIN_PATH, in order.
     */
    private void assertRequests(String... targets)
        throws IOException
    {
        ArgumentCaptor<HttpUriRequest> requests =
            ArgumentCaptor.forClass(HttpUriRequest.class);
        verify(httpClient, times(targets.length))
            .execute(requests.capture(), any(HttpContext.class));
        for (int i = 0; i < targets.length; i++)
        {
            HttpUriRequest request = requests.getAllValues().get(i);
            assertEquals("POST", request.getMethod());
            assertEquals(targets[i] + LOGIN_PATH,
                request.getURI().toString());
        }
    }
}
