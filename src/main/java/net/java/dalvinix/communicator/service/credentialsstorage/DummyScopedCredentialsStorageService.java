/*
 * Keeps passwords in an in-memory map keyed by account prefix, while every master-password
 * operation reports false or does nothing.
 */
package net.java.dalvinix.communicator.service.credentialsstorage;

import java.util.HashMap;
import java.util.Map;

public class DummyScopedCredentialsStorageService implements
		ScopedCredentialsStorageService {

	/**
	 * Lives only as long as this instance.
	 */
	private Map<String, String> accountToPasswordMap = new HashMap<String, String>();

	@Override
	public boolean storePassword(String accountPrefix, String password) {
		// Replaces any earlier password for the same prefix and always reports success.
		accountToPasswordMap.put(accountPrefix, password);
		return true;
	}

	@Override
	public String loadPassword(String accountPrefix) {
		// Returns null when nothing was stored for the prefix.
		return accountToPasswordMap.get(accountPrefix);
	}

	@Override
	public boolean removePassword(String accountPrefix) {
		// Reports success even when the prefix had no entry.
		accountToPasswordMap.remove(accountPrefix);
		return true;
	}

	@Override
	public boolean isStoredEncrypted(String accountPrefix) {
		// Passwords are held exactly as given, never encrypted.
		return false;
	}

	@Override
	public boolean isUsingMasterPassword() {
		return false;
	}

	@Override
	public boolean changeMasterPassword(String oldPassword, String newPassword) {
		return false;
	}

	@Override
	public boolean verifyMasterPassword(String master) {
		return false;
	}

	@Override
	public void rotateMasterPassword() {
	}

}
