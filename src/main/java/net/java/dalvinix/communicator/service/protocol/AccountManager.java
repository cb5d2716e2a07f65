package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.*;

/**
 * Loads the accounts stored in the configuration. Each time a
 * {@link ProtocolProviderFactory} is registered, the accounts of its
 * protocol are read from the configuration and the enabled ones are loaded
 * through it, so that their providers are registered as
 * {@link ProtocolProviderService}s; then listeners are told
 * STORED_ACCOUNTS_LOADED for that factory.
 */
public class AccountManager
{
    private static final Logger logger = Logger.getLogger(AccountManager.class);

    /** The bundle context factories are looked up in. */
    private final BundleContext bundleContext;

    /** The accounts read from the configuration (and installed since). */
    private final List<AccountID> storedAccounts = new ArrayList<>();

    /** The listeners. */
    private final List<AccountManagerListener> listeners = new ArrayList<>();

    /** Loads the stored accounts of each factory that gets registered. */
    private final ServiceListener factoryListener = new ServiceListener()
    {
        @Override
        public void serviceChanged(ServiceEvent event)
        {
            if (event.getType() != ServiceEvent.REGISTERED)
                return;
            Object service = bundleContext.getService(event.getServiceReference());
            if (service instanceof ProtocolProviderFactory)
                loadStoredAccounts((ProtocolProviderFactory) service);
        }
    };

    /**
     * Creates the account manager and loads the stored accounts of the
     * factories registered now and later.
     *
     * @param bundleContext the bundle context
     */
    public AccountManager(BundleContext bundleContext)
    {
        this.bundleContext = bundleContext;

        try
        {
            bundleContext.addServiceListener(factoryListener,
                "(" + Constants.OBJECTCLASS + "="
                    + ProtocolProviderFactory.class.getName() + ")");
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Bad filter", e);
        }

        for (ProtocolProviderFactory factory : getFactories())
            loadStoredAccounts(factory);
    }

    /**
     * Stops following factory registrations.
     */
    public void stop()
    {
        bundleContext.removeServiceListener(factoryListener);
    }

