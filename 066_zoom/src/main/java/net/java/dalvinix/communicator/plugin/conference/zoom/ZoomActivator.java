/*
 * Wires the Zoom conference plugin into an OSGi framework. start creates one
 * ConferenceServiceZoomImpl and registers it as a ConferenceService, and also as a UriHandler when
 * it reports a protocol. It then hooks that instance to the headset manager and to the
 * special-messaging operation set of each protocol provider, both those already registered and
 * those that later come or go through serviceChanged. The static fields hold the bundle context
 * and the services shared with the rest of the plugin. Most getters look their service up on first
 * call and cache it, so they depend on start having set bundleContext first.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.util.Arrays;
import java.util.Hashtable;

import net.java.dalvinix.communicator.plugin.conference.impls.AbstractConferenceServiceImpl;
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

public class ZoomActivator implements BundleActivator, ServiceListener
{
    private static final Logger logger = Logger.getLogger(ZoomActivator.class);

    /**
     * Set once in start; every lazy getter below looks services up through this context, so none
     * of them should be called before start.
     */
    private static BundleContext bundleContext;

    /**
     * The single instance created in start, used as the published ConferenceService, the
     * UriHandler, the headset listener source and the special-message handler.
     */
    private static ConferenceServiceZoomImpl conferenceService;

    private static AnalyticsService analyticsService;

    private static ConfigurationService configService;

    private static ThreadingService threadingService;

    private static ResourceManagementService resources;

    private static MediaService mediaService;

    private static ClassOfServiceService cosService;

    private static ArgDelegationPeer argDelegationPeer;

    private static WISPAService wispaService;

    private static GlobalStatusService globalStatusService;

    /**
     * Unlike the other cached services, this one is only filled by the callback in start and never
     * looked up lazily.
     */
    private static HeadsetManagerService headsetManager;

    private static CommPortalService commPortalService;

    private static ShutdownService shutdownService;

    private static UIService uiService;

    private static GlobalDisplayDetailsService globalDisplayDetailsService;

    private static PhoneNumberUtilsService phoneNumberUtilsService;

    private static MetaContactListService contactListService;

    private static BrowserLauncherService browserService;


    public void start(BundleContext bc)
    {
        bundleContext = bc;

        logger.info("Zoom Conference handler Service... [STARTING]");

        conferenceService = new ConferenceServiceZoomImpl();

        // Registered without properties, so a lookup of ConferenceService by class name alone
        // finds it.
        bundleContext.registerService(
                ConferenceService.class.getName(), conferenceService, null);

        // The callback form lets the headset manager become available after this bundle starts;
        // the conference service's listener is attached only once the manager has been handed
        // over.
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

        // Register as the handler for the desktop URI scheme
        String desktopUriScheme = conferenceService.getProtocol();
        if (desktopUriScheme != null)
        {
            logger.info("Register for URI scheme: " + desktopUriScheme);

            Hashtable<String, String> registrationProperties
                    = new Hashtable<String, String>();
            // The ProtocolName property tells URI dispatch which scheme this handler serves; the
            // same object is now registered under two interfaces.
            registrationProperties.put("ProtocolName", desktopUriScheme);

            bundleContext.registerService(
                UriHandler.class.getName(),
                conferenceService,
                registrationProperties);
        }
        else
        {
            logger.warn("No desktop URI scheme found");
        }

        // Runs after the ConferenceService and UriHandler registrations and before the audio/video
        // enabled state is recomputed.
        conferenceService.start(bundleContext);

        logger.info("ConferenceService Registered - updating audio/video enabled state");

        // Recomputes the audio/video enabled settings now that a conference service is registered.
        ConfigurationUtils.updateAudioVideoEnabled();

        // No filter is given, so every service event in the framework reaches serviceChanged,
        // which does its own filtering. The listener is added before the existing providers are
        // scanned, so a provider registered between the two steps is caught by at least one of
        // them.
        bundleContext.addServiceListener(this);

        // Stays null if the lookup throws, and OSGi also returns null when no provider is
        // registered, so both cases skip the loop.
        ServiceReference<?>[] ppsRefs = null;
        try
        {
            ppsRefs = bundleContext.getServiceReferences(
                    ProtocolProviderService.class.getName(),
                    null);
        }
        catch (InvalidSyntaxException ex)
        {
            logger.error("Error while retrieving service refs", ex);
        }

        // in case the protocol provider was registered
        // before the start of this bundle
        if (ppsRefs != null)
        {
            // Each provider that offers OperationSetSpecialMessaging gets the conference service
            // as its handler; providers without that operation set are skipped.
            for (ServiceReference<?> ppsRef : ppsRefs)
            {
                ProtocolProviderService pps
                        = (ProtocolProviderService)bundleContext.getService(ppsRef);

                OperationSetSpecialMessaging opSetSpecialMsg
                        = pps.getOperationSet(OperationSetSpecialMessaging.class);

                if (opSetSpecialMsg != null)
                {
                    logger.debug("Provider already registered." + pps);
                    registerSpecialMessageHandler(opSetSpecialMsg);
                }
            }
        }

        logger.info("Zoom Conference Service... [READY]");
    }

    /**
     * Only the conference service is stopped here. The framework itself unregisters this bundle's
     * services and removes its listener when the bundle stops.
     */
    public void stop(BundleContext bc)
    {
        logger.info("Bundle stopping");
        conferenceService.stop();
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference serviceRef = event.getServiceReference();

        // if the bundle this reference belongs to is
        // stopping, then we're not interested
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
            return;

        // Only protocol providers are fetched, and each one fetched is released below. A provider
        // without special messaging returns early.
        String[] objectClasses = (String[]) serviceRef.getProperty(Constants.OBJECTCLASS);
        // OBJECTCLASS lists every interface name a service was registered under. Checking it
        // before getService means unrelated services are never fetched; for example, a service
        // registered only as UIService returns here.
        if (objectClasses == null
            || !Arrays.asList(objectClasses).contains(ProtocolProviderService.class.getName()))
            return;

        Object service = bundleContext.getService(serviceRef);

        // Guards against an object that was not registered as ProtocolProviderService; the
        // reference is still released before returning.
        if (!(service instanceof ProtocolProviderService))
        {
            bundleContext.ungetService(serviceRef);
            return;
        }

        ProtocolProviderService pps = (ProtocolProviderService) service;
        OperationSetSpecialMessaging opSetSpecialMsg
                = pps.getOperationSet(OperationSetSpecialMessaging.class);

        if (opSetSpecialMsg == null)
        {
            bundleContext.ungetService(serviceRef);
            return;
        }

        // Only REGISTERED and UNREGISTERING act; MODIFIED and any other event type go straight to
        // the release below.
        switch (event.getType())
        {
            case ServiceEvent.REGISTERED:
                registerSpecialMessageHandler(opSetSpecialMsg);
                break;
            case ServiceEvent.UNREGISTERING:
                removeSpecialMessageHandler(opSetSpecialMsg);
                break;
        }

        // Balances the getService call above, so this method keeps no provider checked out after
        // it returns.
        bundleContext.ungetService(serviceRef);
    }

    /**
     * Registers conferenceService for messages tagged with its hidden identifier, passed as a
     * one-element array.
     */
    private void registerSpecialMessageHandler(
            OperationSetSpecialMessaging opSetSpecialMsg)
    {
        opSetSpecialMsg.registerSpecialMessageHandler(conferenceService,
                new String[] { conferenceService.getHiddenMessageIdentifier() });
    }

    /**
     * Removes by the same one-element identifier array, so getHiddenMessageIdentifier must return
     * the value used at registration.
     */
    private void removeSpecialMessageHandler(
            OperationSetSpecialMessaging opSetSpecialMsg)
    {
        opSetSpecialMsg.removeSpecialMessageHandler(new String[] {
                conferenceService.getHiddenMessageIdentifier() });
    }

    /**
     * Looks the service up on the first call and caches it; if the lookup yields null, the field
     * stays null and the next call tries again. The getters below follow the same pattern.
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (analyticsService == null)
        {
            analyticsService
                    = ServiceUtils.getService(
                            bundleContext, AnalyticsService.class);
        }
        return analyticsService;
    }

    public static ConfigurationService getConfigService()
    {
        if (configService == null)
        {
            configService
                    = ServiceUtils.getService(
                            bundleContext, ConfigurationService.class);
        }
        return configService;
    }

    public static ThreadingService getThreadingService()
    {
        if (threadingService == null)
        {
            threadingService
                    = ServiceUtils.getService(
                            bundleContext, ThreadingService.class);
        }
        return threadingService;
    }

    public static ResourceManagementService getResources()
    {
        if (resources == null)
        {
            resources
                    = ServiceUtils.getService(
                            bundleContext, ResourceManagementService.class);
        }
        return resources;
    }

    public static MediaService getMediaService()
    {
        if (mediaService == null)
        {
            mediaService
                    = ServiceUtils.getService(
                            bundleContext, MediaService.class);
        }
        return mediaService;
    }

    public static ClassOfServiceService getCosService()
    {
        if (cosService == null)
        {
            cosService
                    = ServiceUtils.getService(
                            bundleContext, ClassOfServiceService.class);
        }
        return cosService;
    }

    public static ArgDelegationPeer getArgDelegationPeer()
    {
        if (argDelegationPeer == null)
        {
            argDelegationPeer
                    = ServiceUtils.getService(
                            bundleContext, ArgDelegationPeer.class);
        }
        return argDelegationPeer;
    }

    public static WISPAService getWISPAService()
    {
        if (wispaService == null)
        {
            wispaService
                    = ServiceUtils.getService(bundleContext, WISPAService.class);
        }
        return wispaService;
    }

    public static GlobalStatusService getGlobalStatusService()
    {
        if (globalStatusService == null)
        {
            globalStatusService
                    = ServiceUtils.getService(bundleContext, GlobalStatusService.class);
        }
        return globalStatusService;
    }

    /**
     * Does no lookup and returns only what the start callback stored, so it is null until the
     * headset manager service has been delivered.
     */
    public static HeadsetManagerService getHeadsetManager()
    {
        return headsetManager;
    }

    public static CommPortalService getCommPortalService()
    {
        if (commPortalService == null)
        {
            commPortalService
                    = ServiceUtils.getService(bundleContext, CommPortalService.class);
        }
        return commPortalService;
    }

    public static ShutdownService getShutdownService()
    {
        if (shutdownService == null)
        {
            shutdownService
                    = ServiceUtils.getService(bundleContext, ShutdownService.class);
        }
        return shutdownService;
    }

    public static UIService getUIService()
    {
        if (uiService == null)
        {
            uiService
                    = ServiceUtils.getService(bundleContext, UIService.class);
        }
        return uiService;
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        if (globalDisplayDetailsService == null)
        {
            globalDisplayDetailsService
                    = ServiceUtils.getService(bundleContext, GlobalDisplayDetailsService.class);
        }
        return globalDisplayDetailsService;
    }

    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        if (phoneNumberUtilsService == null)
        {
            phoneNumberUtilsService
                    = ServiceUtils.getService(bundleContext, PhoneNumberUtilsService.class);
        }
        return phoneNumberUtilsService;
    }

    public static MetaContactListService getContactListService()
    {
        if (contactListService == null)
        {
            contactListService
                    = ServiceUtils.getService(bundleContext, MetaContactListService.class);
        }
        return contactListService;
    }

    public static BrowserLauncherService getBrowserService()
    {
        if (browserService == null)
        {
            browserService
                    = ServiceUtils.getService(bundleContext, BrowserLauncherService.class);
        }
        return browserService;
    }

    /**
     * Exposed as the abstract base type; this is the instance created in start, and it is null
     * before start runs.
     */
    public static AbstractConferenceServiceImpl getConferenceService()
    {
        return conferenceService;
    }
}
