/*
 * Creates and installs accounts for the GroupContacts protocol, building one
 * ProtocolProviderServiceGroupContactsImpl per service request. installAccount fills in USER_ID
 * and, if absent, PROTOCOL_NAME, rejects an account that is already registered, stores it and
 * loads it at once. If loading throws, the stored account is removed again before the exception
 * goes to the caller. Modifying an account does nothing.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

public class ProtocolProviderFactoryGroupContactsImpl extends ProtocolProviderFactory
{
	private static final Logger sLog = Logger.getLogger(ProtocolProviderFactoryGroupContactsImpl.class);

	public ProtocolProviderFactoryGroupContactsImpl(BundleContext bundleContext)
	{
		super(bundleContext, "GroupContacts");
		sLog.debug("Created Group Contacts Protocol provider factory");
	}

	@Override
	protected ProtocolProviderService createService(String userID, AccountID accountID)
	{
		sLog.info("Creating Group Contacts service for user id " + userID);
		ProtocolProviderService service =
			new ProtocolProviderServiceGroupContactsImpl(accountID);

		// The account is stored only after the provider has been built.
		storeAccount(accountID);
		return service;
	}

	/**
	 * Our version of install account loads the account immediately after
	 * storing it, before returning from this method.
	 */
	@Override
	public AccountID installAccount(String userID, Map<String, String> accountProperties)
		throws IllegalArgumentException, IllegalStateException
	{
        sLog.debug("Install account with ID " + userID);

        // The caller's map is changed in place: USER_ID is always overwritten with userID, and
        // PROTOCOL_NAME is only added when missing.
        accountProperties.put("USER_ID", userID);

        // Store the protocol name with the rest of the account info if it
        // isn't there already.
        if (!accountProperties.containsKey("PROTOCOL_NAME"))
        {
            accountProperties.put("PROTOCOL_NAME", getProtocolName());
        }

        AccountID accountID = createAccountID(userID, accountProperties);

        // A duplicate is found by looking the new AccountID up in registeredAccounts, so
        // installing an equal AccountID a second time throws before anything is stored.
        if (registeredAccounts.containsKey(accountID))
            throw new IllegalStateException("An account for id " + userID + " was already installed!");

        storeAccount(accountID, false);

        try
        {
            // Load the account in the OSGi framework.
            accountID = loadAccount(accountProperties);
        }
        catch (RuntimeException e)
        {
            sLog.error("Error loading account", e);
            // The store made above is undone before the same exception is rethrown.
            removeStoredAccount(accountID);
            throw e;
        }

        return accountID;
	}

	@Override
	protected AccountID createAccountID(String userID, Map<String, String> accountProperties)
	{
		// When SERVER_ADDRESS is absent from the properties, null is passed on as the server
		// address.
		String serverAddress = accountProperties.get("SERVER_ADDRESS");
		return new GroupContactAccountID(userID,
				                         accountProperties,
				                         getProtocolName(),
				                         serverAddress);
	}

	@Override
	public void modifyAccount(ProtocolProviderService protocolProvider,
								Map<String, String> accountProperties) throws NullPointerException
	{
		// Can't modify GroupContacts
		return;
	}
}
