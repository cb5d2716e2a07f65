/*
 * Checks the URL that WorkItemComet builds for a long-poll request, using a WorkItemCometWithData
 * instance whose collaborators are all Mockito mocks. MockitoExtension creates the mocks before
 * setup() runs, setup() wires them into a fresh instance, and the test stubs the version, user
 * number, timeout and service indication name before calling constructUrlFromBase().
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Test the WorkItemComet derived class
 *
 * Testing of ServerBackoff is substantially tested in TestWorkItem. This is
 * testing the Comet-specific aspects.
 */
@ExtendWith(MockitoExtension.class)
public class TestWorkItemComet {

    /**
     * Declared as the base type, so the test calls constructUrlFromBase() through the
     * WorkItemComet signature.
     */
    private WorkItemComet workItemComet;

    @Mock
    CPOnNetworkErrorCallback cpOnNetworkErrorCallback;
    @Mock
    CPDataRegistrationWithDataCallback cpDataRegistrationCallback;
    @Mock
    InternalCommPortalService internalCommPortalService;
    @Mock
    ServerBackoff serverBackoff;
    /**
     * Supplies the timeout value that goes into the timeout query parameter.
     */
    @Mock
    CommPortalCometTimeout commPortalCometTimeout;
    @Mock
    HttpClient httpClient;


    @BeforeEach
    public void setup() {
        // Rebuilt before each test, so stubs from one test cannot leak into another.
        workItemComet = new WorkItemCometWithData(cpOnNetworkErrorCallback,
                cpDataRegistrationCallback,
                internalCommPortalService,
                commPortalCometTimeout,
                httpClient,
                serverBackoff);
    }

    /**
     * Test that the constructUrlFromBase() creates a correctly formatted URL
     * string using the given base and the information given by the various
     * callback objects
     */
    @Test
    public void testConstructUrlFromBase() throws CommPortalException {
        StringBuilder base = new StringBuilder();
        String baseUrl = "https://www.example.com/";
        base.append(baseUrl);

        String number = "12345678";
        int timeout = 10;
        String serviceIndicationName = "serviceIndication";
        String version = "1.0.0";
        // Under MockitoExtension's default strict stubbing, a stub the code under test never calls
        // fails the test, so each of these must be used while the URL is built.
        Mockito.when(cpDataRegistrationCallback.getCommPortalVersion()).thenReturn(version);
        Mockito.when(internalCommPortalService.getUserNumber()).thenReturn(number);
        Mockito.when(commPortalCometTimeout.getTimeout()).thenReturn(timeout);
        Mockito.when(cpDataRegistrationCallback.getSIName()).thenReturn(serviceIndicationName);
        Mockito.when(internalCommPortalService.isValidVersion((CommPortalVersion) ArgumentMatchers.any())).thenReturn(true);

        String url = workItemComet.constructUrlFromBase(base).toString();

        String regex = baseUrl + "line" + number + "\\/events\\.js\\?" +
                "version=" + version + "&" +
                "events=" + serviceIndicationName + "&" +
                "timeout=" + timeout + "&" +
                "cb=\\d+$";
        // matches() needs the whole string to match, so no extra parameters may follow cb.
        assertTrue(url.matches(regex));
    }
}
