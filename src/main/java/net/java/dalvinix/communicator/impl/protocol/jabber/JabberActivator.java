package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.*;

/**
 * Starts the XMPP (Jabber) protocol: registers the "Jabber"
 * {@link ProtocolProviderFactory}, through which the account manager loads
 * the Jabber accounts stored in the configuration, and hands Smack's log
 * output to the program's logging.
 */
public class JabberActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(JabberActivator.class);

    /** The bundle context. */
    private static BundleContext bundleContext;

    /** The factory of Jabber providers. */
    private static ProtocolProviderFactoryJabberImpl protocolProviderFactory;

    /** The registration of the factory. */
    private ServiceRegistration<ProtocolProviderFactory> factoryRegistration;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Starting the Jabber protocol");
        bundleContext = context;
        SmackLogHandler.install();

        Hashtable<String, String> properties = new Hashtable<>();
        properties.put(ProtocolProviderFactory.PROTOCOL, ProtocolNames.JABBER);
        protocolProviderFactory = new ProtocolProviderFactoryJabberImpl();
        factoryRegistration = context.registerService(
            ProtocolProviderFactory.class, protocolProviderFactory, properties);
    }

    @Override
    public void stop(BundleContext context)
    {
        if (protocolProviderFactory != null)
        {
            protocolProviderFactory.stop();
        }
        if (factoryRegistration != null)
        {
            factoryRegistration.unregister();
            factoryRegistration = null;
        }
        protocolProviderFactory = null;
        bundleContext = null;
    }

    /**
     * @return the bundle context, null before start
     */
    public static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    /**
     * @return the factory of Jabber providers
     */
    public static ProtocolProviderFactoryJabberImpl getProtocolProviderFactory()
    {
        return protocolProviderFactory;
    }

    /**
     * @return the configuration service, or null
     */
    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }

    /**
     * @return the resource service, or null
     */
    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(bundleContext, ResourceManagementService.class);
    }

    /**
     * @return the threading service, or null
     */
    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(bundleContext, ThreadingService.class);
    }

    /**
     * @return the analytics service, or null
     */
    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(bundleContext, AnalyticsService.class);
    }

    /**
     * @return the credentials storage service, or null
     */
    public static CredentialsStorageService getCredentialsStorageService()
    {
        return ServiceUtils.getService(bundleContext, CredentialsStorageService.class);
    }

    /**
     * @return the handler that decides on buddy requests, or null
     */
    public static AuthorizationHandler getAuthorizationHandlerService()
    {
        return ServiceUtils.getService(bundleContext, AuthorizationHandler.class);
    }
}
