/*
 * Installs accounts through the generic protocol provider factory: installAccount adds the user ID
 * and protocol name to the properties, builds an account ID with createAccountID, rejects
 * duplicates, stores the account and then loads it, removing the stored entry if loading throws.
 * Subclasses can override createAccountID.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

public abstract class AbstractCPProtocolProviderFactory
        extends ProtocolProviderFactory
{

    private static final Logger sLog = Logger.getLogger(
            AbstractCPProtocolProviderFactory.class);

    protected AbstractCPProtocolProviderFactory(
            BundleContext context, String protocolName)
    {
        super(context, protocolName);
    }

    @Override
    public AccountID installAccount(String userID,
                                    Map<String, String> accountProperties)
            throws IllegalArgumentException, IllegalStateException
    {
        sLog.debug("Install account with ID " + userID);

        // The caller's map is changed in place, so it gains USER_ID and possibly PROTOCOL_NAME.
        accountProperties.put("USER_ID", userID);
        // A PROTOCOL_NAME already present is kept; only a missing one defaults to this factory's
        // name.
        if (!accountProperties.containsKey("PROTOCOL_NAME"))
        {
            accountProperties.put("PROTOCOL_NAME", getProtocolName());
        }
        AccountID accountID = createAccountID(userID, accountProperties);

        if (isAccountRegistered(accountID))
        {
            throw new IllegalStateException(
                    "An account for id " + userID + " was already installed!");
        }
        // Storing happens before loading, so the catch below must remove this entry if loading
        // fails.
        storeAccount(accountID, false);

        try
        {
            // The ID from loadAccount replaces the one built above and is what the caller
            // receives.
            accountID = loadAccount(accountProperties);
            return accountID;
        }
        catch (RuntimeException e)
        {
            sLog.error("Error loading account", e);
            removeStoredAccount(accountID);
            // Rethrown after cleanup so the caller still sees the original failure.
            throw e;
        }

    }

    protected AccountID createAccountID(String userID,
                                        Map<String, String> accountProperties)
    {
        // If SERVER_ADDRESS is absent, Map.get returns null and that null is passed on.
        String serverAddress =
                accountProperties.get("SERVER_ADDRESS");
        return new CommPortalAccountID(userID,
                                       accountProperties,
                                       getProtocolName(),
                                       serverAddress);
    }


}
