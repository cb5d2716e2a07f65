package net.java.dalvinix.communicator.plugin.conference;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * OSGi activator for the Teams meeting service: it registers the service and
 * attaches it as the special-message handler of every protocol provider with
 * special messaging. It keeps the bundle context in a static field so that
 * the static getters below can look up services on first use and cache them.
 */
public class ConferenceActivator implements BundleActivator, ServiceListener
{
    /**
     * Logger.
     */
    private static final Logger logger =
        Logger.getLogger(ConferenceActivator.class);

    /**
     * Bundle context.
     */
    private static BundleContext bundleContext = null;

    /**
     * Analytics service
     */
    private static AnalyticsService analyticsService;

    /**
     * Configuration service
     */
    private static ConfigurationService configService;

    /**
     * Message history service
     */
    private static MessageHistoryService messageHistoryService;

    /**
     * Contact list service
     */
    private static MetaContactListService contactListService;

    /**
     * Notification service
     */
    private static NotificationService notificationService;

    /**
     * Resources service
     */
    private static ResourceManagementService resources;

    /**
     * Threading service
     */
    private static ThreadingService threadingService;

    /**
     * UI service.
     */
    private static UIService uiService;

    /**
     * The {@code PhoneNumberUtilsService} instance.
     */
    private static PhoneNumberUtilsService phoneNumberUtilsService;

    private static ClassOfServiceService cosService;

    private static WISPAService wispaService;

    private static InsightsService insightsService;

    private static GlobalDisplayDetailsService globalDisplayDetailsService;

    /**
     * The Teams meeting service; null until the bundle has started.
     */
    private static ConferenceServiceImpl conferenceService;

