/*
 * Holds the OSGi bundle context from start to stop and looks each service up in it whenever a
 * getter is called. Only the context is stored. Before start or after stop every getter returns
 * null, and callers such as MediaHandler.initStream check for that.
 */
package net.java.dalvinix.communicator.service.protocol.media;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Gives the protocol media code the services it uses (looked up lazily).
 */
public class ProtocolMediaActivator
    implements BundleActivator
{
    /**
     * Static so that the static getters can reach it without an instance. start sets it and stop
     * clears it.
     */
    private static BundleContext bundleContext;

    @Override
    public void start(BundleContext context)
    {
        bundleContext = context;
    }

    @Override
    public void stop(BundleContext context)
    {
        bundleContext = null;
    }

    private static <T> T get(Class<T> serviceClass)
    {
        // The lookup runs on every call. A null context gives null without calling ServiceUtils.
        return bundleContext == null ? null : ServiceUtils.getService(bundleContext, serviceClass);
    }

    public static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    public static MediaService getMediaService()
    {
        return get( MediaService.class);
    }

    public static ConfigurationService getConfigurationService()
    {
        return get( ConfigurationService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return get( AnalyticsService.class);
    }

    public static NetworkAddressManagerService getNetworkAddressManagerService()
    {
        return get( NetworkAddressManagerService.class);
    }
}
