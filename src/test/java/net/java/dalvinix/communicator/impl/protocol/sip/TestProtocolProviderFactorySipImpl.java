package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.HashMap;
import java.util.Map;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Tests the ProtocolProviderFactorySipImpl instance
 */
public final class TestProtocolProviderFactorySipImpl
{
    /**
     * setup a mock For ResourceManagementServiceImpl dependency
     */
    @Mocked
    ResourceManagementServiceImpl mockResourceManagementService;

    /**
     * setup a mock For ConfigurationServiceImpl dependency
     */
    @Mocked
    ConfigurationServiceImpl mockConfigService;

    /**
     * setup a mock For BundleContext dependency
     */
    @Mocked
    BundleContext mockContext;

    /**
     * ConfigurationUtils instance whose static and constructor initialization
     * are stubbed out
     */
    ConfigurationUtils mConfigurationUtils;

    /**
     * The instance of the ProtocolProviderFactorySipImpl that we'll be testing.
     */
    ProtocolProviderFactorySipImpl mTestFactory;

    private ServiceMap mServiceMap;

    /**
     * What ConfigurationUtils.isCallingEnabled() answers in a test.
     */
    private boolean callingEnabled;


    /**
     * Runs before every test, so each test gets a new factory and freshly recorded expectations.
     */
    @Before
    public void methodToRunBeforeEachTest()
    {
        // put the service instances in a map so they can be retrieved
        // statically
        initDependencies();

        // instantiate all known SIP mandatory dependencies (and configure them
        // with the map we just prepped).
        new ProtocolProviderActivatorExpectations(mServiceMap);

        // instant all SIP specific mandatory dependencies that are specifically
        // necessary.
        new MockUp<SipActivator>()
        {
            // Optional, so a test whose path never asks SipActivator for the context or
            // resources still passes.
            @Mock
            BundleContext getBundleContext()
            {
                return mockContext;
            }

            @Mock
            ResourceManagementServiceImpl getResources()
            {
                return mockResourceManagementService;
            }
        };

        // instantiate ConfigurationUtils mocks
        // because the ConfigurationUtils triggers statics, its static
        // initializer and constructor are stubbed out.
        new MockUp<ConfigurationUtils>()
        {
            /**
             * Prevent static initialization behavior
             */
            @Mock()
            void $clinit()
            {}


            /**
             * Prevent constructor initialization (await expectations to define
             * behavior as needed).
             */
            @Mock
            public void $init()
            {}

            @Mock
            boolean isCallingEnabled()
            {
                return callingEnabled;
            }
        };
        // Created only after the MockUp above is in place, so neither the static initializer nor
        // the constructor of ConfigurationUtils runs. Moving this above the MockUp would run the
        // real initialization.
        this.mConfigurationUtils = new ConfigurationUtils();

        // this is our subject!
        this.mTestFactory = new ProtocolProviderFactorySipImpl();

        // stub out the dialog bit on the factory
        new Expectations(mTestFactory)
        {
            {
                // stub out noSIPConfigErrorDialog()
                mTestFactory.noSIPConfigErrorDialog();
                // This is a partial mock: only noSIPConfigErrorDialog is stubbed and the rest of
                // the factory runs for real. minTimes = 0 keeps setup from demanding the call, and
                // each test checks the count itself.
                minTimes = 0;
            }
        };

    }


    /**
     * Fills the map that ProtocolProviderActivatorExpectations is given next, so it must run
     * first.
     */
    private void initDependencies()
    {
        this.mServiceMap = new ServiceMap();

        // the factory requires the ResourceManagementService, configure it
        // accordingly.
        this.mServiceMap.put(mockResourceManagementService);

        // ProtocolProviderFactory requires a ConfigurationServiceImpl
        // instance.
        this.mServiceMap.put(mockConfigService);
    }


    /**
     * On Factory.createAccount it must be that a null reference to
     * accountProperties map must be given and sadness will happen
     */
    @Test
    public void createAccountWithoutAccountProperties()
    {

        // ensure Calling is enabled in order to run the test as intended.
        callingEnabled = true;


        try
        {
            this.mTestFactory.createAccount(null);
        }
        catch (NullPointerException npe)
        {
            // The message is compared exactly, so rewording it in the factory fails this test.
            Assert.assertEquals(npe.getMessage(),
                "The specified property map was null");

        }

        new Verifications()
        {
            {
                // verify SIPConfigErrorDialog is invoked once
                mTestFactory.noSIPConfigErrorDialog();
                // Exactly one call is required here, unlike the optional recording in setup.
                times = 1;
            }
        };
    }


    /**
     * On Factory.createAccount, if an empty accountProperties map is provided
     * then a null reference to userId must be detected and as a consequence
     * sadness happens
     */
    @Test
    public void createAccountWithoutUserId()
    {

        // Non-null but empty, so the null-map check is passed and the missing USER_ID is what is
        // reached.
        Map<String, String> accountProperties = new HashMap<String, String>();

        // ensure Calling is enabled in order to run the test as intended.
        callingEnabled = true;

        try
        {
            this.mTestFactory.createAccount(accountProperties);
        }
        catch (NullPointerException npe)
        {
            Assert.assertEquals(npe.getMessage(),
                "The account properties contained no user id.");

        }

        new Verifications()
        {
            {
                // verify SIPConfigErrorDialog is invoked once
                mTestFactory.noSIPConfigErrorDialog();
                times = 1;
            }
        };
    }


    /**
     * On Factory.createAccount, if an accountProperties map with userId is
     * provided then an account is created
     */
    @Test
    public void createAccountWithSomeConfig()
    {
        // ensure Calling is enabled in order to run the test as intended.
        callingEnabled = true;

        Map<String, String> accountProperties = new HashMap<String, String>();
        // The user id is the only property supplied.
        accountProperties.put("USER_ID", "aUserId");

        AccountID accountId = null;
        try
        {
            accountId = this.mTestFactory.createAccount(accountProperties);
        }
        finally
        {
            // Runs whether or not createAccount throws; if it throws, accountId is still null and
            // this assertion fails.
            Assert.assertNotNull(accountId);
        }

        new Verifications()
        {
            {
                // verify SIPConfigErrorDialog was never called
                mTestFactory.noSIPConfigErrorDialog();
                // Zero calls: a map carrying a user id must not bring up the dialog.
                times = 0;
            }
        };
    }


    /**
     * With Calling disabled, the error dialog must not be shown.
     */
    @Test
    public void createAccountWithoutCallingEnabled()
    {

        // ensure Calling is disabled in order to run the test as intended.
        callingEnabled = false;


        try
        {
            this.mTestFactory.createAccount(null);
        }
        catch (NullPointerException npe)
        {
            Assert.assertEquals(npe.getMessage(),
                "The specified property map was null");

        }

        new Verifications()
        {
            {
                // verify SIPConfigErrorDialog was never called
                mTestFactory.noSIPConfigErrorDialog();
                times = 0;
            }
        };
    }
}
