/*
 * Unit-tests handleRedirect on the session-id work item against mocked collaborators, where a
 * stubbed response supplies only a Location header. The service mock reports STORED_CP_URL as its
 * URL but runs the real parseUrlParameters, so query parsing is genuine while other service calls
 * are stubs. Each test checks the return value and whether setUrl was called. The data callback's
 * return decides success, and the activator's static lookups are mocked per test and closed
 * afterwards.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Tests for WorkItemGetSessionId.handleRedirect, covering success redirects
 * with a redirectDomain parameter (9.8.10+ format) and with a full URL.
 */
@ExtendWith(MockitoExtension.class)
public class TestWorkItemGetSessionId
{
    private static final String STORED_CP_URL = "https://server.example.com";

    @Mock CPOnNetworkErrorCallback mockNetworkErrorCallback;
    @Mock CPDataGetterCallback mockCallback;
    @Mock CommPortalServiceImpl mockCommPortalService;
    @Mock WorkTypeImpl mockWorkType;
    /**
     * getBackoff on the work type returns this mock.
     */
    @Mock ServerBackoff mockServerBackoff;
    @Mock ConfigurationService mockConfigService;
    @Mock ScopedConfigurationService mockGlobalConfig;
    @Mock WISPAService mockWispaService;

    private MockedStatic<CommPortalActivator> commPortalActivatorMockedStatic;
    private WorkItemGetSessionId workItem;

    @BeforeEach
    public void setup()
    {
        // Lenient stubs keep MockitoExtension's strict mode from failing tests that never touch
        // them.
        Mockito.lenient().when(mockWorkType.getBackoff()).thenReturn(mockServerBackoff);

        commPortalActivatorMockedStatic =
            Mockito.mockStatic(CommPortalActivator.class);

        commPortalActivatorMockedStatic.when(
            CommPortalActivator::getConfigService)
            .thenReturn(mockConfigService);


        commPortalActivatorMockedStatic.when(
                CommPortalActivator::getWISPAService)
            .thenReturn(mockWispaService);

        Mockito.lenient().when(mockConfigService.global()).thenReturn(mockGlobalConfig);
        // Supplies the active-user property read through the global configuration scope.
        Mockito.lenient().when(mockGlobalConfig.getProperty("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER")).thenReturn("someUser");

        // The CommPortal URL currently stored by the service.
        Mockito.lenient().when(mockCommPortalService.getUrl()).thenReturn(STORED_CP_URL);

        // Use the real URL parameter parsing on the mocked service.
        Mockito.when(mockCommPortalService.parseUrlParameters(Mockito.anyString()))
            .thenCallRealMethod();

        // Built after the static mocks are in place, so any activator lookups made during
        // construction reach them.
        workItem = new WorkItemGetSessionId(
            mockNetworkErrorCallback,
            mockCallback,
            mockCommPortalService,
            mockWorkType);
    }

    @AfterEach
    public void tearDown()
    {
        commPortalActivatorMockedStatic.close();
    }

    private HttpResponse createResponseWithLocation(String locationValue)
    {
        // Only getFirstHeader("Location") is stubbed, so handleRedirect is fed nothing but the
        // redirect target.
        HttpResponse response = Mockito.mock(HttpResponse.class);
        Mockito.when(response.getFirstHeader("Location"))
            .thenReturn(new BasicHeader("Location", locationValue));
        return response;
    }

    // -----------------------------------------------------------------
    // 9.8.10+ redirect format
    // -----------------------------------------------------------------
    @Test
    public void testV9_8_10_FormatRedirectDomainDifferentFromStored()
    {
        // AccessionSuccess.html with redirectDomain in query string,
        // pointing to a DIFFERENT dedicated server.
        // Stored URL: "https://server.example.com"
        String redirect =
            "AccessionSuccess.html?session=abc123&redirectDomain=other.example.com&latestVersion=9.8.10";
        // The callback receives the whole Location value, and its true result is what lets
        // handleRedirect report success.
        Mockito.when(mockCallback.onDataReceived(redirect)).thenReturn(true);

        HttpResponse response = createResponseWithLocation(redirect);
        boolean result = workItem.handleRedirect(response);

        Assertions.assertTrue(result);
        // The correct URL is parsed from redirectDomain and the portal is switched.
        Mockito.verify(mockCommPortalService).setUrl(
            "https://other.example.com/");
    }

