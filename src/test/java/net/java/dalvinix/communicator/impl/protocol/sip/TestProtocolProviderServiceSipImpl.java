package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Random;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.sip.net.ProxyConnection;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/*
 * Tests the ProtocolProviderServiceSipImpl registration and 3GPP media
 * security options.
 */
public class TestProtocolProviderServiceSipImpl
{
    /*
     * STATIC DEPENDENCIES
     */

    /**
     * setup a mock For ResourceManagementServiceImpl dependency
     */
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * setup a mock For globalConfigService dependency
     */
    @Mocked
    ScopedConfigurationService globalConfigService;

    /**
     * setup a mock for BundleContext dependency
     */
    @Mocked
    BundleContext bundleContext;

    /**
     * setup a mock for ClassOfServiceService
     */
    @Mocked
    ClassOfServiceService classOfService;

    /**
     * setup a mock for SecurityAuthority
     */
    @Mocked
    SecurityAuthority security;

    /*
     * OTHER MOCKS
     */
    /*
     * Intercepts the registrar connection so the provider never registers for
     * real during the test.
     */
    @Mocked
    SipRegistrarConnection sipRegistrarConnection;

    @Mocked
    ProxyConnection proxyConnection;

    /*
     * Mocked with static initialization stubbed out so its static methods
     * can be given expectations.
     */
    @Mocked
    ConfigurationUtils configurationUtils;

    @Mocked
    SipStackSharing stackSharing;

    @Mocked
    ConfigurationService configService;

    /**
     * a reference to the class we're testing, gets a new instance for each
     * test.
     */
    private ProtocolProviderServiceSipImpl provider;

    private ServiceMap serviceMap;


    /**
     * Runs before every test. It builds the service map, seeds the activator expectations from it,
     * then initializes a fresh provider with a SIP account for "bob".
     */
    @Before
    public void beforeEach() throws ParseException,
        OperationFailedException,
        UnknownHostException,
        DnssecException
    {
        // create, initialize, and load the mock dependencies available in a
        // static context
        initServiceMap();

        // instantiate our ServiceProvider, seeding it with the required
        // dependencies
        new SipActivatorExpectations(serviceMap);

        // instantiate UtilActivator which also has a configService
        new UtilActivatorExpectations(serviceMap);

        // instantiate required singleton dependencies
        new ProtocolProviderActivatorExpectations(serviceMap);

        // these are necessary in order to be able to open a provider account.

        // Create a SipAddress
        String user = "bob";
        String targetServer = "server";

        HashMap<String, String> properties = new HashMap<String, String>();
        SipUri sipUri = new SipUri();
        AddressImpl address = new AddressImpl();
        // nextInt(1000) yields 0 to 999, so the port lies in 8000 to 8999; for example, 8042 when
        // it returns 42.
        int port = 8000 + new Random().nextInt(1000);

        properties.put("USER_ID", user);
        properties.put("ENCRYPTION_PROTOCOL_STATUS.SDES", "true");

        sipUri.setHost("localhost");
        sipUri.setPort(port);
        sipUri.setUser(user);

        // getUserAtHost gives "bob@localhost" here, which becomes the display name.
        address.setDisplayName(sipUri.getUserAtHost());
        address.setURI(sipUri);

        SipAccountID accountID = new SipAccountID(user, properties,
            targetServer);

        // The same address is recorded as the first argument of the SipRegistrarConnection
        // constructor expectation below, along with port 5060 and UDP.
        accountID.putAccountProperty("SERVER_ADDRESS",
            "registrar@test.com");

        // Created before the Expectations block because the recorded SipRegistrarConnection
        // constructor and ProxyConnection.create both take this instance as an argument.
        this.provider = new ProtocolProviderServiceSipImpl();

        // Provider preinitialization expectations.
        new Expectations()
        {
            {
                // intercept attempts to instantiate sipRegistrarConnection
                new SipRegistrarConnection("registrar@test.com",
                    5060,
                    "UDP", provider);
                // minTimes = 0 throughout this block keeps each recording optional, so tests whose
                // path skips one of these calls do not fail.
                minTimes = 0;

                ProxyConnection.create(provider);
                result = proxyConnection;
                minTimes = 0;

                sipRegistrarConnection.isRegistrarless();
                result = false;
                minTimes = 0;

                proxyConnection.getNextAddress();
                result = true;
                minTimes = 0;

                proxyConnection.getTransport();
                result = "UDP";
                minTimes = 0;
            }
        };

        // initialize the provider
        this.provider.initialize(address.toString(),
            accountID);
    }


