/*
 * Connects the conference plugin to the OSGi framework. On start it creates one conference service
 * object and publishes it as a ConferenceService. If that object reports a URI scheme, it is also
 * published as a UriHandler for that scheme. The same object is then attached as a special message
 * handler to each protocol provider offering OperationSetSpecialMessaging: providers already
 * registered are handled in start, and providers that appear or go later are handled in
 * serviceChanged. The static fields hold the bundle context and lazily cached service lookups, so
 * the static getters depend on start having set the context first.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.util.Arrays;
import java.util.Hashtable;

import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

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
 * OSGi link to enable easy access to required services.
 */
public class ConferenceActivator implements BundleActivator, ServiceListener
{
	private static final Logger logger = Logger.getLogger(ConferenceActivator.class);

	/**
	 * Set in start and null until then; every lazy getter below passes it to ServiceUtils as it
	 * stands.
	 */
	private static BundleContext bundleContext;

	/**
	 * Each of these fields caches the result of its getter's lookup. A null result is not cached,
	 * so the getter looks again on its next call.
	 */
	private static AccountManager accountManager;
	private static AnalyticsService analyticsService;
	private static BrowserLauncherService browserService;
	private static ClassOfServiceService cosService;
	private static CommPortalService commPortalService;
	private static ConfigurationService configService;
	private static GlobalDisplayDetailsService globalDisplayDetailsService;
	private static GlobalStatusService globalStatusService;
	private static MediaService mediaService;
	private static MessageHistoryService messageHistoryService;
	private static MetaContactListService contactListService;
	private static NotificationService notificationService;
	private static ResourceManagementService resources;
	private static ShutdownService shutdownService;
	private static ThreadingService threadingService;
	private static UIService uiService;
	private static PhoneNumberUtilsService phoneNumberUtilsService;

	/**
	 * Created in start and used by the ConferenceService and UriHandler registrations and by every
	 * special message handler registration, so all of them refer to this one object; null before
	 * start.
	 */
	private static ConferenceServiceZoomImpl conferenceService = null;

	/**
	 * Starts the bundle.
	 *
	 * @param bc the <tt>BundleContext</tt> in which the bundle is to be started
	 */
	@Override
	public void start(BundleContext bc)
	{
		bundleContext = bc;

		logger.info("Conference Service... [STARTING]");

		// Built before any registration because getProtocol and getHiddenMessageIdentifier are
		// both read from it below.
		conferenceService = new ConferenceServiceZoomImpl();
		bundleContext.registerService(ConferenceService.class.getName(),
		    conferenceService, null);

		// When the scheme is null, only the ConferenceService registration is made and no
		// UriHandler is published.
		String desktopUriScheme = conferenceService.getProtocol();
		if (desktopUriScheme != null)
		{
			logger.info("Register for URI scheme: " + desktopUriScheme);
			Hashtable<String, String> registrationProperties =
			    new Hashtable<String, String>();
			registrationProperties.put("ProtocolName", desktopUriScheme);
			bundleContext.registerService(UriHandler.class.getName(),
			    conferenceService, registrationProperties);
		}

		// The listener is added without a filter, so serviceChanged receives every service event
		// and must screen them itself. It is added before existing providers are queried, so a
		// provider registered after this point is still seen.
		bundleContext.addServiceListener(this);

		// Stays null if the lookup throws or finds no provider, and in either case the loop below
		// is skipped.
		ServiceReference<?>[] ppsRefs = null;
		try
		{
			// A null filter matches every ProtocolProviderService registered at this moment.
			ppsRefs = bundleContext.getServiceReferences(ProtocolProviderService.class.getName(),
			    null);
		}
		catch (InvalidSyntaxException ex)
		{
			logger.error("Error while retrieving service refs", ex);
		}

		if (ppsRefs != null)
		{
			// Each provider present at start is checked once here; providers arriving later reach
			// serviceChanged instead.
			for (ServiceReference<?> ppsRef : ppsRefs)
			{
				ProtocolProviderService pps = (ProtocolProviderService) bundleContext.getService(ppsRef);
				OperationSetSpecialMessaging opSetSpecialMsg =
				    pps.getOperationSet(OperationSetSpecialMessaging.class);
				// Providers without special messaging support are skipped, because only the
				// operation set can carry the handler.
				if (opSetSpecialMsg != null)
				{
					logger.debug("Provider already registered." + pps);
					registerSpecialMessageHandler(opSetSpecialMsg);
				}
			}
		}

		logger.info("Conference Service... [READY]");
	}