    @Test
    public void testV9_8_10_FormatRedirectDomainMatchesStored()
    {
        String redirect =
                "AccessionSuccess.html?session=abc123&redirectDomain=server.example.com&latestVersion=9.8.10";
        Mockito.when(mockCommPortalService.getUrl()).thenReturn("https://server.example.com/");
        Mockito.when(mockCallback.onDataReceived(redirect)).thenReturn(true);

        HttpResponse response = createResponseWithLocation(redirect);
        boolean result = workItem.handleRedirect(response);

        Assertions.assertTrue(result);
        Mockito.verify(mockCommPortalService, Mockito.never()).setUrl(Mockito.anyString());
    }

    @Test
    public void testV9_8_10_FormatNoSlashNoRedirectDomain_NoCrash()
    {
        // Handle edge case where '/' doesn't exist

        String redirect =
                "AccessionSuccess.html?session=abc123&latestVersion=9.8.10";
        // With no redirectDomain and no host in the relative path, there is no domain to compare,
        // so the stored URL stays as it is.
        Mockito.when(mockCallback.onDataReceived(redirect)).thenReturn(true);

        HttpResponse response = createResponseWithLocation(redirect);
        boolean result = workItem.handleRedirect(response);

        Assertions.assertTrue(result);

        // No domain can be extracted, so the URL is left unchanged.
        Mockito.verify(mockCommPortalService, Mockito.never()).setUrl(
                Mockito.anyString());
    }

    // -----------------------------------------------------------------
    // Full https:// URL format
    // -----------------------------------------------------------------

    @Test
    public void testFullUrlDifferentFromStored()
    {
        String redirect =
                "https://other.example.com/AccessionSuccess.html?session=abc123&latestVersion=9.3.20";
        Mockito.when(mockCallback.onDataReceived(redirect)).thenReturn(true);

        HttpResponse response = createResponseWithLocation(redirect);
        boolean result = workItem.handleRedirect(response);

        Assertions.assertTrue(result);
        Mockito.verify(mockCommPortalService).setUrl(
            "https://other.example.com");
    }

    @Test
    public void testFullUrlMatchesStored()
    {
        // Scheme and host here equal STORED_CP_URL exactly, so setUrl is not called.
        String redirect =
                "https://server.example.com/AccessionSuccess.html?session=abc123&latestVersion=9.3.20";
        Mockito.when(mockCallback.onDataReceived(redirect)).thenReturn(true);

        HttpResponse response = createResponseWithLocation(redirect);
        boolean result = workItem.handleRedirect(response);

        Assertions.assertTrue(result);
        Mockito.verify(mockCommPortalService, Mockito.never()).setUrl(Mockito.anyString());
    }

    // -----------------------------------------------------------------
    // Callback rejection
    // -----------------------------------------------------------------

    @Test
    public void testCallbackRejectsData_NoUrlUpdate()
    {
        String redirect =
            "AccessionSuccess.html?session=bad&redirectDomain=other.example.com&latestVersion=9.8.10";
        // A rejecting callback makes handleRedirect return false, and the URL is left alone even
        // though redirectDomain names another server.
        Mockito.when(mockCallback.onDataReceived(redirect)).thenReturn(false);

        HttpResponse response = createResponseWithLocation(redirect);
        boolean result = workItem.handleRedirect(response);

        Assertions.assertFalse(result);

        Mockito.verify(mockCommPortalService, Mockito.never()).setUrl(Mockito.anyString());
    }
}
