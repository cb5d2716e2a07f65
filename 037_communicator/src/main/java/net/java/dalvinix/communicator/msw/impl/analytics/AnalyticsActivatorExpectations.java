package net.java.dalvinix.communicator.msw.impl.analytics;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;

/**
 * A JMockit Expectations class for use in testing the AnalyticsActivator
 */
public final class AnalyticsActivatorExpectations extends Expectations
{
    /**
     * Public constructor
     *
     * @param serviceMap - a map of all the services passed from the Unit Test
     */
    public AnalyticsActivatorExpectations(final ServiceMap serviceMap) {
        // Passing the class makes JMockit partly mock AnalyticsActivator. Only the static calls
        // recorded below are replaced, and the rest keep their real code.
        super(AnalyticsActivator.class);

        // Services
        final ConfigurationService configurationService =
            (ConfigurationService) serviceMap.get("ConfigurationService");

        final GlobalDisplayDetailsService globalDisplayDetails =
            (GlobalDisplayDetailsService) serviceMap.get("GlobalDisplayDetailsService");

        final CommPortalService commPortalService =
            (CommPortalService) serviceMap.get("CommPortalService");

        final VersionService versionService =
            (VersionService) serviceMap.get("VersionService");

        // Each recorded call returns the matching service from the test's map. minTimes = 0 keeps
        // the test from failing when a getter is never called.
        AnalyticsActivator.getConfigService();

        result = configurationService;

        minTimes = 0;

        AnalyticsActivator.getGlobalDisplayDetailsService();

        result = globalDisplayDetails;

        minTimes = 0;

        AnalyticsActivator.getCPService();

        result = commPortalService;

        minTimes= 0;

        AnalyticsActivator.getVersionService();

        result = versionService;

        minTimes= 0;

        AnalyticsActivator.getSessionId();
        // A fixed session id makes the JSON under test predictable.
        result = "SESSION ID";
        minTimes=0;
    }
}
