package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.osgi.framework.*;

/**
 * Creates the providers of one protocol. Registered as an OSGi service with
 * the property {@link #PROTOCOL} set to the protocol name. It keeps the
 * accounts of its protocol in the user's configuration, under
 * <tt>net.java.dalvinix.communicator.impl.protocol.&lt;protocol&gt;.acc&lt;N&gt;</tt>
 * (one property per account property below that node), and registers each
 * loaded account's provider as a {@link ProtocolProviderService}.
 */
public abstract class ProtocolProviderFactory
{
    private static final Logger logger = Logger.getLogger(ProtocolProviderFactory.class);

    /** The service property (and account property) naming the protocol. */
    public static final String PROTOCOL = "PROTOCOL_NAME";

    /** The account property naming the protocol. */
    public static final String PROTOCOL_NAME = "PROTOCOL_NAME";

    /** The account property holding the user ID. */
    public static final String USER_ID = "USER_ID";

    /** The account property holding the account's unique ID. */
    public static final String ACCOUNT_UID = "ACCOUNT_UID";

    /** The account property holding the name to show for the account. */
    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    /** The account property holding the server address. */
    public static final String SERVER_ADDRESS = "SERVER_ADDRESS";

    /** The account property that hides the account's protocol. */
    public static final String IS_PROTOCOL_HIDDEN = "IS_PROTOCOL_HIDDEN";

    /** The account property that hides the account from the configuration. */
    public static final String IS_ACCOUNT_CONFIG_HIDDEN = "IS_ACCOUNT_CONFIG_HIDDEN";

    /** The account property that disables the account. */
    public static final String IS_ACCOUNT_DISABLED = "IS_ACCOUNT_DISABLED";

    /** The account property holding the preferred transport. */
    public static final String PREFERRED_TRANSPORT = "PREFERRED_TRANSPORT";

    /** The prefix of the configuration of all protocols' accounts. */
    static final String CONFIG_PREFIX = "net.java.dalvinix.communicator.impl.protocol.";

    /** The prefix of the configuration node of each account. */
    static final String ACCOUNT_NODE_PREFIX = "acc";

    /** The loaded accounts and the registrations of their providers. */
    protected final Map<AccountID, ServiceRegistration<ProtocolProviderService>>
        registeredAccounts = new HashMap<>();

    /** The bundle context the providers are registered in. */
    private final BundleContext bundleContext;

    /** The name of this factory's protocol. */
    private final String protocolName;

    /**
     * Creates a factory.
     *
     * @param bundleContext the bundle context to register providers in
     * @param protocolName the name of the protocol
     */
    protected ProtocolProviderFactory(BundleContext bundleContext, String protocolName)
    {
        this.bundleContext = bundleContext;
        this.protocolName = protocolName;
    }

    /**
     * Returns the protocol name.
     *
     * @return the protocol name
     */
    public String getProtocolName()
    {
        return protocolName;
    }

    /**
     * Returns the bundle context the providers are registered in.
     *
     * @return the bundle context
     */
    public BundleContext getBundleContext()
    {
        return bundleContext;
    }

    /**
     * Creates the provider of an account.
     *
     * @param userID the user ID
     * @param accountID the account
     * @return the provider
     */
    protected abstract ProtocolProviderService createService(String userID, AccountID accountID);

    /**
     * Creates the account ID for an account's properties.
     *
     * @param userID the user ID
     * @param accountProperties the account's properties
     * @return the account ID
     */
    protected abstract AccountID createAccountID(String userID,
                                                 Map<String, String> accountProperties);