    /**
     * Starts the ConferenceActivator bundle.
     *
     * @param bc BundleContext
     */
    public void start(final BundleContext bc)
    {
        logger.info("Bundle starting");
        // Every getter reads this static field, so they all depend on start having run before
        // their first call.
        bundleContext = bc;

        conferenceService = new ConferenceServiceImpl();
        bc.registerService(ConferenceService.class.getName(), conferenceService, null);
        conferenceService.start();

        // Handle special messages from the providers there are and those to come.
        ServiceReference<?>[] refs = null;
        try
        {
            bc.addServiceListener(this,
                "(objectClass=" + ProtocolProviderService.class.getName() + ")");
            refs = bc.getServiceReferences(ProtocolProviderService.class.getName(), null);
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Error while retrieving service refs", e);
        }
        if (refs != null)
        {
            for (ServiceReference<?> ref : refs)
            {
                OperationSetSpecialMessaging opSet = getSpecialMessaging(bc.getService(ref));
                bc.ungetService(ref);
                if (opSet != null)
                {
                    opSet.registerSpecialMessageHandler(conferenceService,
                        conferenceService.getHiddenMessageIdentifier());
                }
            }
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference<?> ref = event.getServiceReference();
        if (ref.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }

        OperationSetSpecialMessaging opSet = getSpecialMessaging(bundleContext.getService(ref));
        if (opSet == null)
        {
            bundleContext.ungetService(ref);
            return;
        }

        switch (event.getType())
        {
            case ServiceEvent.REGISTERED:
                opSet.registerSpecialMessageHandler(conferenceService,
                        conferenceService.getHiddenMessageIdentifier());
                break;
            case ServiceEvent.UNREGISTERING:
                opSet.removeSpecialMessageHandler(conferenceService.getHiddenMessageIdentifier());
                break;
            default:
                break;
        }
        bundleContext.ungetService(ref);
    }

    private static OperationSetSpecialMessaging getSpecialMessaging(Object service)
    {
        return (service instanceof ProtocolProviderService)
            ? ((ProtocolProviderService) service)
                .getOperationSet(OperationSetSpecialMessaging.class)
            : null;
    }

    /**
     * Stops the ConferenceActivator bundle.
     *
     * @param bc BundleContext
     */
    public void stop(final BundleContext bc)
    {
        // The static fields are not cleared, so the context and any service references the
        // getters have cached stay held by them.
        logger.info("Bundle stopping");
        bc.removeServiceListener(this);
        if (conferenceService != null)
        {
            ServiceReference<?>[] refs = null;
            try
            {
                refs = bc.getServiceReferences(ProtocolProviderService.class.getName(), null);
            }
            catch (InvalidSyntaxException e)
            {
                logger.error("Error while retrieving service refs", e);
            }
            if (refs != null)
            {
                for (ServiceReference<?> ref : refs)
                {
                    OperationSetSpecialMessaging opSet = getSpecialMessaging(bc.getService(ref));
                    bc.ungetService(ref);
                    if (opSet != null)
                    {
                        opSet.removeSpecialMessageHandler(
                            conferenceService.getHiddenMessageIdentifier());
                    }
                }
            }
            conferenceService.stop();
        }
    }

    /**
     * Returns a reference to a UIService implementation currently registered in
     * the bundle context or null if no such implementation was found.
     *
     * @return a reference to a UIService implementation currently registered in
     * the bundle context or null if no such implementation was found.
     */
    public static UIService getUIService()
    {
        // The lookup runs only while the cached field is null. A null result is not stored, so the
        // next call tries again. Once a service is found, that same reference is returned from
        // then on. The getters are not synchronized, so two threads calling at once may both do
        // the lookup, and the later assignment wins. The getters below follow the same pattern.
        if (uiService == null)
        {
            uiService = ServiceUtils.getService(bundleContext, UIService.class);
        }

        return uiService;
    }

    /**
     * Returns the <tt>ResourceManagementService</tt> obtained from the bundle
     * context.
     *
     * @return the <tt>ResourceManagementService</tt> obtained from the bundle
     * context
     */
    public static ResourceManagementService getResources()
    {
        if (resources == null)
        {
            resources =
                ServiceUtils.getService(bundleContext,
                                        ResourceManagementService.class);
        }
        return resources;
    }

    /**
     * Get the configuration service.
     *
     * @return the service
     */
    public static ConfigurationService getConfigService()
    {
        if (configService == null)
        {
            configService =
                ServiceUtils.getService(bundleContext,
                                        ConfigurationService.class);
        }
        return configService;
    }

    /**
     * Get the contact list service.
     *
     * @return the service
     */
    public static MetaContactListService getContactListService()
    {
        if (contactListService == null)
        {
            contactListService =
                ServiceUtils.getService(bundleContext,
                                        MetaContactListService.class);
        }
        return contactListService;
    }

    /**
     * Get the threading service.
     *
     * @return the service
     */
    public static ThreadingService getThreadingService()
    {
        if (threadingService == null)
        {
            threadingService =
                ServiceUtils.getService(bundleContext, ThreadingService.class);
        }
        return threadingService;
    }

    /**
     * Get the message history service.
     *
     * @return the service
     */
    public static MessageHistoryService getMessageHistoryService()
    {
        if (messageHistoryService == null)
        {
            messageHistoryService =
                ServiceUtils.getService(bundleContext,
                                        MessageHistoryService.class);
        }
        return messageHistoryService;
    }

    /**
     * Get the notification service.
     *
     * @return The notification service
     */
    public static NotificationService getNotificationService()
    {
        if (notificationService == null)
        {
            notificationService =
                ServiceUtils.getService(bundleContext,
                                        NotificationService.class);
        }
        return notificationService;
    }

    /**
     * Get the analytics service
     *
     * @return The analytics service
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (analyticsService == null)
        {
            analyticsService =
                ServiceUtils.getService(bundleContext, AnalyticsService.class);
        }
        return analyticsService;
    }

    /**
     * Get the phone number utils service.
     *
     * @return The the {@code PhoneNumberUtilsService} instance
     */
    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        if (phoneNumberUtilsService == null)
        {
            phoneNumberUtilsService =
                ServiceUtils.getService(bundleContext,
                                        PhoneNumberUtilsService.class);
        }
        return phoneNumberUtilsService;
    }

    public static ClassOfServiceService getCosService()
    {
        if (cosService == null)
        {
            cosService = ServiceUtils.getService(bundleContext, ClassOfServiceService.class);
        }
        return cosService;
    }

    public static WISPAService getWISPAService()
    {
        if (wispaService == null)
        {
            wispaService = ServiceUtils.getService(bundleContext, WISPAService.class);
        }
        return wispaService;
    }

    public static InsightsService getInsightsService()
    {
        if (insightsService == null)
        {
            insightsService = ServiceUtils.getService(bundleContext, InsightsService.class);
        }
        return insightsService;
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        if (globalDisplayDetailsService == null)
        {
            globalDisplayDetailsService =
                ServiceUtils.getService(bundleContext, GlobalDisplayDetailsService.class);
        }
        return globalDisplayDetailsService;
    }

    /**
     * @return the Teams meeting service; null until the bundle has started
     */
    public static ConferenceServiceImpl getConferenceService()
    {
        return conferenceService;
    }
}
