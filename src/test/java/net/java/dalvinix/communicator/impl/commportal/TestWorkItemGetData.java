package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Test the WorkItemGetData subclass
 *
 * This is mainly to test that it overrides constructUrlFromBase() correctly.
 * Note that the WorkType derived class used here is mocked so only
 * WorkItemGetData functionality will be tested
 */
@ExtendWith(MockitoExtension.class)
public class TestWorkItemGetData {

    /**
     * Rebuilt before every test from the mocks below.
     */
    private WorkItemGetData workItemGetData;

    @Mock
    CPOnNetworkErrorCallback cpOnNetworkErrorCallback;
    @Mock
    CPDataGetterCallback cpDataGetterCallback;
    @Mock
    InternalCommPortalService internalCommPortalService;
    @Mock
    WorkTypeImpl workType;


    @BeforeEach
    public void setup() {
        workItemGetData = new WorkItemGetData(cpOnNetworkErrorCallback,
                cpDataGetterCallback,
                internalCommPortalService,
                workType);
    }

    /**
     * Test that the constructUrlFromBase() creates a correctly formatted URL string
     * using the given base and the information given by the various callback objects
     */
    @Test
    public void testConstructUrlFromBase() throws CommPortalException {
        StringBuilder base = new StringBuilder();
        String baseUrl = "https://www.example.com/";
        base.append(baseUrl);

        String serviceIndicationName = "serviceIndication";
        String version = "1.0.0";

        // DATA_JS is the format that gives the data.js path.
        Mockito.when(cpDataGetterCallback.getDataFormat()).thenReturn(CPDataCallback.DataFormat.DATA_JS);
        Mockito.when(cpDataGetterCallback.getCommPortalVersion()).thenReturn(version);
        Mockito.when(cpDataGetterCallback.getSIName()).thenReturn(serviceIndicationName);
        // Any version is accepted here, so the URL is built with version 1.0.0.
        Mockito.when(internalCommPortalService.isValidVersion((CommPortalVersion) ArgumentMatchers.any())).thenReturn(true);

        String url = workItemGetData.constructUrlFromBase(base).toString();
        String regex = baseUrl + "data.js\\?" +
                "data=" + serviceIndicationName + "&" +
                "version=" + version + "&" +
                "cb=\\d+$";
        // matches() must cover the whole string, so nothing may follow the cb digits.
        assertTrue(url.matches(regex));
    }
}
