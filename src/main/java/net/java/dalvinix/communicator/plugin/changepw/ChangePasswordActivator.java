package net.java.dalvinix.communicator.plugin.changepw;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.ChangeEvent;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * This is the entry point for the change password plugin.
 */
public class ChangePasswordActivator implements BundleActivator,
    NetworkConfigurationChangeListener, ServiceListener
{
  private static final Logger sLog =
      Logger.getLogger(ChangePasswordActivator.class);
  private static BundleContext sContext;
  private static ConfigurationService sConfigService;
  private static CredentialsStorageService sCredService;
  private static ResourceManagementService sResourcesService;
  private static AnalyticsService sAnalyticsService;
  private static CommPortalService sCommPortalService;
  private static ShutdownService sShutdownService;
  private static ClassOfServiceService sClassOfServiceService;
  private static WISPAService sWispaService;
  private static InsightsService sInsightsService;
  private NetworkAddressManagerService mNetworkAddressManagerService = null;
  private PasswordExpiryManager mPasswordExpiryManager;

  /**
   * Registers the plugin components
   * @param context
   */
  public void start(BundleContext context)
  {
    // start() leaves registration, lookups and listener setup to run in order below; keep that
    // order.
    sLog.info("Starting the change password plugin");
    // Kept static so the static getters below can look up services; they depend on start() having
    // set it first.
    sContext = context;
    Hashtable<String, String> filter = new Hashtable<String, String>();
    filter.put(
        Container.CONTAINER_ID,
        Container.CONTAINER_FILE_MENU.getID());

    // Component registration is queued on the Swing event thread, so start() may return before the
    // menu items are registered.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The two menu items differ only in their boolean flag. Both go into the file menu through
        // the same filter.
        sLog.info("Registering service");
        // Register the menu items.
        sContext.registerService(PluginComponent.class.getName(),
            new ChangePasswordMenuItem(Container.CONTAINER_FILE_MENU, true),
            filter);
        sContext.registerService(PluginComponent.class.getName(),
            new ChangePasswordMenuItem(Container.CONTAINER_FILE_MENU, false),
            filter);
      }
    });

    // The expiry manager tells the front end (over WISPA) how many days are left, and forces the
    // dialog once the password has expired.
    mPasswordExpiryManager = new PasswordExpiryManager();
    mPasswordExpiryManager.start();

    // This is done last because configurationChanged() calls mPasswordExpiryManager, which must
    // exist before this object can receive network events.
    sContext.addServiceListener(this);
    mNetworkAddressManagerService = ServiceUtils.getService(sContext,
        NetworkAddressManagerService.class);

    if (mNetworkAddressManagerService != null)
      mNetworkAddressManagerService.addNetworkConfigurationChangeListener(this);
  }


  /**
   * Stop the password expiry manager.
   *
   * @param pBundleContext
   */
  @Override
  public void stop(BundleContext pBundleContext)
  {
    sLog.info("Stopping the change password plugin");
    // The OSGi framework unregisters services a bundle registered when that bundle stops, so only
    // the network listener and the expiry manager are handled here.
    if (mNetworkAddressManagerService != null)
      mNetworkAddressManagerService.removeNetworkConfigurationChangeListener(this);
    mPasswordExpiryManager.stop();
  }

  /**
   * Each getter caches the first non-null lookup and reuses it. If a lookup returns null, the next
   * call tries again.
   */
  static ConfigurationService getConfig()
  {
    if (sConfigService == null)
    {
      sConfigService = ServiceUtils.getService(
          sContext,
          ConfigurationService.class);
    }
    return sConfigService;
  }

  public static ResourceManagementService getResources()
  {
    if (sResourcesService == null)
    {
      sResourcesService = ServiceUtils.getService(
          sContext,
          ResourceManagementService.class);
    }
    return sResourcesService;
  }

  public static AnalyticsService getAnalyticsService()
  {
    if (sAnalyticsService == null)
    {
      sAnalyticsService = ServiceUtils.getService(sContext, AnalyticsService.class);
    }
    return sAnalyticsService;
  }

  /**
   * Get the credentials service
   *
   * @return CredentialsStorageService
   */
  static CredentialsStorageService getCredentialsService()
  {
    if (sCredService == null)
    {
      sLog.debug("Getting cred service");
      sCredService = ServiceUtils.getService(
          sContext, CredentialsStorageService.class);
    }

    return sCredService;
  }

  /**
   * Get the commportal service
   *
   * @return CommPortalService
   */
  static CommPortalService getCommPortalService()
  {
    if (sCommPortalService == null)
    {
      sLog.debug("Getting commportal service");
      sCommPortalService = ServiceUtils.getService(
          sContext, CommPortalService.class);
    }

    return sCommPortalService;
  }

  /**
   * Get the shutdown service.
   */
  static ShutdownService getShutdownService()
  {
    if (sShutdownService == null)
    {
      sLog.debug("Getting shutdown service");
      sShutdownService = ServiceUtils.getService(
          sContext, ShutdownService.class);
    }

    return sShutdownService;
  }

  /**
   * Get the COS service.
   */
  static ClassOfServiceService getClassOfServiceService()
  {
    if (sClassOfServiceService == null)
    {
      sLog.debug("Getting COS service");
      sClassOfServiceService = ServiceUtils.getService(
          sContext, ClassOfServiceService.class);
    }

    return sClassOfServiceService;
  }

  /**
   * Get the WISPA service, which talks to the front end.
   */
  static WISPAService getWispaService()
  {
    if (sWispaService == null)
    {
      sWispaService = ServiceUtils.getService(sContext, WISPAService.class);
    }

    return sWispaService;
  }

  /**
   * Get the insights service.
   */
  static InsightsService getInsightsService()
  {
    if (sInsightsService == null)
    {
      sInsightsService = ServiceUtils.getService(sContext, InsightsService.class);
    }

    return sInsightsService;
  }

  /**
   * The change password plugin uses this method to determine if the password
   * expiry manager needs to do anything due to a change in the network
   * connectivity.
   */
  public synchronized void configurationChanged(ChangeEvent pEvent)
  {
    // Other event types are ignored. The method is synchronized so that overlapping events reach
    // the expiry manager one at a time.
    if (pEvent.getType() == 1) // iface up
    {
      sLog.debug("interface up");

      mPasswordExpiryManager.networkIsNowConnected();
    }
  }

  /**
   * The change password plugin uses this method to detect when the network
   * address manager is available to it.
   */
  public void serviceChanged(ServiceEvent serviceEvent)
  {
    ServiceReference sRef = serviceEvent.getServiceReference();
    // Events from a bundle that is stopping are ignored, so no call is made on a service that is
    // going away.
    if (sRef.getBundle().getState() == Bundle.STOPPING)
      return;
    Object sService = sContext.getService(sRef);
    if (!(sService instanceof NetworkAddressManagerService))
      sContext.ungetService(sRef);

    if (sService instanceof NetworkAddressManagerService)
    {
      switch (serviceEvent.getType())
      {
        case ServiceEvent.REGISTERED:
          // Only the first registered network manager is adopted. If start() already found one, no
          // second listener is added.
          if (mNetworkAddressManagerService == null)
          {
            mNetworkAddressManagerService =
                (NetworkAddressManagerService) sService;
            mNetworkAddressManagerService
                .addNetworkConfigurationChangeListener(this);
          }
          break;
        // This listener is removed from the departing service. The cached field is cleared so a
        // later instance can be adopted.
        case ServiceEvent.UNREGISTERING:
          ((NetworkAddressManagerService) sService)
              .removeNetworkConfigurationChangeListener(this);
          if (sService == mNetworkAddressManagerService)
            mNetworkAddressManagerService = null;
      }
    }
  }
}
