/*
 * Tests that accounts stored in the user configuration are loaded into providers at start. Each
 * test writes account properties and stores them to disk in a temporary home directory. It then
 * calls startAndListProviders, which boots a Felix framework whose system bundle activators
 * register a configuration service, the ProtocolProviderActivator and a test protocol factory.
 * That method reads back the user IDs of the registered providers and, into the prefixes field,
 * the node the factory finds for each. The home directory is passed through system properties set
 * in setUp and cleared in tearDown.
 */
package net.java.dalvinix.communicator.service.protocol;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.junit.*;
import org.osgi.framework.*;

/**
 * An account stored in the user's configuration is loaded at start, through
 * the factory of its protocol (registered after the account manager), and
 * its provider is registered; once removed from the configuration it is not
 * loaded at the next start.
 */
public class TestAccountLoading
{
    /**
     * The account node: its own value is the node name, and its fields are stored under this
     * prefix plus a dot and the field name.
     */
    private static final String PREFIX = "net.java.dalvinix.communicator.impl.protocol.test.acc1";

    /**
     * A new temporary directory per test keeps each test's stored configuration and Felix cache
     * apart from other tests.
     */
    private File home;

    @Before
    public void setUp()
        throws Exception
    {
        home = Files.createTempDirectory("accounts").toFile();
        // Each ConfigurationServiceImpl made later finds its files through these properties, so
        // they must be set before the first one is built.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
    }

    @After
    public void tearDown()
    {
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testStoredAccountLoadedAtStartAndGoneOnceRemoved()
        throws Exception
    {
        ConfigurationService config = new ConfigurationServiceImpl();
        // The user scope belongs to the active user named in the global scope, so that user is set
        // before any user property.
        config.global().setProperty(ConfigurationService.PROPERTY_ACTIVE_USER, "user1");
        config.user().setProperty(PREFIX, "acc1");
        config.user().setProperty(PREFIX + ".USER_ID", "alice");
        config.user().setProperty(PREFIX + ".ACCOUNT_UID", "Test:alice");
        config.user().setProperty(PREFIX + ".PROTOCOL_NAME", "Test");
        // Both scopes are written at once because the framework start reads through a new
        // ConfigurationServiceImpl, which sees only what is stored.
        config.global().storeConfigurationNow(true);
        config.user().storeConfigurationNow(true);

        assertEquals(Collections.singletonList("alice"), startAndListProviders());

        // A fresh instance loads the stored account, so the removal below applies to what is on
        // disk; the loop removes the node and each of its fields.
        config = new ConfigurationServiceImpl();
        for (String name : config.user().getPropertyNamesByPrefix(PREFIX, false))
            config.user().removeProperty(name);
        config.user().storeConfigurationNow(true);

        // An empty list means the removed account produced no provider at this start.
        assertEquals(Collections.emptyList(), startAndListProviders());
    }

    /**
     * An account written by hand (no ACCOUNT_UID) is found under its node,
     * where the password that worked is kept and read at the next start.
     */
    @Test
    public void testHandWrittenAccountFoundForItsPassword()
        throws Exception
    {
        ConfigurationService config = new ConfigurationServiceImpl();
        config.global().setProperty(ConfigurationService.PROPERTY_ACTIVE_USER, "user1");
        config.user().setProperty(PREFIX, "acc1");
        config.user().setProperty(PREFIX + ".USER_ID", "alice");
        config.user().setProperty(PREFIX + ".PROTOCOL_NAME", "Test");
        config.global().storeConfigurationNow(true);
        config.user().storeConfigurationNow(true);

        assertEquals(Collections.singletonList("alice"), startAndListProviders());
        // Without ACCOUNT_UID the factory still maps the loaded account back to its original node,
        // PREFIX.
        assertEquals(Collections.singletonList(PREFIX), prefixes);
    }

    /** The account nodes the factory found for the providers, at the last start. */
    private final List<String> prefixes = new ArrayList<>();

    /**
     * Starts the framework with a fresh configuration service, the protocol
     * activator and the test protocol's factory, and returns the user IDs
     * of the registered providers.
     */
    private List<String> startAndListProviders()
        throws Exception
    {
        // A fresh instance per start makes each start read only what the tests stored, as a real
        // restart would.
        ConfigurationService config = new ConfigurationServiceImpl();
        BundleActivator configActivator = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class, config, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        BundleActivator factoryActivator = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                Dictionary<String, String> properties = new Hashtable<>();
                // The PROTOCOL property carries the name that matches the stored PROTOCOL_NAME of
                // Test.
                properties.put(ProtocolProviderFactory.PROTOCOL, "Test");
                context.registerService(ProtocolProviderFactory.class,
                                        new TestFactory(context), properties);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };

        Map<String, Object> felixConfig = new HashMap<>();
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix").getPath());
        // Cleaning on first init clears the bundle cache that a previous start left in the same
        // storage directory.
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The activators run in this order, so the configuration service exists before
        // ProtocolProviderActivator starts, and the factory registers after it.
        felixConfig.put("felix.systembundle.activators", Arrays.asList(
            configActivator, new ProtocolProviderActivator(), factoryActivator));

        Felix framework = new Felix(felixConfig);
        // The registry is read right after start returns, so the stored accounts are expected to
        // be loaded by then.
        framework.start();
        try
        {
            BundleContext context = framework.getBundleContext();
            List<String> userIDs = new ArrayList<>();
            ProtocolProviderFactory factory = context.getService(
                context.getServiceReference(ProtocolProviderFactory.class));
            // The list is cleared so that it holds only the nodes found at this start, matched by
            // index to the returned user IDs.
            prefixes.clear();
            for (ServiceReference<ProtocolProviderService> ref
                : context.getServiceReferences(ProtocolProviderService.class, null))
            {
                AccountID accountID = context.getService(ref).getAccountID();
                userIDs.add(accountID.getUserID());
                prefixes.add(factory.findAccountPrefix(accountID));
            }
            return userIDs;
        }
        finally
        {
            // The framework is stopped even when a lookup fails, and the wait for it is capped at
            // 10000 ms, before the next start reuses the storage.
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * The factory of the test protocol: its providers are mocks that know
     * their account.
     */
    private static class TestFactory
        extends ProtocolProviderFactory
    {
        TestFactory(BundleContext context)
        {
            super(context, "Test");
        }

        @Override
        protected ProtocolProviderService createService(String userID, AccountID accountID)
        {
            // A provider that answers only getAccountID is enough, because the test reads nothing
            // else from it.
            ProtocolProviderService provider = mock(ProtocolProviderService.class);
            when(provider.getAccountID()).thenReturn(accountID);
            return provider;
        }

        @Override
        protected AccountID createAccountID(String userID, Map<String, String> properties)
        {
            // An anonymous subclass gives an AccountID for protocol Test that carries the stored
            // properties, with a null service name.
            return new AccountID(userID, properties, "Test", null) {};
        }

        /**
         * Left empty, because these tests never modify an account.
         */
        @Override
        public void modifyAccount(ProtocolProviderService provider, Map<String, String> properties)
        {
        }
    }
}
