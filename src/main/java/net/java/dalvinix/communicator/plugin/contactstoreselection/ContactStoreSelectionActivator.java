package net.java.dalvinix.communicator.plugin.contactstoreselection;

import java.util.ArrayList;
import java.util.Collection;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.AccountManagerEvent;
import net.java.dalvinix.communicator.service.protocol.event.AccountManagerListener;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Activator for loading the Contact Store Selection. Using the default contact
 * store used by our current client, set the personal contact store.
 * 
 */
public class ContactStoreSelectionActivator implements ServiceListener,
		BundleActivator, RegistrationStateChangeListener, AccountManagerListener
{
	/**
	 * Logger
	 */
	private static final Logger sLogger = Logger
			.getLogger(ContactStoreSelectionActivator.class);

	/**
	 * Key to lookup the existing Personal contact store (for example
	 * CommPortal, or CSProtocol)
	 */
	private static final String CONTACT_STORE_KEY = "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE";

	/**
	 * Key to lookup default operating system contact store (for example,
	 * Outlook, CommPortal or MacAddressbook).
	 */
	private static final String DEFAULT_STORE_KEY;

	/**
	 * Key to lookup whether the user has manually changed the Outlook/Mac
	 * addressbook to use or not.
	 */
	private static final String OVERRIDE_STORE_KEY;
	
	
	private static final String COMMPORTAL_PROTOCOL = "CommPortal";

	/**
	 * The operating system specific name for the default contact store for the
	 * operating system.
	 */
	private static String LOCAL_CONTACT_STORE;

	/**
	 * Operating system specific resource key passed to the "change store"
	 * error message.
	 */
	private static final String STORE_SETTING_LOCATION;

	// initialization of the store names.
	static
	{
		// The suffix selects per-system keys, for example on Mac
		// "net.java.dalvinix.communicator.DEFAULT_CONTACT_SOURCE_MAC" and the same key with
		// "_USER_OVERRIDE" appended. On other systems the suffix is empty, so the key ends in "_".
		String os;
		if (OSUtils.IS_WINDOWS)
		{
			os = "WIN";
			LOCAL_CONTACT_STORE = "Outlook";
		} else if (OSUtils.IS_MAC)
		{
			os = "MAC";
			LOCAL_CONTACT_STORE = "MacAddressBook";
		} else
		{
			os = "";
			LOCAL_CONTACT_STORE = COMMPORTAL_PROTOCOL;
		}

		final String configRoot = "net.java.dalvinix.communicator.DEFAULT_CONTACT_SOURCE_";
		DEFAULT_STORE_KEY = configRoot + os;
		OVERRIDE_STORE_KEY = DEFAULT_STORE_KEY + "_USER_OVERRIDE";
		STORE_SETTING_LOCATION = "plugin.contactstoreselection.CHANGE_STORE_SETTING_LOCATION_"
				+ os;
	}

	/**
	 * The bundle context.
	 */
	private BundleContext mBundleContext;

	/**
	 * The account manager
	 */
	private AccountManager mAccountManager;

	/**
	 * The configuration service.
	 */
	private ConfigurationService mConfig;

	/**
	 * The account for the contact store.
	 */
	private AccountID mContactAccount;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context)
	{
		mBundleContext = context;
		mAccountManager = ServiceUtils.getService(mBundleContext,
				AccountManager.class);
		mConfig = ServiceUtils.getService(mBundleContext,
				ConfigurationService.class);

		// The store is resolved and saved before the account listener is added, so handleAccount
		// reads the resolved name when stored accounts load.
		mConfig.user().setProperty(CONTACT_STORE_KEY, getContactStore());
		mAccountManager.addListener(this);
		sLogger.info("CONTACT_STORE_SELECTION ...[STARTED]");
	}

	/**
	 * Get the contact store to use: the stored one, or the operating system
	 * default if none is stored or the user may not override it.
	 * 
	 * @return The name of the contact store to use.
	 */
	protected String getContactStore() {
		String contactStore = mConfig.user().getString(CONTACT_STORE_KEY);
		// An unset override flag counts as true, so a stored store is kept unless the
		// configuration sets the flag to false.
		boolean userOverride = mConfig.user().getBoolean(OVERRIDE_STORE_KEY, true);
		// When overriding is not allowed, any stored value is replaced by the default on every
		// start.
		if (!userOverride || StringUtils.isNullOrEmpty(contactStore)) {
			sLogger.info("Setting contact store, can overide? " + userOverride);
			/*
			 * Use the configured default contact store for this operating
			 * system.
			 */
			contactStore = mConfig.user().getString(DEFAULT_STORE_KEY);
			// check whether store is null or empty.
			if (StringUtils.isNullOrEmpty(contactStore)) {
				sLogger.info("Stored contact store is empty");
				
				contactStore = LOCAL_CONTACT_STORE;
			}
		}

		// The operating system's address book (Outlook, Mac Address Book) and the older display
		// names "Microsoft Outlook" and "Address Book" all become "CSProtocol", so the saved value
		// is a protocol name that handleAccount can compare with a factory's protocol name. On
		// systems other than Windows and Mac the local store is CommPortal, which is served by
		// its own protocol, so it stays "CommPortal".
		if ((contactStore.equalsIgnoreCase(LOCAL_CONTACT_STORE)
				&& !COMMPORTAL_PROTOCOL.equals(LOCAL_CONTACT_STORE)) || 
				contactStore.equalsIgnoreCase("Microsoft Outlook") ||
				contactStore.equalsIgnoreCase("Address Book")) {
			sLogger.info("Setting contact store to be addressbook");
			contactStore = "CSProtocol";
		}
		sLogger.info("Found contact store " + contactStore);
		return contactStore;
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop(BundleContext bc)
	{
		sLogger.debug("Stop");
		mAccountManager.removeListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void handleAccountManagerEvent(AccountManagerEvent event)
	{
		if (AccountManagerEvent.STORED_ACCOUNTS_LOADED != event.getType())
		{
			return;
		}

		String factoryProtocolName = event.getFactory().getProtocolName();

        // Only the two contact store protocols are loaded or unloaded here; accounts of other
        // factories are left alone.
        if (COMMPORTAL_PROTOCOL.equalsIgnoreCase(factoryProtocolName)  ||
			"CSProtocol".equalsIgnoreCase(factoryProtocolName)) 
        {

			Collection<AccountID> storedAccounts = mAccountManager.getStoredAccounts();
			ArrayList<String> storedAccountsForLogging = new ArrayList<String>();
			
			boolean matchFound = false;
			AccountID factoryMatchAccountID = null;
			for (AccountID accountID : storedAccounts) {
				storedAccountsForLogging.add(accountID.getLoggableAccountID());
				
				// Only the first stored account with the factory's protocol is handled; any later
				// ones are only logged.
				if (!matchFound && factoryProtocolName.equalsIgnoreCase(accountID.getProtocolName())) {
					factoryMatchAccountID = accountID;
					matchFound = true;
				}
			}
			
			sLogger.debug("Got accounts loaded event for " + factoryProtocolName + ", and accounts " + storedAccountsForLogging);
			
			if (matchFound) {
				handleAccount(event, factoryProtocolName, factoryMatchAccountID);
			}
			
		} 

	}

	/**
	 * Loads the account if its protocol is the chosen contact store,
	 * otherwise unloads it.
	 */
	private void handleAccount(AccountManagerEvent event, String factoryProtocolName,
			AccountID accountID) {
		
		String contactStore = mConfig.user().getString(CONTACT_STORE_KEY);
		
		sLogger.debug("Handle account " + accountID.getLoggableAccountID() + 
				" from " + factoryProtocolName + ", default store is " + contactStore);
		
		// The chosen store's account is loaded, and an account of the other store protocol is
		// unloaded, so one personal store is kept.
		if (factoryProtocolName.equalsIgnoreCase(contactStore)) {
			sLogger.debug("Loading account " + factoryProtocolName);
			
			mContactAccount = accountID;
			// The service listener is added before loadAccount so that the provider's REGISTERED
			// service event is caught.
			mBundleContext.addServiceListener(this);
			
			try
			{
				mAccountManager.loadAccount(mContactAccount);
				sLogger.info("Contact store loaded " + accountID.getLoggableAccountID());
			} catch (OperationFailedException e)
			{
				sLogger.error("Exception loading personal contact store "
						+ accountID.getLoggableAccountID(), e);
			}

			// The stored accounts are loaded before this event, so the store's provider may
			// already be registered, with no REGISTERED service event to come: follow it now.
			ServiceReference<ProtocolProviderService> loaded =
					event.getFactory().getProviderForAccount(mContactAccount);
			if (loaded != null)
			{
				serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, loaded));
			}
		} else {
			sLogger.debug("Unloading account " + factoryProtocolName);
			try
			{
				mAccountManager.unloadAccount(accountID);
			} catch (OperationFailedException e)
			{
				sLogger.error("Exception unloading personal contact store "
						+ accountID.getLoggableAccountID(), e);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void serviceChanged(ServiceEvent serviceEvent)
	{
		Object service = mBundleContext.getService(serviceEvent
				.getServiceReference());

		if (service instanceof ProtocolProviderService)
		{
			ProtocolProviderService pp = (ProtocolProviderService) service;
			// mContactAccount is set before this listener is added, so only the chosen store's
			// provider is matched.
			if (pp.getAccountID().equals(mContactAccount)
					&& ServiceEvent.REGISTERED == serviceEvent.getType())
			{
				sLogger.info("Contact store registered in OSGI: " + Hasher.logHasher(mContactAccount.getDisplayName()));
				pp.addRegistrationStateChangeListener(this);
				// Once the registration listener is attached, further service events are not
				// needed.
				mBundleContext.removeServiceListener(this);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void registrationStateChanged(RegistrationStateChangeEvent evt)
	{
		ProtocolProviderService provider = evt.getProvider();
		if (provider.getAccountID().equals(mContactAccount))
		{
			RegistrationState newState = evt.getNewState();
			if (RegistrationState.UNREGISTERED.equals(newState))
			{
				// Only reason code 8 shows the error dialog; other unregistrations just drop the
				// listener.
				if (evt.getReasonCode() == 8)
				{
					sLogger.warn("Trying to use unavailable contact store: "
							+ provider.getAccountID().getLoggableAccountID());

					String error = "";

					ResourceManagementService res = UtilActivator
							.getResources();

					if (OSUtils.IS_WINDOWS
							&& provider.getProtocolName().equalsIgnoreCase(
									"CSProtocol"))
					{
						error =  res.getI18NString("plugin.contactstoreselection.OUTLOOK_UNAVAILABLE");
					}
					else
					{
						// Any other store should be there, so this is logged as an error and
						// sent to analytics.
						sLogger.error("Contact store should be available.");
						String platform = OSUtils.IS_MAC ? "Mac" :
							OSUtils.IS_WINDOWS ? "Windows" : "Other";
						AnalyticsService analytics = ServiceUtils.getService(
								mBundleContext, AnalyticsService.class);
						if (analytics != null)
						{
							analytics.onEvent(AnalyticsEventType.CONTACT_STORE_UNAVAIL,
								"Account", provider.getAccountID().getLoggableAccountID(),
								"Platform", platform);
						}
						error = res.getI18NString("plugin.contactstoreselection.UNEXPECTED_STORE_UNAVAILABLE");
					}

					// The hint to change the store is added only when the user may override the
					// store.
					if (mConfig.user().getBoolean(OVERRIDE_STORE_KEY, true))
					{
						error = error 
								+ "\n\n"
								+ res.getI18NString(
										"plugin.contactstoreselection.CHANGE_STORE",
										new String[] { res.getI18NString(STORE_SETTING_LOCATION) });
					}
					
					new ErrorDialog(res.getI18NString("service.gui.ERROR"),
							error).showDialog();
				}
				// The listener is removed after the first UNREGISTERED or REGISTERED state, so the
				// dialog is shown at most once each time the listener is attached.
				provider.removeRegistrationStateChangeListener(this);
			} else if (RegistrationState.REGISTERED.equals(newState))
			{
				provider.removeRegistrationStateChangeListener(this);
			}
		}
	}
}