    /**
     * Adds a listener.
     *
     * @param listener the listener
     */
    public void addListener(AccountManagerListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void removeListener(AccountManagerListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the stored accounts of all protocols.
     *
     * @return the accounts
     */
    public Collection<AccountID> getStoredAccounts()
    {
        synchronized (storedAccounts)
        {
            return new ArrayList<>(storedAccounts);
        }
    }

    /**
     * Returns the stored accounts of a protocol.
     *
     * @param protocolName the protocol name, in any case
     * @return the accounts
     */
    public List<AccountID> getStoredAccountsforProtocol(String protocolName)
    {
        List<AccountID> accounts = new ArrayList<>();
        for (AccountID accountID : getStoredAccounts())
        {
            if (accountID.getProtocolName().equalsIgnoreCase(protocolName))
                accounts.add(accountID);
        }
        return accounts;
    }

    /**
     * Whether an account is loaded (its provider is registered).
     *
     * @param accountID the account
     * @return whether it is
     */
    public boolean isAccountLoaded(AccountID accountID)
    {
        ProtocolProviderFactory factory = getFactory(accountID.getProtocolName());
        return factory != null && factory.isAccountRegistered(accountID);
    }

    /**
     * Loads an account through its protocol's factory and tells the
     * listeners. Does nothing if it is loaded.
     *
     * @param accountID the account
     * @throws OperationFailedException if no factory is registered for its
     * protocol
     */
    public void loadAccount(AccountID accountID)
        throws OperationFailedException
    {
        ProtocolProviderFactory factory = getFactoryOrFail(accountID);
        addStoredAccount(accountID);
        if (factory.loadAccount(accountID))
            fireEvent(AccountManagerEvent.ACCOUNT_LOADED, factory, accountID);
    }

    /**
     * Unloads an account (it stays stored) and tells the listeners.
     *
     * @param accountID the account
     * @throws OperationFailedException if no factory is registered for its
     * protocol
     */
    public void unloadAccount(AccountID accountID)
        throws OperationFailedException
    {
        ProtocolProviderFactory factory = getFactoryOrFail(accountID);
        if (factory.unloadAccount(accountID))
            fireEvent(AccountManagerEvent.ACCOUNT_REMOVED, factory, accountID);
    }

    /**
     * Removes an account from the configuration and from the stored accounts.
     *
     * @param factory the factory of the account's protocol
     * @param accountID the account
     * @return true if it was stored in the configuration
     */
    public boolean removeStoredAccount(ProtocolProviderFactory factory, AccountID accountID)
    {
        synchronized (storedAccounts)
        {
            storedAccounts.remove(accountID);
        }
        return factory.removeStoredAccount(accountID);
    }

    /**
     * Brings the loaded accounts in line with the stored ones: a loaded
     * account that is now disabled is unloaded, a stored enabled account that
     * is not loaded is loaded, a loaded account whose properties changed in
     * the configuration is reloaded, and an account no longer in the
     * configuration is unloaded and forgotten.
     */
    public void accountsChanged()
    {
        for (ProtocolProviderFactory factory : getFactories())
        {
            Map<String, Map<String, String>> configured = new HashMap<>();
            Set<String> enabled = new HashSet<>();
            for (Map<String, String> properties : factory.getStoredAccountProperties())
            {
                AccountID stored = factory.createAccountID(
                    properties.get(ProtocolProviderFactory.USER_ID), properties);
                configured.put(stored.getAccountUniqueID(), stored.getAccountProperties());
                if (stored.isEnabled())
                    enabled.add(stored.getAccountUniqueID());
            }

            for (AccountID accountID : getStoredAccountsforProtocol(factory.getProtocolName()))
            {
                Map<String, String> properties
                    = configured.remove(accountID.getAccountUniqueID());
                boolean loaded = factory.isAccountRegistered(accountID);

                if (properties == null || !enabled.contains(accountID.getAccountUniqueID()))
                {
                    if (loaded && factory.unloadAccount(accountID))
                        fireEvent(AccountManagerEvent.ACCOUNT_REMOVED, factory, accountID);
                    if (properties == null)
                    {
                        synchronized (storedAccounts)
                        {
                            storedAccounts.remove(accountID);
                        }
                    }
                }
                else if (!loaded)
                {
                    if (factory.loadAccount(accountID))
                        fireEvent(AccountManagerEvent.ACCOUNT_LOADED, factory, accountID);
                }
                else if (!properties.equals(accountID.getAccountProperties()))
                {
                    reload(factory, accountID, properties);
                }
            }

            for (Map<String, String> properties : configured.values())
                loadStoredAccount(factory, properties);
        }
    }

    /**
     * Reloads a loaded account with new properties.
     */
    private void reload(ProtocolProviderFactory factory,
                        AccountID accountID,
                        Map<String, String> properties)
    {
        logger.info("Reloading changed account " + accountID);
        accountID.setReloading(true);
        try
        {
            factory.unloadAccount(accountID);
            for (Map.Entry<String, String> entry : properties.entrySet())
                accountID.putAccountProperty(entry.getKey(), entry.getValue());
            for (String key : accountID.getAccountProperties().keySet())
            {
                if (!properties.containsKey(key))
                    accountID.removeAccountProperty(key);
            }
            factory.loadAccount(accountID);
        }
        finally
        {
            accountID.setReloading(false);
        }
    }

    /**
     * Reads the stored accounts of a factory's protocol, loads the enabled
     * ones and tells the listeners STORED_ACCOUNTS_LOADED.
     *
     * @param factory the factory
     */
    private void loadStoredAccounts(ProtocolProviderFactory factory)
    {
        logger.info("Loading stored accounts of " + factory.getProtocolName());
        for (Map<String, String> properties : factory.getStoredAccountProperties())
            loadStoredAccount(factory, properties);

        fireEvent(AccountManagerEvent.STORED_ACCOUNTS_LOADED, factory, null);
    }

    /**
     * Adds one stored account and loads it if it is enabled.
     */
    private void loadStoredAccount(ProtocolProviderFactory factory,
                                   Map<String, String> properties)
    {
        try
        {
            AccountID accountID = factory.createAccountID(
                properties.get(ProtocolProviderFactory.USER_ID), properties);
            addStoredAccount(accountID);

            if (!accountID.isEnabled())
            {
                logger.info("Not loading disabled account " + accountID);
            }
            else if (factory.loadAccount(accountID))
            {
                fireEvent(AccountManagerEvent.ACCOUNT_LOADED, factory, accountID);
            }
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to load a stored " + factory.getProtocolName() + " account", e);
        }
    }

    /**
     * Adds an account to the stored accounts if it is not there.
     */
    private void addStoredAccount(AccountID accountID)
    {
        synchronized (storedAccounts)
        {
            if (!storedAccounts.contains(accountID))
                storedAccounts.add(accountID);
        }
    }

    /**
     * Tells the listeners of an event.
     */
    private void fireEvent(int type, ProtocolProviderFactory factory, AccountID accountID)
    {
        AccountManagerEvent event = new AccountManagerEvent(this, type, factory, accountID);
        List<AccountManagerListener> copy;
        synchronized (listeners)
        {
            copy = new ArrayList<>(listeners);
        }
        for (AccountManagerListener listener : copy)
        {
            try
            {
                listener.handleAccountManagerEvent(event);
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + event, e);
            }
        }
    }

    /**
     * Returns the factory of an account's protocol, or throws.
     */
    private ProtocolProviderFactory getFactoryOrFail(AccountID accountID)
        throws OperationFailedException
    {
        ProtocolProviderFactory factory = getFactory(accountID.getProtocolName());
        if (factory == null)
        {
            throw new OperationFailedException(
                "No factory for protocol " + accountID.getProtocolName(),
                OperationFailedException.GENERAL_ERROR);
        }
        return factory;
    }

    /**
     * Returns the registered factory of a protocol, or null.
     *
     * @param protocolName the protocol name, in any case
     * @return the factory
     */
    private ProtocolProviderFactory getFactory(String protocolName)
    {
        for (ProtocolProviderFactory factory : getFactories())
        {
            if (factory.getProtocolName().equalsIgnoreCase(protocolName))
                return factory;
        }
        return null;
    }

    /**
     * Returns the registered factories.
     */
    private List<ProtocolProviderFactory> getFactories()
    {
        List<ProtocolProviderFactory> factories = new ArrayList<>();
        try
        {
            Collection<ServiceReference<ProtocolProviderFactory>> refs
                = bundleContext.getServiceReferences(ProtocolProviderFactory.class, null);
            for (ServiceReference<ProtocolProviderFactory> ref : refs)
            {
                ProtocolProviderFactory factory = bundleContext.getService(ref);
                if (factory != null)
                {
                    factories.add(factory);
                    bundleContext.ungetService(ref);
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Bad filter", e);
        }
        return factories;
    }
}
