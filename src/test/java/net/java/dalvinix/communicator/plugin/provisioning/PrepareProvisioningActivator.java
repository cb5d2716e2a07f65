/*
 * Stubs the static service getters of ProvisioningActivator so provisioning code under test gets
 * the services from a test's ServiceMap. The service objects are read from the map once, then each
 * getter is stubbed to return its object. The returned handle keeps the stubs active and must be
 * closed by the caller.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class PrepareProvisioningActivator
{
    /**
     * Each service is looked up by its simple interface name as the string key. The casts are
     * unchecked, so a key mapped to an object of another type fails here with ClassCastException.
     */
    public static MockedStatic<ProvisioningActivator> prepareMocks(ServiceMap serviceMap)
    {
        ConfigurationService configurationService = (ConfigurationService) serviceMap.get("ConfigurationService");
        AnalyticsService analyticsService = (AnalyticsService) serviceMap.get("AnalyticsService");
        AccountManager accountManager = (AccountManager) serviceMap.get("AccountManager");
        ResourceManagementService resourceService = (ResourceManagementService) serviceMap.get("ResourceManagementService");
        CredentialsStorageService credentialsService = (CredentialsStorageService) serviceMap.get("CredentialsStorageService");
        UpdateService updateService = (UpdateService) serviceMap.get("UpdateService");
        ThreadingService threadingService = (ThreadingService) serviceMap.get("ThreadingService");
        InsightsService insightsService = (InsightsService) serviceMap.get("InsightsService");
        WISPAService wispaService = (WISPAService) serviceMap.get("WISPAService");

        // Mockito's static mock applies only to the calling thread. Any static method of
        // ProvisioningActivator that is not stubbed below returns Mockito's default, which is null
        // for object results.
        MockedStatic<ProvisioningActivator> provisioningActivatorMockedStatic = Mockito.mockStatic(ProvisioningActivator.class);
        // Each stub fixes the getter to the object read above, so putting a new object in the map
        // after this call does not change what the getter returns.
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getConfigurationService).thenReturn(configurationService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getAnalyticsService).thenReturn(analyticsService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getAccountManager).thenReturn(accountManager);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getResourceService).thenReturn(resourceService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getCredentialsStorageService).thenReturn(credentialsService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getUpdateService).thenReturn(updateService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getThreadingService).thenReturn(threadingService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getInsightsService).thenReturn(insightsService);
        provisioningActivatorMockedStatic.when(ProvisioningActivator::getWISPAService).thenReturn(wispaService);

        // The caller owns this handle. Mockito refuses a second static mock of the same class on
        // this thread until this one is closed.
        return provisioningActivatorMockedStatic;
    }
}
