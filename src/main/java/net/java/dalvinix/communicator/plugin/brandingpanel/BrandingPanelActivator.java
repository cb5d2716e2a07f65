/*
 * Registers a branding panel as a PluginComponent service for the main window, once the Swing
 * event thread runs the task queued in start. The bundle context saved in start is shared static
 * state: the queued task and getConfigurationService both read it, so neither works before start
 * has run. The configuration service is looked up on first request and kept for later calls. Stop
 * only logs.
 */
package net.java.dalvinix.communicator.plugin.brandingpanel;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Creates and registers the branding panel component.
 */
public class BrandingPanelActivator implements BundleActivator
{
    private final static Logger logger = Logger.getLogger(BrandingPanelActivator.class);
    private static ConfigurationService configService;
    private static BundleContext sContext;

    /**
     * Set the bundle context, launches a swing invoke later and
     * creates the branding panel.
     *
     * @param bundleContext BundleContext
     */
    @Override
    public void start(BundleContext bundleContext)
    {
        sContext = bundleContext;
        // Building and registering the component is queued rather than done here, so start returns
        // before the component exists or is registered.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Container compContainer = Container.CONTAINER_MAIN_WINDOW;
                BrandingPanelComponent mComponent = new BrandingPanelComponent(compContainer);

                Hashtable<String, String> containerFilter = new Hashtable<String, String>();
                // The registration carries the main window container ID as a service property
                // alongside the component.
                containerFilter.put(Container.CONTAINER_ID, compContainer.getID());
                logger.info("Branding Panel Plugin [REGISTERED]");
                sContext.registerService(PluginComponent.class.getName(), mComponent, containerFilter);
            }
        });
    }

    /**
     * Print out debug message for plugin unloading.
     *
     * @param bundleContext BundleContext
     */
    @Override
    public void stop(BundleContext bundleContext)
    {
        logger.debug("Unloading Branding Panel plugin");
    }

    /**
     * Return the config service instance to the caller.
     *
     * @return ConfigurationService
     */
    public static ConfigurationService getConfigurationService()
    {
        // Only the first call queries the bundle context; later calls return the cached instance
        // without looking it up again.
        if (configService == null)
        {
            ServiceReference<?> serviceReference = sContext.getServiceReference(ConfigurationService.class.getName());
            configService = (ConfigurationService) sContext.getService(serviceReference);
        }

        return configService;
    }
}
