/*
 * Checks that a BGContact built from JSON carrying an IntercomDialingCode exposes that code as an
 * OtherPhoneDetail only when the global USE_INTERCOM_CODES setting is true. Before each test,
 * mocked resource and configuration services go into a ServiceMap that is handed to the static
 * activator mock. Configuration expectations are then recorded against the global and user scoped
 * mocks, and the static mock is closed after each test.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.PrepareCommPortalProtocolActivator;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.max.json.JSONException;
import org.max.json.JSONObject;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestBGContact {

    BGContact bgContact;

    @Mock
    ProtocolProviderService pps;

    @Mock
    ContactGroup contactGroup;

    @Mock
    ResourceManagementService resources;

    @Mock
    ConfigurationServiceImpl configService;

    /**
     * Scoped global configuration mock, on which the test stubs the intercom-code flag.
     */
    @Mock
    ScopedConfigurationService global;

    @Mock
    ScopedConfigurationService user;

    /**
     * Opened in initDependencies and closed in after, so each test holds exactly one static mock.
     */
    private MockedStatic<CommPortalProtocolActivator> commPortalProtocolActivatorMockedStatic;

    ServiceMap serviceMap;

    @BeforeEach
    public void setup() {
        initDependencies();
    }

    private void initDependencies() {
        // A fresh map per test keeps mocks from one test out of the next.
        serviceMap = new ServiceMap();
        serviceMap.put(resources);
        serviceMap.put(configService);

        // The returned static mock must be kept so after() can close it.
        commPortalProtocolActivatorMockedStatic = PrepareCommPortalProtocolActivator.prepareMocks(serviceMap);

        // Records configuration expectations against the global and user scoped mocks.
        ConfigurationServiceExpectations.recordForMockito(configService,
                global, user);
    }

    @AfterEach
    public void after() {
        // We must close the mocked static Activator or we get a MockitoException
        // for mocking static multiple times.
        commPortalProtocolActivatorMockedStatic.close();
    }

    @Test
    public void testBrandingIntercomCodes() throws JSONException {
        // Expected detail carries the same "123" as the JSON below, so hasItem finds it only if
        // BGContact turned the intercom code into an equal OtherPhoneDetail.
        ServerStoredDetails.GenericDetail intercomCodeDetail =
                new PersonalContactDetails.OtherPhoneDetail("123");

        JSONObject json = new JSONObject("{\"IntercomDialingCode\":\"123\"}");


        // Intercom codes for non-branded app
        Mockito.when(global.getBoolean("net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES", true))
                .thenReturn(true);

        // Have to create a new BGContact as we only get the intercom codes at creation
        bgContact = new BGContact(json, pps, contactGroup, true);

        // Passing null to getDetails returns the full detail list, checked for the intercom code.
        MatcherAssert.assertThat(bgContact.getDetails(null), Matchers.hasItem(intercomCodeDetail));


        // No intercom codes for branded app
        Mockito.when(global.getBoolean("net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES", true))
                .thenReturn(false);

        // Same JSON and arguments as before, so only the flag differs.
        bgContact = new BGContact(json, pps, contactGroup, true);

        MatcherAssert.assertThat(bgContact.getDetails(null), Matchers.not(Matchers.hasItem(intercomCodeDetail)));

    }

}
