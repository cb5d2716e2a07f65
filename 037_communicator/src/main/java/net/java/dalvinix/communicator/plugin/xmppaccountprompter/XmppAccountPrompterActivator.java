/*
 * Watches OSGi service events until a UI service, a Jabber registration wizard and a
 * class-of-service service have all been seen, then requests the class of service once and stops
 * listening. When a resolved class of service arrives, it rewrites the SMS and IM enabled
 * settings, disables and unloads existing jabber accounts if the IM setting changed or a migration
 * is pending, and may show a modal notice on its own thread. It then provisions an IM account if
 * provisioning is not disabled and IM is enabled. It signs in with stored credentials when the
 * source is CommPortal, and otherwise opens the account-creation window. The other services are
 * looked up lazily through the static bundle context, so start must run before any getter.
 */
package net.java.dalvinix.communicator.plugin.xmppaccountprompter;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.jabberaccregwizz.JabberAccountRegistrationWizard;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.CreateAccountWindow;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.WizardContainer;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Bundle Activator to check CPS and determine IM config.
 *
 */
public class XmppAccountPrompterActivator implements BundleActivator, ServiceListener, CPCosGetterCallback
{
    /**
     * User-level flag, false when absent. When true, onCosReceived skips provisioning. It is set
     * after provisionIMAccount returns normally and cleared whenever updateImSmsEnabled sees the
     * IM configuration change.
     */
    public static final String DISABLED_PROP = "net.java.dalvinix.communicator.plugin.xmppaccountprompter.DISABLED";

    /**
     * User-level flag that reads as true when absent. While it is true, the change notice is
     * suppressed and the flag is then written false, so only later changes produce a popup.
     */
    public static final String FIRST_RUN_PROP = "net.java.dalvinix.communicator.plugin.xmppaccountprompter.FIRST_RUN";

    /**
     * User-level flag, false when absent. It is set once the migration notice has been shown or on
     * the first-run path, and reset to false whenever the class of service reports no migration,
     * so a later migration triggers again.
     */
    public static final String MIGRATION_COMPLETE = "net.java.dalvinix.communicator.plugin.xmppaccountprompter.MIGRATION_COMPLETE";

    /**
     * Key passed to the credentials storage service to load the stored password for the CommPortal
     * sign-in.
     */
    private static final String ENCRYPTED_PASSWORD_PROP = "net.java.dalvinix.communicator.plugin.provisioning.auth";

    /**
     * Read from the global configuration scope, unlike the IM domain, which is read per user.
     */
    private static final String USERNAME_PROP = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * Per-user domain; any "@" characters are stripped before it is joined to the username.
     */
    private static final String IM_DOMAIN_PROP = "net.java.dalvinix.communicator.im.IM_DOMAIN";

    /**
      * Initialise the Logger class.
      */
    private final static Logger logger = Logger.getLogger(XmppAccountPrompterActivator.class);

    // Services we require.
    private static BundleContext sBundleContext;

    /**
     * Cached on the first getter call. A lookup that finds nothing leaves the field null, so the
     * next call retries.
     */
    private static ConfigurationService sConfigService;

    private static UIService sUIService;

    private static CredentialsStorageService sCredsService;

    private static ResourceManagementService sResourcesService;

    private static ClassOfServiceService sCosService;

    private static AccountManager sAccountManager;

    /**
     * Only tested for non-null as one of the three readiness conditions; provisionIMAccount builds
     * its own wizard instead.
     */
    private JabberAccountRegistrationWizard mJabberAccRegWizService;

    /**
     * The listener has no filter, so every service event in the framework reaches serviceChanged
     * until it removes itself.
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        // Subscribe for service events.
        logger.info("Starting XMPP account provisioning plugin");
        sBundleContext = context;
        sBundleContext.addServiceListener(this);
    }

    @Override
    public void stop(BundleContext bc) throws Exception
    {

    }

    /**
     * Depends on sBundleContext having been set by start; callers dereference the result without a
     * null check.
     */
    public static ConfigurationService getConfigService()
    {
        if (sConfigService == null)
        {
            sConfigService = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
        }
        return sConfigService;
    }

    static ResourceManagementService getResourcesService()
    {
        if (sResourcesService == null)
        {
            sResourcesService = ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
        }
        return sResourcesService;
    }