    /**
     * Must run before the activator expectations in beforeEach, which are built from this map.
     */
    private void initServiceMap()
    {
        this.serviceMap = new ServiceMap();

        // here we map any/every configuration service
        this.serviceMap.put(configService);

        // here's DI for ProviderServiceSipImpl in the form of a ResourceService
        this.serviceMap.put(resourceManagementService);

        // ProtocolProviderServiceSipImpl requires access to a BundleContext via
        // a static in SipActivator, here we populate the
        // BundleContext to the ServiceMap.
        this.serviceMap.put(bundleContext);

        // here's DI for ProviderServiceSipImpl in the form of a
        // ClassOfServiceService
        this.serviceMap.put(classOfService);
    }


    /**
     * With VoIP disabled but the phone service enabled, register must reach
     * the registrar connection.
     */
    @Test
    public void testPhoneServiceNoVoipRegister() throws OperationFailedException
    {
        new Expectations()
        {
            {
                // Both static flags are recorded optionally, so the test passes whichever of them
                // the register path consults.
                ConfigurationUtils.isVoIPEnabled();
                result = false;
                minTimes = 0;

                ConfigurationUtils.isPhoneServiceEnabled();
                result = true;
                minTimes = 0;
            }
        };

        this.provider.register(security);

        // No times is set, so at least one register call is required.
        new Verifications()
        {
            {
                // verify the registrar connection was asked to register
                sipRegistrarConnection.register();
            }
        };
    }


    /**
     * Ensure PHONE_SERVICE is properly handled. If no phone service is
     * available then neither must be register.
     */
    @Test
    public void testNoPhoneServiceNoRegister() throws OperationFailedException
    {

        new Expectations()
        {
            {
                // isVoIPEnabled is not recorded here, so the mocked static returns its default of
                // false. Both VoIP and phone service are therefore off.
                ConfigurationUtils.isPhoneServiceEnabled();
                result = false;
                minTimes = 0;
            }
        };

        this.provider.register(security);

        new Verifications()
        {
            {
                // verify the registrar connection was never asked to register
                sipRegistrarConnection.register();
                // Zero calls: without phone service the registrar connection must not register.
                times = 0;
            }
        };
    }


    /**
     * BOTH 3GPP Media and 3GPP SRTP must be enabled in order to consider 3GPP
     * Media Security enabled.
     */
    @Test
    public void test3GPPMediaSecurityOptionEnabled()
    {
        new Expectations()
        {
            {
                // configService.user() is a cascaded mock, so getBoolean is recorded on the scoped
                // service it returns. anyBoolean matches whatever default the provider passes.
                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS",
                    anyBoolean);
                result = true;

                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP", anyBoolean);
                result = true;
            }
        };

        // True only when both flags are true; the three tests below cover the other combinations
        // and expect false.
        Assert.assertTrue(this.provider.is3GPPMediaSecurityEnabled());
    }


    /**
     * If both 3GPP media and SRTP are disabled then we'll NOT be performing
     * 3GPP media security.
     */
    @Test
    public void test3GPPMediaSecurityOptionDisabled()
    {
        new Expectations()
        {
            {
                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS",
                    anyBoolean);
                result = false;

                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP", anyBoolean);
                result = false;
            }
        };

        Assert.assertFalse(this.provider.is3GPPMediaSecurityEnabled());
    }


    /**
     * If 3GPP media is disabled, even with SRTP enabled, we'll NOT be
     * performing 3GPP media security.
     */
    @Test
    public void test3GPPMediaSecurityOption3GPPDisabled()
    {
        new Expectations()
        {
            {
                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS",
                    anyBoolean);
                result = false;

                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP", anyBoolean);
                result = true;
            }
        };

        Assert.assertFalse(this.provider.is3GPPMediaSecurityEnabled());
    }


    /**
     * If SRTP is disabled, even with 3GPP media enabled, we'll NOT be
     * performing 3GPP media security.
     */
    @Test
    public void test3GPPMediaSecurityOptionSRTPDisabled()
    {
        new Expectations()
        {
            {
                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS",
                    anyBoolean);
                result = true;

                configService.user().getBoolean("net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP", anyBoolean);
                result = false;
            }
        };

        Assert.assertFalse(this.provider.is3GPPMediaSecurityEnabled());
    }
}
