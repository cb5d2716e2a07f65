/*
 * Checks that a comet work item appends the long-poll events path and query string to a base URL
 * the caller supplies. Before each test, setup builds a WorkItemCometWithData over Mockito mocks.
 * The test stubs the user number, timeout, service indication name and version. It then matches
 * the resulting URL against a regex, so the trailing numeric cb parameter can hold any digits.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestWorkItemComet
{

    private WorkItemComet workItemComet;

    @Mock
    CPOnNetworkErrorCallback cpOnNetworkErrorCallback;

    @Mock
    CPDataRegistrationWithDataCallback cpDataRegistrationCallback;

    @Mock
    InternalCommPortalService internalCommPortalService;

    @Mock
    ServerBackoff serverBackoff;

    @Mock
    CommPortalCometTimeout commPortalCometTimeout;

    @Mock
    HttpClient httpClient;

    @Before
    public void setup()
    {
        // The instance is rebuilt before each test so stubbing from one test cannot carry into
        // another. It is held as a WorkItemComet, so constructUrlFromBase is reached through that
        // type.
        workItemComet = new WorkItemCometWithData(
                cpOnNetworkErrorCallback, cpDataRegistrationCallback, internalCommPortalService, commPortalCometTimeout,
                httpClient, serverBackoff);
    }

    @Test
    public void testConstructUrlFromBase() throws CommPortalException {
        StringBuilder base = new StringBuilder();
        String baseUrl = "http://www.example.com/";
        base.append(baseUrl);

        String number = "12345678";
        int timeout = 10;
        String serviceIndicationName = "serviceIndication";
        String version = "1.0.0";

        Mockito.when(cpDataRegistrationCallback.getCommPortalVersion()).thenReturn(version);
        Mockito.when(internalCommPortalService.getUserNumber()).thenReturn(number);
        Mockito.when(commPortalCometTimeout.getTimeout()).thenReturn(timeout);
        Mockito.when(cpDataRegistrationCallback.getSIName()).thenReturn(serviceIndicationName);
        // isValidVersion returns true for any argument, so the version derived from "1.0.0" is
        // accepted and is expected in the URL.
        Mockito.when(internalCommPortalService.isValidVersion(ArgumentMatchers.any())).thenReturn(true);

        String url = workItemComet.constructUrlFromBase(base).toString();

        String regex = baseUrl
                + "line" + number + "\\/events\\.js\\?version=" + version
                + "&events=" + serviceIndicationName
                + "&timeout=" + timeout
                + "&cb=\\d+$";

        Assert.assertTrue(url.matches(regex));
    }
}
