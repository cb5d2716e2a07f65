/*
 * Registers an empty BrandingService when the bundle starts and keeps the bundle context so the
 * static getters can look up the resource and version services.
 */
package net.java.dalvinix.communicator.plugin.branding;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.service.version.VersionService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the BrandingService and gives the branding classes the resources.
 */
public class BrandingActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(BrandingActivator.class);

    /**
     * Set only in start; the getters look services up through it on each call, so they see what is
     * registered at that time.
     */
    private static BundleContext sBundleContext;

    @Override
    public void start(BundleContext context)
    {
        sBundleContext = context;
        // The service has no members, so an anonymous empty implementation is enough; no service
        // properties are given.
        context.registerService(BrandingService.class.getName(),
                                new BrandingService() {},
                                null);
        logger.info("Branding service ... [REGISTERED]");
    }

    /**
     * Nothing is undone here, since the framework unregisters the services a bundle registered
     * when that bundle stops.
     */
    @Override
    public void stop(BundleContext context)
    {
    }

    /**
     * @return the resource service
     */
    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }

    /**
     * @return the version service
     */
    public static VersionService getVersionService()
    {
        return ServiceUtils.getService(sBundleContext, VersionService.class);
    }
}
