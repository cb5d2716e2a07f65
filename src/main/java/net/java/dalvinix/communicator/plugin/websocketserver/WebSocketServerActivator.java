/*
 * OSGi bundle activator for the WebSocket server plugin, and the static service locator for its
 * classes. start stores the bundle context, registers the error, event, CRM and telephony handler
 * services, keeps in static fields the ones other classes fetch, and starts the server when
 * configuration is available. stop removes the config listener and stops the server. Other OSGi
 * services are looked up through the stored context on first use and cached, so those getters need
 * start to have run first.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiCrmService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiErrorService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiEventService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestHandlerTelephonyService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class WebSocketServerActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(WebSocketServerActivator.class);
    // Contains implementations of service interfaces
    private static WebSocketApiErrorServiceImpl sWebSocketErrorServerService = new WebSocketApiErrorServiceImpl();
    /**
     * Null until start runs; while it is null, inbound startCall requests are answered with
     * success false.
     */
    private static WebSocketApiRequestHandlerTelephonyService sWebSocketTelephonyHandlerService;
    private static WebSocketApiEventService sWebSocketApiEventService;


    // Required services
    private static ProvisioningService sProvisioningService;
    private static ConfigurationService sConfigurationService;
    private static ResourceManagementService sResourceManagementService;
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;
    private static UIService sUIService;
    private static AnalyticsService sAnalyticsService;
    private static NotificationService sNotificationService;

    /**
     * Boxed so that null can mean not yet determined; isDevBuild fills it on its first call.
     */
    private static Boolean sIsDevBuild;

    /**
     * Needed by every lazy getter below; start sets it first so the services constructed there can
     * use those getters.
     */
    private static BundleContext sContext;
    /**
     * The same shared connector instance the transaction classes use; it is registered as the
     * listener for the enabled property.
     */
    private final WebSocketApiConnector mWebSocketApiConnector = WebSocketApiConnector.getInstance();

    public WebSocketServerActivator()
    {
    }

    @Override
    public void start(BundleContext bundleContext)
    {
        sLog.debug("Starting WebSocket Server bundle");
        // Must come before the services are constructed, because the telephony handler's
        // constructor looks up a service through this context.
        sContext = bundleContext;
        // Register service implementations
        bundleContext.registerService(WebSocketApiErrorService.class.getName(), sWebSocketErrorServerService, null);

        // Kept in a static field for getWebSocketApiEventService; the CRM service below is only
        // registered, not stored.
        sWebSocketApiEventService = new WebSocketApiEventServiceImpl();
        bundleContext.registerService(WebSocketApiEventService.class.getName(), sWebSocketApiEventService, null);

        WebSocketApiCrmServiceImpl webSocketCrmIntegrationService = new WebSocketApiCrmServiceImpl();
        bundleContext.registerService(WebSocketApiCrmService.class.getName(), webSocketCrmIntegrationService,
                                      null);

        sWebSocketTelephonyHandlerService = new WebSocketApiRequestHandlerTelephonyServiceImpl();
        bundleContext.registerService(WebSocketApiRequestHandlerTelephonyService.class.getName(), sWebSocketTelephonyHandlerService,
                                      null);
        // Initiate WebSocket server listeners
        initiateWebSocketServer();
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
        sLog.debug("Stopping WebSocket Server bundle");
        // OSGi unregisters the services registered in start when the bundle stops, so only the
        // config listener is removed and the server is stopped here.
        ConfigurationService configService = getConfigurationService();
        if (configService != null)
        {
            configService.user().removePropertyChangeListener("plugin.websocketserver.WEBSOCKET_SERVER_ENABLED", mWebSocketApiConnector);
        }
        // Called even when no configuration service was found.
        mWebSocketApiConnector.stopServer(false);
    }

    /**
     * Without a configuration service, neither is the listener added nor the server started.
     */
    private void initiateWebSocketServer()
    {
        ConfigurationService configService = getConfigurationService();
        // Set up handler for config changes
        if (configService != null)
        {
            sLog.debug("Setting WebSocket property change event listener");
            // The connector itself is the listener, so changes to the enabled property reach it
            // directly.
            configService.user().addPropertyChangeListener("plugin.websocketserver.WEBSOCKET_SERVER_ENABLED", mWebSocketApiConnector);
            mWebSocketApiConnector.startServer();
        }
    }

    // Dependency implementations
    public static ResourceManagementService getResourceManagementService()
    {
        // Lazy lookup: the first non-null result is cached. A null result is not cached, so the
        // next call tries again. The other OSGi getters below follow the same pattern.
        if (sResourceManagementService == null)
        {
            sResourceManagementService = ServiceUtils.getService(sContext, ResourceManagementService.class);
        }
        return sResourceManagementService;
    }

    // Service implementation getters
    static WebSocketApiErrorService getWebSocketApiErrorService()
    {
        return sWebSocketErrorServerService;
    }

    static ProvisioningService getProvisioningService()
    {
        // Same lazy lookup in one line; each inbound request transaction calls it from its
        // constructor.
        if (sProvisioningService == null) sProvisioningService = ServiceUtils.getService(sContext, ProvisioningService.class);
        return sProvisioningService;
    }

    static WebSocketApiRequestHandlerTelephonyService getWebSocketTelephonyHandlerService()
    {
        // Null before start, so callers must handle a null result.
        return sWebSocketTelephonyHandlerService;
    }

    static WebSocketApiEventService getWebSocketApiEventService()
    {
        return sWebSocketApiEventService;
    }

    // OSGi service getters
    static UIService getUIService()
    {
        if (sUIService == null)
        {
            sUIService = ServiceUtils.getService(sContext, UIService.class);
        }
        return sUIService;
    }

    static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        if (sPhoneNumberUtilsService == null)
        {
            sPhoneNumberUtilsService = ServiceUtils.getService(sContext, PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtilsService;
    }

    static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(sContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    static NotificationService getNotificationService()
    {
        if (sNotificationService == null)
        {
            sNotificationService = ServiceUtils.getService(sContext, NotificationService.class);
        }
        return sNotificationService;
    }

    private static ConfigurationService getConfigurationService()
    {
        if (sConfigurationService == null)
        {
            sConfigurationService = ServiceUtils.getService(sContext, ConfigurationService.class);
        }
        return sConfigurationService;
    }

    // Whether this is a Dev build, read once from the QA_MODE property;
    // defaults to false if the configuration service is unavailable.
    static boolean isDevBuild()
    {
        if (sIsDevBuild == null)
        {
            // Set to false before the lookup. When the configuration service is missing, that
            // false is cached and the property is never read later.
            sIsDevBuild = false;
            ConfigurationService cfg = getConfigurationService();
            if (cfg != null)
            {
                sIsDevBuild = cfg.global().getBoolean("net.java.dalvinix.communicator.QA_MODE", false);
                sLog.debug("Is this a Dev build? " + sIsDevBuild);
            } else
            {
                sLog.error("Unable to determine if Dev build, default to false");
            }
        }
        return sIsDevBuild;
    }

}
