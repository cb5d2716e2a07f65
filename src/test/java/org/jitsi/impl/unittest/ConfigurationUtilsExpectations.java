package org.jitsi.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Makes ConfigurationUtils read the test's configuration service (from the
 * ServiceMap, under "ConfigurationService" or "ConfigurationServiceImpl"),
 * which it gets through UtilActivator. Undone at the end of the test.
 */
public class ConfigurationUtilsExpectations
    extends MockUp<UtilActivator>
{
    private final ServiceMap serviceMap;

    public ConfigurationUtilsExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        ConfigurationService cfg = serviceMap.get("ConfigurationService");
        return (cfg != null) ? cfg : serviceMap.get("ConfigurationServiceImpl");
    }
}
