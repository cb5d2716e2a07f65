/*
 * Starts and stops the SIP bundle. start keeps the bundle context in a static field, creates the
 * SIP provider factory and registers it as a ProtocolProviderFactory whose protocol property is
 * SIP. stop stops the factory and withdraws that registration. The static getters look up other
 * services through the stored context for the rest of the SIP code, and return null while no
 * context has been stored.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Hashtable;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the SIP protocol provider factory, so that the SIP accounts
 * stored in config are loaded by the account manager.
 */
public class SipActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(SipActivator.class);

    /**
     * Static so the factory and providers can reach it without a reference to the activator. It is
     * set in start and is not cleared in stop.
     */
    private static BundleContext bundleContext;

    private static ProtocolProviderFactorySipImpl protocolProviderFactory;

    private ServiceRegistration<ProtocolProviderFactory> registration;

    @Override
    public void start(BundleContext context)
    {
        // Must be set before the factory is made, since the factory's constructor reads it through
        // getBundleContext.
        bundleContext = context;
        protocolProviderFactory = new ProtocolProviderFactorySipImpl();
        Hashtable<String, String> properties = new Hashtable<>();
        // The PROTOCOL property lets service lookups filter factories by protocol name.
        properties.put(ProtocolProviderFactory.PROTOCOL, ProtocolNames.SIP);
        registration = context.registerService(
            ProtocolProviderFactory.class, protocolProviderFactory, properties);
        logger.info("SIP protocol provider factory registered");
    }

    @Override
    public void stop(BundleContext context)
    {
        // The factory is stopped before its registration is withdrawn, and both references are
        // then cleared so a later start begins afresh.
        if (protocolProviderFactory != null)
            protocolProviderFactory.stop();
        if (registration != null)
            registration.unregister();
        registration = null;
        protocolProviderFactory = null;
    }

    public static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    public static ProtocolProviderFactorySipImpl getProtocolProviderFactory()
    {
        return protocolProviderFactory;
    }

    private static <T> T get(Class<T> serviceClass)
    {
        // The service is looked up on each call rather than cached, so a service that is
        // registered or removed later is seen.
        return bundleContext == null ? null : ServiceUtils.getService(bundleContext, serviceClass);
    }

    public static ConfigurationService getConfigurationService()
    {
        return get(ConfigurationService.class);
    }

    public static ResourceManagementService getResources()
    {
        return get(ResourceManagementService.class);
    }

    public static MediaService getMediaService()
    {
        return get(MediaService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return get(AnalyticsService.class);
    }

    public static ClassOfServiceService getClassOfServiceService()
    {
        return get(ClassOfServiceService.class);
    }

    public static CredentialsStorageService getCredentialsStorageService()
    {
        return get(CredentialsStorageService.class);
    }
}
