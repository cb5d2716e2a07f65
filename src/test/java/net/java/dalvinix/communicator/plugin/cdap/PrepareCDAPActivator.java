/*
 * Stubs the static service getters of CDAPActivator so that code under test receives services
 * taken from a test ServiceMap instead of ones found at runtime. Each getter is wired to the map
 * entry under a matching string key, and the live static mock is handed back to the caller.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class PrepareCDAPActivator
{
    /**
     * Each value is cast to its interface type as it is read, so an entry of the wrong type throws
     * ClassCastException here rather than later inside the test.
     */
    public static MockedStatic<CDAPActivator> prepareMocks(ServiceMap serviceMap)
    {
        // While this mock is open on the current thread, every static method of CDAPActivator is
        // intercepted, and ones not stubbed below return Mockito defaults such as null.
        MockedStatic<CDAPActivator> cdapActivatorMockedStatic = Mockito.mockStatic(CDAPActivator.class);

        /* prepared mocked ConfigService */
        final ConfigurationService configService = (ConfigurationService)serviceMap.get("ConfigurationService");
        cdapActivatorMockedStatic.when(CDAPActivator::getConfigurationService).
                thenReturn(configService);

        /* prepared mocked ResourceService */
        final ResourceManagementService resourceManagementService =
            (ResourceManagementService) serviceMap.get("ResourceManagementService");
        cdapActivatorMockedStatic.when(CDAPActivator::getResourceService).
            thenReturn(resourceManagementService);

        /* prepare mocked FileAccessService */
        final FileAccessService fileAccessService = (FileAccessService)serviceMap.get("FileAccessService");
        cdapActivatorMockedStatic.when(CDAPActivator::getFileAccessService).
                thenReturn(fileAccessService);

        /* prepared mocked AnalyticsService */
        final AnalyticsService analyticsService = (AnalyticsService)serviceMap.get("AnalyticsService");
        cdapActivatorMockedStatic.when(CDAPActivator::getAnalyticsService).
                thenReturn(analyticsService);

        /* prepared mocked InsightsService */
        final InsightsService insightsService = (InsightsService)serviceMap.get("InsightsService");
        cdapActivatorMockedStatic.when(CDAPActivator::getInsightsService).
                thenReturn(insightsService);

        /* prepared mocked WISPAService */
        final WISPAService wispaService = (WISPAService) serviceMap.get("WISPAService");
        cdapActivatorMockedStatic.when(CDAPActivator::getWISPAService).
                thenReturn(wispaService);

        // The caller owns the mock and must close it, usually with try-with-resources, or a later
        // mockStatic of the same class on this thread fails.
        return cdapActivatorMockedStatic;
    }
}
