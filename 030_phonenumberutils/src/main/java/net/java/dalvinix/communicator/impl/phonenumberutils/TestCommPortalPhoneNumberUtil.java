/*
 * Unit tests for CommPortalPhoneNumberUtil, run under JMockit with mocked configuration, resource
 * and activator services. init() registers the mocks in a ServiceMap and records the shared
 * expectations before each test builds a fresh util. Each test then may record its own activator
 * results and checks address parsing or E.164 formatting.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Map;

import mockit.Expectations;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestCommPortalPhoneNumberUtil {

    /**
     * JMockit supplies mocked instances for these fields; the two ScopedConfigurationService mocks
     * are passed to the recorder as the global and user scopes.
     */
    @Mocked
    ConfigurationServiceImpl mConfigurationService;

    @Mocked
    ResourceManagementServiceImpl mResourceManagementService;

    @Mocked
    ScopedConfigurationService mGlobalConfiguration;

    @Mocked
    ScopedConfigurationService mUserConfiguration;

    @Mocked
    PhoneNumberUtilsActivator mPhoneNumberUtilsActivator;

    private CommPortalPhoneNumberUtil mCommPortalPhoneNumberUtil;

    /**
     * Collects the mocked services so the expectation helpers below can resolve them.
     */
    private final ServiceMap mServiceMap = new ServiceMap();

    @Before
    public void init() {
        // Expectations are recorded before construction so the util is built against the mocked
        // services.
        initDependencies();
        mCommPortalPhoneNumberUtil = new CommPortalPhoneNumberUtil();
    }

    private void initDependencies() {
        // The services must be in the map before the helper expectation classes receive it.
        mServiceMap.put(mConfigurationService);
        mServiceMap.put(mResourceManagementService);
        ConfigurationServiceExpectations.record(mConfigurationService,
                mGlobalConfiguration, mUserConfiguration);
        new UtilActivatorExpectations(mServiceMap);
        new ConfigurationUtilsExpectations(mServiceMap);
        PhoneNumberUtilsActivatorExpectations.getExpectations(mServiceMap);

        new Expectations() {{
            // minTimes = 0 makes these lookups optional, and any key yields an empty string, so no
            // test fails whether or not configuration is read.
            mUserConfiguration.getString(anyString); result = ""; minTimes = 0;
            mGlobalConfiguration.getString(anyString); result = ""; minTimes = 0;
        }};
        new MockUp<PhoneNumberUtil>() {};
    }

    @Test
    public void testExtractPlainDnFromAddress() {
        // Expected "null" means the method returns null, since String.valueOf(null) prints "null".
        Map<String, String> testStrings = Map.ofEntries(
                Map.entry("*88@somewhere.com", "*88"),
                Map.entry("sip:111", "111"),
                Map.entry("sip:+999", "+999"),
                Map.entry("<sip:1234@somewhere.com>", "1234"),
                Map.entry("#123456789", "#123456789"),
                Map.entry("anonymous@123", "null"),
                Map.entry("", "null"),
                Map.entry("sip:randomtext", "null"),
                Map.entry("<anonymous>", "null")
        );
        // Each entry is asserted on its own, so the unspecified iteration order of Map.ofEntries
        // does not matter.
        for (Map.Entry<String, String> test : testStrings.entrySet()) {
            Assert.assertEquals("Wrong number extracted for remote party.",
                    test.getValue(),
                    String.valueOf(mCommPortalPhoneNumberUtil.extractPlainDnFromAddress(test.getKey()))
            );
        }
    }

    @Test
    public void testDoFormatPhoneNumberE164MultipleELCsPrepended() {
        // With ELC "9" and region US, both leading 9s of "992345557006" are expected to be
        // removed, leaving 2345557006, which formats as +12345557006.
        new Expectations() {{
            PhoneNumberUtilsActivator.getELC(); result = "9";
            PhoneNumberUtilsActivator.getEASRegion(); result = "US";
        }};

        Assert.assertEquals("+12345557006", mCommPortalPhoneNumberUtil.formatNumberToE164("992345557006"));
    }

    @Test
    public void testDoFormatPhoneNumberE164NoELCs() {
        new Expectations() {{
            PhoneNumberUtilsActivator.getEASRegion(); result = "US";
        }};

        Assert.assertEquals("+12345557006", mCommPortalPhoneNumberUtil.formatNumberToE164("2345557006"));
    }

    @Test
    public void testDoFormatPhoneNumberE164InvalidNumber() {
        new Expectations() {{
            PhoneNumberUtilsActivator.getELC(); result = "9";
            PhoneNumberUtilsActivator.getEASRegion(); result = "US";
        }};
        // Expected back unchanged: when formatting fails, the input string is returned as given.
        String invalidNumber = "9935506";

        Assert.assertEquals(invalidNumber, mCommPortalPhoneNumberUtil.formatNumberToE164(invalidNumber));
    }

}
