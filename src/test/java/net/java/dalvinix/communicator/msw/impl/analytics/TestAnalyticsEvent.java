/*
 * JUnit tests, using JMockit, that check how AnalyticsEvent builds its analytics JSON, compares
 * events and reports environment details. Before each test, setUp registers the mocked
 * configuration, version and display-details services in a ServiceMap, records default answers for
 * them and replaces ConfigurationUtils. Each test then records more Expectations on the same
 * mocks. These override or add to the defaults before the static or instance method under test is
 * called. Tests that call createEnvironmentInfoForAnalytics several times record new answers
 * between calls to steer it down a different branch.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.apache.commons.lang3.SystemUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.version.Version;
import org.jitsi.service.version.VersionService;
import org.jitsi.util.Hasher;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class TestAnalyticsEvent
{
    /**
     * Mock fields are injected by JMockit afresh for each test, so answers recorded in one test do
     * not leak into another.
     */
    @Mocked ScopedConfigurationService globalConfigService;
    @Mocked ConfigurationService configService;
    @Mocked GlobalDisplayDetailsService globalDisplayDetailsService;
    @Mocked VersionService versionService;
    @Mocked Version version;

    private ServiceMap serviceMap;

    @Before
    public void setUp()
    {
        // The map must be filled before the activator expectations are built, because they are
        // handed this map.
        initServiceMap();
        new AnalyticsActivatorExpectations(serviceMap);

        new Expectations()
        {{
            // Each recording here has minTimes = 0, so tests that never read branding or version
            // still pass, while those that do get these defaults.
            configService.global(); result = globalConfigService; minTimes = 0;
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.analytics.branding", "Unknown"); result = "accession-live"; minTimes = 0;
            versionService.getCurrentVersion(); result = version; minTimes = 0;
            version.toString(); result = "1.0"; minTimes = 0;

        }};


        // Replacing ConfigurationUtils gives every event the fixed uuid "UUID" that testEventJson
        // asserts.
        new MockUp<ConfigurationUtils>() {
            @Mock
            public String getUuid() {
                return "UUID";
            }

            // Mocking $clinit skips the class's static initializer, so loading it needs no real
            // configuration.
            @Mock
            void $clinit(){};
        };


    }

    private void initServiceMap()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        serviceMap.put(versionService);
        serviceMap.put(globalDisplayDetailsService);
    }

    @Test
    public void testEventJson()
    {
        String dn = "02012345678";
        String displayName = "Douglas Quaid";
        // The expected id is the Hasher digest of the username concatenated with the display name,
        // here "02012345678" followed by the name.
        String expectedId = Hasher.sha224(dn + displayName, 16);

        new Expectations()
        {{
            // These two recordings have no minTimes = 0, so the test fails unless the event
            // actually reads the username and the display name.
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
            result = dn;

            globalDisplayDetailsService.getGlobalDisplayName();
            result = displayName;
        }};

        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.APP_STARTED);

        JSONObject data = event.toJSONForAnalytics();
        Assert.assertEquals(AnalyticsEventType.APP_STARTED.toString(), data.get("name"));
        Assert.assertEquals(expectedId, data.get("id"));
        Assert.assertEquals("UUID", data.get("uuid"));
        // The timestamp is expected as the literal "redacted" rather than a real time.
        Assert.assertEquals("redacted", data.get("timestamp"));
    }

    @Test
    public void testIsEqualWithoutParameters()
    {
        // Events made without parameters compare by their type.
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.APP_STARTED);
        Assert.assertTrue(event.isEqual(new AnalyticsEvent(AnalyticsEventType.APP_STARTED)));
    }

    @Test
    public void testOsEnvironmentInfo()
    {
        new Expectations()
        {{
            // Both recordings are optional, so the test checks only the values that end up under
            // "os" and "osVersion".
            globalConfigService.getString("plugin.errorreport.OS_NAME", "Unknown"); result =  "Windows 10"; minTimes = 0;
            globalConfigService.getString("plugin.errorreport.OS_VERSION", "Unknown"); result = "10.0.19044"; minTimes = 0;
        }};

        JSONObject environmentInfo = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals("Windows 10", environmentInfo.get("os"));
        Assert.assertEquals("10.0.19044", environmentInfo.get("osVersion"));
    }

    @Test
    public void testEnvironmentInfoContainsOsBitDepth32() {
        // The bit-depth tests run only on Windows and are skipped elsewhere.
        Assume.assumeTrue(SystemUtils.IS_OS_WINDOWS);
        final int bitDepth32 = 32;
        mockSystemOsBitDepth(bitDepth32);

        JSONObject environmentInfo = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals(Integer.toString(bitDepth32), environmentInfo.get("osBitDepth"));
    }

    @Test
    public void testEnvironmentInfoContainsOsBitDepth64() {
        Assume.assumeTrue(SystemUtils.IS_OS_WINDOWS);
        final int bitDepth64 = 64;
        mockSystemOsBitDepth(bitDepth64);

        JSONObject environmentInfo = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals(Integer.toString(bitDepth64), environmentInfo.get("osBitDepth"));
    }

    /**
     * The System mock answers only PROCESSOR_ARCHITEW6432: "IA64" when bitDepth is 64, otherwise
     * "x86". Any other variable returns "unknown_variable".
     */
    private void mockSystemOsBitDepth(int bitDepth) {
        new MockUp<java.lang.System>(){
            @Mock
            public String getenv(String variable){
                if(variable.equals("PROCESSOR_ARCHITEW6432")){
                    return bitDepth == 64 ? "IA64":"x86";
                }
                else return "unknown_variable";
            }
        };
    }

    @Test
    public void testCdapEnvironmentInfo()
    {
        new Expectations()
        {{
            // A non-null CDAP URL is what the assertions expect to turn usingCDAP true.
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.example/";
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME", "none"); result = "Example Provider Corporate";
        }};
        JSONObject environmentLoggedIn = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals(true, environmentLoggedIn.get("usingCDAP"));
        // The provider name is expected with spaces turned into underscores and prefixed, so
        // "Example Provider Corporate" becomes "cdap-Example_Provider_Corporate".
        Assert.assertEquals("cdap-Example_Provider_Corporate", environmentLoggedIn.get("serviceProvider"));


        new Expectations()
        {{
            // Only the provider name is re-recorded. usingCDAP is still expected true, and "none"
            // yields "cdap-none".
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME", "none"); result = "none";
        }};
        JSONObject environmentLoggedOut = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals(true, environmentLoggedOut.get("usingCDAP"));
        Assert.assertEquals("cdap-none", environmentLoggedOut.get("serviceProvider"));
    }

    @Test
    public void testTailoredEnvironmentInfo()
    {
        new Expectations()
        {{
            // A null CDAP URL is expected to give usingCDAP false, so serviceProvider then comes
            // from the branding string.
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = null;
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.analytics.branding", "Unknown"); result = "16876_Sample_Telco_Co";
        }};
        JSONObject environment1 = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals(false, environment1.get("usingCDAP"));
        // With branding "16876_Sample_Telco_Co", the leading number and its underscore are
        // expected to be dropped, leaving "Sample_Telco_Co".
        Assert.assertEquals("Sample_Telco_Co", environment1.get("serviceProvider"));

        new Expectations()
        {{
            // A branding with no such numeric prefix, "STTailoredBranding", is expected back
            // unchanged.
            globalConfigService.getString("net.java.dalvinix.communicator.plugin.analytics.branding", "Unknown"); result = "STTailoredBranding";
        }};
        JSONObject environment2 = AnalyticsEvent.createEnvironmentInfoForAnalytics();

        Assert.assertEquals(false, environment2.get("usingCDAP"));
        Assert.assertEquals("STTailoredBranding", environment2.get("serviceProvider"));
    }
}
