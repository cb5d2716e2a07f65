/*
 * Declares a credentials store split into global and user scopes, with active-user selection and
 * local password saving.
 */
package net.java.dalvinix.communicator.service.credentialsstorage;

public interface CredentialsStorageService {
	
	ScopedCredentialsStorageService global();
	ScopedCredentialsStorageService user();
	
	void setActiveUser();
	
	void storePasswordLocally(final String userIDPropertyName, final String userPassword);
}
