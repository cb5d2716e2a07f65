/*
 * Tests that CommPortalPhoneNumberUtil pulls a plain dialable number out of SIP-style addresses,
 * and formats numbers to E.164 or local form from the region and ELC stubbed on
 * PhoneNumberUtilsActivator. Before each test, the mocked configuration and resource services go
 * into a ServiceMap, which the static mocks of UtilActivator, ConfigurationUtils and
 * PhoneNumberUtilsActivator hand out. Each test then stubs only the activator values it needs. The
 * static mocks are closed after every test.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import static java.util.Map.entry;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.when;

import java.util.Map;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.PrepareConfigurationUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestCommPortalPhoneNumberUtil
{
    @Mock
    ConfigurationServiceImpl mConfigurationService;

    @Mock
    ResourceManagementServiceImpl mResourceManagementService;

    @Mock
    ScopedConfigurationService mGlobalConfiguration;

    @Mock
    ScopedConfigurationService mUserConfiguration;

    /**
     * Static mocks are registered per thread until closed; after() must close all three, or the
     * next test's registration of the same class fails.
     */
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;

    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;

    private MockedStatic<PhoneNumberUtilsActivator> phoneNumberUtilsActivatorMockedStatic;

    private CommPortalPhoneNumberUtil mCommPortalPhoneNumberUtil;

    private final ServiceMap mServiceMap = new ServiceMap();

    @Before
    public void init()
    {
        initDependencies();
        // Built only after the static mocks exist, so any activator lookups it makes reach the
        // mocks.
        mCommPortalPhoneNumberUtil = new CommPortalPhoneNumberUtil();
    }

    @After
    public void after()
    {
        // Without these calls the static stubs would also leak into later test classes run on the
        // same thread.
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        phoneNumberUtilsActivatorMockedStatic.close();
    }

    private void initDependencies()
    {
        mServiceMap.put(mConfigurationService);
        mServiceMap.put(mResourceManagementService);
        ConfigurationServiceExpectations.recordForMockito(mConfigurationService, mGlobalConfiguration,
                mUserConfiguration);

        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(mServiceMap);
        configurationUtilsMockedStatic = PrepareConfigurationUtils.prepareMocks();
        phoneNumberUtilsActivatorMockedStatic = PreparePhoneNumberUtilsActivator.prepareMocks(mServiceMap);

        // user/global may or may not be called
        lenient().when(mUserConfiguration.getString(anyString())).thenReturn("");
        lenient().when(mGlobalConfiguration.getString(anyString())).thenReturn("");
    }

    @Test
    public void testExtractPlainDnFromAddress()
    {
        Map<String, String> testStrings = Map.ofEntries(entry("*88@somewhere.com", "*88"),
                entry("sip:111", "111"),
                entry("sip:+999", "+999"),
                entry("<sip:1234@somewhere.com>", "1234"),
                entry("#123456789", "#123456789"),
                entry("anonymous@123", "null"),
                entry("", "null"),
                entry("sip:randomtext", "null"),
                entry("<anonymous>", "null"));
        for (Map.Entry<String, String> test : testStrings.entrySet()) {
            Assert.assertEquals("Wrong number extracted for remote party.",
                    test.getValue(),
                    String.valueOf(mCommPortalPhoneNumberUtil.extractPlainDnFromAddress(test.getKey())));
        }
    }

    @Test
    public void testDoFormatPhoneNumberE164MultipleELCsPrepended()
    {
        // The when() call on a static method works only because PhoneNumberUtilsActivator is
        // mocked statically in initDependencies.
        when(PhoneNumberUtilsActivator.getELC()).thenReturn("9");
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
        // "992345557006" loses both leading 9s, leaving the ten-digit US number 2345557006, which
        // becomes +12345557006.
        Assert.assertEquals("+12345557006", mCommPortalPhoneNumberUtil.formatNumberToE164("992345557006"));
    }

    @Test
    public void testDoFormatPhoneNumberE164NoELCs()
    {
        // getELC is not stubbed here, so the number is formatted with the region alone.
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
        Assert.assertEquals("+12345557006", mCommPortalPhoneNumberUtil.formatNumberToE164("2345557006"));
    }

    @Test
    public void testDoFormatPhoneNumberE164InvalidNumber()
    {
        when(PhoneNumberUtilsActivator.getELC()).thenReturn("9");
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
        String invalidNumber = "9935506";
        // The number is expected back unchanged when it cannot be turned into a valid E.164
        // number.
        Assert.assertEquals(invalidNumber, mCommPortalPhoneNumberUtil.formatNumberToE164(invalidNumber));
    }

    @Test
    public void testDoFormatInternationalPhoneNumberToE164()
    {
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
        // From a US region, 011 is the international exit prefix. 011385981234567 therefore
        // becomes +385981234567, with 385 as the country code.
        Assert.assertEquals("+385981234567",
                mCommPortalPhoneNumberUtil.formatNumberToLocalOrE164("011385981234567"));
    }

    @Test
    public void testDoFormatInternationalPhoneNumberToE164ForAustrianRegion()
    {
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("AT");
        // Austria dials out with 00 rather than 011, so the same result is expected from the AT
        // region.
        Assert.assertEquals("+385981234567",
                mCommPortalPhoneNumberUtil.formatNumberToLocalOrE164("00385981234567"));
    }

    @Test
    public void testDoFormatPhoneNumberToLocalForAustrianRegion()
    {
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("AT");
        // A national AT number comes back in local form with the trunk prefix 0 added, not in
        // E.164.
        Assert.assertEquals("01234567890",
                mCommPortalPhoneNumberUtil.formatNumberToLocalOrE164("1234567890"));
    }

    @Test
    public void testFalseMatchWithELC()
    {
        when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
        when(PhoneNumberUtilsActivator.getELC()).thenReturn("9");

        // 9143777000 starts with the ELC digit but is already a full ten-digit US number, so its 9
        // must not be stripped. With a real ELC prepended, 99143777000 formats to the same
        // +19143777000.
        Assert.assertEquals("+19143777000", mCommPortalPhoneNumberUtil.formatNumberToE164("9143777000"));
        Assert.assertEquals("+19143777000", mCommPortalPhoneNumberUtil.formatNumberToE164("99143777000"));
    }
}
