package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.media.ProtocolMediaActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;

/**
 * Fakes ProtocolMediaActivator's static service getters (JMockit) for the
 * current test so that they hand out the services held in a ServiceMap (a
 * mocked class is held under its own name, e.g. MediaServiceImpl).
 */
public class ProtocolMediaActivatorExpectations
    extends MockUp<ProtocolMediaActivator>
{
    private final ServiceMap serviceMap;

    public ProtocolMediaActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    private <T> T get(String name)
    {
        T service = serviceMap.get(name);
        return service != null ? service : serviceMap.get(name + "Impl");
    }

    @Mock
    public MediaService getMediaService()
    {
        return get("MediaService");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return get("ConfigurationService");
    }

    @Mock
    public AnalyticsService getAnalyticsService()
    {
        return get("AnalyticsService");
    }

    @Mock
    public NetworkAddressManagerService getNetworkAddressManagerService()
    {
        return get("NetworkAddressManagerService");
    }
}
