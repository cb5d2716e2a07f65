package net.java.dalvinix.communicator.plugin.contactstoreselection;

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
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Sets the contact store that should be used as the only contact store. The selected store is determined
 * by the user config key net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE
 */
public class ContactStoreSelectionActivator implements ServiceListener,
        BundleActivator, RegistrationStateChangeListener, AccountManagerListener {

    private final static Logger sLogger = Logger.getLogger(ContactStoreSelectionActivator.class);

    /**
     * User config key holding the selected personal contact store.
     */
    private final static String CONTACT_STORE_KEY = "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE";

    /**
     * Whether the user can change the contact store setting, or if we use the
     * default store
     */
    private final static String OVERRIDE_STORE_KEY;

    /** Stores the contact store type to use by default */
    private final static String DEFAULT_STORE_KEY;

    /**
     * Protocol name of CommPortal contact store accounts.
     */
    private final static String COMMPORTAL_PROTOCOL = "CommPortal";

    /** The system level install default we will use if no user level default */
    private static String LOCAL_CONTACT_STORE;

    /**
     * Location in the UI where the user can change the contacts source
     * setting.
     */
    private final static String STORE_SETTING_LOCATION;

    /** The context of this bundle */
    private BundleContext mBundleContext;

    /** AccountManager with access to the store being used as the contact store */
    private AccountManager mAccountManager;

    /** The configuration service used to store the personal contact store */
    private ConfigurationService mConfig;

    /** Account corresponding to the contact store being used */
    private AccountID mContactAccount;

    static {
        String operatingSystem;
        if (OSUtils.IS_WINDOWS) {
            operatingSystem = "WIN";
            LOCAL_CONTACT_STORE = "Outlook";
        } else if (OSUtils.IS_MAC) {
            operatingSystem = "MAC";
            LOCAL_CONTACT_STORE = "MacAddressBook";
        } else {
            operatingSystem = "";
            LOCAL_CONTACT_STORE = "CommPortal";
        }
        String configRoot = "net.java.dalvinix.communicator.DEFAULT_CONTACT_SOURCE_";
        // Key names are built from the platform suffix, e.g. on Windows this gives
        // "net.java.dalvinix.communicator.DEFAULT_CONTACT_SOURCE_WIN" and the override key
        // "net.java.dalvinix.communicator.DEFAULT_CONTACT_SOURCE_WIN_USER_OVERRIDE".
        DEFAULT_STORE_KEY = configRoot + operatingSystem;
        OVERRIDE_STORE_KEY = DEFAULT_STORE_KEY + "_USER_OVERRIDE";
        STORE_SETTING_LOCATION = "plugin.contactstoreselection.CHANGE_STORE_SETTING_LOCATION_" + operatingSystem;
    }

    /**
     * Looks for the contact store to be used as the only personal contact store for contact
     * retrieval. Persists this to the configuration as the new default store.
     */
    @Override
    public void start(BundleContext context) {
        // Save bundle context
        mBundleContext = context;

        // Get account manager
        mAccountManager = ServiceUtils.getService(mBundleContext, AccountManager.class);
        // The configuration service must be set before getContactStore is called, because that
        // method reads all of its settings from it.
        mConfig = ServiceUtils.getService(mBundleContext, ConfigurationService.class);

        // Make sure the config has a PERSONAL_CONTACT_STORE setting
        mConfig.user().setProperty(CONTACT_STORE_KEY, getContactStore());

        // Listen for store registration
        mAccountManager.addListener(this);

        sLogger.info("CONTACT_STORE_SELECTION ...[STARTED]");
    }

    /** Get the contact store to use as defined by our default settings */
    protected String getContactStore() {
        // Get the store that was configured as the user default last time
        String contactStore = mConfig.user().getString(CONTACT_STORE_KEY);
        // A missing override setting counts as true, so the user's saved choice is kept unless the
        // setting explicitly forbids it.
        boolean userOverride = mConfig.user().getBoolean(OVERRIDE_STORE_KEY, true);

        // If the user has been able to change this then start with the 
        // previous they have chosen
        if (!userOverride || StringUtils.isNullOrEmpty(contactStore)) {
            // Reached when the user may not override, or when no store has been chosen yet; the
            // platform default then replaces whatever was saved.
            sLogger.info("Setting contact store, can overide? " + userOverride);
            // If the user has not been able to change this or it was already
            // empty we will want to set the default for this platform
            contactStore = mConfig.user().getString(DEFAULT_STORE_KEY);
            // With no configured default either, the built-in store for this platform is used,
            // e.g. "Outlook" on Windows.
            if (StringUtils.isNullOrEmpty(contactStore)) {
                sLogger.info("Stored contact store is empty");
                contactStore = LOCAL_CONTACT_STORE;
            }
        }

        // Map to CSProtocol if needed
        if ((contactStore.equalsIgnoreCase(LOCAL_CONTACT_STORE)
                    && !COMMPORTAL_PROTOCOL.equalsIgnoreCase(LOCAL_CONTACT_STORE))
                || contactStore.equalsIgnoreCase("Microsoft Outlook")
                || contactStore.equalsIgnoreCase("Address Book")) {
            // Matching is case-insensitive, so "OUTLOOK", "microsoft outlook" or "address book"
            // all end up as "CSProtocol", the protocol name the accounts use.
            sLogger.info("Setting contact store to be addressbook");
            contactStore = "CSProtocol";
        }

        sLogger.info("Found contact store " + contactStore);
        return contactStore;
    }

    @Override
    public void stop(BundleContext bc) {
        sLogger.debug("Stop");
        mAccountManager.removeListener(this);
    }

    @Override
    public void handleAccountManagerEvent(AccountManagerEvent event) {
        // Type 1: accounts of a factory have been loaded
        if (1 == event.getType()) {
            // Only CommPortal and CSProtocol factories are handled; accounts of any other protocol
            // are left untouched.
            String factoryProtocolName = event.getFactory().getProtocolName();
            // We are restricting ourselves to having only one non-IM protocol.
            // If this changes at some point then we will need to work out how
            // to order which provider loads first.
            if (COMMPORTAL_PROTOCOL.equalsIgnoreCase(factoryProtocolName)
                    || "CSProtocol".equalsIgnoreCase(factoryProtocolName)) {
                Collection<AccountID> storedAccounts = mAccountManager.getStoredAccounts();
                sLogger.debug("Got accounts loaded event for " + factoryProtocolName + ", and accounts " +
                        storedAccounts);
                for (AccountID accountID : storedAccounts) {
                    // Only the first stored account whose protocol matches the factory is handled;
                    // the loop stops there, so later accounts of the same protocol are neither
                    // loaded nor unloaded.
                    if (factoryProtocolName.equalsIgnoreCase(accountID.getProtocolName())) {
                        handleAccount(factoryProtocolName, accountID);
                        break;
                    }
                }
            }
        }
    }

    /**
     * If it is a contact store we will listen for its registration. If it is not
     * then we will unload it.
     *
     * @param factoryProtocolName the name of account's protocol
     * @param accountID the id of the account to process
     */
    private void handleAccount(String factoryProtocolName, AccountID accountID) {
        // Get the configured as user default
        String contactStore = mConfig.user().getString(CONTACT_STORE_KEY);
        sLogger.debug("Handle account " + accountID + " from " + factoryProtocolName + ", default store is "
                + contactStore);

        // Load default if is it
        if (factoryProtocolName.equalsIgnoreCase(contactStore)) {
            sLogger.debug("Loading account " + factoryProtocolName);
            mContactAccount = accountID;
            // The service listener is added before the account is loaded so that the provider's
            // REGISTERED service event is not missed.
            mBundleContext.addServiceListener(this);

            try {
                mAccountManager.loadAccount(mContactAccount);
                sLogger.info("Contact store loaded " + accountID.getDisplayName());
            } catch (OperationFailedException e) {
                sLogger.error("Exception loading personal contact store " + accountID.getDisplayName(), e);
            }
        } else {
            sLogger.debug("Unloading account " + factoryProtocolName);
            // Unload any other contact store account
            try {
                // Each account handled here that is not the selected store gets unloaded, so at
                // most one contact store stays active.
                mAccountManager.unloadAccount(accountID);
            } catch (OperationFailedException e) {
                sLogger.error("Exception unloading personal contact store " + accountID.getDisplayName(), e);
            }
        }
    }

    /**
     * Handles the registration of the new accounts protocol provider service so we can add ourself
     * as a listener to the registration state. This is where we handle the result of either the
     * registration of the contact source or which particular registration state event occurred.
     */
    @Override
    public void serviceChanged(ServiceEvent serviceEvent) {
        Object service = mBundleContext.getService(serviceEvent.getServiceReference());

        if (service instanceof ProtocolProviderService) {
            ProtocolProviderService pp = (ProtocolProviderService) service;

            // Events for every other provider are ignored; only the account chosen in
            // handleAccount is tracked.
            if (pp.getAccountID().equals(mContactAccount)) {
                // Start listener on the account registration state
                if (ServiceEvent.REGISTERED == serviceEvent.getType()) {
                    sLogger.info("Contact store registered in OSGI: " + mContactAccount.getDisplayName());
                    pp.addRegistrationStateChangeListener(this);
                    // After the first REGISTERED event for the contact account, service events are
                    // no longer needed; the registration state listener takes over.
                    mBundleContext.removeServiceListener(this);
                }
            }
        }
    }

    @Override
    public void registrationStateChanged(RegistrationStateChangeEvent evt) {
        ProtocolProviderService provider = evt.getProvider();

        // Only the selected contact account is handled, even if this listener is somehow attached
        // to other providers.
        if (provider.getAccountID().equals(mContactAccount)) {
            RegistrationState newState = evt.getNewState();

            if (RegistrationState.UNREGISTERED.equals(newState)) {
                // Handle if the registration cannot continue (reason code 8)
                if (evt.getReasonCode() == 8) {
                    sLogger.warn("Trying to use unavailable contact store: " + provider.getAccountID());

                    ResourceManagementService res = UtilActivator.getResources();
                    String error;
                    // On Windows with CSProtocol, an unavailable store is treated as an expected
                    // case, so no error log or analytics event is produced.
                    if (OSUtils.IS_WINDOWS && provider.getProtocolName().equalsIgnoreCase("CSProtocol")) {
                        error = res.getI18NString("plugin.contactstoreselection.OUTLOOK_UNAVAILABLE");
                    } else {
                        sLogger.error("Contact store should be available.");
                        String platform;
                        if (OSUtils.IS_MAC) {
                            platform = "Mac";
                        } else if (OSUtils.IS_WINDOWS) {
                            platform = "Windows";
                        } else {
                            platform = "Other";
                        }
                        AnalyticsService analytics = (AnalyticsService) ServiceUtils.getService(mBundleContext,
                                AnalyticsService.class);
                        analytics.onEvent(AnalyticsEventType.CONTACT_STORE_UNAVAIL, 
                                new String[] { "Account", "" + provider.getAccountID(),
                                "Platform", platform });
                        error = res.getI18NString("plugin.contactstoreselection.UNEXPECTED_STORE_UNAVAILABLE");
                    }
                    // The hint about changing the store is shown only when the user is allowed to
                    // change it, using the same default of true as getContactStore.
                    if (mConfig.user().getBoolean(OVERRIDE_STORE_KEY, true)) {
                        error += "\n\n" + res.getI18NString("plugin.contactstoreselection.CHANGE_STORE",
                                new String[] { res.getI18NString(STORE_SETTING_LOCATION) });
                    }

                    ErrorDialog errorDialog = new ErrorDialog(null,
                            res.getI18NString("service.gui.ERROR"), error);
                    errorDialog.showDialog();
                }
                // The listener is removed on any UNREGISTERED state, not only reason 8, so the
                // error dialog can appear at most once per registration.
                provider.removeRegistrationStateChangeListener(this);

                // If we are registered now then we are the registered provider
            } else if (RegistrationState.REGISTERED.equals(newState)) {
                // Once registered, there is nothing more to watch, so listening ends here as well.
                provider.removeRegistrationStateChangeListener(this);
            }
        }
    }
}
