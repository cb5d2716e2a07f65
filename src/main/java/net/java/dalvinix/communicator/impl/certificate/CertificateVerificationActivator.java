/*
 * Registers a CertificateServiceImpl with the OSGi framework when the bundle starts, and keeps the
 * bundle context in a static field. Static getters use that context to look up other services on
 * demand. Each getter fetches its service on the first call that finds it and caches it in a
 * static field. The getters read the context that start stores, so they depend on start having run
 * first.
 */
package net.java.dalvinix.communicator.impl.certificate;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the certificate service, which gives the program's connections
 * their TLS contexts and trust managers.
 */
public class CertificateVerificationActivator
    implements BundleActivator
{
    private static final Logger sLog =
        Logger.getLogger(CertificateVerificationActivator.class);

    /**
     * Written only by start. Every static getter below passes this context to
     * ServiceUtils.getService.
     */
    private static BundleContext sBundleContext;

    private static ResourceManagementService sResourceService;

    private static ConfigurationService sConfigService;

    private static CredentialsStorageService sCredService;

    private static AnalyticsService sAnalyticsService;

    @Override
    public void start(BundleContext bundleContext)
    {
        sBundleContext = bundleContext;
        bundleContext.registerService(CertificateService.class.getName(),
                                      new CertificateServiceImpl(),
                                      null);
        sLog.info("Certificate service registered");
    }

    /**
     * Nothing is released here: the cached service fields keep their values. The registration made
     * in start is left to the framework, which unregisters a bundle's services when it stops.
     */
    @Override
    public void stop(BundleContext bundleContext)
    {
    }

    /**
     * @return the resource service
     */
    public static ResourceManagementService getResources()
    {
        // A null lookup result is not cached, so the next call looks the service up again. The
        // same pattern holds for the other three getters.
        if (sResourceService == null)
        {
            sResourceService = ServiceUtils.getService(
                sBundleContext, ResourceManagementService.class);
        }
        return sResourceService;
    }

    /**
     * @return the configuration service
     */
    public static ConfigurationService getConfigurationService()
    {
        if (sConfigService == null)
        {
            sConfigService = ServiceUtils.getService(
                sBundleContext, ConfigurationService.class);
        }
        return sConfigService;
    }

    /**
     * @return the credentials storage service
     */
    public static CredentialsStorageService getCredService()
    {
        if (sCredService == null)
        {
            sCredService = ServiceUtils.getService(
                sBundleContext, CredentialsStorageService.class);
        }
        return sCredService;
    }

    /**
     * @return the analytics service
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(
                sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }
}
