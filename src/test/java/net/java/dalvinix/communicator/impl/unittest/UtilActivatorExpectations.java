/*
 * Replaces UtilActivator's static getters for resources, configuration, shutdown and diagnostics
 * with reads from a ServiceMap, so utility code under test sees the test's own services. The
 * JMockit fake takes effect when it is constructed and lasts for the current test. Each getter
 * reads the interface's simple name as its key with no "Impl" fallback, so a service has to be
 * stored under exactly that name to be found.
 */
package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Fakes UtilActivator's static service getters (JMockit) for the current test
 * so that they hand out the services held in a ServiceMap.
 */
public class UtilActivatorExpectations
    extends MockUp<UtilActivator>
{
    private final ServiceMap serviceMap;

    public UtilActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    @Mock
    public ResourceManagementService getResources()
    {
        return serviceMap.get("ResourceManagementService");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return serviceMap.get("ConfigurationService");
    }

    @Mock
    public ShutdownService getShutdownService()
    {
        return serviceMap.get("ShutdownService");
    }

    @Mock
    public DiagnosticsService getDiagnosticsService()
    {
        return serviceMap.get("DiagnosticsService");
    }
}