    /**
     * Changes the properties of an account: the account is unloaded, given
     * the new properties, stored and loaded again (it is marked reloading
     * meanwhile).
     *
     * @param protocolProvider the provider of the account
     * @param accountProperties the new properties
     * @throws NullPointerException if an argument is null
     */
    public void modifyAccount(ProtocolProviderService protocolProvider,
                              Map<String, String> accountProperties)
        throws NullPointerException
    {
        if (protocolProvider == null || accountProperties == null)
            throw new NullPointerException("The provider and the properties must be given");

        AccountID accountID = protocolProvider.getAccountID();
        accountID.setReloading(true);
        try
        {
            unloadAccount(accountID);
            for (Map.Entry<String, String> entry : accountProperties.entrySet())
                accountID.putAccountProperty(entry.getKey(), entry.getValue());
            storeAccount(accountID, true);
            loadAccount(accountID);
        }
        finally
        {
            accountID.setReloading(false);
        }
    }

    /**
     * Installs a new account: stores it and loads it.
     *
     * @param userID the user ID
     * @param accountProperties the account's properties (USER_ID and
     * PROTOCOL_NAME are added)
     * @return the account ID
     * @throws IllegalArgumentException if an argument is not valid
     * @throws IllegalStateException if the account is already installed
     */
    public AccountID installAccount(String userID, Map<String, String> accountProperties)
        throws IllegalArgumentException, IllegalStateException
    {
        return installAccount(userID, accountProperties, null);
    }

    /**
     * Installs a new account with its password: the password is kept in the
     * credentials store before the account loads, as a loaded account is
     * signed in at once.
     *
     * @param userID the user ID
     * @param accountProperties the account's properties
     * @param password the password, or null for none
     * @return the account ID
     */
    public AccountID installAccount(String userID, Map<String, String> accountProperties,
                                    String password)
        throws IllegalArgumentException, IllegalStateException
    {
        if (userID == null || accountProperties == null)
            throw new IllegalArgumentException("userID and properties must be given");

        accountProperties.put(USER_ID, userID);
        if (!accountProperties.containsKey(PROTOCOL_NAME))
            accountProperties.put(PROTOCOL_NAME, getProtocolName());

        AccountID accountID = createAccountID(userID, accountProperties);
        if (isAccountRegistered(accountID))
        {
            throw new IllegalStateException(
                "An account for id " + userID + " was already installed!");
        }

        storeAccount(accountID, false);
        CredentialsStorageService credentials =
            ServiceUtils.getService(bundleContext, CredentialsStorageService.class);
        if (password != null && credentials != null)
            credentials.user().storePassword(findAccountPrefix(accountID), password);
        try
        {
            return loadAccount(accountProperties);
        }
        catch (RuntimeException e)
        {
            logger.error("Error loading account", e);
            removeStoredAccount(accountID);
            throw e;
        }
    }

    /**
     * Creates the account ID for the properties and loads the account.
     *
     * @param accountProperties the account's properties, with USER_ID
     * @return the account ID
     */
    public AccountID loadAccount(Map<String, String> accountProperties)
    {
        AccountID accountID
            = createAccountID(accountProperties.get(USER_ID), accountProperties);
        loadAccount(accountID);
        return accountID;
    }

    /**
     * Loads an account: creates its provider and registers it as a
     * {@link ProtocolProviderService}. Does nothing if it is loaded.
     *
     * @param accountID the account
     * @return true if the account was loaded by this call
     */
    public boolean loadAccount(AccountID accountID)
    {
        synchronized (registeredAccounts)
        {
            if (registeredAccounts.containsKey(accountID))
                return false;

            ProtocolProviderService service
                = createService(accountID.getUserID(), accountID);

            Dictionary<String, String> properties = new Hashtable<>();
            properties.put(PROTOCOL, getProtocolName());
            properties.put(USER_ID, accountID.getUserID());

            ServiceRegistration<ProtocolProviderService> registration
                = bundleContext.registerService(
                    ProtocolProviderService.class, service, properties);
            registeredAccounts.put(accountID, registration);
            logger.info("Loaded account " + accountID);
            return true;
        }
    }

