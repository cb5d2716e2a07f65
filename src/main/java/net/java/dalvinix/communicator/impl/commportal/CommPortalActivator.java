/*
 * Starts the CommPortal bundle. On start it saves the bundle context, builds a
 * CommPortalServiceImpl around a DependencyProvider and registers it. It then builds and registers
 * a ClassOfServiceImpl from that service and three looked-up services, and finally starts the
 * emergency locations handler. Unlike the certificate activator, the static getters cache nothing
 * and query the service registry on every call. getProviderWithMwi scans the registered protocol
 * providers for the first one offering message waiting, and stop shuts down the CommPortal service
 * built in start.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Starts the CommPortal service: registers the CommPortalService and the ClassOfServiceService,
 * which fetches the class of service (logging in first) as soon as it starts.
 */
public class CommPortalActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(CommPortalActivator.class);

    /**
     * Static so the static getters and the nested DependencyProvider can reach the registry
     * without an activator instance.
     */
    private static BundleContext sBundleContext;

    /**
     * Kept on the instance so that stop can shut down the same object that start created.
     */
    private CommPortalServiceImpl mCommPortalService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the CommPortal service");
        // Must be set before the getConfigService, getAnalyticsService and getWISPAService calls
        // below, which read this field.
        sBundleContext = context;

        // The provider sends the service's own dependency lookups back through this activator's
        // context.
        mCommPortalService = new CommPortalServiceImpl(new DependencyProvider());
        context.registerService(CommPortalService.class.getName(), mCommPortalService, null);

        // The same CommPortalServiceImpl object fills both of the first two constructor
        // parameters.
        ClassOfServiceImpl classOfService = new ClassOfServiceImpl(mCommPortalService,
                                                                   mCommPortalService,
                                                                   getConfigService(),
                                                                   getAnalyticsService(),
                                                                   getWISPAService());
        context.registerService(ClassOfServiceService.class.getName(), classOfService, null);

        // Runs only after both services are registered.
        mCommPortalService.startEmergencyLocationsHandler();
        sLog.info("CommPortal service started");
    }

    @Override
    public void stop(BundleContext context)
    {
        // Guards against stop running without a successful start.
        if (mCommPortalService != null)
        {
            mCommPortalService.stop();
        }
    }

    public static ConfigurationService getConfigService()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static WISPAService getWISPAService()
    {
        return ServiceUtils.getService(sBundleContext, WISPAService.class);
    }

    public static ResourceManagementService getResourceService()
    {
        return ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(sBundleContext, AnalyticsService.class);
    }

    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(sBundleContext, ThreadingService.class);
    }

    public static NetworkAddressManagerService getNetworkService()
    {
        return ServiceUtils.getService(sBundleContext, NetworkAddressManagerService.class);
    }

    /**
     * @return a registered protocol provider that offers message waiting, or null
     */
    public static ProtocolProviderService getProviderWithMwi()
    {
        // This is the case before start has stored a context.
        if (sBundleContext == null)
        {
            return null;
        }

        try
        {
            // A null filter matches every registered ProtocolProviderService. The framework
            // returns null rather than an empty array when none are registered, hence the check
            // below.
            ServiceReference<?>[] references = sBundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    // getService can return null if the provider was unregistered after its
                    // reference was fetched.
                    ProtocolProviderService provider =
                        (ProtocolProviderService) sBundleContext.getService(reference);
                    // The first match in the order the framework returned wins. Providers without
                    // the message-waiting operation set are skipped.
                    if (provider != null &&
                        provider.getOperationSet(OperationSetMessageWaiting.class) != null)
                    {
                        return provider;
                    }
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            // Logged only; the method then falls through and returns null.
            sLog.error("Failed to look up the protocol providers", e);
        }
        return null;
    }

    /**
     * Gives the service the running program's services and CommPortal HTTP clients.
     */
    private static class DependencyProvider implements CommPortalServiceDependencyProvider
    {
        @Override
        public ConfigurationService getConfigService()
        {
            return CommPortalActivator.getConfigService();
        }

        @Override
        public CredentialsStorageService getCredentialStorageService()
        {
            return ServiceUtils.getService(sBundleContext, CredentialsStorageService.class);
        }

        @Override
        public HttpClient getHttpClientWithTimeout(ClientConnectionManager manager,
                                                   int readOperationsTimeoutMilliseconds)
        {
            // Each call builds a new client on the given connection manager with the given read
            // timeout.
            return new CommPortalHttpClient(manager, readOperationsTimeoutMilliseconds);
        }

        @Override
        public HttpClient getHttpClient(ClientConnectionManager manager)
        {
            // This is the same client type as above, but it is given 0 as its read timeout.
            return new CommPortalHttpClient(manager, 0);
        }

        @Override
        public CertificateService getCertificateService()
        {
            return ServiceUtils.getService(sBundleContext, CertificateService.class);
        }

        @Override
        public ResourceManagementService getResourceService()
        {
            return CommPortalActivator.getResourceService();
        }
    }
}
