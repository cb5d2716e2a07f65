/*
 * Registers one SystrayServiceImpl, given this bundle's context, under the SystrayService
 * interface name when the bundle starts; stop does nothing.
 */
package net.java.dalvinix.communicator.impl.systray;

import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the SystrayService, through which the program's popup messages
 * are shown.
 */
public class SystrayActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(SystrayActivator.class);

    @Override
    public void start(BundleContext context)
    {
        // Passing null properties registers the service with none, so lookups can find it only by
        // the interface name.
        context.registerService(SystrayService.class.getName(),
                                new SystrayServiceImpl(context), null);
        logger.info("Systray service registered");
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
