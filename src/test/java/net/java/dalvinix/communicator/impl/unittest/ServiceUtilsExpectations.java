package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.osgi.framework.BundleContext;

/**
 * Fakes ServiceUtils (JMockit) for the current test so that its service
 * lookups answer from a ServiceMap, keyed by the simple name of the class
 * asked for. A callback lookup is answered at once where the map holds the
 * service.
 */
public class ServiceUtilsExpectations
    extends MockUp<ServiceUtils>
{
    private final ServiceMap serviceMap;

    public ServiceUtilsExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    @Mock
    public <T> T getService(BundleContext context, Class<T> serviceClass)
    {
        return serviceClass.cast(serviceMap.get(serviceClass.getSimpleName()));
    }

    @Mock
    public <T> void getService(BundleContext context,
                               Class<T> serviceClass,
                               ServiceUtils.ServiceCallback<T> callback)
    {
        T service = getService(context, serviceClass);
        if (service != null)
            callback.onServiceRegistered(service);
    }
}
