package net.java.dalvinix.communicator.impl.protocol.sip;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

/**
 * Fakes SipActivator's static service getters (JMockit) for the current test
 * so that they hand out the services held in a ServiceMap (a mocked class is
 * held under its own name, e.g. ConfigurationServiceImpl).
 */
public class SipActivatorExpectations
    extends MockUp<SipActivator>
{
    private final ServiceMap serviceMap;

    public SipActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    private <T> T get(String name)
    {
        T service = serviceMap.get(name);
        return service != null ? service : serviceMap.get(name + "Impl");
    }

    @Mock
    public BundleContext getBundleContext()
    {
        return get("BundleContext");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return get("ConfigurationService");
    }

    @Mock
    public ResourceManagementService getResources()
    {
        return get("ResourceManagementService");
    }

    @Mock
    public MediaService getMediaService()
    {
        return get("MediaService");
    }

    @Mock
    public AnalyticsService getAnalyticsService()
    {
        return get("AnalyticsService");
    }
}
