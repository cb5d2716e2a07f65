/*
 * Unit tests for CommPortalPhoneNumberUtil's address parsing and number formatting. The bundle's
 * static accessors are replaced by Mockito static mocks. Setup fills a ServiceMap with mocked
 * configuration and resource services, wires the global and user configuration mocks, and opens
 * static mocks that are closed after each test. Each formatting test stubs the region, and where
 * needed the line code, returned by PhoneNumberUtilsActivator, then checks the formatted string.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestCommPortalPhoneNumberUtil
{
	@Mock ConfigurationServiceImpl mConfigurationService;
	@Mock ResourceManagementServiceImpl mResourceManagementService;
	@Mock ScopedConfigurationService mGlobalConfiguration;
	@Mock ScopedConfigurationService mUserConfiguration;
	private MockedStatic<UtilActivator> utilActivatorMockedStatic;
	private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
	private MockedStatic<PhoneNumberUtilsActivator> phoneNumberUtilsActivatorMockedStatic;
	
	private CommPortalPhoneNumberUtil mCommPortalPhoneNumberUtil;
	
	private final ServiceMap mServiceMap = new ServiceMap();
	
	@BeforeEach
	public void init()
	{
		initDependencies();
		mCommPortalPhoneNumberUtil = new CommPortalPhoneNumberUtil();
	}
	
	@AfterEach
	public void after()
	{
		// Static mocks are registered per thread and must be closed. If one were left open, the
		// next test's attempt to mock the same class would fail.
		utilActivatorMockedStatic.close();
		configurationUtilsMockedStatic.close();
		phoneNumberUtilsActivatorMockedStatic.close();
	}
	
	private void initDependencies()
	{
		mServiceMap.put(mConfigurationService);
		mServiceMap.put(mResourceManagementService);

		ConfigurationServiceExpectations.recordForMockito(mConfigurationService,
				mGlobalConfiguration, mUserConfiguration);

		utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(mServiceMap);
		configurationUtilsMockedStatic = PrepareConfigurationUtils.prepareMocks();
		phoneNumberUtilsActivatorMockedStatic = PreparePhoneNumberUtilsActivator
				.prepareMocks(mServiceMap);

		// Lenient, so that tests which never read configuration do not trip MockitoExtension's
		// strict check for unused stubs. Every key reads as an empty string.
		Mockito.lenient().when(mUserConfiguration.getString(ArgumentMatchers.anyString()))
				.thenReturn("");
		Mockito.lenient().when(mGlobalConfiguration.getString(ArgumentMatchers.anyString()))
				.thenReturn("");
	}
	
	@Test
	public void testExtractPlainDnFromAddress()
	{
		// An expected "null" matches String.valueOf of a null result, meaning no dial number could
		// be extracted, as for anonymous, empty or non-numeric inputs.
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
		
		for (Map.Entry<String, String> test : testStrings.entrySet())
		{
			Assertions.assertEquals(
					test.getValue(),
					String.valueOf(mCommPortalPhoneNumberUtil.extractPlainDnFromAddress(test.getKey())),
					"Wrong number extracted for remote party."
			);
		}
	}
	
	// ELC prepended twice to the original number
	@Test
	public void testDoFormatPhoneNumberE164MultipleELCsPrepended()
	{
		// With line code 9, both leading 9s of 992345557006 are stripped, which leaves the
		// ten-digit US number 2345557006 and gives +12345557006.
		Mockito.when(PhoneNumberUtilsActivator.getELC()).thenReturn("9");		
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
		Assertions.assertEquals("+12345557006", mCommPortalPhoneNumberUtil.formatNumberToE164("992345557006"));
	}

	// No ELC prepended to the original number
	@Test
	public void testDoFormatPhoneNumberE164NoELCs()
	{
		// No line code is stubbed here, and the ten-digit US national number gets country code 1
		// prepended.
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
		Assertions.assertEquals("+12345557006", mCommPortalPhoneNumberUtil.formatNumberToE164("2345557006"));
	}
	
	// No changes to the number if it does not belong to any country
	@Test
	public void testDoFormatPhoneNumberE164InvalidNumber()
	{
		Mockito.when(PhoneNumberUtilsActivator.getELC()).thenReturn("9");
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
		// Even with the leading 9s removed, too few digits remain for a US number, so the input
		// must come back unchanged.
		String invalidNumber = "9935506";
		Assertions.assertEquals(invalidNumber, mCommPortalPhoneNumberUtil.formatNumberToE164(invalidNumber));
	}
	
	@Test
	public void testDoFormatInternationalPhoneNumberToE164()
	{
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
		// 011 is the US international dialing prefix, so the rest, 385981234567, is read as an
		// international number with country code 385.
		Assertions.assertEquals("+385981234567",  mCommPortalPhoneNumberUtil.formatNumberToLocalOrE164("011385981234567"));
	}
	
	@Test
	public void testDoFormatInternationalPhoneNumberToE164ForAustrianRegion()
	{
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("AT");
		// For the Austrian region the international prefix is 00 instead of 011.
		Assertions.assertEquals("+385981234567", mCommPortalPhoneNumberUtil.formatNumberToLocalOrE164("00385981234567"));
	}
	
	@Test
	public void testDoFormatPhoneNumberToLocalForAustrianRegion()
	{
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("AT");
		// An Austrian national number is returned in local form with the national prefix 0 added
		// rather than converted to E.164.
		Assertions.assertEquals("01234567890",  mCommPortalPhoneNumberUtil.formatNumberToLocalOrE164("1234567890"));
	}
	
	@Test 
	public void testFalseMatchWithELC()
	{
		//Arrange
		Mockito.when(PhoneNumberUtilsActivator.getEASRegion()).thenReturn("US");
		// 9143777000 is already a valid ten-digit US number starting with 9, so its leading 9 must
		// not be taken as the line code. With one extra 9 in front, the result must be the same.
		Mockito.when(PhoneNumberUtilsActivator.getELC()).thenReturn("9");
		//Act & Assert
		Assertions.assertEquals("+19143777000", mCommPortalPhoneNumberUtil.formatNumberToE164("9143777000"));
		Assertions.assertEquals("+19143777000", mCommPortalPhoneNumberUtil.formatNumberToE164("99143777000"));
	}
}