	/**
	 * Registers the conference service as the handler for exactly one identifier, its hidden
	 * message identifier. This relies on conferenceService having already been set by start.
	 */
	private void registerSpecialMessageHandler(OperationSetSpecialMessaging opSetSpecialMsg)
	{
		opSetSpecialMsg.registerSpecialMessageHandler(conferenceService, new String[]{
				conferenceService.getHiddenMessageIdentifier()});
	}

	/**
	 * Removes the handler using the same single-identifier array used when registering, so the two
	 * methods must stay in step.
	 */
	private void removeSpecialMessageHandler(OperationSetSpecialMessaging opSetSpecialMsg)
	{
		opSetSpecialMsg.removeSpecialMessageHandler(new String[]{
				conferenceService.getHiddenMessageIdentifier()});
	}

	/**
	 * Stops/unregisters the bundle.
	 *
	 * @param bc the <tt>BundleContext</tt> in which the bundle is to be stopped
	 */
	@Override
	public void stop(BundleContext bc) throws Exception
	{
		logger.info("Bundle stopping");

		// Only the conference service is stopped explicitly here. The OSGi framework unregisters a
		// bundle's services and removes its listeners when that bundle stops.
		conferenceService.stop();
	}

	/**
	 * When a protocol provider is registered or unregistered we register or
	 * remove the conference special message handler on it.
	 *
	 * @param event ServiceEvent
	 */
	@Override
	public void serviceChanged(ServiceEvent event)
	{
		// The state checked below belongs to the bundle that registered the service, not to this
		// bundle.
		ServiceReference<?> serviceRef = event.getServiceReference();

		// if the bundle is stopping then return
		if (serviceRef.getBundle().getState() == Bundle.STOPPING)
		{
			return;
		}

		// OBJECTCLASS lists the interface names the service was registered under. Events for
		// services not registered as a ProtocolProviderService end here, before the service object
		// is fetched.
		String[] objectClasses = (String[]) serviceRef.getProperty(Constants.OBJECTCLASS);
		if (objectClasses == null
		    || !Arrays.asList(objectClasses).contains(ProtocolProviderService.class.getName()))
		{
			return;
		}

		// Getting the service raises its use count, so every path below releases it with
		// ungetService.
		Object service = bundleContext.getService(serviceRef);
		if (!(service instanceof ProtocolProviderService))
		{
			bundleContext.ungetService(serviceRef);
			return;
		}

		ProtocolProviderService pps = (ProtocolProviderService) service;
		OperationSetSpecialMessaging opSetSpecialMsg =
		    pps.getOperationSet(OperationSetSpecialMessaging.class);
		if (opSetSpecialMsg == null)
		{
			// protocol provider does not support OperationSetSpecialMessaging
			bundleContext.ungetService(serviceRef);
			return;
		}

		// REGISTERED adds the handler and UNREGISTERING removes it. Any other event type, such as
		// MODIFIED, only releases the reference.
		switch (event.getType())
		{
			case ServiceEvent.REGISTERED:
				registerSpecialMessageHandler(opSetSpecialMsg);
				break;
			case ServiceEvent.UNREGISTERING:
				removeSpecialMessageHandler(opSetSpecialMsg);
				break;
		}

		bundleContext.ungetService(serviceRef);
	}

	/**
	 * Returns the <tt>UIService</tt> obtained from the bundle context.
	 *
	 * @return the <tt>UIService</tt> obtained from the bundle context
	 */
	public static UIService getUIService()
	{
		// The same lazy pattern is used by each getter below: the lookup runs on the first call
		// and is kept only if non-null. Calling a getter before start passes a null context.
		if (uiService == null)
		{
			uiService = ServiceUtils.getService(bundleContext, UIService.class);
		}
		return uiService;
	}

	/**
	 * Returns the <tt>ResourceManagementService</tt> obtained from the bundle context.
	 *
	 * @return the <tt>ResourceManagementService</tt> obtained from the bundle context
	 */
	public static ResourceManagementService getResources()
	{
		if (resources == null)
		{
			resources = ServiceUtils.getService(bundleContext, ResourceManagementService.class);
		}
		return resources;
	}

	/**
	 * Returns the <tt>GlobalStatusService</tt> obtained from the bundle context.
	 *
	 * @return the <tt>GlobalStatusService</tt> obtained from the bundle context
	 */
	public static GlobalStatusService getGlobalStatusService()
	{
		if (globalStatusService == null)
		{
			globalStatusService = ServiceUtils.getService(bundleContext,
			    GlobalStatusService.class);
		}
		return globalStatusService;
	}

