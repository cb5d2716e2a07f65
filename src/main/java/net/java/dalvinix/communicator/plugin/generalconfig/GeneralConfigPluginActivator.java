/*
 * Registers one lazily created settings form at bundle start, built from AdvancedIpCommConfigForm
 * under the plugin.generalconfig.ADVANCED_IP_COMM key, and keeps the bundle context. getUIService
 * later uses that context to look up the UI service for the form's code.
 */
package net.java.dalvinix.communicator.plugin.generalconfig;

import net.java.dalvinix.communicator.service.gui.ConfigurationForm;
import net.java.dalvinix.communicator.service.gui.LazyConfigurationForm;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Offers the general configuration forms (here: the remote control and
 * click-to-dial form) in the settings window.
 */
public class GeneralConfigPluginActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(GeneralConfigPluginActivator.class);

    private static BundleContext bundleContext;

    @Override
    public void start(BundleContext context)
    {
        // Stored before the form is registered, so getUIService works as soon as the form exists;
        // until start runs the field is null.
        bundleContext = context;
        context.registerService(ConfigurationForm.class.getName(),
            new LazyConfigurationForm(AdvancedIpCommConfigForm.class.getName(),
                                      getClass().getClassLoader(),
                                      null, "",
                                      "plugin.generalconfig.ADVANCED_IP_COMM", 60),
            null);
        logger.info("General configuration forms [REGISTERED]");
    }

    @Override
    public void stop(BundleContext context)
    {
    }

    /**
     * @return the UI service
     */
    public static UIService getUIService()
    {
        // The UI service is looked up again on each call rather than kept, using the context saved
        // in start.
        return ServiceUtils.getService(bundleContext, UIService.class);
    }
}
