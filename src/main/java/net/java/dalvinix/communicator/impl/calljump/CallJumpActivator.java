/*
 * Builds the call jump service, publishes it, and attaches a main-window call pull button to it.
 * The service is built from the configuration, analytics and CommPortal services and started
 * before being registered as a CallJumpService. The button is registered as a plugin component for
 * the main window and as a call pull listener. A class-of-service lookup then receives the
 * service. The static getters cache each service lazily and look it up through sContext, so the
 * context must be stored before any of them is called.
 */
package net.java.dalvinix.communicator.impl.calljump;

import java.util.Hashtable;

import net.java.dalvinix.communicator.impl.gui.main.CallPullButton;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CallJumpActivator implements BundleActivator
{
    /**
     * The logger.
     */
    private static final Logger sLog =
                                    Logger.getLogger(CallJumpActivator.class);

    /**
     * The bundle context.
     */
    private static BundleContext sContext;

    /**
     * The call jump service.
     */
    private static CallJumpServiceImpl sCallJumpService;

    /**
     * The CommPortal Service.
     */
    private static CommPortalService sCommPortalService;

    /**
     * Configuration service.
     */
    private static ConfigurationService sConfigService;

    /**
     * Phone number utils service.
     */
    private static PhoneNumberUtilsService sPhoneNumberUtils;

    /**
     * The analytics service.
     */
    private static AnalyticsService sAnalyticsService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting CallJump bundle");
        // Must come before the getters below, which all resolve services through this stored
        // context.
        sContext = context;

        sCallJumpService = new CallJumpServiceImpl(getConfigService(),
                                                   getAnalyticsService(),
                                                   getCommPortalService());
        // Starting before publishing means the service already holds its CommPortal registration
        // and provider listeners when other bundles can first obtain it.
        sCallJumpService.start(sContext);
        sContext.registerService(CallJumpService.class.getName(),
                                 sCallJumpService,
                                 null);

        // The main window's button that offers to pull a call here.
        CallPullButton callPullButton = new CallPullButton();
        // These properties make the button appear in the main window container rather than another
        // container.
        Hashtable<String, String> mainWindow = new Hashtable<>();
        mainWindow.put(Container.CONTAINER_ID, Container.CONTAINER_MAIN_WINDOW.getID());
        sContext.registerService(PluginComponent.class.getName(), callPullButton, mainWindow);
        // Registering triggers an immediate reevaluation, but until CommPortal has delivered call
        // data the stored data is null, so the button is left untouched at this point.
        sCallJumpService.registerForCallPullUpdates(callPullButton);

        // Call jump is offered only when the class of service allows it.
        ClassOfServiceService cosService =
            ServiceUtils.getService(sContext, ClassOfServiceService.class);
        // Without a class-of-service service this step is skipped and nothing else here depends on
        // it.
        if (cosService != null)
        {
            // The call jump service is passed as the argument of this request.
            cosService.getClassOfService(sCallJumpService);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context)
    {
        sLog.info("Stopping CallJump bundle");
        // The service stays null if start never reached its creation, so stopping is skipped.
        if (sCallJumpService != null)
        {
            // Uses the context stored at start rather than the one passed to stop.
            sCallJumpService.stop(sContext);
        }
    }

    /**
     * Get the CommPortal Service.
     *
     * @return the CommPortal Service.
     */
    public static CommPortalService getCommPortalService()
    {
        // A null lookup is not cached, so the next call tries again; a found service stays cached
        // in the static field, even across a later stop and start.
        if (sCommPortalService == null)
        {
            sCommPortalService = ServiceUtils.getService(sContext,
                                                         CommPortalService.class);
        }
        return sCommPortalService;
    }
    
    /**
     * Get the configuration service.
     *
     * @return The configuration service.
     */
    public static ConfigurationService getConfigService()
    {
        if (sConfigService == null)
        {
            sConfigService =
                    ServiceUtils.getService(sContext,
                                            ConfigurationService.class);
        }
        return sConfigService;
    }

    /**
     * Get the phone number utils service.
     *
     * @return The phone number utils service.
     */
    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        if (sPhoneNumberUtils == null)
        {
            sPhoneNumberUtils = ServiceUtils.getService(
                    sContext,
                    PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtils;
    }

    /**
     * Get the analytics service.
     *
     * @return The analytics service.
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            // Looked up the same lazy way as the other getters, through the stored context.
            sAnalyticsService = ServiceUtils.getService(
                    sContext, AnalyticsService.class);
        }

        return sAnalyticsService;
    }
}
