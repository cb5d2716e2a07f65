/*
 * Replaces three static getters of ProtocolProviderActivator with reads from the ServiceMap given
 * at construction, so code under test that asks the activator for its account manager, resources
 * or configuration gets whatever the test stored. Each getter reads one fixed key, the interface's
 * simple name, with no "Impl" fallback, so the test must store each service under exactly that
 * name.
 */
package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Fakes ProtocolProviderActivator's static service getters (JMockit) for the
 * current test so that they hand out the services held in a ServiceMap.
 */
public class ProtocolProviderActivatorExpectations
    extends MockUp<ProtocolProviderActivator>
{
    private final ServiceMap serviceMap;

    public ProtocolProviderActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    @Mock
    public AccountManager getAccountManager()
    {
        return serviceMap.get("AccountManager");
    }

    @Mock
    public ResourceManagementService getResourceService()
    {
        return serviceMap.get("ResourceManagementService");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return serviceMap.get("ConfigurationService");
    }
}
