package net.java.dalvinix.communicator.msw.impl.analytics;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;

/**
 * A JMockit fake for use in testing the AnalyticsActivator
 */
public final class AnalyticsActivatorExpectations
{
    /**
     * Public constructor
     *
     * @param serviceMap - a map of all the services passed from the Unit Test
     */
    public AnalyticsActivatorExpectations(final ServiceMap serviceMap) {
        // Services
        final ConfigurationService configurationService =
            (ConfigurationService) serviceMap.get("ConfigurationService");

        final GlobalDisplayDetailsService globalDisplayDetails =
            (GlobalDisplayDetailsService) serviceMap.get("GlobalDisplayDetailsService");

        final CommPortalService commPortalService =
            (CommPortalService) serviceMap.get("CommPortalService");

        final VersionService versionService =
            (VersionService) serviceMap.get("VersionService");

        // Each faked getter returns the matching service from the test's map. The other static
        // methods of AnalyticsActivator keep their real code.
        new MockUp<AnalyticsActivator>()
        {
            @Mock
            ConfigurationService getConfigService()
            {
                return configurationService;
            }

            @Mock
            GlobalDisplayDetailsService getGlobalDisplayDetailsService()
            {
                return globalDisplayDetails;
            }

            @Mock
            CommPortalService getCPService()
            {
                return commPortalService;
            }

            @Mock
            VersionService getVersionService()
            {
                return versionService;
            }

            // A fixed session id makes the JSON under test predictable.
            @Mock
            String getSessionId()
            {
                return "SESSION ID";
            }
        };
    }
}