	/**
	 * Returns the <tt>AccountManager</tt> obtained from the bundle context.
	 *
	 * @return the <tt>AccountManager</tt> obtained from the bundle context
	 */
	public static AccountManager getAccountManager()
	{
		if (accountManager == null)
		{
			accountManager = ServiceUtils.getService(bundleContext, AccountManager.class);
		}
		return accountManager;
	}

	/**
	 * Returns the <tt>GlobalDisplayDetailsService</tt>.
	 */
	public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
	{
		if (globalDisplayDetailsService == null)
		{
			globalDisplayDetailsService = ServiceUtils.getService(bundleContext,
			    GlobalDisplayDetailsService.class);
		}
		return globalDisplayDetailsService;
	}

	/**
	 * Returns the <tt>CommPortalService</tt>.
	 */
	public static CommPortalService getCommPortalService()
	{
		if (commPortalService == null)
		{
			commPortalService = ServiceUtils.getService(bundleContext, CommPortalService.class);
		}
		return commPortalService;
	}

	/**
	 * Returns the <tt>ClassOfServiceService</tt>.
	 */
	public static ClassOfServiceService getCosService()
	{
		if (cosService == null)
		{
			cosService = ServiceUtils.getService(bundleContext, ClassOfServiceService.class);
		}
		return cosService;
	}

	/**
	 * Returns the <tt>ConfigurationService</tt> obtained from the bundle context.
	 */
	public static ConfigurationService getConfigService()
	{
		if (configService == null)
		{
			configService = ServiceUtils.getService(bundleContext, ConfigurationService.class);
		}

		return configService;
	}

	/**
	 * Returns the <tt>MetaContactListService</tt>.
	 */
	public static MetaContactListService getContactListService()
	{
		if (contactListService == null)
		{
			contactListService = ServiceUtils.getService(bundleContext, MetaContactListService.class);
		}
		return contactListService;
	}

	/**
	 * Returns the <tt>ShutdownService</tt> obtained from the bundle context.
	 */
	public static ShutdownService getShutdownService()
	{
		if (shutdownService == null)
		{
			shutdownService = ServiceUtils.getService(bundleContext, ShutdownService.class);
		}
		return shutdownService;
	}

	/**
	 * Returns the <tt>ThreadingService</tt> registered in the bundle context.
	 */
	public static ThreadingService getThreadingService()
	{
		if (threadingService == null)
		{
			threadingService = ServiceUtils.getService(bundleContext, ThreadingService.class);
		}
		return threadingService;
	}

	/**
	 * Returns the <tt>MediaService</tt> registered in the bundle context.
	 */
	public static MediaService getMediaService()
	{
		if (mediaService == null)
		{
			mediaService = ServiceUtils.getService(bundleContext, MediaService.class);
		}
		return mediaService;
	}

	/**
	 * Returns the <tt>MessageHistoryService</tt>.
	 */
	public static MessageHistoryService getMessageHistoryService()
	{
		if (messageHistoryService == null)
		{
			messageHistoryService = ServiceUtils.getService(bundleContext, MessageHistoryService.class);
		}
		return messageHistoryService;
	}

	/**
	 * Returns the <tt>NotificationService</tt> obtained from the bundle context.
	 */
	public static NotificationService getNotificationService()
	{
		if (notificationService == null)
		{
			notificationService = ServiceUtils.getService(bundleContext, NotificationService.class);
		}
		return notificationService;
	}

	/**
	 * Returns the <tt>BrowserLauncherService</tt>.
	 */
	public static BrowserLauncherService getBrowserService()
	{
		if (browserService == null)
		{
			browserService = ServiceUtils.getService(bundleContext, BrowserLauncherService.class);
		}
		return browserService;
	}

	/**
	 * Returns the <tt>AnalyticsService</tt>.
	 */
	public static AnalyticsService getAnalyticsService()
	{
		if (analyticsService == null)
		{
			analyticsService = ServiceUtils.getService(bundleContext, AnalyticsService.class);
		}
		return analyticsService;
	}

	/**
	 * Returns the current <tt>ConferenceService</tt> instance.
	 */
	public static ConferenceServiceZoomImpl getConferenceService()
	{
		// Returns the instance created in start without any lookup, so the result is null before
		// start. It is typed as the concrete class rather than the ConferenceService interface.
		return conferenceService;
	}

	/**
	 * Returns the <tt>PhoneNumberUtilsService</tt>.
	 */
	public static PhoneNumberUtilsService getPhoneNumberUtilsService()
	{
		if (phoneNumberUtilsService == null)
		{
			phoneNumberUtilsService = ServiceUtils.getService(bundleContext, PhoneNumberUtilsService.class);
		}
		return phoneNumberUtilsService;
	}
}
