/*
 * Checks that the engine's cleanUp cancels both timers it creates. JMockit mocks the configuration
 * service, bundle context, Jabber provider and two Timer instances. Setup puts the mocked services
 * in a ServiceMap, then builds the engine while recorded expectations make its Timer constructions
 * return the mocks.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Timer;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(JMockit.class)
public class TestBGIMAutoPopulationEngine
{
    BGIMAutoPopulationEngine bgimAutoPopulationEngine;

    ServiceMap serviceMap;

    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    BundleContext bundleContext;

    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ProtocolProviderServiceJabberImpl mockJabberProvider;

    @Mocked
    Timer mockContactTimer;

    @Mocked
    Timer mockRetryTimer;

    @Before
    public void init()
    {
        // Runs before the engine is built so the mocked services are already registered.
        initDependencies();
        // Each expectation matches on the name passed to the Timer constructor, so the retry and
        // contact timers map to separate mocks and can be verified independently.
        new Expectations()
        {{
            new Timer("Retry Timer"); result = mockRetryTimer;
            new Timer("Contact Operation Timer"); result = mockContactTimer;
        }};

        bgimAutoPopulationEngine = new BGIMAutoPopulationEngine(mockJabberProvider);
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        ConfigurationServiceExpectations.record(
            configurationService, global, user);
        serviceMap.put(configurationService);

        serviceMap.put(bundleContext);

        new JabberActivatorExpectations(serviceMap);
    }

    @Test
    public void testCleanupCancelsTimers()
    {
        bgimAutoPopulationEngine.cleanUp();

        new Verifications()
        {{
            // Each cancel must have happened at least once, in either order.
            mockRetryTimer.cancel();
            mockContactTimer.cancel();
        }};
    }
}
