package net.java.dalvinix.communicator.util;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle context for the util classes and gives them the services
 * they use.
 */
public class UtilActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(UtilActivator.class);

    public static BundleContext bundleContext;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Util bundle starting");
        bundleContext = context;
    }

    @Override
    public void stop(BundleContext context)
    {
    }

    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(bundleContext, ResourceManagementService.class);
    }

    /** The string for the key from the resource service. */
    public static String getString(String key)
    {
        return getResources().getI18NString(key);
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }

    public static ShutdownService getShutdownService()
    {
        return ServiceUtils.getService(bundleContext, ShutdownService.class);
    }

    public static DiagnosticsService getDiagnosticsService()
    {
        return ServiceUtils.getService(bundleContext, DiagnosticsService.class);
    }

    public static UIService getUIService()
    {
        return ServiceUtils.getService(bundleContext, UIService.class);
    }
}
