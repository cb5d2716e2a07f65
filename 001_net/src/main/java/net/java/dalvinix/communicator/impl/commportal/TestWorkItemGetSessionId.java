/*
 * Tests WorkItemGetSessionId with JMockit, driving its three entry points: handleRedirect,
 * handleResponse and getHttpRequester. Each test checks the returned flag or POST request, then
 * confirms side effects on the mocked service, backoff, configuration and WISPA service through
 * Verifications. setup runs before every test. It stubs the work type's HTTP client and backoff
 * and makes URL logging and entity reading pass values through. It also points the static
 * activator lookups at the mocked service fields, so each test starts from the same collaborators.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestWorkItemGetSessionId
{
    /**
     * Object under test, rebuilt in setup before each test from the mocked callbacks, service and
     * work type.
     */
    WorkItemGetSessionId workItemGetSessionId;

    @Mocked
    InternalCommPortalService internalCommPortalService;

    @Mocked
    CPDataGetterCallback dataGetterCallback;

    @Mocked
    CPOnNetworkErrorCallback networkErrorCallback;

    @Mocked
    WorkTypeImpl workType;

    @Mocked
    HttpResponse httpResponse;

    @Mocked
    HttpEntity httpEntity;

    @Mocked
    Header locationHeader;

    @Mocked
    Header cookieHeader;

    @Mocked
    Header expiredCookieHeader;

    @Mocked
    Header randomCookieHeader;

    @Mocked
    HttpClient httpClient;

    @Mocked
    ServerBackoff backoff;

    @Mocked
    CommPortalService commPortalService;

    /**
     * Declaring EntityUtils as mocked lets its static toString be recorded and delegated in setup.
     */
    @Mocked
    EntityUtils entityUtils;

    /**
     * Mocked calls such as configurationService.global().getString(...) cascade, so a chain can be
     * recorded or verified without stubbing global() itself.
     */
    @Mocked
    ConfigurationService configurationService;

    @Mocked
    ResourceManagementService resourceManagementService;

    @Mocked
    WISPAService wispaService;

    /**
     * Fixed URL and credential values shared by the getHttpRequester tests.
     */
    String ssoToken = "ssoToken";
    String url = "http://commportal.example";
    String username = "username";
    String password = "password";

    @Before
    public void setup() throws IOException
    {
        // Each expectation here sets minTimes = 0, making it optional, so tests that never touch
        // the client, backoff or URL logging still pass.
        new Expectations()
        {{

            workType.getHttpClient();

            result = httpClient;

            minTimes = 0;

            workType.getBackoff();

            result = backoff;

            minTimes = 0;

            // The delegate hands back its argument, so any loggable URL equals the real one.
            PrivacyUtils.getLoggableCPURL(anyString);

            result = new Delegate<CommPortalService>()
            {
                String getLoggableURL(String url)
                {
                    return url;
                }
            };

            minTimes = 0;

            // Instead of reading the stream, toString returns the entity's own toString result.
            EntityUtils.toString((HttpEntity) any);
            result = new Delegate<EntityUtils>()
            {
                String toString(HttpEntity entity)
                {
                    return entity.toString();
                }
            };
            minTimes = 0;
        }};

        // Replaces the static activator getters so the code under test reaches the mocked
        // configuration, resource and WISPA services.
        new MockUp<CommPortalActivator>()
        {
            @Mock
            ConfigurationService getConfigService()
            {
                return configurationService;
            }

            @Mock
            ResourceManagementService getResourceService()
            {
                return resourceManagementService;
            }

            @Mock
            WISPAService getWISPAService()
            {
                return wispaService;
            }
        };

        // Same redirection for DesktopUtilActivator, which shares the resource and WISPA mocks
        // with CommPortalActivator.
        new MockUp<DesktopUtilActivator>()
        {
            @Mock
            ResourceManagementService getResources()
            {
                return resourceManagementService;
            }

            @Mock
            WISPAService getWISPAService()
            {
                return wispaService;
            }
        };


        // Constructor order is network-error callback, data callback, service, then work type.
        workItemGetSessionId = new WorkItemGetSessionId(
            networkErrorCallback,
            dataGetterCallback,
            internalCommPortalService,
            workType);
    }


    @Test
    public void testSuccessfulRedirectValidData()
    {
        String redirectUrl = "http://commportal.example/cust/AccessionSuccess.html";
        String sipDN = "sipDN";


        // Unlike setup, these recorded calls carry no minTimes = 0, so each must happen at least
        // once or the test fails.
        new Expectations()
        {{
            httpResponse.getFirstHeader("Location");
            result = locationHeader;

            locationHeader.getValue();
            result = redirectUrl;

            dataGetterCallback.onDataReceived(redirectUrl);
            result = true;

            // The stored URL differs from the redirect host, so the verified setUrl value must
            // come from the Location header.
            internalCommPortalService.getUrl();
            result = "http://originalcp.example";

            // The configured USERNAME value is what the test expects to be copied into
            // ACTIVE_USER.
            configurationService.global().getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
            result = sipDN;
        }};


        boolean workComplete = workItemGetSessionId.handleRedirect(httpResponse);

        Assert.assertTrue(workComplete);

        // Verifications only check that each call occurred, not their order.
        new Verifications()
        {{
           backoff.onSuccess();

           internalCommPortalService.setUrl("http://commportal.example/cust");

           configurationService.global().setProperty("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER", sipDN);

           wispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
        }};
    }

    /**
     * Same redirect, but the callback rejects the data. handleRedirect must then return false,
     * report a backoff error and leave the service URL alone.
     */
    @Test
    public void testSuccessfulRedirectInvalidData()
    {
        String redirectUrl = "http://commportal.example/cust/AccessionSuccess.html";

        new Expectations()
        {{
            httpResponse.getFirstHeader("Location");
            result = locationHeader;

            locationHeader.getValue();
            result = redirectUrl;

            dataGetterCallback.onDataReceived(redirectUrl);
            result = false;
        }};


        boolean workComplete = workItemGetSessionId.handleRedirect(httpResponse);

        Assert.assertFalse(workComplete);

        new Verifications()
        {{
            backoff.onError();

            // times = 0 with anyString forbids any setUrl call at all.
            internalCommPortalService.setUrl(anyString); times = 0;

        }};
    }


    /**
     * A plain body is expected to give false and clear the stored URL with setUrl(null).
     */
    @Test
    public void testHandlingResponse()
    {
        boolean workComplete = workItemGetSessionId.handleResponse(httpEntity);

        Assert.assertFalse(workComplete);

        new Verifications()
        {{
            internalCommPortalService.setUrl(null);
        }};
    }


    /**
     * With number and password available, and nothing recorded for the stored token, the request
     * uses directory-number login.
     */
    @Test
    public void testGetHttpRequester_usingUsernameAndPass() throws IOException
    {
        new Expectations()
        {{
            internalCommPortalService.getPassword(); result = password;
            internalCommPortalService.getUserNumber(); result = username;
        }};


        HttpPost httpRequester = (HttpPost) workItemGetSessionId.getHttpRequester(url);

        // The version part of the agent string is null under these mocks, hence the literal
        // "null".
        assertHeader(httpRequester, "User-Agent", "Accession Communicator/null");
        assertHeader(httpRequester, "Content-type", "application/x-www-form-urlencoded");
        assertHeader(httpRequester, "Cache-Control", "No-Transform");

        InputStream content = httpRequester.getEntity().getContent();
        String result = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))
            .lines()
            .collect(Collectors.joining("\n"));

        // Exact expected form body, with fields in this order. ApplicationVersion has no "=".
        // ContextInfo carries "version=null" URL-encoded as "version%3Dnull".
        String expectedContent = "DirectoryNumber=" + username +
            "&Password=" + password +
            "&ApplicationID=MS_Desktop_Acc" +
            "&ApplicationVersion&ContextInfo=version%3Dnull" +
            "&requireAuthCookies=True";

        Assert.assertEquals(expectedContent, result);
    }


    /**
     * When a long-lived stored token exists, it is sent as Encrypted and neither number nor
     * password appears in the body.
     */
    @Test
    public void testGetHttpRequester_usingPAT() throws IOException
    {
        String patToken = "patToken";

        new Expectations()
        {{
            internalCommPortalService.getLongLivedStoredToken();
            result = patToken;
        }};


        HttpPost httpRequester = (HttpPost) workItemGetSessionId.getHttpRequester(url);

        InputStream content = httpRequester.getEntity().getContent();
        String result = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))
            .lines()
            .collect(Collectors.joining("\n"));


        Assert.assertTrue(result.contains("Encrypted=" + patToken));
        Assert.assertFalse(result.contains("DirectoryNumber"));
        Assert.assertFalse(result.contains("Password"));
    }

    @Test
    public void testGetHttpRequester_usingSSOToken() throws IOException {
        // Sets the static SSO token directly, so getHttpRequester sends it as AccessToken.
        PreLoginUtils.currentSSOToken = ssoToken;

        HttpPost httpRequester = (HttpPost) workItemGetSessionId.getHttpRequester(url);

        InputStream content = httpRequester.getEntity().getContent();
        String result = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));

        Assert.assertTrue(result.contains("AccessToken=" + ssoToken));
        Assert.assertFalse(result.contains("DirectoryNumber"));
        Assert.assertFalse(result.contains("Password"));
    }

    /**
     * With no recorded credentials and PreLoginUtils reporting an SSO login, the request carries
     * the token returned by refreshSSOToken.
     */
    @Test
    public void testGetHttpRequester_requestingNewCredentials_usingSSO() throws IOException {
        new MockUp<PreLoginUtils>() {
            @Mock
            boolean isLoggedInViaSSO() {
                return true;
            }

            @Mock
            String refreshSSOToken() {
                return ssoToken;
            }
        };

        HttpPost httpRequester = (HttpPost) workItemGetSessionId.getHttpRequester(url);

        InputStream content = httpRequester.getEntity().getContent();
        String result = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));

        Assert.assertTrue(result.contains("AccessToken=" + ssoToken));
        Assert.assertFalse(result.contains("DirectoryNumber"));
        Assert.assertFalse(result.contains("Password"));
    }

    /**
     * No stored credentials and no SSO login. The expected path clears ACTIVE_USER, notifies CORE,
     * shows a password-required error, notifies BRANDING with false and waits for the LOGIN event.
     * It then stores the PreLoginUtils username and password as the credentials.
     */
    @Test
    public void testGetHttpRequester_requestingNewCredentials_requestingUsernameAndPass() throws IOException {
        String errorTitle = "errorTitle";
        String errorMessage = "errorMessage";

        PreLoginUtils.currentUsername = username;
        PreLoginUtils.currentPassword = password;

        new MockUp<PreLoginUtils>() {
            @Mock
            boolean isLoggedInViaSSO() {
                return false;
            }

            // The stubbed awaitEvent returns at once, so the test does not block waiting for a
            // login.
            @Mock
            void awaitEvent(PreLoginUtils.EventType lockType) {

            }
        };

        new Expectations()
        {{
            resourceManagementService.getI18NString("service.gui.ERROR"); result = errorTitle;
            resourceManagementService.getI18NString("plugin.commportal.PASSWORD_REQUIRED"); result = errorMessage;

            // returns(null, x) yields null on the first call, which triggers the prompt path, and
            // x on later calls, which fills the body.
            internalCommPortalService.getPassword(); returns(null, password);
            internalCommPortalService.getUserNumber(); returns(null, username);

        }};

        HttpPost httpRequester = (HttpPost) workItemGetSessionId.getHttpRequester(url);

        new Verifications()
        {{
            configurationService.global().removeProperty("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER");

            wispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);

            // Checks the dialog was constructed with the localized title and message recorded
            // above.
            new ErrorDialog(errorTitle, errorMessage);

            wispaService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, false);

            PreLoginUtils.awaitEvent(PreLoginUtils.EventType.LOGIN);

            internalCommPortalService.setCredentials(username, password);
        }};

        InputStream content = httpRequester.getEntity().getContent();
        String result = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
        Assert.assertTrue(result.contains("DirectoryNumber=" + username + "&Password=" + password));
    }

    /**
     * Passes if any header matches both the name and the value exactly, so extra or repeated
     * headers do not affect it.
     */
    private static void assertHeader(HttpPost httpRequester, String expectedName, String expectedValue)
    {
        Assert.assertTrue(Arrays.stream(httpRequester.getAllHeaders()).anyMatch(header ->
            expectedName.equals(header.getName()) && expectedValue.equals(header.getValue())));
    }

}
