/*
 * Checks that GlobalStatusServiceImpl notifies a registered GlobalStatusChangeListener when a
 * protocol provider is added. The setup uses JMockit MockUps to replace the static accessors of
 * GuiActivator, ProtocolProviderActivator, UtilActivator, AccountUtils and
 * DiagnosticsServiceRegistrar so they return the mocked services. It records the configuration and
 * resource lookups and only then constructs the service. Each test records the provider's protocol
 * name, fakes ConfigurationUtils.isPhoneServiceEnabled, adds the listener, adds the provider and
 * counts onStatusChanged calls. The expected count is one for Jabber either way and for SIP with
 * phone service on, and zero for SIP with it off.
 */
package net.java.dalvinix.communicator.impl.gui.main.presence;

import java.beans.PropertyChangeListener;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestGlobalStatusServiceImpl
{
    //FIELDS

    @Mocked
    GlobalStatusService.GlobalStatusChangeListener dummyListener;

    @Mocked
    ProtocolProviderService protocolProviderService;

    @Mocked
    ConfigurationService configurationService;

    /**
     * userConfigService and globalConfigService are two mocks of the same type, told apart because
     * configurationService.user() and global() are recorded to return different ones.
     */
    @Mocked
    ScopedConfigurationService userConfigService;

    @Mocked
    ScopedConfigurationService globalConfigService;

    @Mocked
    ResourceManagementService resourceManagementService;

    @Mocked
    BundleContext mBundleContext;

    @Mocked
    ThreadingService threadingService;

    @Mocked
    AnalyticsService analyticsService;

    /**
     * Each setup run rebuilds this after the mocks are in place, so every test starts from a fresh
     * instance.
     */
    GlobalStatusServiceImpl
        mGlobalStatusServiceImpl;

    //INITIALISATION

    /**
     * Setup actions:
     * <p>
     * Specify mocks' behavior
     */
    @Before
    public void methodToRunBeforeEachTest()
    {
        // This MockUp replaces these GuiActivator methods for the test, each returning the
        // matching @Mocked field, so no activator state has to be set up.
        new MockUp<GuiActivator>()
        {
            @Mock
            public ConfigurationService getConfigurationService()
            {
                return configurationService;
            }
            @Mock
            public ResourceManagementService getResources()
            {
                return resourceManagementService;
            }
            @Mock
            ThreadingService getThreadingService()
            {
                return threadingService;
            }
            @Mock
            AnalyticsService getAnalyticsService()
            {
                return analyticsService;
            }
        };

        new MockUp<ProtocolProviderActivator>()
        {
            @Mock
            public ResourceManagementService getResourceService()
            {
                return resourceManagementService;
            }
        };

        // getImAccount returns null here, so the code under test sees no IM account.
        new MockUp<AccountUtils>()
        {
            @Mock
            public AccountID getImAccount()
            {
                return null;
            }
        };

        // The empty body makes state dumper registration a no-op, so any registration during the
        // test does nothing and needs no BundleContext setup.
        new MockUp<DiagnosticsServiceRegistrar>()
        {
            @Mock
            public void registerStateDumper(StateDumper stateDumper,
                                            BundleContext bc){}
        };

        new MockUp<UtilActivator>()
        {
            @Mock
            public ResourceManagementService getResources()
            {
                return resourceManagementService;
            }

            @Mock
            public ConfigurationService getConfigurationService()
            {
                return configurationService;
            }
        };

        // minTimes = 0 keeps these lookups optional, so the test passes whether or not they are
        // made.
        new Expectations()
        {{
            configurationService.user();
            result = userConfigService;
            minTimes = 0;

            // For the custom status key, the user scoped configuration yields "default" instead of
            // the empty default passed in.
            userConfigService.getString(
                "net.java.dalvinix.communicator.protocol.presence.CUSTOM_STATUS", "");
            result = "default";
            minTimes = 0;

            resourceManagementService.getI18NString(
                "service.protocol.status.UNKNOWN");
            result = "unknown";
            minTimes = 0;

            // Unlike its neighbours this has no minTimes, so construction or the test must
            // schedule at least one CancellableRunnable on the threading service, or the test
            // fails.
            threadingService.schedule(anyString, (CancellableRunnable) any,
                                      anyLong);

            configurationService.global();
            result = globalConfigService;
            minTimes = 0;

            globalConfigService.addPropertyChangeListener(
                (PropertyChangeListener) any);
            minTimes = 0;
        }};

        // The service is constructed last, after every MockUp and expectation is in place, so any
        // service lookups it makes are answered by the mocks.
        mGlobalStatusServiceImpl = new GlobalStatusServiceImpl();
    }

    //TESTS

    /**
     * Test that status changed when adding a Jabber provider with phone
     * service enabled
     */
    @Test
    public void testAddJabberProviderVoIPEnabled()
    {
        // getProtocolDisplayName and getProtocolName are recorded without minTimes, so addProvider
        // must call both.
        new Expectations()
        {{
            protocolProviderService.getProtocolDisplayName();
            result = "Jabber";
            protocolProviderService.getProtocolName();
            result = "Jabber";
        }};

        // This is installed before addProvider, so the phone service setting, true in this test,
        // is in effect when the provider is handled.
        new MockUp<ConfigurationUtils>()
        {
            @Mock
            public boolean isPhoneServiceEnabled()
            {
                return true;
            }
        };

        // The listener must be registered before addProvider, or a notification would not be
        // counted.
        mGlobalStatusServiceImpl.addStatusChangeListener(dummyListener);

        mGlobalStatusServiceImpl.addProvider(protocolProviderService);

        // times = 1 demands exactly one onStatusChanged call, so a second notification fails the
        // test just as a missing one does.
        new Verifications()
        {{
            dummyListener.onStatusChanged();
            times = 1;
        }};
    }
    /**
     * Test that status changed when adding not Phone Provider disabled
     */
    @Test
    public void testAddJabberProviderVoIPDisabled()
    {
        new Expectations()
        {{
            protocolProviderService.getProtocolDisplayName();
            result = "Jabber";
            protocolProviderService.getProtocolName();
            result = "Jabber";

        }};

        // This is the same Jabber provider as the previous test but with phone service off, and
        // the expected count stays at one.
        new MockUp<ConfigurationUtils>()
        {
            @Mock
            public boolean isPhoneServiceEnabled()
            {
                return false;
            }
        };

        mGlobalStatusServiceImpl.addStatusChangeListener(dummyListener);

        mGlobalStatusServiceImpl.addProvider(protocolProviderService);

        new Verifications()
        {{
            dummyListener.onStatusChanged();
            times = 1;
        }};
    }

    /**
     * Test that status changed when adding Phone Provider enabled
     */
    @Test
    public void testAddSIPProviderVoIPEnabled()
    {
        new Expectations()
        {{
            protocolProviderService.getProtocolDisplayName();
            result = "SIP";
            protocolProviderService.getProtocolName();
            result = "SIP";

        }};

        // A SIP provider with phone service on is expected to notify once.
        new MockUp<ConfigurationUtils>()
        {
            @Mock
            public boolean isPhoneServiceEnabled()
            {
                return true;
            }
        };

        mGlobalStatusServiceImpl.addStatusChangeListener(dummyListener);

        mGlobalStatusServiceImpl.addProvider(protocolProviderService);

        new Verifications()
        {{
            dummyListener.onStatusChanged();
            times = 1;
        }};
    }
    /**
     * Test that status doesn't change when adding Phone Provider disabled
     */
    @Test
    public void testAddSIPProviderVoIPDisabled()
    {
        // Only getProtocolDisplayName is recorded here, so, unlike the other tests, this case does
        // not require getProtocolName to be called.
        new Expectations()
        {{
            protocolProviderService.getProtocolDisplayName();
            result = "SIP";
        }};

        new MockUp<ConfigurationUtils>()
        {
            @Mock
            public boolean isPhoneServiceEnabled()
            {
                return false;
            }
        };

        mGlobalStatusServiceImpl.addStatusChangeListener(dummyListener);

        mGlobalStatusServiceImpl.addProvider(protocolProviderService);

        new Verifications()
        {{
            // times = 0 expects the listener never to be told of a change for a SIP provider while
            // phone service is off.
            dummyListener.onStatusChanged();
            times = 0;
        }};
    }

}
