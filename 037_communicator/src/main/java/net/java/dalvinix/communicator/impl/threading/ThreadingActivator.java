/*
 * Creates one ThreadingServiceImpl when the OSGi bundle starts and publishes it in the service
 * registry under the ThreadingService interface name. When the bundle stops, it shuts that
 * instance's pool and timer down.
 */
package net.java.dalvinix.communicator.impl.threading;

import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * ThreadingService Activator Implementation
 */
public class ThreadingActivator implements BundleActivator {

    private static final Logger sLog = Logger.getLogger(ThreadingActivator.class);

    /**
     * Kept so stop can shut down the same instance that start registered.
     */
    private ThreadingServiceImpl mThreadingService = null;

    public void start(BundleContext bundleContext) {
        sLog.info("Starting threading service");

        // init service impl
        mThreadingService = new ThreadingServiceImpl();

        // register service
        bundleContext.registerService(ThreadingService.class.getName(), mThreadingService, null);
    }

    public void stop(BundleContext bundleContext) {
        sLog.info("Stoping threading service");
        mThreadingService.stop();
    }
}
