/*
 * Starts the Zoom conference plugin under OSGi. It builds one ConferenceServiceZoomImpl and
 * publishes it as a ConferenceService. When the implementation reports a protocol, it also
 * publishes it as a UriHandler. It then attaches the same instance as a special-message handler to
 * each protocol provider that offers OperationSetSpecialMessaging, both those present at start and
 * those that come or go later through serviceChanged. The bundle context and the instance sit in
 * static fields so plugin code can reach them, and most static getters look up their service
 * lazily and cache it. start must run before any getter, because every lookup uses the stored
 * bundle context.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.util.Arrays;
import java.util.Hashtable;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.AbstractConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Acts both as the bundle activator and as the listener for service events; serviceChanged is only
 * called after start has added this object as a listener.
 */
public class ZoomActivator
    implements BundleActivator,
    ServiceListener
{
    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger
        .getLogger(ZoomActivator.class);

    /**
     * The <tt>BundleContext</tt> in which this <tt>Activator</tt> has been
     * started.
     */
    private static BundleContext bundleContext;

    /**
     * The conference service implementation.
     */
    private static ConferenceServiceZoomImpl conferenceService;

    /**
     * Cache for getAnalyticsService, null until a lookup succeeds; while it is null each call
     * repeats the lookup. The service fields below follow the same pattern, except headsetManager.
     */
    private static AnalyticsService analyticsService;

    private static InsightService insightService;

    private static InsightsService insightsService;

    private static ConfigurationService configService;

    private static ThreadingService threadingService;

    private static ResourceManagementService resources;

    private static MessageHistoryService messageHistoryService;

    private static NotificationService notificationService;

    private static MediaService mediaService;

    private static ClassOfServiceService cosService;

    private static ArgDelegationPeer argDelegationPeer;

    private static WISPAService wispaService;

    private static GlobalStatusService globalStatusService;

    /**
     * Filled only by the registration callback set up in start; getHeadsetManager never looks it
     * up itself.
     */
    private static HeadsetManagerService headsetManager;

    private static CommPortalService commPortalService;

    private static ShutdownService shutdownService;

    private static UIService uiService;

    private static GlobalDisplayDetailsService globalDisplayDetailsService;

    private static PhoneNumberUtilsService phoneNumberUtilsService;

    private static MetaContactListService contactListService;

    private static BrowserLauncherService browserService;

    /**
     * Starts this bundle and creates an instance of ConferenceService
     *
     * @param bc
     *            the OSGI <tt>BundleContext</tt>.
     */
    @Override
    public void start(BundleContext bc)
    {
        // Stored first because every later step and every lazy getter uses this context; a getter
        // called before start would hand null to ServiceUtils.
        bundleContext = bc;

        logger.info("Zoom Conference handler Service... [STARTING]");

        // Created before any registration so the headset callback, the URI registration and the
        // special-message registrations all refer to this single instance.
        conferenceService = new ConferenceServiceZoomImpl();

        // Registered with no properties, so consumers find it by the ConferenceService interface
        // name alone.
        bundleContext.registerService(ConferenceService.class.getName(),
            conferenceService, null);

        // The listener is attached inside the callback, once onServiceRegistered delivers the
        // service; until then headsetManager stays null and getHeadsetManager returns null.
        ServiceUtils.getService(bundleContext, HeadsetManagerService.class,
            new ServiceUtils.ServiceCallback<HeadsetManagerService>()
            {
                @Override
                public void onServiceRegistered(HeadsetManagerService service)
                {
                    headsetManager = service;

                    headsetManager.addHeadsetManagerListener(
                        conferenceService.getHeadsetManagerListener());
                }
            });

        String desktopUriScheme = conferenceService.getProtocol();
        // With a null protocol the instance is not published as a UriHandler at all, so no URI
        // scheme reaches it through that route; only a warning is logged.
        if (desktopUriScheme != null)
        {
            logger.info("Register for URI scheme: " + desktopUriScheme);
            // The scheme travels as the ProtocolName property, so a protocol returned as "xyz"
            // yields a UriHandler registration carrying ProtocolName=xyz.
            Hashtable<String, String> registrationProperties = new Hashtable<>();
            registrationProperties.put(
                "ProtocolName",
                desktopUriScheme);

            bundleContext.registerService(UriHandler.class.getName(),
                conferenceService, registrationProperties);
        }else
        {
            logger.warn("No desktop URI scheme found");
        }

        // start the conference service
        conferenceService.start(bundleContext);
        logger.info("ConferenceService Registered - updating audio/video"
            + " enabled state");
        // Runs after conferenceService.start, so the audio/video enabled state is recomputed with
        // the conference service already published and started.
        ConfigurationUtils.updateAudioVideoEnabled();

        // listen for new protocol created providers
        bundleContext.addServiceListener(this);

        // check current providers
        ServiceReference<?>[] ppsRefs = null;
        try
        {
            // A null filter asks for every ProtocolProviderService reference; OSGi returns null
            // rather than an empty array when none exist, which the null check below handles.
            ppsRefs = bundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
        }
        catch (InvalidSyntaxException ex)
        {
            // this will not happen as we are not searching by filter
            logger.error("Error while retrieving service refs", ex);
        }
        if (ppsRefs != null)
        {
            // Covers providers registered before the listener was added; because the listener is
            // added first, a provider registering in between is reached by at least one of the two
            // paths.
            for (ServiceReference<?> ppsRef : ppsRefs)
            {
                ProtocolProviderService pps
                    = (ProtocolProviderService)
                        bundleContext.getService(ppsRef);

                final OperationSetSpecialMessaging opSetSpecialMsg
                    = pps.getOperationSet(OperationSetSpecialMessaging.class);
                // Only the service reference is released here; the operation set object read from
                // it is still used below.
                bundleContext.ungetService(ppsRef);

                // Providers without special messaging are skipped and get no handler.
                if (opSetSpecialMsg != null)
                {
                    logger.debug("Provider already registered." + pps);
                    this.registerSpecialMessageHandler(opSetSpecialMsg);
                }
            }
        }

        logger.info("Zoom Conference Service... [READY]");
    }

    /**
     * The services and listener registered in start are not removed here; under OSGi the framework
     * unregisters a bundle's services and listeners when that bundle stops.
     */
    @Override
    public void stop(BundleContext bc)
    {
        logger.info("Bundle stopping");

        conferenceService.stop();
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        // Returns early for events from a stopping bundle, so providers torn down during that
        // bundle's shutdown never reach removeSpecialMessageHandler.
        ServiceReference<?> serviceRef = event.getServiceReference();
        // if the event is caused by a bundle being stopped, we don't want to
        // know
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
            return;

        // Only protocol providers are fetched, and each one fetched is released below.
        String[] objectClasses = (String[]) serviceRef.getProperty(Constants.OBJECTCLASS);
        // The objectClass property lists every interface name the service was registered under;
        // anything not registered as a ProtocolProviderService is dropped here without being
        // fetched.
        if (objectClasses == null
            || !Arrays.asList(objectClasses).contains(ProtocolProviderService.class.getName()))
            return;

        // Fetching takes a reference on the service; every return path from here on releases it
        // with ungetService.
        Object service = bundleContext.getService(serviceRef);

        // we don't care if the source service is not a protocol provider
        if (!(service instanceof ProtocolProviderService))
        {
            bundleContext.ungetService(serviceRef);
            return;
        }

        ProtocolProviderService pps = (ProtocolProviderService) service;

        final OperationSetSpecialMessaging opSetSpecialMsg
            = pps.getOperationSet(OperationSetSpecialMessaging.class);

        // do nothing if we have no special messaging operation set
        if( opSetSpecialMsg == null)
        {
            bundleContext.ungetService(serviceRef);
            return;
        }

        // Only REGISTERED and UNREGISTERING change handlers; MODIFIED and any other event type
        // fall through to the release below with no effect.
        switch (event.getType())
        {
            case ServiceEvent.REGISTERED:
            {
                registerSpecialMessageHandler(opSetSpecialMsg);
                break;
            }
            case ServiceEvent.UNREGISTERING:
            {
                removeSpecialMessageHandler(opSetSpecialMsg);
                break;
            }
        }

        bundleContext.ungetService(serviceRef);
    }

    /**
     * Registers conference service when protocol providers are registered.
     * @param opSetSpecialMsg the special message operation set
     */
    private void registerSpecialMessageHandler(
        OperationSetSpecialMessaging opSetSpecialMsg)
    {
        // The array lists the identifiers this handler is registered for; here it holds one
        // element, the value of getHiddenMessageIdentifier.
        opSetSpecialMsg.registerSpecialMessageHandler(
            conferenceService,
            new String[]{
                conferenceService.getHiddenMessageIdentifier()});
    }

    /**
     * Unregisters the special message handler when protocol providers are
     * removed.
     * @param opSetSpecialMsg the special message operation set
     */
    private void removeSpecialMessageHandler(
        OperationSetSpecialMessaging opSetSpecialMsg)
    {
        // Removal passes only the identifier array, built the same way as in
        // registerSpecialMessageHandler, and no handler object.
        opSetSpecialMsg.removeSpecialMessageHandler(
            new String[]{conferenceService.getHiddenMessageIdentifier()});
    }

    public static AnalyticsService getAnalyticsService()
    {
        // Looks up the service on first use and caches it; if the lookup yields null the field
        // stays null and the next call tries again. The getters below, except getHeadsetManager
        // and getConferenceService, work the same way.
        if (analyticsService == null)
        {
            analyticsService =
                ServiceUtils
                    .getService(bundleContext, AnalyticsService.class);
        }
        return analyticsService;
    }

    public static InsightService getInsightService()
    {
        if (insightService == null)
        {
            insightService =
                ServiceUtils
                    .getService(bundleContext, InsightService.class);
        }
        return  insightService;
    }

    public static InsightsService getInsightsService()
    {
        if (insightsService == null)
        {
            insightsService =
                ServiceUtils
                    .getService(bundleContext, InsightsService.class);
        }
        return insightsService;
    }

    public static ConfigurationService getConfigService()
    {
        if (configService == null)
        {
            configService =
                ServiceUtils
                    .getService(bundleContext, ConfigurationService.class);
        }
        return configService;
    }

    public static ThreadingService getThreadingService()
    {
        if (threadingService == null)
        {
            threadingService =
                ServiceUtils
                    .getService(bundleContext, ThreadingService.class);
        }
        return threadingService;
    }

    public static ResourceManagementService getResources()
    {
        if (resources == null)
        {
            resources =
                ServiceUtils
                    .getService(bundleContext, ResourceManagementService.class);
        }
        return resources;
    }

    public static MessageHistoryService getMessageHistoryService()
    {
        if (messageHistoryService == null)
        {
            messageHistoryService =
                ServiceUtils
                    .getService(bundleContext, MessageHistoryService.class);
        }

        return messageHistoryService;
    }

    public static NotificationService getNotificationService()
    {
        if (notificationService == null)
        {
            notificationService =
                ServiceUtils
                    .getService(bundleContext, NotificationService.class);
        }

        return notificationService;
    }

    public static MediaService getMediaService()
    {
        if (mediaService == null)
        {
            mediaService =
                ServiceUtils
                    .getService(bundleContext, MediaService.class);
        }

        return mediaService;
    }

    public static ClassOfServiceService getCosService()
    {
        if (cosService == null)
        {
            cosService =
                ServiceUtils
                    .getService(bundleContext, ClassOfServiceService.class);
        }

        return cosService;
    }

    public static ArgDelegationPeer getArgDelegationPeer()
    {
        if (argDelegationPeer == null)
        {
            argDelegationPeer =
                ServiceUtils
                    .getService(bundleContext, ArgDelegationPeer.class);
        }

        return argDelegationPeer;
    }

    public static WISPAService getWISPAService()
    {
        if (wispaService == null)
        {
            wispaService =
                ServiceUtils
                    .getService(bundleContext, WISPAService.class);
        }

        return wispaService;
    }

    public static GlobalStatusService getGlobalStatusService()
    {
        if (globalStatusService == null)
        {
            globalStatusService =
                ServiceUtils
                    .getService(bundleContext, GlobalStatusService.class);
        }

        return globalStatusService;
    }

    /**
     * Does no lookup; returns null until the headset manager callback registered in start has run.
     */
    public static HeadsetManagerService getHeadsetManager()
    {
        return headsetManager;
    }

    public static CommPortalService getCommPortalService()
    {
        if (commPortalService == null)
        {
            commPortalService =
                ServiceUtils
                    .getService(bundleContext, CommPortalService.class);
        }

        return commPortalService;
    }

    public static ShutdownService getShutdownService()
    {
        if (shutdownService == null)
        {
            shutdownService =
                ServiceUtils
                    .getService(bundleContext, ShutdownService.class);
        }

        return shutdownService;
    }

    public static UIService getUIService()
    {
        if (uiService == null)
        {
            uiService =
                ServiceUtils
                    .getService(bundleContext, UIService.class);
        }

        return uiService;
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        if (globalDisplayDetailsService == null)
        {
            globalDisplayDetailsService = ServiceUtils
                .getService(bundleContext, GlobalDisplayDetailsService.class);
        }

        return globalDisplayDetailsService;
    }

    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        if (phoneNumberUtilsService == null)
        {
            phoneNumberUtilsService = ServiceUtils
                .getService(bundleContext, PhoneNumberUtilsService.class);
        }

        return phoneNumberUtilsService;
    }

    public static MetaContactListService getContactListService()
    {
        if (contactListService == null)
        {
            contactListService = ServiceUtils
                .getService(bundleContext, MetaContactListService.class);
        }

        return contactListService;
    }

    public static BrowserLauncherService getBrowserService()
    {
        if (browserService == null)
        {
            browserService = ServiceUtils
                .getService(bundleContext, BrowserLauncherService.class);
        }

        return browserService;
    }

    /**
     * Returns the instance built in start, typed as its abstract base; null before start has run.
     */
    public static AbstractConferenceServiceZoomImpl getConferenceService()
    {
        return conferenceService;
    }
}
