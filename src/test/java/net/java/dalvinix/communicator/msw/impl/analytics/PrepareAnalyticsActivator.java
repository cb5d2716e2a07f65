/*
 * Builds a Mockito static mock of AnalyticsActivator whose service getters return a test
 * ServiceMap's entries, so code that fetches services through the activator gets the test's
 * objects.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class PrepareAnalyticsActivator {

    public static MockedStatic<AnalyticsActivator> prepareMocks(
            ServiceMap serviceMap) {
        // Each entry is cast to its expected type, so an entry of another type throws
        // ClassCastException here, before any mock is opened.
        final ConfigurationService configurationService = (ConfigurationService) serviceMap.get("ConfigurationService");
        final CommPortalService commPortalService = ((CommPortalService) serviceMap.get("CommPortalService"));
        final VersionService versionService = ((VersionService) serviceMap.get("VersionService"));
        final CPCos cos = ((CPCos) serviceMap.get("ClassOfServiceService"));
        // The AnalyticsService key holds the analytics URL as a String, not a service object.
        final String analyticsUrl = (String) serviceMap.get("AnalyticsService");
        final GlobalDisplayDetailsService globalDisplayDetails = (GlobalDisplayDetailsService) serviceMap.get("GlobalDisplayDetailsService");

        // Static methods not stubbed below keep Mockito's default answers, such as null for object
        // results.
        final MockedStatic<AnalyticsActivator> analyticsActivatorMockedStatic = Mockito.mockStatic(AnalyticsActivator.class);
        analyticsActivatorMockedStatic.when(AnalyticsActivator::getConfigService).thenReturn(configurationService);
        analyticsActivatorMockedStatic.when(AnalyticsActivator::getCPService).thenReturn(commPortalService);
        analyticsActivatorMockedStatic.when(AnalyticsActivator::getVersionService).thenReturn(versionService);
        analyticsActivatorMockedStatic.when(AnalyticsActivator::getCPCos).thenReturn(cos);
        analyticsActivatorMockedStatic.when(AnalyticsActivator::getAnalyticsUrl).thenReturn(analyticsUrl);
        analyticsActivatorMockedStatic.when(AnalyticsActivator::getGlobalDisplayDetailsService).thenReturn(globalDisplayDetails);

        // The caller owns the returned mock and must close it; until then the stubs apply only on
        // the creating thread.
        return analyticsActivatorMockedStatic;
    }
}
