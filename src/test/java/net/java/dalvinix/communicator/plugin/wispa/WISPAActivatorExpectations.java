package net.java.dalvinix.communicator.plugin.wispa;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * JMockit expectations that make the static service getters on WISPAActivator return the mocks
 * held in a ServiceMap.
 */
public class WISPAActivatorExpectations
{
    /**
     * Constructor for WISPAActivatorExpectations, sets up the expected result of the simple
     * service getters on WISPAActivator (getConfigurationService etc.) so that
     * they return the services held in the given ServiceMap. This allows a
     * test to supply a @Mocked instance of each service interface.
     * WARNING: Any services that you may need to use in the test itself
     * must be requested from the ServiceMap object or some other means of
     * accessing the expectation results.
     */
    public WISPAActivatorExpectations(ServiceMap serviceMap)
    {
        // Services are looked up by the simple name of their interface, e.g.
        // "ConfigurationService", so each must be stored in the map under that name.
        ConfigurationService configService =
                (ConfigurationService) serviceMap.get(ConfigurationService.class.getSimpleName());
        ThreadingService threadingService =
                (ThreadingService) serviceMap.get(ThreadingService.class.getSimpleName());
        CertificateService certificateService =
                (CertificateService) serviceMap.get(CertificateService.class.getSimpleName());
        AnalyticsService analyticsService =
                (AnalyticsService) serviceMap.get(AnalyticsService.class.getSimpleName());

        // Only these getters of WISPAActivator are replaced; a test that never calls one is
        // unaffected by it.
        new MockUp<WISPAActivator>()
        {
            @Mock
            public ConfigurationService getConfigurationService()
            {
                return configService;
            }

            @Mock
            public ThreadingService getThreadingService()
            {
                return threadingService;
            }

            @Mock
            public CertificateService getCertificateService()
            {
                return certificateService;
            }

            @Mock
            public AnalyticsService getAnalyticsService()
            {
                return analyticsService;
            }
        };
    }
}
