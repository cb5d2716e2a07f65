/*
 * Tests WorkItemGetToken.handleResponse by making the static EntityUtils.toString return a chosen
 * body or throw. Each test then checks the boolean result, backoff clearing, the token callback's
 * arguments and the analytics event sent. Before each test, the work item is rebuilt from the
 * mocked callbacks, service and work type. CommPortalActivator's static initialisation is stubbed
 * out, and its analytics getter returns the mocked analytics service.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;
import java.util.HashMap;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestWorkItemGetToken
{

    /**
     * stubOutClassInitialization keeps the activator's static initialiser from running in tests.
     */
    @Mocked(stubOutClassInitialization = true)
    CommPortalActivator commPortalActivator;

    @Mocked
    CPOnNetworkErrorCallback mockNetworkErrorCallback;

    @Mocked
    CPTokenGetterCallback mockCPTokenGetterCallback;

    @Mocked
    CommPortalServiceImpl mockCPService;

    @Mocked
    AnalyticsService mockAnalyticsService;

    @Mocked
    WorkTypeImpl mockWorkType;

    @Mocked
    ServerBackoff mockServerBackoff;

    @Mocked
    HttpEntity mockHttpEntity;

    @Mocked
    EntityUtils mockEntityUtils;

    WorkItemGetToken workItemGetToken;

    @Before
    public void methodToRunBeforeEachTest()
    {
        new Expectations()
        {{
            // Both stubs are optional, so tests whose path never asks for the backoff or analytics
            // service still pass.
            mockWorkType.getBackoff(); result = mockServerBackoff; minTimes = 0;
            CommPortalActivator.getAnalyticsService(); result = mockAnalyticsService; minTimes = 0;
        }};


        workItemGetToken = new WorkItemGetToken(mockNetworkErrorCallback,
            mockCPTokenGetterCallback, mockCPService, mockWorkType);
    }

    /**
     * Two failure bodies: text that is not JSON, and JSON with no "token" key. Each must give
     * false without clearing the backoff.
     */
    @Test
    public void testUnsuccessfulResponse() throws IOException
    {
        // given an invalid response
        new Expectations()
        {{
            EntityUtils.toString((HttpEntity)any);
            result = "invalid json";
        }};

        // when I handle the response
        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        // then it is not handled
        Assert.assertFalse(handled);

        // given a valid, but failure response
        new Expectations()
        {{
            EntityUtils.toString((HttpEntity)any);
            result = "{\"valid json\":\"no token\"}";
        }};

        // when I handle the response
        handled = workItemGetToken.handleResponse(mockHttpEntity);

        // then it is not handled
        Assert.assertFalse(handled);

        // and the success callback and backoff are not raised.
        new Verifications()
        {{
            HashMap<String, Object> entity = new HashMap<>();

            mockServerBackoff.onSuccess();
            times = 0;

            mockCPTokenGetterCallback.onDataReceived(anyString, entity);
            times = 0;
        }};
    }

    /**
     * For this body the Encrypted string "abcdefgh" is passed as the token. The PlainText object
     * becomes a map {DirectoryNumber=12345}, and the backoff is cleared exactly once.
     */
    @Test
    public void testThatBackoffIsClearedAfterSuccessfulResponse() throws IOException
    {
        // given a successful response
        String token = "abcdefgh";
        String directoryNumber = "12345";

        new Expectations()
        {{
            EntityUtils.toString((HttpEntity)any);
            result = "{\"token\":{\"Encrypted\":\""+token+"\",\"PlainText\":{\"DirectoryNumber\":\""+directoryNumber+"\"}}}";
        }};

        // when I handle the response
        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        // then it is  handled
        Assert.assertTrue(handled);

        // and the backoff is terminated
        new Verifications()
        {{
            HashMap<String, Object> entity = new HashMap<>();
            entity.put("DirectoryNumber", directoryNumber);

            mockServerBackoff.onSuccess(); times = 1;

            mockCPTokenGetterCallback.onDataReceived(token, entity); times = 1;
        }};
    }


    /**
     * When reading the body throws, the result is the inverse of attemptGrWorkAround. A true
     * workaround gives false, and a false one gives true.
     */
    @Test
    public void testParseError() throws IOException
    {
        new Expectations()
        {{
            EntityUtils.toString((HttpEntity)any);
            result = new IOException("server error");
            mockCPService.attemptGrWorkAround(CPNetworkError.SERVER_ERROR, mockNetworkErrorCallback);
            result = true;
        }};


        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        Assert.assertFalse(handled);

        new Expectations()
        {{
            EntityUtils.toString((HttpEntity)any);
            result = new IOException("server error");
            mockCPService.attemptGrWorkAround(CPNetworkError.SERVER_ERROR, mockNetworkErrorCallback);
            result = false;
        }};

        handled = workItemGetToken.handleResponse(mockHttpEntity);

        Assert.assertTrue(handled);
    }

    @Test
    public void testSendAnalyticsForUnsecureCommPortalUrl() throws IOException
    {
        testAnalyticsSentWhenTokenRetrievedForUrl("http://commportal.example" , false);
    }

    @Test
    public void testSendAnalyticsForSecureCommPortalUrl() throws IOException
    {
        testAnalyticsSentWhenTokenRetrievedForUrl("https://commportal.example" , true);
    }

    /**
     * A minimal token with empty Encrypted and PlainText is enough to count as handled. The
     * analytics flag is then "true" for the https URL and "false" for the http one.
     */
    private void testAnalyticsSentWhenTokenRetrievedForUrl(String url, boolean isSecureUrl) throws IOException
    {
        // given a token is received and url
        new Expectations()
        {{
            EntityUtils.toString((HttpEntity) any);
            result = "{\"token\": {\"Encrypted\": \"\", \"PlainText\": {}}}";

            mockCPService.getUrl();
            result = url;
        }};


        // when the token is handled
        boolean handled = workItemGetToken.handleResponse(mockHttpEntity);

        // then the token is handled
        Assert.assertTrue(handled);

        // and the analytics is sent
        new Verifications()
        {{
            mockAnalyticsService.onEvent(AnalyticsEventType.CP_TOKEN_RETRIEVED,
                "Using HTTPS", Boolean.toString(isSecureUrl));
        }};
    }
 }
