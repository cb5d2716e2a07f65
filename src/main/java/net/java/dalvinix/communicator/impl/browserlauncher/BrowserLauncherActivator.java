/*
 * Publishes one BrowserLauncherImpl under the BrowserLauncherService name in the OSGi registry
 * when the bundle starts. Stopping does nothing itself, because the framework unregisters a
 * bundle's services when that bundle stops.
 */
package net.java.dalvinix.communicator.impl.browserlauncher;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the BrowserLauncherService, which opens web pages in the
 * desktop's browser.
 */
public class BrowserLauncherActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(BrowserLauncherActivator.class);

    @Override
    public void start(BundleContext context)
    {
        // The service is registered with no properties, so it is found by its interface name
        // alone.
        context.registerService(BrowserLauncherService.class.getName(),
                                new BrowserLauncherImpl(), null);
        logger.info("Browser launcher registered");
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
