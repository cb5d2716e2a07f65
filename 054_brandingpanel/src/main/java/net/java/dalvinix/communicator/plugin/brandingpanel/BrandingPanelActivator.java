/*
 * When the bundle starts, it stores the bundle context in a static field and then, on the Swing
 * event thread, builds a BrandingPanelComponent for the main window. It registers that component
 * as a PluginComponent service tagged with the main window's container ID. The same static context
 * later serves a ConfigurationService lookup that is cached after first use.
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

public class BrandingPanelActivator  implements BundleActivator {
    private static final Logger logger =
            Logger.getLogger(BrandingPanelActivator.class);

    private static ConfigurationService configService = null;

    /**
     * Static so getConfigurationService can reach it; it is set only in start, so that lookup must
     * not run before start.
     */
    private static BundleContext sContext = null;

    @Override
    public void start(final BundleContext bundleContext) {
        this.sContext = bundleContext;
        // Deferred to the Swing event thread, so start returns before the component exists or is
        // registered.
        SwingUtilities.invokeLater(() -> {
            Container compContainer = Container.CONTAINER_MAIN_WINDOW;
            BrandingPanelComponent mComponent =
                    new BrandingPanelComponent(compContainer);
            Hashtable<String, String> containerFilter =
                    new Hashtable<>();

            containerFilter.put(Container.CONTAINER_ID,
                    compContainer.getID());
            //register services with valid registration properties
            logger.info("Branding Panel Plugin [REGISTERED]");
            sContext.registerService(PluginComponent.class.getName(),
                    mComponent, containerFilter);
        });
    }

    @Override
    public void stop(BundleContext bundleContext) {
        // Only logs; the OSGi framework releases this bundle's service registrations when it
        // stops.
        logger.debug("Unloading Branding Panel plugin");
    }

    public static ConfigurationService getConfigurationService() {
        // Looked up on first call only; later calls return the cached instance.
        if(configService == null) {
            ServiceReference<?> serviceReference = sContext.getServiceReference(
                    ConfigurationService.class.getName());
            configService = (ConfigurationService) sContext.getService(serviceReference);
        }
        return configService;
    }
}
