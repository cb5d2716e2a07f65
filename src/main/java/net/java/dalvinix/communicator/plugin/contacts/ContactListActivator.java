/*
 * Starts and stops the contacts plug-in under OSGi. start registers a popup-menu plugin component
 * and the contact list service, then hooks each protocol provider already present for popup events
 * and registration changes, and for meta contact list events where the provider implements that
 * interface. Providers that appear later are hooked in serviceChanged and appended to the same
 * providers array, which stop walks to detach them. Static lazy getters give the rest of the
 * plug-in shared services through the bundle context saved in start, so the getters that read it
 * need start to have run. Popup events toggle the contact list window or start a shared-contact
 * download, and the first qualifying registration change starts the shared-contact sync.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.util.Hashtable;

import javax.swing.JFrame;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import org.jitsi.service.fileaccess.FileAccessService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.MotPopupEvent;
import net.java.dalvinix.communicator.service.protocol.event.MotPopupEventListener;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import org.jitsi.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.util.ExtSystem;
import net.java.dalvinix.communicator.util.ExtSystem1;
import net.java.dalvinix.communicator.util.ExtSystem2;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PbxInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The ContactList bundle activator.
 * 
 */
public class ContactListActivator implements BundleActivator,
		ServiceListener,
		RegistrationStateChangeListener,
		MotPopupEventListener
{
	private static Logger logger = Logger
			.getLogger(ContactListActivator.class);
	public static BrowserLauncherService getBrowserLauncher()
    {
        // Looks the service up on the first call and caches it. A null result is not cached, so
        // later calls try again.
        if (browserLauncherService == null)
        {
            ServiceReference serviceReference = bundleContext
                .getServiceReference(BrowserLauncherService.class.getName());

            if (serviceReference != null)
            {
                browserLauncherService = (BrowserLauncherService) bundleContext
                    .getService(serviceReference);
            }
        }   
        return browserLauncherService;
    }
	private static BrowserLauncherService browserLauncherService;

	/**
	 * Slot 0 holds the plugin component registration and slot 1 the contact list service
	 * registration; stop unregisters each slot that is set.
	 */
	private final ServiceRegistration[] serviceRegist = new ServiceRegistration[2]; // サービスの登録
	private static ResourceManagementService resourceService = null;
	private static FileAccessService fileAccessService = null;
	private static ContactListServiceImpl contactListService = null;
	private static ConfigurationService configurationService = null;
	private static UIService uiService = null;

	private static BundleContext bundleContext; // バンドルの参照コンテキスト

	/**
	 * Protocol providers whose events this bundle listens to.
	 */
	private ProtocolProviderService[] providers = null;

	/**
	 * Starts this bundle.
	 * @param context
	 *            コンテキスト
	 * @exception Exception
	 */
	public void start(BundleContext context) throws Exception
	{
		// Saved first because the static getters used below and by other classes reach services
		// through this context.
		bundleContext = context;

		// Build the container filter for our plugin component
		Hashtable<String, String> containerFilter = new Hashtable<String, String>();
		containerFilter.put(
				Container.CONTAINER_ID,
				Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU.getID());

		// Register the plugin component
		// このコンポーネント（ContactListPluginComponentに自分の右クリックメニュー用のパラメータをコンテナに渡して登録する）
		serviceRegist[0] = bundleContext.registerService(
				PluginComponent.class.getName(),
				new ContactListPluginComponent(
						Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU),
				containerFilter);
		// Creates the service object here if nothing asked for it before start.
		serviceRegist[1] = bundleContext.registerService(
				ContactListServiceImpl.class.getName(),
				getContactListService(),
				null);

		// Added with no filter, so serviceChanged receives events for every service and picks out
		// the protocol providers itself.
		bundleContext.addServiceListener(this);
		ServiceReference[] refs = null;
		try
		{
			// Any failure of this lookup leaves refs null, and start then carries on with no
			// providers hooked.
			refs = context.getServiceReferences(ProtocolProviderService.class
					.getName(),
					null);
		}
		catch (Exception ex)
		{
		}
		if (refs != null)
		{
			// Sized to the providers found at start; serviceChanged appends any that come later.
			providers = new ProtocolProviderService[refs.length];
			int i = 0;
			for (ServiceReference ref : refs)
			{
				ProtocolProviderService provider = (ProtocolProviderService) context
						.getService(ref);
				OperationSetBasicTelephony telephony = provider
						.getOperationSet(OperationSetBasicTelephony.class);
				if (telephony != null)
				{
					telephony.addMotPopupEventListener(this);
				}
				// Kept so that stop can detach the popup, meta contact list and registration
				// listeners from the same providers.
				providers[i++] = provider;
				if (provider instanceof MetaContactListListener)
				{
					getContactListService().addMetaContactListListener(
							(MetaContactListListener) provider);
				}

				// Registration changes from each provider reach registrationStateChanged, which
				// starts the shared-contact sync at most once.
				provider.addRegistrationStateChangeListener(this);
			}
		}

		logger.info("Contacts plug-in... [REGISTERED]");
	}

	/**
	 * Stops this bundle.
	 * @param context
	 *            コンテキスト
	 * @exception Exception
	 */
	public void stop(BundleContext context) throws Exception
	{
		// Stopped only if it was ever created.
		if (contactListService != null)
		{
			contactListService.stop();
		}
		final int len = serviceRegist.length;
		for (int i = 0; i < len; i++)
		{
			if (serviceRegist[i] != null)
			{
				serviceRegist[i].unregister();
			}
		}
		// Detaches the listeners that start and serviceChanged attached, from each remembered
		// provider.
		if (providers != null)
		{
			for (ProtocolProviderService provider : providers)
			{
				OperationSetBasicTelephony telephony = provider
						.getOperationSet(OperationSetBasicTelephony.class);
				if (telephony != null)
				{
					telephony.removeMotPopupEventListener(this);
				}
				provider.removeRegistrationStateChangeListener(this);
				if (provider instanceof MetaContactListListener)
				{
					getContactListService().removeMetaContactListListener(
							(MetaContactListListener) provider);
				}
			}
		}
		// Providers registered after start got the popup listener in serviceChanged, so the
		// providers registered now are detached too.
		ServiceReference[] refs = context.getServiceReferences(
				ProtocolProviderService.class.getName(), null);
		for (int i = 0; refs != null && i < refs.length; i++)
		{
			OperationSetBasicTelephony telephony =
					((ProtocolProviderService) context.getService(refs[i]))
					.getOperationSet(OperationSetBasicTelephony.class);
			if (telephony != null)
			{
				telephony.removeMotPopupEventListener(this);
			}
			context.ungetService(refs[i]);
		}
		context.removeServiceListener(this);

		logger.info("ContactList Plugin ...[STOPPED]");
	}

	/**
	 * @return ResourceManagementService
	 */
	public static ResourceManagementService getResources()
	{
		if (resourceService == null)
		{
			// Looked up once through the shared helper, then cached for all callers.
			resourceService = ResourceManagementServiceUtils
					.getService(bundleContext);
		}
		return resourceService;
	}

	/**
	 * @return FileAccessService
	 */
	public static FileAccessService getFileAccessService()
	{
		// Returns null while the context is unset or no service is registered; a null is not
		// cached.
		if (fileAccessService == null && bundleContext != null)
		{
			ServiceReference faReference = bundleContext
					.getServiceReference(FileAccessService.class.getName());
			if (faReference != null)
			{
				fileAccessService = (FileAccessService) bundleContext
						.getService(faReference);
			}
		}

		return fileAccessService;
	}

	/**
	 * @return ConfigurationService
	 */
	public static ConfigurationService getConfigurationService()
	{
		// Cached after the first successful lookup; the debug flag and the external system name
		// are read through it on each event.
		if (configurationService == null)
		{
			ServiceReference confReference = bundleContext
					.getServiceReference(ConfigurationService.class.getName());
			if (confReference != null)
			{
				configurationService = (ConfigurationService) bundleContext
						.getService(confReference);
			}
		}
		return configurationService;
	}

	/**
	 * Returns a reference to an {@link UIService} implementation currently
	 * registered in this bundle's context or <br>
	 * null if no such implementation was found.
	 * @return a currently valid implementation of the {@link UIService}.
	 */
	public static UIService getUIService()
	{
		if (uiService == null)
		{
			ServiceReference uiServiceRef = bundleContext
					.getServiceReference(UIService.class.getName());
			if (uiServiceRef != null)
			{
				uiService = (UIService) bundleContext.getService(uiServiceRef);
			}
		}

		return uiService;
	}

	/**
	 * @return コンタクトリストサービス
	 */
	public static ContactListServiceImpl getContactListService()
	{
		// Created on the first call, whether or not the bundle has started. start registers this
		// same instance, so callers and the service registry share one object.
		if (contactListService == null)
		{
			contactListService = new ContactListServiceImpl();
		}

		return contactListService;
	}

	private static PluginComponent faxService;

	public static PluginComponent getFaxService()
	{
		// Takes whichever PluginComponent reference the framework returns for the class name, and
		// caches it once found.
		if (faxService == null && bundleContext != null)
		{
			ServiceReference ref = bundleContext
					.getServiceReference(PluginComponent.class.getName());
			if (ref != null)
			{
				faxService = (PluginComponent) bundleContext.getService(ref);
			}
		}

		return faxService;
	}

	/**
	 * Opens the contact list window.
	 */
	public static void openWindow()
	{
		getContactListService().openWindow();
	}

	public void serviceChanged(ServiceEvent serviceEvent)
	{
		// Events from a bundle that is stopping are skipped, so no provider is touched while its
		// bundle shuts down.
		if (serviceEvent.getServiceReference().getBundle().getState() == Bundle.STOPPING)
		{
			return;
		}
		Object sService = bundleContext
				.getService(serviceEvent.getServiceReference());
		// The use taken by getService is given back at once; the provider object stays valid.
		bundleContext.ungetService(serviceEvent.getServiceReference());
		// With no listener filter, every service event arrives here; anything that is not a
		// protocol provider is ignored.
		if (!(sService instanceof ProtocolProviderService))
		{
			return;
		}
		ProtocolProviderService protocolProvider = (ProtocolProviderService) sService;
		OperationSetBasicTelephony telephony = protocolProvider
				.getOperationSet(OperationSetBasicTelephony.class);
		if (telephony != null)
		{
			// REGISTERED attaches the popup listener and UNREGISTERING detaches it; other event
			// types change nothing here.
			if (serviceEvent.getType() == ServiceEvent.REGISTERED)
			{
				telephony.addMotPopupEventListener(this);
			}
			else if (serviceEvent.getType() == ServiceEvent.UNREGISTERING)
			{
				telephony.removeMotPopupEventListener(this);
			}
		}
		// A provider registered after start is hooked for the shared-contact sync and kept for
		// stop, as start does for the providers already there.
		if (serviceEvent.getType() == ServiceEvent.REGISTERED)
		{
			protocolProvider.addRegistrationStateChangeListener(this);
			// ArrayUtils.add returns a new array one slot longer, for example three providers
			// become four. The field is replaced rather than changed in place.
			providers = ArrayUtils.add((providers == null)
					? new ProtocolProviderService[0] : providers, protocolProvider);
		}
	}

	/**
	 * 通話中リスト表示イベント
	 * @param event
	 *            イベント
	 */
	public void onMotPopupEventReceived(MotPopupEvent event)
	{
		// Read for each event, so the debug flag can change while the plug-in runs.
		final boolean outputLog = getConfigurationService().getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", false);

		// コンタクトリストを通話イベントで表示する
		switch (event.getEventType())
		{

		case SHOW_CONTACTLIST:
		{
			ExtSystem extSys = getExtSystem();
			if (outputLog)
			{
				logger.info("********* show ContactList: extSys= " + ((extSys == null) ? "NULL" : extSys.getClass().getSimpleName()));
			}
			// When the external system opens its own contact list page, the window is left alone;
			// otherwise the window is toggled.
			if (extSys != null && extSys.openUrl_ContactList())
			{
				// nothing
			}
			else
			{
				ContactListFrame frame = getContactListService().getContactListFrame();
				if (frame.isVisible())
				{
					// A visible, minimised window is restored by clearing only the ICONIFIED bit,
					// so a maximised state stays: state 7 (iconified and maximised) becomes 6. A
					// visible window that is not minimised is closed, and a hidden one is opened.
					int state = frame.getExtendedState();
					if ((state & JFrame.ICONIFIED) == JFrame.ICONIFIED)
					{
						state = state & ~JFrame.ICONIFIED;
						frame.setExtendedState(state);
					}
					else
					{
						frame.close(false);
					}
				}
				else
				{
					openWindow();
				}
			}
			break;
		}

		case UPDATE_SHAREDCONTACT:
		{
			// The URL carried by the event goes to the download manager. Other event types match
			// no case and do nothing.
			DownloadGrobalContactManager.startDownload(event.getSharedContactUpdateUrl());
		}
			break;

		}
	}

	/**
	 * リスナーにコンタクトリストの更新を通知する
	 */
	static void sendUpdateNotification()
	{
		// Lets the plug-in's classes make the service fire its list-changed event to its
		// listeners.
		getContactListService().fireContactListChanged();
	}

	/**
	 * 設定された外部システムを取得する
	 * @return 外部システム
	 */
	private static ExtSystem getExtSystem()
	{
		String extSysName = getConfigurationService().getString("plugin.generalconfig.COMBO_EXT_SYSTEM");

		// The configured name wins; a missing or empty value falls back to the default in the
		// resource settings.
		if (extSysName == null || extSysName.length() <= 0)
		{
			extSysName = getResources().getSettingsString("plugin.generalconfig.COMBO_EXT_SYSTEM");
		}

		// Of the external systems, the PBX's own (the default) and the cloud
		// phone book are built.
		ExtSystem extSys = ExtSystem2.NAME.equals(extSysName)
			? new ExtSystem2(null) : new ExtSystem1();

		// The result is never null, because one of the two types is always built. Any name other
		// than ExtSystem2.NAME, null included, gives ExtSystem1. PBX info is attached only when an
		// active provider with an account ID exists.
		ProtocolProviderService pps = getActiveProtocolProviderService();
		if (pps != null && pps.getAccountID() != null)
		{
			extSys.setPbxInfo(new PbxInfo(pps.getAccountID()));
		}
		return extSys;
	}
	
	public static ProtocolProviderService getActiveProtocolProviderService()
	{
		ProtocolProviderService result = null;
		ServiceReference[] refs;
		try
		{
			refs = bundleContext.getServiceReferences(
					ProtocolProviderService.class.getName(), null);
		}
		catch (InvalidSyntaxException ex)
		{
			// The filter is null, so this branch exists only for the checked exception; it returns
			// no provider.
			return null;
		}
		if (refs != null)
		{
			for (ServiceReference ref : refs)
			{
				ProtocolProviderService pps = (ProtocolProviderService) bundleContext.getService(ref);
				AccountID acc = pps.getAccountID();
				// 非表示の回線かどうか≒FwFe
				boolean isHidden = acc.getAccountProperty("IS_PROTOCOL_HIDDEN") != null;
				// 登録されているかどうか
				boolean isRegistered = pps.getRegistrationState() == RegistrationState.REGISTERED;
				// 優先回線かどうか
				boolean isPreferred = acc.getAccountPropertyBoolean("IS_PREFERRED", false);

				// Keeps the first registered, non-hidden provider, unless a later one is marked
				// preferred, which replaces it and ends the search. Example: A registered, B
				// hidden, C registered and preferred gives A, then C, and stops.
				if (!isHidden && isRegistered && ((result == null) || isPreferred))
				{
					result = pps;
					if (isPreferred)
					{
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Guards the shared-contact sync so that it starts at most once for each activator instance;
	 * it is set before the sync starts and never reset.
	 */
	private boolean syncSharedContactStarted = false;
	/**
	 * RegistrationStateChangeListener API
	 * (non-Javadoc)
	 *
	 * @see net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener#registrationStateChanged(net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent)
	 */
	public void registrationStateChanged(RegistrationStateChangeEvent evt)
	{
		if (syncSharedContactStarted)
		{
			// 起動は１回でいいのでスキップ
			return;
		}

		boolean shouldStartSync = false;
		ProtocolProviderService protocolProvider = evt.getProvider();
		// 1: 子機型
		int type = getConfigurationService().getInt(
				"plugin.generalconfig.CONNECTED_PHONE_TYPE",
				1);
		// Type 1 is the configured default. For it, only reason code 9 with the provider already
		// registered starts the sync. Any other type starts on the first change to REGISTERED,
		// from any provider.
		if (type == 1)
		{
			// 子機型の場合はクライアントの認証が通るまで待つ
			if (evt.getReasonCode() == 9
					&& protocolProvider.isRegistered())
			{
				// The SIP provider registers its client with the account
				// itself: registered is client-registered.
				shouldStartSync = true;
			}
		}
		else
		{
			// それ以外はサーバーへの登録が済めば待たない
			shouldStartSync = evt.getNewState() == RegistrationState.REGISTERED;
		}
		if (shouldStartSync)
		{
			syncSharedContactStarted = true;
			SharedContactUtils.startSyncSharedContacts();
		}
	}

}
