/*
 * Provides an inert credentials service whose user and global scopes are two independent in-memory
 * stores.
 */
package net.java.dalvinix.communicator.service.credentialsstorage;

public class DummyCredentialsService implements CredentialsStorageService {

	/**
	 * A separate instance from mGlobalService, so passwords stored through user() are not returned
	 * by global().
	 */
	private ScopedCredentialsStorageService mUserService = new DummyScopedCredentialsStorageService();
	private ScopedCredentialsStorageService mGlobalService = new DummyScopedCredentialsStorageService();

	@Override
	public ScopedCredentialsStorageService global() {
		return mGlobalService;
	}

	@Override
	public ScopedCredentialsStorageService user() {
		return mUserService;
	}

	@Override
	public void setActiveUser() {
	}

	@Override
	public void storePasswordLocally(String userIDPropertyName, String userPassword) {
	}

}
