/*
 * Starts the tools menu plugin by asking for the user's class of service, then adds, shows or
 * hides one menu component per option each time an answer arrives. Components are registered as
 * plugin services and kept in a map keyed by option, so later answers reuse them instead of
 * registering them again. The static getters look up OSGi services on first use through the bundle
 * context saved in start, and the menu components rely on them too.
 */
package net.java.dalvinix.communicator.plugin.toolsmenuoptions;

import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for tools menu items.
 */
public class ToolsMenuOptionsActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(ToolsMenuOptionsActivator.class);

    /**
     * This is set in start, and every service getter below depends on it, so none of them can be
     * used before the bundle starts.
     */
    private static BundleContext sContext;

    private static BrowserPanelService sBrowserPanel;

    private static ConfigurationService sConfigService;

    private static ResourceManagementService sResourcesService;

    private static AnalyticsService sAnalyticsService;

    private static ClassOfServiceService sCosService;

    private static CommPortalService sCommPortalService;

    /** Map of components */
    private final Map<ToolsMenuOptionEnum, ToolsMenuComponent>
            toolsMenuComponents = new EnumMap<>(ToolsMenuOptionEnum.class);

    /**
     * Callback for class of service.
     */
    private final CPCosGetterCallback cosCallback = new CPCosGetterCallback()
    {
        @Override
        public void onCosReceived(CPCos classOfService)
        {
            sLog.info("Got class of service");
            updateDisplayOfItems(classOfService);
        }
    };

    @Override
    public void start(BundleContext context) throws Exception
    {
        sLog.info("Starting the tools menu plugin");
        sContext = context;

        // This registers the callback rather than returning a value, and stop removes the same
        // instance, which is why the callback is held in a field.
        getCosService().getClassOfService(cosCallback);
    }

    private void updateDisplayOfItems(final CPCos classOfService)
    {
        // Built once per pass and shared by every registration in that pass; it tags each
        // component with the tools menu container id.
        Hashtable<String, String> filter = new Hashtable<>();
        filter.put("CONTAINER_ID", Container.CONTAINER_TOOLS_MENU.getID());

        // The map and the Swing components are touched only inside this runnable on the Swing
        // event thread, so passes from two answers run one after the other and never interleave.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Options are visited in the order the enum declares them, so on the first pass
                // new items are registered in that order, from the first separator through to
                // settings.
                for (ToolsMenuOptionEnum option : ToolsMenuOptionEnum.values())
                {
                    if (option.isSupported(classOfService))
                    {
                        // Show or add the option
                        if (toolsMenuComponents.containsKey(option))
                        {
                            sLog.debug("Making tools option visisble: " + option);
                            // An option seen before is only shown again and never registered
                            // twice. For example, conference hidden by one answer and allowed by
                            // the next is made visible here.
                            toolsMenuComponents.get(option).getComponent().setVisible(true);
                        }
                        else
                        {
                            sLog.debug("Adding tools option: " + option);
                            ToolsMenuComponent toolsMenuComponent = new ToolsMenuComponent(option);
                            sContext.registerService(PluginComponent.class.getName(),
                                                     toolsMenuComponent,
                                                     filter);
                            // The option goes into the map only after it is registered, so the
                            // next pass treats it as already present.
                            toolsMenuComponents.put(option, toolsMenuComponent);
                        }
                    }
                    else
                    {
                        // Hide the option if not allowed
                        if (toolsMenuComponents.containsKey(option))
                        {
                            sLog.debug("Making tools option invisible: " + option);
                            // Hiding calls getComponent, which builds the Swing piece if it does
                            // not exist yet. An option that was never supported was never
                            // registered, so it is skipped here.
                            toolsMenuComponents.get(option).getComponent().setVisible(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        sLog.info("Stopping the tools menu plugin");
        // This stops further answers from reaching updateDisplayOfItems, but a pass already queued
        // on the Swing thread can still run.
        getCosService().unregisterCallback(cosCallback);
    }

    private static ClassOfServiceService getCosService()
    {
        // If the lookup yields null, the field stays null and the next call tries again. A service
        // that is found stays cached for the life of the class, and the other getters follow the
        // same pattern.
        if (sCosService == null)
        {
            sCosService = ServiceUtils.getService(sContext, ClassOfServiceService.class);
        }

        return sCosService;
    }

    /**
     * @return The comm portal service.
     */
    public static CommPortalService getCommPortalService()
    {
        if (sCommPortalService == null)
        {
            sCommPortalService = ServiceUtils.getService(sContext, CommPortalService.class);
        }

        return sCommPortalService;
    }

    static BrowserPanelService getBrowserPanel()
    {
        if (sBrowserPanel == null)
        {
            sBrowserPanel = ServiceUtils.getService(sContext, BrowserPanelService.class);
        }

        return sBrowserPanel;
    }

    static ConfigurationService getConfig()
    {
        if (sConfigService == null)
        {
            sConfigService = ServiceUtils.getService(sContext, ConfigurationService.class);
        }

        return sConfigService;
    }

    /**
     * @return The resource service.
     */
    public static ResourceManagementService getResources()
    {
        if (sResourcesService == null)
        {
            sResourcesService = ServiceUtils.getService(sContext, ResourceManagementService.class);
        }

        return sResourcesService;
    }

    /**
     * @return The analytics service.
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(sContext, AnalyticsService.class);
        }

        return sAnalyticsService;
    }
}
