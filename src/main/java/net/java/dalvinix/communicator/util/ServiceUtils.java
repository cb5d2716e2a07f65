/*
 * Looks up OSGi services by class name, either at once or through a one-shot service listener, and
 * tells callbacks when one service or a whole set is registered. The callback form adds its
 * listener before the immediate lookup. An AtomicBoolean shared by the listener and the caller
 * lets the callback fire at most once. getServices builds on that per-class callback, and
 * shutdownAll prefers the ShutdownService to stopping the framework.
 */
package net.java.dalvinix.communicator.util;

import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import net.java.dalvinix.communicator.service.shutdown.ShutdownService;

import org.osgi.framework.*;

/**
 * Looks up OSGi services, now or once they are registered.
 */
public class ServiceUtils
{
    private static final Logger logger = Logger.getLogger(ServiceUtils.class);

    /** Told once a service that was asked for is registered. */
    public interface ServiceCallback<T>
    {
        void onServiceRegistered(T service);
    }

    /** Told once all of a set of services are registered. */
    public interface MultiServiceCallback
    {
        void onServicesRegistered();
    }

    /**
     * Returns the service registered under the class's name, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(BundleContext bundleContext, Class<T> serviceClass)
    {
        if (bundleContext == null)
            return null;
        // Looks up by the class's name as the service interface name; when several services match,
        // the framework picks the one reference returned.
        ServiceReference<?> ref =
            bundleContext.getServiceReference(serviceClass.getName());
        return ref == null ? null : (T) bundleContext.getService(ref);
    }

    /**
     * Gives the service to the callback now if it is registered, else once it
     * is.
     */
    public static <T> void getService(final BundleContext bundleContext,
                                      final Class<T> serviceClass,
                                      final ServiceCallback<T> callback)
    {
        // Builds a filter such as (objectClass=a.b.Service), so the listener only hears about
        // services registered under this class.
        final String filter = "(" + Constants.OBJECTCLASS + "=" + serviceClass.getName() + ")";
        final AtomicBoolean delivered = new AtomicBoolean();
        ServiceListener listener = new ServiceListener()
        {
            @Override
            public void serviceChanged(ServiceEvent event)
            {
                if (event.getType() != ServiceEvent.REGISTERED)
                    return;
                // The listener removes itself on the first REGISTERED event, even when the
                // immediate lookup already delivered; the flag below then stops a second call.
                bundleContext.removeServiceListener(this);
                // Whichever of the listener and the immediate lookup flips the flag first delivers
                // the service; the other returns without calling back.
                if (!delivered.compareAndSet(false, true))
                    return;
                callback.onServiceRegistered(serviceClass.cast(
                    bundleContext.getService(event.getServiceReference())));
            }
        };
        try
        {
            bundleContext.addServiceListener(listener, filter);
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Bad filter " + filter, e);
            // With a bad filter the callback is never called.
            return;
        }

        // Looks up only after the listener is added, so a service registered between the two steps
        // is still caught by the listener.
        T service = getService(bundleContext, serviceClass);
        if (service != null)
        {
            bundleContext.removeServiceListener(listener);
            if (delivered.compareAndSet(false, true))
                callback.onServiceRegistered(service);
        }
    }

    /**
     * Calls the callback once every one of the given services is registered.
     */
    @SuppressWarnings("unchecked")
    public static void getServices(BundleContext bundleContext,
                                   Class<?>[] serviceClasses,
                                   final MultiServiceCallback callback)
    {
        // Holds the classes still missing; duplicates in the array collapse into one entry.
        final Set<Class<?>> missing = new HashSet<>(Arrays.asList(serviceClasses));
        for (final Class<?> serviceClass : serviceClasses)
        {
            getService(bundleContext, (Class<Object>) serviceClass, new ServiceCallback<Object>()
            {
                @Override
                public void onServiceRegistered(Object service)
                {
                    boolean all;
                    // Callbacks may arrive on different framework threads, so the set is only
                    // touched under its own lock.
                    synchronized (missing)
                    {
                        // remove is true only the first time a class is taken out, so just the
                        // callback that empties the set fires onServicesRegistered; an empty array
                        // never calls it.
                        all = missing.remove(serviceClass) && missing.isEmpty();
                    }
                    if (all)
                        callback.onServicesRegistered();
                }
            });
        }
    }

    /**
     * Shuts the program down: through the ShutdownService where there is one,
     * else by stopping the framework.
     */
    public static void shutdownAll(BundleContext bundleContext)
    {
        shutdownAll(bundleContext, false, false);
    }

    /**
     * logOut and restart only reach the ShutdownService; without that service both are ignored and
     * the framework is stopped.
     */
    public static void shutdownAll(BundleContext bundleContext,
                                   boolean logOut,
                                   boolean restart)
    {
        ShutdownService shutdownService =
            getService(bundleContext, ShutdownService.class);
        if (shutdownService != null)
        {
            shutdownService.beginShutdown(logOut, restart);
            return;
        }
        try
        {
            // Bundle 0 is the OSGi system bundle, so stopping it stops the whole framework.
            bundleContext.getBundle(0).stop();
        }
        catch (BundleException e)
        {
            logger.error("Failed to stop the framework", e);
        }
    }
}
