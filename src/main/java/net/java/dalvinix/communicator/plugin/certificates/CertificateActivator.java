/*
 * Starts the certificate plugin. On bundle start it stores the bundle context in a static field
 * and then builds the importer, whose constructor at once calls back into the static getters here.
 * Each getter looks up its service through the stored context the first time it is needed and
 * caches it. Stop does nothing, so the context and cached services stay in place.
 */
package net.java.dalvinix.communicator.plugin.certificates;

import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Boot class of the CertificatePlugin.
 *
 */
public class CertificateActivator implements BundleActivator
{
    /**
     * Our bundle context
     */
    private static BundleContext mBundleContext = null;
    /**
     * Logger.
     */
    private static final Logger logger
        = Logger.getLogger(CertificateActivator.class);

    /**
     * Implements BundleActivator.start(). Starts this bundle.
     */
    @Override
    public void start(BundleContext bundleContext)
    {

        logger.debug("Started the certificate plugin");
        // Must come before the importer is built, because the importer's constructor reaches the
        // services through the getters, which use this context.
        mBundleContext = bundleContext;
        // The instance is not kept, since the constructor does all the importing.
        new CertificateImporter();
    }

    /**
     * Stops this bundle.
     */
    @Override
    public void stop(BundleContext bundleContext)
    {
    }

    private static CertificateService certificateService = null;

    // We need a CertificateService before we can import certificate.
    public static CertificateService getCertificateService()
    {
        // If the lookup returns null, the field stays null and the next call tries the lookup
        // again.
        if (certificateService == null)
        {
            certificateService =
                ServiceUtils.getService(mBundleContext,
                    CertificateService.class);
        }
        return certificateService;
    }

    private static ResourceManagementService resourceService = null;

    public static ResourceManagementService getResources()
    {
        if (resourceService == null)
        {
            resourceService =
                ServiceUtils.getService(mBundleContext,
                    ResourceManagementService.class);
        }
        return resourceService;
    }

}
