/*
 * Tests how BGContact turns an IntercomDialingCode field in its JSON into an OtherPhoneDetail,
 * depending on the global USE_INTERCOM_CODES flag. Each test gets a fresh ServiceMap and activator
 * static mock, and recordForMockito receives the configuration mock along with its global and user
 * scope mocks. The test then stubs the flag on the global scope and builds contacts from JSON.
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
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestBGContact
{
    BGContact bgContact;

    @Mock
    ProtocolProviderService pps;
    @Mock
    ContactGroup contactGroup;
    @Mock
    ResourceManagementService resources;
    /**
     * The concrete ConfigurationServiceImpl is mocked, so none of its real behaviour runs.
     */
    @Mock
    ConfigurationServiceImpl configService;
    @Mock
    ScopedConfigurationService global;
    @Mock
    ScopedConfigurationService user;

    private MockedStatic<CommPortalProtocolActivator>
            commPortalProtocolActivatorMockedStatic;

    ServiceMap serviceMap;

    @Before
    public void setup()
    {
        initDependencies();
    }

    private void initDependencies()
    {
        // A new map for each test keeps services registered by one test out of another.
        serviceMap = new ServiceMap();
        serviceMap.put(resources);
        serviceMap.put(configService);
        // Closed in after(); leaving it open would make the next test's prepareMocks fail on the
        // same thread.
        commPortalProtocolActivatorMockedStatic
                = PrepareCommPortalProtocolActivator.prepareMocks(serviceMap);
        // The flag stubs below go on the global mock, so BGContact reaches that scope through the
        // configuration service after this call.
        ConfigurationServiceExpectations.recordForMockito(
                configService, global, user);
    }

    @After
    public void after()
    {
        commPortalProtocolActivatorMockedStatic.close();
    }

    @Test
    public void testBrandingIntercomCodes() throws JSONException
    {
        // hasItem compares with equals, so the contact must produce an OtherPhoneDetail holding
        // exactly "123".
        final ServerStoredDetails.GenericDetail intercomCodeDetail
                = new PersonalContactDetails.OtherPhoneDetail("123");
        JSONObject json = new JSONObject("{\"IntercomDialingCode\": \"123\"}");
        // With the flag on, the code "123" from the JSON should appear among the contact's
        // details.
        Mockito.when(global.getBoolean(
                "net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES",
                true)).thenReturn(true);
        bgContact = new BGContact(json, pps, contactGroup, true);
        MatcherAssert.assertThat(bgContact.getDetails(null), Matchers.hasItem(intercomCodeDetail));
        // The same call is re-stubbed to false before the next contact is built, so the flag is
        // consulted anew for the second contact.
        Mockito.when(global.getBoolean(
                "net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES",
                true)).thenReturn(false);
        bgContact = new BGContact(json, pps, contactGroup, true);
        MatcherAssert.assertThat(bgContact.getDetails(null), Matchers.not(Matchers.hasItem(intercomCodeDetail)));
        // With the codes on, a contact that has no intercom code gets no empty other-phone detail.
        Mockito.when(global.getBoolean(
                "net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES",
                true)).thenReturn(true);
        bgContact = new BGContact(new JSONObject("{\"Name\": \"Alice Smith\"}"), pps, contactGroup, true);
        // With the code absent from the JSON, an OtherPhoneDetail("") must not appear among the
        // details.
        MatcherAssert.assertThat(bgContact.getDetails(null),
                Matchers.not(Matchers.hasItem(new PersonalContactDetails.OtherPhoneDetail(""))));
    }
}
