package net.java.dalvinix.communicator.impl.credentialsstorage;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;

public class TestCredentialsStorageServiceImpl {

	CredentialsStorageServiceImpl mCredsStorage;

	/**
	 * Mocking the activator keeps its static getters from running, so only the recorded static
	 * calls below are used.
	 */
	@Mocked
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

				// Recording the constructor with the user configuration as its argument checks that
				// the scoped store is made for the user scope. The class is mocked, so the calls on
				// the store it creates are verified through mUserCreds.
				new ScopedCredentialsStorageServiceImpl(mUserConfiguration);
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
