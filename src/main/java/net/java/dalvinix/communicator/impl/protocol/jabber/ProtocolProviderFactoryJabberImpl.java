/*
 * Creates, initializes and reloads the providers of Jabber accounts, tied to the Jabber bundle's
 * context and protocol name.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * Creates and loads the providers of Jabber accounts.
 */
public class ProtocolProviderFactoryJabberImpl
    extends ProtocolProviderFactory
{
    /**
     * Creates the factory.
     */
    public ProtocolProviderFactoryJabberImpl()
    {
        super(JabberActivator.getBundleContext(), ProtocolNames.JABBER);
    }

    @Override
    protected ProtocolProviderService createService(String userID, AccountID accountID)
    {
        ProtocolProviderServiceJabberImpl provider = new ProtocolProviderServiceJabberImpl();
        // initialize must come before the provider is returned, since it sets the account and
        // creates every operation set.
        provider.initialize(userID, accountID);
        return provider;
    }

    @Override
    protected AccountID createAccountID(String userID, Map<String, String> accountProperties)
    {
        return new JabberAccountID(userID, accountProperties);
    }

    @Override
    public void modifyAccount(ProtocolProviderService protocolProvider,
                              Map<String, String> accountProperties)
    {
        AccountID accountID = protocolProvider.getAccountID();
        // The provider is unloaded first, then the new properties are merged and stored, and the
        // account is loaded again, so the new provider is built from them.
        unloadAccount(accountID);
        // putAll merges the map: properties not in accountProperties keep their old values, and
        // none are removed.
        accountID.getAccountProperties().putAll(accountProperties);
        storeAccount(accountID);
        loadAccount(accountID);
    }
}
