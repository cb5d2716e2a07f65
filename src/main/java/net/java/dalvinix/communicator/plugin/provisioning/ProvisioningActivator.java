/*
 * Registers a ProvisioningServiceImpl on start and, when that service reports login credentials,
 * has it fetch and store the user's config within the start call. The static getters look services
 * up lazily through the stored bundle context and cache each one found in its own static field.
 * They work only after start has set the context.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the provisioning service and, when a user is logging in or is
 * logged in, fetches and stores their configuration from the provisioning
 * server before the accounts load.
 */
public class ProvisioningActivator
    implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(ProvisioningActivator.class);

    /**
     * The bundle context, also used to find the diagnostics service.
     */
    static BundleContext bundleContext;

    private static ConfigurationService sConfigService;

    private static AnalyticsService sAnalyticsService;

    private static ResourceManagementService sResourceService;

    private static CredentialsStorageService sCredentialsService;

    private static CertificateService sCertificateService;

    private static ImageLoaderService sImageLoaderService;

    @Override
    public void start(BundleContext context)
    {
        // Set first, because the service registered below reaches other services through the
        // static getters, and the config fetch further down runs inside this call.
        bundleContext = context;
        ProvisioningServiceImpl provisioningService = new ProvisioningServiceImpl();
        // Registered with no service properties, before the fetch is attempted.
        context.registerService(ProvisioningService.class.getName(),
                                provisioningService,
                                null);
        sLog.info("Provisioning service registered");

        // True when an active user is stored in the global config or a login link asks for
        // automatic login; otherwise nothing is fetched here.
        if (provisioningService.hasLoginCredentials())
        {
            // Runs on the calling thread and may fall back to the config stored at the last login
            // if the server can't be reached.
            provisioningService.getAndStoreConfig();
        }
        else
        {
            sLog.info("No user logging in, no config fetched");
        }
    }

    /**
     * Does nothing; the context and cached services stay in the static fields.
     */
    @Override
    public void stop(BundleContext context)
    {
    }

    /**
     * @return the configuration service
     */
    public static ConfigurationService getConfigurationService()
    {
        // A null lookup result isn't remembered, so the lookup repeats on each call until a
        // service is found; every getter below works the same way.
        if (sConfigService == null)
        {
            sConfigService = ServiceUtils.getService(bundleContext,
                                                     ConfigurationService.class);
        }
        return sConfigService;
    }

    /**
     * @return the analytics service, or null if there is none
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            // sendAnalyticsEvent checks this for null and skips the event.
            sAnalyticsService = ServiceUtils.getService(bundleContext,
                                                        AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    /**
     * @return the resource service
     */
    public static ResourceManagementService getResourceService()
    {
        if (sResourceService == null)
        {
            sResourceService = ServiceUtils.getService(bundleContext,
                                                       ResourceManagementService.class);
        }
        return sResourceService;
    }

    /**
     * @return the GUI's image loader service
     */
    public static ImageLoaderService getImageLoaderService()
    {
        if (sImageLoaderService == null)
        {
            // LoginUtils.getImage uses this result without a null check, so the image loader must
            // be registered by then.
            sImageLoaderService = ServiceUtils.getService(bundleContext,
                                                          ImageLoaderService.class);
        }
        return sImageLoaderService;
    }

    /**
     * @return the credentials storage service
     */
    public static CredentialsStorageService getCredentialsStorageService()
    {
        if (sCredentialsService == null)
        {
            sCredentialsService = ServiceUtils.getService(bundleContext,
                                                          CredentialsStorageService.class);
        }
        return sCredentialsService;
    }

    /**
     * @return the certificate service, or null if there is none
     */
    public static CertificateService getCertificateService()
    {
        // fetch uses this only for https connections and keeps the connection's default socket
        // factory when it is null.
        if (sCertificateService == null)
        {
            sCertificateService = ServiceUtils.getService(bundleContext,
                                                          CertificateService.class);
        }
        return sCertificateService;
    }
}
