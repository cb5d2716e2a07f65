/*
 * Registers one ThreadingServiceImpl with the OSGi framework when the bundle starts and stops its
 * executors when the bundle stops. The bundle context is kept in a static field so the service
 * implementation can later fetch the analytics service through getAnalyticsService, which
 * therefore needs start to have run first.
 */
package net.java.dalvinix.communicator.impl.threading;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ThreadingActivator
implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(ThreadingActivator.class);
    private ThreadingServiceImpl mThreadingService;
    private static BundleContext bundleContext;
    private static AnalyticsService analyticsService = null;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting threading service");
        bundleContext = context;
        mThreadingService = new ThreadingServiceImpl();
        context.registerService(ThreadingService.class.getName(),
            mThreadingService, null);
    }

    @Override
    public void stop(BundleContext context)
    {
        sLog.info("Stoping threading service");
        mThreadingService.stop();
    }

    /**
     * Looks the service up lazily and caches it; while the lookup yields null the cache stays
     * empty, so every later call tries the lookup again.
     */
    public static AnalyticsService getAnalyticsService() {
        if (analyticsService == null) {
            analyticsService = ServiceUtils.getService(bundleContext,AnalyticsService.class);
        }
        return analyticsService;
    }
}
