package org.jitsi.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Fakes LibJitsi's static service getters (JMockit) for the current test so
 * that they hand out the services held in a ServiceMap (a mocked class is held
 * under its own name, e.g. ConfigurationServiceImpl).
 */
public class LibJitsiExpectations
    extends MockUp<LibJitsi>
{
    private final ServiceMap serviceMap;

    public LibJitsiExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    private <T> T get(String name)
    {
        T service = serviceMap.get(name);
        return service != null ? service : serviceMap.get(name + "Impl");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return get("ConfigurationService");
    }

    @Mock
    public ResourceManagementService getResourceManagementService()
    {
        return get("ResourceManagementService");
    }
}
