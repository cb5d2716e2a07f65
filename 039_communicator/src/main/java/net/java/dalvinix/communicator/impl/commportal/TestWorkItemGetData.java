/*
 * Checks that a data getter work item appends a data.js request with data, version and cb
 * parameters to a base URL. The format, version and service indication name come from a mocked
 * callback. Before each test the collaborators are Mockito mocks wired through the constructor.
 * The result is compared with a regex rather than a fixed string so the numeric cb value may be
 * anything.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestWorkItemGetData {

    private WorkItemGetData workItemGetData;

    @Mock
    CPOnNetworkErrorCallback cpOnNetworkErrorCallback;

    @Mock
    CPDataGetterCallback cpDataGetterCallback;

    @Mock
    InternalCommPortalService internalCommPortalService;

    @Mock
    WorkTypeImpl workType;

    @Before
    public void setup()
    {
        workItemGetData = new WorkItemGetData(
                cpOnNetworkErrorCallback, cpDataGetterCallback, internalCommPortalService, workType);
    }

    @Test
    public void testConstructUrlFromBase() throws CommPortalException {
        StringBuilder base = new StringBuilder();
        String baseUrl = "http://www.example.com/";
        base.append(baseUrl);

        String serviceIndicationName = "serviceIndication";
        String version = "1.0.0";

        // The DATA_JS format is stubbed here, and the expected path segment below is data.js to
        // match that choice.
        Mockito.when(cpDataGetterCallback.getDataFormat()).thenReturn(CPDataCallback.DataFormat.DATA_JS);
        Mockito.when(cpDataGetterCallback.getCommPortalVersion()).thenReturn(version);
        Mockito.when(cpDataGetterCallback.getSIName()).thenReturn(serviceIndicationName);
        Mockito.when(internalCommPortalService.isValidVersion(ArgumentMatchers.any())).thenReturn(true);

        String url = workItemGetData.constructUrlFromBase(base).toString();

        String regex = baseUrl
                + "data.js\\?data=" + serviceIndicationName
                + "&version=" + version
                + "&cb=\\d+$";

        Assert.assertTrue(url.matches(regex));
    }
}
