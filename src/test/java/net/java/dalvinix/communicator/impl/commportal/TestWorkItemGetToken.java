/*
 * Checks how WorkItemGetToken.handleResponse reacts to different body texts, with
 * EntityUtils.toString statically mocked so each test chooses the text or an exception. The tests
 * expect the following. Text that is not JSON, or JSON without a token, returns false and leaves
 * the backoff and the token callback untouched. A full token reply returns true, calls onSuccess
 * on the backoff, and passes the encrypted string and the PlainText object as a map. A read
 * failure counts as handled only when a network-error callback is present. A token reply sends an
 * analytics event saying whether the service URL uses HTTPS.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.IOException;
import java.util.HashMap;

import net.java.dalvinix.communicator.impl.unittest.PrepareServiceUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestWorkItemGetToken
{
    @Mock
    CPOnNetworkErrorCallback mockNetworkErrorCallback;
    @Mock
    CPTokenGetterCallback mockCPTokenGetterCallback;
    @Mock
    CommPortalServiceImpl mockCPService;
    @Mock
    AnalyticsService mockAnalyticsService;
    @Mock
    WorkTypeImpl mockWorkType;
    @Mock
    ServerBackoff mockServerBackoff;
    @Mock
    HttpEntity mockHttpEntity;

    /**
     * Static mocks stay active on this thread until they are closed, so they are kept in fields
     * for after() to close.
     */
    private MockedStatic<CommPortalActivator> mCommPortalActivatorMockedStatic;
    private MockedStatic<EntityUtils> entityUtilsMockedStatic;
    private MockedStatic<ServiceUtils> serviceUtils;

    /**
     * The map is handed to PrepareServiceUtils, and the MockedStatic for ServiceUtils that comes
     * back is closed after each test.
     */
    private final ServiceMap mServiceMap = new ServiceMap();
    private WorkItemGetToken workItemGetToken;
    /**
     * A second item with no network-error callback, used in testParseError to compare how a read
     * failure is reported.
     */
    private WorkItemGetToken workItemGetTokenWithoutNetworkCallback;

    @BeforeEach
    public void methodToRunBeforeEachTest()
    {
        mServiceMap.put(mockAnalyticsService);
        serviceUtils = PrepareServiceUtils.prepareMocks(mServiceMap);

        entityUtilsMockedStatic = mockStatic(EntityUtils.class);
        mCommPortalActivatorMockedStatic = mockStatic(CommPortalActivator.class);

        // The analytics tests verify onEvent on this mock, so lookups through the activator must
        // return it.
        mCommPortalActivatorMockedStatic.when(CommPortalActivator::getAnalyticsService).thenReturn(mockAnalyticsService);

        // Lenient because tests that end before the backoff is touched never call getBackoff, and
        // a strict stub would then fail them.
        lenient().when(mockWorkType.getBackoff()).thenReturn(mockServerBackoff);

        workItemGetToken = new WorkItemGetToken(
            mockNetworkErrorCallback,
            mockCPTokenGetterCallback,
            mockCPService,
            mockWorkType);

        workItemGetTokenWithoutNetworkCallback = new WorkItemGetToken(
            null,
            mockCPTokenGetterCallback,
            mockCPService,
            mockWorkType);
    }

    @AfterEach
    public void after()
    {
        // Each static mock must be closed so the next test's mockStatic on the same class in this
        // thread does not fail.
        serviceUtils.close();
        entityUtilsMockedStatic.close();
        mCommPortalActivatorMockedStatic.close();
    }

    @Test
    public void testUnsuccessfulResponse() throws IOException
    {
        // First case: text that cannot be parsed as JSON.
        entityUtilsMockedStatic
            .when(() -> EntityUtils.toString(any(HttpEntity.class)))
            .thenReturn("invalid json");

        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        assertFalse(handled);

        // Stubbing the same static call again replaces the earlier answer; this second case is
        // valid JSON with no "token" key.
        entityUtilsMockedStatic
            .when(() -> EntityUtils.toString(any(HttpEntity.class)))
            .thenReturn("{\"valid json\":\"no token\"}");

        handled = workItemGetToken.handleResponse(mockHttpEntity);

        assertFalse(handled);

        // Neither failing case may count as a success or deliver data.
        verify(mockServerBackoff, never()).onSuccess();
        verify(mockCPTokenGetterCallback, never()).onDataReceived(any(), any());
    }

    @Test
    public void testThatBackoffIsClearedAfterSuccessfulResponse() throws IOException
    {
        String token = "abcdefgh";
        String directoryNumber = "12345";
        // The string is
        // {"token":{"Encrypted":"abcdefgh","PlainText":{"DirectoryNumber":"12345"}}}.
        String result = "{"
            + "\"token\":{\"Encrypted\":"
            + "\"" + token + "\""
            + ",\"PlainText\":"
            + "{\"DirectoryNumber\":\"" + directoryNumber + "\"}}}";
        entityUtilsMockedStatic
            .when(() -> EntityUtils.toString(any(HttpEntity.class)))
            .thenReturn(result);

        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        assertTrue(handled);

        // The expected map holds the contents of PlainText; eq compares it by HashMap equality.
        HashMap<String, Object> entity = new HashMap<>();
        entity.put("DirectoryNumber", directoryNumber);

        verify(mockServerBackoff).onSuccess();
        verify(mockCPTokenGetterCallback).onDataReceived(eq(token), eq(entity));
    }

    @Test
    public void testParseError() throws IOException
    {
        // thenThrow makes reading the body fail before any parsing happens.
        entityUtilsMockedStatic
            .when(() -> EntityUtils.toString(any(HttpEntity.class)))
            .thenThrow(new IOException("server error"));

        // When a network-error callback is present, the failure is reported as handled.
        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        assertTrue(handled);

        handled = workItemGetTokenWithoutNetworkCallback.handleResponse(mockHttpEntity);

        // this CPTokenGetter has no networkCallback
        assertFalse(handled); // not handled
    }

    @Test
    public void testSendAnalyticsForUnsecureCommPortalUrl() throws IOException
    {
        testAnalyticsSentWhenTokenRetrievedForUrl("http://commportal.example", false);
    }

    @Test
    public void testSendAnalyticsForSecureCommPortalUrl() throws IOException
    {
        testAnalyticsSentWhenTokenRetrievedForUrl("https://commportal.example", true);
    }

    /**
     * Even an empty Encrypted string with an empty PlainText object counts as a token reply; only
     * the stubbed URL decides the "Using HTTPS" value, which is "true" or "false" from
     * Boolean.toString.
     */
    private void testAnalyticsSentWhenTokenRetrievedForUrl(String url, boolean isSecureUrl) throws IOException
    {
        entityUtilsMockedStatic
            .when(() -> EntityUtils.toString(any(HttpEntity.class)))
            .thenReturn("{\"token\": {\"Encrypted\": \"\", \"PlainText\": {}}}");
        // This is a strict stub, so handleResponse must call getUrl or the test fails.
        when(mockCPService.getUrl()).thenReturn(url);

        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        assertTrue(handled);
        verify(mockAnalyticsService).onEvent(
            AnalyticsEventType.CP_TOKEN_RETRIEVED,
            "Using HTTPS",
            Boolean.toString(isSecureUrl));
    }

}
