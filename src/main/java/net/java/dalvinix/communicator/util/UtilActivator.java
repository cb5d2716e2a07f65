/*
 * Stores the bundle context in a static field when the bundle starts, giving the static getters a
 * shared place to look services up from. Each getter does a fresh ServiceUtils lookup on every
 * call. It returns null when the service is absent or before start has run, because
 * ServiceUtils.getService returns null for a null context. getProtocolProviderFactories collects
 * every registered factory keyed by its protocol property.
 */
package net.java.dalvinix.communicator.util;

import java.util.Hashtable;
import java.util.Map;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Keeps the bundle context for the util classes and gives them the services
 * they use.
 */
public class UtilActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(UtilActivator.class);

    /**
     * Set by start and read directly by other util classes such as AccountUtils and ServiceUtils
     * callers; null until the framework starts this bundle.
     */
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
        // Throws NullPointerException when the resource service is not registered, since
        // getResources then returns null.
        return getResources().getI18NString(key);
    }

    /** The string for the key from the resource service, with its {0}, {1}... filled in. */
    public static String getString(String key, String... params)
    {
        // Follows the same null rule as the key-only form; the params array is passed on as given.
        return getResources().getI18NString(key, params);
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

    public static BrowserLauncherService getBrowserLauncher()
    {
        return ServiceUtils.getService(bundleContext, BrowserLauncherService.class);
    }

    /**
     * @return the registered protocol provider factories, by protocol name
     */
    public static Map<Object, ProtocolProviderFactory> getProtocolProviderFactories()
    {
        Map<Object, ProtocolProviderFactory> factories = new Hashtable<>();
        try
        {
            // A null filter lists every service registered under the factory class name. The
            // framework returns null, not an empty array, when there are none, hence the check
            // below.
            ServiceReference<?>[] refs = bundleContext.getServiceReferences(
                ProtocolProviderFactory.class.getName(), null);
            if (refs != null)
            {
                for (ServiceReference<?> ref : refs)
                {
                    // Keys each factory by its PROTOCOL service property, so two factories with
                    // the same protocol leave only the later one. A missing property gives a null
                    // key, which Hashtable rejects with NullPointerException.
                    factories.put(ref.getProperty(ProtocolProviderFactory.PROTOCOL),
                        (ProtocolProviderFactory) bundleContext.getService(ref));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Can't list the protocol provider factories", e);
        }
        // Returns an empty map on a filter error or when no factories are registered.
        return factories;
    }
}