    /**
     * Unloads an account: unregisters and shuts down its provider. The
     * account stays stored.
     *
     * @param accountID the account
     * @return true if the account was loaded
     */
    public boolean unloadAccount(AccountID accountID)
    {
        ServiceRegistration<ProtocolProviderService> registration;
        synchronized (registeredAccounts)
        {
            registration = registeredAccounts.remove(accountID);
        }
        if (registration == null)
            return false;

        ProtocolProviderService provider = null;
        try
        {
            provider = bundleContext.getService(registration.getReference());
        }
        catch (IllegalStateException e)
        {
            logger.warn("Provider of " + accountID + " already unregistered");
        }

        if (provider != null)
        {
            try
            {
                if (provider.isRegistered())
                    provider.unregister();
            }
            catch (OperationFailedException e)
            {
                logger.error("Failed to unregister " + accountID, e);
            }
        }

        try
        {
            registration.unregister();
        }
        catch (IllegalStateException e)
        {
            logger.warn("Registration of " + accountID + " already gone");
        }

        if (provider != null)
            provider.shutdown();

        logger.info("Unloaded account " + accountID);
        return true;
    }

    /**
     * Unloads an account and removes it from the configuration.
     *
     * @param accountID the account
     * @return true if it was stored
     */
    public boolean uninstallAccount(AccountID accountID)
    {
        unloadAccount(accountID);
        return removeStoredAccount(accountID);
    }

    /**
     * Returns the loaded accounts.
     *
     * @return the account IDs
     */
    public ArrayList<AccountID> getRegisteredAccounts()
    {
        synchronized (registeredAccounts)
        {
            return new ArrayList<>(registeredAccounts.keySet());
        }
    }

    /**
     * Whether an account is loaded.
     *
     * @param accountID the account
     * @return whether it is
     */
    public boolean isAccountRegistered(AccountID accountID)
    {
        synchronized (registeredAccounts)
        {
            return registeredAccounts.containsKey(accountID);
        }
    }

    /**
     * Returns the service reference of a loaded account's provider.
     *
     * @param accountID the account
     * @return the reference, or null if it is not loaded
     */
    public ServiceReference<ProtocolProviderService> getProviderForAccount(AccountID accountID)
    {
        ServiceRegistration<ProtocolProviderService> registration;
        synchronized (registeredAccounts)
        {
            registration = registeredAccounts.get(accountID);
        }
        try
        {
            return registration == null ? null : registration.getReference();
        }
        catch (IllegalStateException e)
        {
            return null;
        }
    }

    /**
     * Unloads all accounts (the accounts stay stored).
     */
    public void stop()
    {
        for (AccountID accountID : getRegisteredAccounts())
            unloadAccount(accountID);
    }

    /**
     * Stores an account's properties in the configuration.
     *
     * @param accountID the account
     */
    protected void storeAccount(AccountID accountID)
    {
        storeAccount(accountID, true);
    }