    static CredentialsStorageService getCredsService()
    {
        if (sCredsService == null)
        {
            sCredsService = ServiceUtils.getService(sBundleContext, CredentialsStorageService.class);
        }
        return sCredsService;
    }

    /**
     * Unlike the other getters, this result is null-checked by its caller, so an absent account
     * manager skips the disabling step.
     */
    static AccountManager getAccountManager()
    {
        if (sAccountManager == null)
        {
            sAccountManager = ServiceUtils.getService(sBundleContext, AccountManager.class);
        }
        return sAccountManager;
    }

    /**
     * Every event type is handled alike, so a registration or modification of a matching service
     * just replaces the stored reference.
     */
    @Override
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference<?> serviceRef = event.getServiceReference();

        // Events from a bundle that is shutting down are dropped before its service object is
        // fetched.
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }

        // The service object is fetched for each remaining event, so the instanceof checks below
        // can pick out the three services this class waits for.
        Object service = sBundleContext.getService(serviceRef);

        logger.debug("Service " + service + " changed");

        if (service instanceof UIService)
        {
            logger.debug("Changed service is UI Service");
            sUIService = (UIService) service;
        }
        else if (service instanceof JabberAccountRegistrationWizard)
        {
            logger.debug("Changed service is Jabber Account Registration Wizard");
            mJabberAccRegWizService = (JabberAccountRegistrationWizard) service;
        }
        else if (service instanceof ClassOfServiceService)
        {
            logger.debug("Changed service is CoS Service");
            sCosService = (ClassOfServiceService) service;
        }
        else
        {
            // Unrelated services are released at once so this bundle does not keep their usage
            // counts raised; matching services stay held.
            sBundleContext.ungetService(serviceRef);
            return;
        }
        // The three services can arrive in any order, so readiness is rechecked after each one.
        // The event that completes the set triggers the class-of-service request.
        if (sUIService != null && mJabberAccRegWizService != null && sCosService != null)
        {
            // All prerequisite services are now available so we can check for account provisioning.
            sCosService.getClassOfService(this);

            // Alter our own subscription to stop listening for service events.
            sBundleContext.removeServiceListener(this);
        }
    }

    @Override
    public void onCosReceived(CPCos classOfService)
    {
        // Unresolved results change nothing; only a resolved class of service updates the
        // configuration or provisions.
        if (classOfService.isResolved())
        {
            logger.debug("Checking resolved CoS");
            updateImSmsEnabled(classOfService);

            // isImEnabled is read after updateImSmsEnabled has stored the new value, so it
            // reflects this class of service. DISABLED_PROP may also have just been cleared there.
            if (getConfigService().user().getBoolean(DISABLED_PROP, false) == false &&
                ConfigurationUtils.isImEnabled())
            {
                try
                {
                    logger.info("Running XMPP account provisioning plugin");
                    provisionIMAccount();
                    // Reached only when provisioning did not throw. On failure the flag stays
                    // false, so the next resolved class of service tries again.
                    getConfigService().user().setProperty(DISABLED_PROP, true);
                }
                catch (OperationFailedException e)
                {
                    logger.error("Failed to provision XMPP account", e);
                }
            }
            else
            {
                logger.info("XMPP account provisioning plugin does not need to run");
            }
        }
        else
        {
            logger.debug("Ignoring cached CoS");
        }
    }

    /**
     * Signs into the corresponding XMPP Account, either manually or using stored credentials.
     *
     * @throws OperationFailedException If provisioning is required but no IM domain is supplied.
     */
    private void provisionIMAccount() throws OperationFailedException
    {
        WizardContainer wizardContainer = sUIService.getAccountRegWizardContainer();
        // A new wizard is built around the UI's wizard container rather than reusing the service
        // instance.
        JabberAccountRegistrationWizard jabberWizard = new JabberAccountRegistrationWizard(wizardContainer);

        // Case-sensitive comparison; any other source, including null, takes the user-prompt
        // branch.
        if ("CommPortal".equals(ConfigurationUtils.getImProvSource()))
        {
            // Source is CommPortal.
            logger.debug("Signing into chat account using stored credentials");

            // Load the password.
            String password = getCredsService().user().loadPassword(ENCRYPTED_PASSWORD_PROP);

            // Load the username.
            String username = getConfigService().global().getString(USERNAME_PROP);

            // Load the IM domain.
            String domain = getConfigService().user().getString(IM_DOMAIN_PROP);

            // A null, empty or (with the trim flag) whitespace-only domain aborts provisioning
            // before any sign-in is attempted.
            if (StringUtils.isNullOrEmpty(domain, true))
            {
                throw new OperationFailedException("CommPortal IM provisioning configured but no IM domain supplied",
                    7);
            }

            domain = domain.replace("@", "");
            String login = username + "@" + domain;

            logger.debug("Trying to sign into chat account " + login);
            jabberWizard.signin(login, password);
        }
        else
        {
            // Source is user.
            logger.debug("Prompting the user to enter chat account credentials");
            // Prompt path: the account window opens with the freshly built Jabber wizard selected,
            // and the user enters the credentials.
            CreateAccountWindow createAccountWindow = sUIService.getCreateAccountWindow();
            createAccountWindow.setSelectedWizard(jabberWizard, true);
            createAccountWindow.setVisible(true);
        }
    }

    /**
     * Sets the appropriate configuration entries in response to the contents of the CoS.
     *
     * @param classOfService the resolved CoS containing details on which IM networks are allowed.
     */
    private void updateImSmsEnabled(CPCos classOfService)
    {
        // Set SMS Enabled config property.
        ConfigurationUtils.setSmsEnabled(classOfService.getSubscribedMashups().isSmsAllowed()
            && "CommPortal".equals(ConfigurationUtils.getImProvSource()));

        // Set IM Enabled config property.
        // Also check for a migration flag being set.
        boolean newImEnabled;
        // accountsToMigrate becomes true only when the class of service reports a migration and
        // MIGRATION_COMPLETE is not yet set.
        boolean imMigration;
        boolean accountsToMigrate = false;
        newImEnabled = classOfService.getSubscribedMashups().isImAllowed();
        imMigration = classOfService.getSubscribedMashups().isIMMigrating();
        if (imMigration)
        {
            logger.info("Migration required by mashup - check config");
            accountsToMigrate = !getConfigService().user().getBoolean(MIGRATION_COMPLETE, false);
            logger.info("Need to migrate accounts - " + accountsToMigrate);
        }
        else
        {
            logger.info("Resetting MIGRATION_COMPLETE flag due to no mashup");
            getConfigService().user().setProperty(MIGRATION_COMPLETE, false);
        }

        // The raw stored string is read before setImEnabled overwrites it, so null or empty means
        // no IM setting was ever saved.
        String currentConfig = getConfigService().user().getString("net.java.dalvinix.communicator.im.IM_ENABLED");
        // Boolean.valueOf yields false for any stored text other than a case-insensitive "true".
        Boolean oldImEnabled = (StringUtils.isNullOrEmpty(currentConfig)) ? null : Boolean.valueOf(currentConfig);
        ConfigurationUtils.setImEnabled(newImEnabled);

        // Get Provisioning source
        String provSource = ConfigurationUtils.getImProvSource();

        // Examples: old true and new false, or old false and new true, count as a change. If no
        // value was stored and the new value is true, it counts only when the source is
        // CommPortal. If no value was stored and the new value is false, it always counts. A
        // pending migration forces this path regardless.
        if ((oldImEnabled != null && newImEnabled != oldImEnabled) ||
            (oldImEnabled == null && newImEnabled && provSource.equals("CommPortal")) ||
            (oldImEnabled == null && !newImEnabled) || accountsToMigrate == true)
        {
            logger.info("IM configuration has changed - deleting any existing IM accounts.");
            final ResourceManagementService res = getResourcesService();
            // Stays empty unless jabber accounts were removed and IM is now enabled; it is
            // appended after the activated or disabled text.
            String restartMessage = "";

            // Ensure the disabled flag is cleared.
            getConfigService().user().setProperty(DISABLED_PROP, false);

            // Non-empty only when some jabber-prefixed config value starts with "acc", so the
            // account cleanup is skipped on a clean profile.
            List<String> jabberAccs = getJabberAccounts();
            if (jabberAccs.size() > 0)
            {
                logger.debug("Existing jabber accounts found");
                getConfigService().user().removeAccountConfigForProtocol("jabber", true);

                AccountManager accountManager = getAccountManager();
                if (accountManager != null)
                {
                    // Mark each stored jabber account as disabled.
                    final List<AccountID> jabberAccounts = accountManager.getStoredAccountsforProtocol("jabber");
                    for (AccountID jabberAccount : jabberAccounts)
                    {
                        logger.debug("Disabling jabber account " + jabberAccount);
                        // Each stored jabber account is flagged disabled, and its per-account
                        // successful-connection key, suffixed with its unique ID, is removed.
                        jabberAccount.putAccountProperty("IS_ACCOUNT_DISABLED",
                                                         String.valueOf(true));

                        // Clear the "at least one successful connection" flag for the account.
                        getConfigService().user().removeProperty(
                            "net.java.dalvinix.communicator.plugin.reconnectplugin.ATLEAST_ONE_SUCCESSFUL_CONNECTION" +
                            "." + jabberAccount.getAccountUniqueID());
                    }
                    logger.info("Unloading old jabber accounts");
                    // Called once after all accounts are flagged, so the manager unloads them
                    // together.
                    accountManager.accountsChanged();
                }

                // Existing jabber accounts have been removed, so ask the user to restart the application.
                if (newImEnabled == true)
                {
                    String applicationName = res.getSettingsString("service.gui.APPLICATION_NAME");
                    restartMessage = res.getI18NString("service.gui.PLEASE_RESTART", new String[]
                    {
                        applicationName
                    });
                }
            }

            // Now show a popup describing the new IM enabled status.
            // Suppress first time runs.
            if (getConfigService().user().getBoolean(FIRST_RUN_PROP, true) == false)
            {
                logger.debug("Displaying dialog as IM config has changed");
                final String title = res.getI18NString("service.gui.INFORMATION");

                String newMessage = "";
                // The migration message replaces the activated or disabled text, and the restart
                // text is not added to it.
                if (accountsToMigrate)
                {
                    // User is migrating - display a tailored message.
                    String applicationName = res.getSettingsString("service.gui.APPLICATION_NAME");
                    newMessage = res.getI18NString("service.gui.CHAT_MIGRATED", new String[] {
                        applicationName
                    });
                    // Recording completion here stops later class-of-service results with the
                    // migration mashup from repeating the cleanup and message.
                    getConfigService().user().setProperty(MIGRATION_COMPLETE, true);
                }
                else
                {
                    newMessage = (newImEnabled == true) ? res.getI18NString("service.gui.CHAT_ACTIVATED") :
                        res.getI18NString("service.gui.CHAT_DISABLED");
                    newMessage += " " + restartMessage;
                }

                final String message = newMessage;

                // Kick off in new thread as the dialog is modal.
                new Thread("Xmpp.ShowDialog")
                {
                    @Override
                    public void run()
                    {
                        ErrorDialog dialog = new ErrorDialog(null, title, message, 1);
                        dialog.setModal(true);
                        dialog.showDialog();
                    }
                }.start();
            }
            else
            {
                // First-run path: the notice is skipped, and migration is marked complete so a
                // migration reported on first run is not announced later.
                getConfigService().user().setProperty(FIRST_RUN_PROP, false);
                getConfigService().user().setProperty(MIGRATION_COMPLETE, true);
            }
        }
    }

    /**
     * Returns a list of configuration keys under the jabber protocol prefix whose values start with "acc".
     *
     * @return A list of config entry keys corresponding to Jabber accounts.
     */
    private List<String> getJabberAccounts()
    {
        logger.debug("Getting a list of jabber accounts");
        String jabberPrefix = "net.java.dalvinix.communicator.impl.protocol.jabber";
        // Each returned key is then kept only if its stored value begins with "acc". With no
        // matches, an empty list is returned.
        List<String> potentialJabberAccs = getConfigService().user().getPropertyNamesByPrefix(jabberPrefix, true);
        List<String> jabberAccs = new ArrayList<String>();
        for (String potentialAcc : potentialJabberAccs)
        {
            if (getConfigService().user().getString(potentialAcc).startsWith("acc"))
            {
                jabberAccs.add(potentialAcc);
            }
        }
        return jabberAccs;
    }
}
