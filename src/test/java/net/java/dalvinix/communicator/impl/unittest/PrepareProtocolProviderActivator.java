package net.java.dalvinix.communicator.impl.unittest;

import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Test helper that replaces ProtocolProviderActivator's static service getters with the services
 * held in a ServiceMap. The caller owns the returned mock and must close it.
 */
public final class PrepareProtocolProviderActivator
{
    public static MockedStatic<ProtocolProviderActivator> prepareMocks(ServiceMap services)
    {
        MockedStatic<ProtocolProviderActivator> mock =
            Mockito.mockStatic(ProtocolProviderActivator.class);
        mock.when(ProtocolProviderActivator::getAccountManager)
            .thenReturn((AccountManager) services.get("AccountManager"));
        mock.when(ProtocolProviderActivator::getResourceService)
            .thenReturn((ResourceManagementService) services.get("ResourceManagementService"));
        mock.when(ProtocolProviderActivator::getConfigurationService)
            .thenReturn((ConfigurationService) services.get("ConfigurationService"));
        return mock;
    }
}
