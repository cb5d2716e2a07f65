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
 * Activator for the XMPP prompt plugin. Once the Class of Service is known,
 * this class provisions the user's chat account, either by signing in with
 * the stored CommPortal credentials or by prompting the user for them.
 */
public class XmppAccountPrompterActivator implements BundleActivator,
                                                     ServiceListener,
                                                     CPCosGetterCallback
{
  /**
   * Reset to false whenever the IM configuration changes and set to true only after provisioning
   * succeeds. Provisioning therefore runs once after each change, and again on the next resolved
   * CoS if it failed.
   */
  public static final String DISABLED_PROP =
    "net.java.dalvinix.communicator.plugin.xmppaccountprompter.DISABLED";

  /**
   * An absent value counts as true. The first IM configuration change then shows no dialog and
   * clears this flag.
   */
  public static final String FIRST_RUN_PROP =
    "net.java.dalvinix.communicator.plugin.xmppaccountprompter.FIRST_RUN";

  /**
   * Reset to false whenever the CoS stops asking for migration, so a later migration request is
   * acted on again.
   */
  public static final String MIGRATION_COMPLETE =
    "net.java.dalvinix.communicator.plugin.xmppaccountprompter.MIGRATION_COMPLETE";

  /**
   * Read back as a string. An absent or empty value means "no previous value", which the change
   * detection treats differently from false.
   */
  public static final String IM_PREV_ENABLED =
    "net.java.dalvinix.communicator.im.IM_PREV_ENABLED";

  /**
   * The bundle context that we received in our start() method.
   */
  private static BundleContext sBundleContext;

  /**
   * A reference to the ConfigurationService we use to query the user's
   * account info.
   */
  private static ConfigurationService sConfigService;

  /**
   * A reference to the UIService.
   */
  private static UIService sUIService;

  /**
   * A reference to the CredentialsStorageService we retrieve stored
   * passwords from.
   */
  private static CredentialsStorageService sCredsService;

  /**
   * A reference to the ResourceManagementService we retrieve resources from.
   */
  private static ResourceManagementService sResourcesService;

  /**
   * A reference to the CoS service we retrieve information from.
   */
  private static ClassOfServiceService sCosService;

  /**
   * A reference to the AccountManager
   */
  private static AccountManager sAccountManager;

  /**
   * Shared reference to Jabber AccountRegistrationWizard needed in order to
   * interact with the Jabber plugin
   */
  private JabberAccountRegistrationWizard mJabberAccRegWizService;

  /**
   * Whether or not the user is a standalone meeting user
   */
  private boolean mIsStandaloneMeetingUser = false;

  /**
   * Logger for this class
   */
  private final static Logger logger = Logger.getLogger(XmppAccountPrompterActivator.class);

  /**
   * The encrypted password storage key.
   */
  private static final String ENCRYPTED_PASSWORD_PROP =
    "net.java.dalvinix.communicator.plugin.provisioning.auth";

  /**
   * The username storage key.
   */
  private static final String USERNAME_PROP =
    "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

  /**
   * IM domain storage key
   */
  private static final String IM_DOMAIN_PROP =
    "net.java.dalvinix.communicator.im.IM_DOMAIN";

    /**
     * Starts this bundle and retrieves bundle contexts of all of its
     * dependencies.
     *
     * @param bc a reference to the bundle context.
     */
    public void start(BundleContext bc)
    {
        logger.info("Starting XMPP account provisioning plugin");

        // Retrieve the bundle context for future reference.
        sBundleContext = bc;

        // Register a service listener that will notify us when dependency
        // bundles start.
        sBundleContext.addServiceListener(this);
    }

    /**
     * Stops the bundle.
     *
     * @param bc a reference to the bundle context.
     */
    public void stop(BundleContext bc)
    {
    }

    /**
     * Returns the <tt>ConfigurationService</tt> obtained from the bundle
     * context.
     * @return the <tt>ConfigurationService</tt> obtained from the bundle
     * context
     */
    public static ConfigurationService getConfigService()
    {
      // Each service lookup is cached once it returns non-null. If the service is not yet
      // registered, null is returned and the next call looks it up again.
      if (sConfigService == null)
      {
        sConfigService = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
      }
      return sConfigService;
    }

    /**
     * Returns the <tt>ResourceManagerService</tt> obtained from the bundle
     * context.
     * @return the <tt>ResourceManagerService</tt> obtained from the bundle
     * context
     */
    static ResourceManagementService getResourcesService()
    {
      if (sResourcesService == null)
      {
        sResourcesService = ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
      }
      return sResourcesService;
    }

    /**
     * Get the CredentialsStorage to use for storing passwords.
     *
     * @return the CredentialsStorage to use.
     */
    static CredentialsStorageService getCredsService()
    {
        if (sCredsService == null)
        {
            sCredsService = ServiceUtils.getService(
                       sBundleContext,
                       CredentialsStorageService.class);
        }
        return sCredsService;
    }

    /**
     * Returns the <tt>AccountManager</tt> obtained from the bundle context.
     * @return the <tt>AccountManager</tt> obtained from the bundle context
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
   * Listen for bundles that we're dependent on starting: the UIService, the
   * Jabber account registration wizard and the CoS service. Once all of
   * them are available, the Class of Service is requested.
   *
   * @param event a ServiceEvent instance that caused this method to be called.
   */
  public void serviceChanged(ServiceEvent event)
  {
    ServiceReference<?> serviceRef = event.getServiceReference();

    // Ignore services whose bundle is stopping.
    if (serviceRef.getBundle().getState() == Bundle.STOPPING)
    {
      return;
    }

    Object serv = sBundleContext.getService(serviceRef);
    logger.debug("Service " + serv + " changed");

    if (serv instanceof UIService)
    {
      logger.debug("Changed service is UI Service");
      sUIService = (UIService)serv;
    }
    else if (serv instanceof JabberAccountRegistrationWizard)
    {
      logger.debug("Changed service is Jabber Account Registration Wizard");
      mJabberAccRegWizService = (JabberAccountRegistrationWizard)serv;
    }
    else if (serv instanceof ClassOfServiceService)
    {
      logger.debug("Changed service is CoS Service");
      sCosService = (ClassOfServiceService)serv;

      // Check if the user is a standalone meeting user and set a flag to reduce the work that needs to be done
      mIsStandaloneMeetingUser = ConfigurationUtils.isStandaloneMeetingUser();
    }
    else
    {
      // Unrelated services return here, so the readiness check below only runs when one of the
      // three dependencies changes.
      sBundleContext.ungetService(serviceRef);
      return;
    }

    // If we have all the services we need, ask for the Class of Service.
    if (sUIService != null
        && (mJabberAccRegWizService != null || mIsStandaloneMeetingUser)
        && sCosService != null)
    {
      // The listener is removed straight after the request, so later service events cannot issue a
      // second request.
      sCosService.getClassOfService(this);

      // if we've started up fully, no longer listen out for things being started.
      sBundleContext.removeServiceListener(this);
    }
  }

  /**
   * Called when the CoS message is received.
   * @param classOfService CoS service data
   */
  @Override
  public void onCosReceived(CPCos classOfService)
  {
    // Don't bother with cached return values.
    if(classOfService.isResolved())
    {
      logger.debug("Checking resolved CoS");
    }
    else
    {
      logger.debug("Ignoring cached CoS");
      return;
    }

    // Update the SMS enabled value and note if IM settings have changed.
    updateImSmsEnabled(classOfService);

    boolean processProvisioning =
      !getConfigService().user().getBoolean(DISABLED_PROP, false);

    if (processProvisioning &&
        ConfigurationUtils.isImEnabled())
    {
      try
      {
        logger.info("Running XMPP account provisioning plugin");
        provisionIMAccount();

        // We're done. Set the value in config that persists beyond restart
        // to say that provisioning has been done.
        getConfigService().user().setProperty(DISABLED_PROP, true);
      }
      catch (OperationFailedException e)
      {
        // DISABLED_PROP stays false, so the next resolved CoS tries again.
        logger.error("Failed to provision XMPP account", e);
      }
    }
    else
    {
      logger.info("XMPP account provisioning plugin does not need to run");
    }
  }

  /**
   * Helper method that does the actual provisioning.
   * @throws OperationFailedException
   */
  private void provisionIMAccount() throws OperationFailedException
  {
    WizardContainer wizardContainer = sUIService.getAccountRegWizardContainer();
    // A fresh wizard is built here. The registered wizard service only serves as the signal that
    // the Jabber plugin is available.
    JabberAccountRegistrationWizard jabberWizard = new JabberAccountRegistrationWizard(wizardContainer);

    String imProvSource = ConfigurationUtils.getImProvSource();

    if ("CommPortal".equals(imProvSource))
    {
      logger.debug("Signing into chat account using stored credentials");
      // The password comes from user-scoped storage, while the username is read from global
      // config.
      String password = getCredsService().user().loadPassword(ENCRYPTED_PASSWORD_PROP);
      String username = getConfigService().global().getString(USERNAME_PROP);
      String domain = getConfigService().user().getString(IM_DOMAIN_PROP);

      // The error code 7 is passed through as it stands.
      if (StringUtils.isNullOrEmpty(domain, true))
      {
        throw new OperationFailedException("CommPortal IM provisioning configured but no IM domain supplied",
                                           7);
      }

      // Just in case the domain has an @ in it for some reason, strip it
      domain = domain.replace("@", "");

      String jid = username + "@" + domain;

      logger.debug("Trying to sign into chat account " + jid);
      jabberWizard.signin(jid,
                          password);
    }
    else
    {
      logger.debug("Prompting the user to enter chat account credentials");
      CreateAccountWindow createAccountWindow = sUIService.getCreateAccountWindow();
      createAccountWindow.setSelectedWizard(jabberWizard, true);
      createAccountWindow.setVisible(true);
    }
  }

  /**
   * Updates the im_sms_enabled flag and shows a dialog if necessary.
   *
   * This method stores values about the current IM state in config and
   * displays and appropriate dialog if the user needs to be informed
   * that IM/SMS has been turned on or off.
   *
   * @param classOfService The class of service
   */
  private void updateImSmsEnabled(CPCos classOfService)
  {
    // SMS is enabled only when the CoS allows it and IM is provisioned from CommPortal. Any other
    // source turns SMS off.
    ConfigurationUtils.setSmsEnabled(classOfService.getSubscribedMashups().isSmsAllowed() && "CommPortal".equals(ConfigurationUtils.getImProvSource()));

    // New IM enabled values
    boolean newImEnabled = classOfService.getSubscribedMashups().isImAllowed();
    boolean imMigration = classOfService.getSubscribedMashups().isIMMigrating();
    boolean accountsToMigrate = false;

    // If IM Migration is required then we need to see if we're ready to
    // do the migration, which is if we have not yet migrated
    if (imMigration)
    {
      logger.info("Migration required by mashup - check config");
      // Migration is due only while the CoS asks for it and it has not been marked complete.
      accountsToMigrate = !getConfigService().user().getBoolean(MIGRATION_COMPLETE, false);
      logger.info("Need to migrate accounts - " + accountsToMigrate);
    }
    else
    {
      logger.info("Resetting MIGRATION_COMPLETE flag due to no mashup");
      getConfigService().user().setProperty(MIGRATION_COMPLETE, false);
    }

    // See if we have a stored value of the IM enabled flag
    String oldImEnabledString = getConfigService().user().getString(IM_PREV_ENABLED);
    // Boolean.valueOf gives true only for "true" in any case. Any other non-empty string counts as
    // a previous value of false.
    Boolean oldImEnabled = !StringUtils.isNullOrEmpty(oldImEnabledString) ? Boolean.valueOf(oldImEnabledString) : null;

    String imProvSource = ConfigurationUtils.getImProvSource();

    // IM config has changed in one of the following cases
    // 1) It's changed from on to off, or off to on
    // 2) There's no previous value and it's on with CommPortal provisioning
    // 3) There's no previous value and it's off
    // 4) We need to do an IM migration
    boolean imConfigChanged = (oldImEnabled != null && newImEnabled != oldImEnabled) ||
                              (oldImEnabled == null && newImEnabled && "CommPortal".equals(imProvSource)) ||
                              (oldImEnabled == null && !newImEnabled) ||
                              accountsToMigrate;

    if (imConfigChanged)
    {
      logger.info("IM configuration has changed - deleting any existing IM accounts.");
      ResourceManagementService res = getResourcesService();

      String extraMessage = "";
      // This re-enables provisioning so onCosReceived provisions the new configuration straight
      // away.
      getConfigService().user().setProperty(XmppAccountPrompterActivator.DISABLED_PROP, false);

      // Delete and disable any existing jabber accounts.
      List<String> jabberAccs = getJabberAccounts();
      if (jabberAccs.size() > 0)
      {
        logger.debug("Existing jabber accounts found");

        // Delete existing accounts
        getConfigService().user().removeAccountConfigForProtocol("Jabber", true);

        AccountManager accountManager = getAccountManager();

        if (accountManager != null)
        {
          // Disable accounts still in memory, & remove some auto-login properties
          List<AccountID> jabberAccounts = accountManager.getStoredAccountsforProtocol("Jabber");
          for (AccountID jabberAccount : jabberAccounts)
          {
            logger.debug("Disabling jabber account " + jabberAccount);

            // Disable account update. This will force unload on changed.
            jabberAccount.putAccountProperty("IS_ACCOUNT_DISABLED", String.valueOf(true));

            // Remove some auto-login properties from config so that they are created again on next initOneAccount
            getConfigService().user().removeProperty("net.java.dalvinix.communicator.plugin.reconnectplugin.ATLEAST_ONE_SUCCESSFUL_CONNECTION."
              + jabberAccount.getAccountUniqueID());
          }

          logger.info("Unloading old jabber accounts");
          accountManager.accountsChanged();
        }

        // The restart notice is added only when existing accounts were deleted and IM is now on.
        if (newImEnabled)
        {
          String appName = res.getSettingsString("service.gui.APPLICATION_NAME");
          extraMessage = res.getI18NString("service.gui.PLEASE_RESTART",
                                                      new String[] { appName });
        }
      }

      // An absent FIRST_RUN_PROP counts as true, so on the first change no dialog is shown.
      if (!getConfigService().user().getBoolean(FIRST_RUN_PROP, true))
      {
        logger.debug("Displaying dialog as IM config has changed");

        // Base the dialog we display on whether we're turned on or not
        final String title = res.getI18NString("service.gui.INFORMATION");
        String message = "";

        // The migration message replaces the on/off message, and any restart notice is not shown.
        if (accountsToMigrate)
        {
          String appName = res.getSettingsString("service.gui.APPLICATION_NAME");
          message = res.getI18NString("service.gui.CHAT_MIGRATED", new String[] { appName });

          // We've migrated so update the flag so we don't do any more migrations
          getConfigService().user().setProperty(MIGRATION_COMPLETE, true);
        }
        else
        {
          // When no accounts were deleted, extraMessage is empty and the message ends in a single
          // space.
          message = ((newImEnabled) ?
                   res.getI18NString("service.gui.CHAT_ACTIVATED") :
                   res.getI18NString("service.gui.CHAT_DISABLED")) +
                   " " + extraMessage;
        }

        final String newMessage = message;

        // Use a new thread so that we don't block whilst displaying the dialog.
        new Thread("Xmpp.ShowDialog"){
          @Override
          public void run()
          {
            ErrorDialog dialog = new ErrorDialog(null, title, newMessage, ErrorDialog.ErrorType.WARNING);
            dialog.setModal(true);
            dialog.showDialog();
          }
        }.start();
      }
      else
      {
        // If this it the first run we don't want to display the dialog and
        // so just reset the FIRST_RUN flag.
        getConfigService().user().setProperty(FIRST_RUN_PROP, false);

        // If this it the first run we also don't want to migrate any existing
        // accounts, so mark the migration as complete.
        getConfigService().user().setProperty(MIGRATION_COMPLETE, true);
      }
    }
  }

  /**
   * Gets a list of jabber accounts as stored in config
   * @return the list of accounts
   */
  private List<String> getJabberAccounts()
  {
    logger.debug("Getting a list of jabber accounts");
    String jabberPrefix = "net.java.dalvinix.communicator.impl.protocol.jabber";
    List<String> potentialJabberAccs = getConfigService().user().getPropertyNamesByPrefix(jabberPrefix, true);
    List<String> jabberAccs = new ArrayList<>();
    for (String potentialAcc : potentialJabberAccs)
    {
      // We can have more than just accounts under this prefix, but also
      // a boolean value. Accounts always start with an "acc".
      if (getConfigService().user().getString(potentialAcc).startsWith("acc"))
      {
        jabberAccs.add(potentialAcc);
      }
    }

    return jabberAccs;
  }
}
