package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the shared Swing widgets and gives them the services they use.
 */
public class DesktopUtilActivator implements BundleActivator
{
    private static BundleContext sBundleContext;

    @Override
    public void start(BundleContext context)
    {
        sBundleContext = context;
    }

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
}
