/*
 * Creates the single UpdateServiceImpl on start, registers it as the UpdateService and keeps the
 * bundle context in a static field. The static getters use that field to look up the other
 * services through ServiceUtils on each call, so they are meant to be used only after start has
 * run. The update service reaches its configuration, version, threading and WISPA services through
 * these getters. On stop, a download in progress is cancelled.
 */
package net.java.dalvinix.communicator.plugin.updatewindows;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the update service and gives it the services it uses.
 */
public class UpdateWindowsActivator
    implements BundleActivator
{
    private static final Logger logger =
        Logger.getLogger(UpdateWindowsActivator.class);

    /**
     * Set by start. Every getter below passes it to ServiceUtils, so none of them can find a
     * service before start.
     */
    private static BundleContext sBundleContext;

    /**
     * The one instance this bundle creates. It is both registered and returned by
     * getUpdateService.
     */
    private static UpdateServiceImpl sUpdateService;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Update service ... [STARTING]");
        sBundleContext = context;
        sUpdateService = new UpdateServiceImpl();
        // Registered with no service properties.
        context.registerService(UpdateService.class.getName(),
                                sUpdateService,
                                null);
        logger.info("Update service ... [REGISTERED]");
    }

    @Override
    public void stop(BundleContext context)
    {
        if (sUpdateService != null)
        {
            // This only stops a download in progress. The download loop checks the cancel flag
            // after each read, so it ends at the next chunk. With no download running the call
            // does nothing.
            sUpdateService.cancelUpdateDownload();
        }
        logger.info("Update service ... [STOPPED]");
    }

    /**
     * Each getter looks the service up again rather than caching it, so a service registered after
     * start is still found.
     */
    public static ConfigurationService getConfiguration()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static UpdateService getUpdateService()
    {
        return sUpdateService;
    }

    public static CredentialsStorageService getCredsService()
    {
        return ServiceUtils.getService(sBundleContext,
                                       CredentialsStorageService.class);
    }

    public static VersionService getVersionService()
    {
        return ServiceUtils.getService(sBundleContext, VersionService.class);
    }

    public static BrowserLauncherService getBrowserLauncher()
    {
        return ServiceUtils.getService(sBundleContext,
                                       BrowserLauncherService.class);
    }

    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(sBundleContext, ThreadingService.class);
    }

    public static WISPAService getWISPAService()
    {
        return ServiceUtils.getService(sBundleContext, WISPAService.class);
    }
}
