package net.java.dalvinix.communicator.impl.credentialsstorage;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestCredentialsStorageServiceImpl {

	CredentialsStorageServiceImpl mCredsStorage;

	/**
	 * Stubbing the activator's static initializer keeps the test from running it, so only the
	 * recorded static calls below are used.
	 */
	@Mocked(stubOutClassInitialization = true)
	CredentialsStorageActivator mCredsActivator;

	@Mocked
	ConfigurationService mConfigurationService;

	@Mocked
	ScopedConfigurationService mUserConfiguration;
	
	@Mocked
	ScopedCredentialsStorageServiceImpl mUserCreds;

	@Before
	public void beforeEach() {
		new Expectations() {
			{
				CredentialsStorageActivator.getConfigService();
				result = mConfigurationService;
				// Zero minimum, so the test does not fail if the constructor never asks for the
				// configuration service.
				minTimes = 0;
			}
		};
		mCredsStorage = new CredentialsStorageServiceImpl();
	}

	@Test
	public void testPasswordStoredInUserConfig() {

		// The password is stored before any user is active. The test checks that it reaches the
		// user scope once setActiveUser is called.
		mCredsStorage.storePasswordLocally("passwordKey", "password");

		new Expectations() {
			{
				mConfigurationService.user();
				result = mUserConfiguration;

				// Recording the constructor with the user configuration as its argument lets the
				// test verify calls on the scoped store it creates.
				new ScopedCredentialsStorageServiceImpl(mUserConfiguration);
				result = mUserCreds;
			}
		};
		mCredsStorage.setActiveUser();
		
		new Verifications() {
			{
				mUserCreds.storePassword("passwordKey", "password");
			}
		};

	}
}
