package net.java.dalvinix.communicator.msw.impl.analytics;

import java.util.UUID;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for the Analytics support
 */
public class AnalyticsActivator
  implements BundleActivator
{
  /**
   * Logger
   */
  private final static Logger sLog = Logger.getLogger(AnalyticsActivator.class);

  /**
   * Cached Configuration service
   */
  private static ConfigurationService sConfigService;

  /**
   * Our analytics service instance
   */
  private AnalyticsServiceImpl mAnalyticsService;

  /**
   * Cached CommPortal service
   */
  private static CommPortalService sCommPortalService;

  /**
   * Our reference to the Class Of Service received from the CommPortal
   */
  private static CPCos sCPCos;

  /**
   * Cached Version service
   */
  private static VersionService sVersionService;

  /**
   * The bundle context we were started with
   */
  private static BundleContext sContext;

  /**
   * Used to track if this is a dev build or not. Null is considered not dev build.
   */
  private static Boolean sIsDevBuild = null;


  /**
   * Where the analytics url is configured
   */
  private static String CONFIG_SERVER_URL =
     "net.java.dalvinix.communicator.impl.analytics.serverurl";


  /**
   * Our random UUID to identify the current session
   */
  private static String sSessionId;


  @Override
  public void start(BundleContext context)
    throws Exception
  {
    // Every static getter below looks services up through this context, so it must be set before
    // anything else runs.
    sContext = context;

    // Create our main service instance
    mAnalyticsService = new AnalyticsServiceImpl();
    // The service is registered before APP_STARTED is raised, so other bundles can find it from
    // the first event on.
    context.registerService(AnalyticsService.class.getName(), mAnalyticsService, null);

    // When we start we always send out an <tt>APP_STARTED</tt>
    mAnalyticsService.onEvent(AnalyticsEventType.APP_STARTED);

    // Get Class Of Service
    getCPCos();

    // Ask the user to rate the app once they have used it enough
    AppRating.getAppRating().scheduleAppRatingRequestCheck();
  }

  @Override
  public void stop(BundleContext context)
    throws Exception
  {
    // Stop our service
    mAnalyticsService.stop();
  }

  /**
   * Retrieve Configuration service instance
   *
   * @return <tt>ConfigurationService</tt> instance
   */
  public static ConfigurationService getConfigService()
  {
    // A null result is not cached, so the lookup is retried on the next call until the service
    // appears.
    if(sConfigService == null)
    {
      sConfigService = ServiceUtils.getService(sContext, ConfigurationService.class);
    }

    return sConfigService;
  }

  /**
   * @return the bundle context we were started with
   */
  public static BundleContext getBundleContext()
  {
    return sContext;
  }

  /**
   * Retrieve the global display details service
   *
   * @return <tt>GlobalDisplayDetailsService</tt> instance, or null if not registered
   */
  public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
  {
    return ServiceUtils.getService(sContext, GlobalDisplayDetailsService.class);
  }

  /**
   * Retrieve CommPortal service instance
   *
   * @return <tt>CommPortalService</tt> instance
   */
  public static CommPortalService getCPService()
  {
    if(sCommPortalService == null)
    {
      sCommPortalService = ServiceUtils.getService(sContext, CommPortalService.class);
    }

    return sCommPortalService;
  }

  /**
   * Retrieve Version service instance
   *
   * @return <tt>VersionService</tt> instance
   */
  public static VersionService getVersionService()
  {
    if (sVersionService == null)
    {
      sVersionService = ServiceUtils.getService(sContext, VersionService.class);
    }

    return sVersionService;
  }

  /**
   * Retrieve the Class Of Service, requesting it if we don't have it yet
   *
   * @return The current <tt>CPCos</tt> or null if not yet received
   */
  public static CPCos getCPCos()
  {
    // Each call made while the class of service is unknown issues a fresh request. The value is
    // returned only once onCosReceived has run, so early callers get null.
    if (sCPCos == null)
    {
      ClassOfServiceService cosService =
        ServiceUtils.getService(sContext, ClassOfServiceService.class);
      if(cosService != null)
      {
        CPCosGetterCallback cosCallback = new CPCosGetterCallback()
        {
          @Override
          public void onCosReceived(CPCos classOfService)
          {
            sCPCos = classOfService;
          }
        };

        cosService.getClassOfService(cosCallback);
      }
    }

    return sCPCos;
  }

  /**
   * Retrieve the configured analytics server url
   *
   * @return The analytics server url
   */
  static String getAnalyticsUrl()
  {
    return getConfigService().global().getString(CONFIG_SERVER_URL);
  }

  /**
   * Retrieve the identifier of the current session, creating it if needed
   *
   * @return The session id
   */
  public static String getSessionId()
  {
    // Created once per process, so every event sent in this run shares the same session id.
    if(sSessionId == null)
    {
      sSessionId = UUID.randomUUID().toString();
    }

    return sSessionId;
  }

  /**
   * Check if this is a dev build
   *
   * @return <tt>true</tt> if this is a dev build
   */
  public static boolean isDevBuild()
  {
    // The flag is cached only once the configuration service is found. Until then every call
    // retries and reports false.
    if(sIsDevBuild == null)
    {
      ConfigurationService cfg = AnalyticsActivator.getConfigService();
      if(cfg != null)
      {
        sIsDevBuild = cfg.global().getBoolean("net.java.dalvinix.communicator.QA_MODE", false);
        sLog.debug("Is this a Dev build? " + sIsDevBuild);
      }
      else
      {
        sLog.error("Unable to determine if Dev build, default to false");
      }
    }

    // An undetermined flag (null) is treated as not a dev build.
    return sIsDevBuild == null ? false : sIsDevBuild.booleanValue();
  }

}