    /**
     * Stores an account's properties in the configuration, under the node
     * it already has or a new one. Properties the account no longer has are
     * removed from its node.
     *
     * @param accountID the account
     * @param isModification whether an existing account is being changed
     */
    protected void storeAccount(AccountID accountID, boolean isModification)
    {
        ScopedConfigurationService config = getUserConfig();
        if (config == null)
        {
            logger.error("No configuration service, account not stored");
            return;
        }

        String protocolPrefix = getProtocolConfigPrefix(accountID.getProtocolName());
        String accountNode = findAccountNode(config, protocolPrefix, accountID);
        if (accountNode == null)
        {
            long id = System.currentTimeMillis();
            while (config.getProperty(protocolPrefix + "." + ACCOUNT_NODE_PREFIX + id) != null)
                id++;
            String nodeName = ACCOUNT_NODE_PREFIX + id;
            accountNode = protocolPrefix + "." + nodeName;
            config.setProperty(accountNode, nodeName);
        }
        else if (!isModification)
        {
            logger.debug("Account " + accountID + " was stored already");
        }

        Map<String, String> properties = accountID.getAccountProperties();
        for (String name : config.getPropertyNamesByPrefix(accountNode, true))
        {
            String key = name.substring(accountNode.length() + 1);
            if (!properties.containsKey(key))
                config.removeProperty(name);
        }
        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            if (entry.getValue() != null)
                config.setProperty(accountNode + "." + entry.getKey(), entry.getValue());
        }
        logger.debug("Stored account " + accountID + " under " + accountNode);
    }

    /**
     * Returns the configuration node an account is stored under (the prefix
     * of its properties, and of its password in the credentials store).
     *
     * @param accountID the account
     * @return the node, or null if the account is not stored
     */
    public String findAccountPrefix(AccountID accountID)
    {
        ScopedConfigurationService config = getUserConfig();
        return config == null ? null : findAccountNode(
            config, getProtocolConfigPrefix(accountID.getProtocolName()), accountID);
    }

    /**
     * Removes an account from the configuration.
     *
     * @param accountID the account
     * @return true if it was stored
     */
    protected boolean removeStoredAccount(AccountID accountID)
    {
        ScopedConfigurationService config = getUserConfig();
        if (config == null)
            return false;

        String accountNode = findAccountNode(
            config, getProtocolConfigPrefix(accountID.getProtocolName()), accountID);
        if (accountNode == null)
            return false;

        for (String name : config.getPropertyNamesByPrefix(accountNode + ".", false))
            config.removeProperty(name);
        config.removeProperty(accountNode);
        logger.info("Removed stored account " + accountID);
        return true;
    }

    /**
     * Returns the properties of the accounts of this protocol stored in the
     * configuration, one map per account.
     *
     * @return the stored accounts' properties
     */
    List<Map<String, String>> getStoredAccountProperties()
    {
        List<Map<String, String>> accounts = new ArrayList<>();
        ScopedConfigurationService config = getUserConfig();
        if (config == null)
            return accounts;

        String protocolPrefix = getProtocolConfigPrefix(getProtocolName());
        for (String accountNode : getAccountNodes(config, protocolPrefix))
        {
            Map<String, String> properties = new HashMap<>();
            for (String name : config.getPropertyNamesByPrefix(accountNode, true))
            {
                String value = config.getString(name);
                if (value != null)
                    properties.put(name.substring(accountNode.length() + 1), value);
            }
            if (properties.get(USER_ID) == null)
            {
                logger.warn("Stored account without user ID: " + accountNode);
                continue;
            }
            accounts.add(properties);
        }
        return accounts;
    }

    /**
     * Returns the configuration prefix of a protocol's accounts.
     *
     * @param protocolName the protocol name
     * @return the prefix
     */
    static String getProtocolConfigPrefix(String protocolName)
    {
        return CONFIG_PREFIX + protocolName.toLowerCase();
    }

    /**
     * Returns the account nodes stored under a protocol's prefix.
     */
    private static List<String> getAccountNodes(ScopedConfigurationService config,
                                                String protocolPrefix)
    {
        List<String> nodes = new ArrayList<>();
        for (String name : config.getPropertyNamesByPrefix(protocolPrefix, true))
        {
            String nodeName = name.substring(protocolPrefix.length() + 1);
            if (nodeName.startsWith(ACCOUNT_NODE_PREFIX)
                && nodeName.equals(config.getString(name)))
            {
                nodes.add(name);
            }
        }
        return nodes;
    }

    /**
     * Returns the node an account is stored under, or null. A node with no
     * ACCOUNT_UID (written by hand, loaded all the same) is found by its USER_ID.
     */
    private static String findAccountNode(ScopedConfigurationService config,
                                          String protocolPrefix,
                                          AccountID accountID)
    {
        for (String accountNode : getAccountNodes(config, protocolPrefix))
        {
            String uid = config.getString(accountNode + "." + ACCOUNT_UID);
            if (accountID.getAccountUniqueID().equals(uid) || (uid == null
                && accountID.getUserID().equals(config.getString(accountNode + "." + USER_ID))))
                return accountNode;
        }
        return null;
    }

    /**
     * Returns the user's configuration, or null if the configuration service
     * is not there.
     */
    private ScopedConfigurationService getUserConfig()
    {
        ConfigurationService config
            = ServiceUtils.getService(bundleContext, ConfigurationService.class);
        return config == null ? null : config.user();
    }
}
