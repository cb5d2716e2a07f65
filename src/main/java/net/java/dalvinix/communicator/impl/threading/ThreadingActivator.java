/*
 * Starts and stops the threading service as an OSGi bundle. start creates the service, registers
 * it under the ThreadingService interface name and registers it as a diagnostics state dumper.
 * stop shuts the service down and removes the dumper. The bundle context and the analytics service
 * are static, so getAnalyticsService can be called from anywhere once start has stored the
 * context.
 */
package net.java.dalvinix.communicator.impl.threading;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ThreadingActivator
    implements BundleActivator
{
    private final static Logger sLog = Logger.getLogger(ThreadingActivator.class);
    private ThreadingServiceImpl mThreadingService;
    /**
     * Static and set only by start; before start it is null, so any analytics lookup gets a null
     * context.
     */
    private static BundleContext bundleContext;
    private static AnalyticsService analyticsService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting threading service");
        bundleContext = context;

        mThreadingService = new ThreadingServiceImpl();
        context.registerService(
            ThreadingService.class.getName(),
            mThreadingService,
            null);

        DiagnosticsServiceRegistrar.registerStateDumper(mThreadingService,
            context);
    }

    @Override
    public void stop(BundleContext context)
    {
        sLog.info("Stoping threading service");

        // Requires start to have run on this same instance, because the service object is created
        // there.
        mThreadingService.stop();

        DiagnosticsServiceRegistrar.unregisterStateDumper(mThreadingService);
    }

    public static AnalyticsService getAnalyticsService()
    {
        // The lookup runs on the first call and its result is cached. If the lookup gives null, it
        // is tried again on the next call.
        if (analyticsService == null)
        {
            analyticsService = ServiceUtils.getService(bundleContext,
                AnalyticsService.class);
        }
        return analyticsService;
    }
}
