package net.java.dalvinix.communicator.msw.impl.analytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;
import org.jitsi.util.Hasher;
import org.json.simple.JSONObject;

/**
 * Wrapper for an event which contains raw data to be sent to analytics along
 * with multiple helper methods to serialize it. Just contains its data and not
 * contain any logic to manage the transmission.
 *
 */
class AnalyticsEvent
{
  /**
   * The <tt>Logger</tt> used by the <tt>AnalyticsEvent</tt> class
   * and its instances.
   */
  private final static Logger sLog = Logger.getLogger(AnalyticsEvent.class);

  /**
   * The <tt>AnalyticsEventType</tt> representing the type of this event
   */
  private final AnalyticsEventType mEventType;

  /**
   * Markers associated with the event
   */
  private final int[] mMarkerType;

  /**
   * Values associated with the markers
   */
  private final String[] mMarkerValue;

  /**
   * Optional parameters included with the event
   */
  private final List<AnalyticsParameter> mParameters;

  /**
   * Constant representing how many milliseconds in one hour.
   */
  private static final int AN_HOUR_IN_MILLIS = 60 * 60 * 1000;


  /**
   * Create an <tt>AnalyticsEvent</tt> for the specific <tt>AnalyticsEventType<tt>
   * that will contain no Marker and no <tt>AnalyticsParameter</tt>
   *
   * @param event The type of <tt>AnalyticsEvent</tt> to create
   *
   */
  AnalyticsEvent(AnalyticsEventType event)
  {
    this(event, null);
  }

  /**
   * Create an <tt>AnalyticsEvent</tt> for the specific <tt>AnalyticsEventType<tt>.
   *
   * @param eventType The type of <tt>AnalyticsEvent</tt> to create
   *
   * @param parameters <tt>AnalyticsParameter</tt>(s) to attach to the <tt>AnalyticsEvent</tt>
   *          or null if none
   */
  AnalyticsEvent(AnalyticsEventType eventType, List<AnalyticsParameter> parameters)
  {
    this(eventType, parameters, null, null);
  }

  /**
   * Create an <tt>AnalyticsEvent</tt> for the specific <tt>AnalyticsEventType<tt>
   *
   * @param eventType The type of <tt>AnalyticsEvent</tt> to create
   *
   * @param parameters <tt>AnalyticsParameter</tt>(s) to attach to the <tt>AnalyticsEvent</tt>
   *          or null if none
   *
   * @param markerType Optional reference to the specific marker(s) to attach to the event
   *          or null if no specific marker
   *
   * @param markerValue Optional for the specific marker Value to attach to the event
   *          or null if no specific marker
   */
  AnalyticsEvent(AnalyticsEventType eventType, List<AnalyticsParameter> parameters,
                 int[] markerType, String[] markerValue)
  {
    mEventType = eventType;
    mParameters = parameters;
    mMarkerType = markerType;
    mMarkerValue = markerValue;
  }

  /**
   * Transform the current <tt>AnalyticsEvent</tt> to a <tt>JSONObject</tt>
   *
   * @return The current object as a <tt>JSONObject</tt>
   */
  JSONObject toJSONForAnalytics()
  {
    JSONObject object = new JSONObject();

    int eventLength = mEventType.toString().length();
    if(eventLength > 4500)
    {
      sLog.error("Attempt to send event with crazily long name: " + mEventType);
    }
    else
    {
      /*
       * All events include their type in their name field, the id of the user who raised them
       * (a hash of their DN and display name, so no personal data is sent) and the id of this
       * installation. The time of the event is not sent.
       */
      object.put("name", mEventType.toString());
      object.put("id", getUserId());
      object.put("uuid", ConfigurationUtils.getUuid());
      object.put("timestamp", "redacted");

      if(mParameters != null)
      {
        object.put("parameters", parametersToJSON(eventLength));
      }
    }

    return object;
  }

  /**
   * @return The id of the user for analytics: a short hash of their DN and display name.
   */
  private static String getUserId()
  {
    ConfigurationService configService = AnalyticsActivator.getConfigService();
    String dn = configService.global().getString(
      "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");

    GlobalDisplayDetailsService displayDetails =
      AnalyticsActivator.getGlobalDisplayDetailsService();
    String displayName = (displayDetails == null) ? null : displayDetails.getGlobalDisplayName();

    return Hasher.sha224(dn + displayName, 16);
  }

  /**
   * Helper to convert the optional paramaters to JSON
   * @param eventLength The starting value to use when calculating the block length
   *
   * @return A <tt>JSONObject</tt> of the current parameters
   */
  JSONObject parametersToJSON(int eventLength)
  {
    JSONObject paramsJSON = new JSONObject();
    paramsJSON.put("name", mEventType.toStringForAnalytics());
    // The running length counts both the key and the value of the name entry. For example, a
    // starting count of 10 and an 8-character name give 10 + 4 + 8 = 22.
    eventLength += "name".length();
    eventLength +=  mEventType.toStringForAnalytics().length();

    if(mParameters != null)
    {
      for(AnalyticsParameter param : mParameters)
      {
        // Whatever addToJSON returns is added to the running total, and the next parameter
        // receives that total.
        eventLength += param.addToJSON(paramsJSON, eventLength);
      }
    }

    return paramsJSON;
  }

  /**
   * Retrieve the <tt>AnalyticsEventType</tt> for the current <tt>AnalyticsEvent</tt>
   */
  public AnalyticsEventType getType()
  {
    return mEventType;
  }

  /**
   * Check if this event has Markers or not
   * @return <tt>true</tt> if this event has Markers
   */
  public boolean hasMarkers()
  {
    // Only the marker types are checked, and values are read by the same index. So when types are
    // present, the values array must be at least as long.
    return (mMarkerType != null);
  }

  /**
   * Accesssor for the marker types
   *
   * @return The current marker types or null if none
   */
  public int[] getMarkerTypes()
  {
    return mMarkerType;
  }

  /**
   * Accesssor for the marker values
   *
   * @return The current marker values or null if none
   */
  public String[] getMarkerValues()
  {
    return mMarkerValue;
  }

  /**
   * Accesssor for the marker representation as a key
   *
   * @return The current marker key
   */
  public String getMarkerKey()
  {
    // Pairs are joined with no separator. Types {1, 2} with values {"a", "b"} give "1:a2:b", and
    // no markers give "".
    String key = "";
    if(mMarkerType != null)
    {
      for (int ii = 0; ii < mMarkerType.length; ii++)
      {
        key += mMarkerType[ii] + ":" + mMarkerValue[ii];
      }
    }

    return key;
  }

  /**
   * Accessor for the current parameters
   *
   * @return The parameter for the current <tt>AnalyticsEvent</tt>
   */
  public List<AnalyticsParameter> getParameters()
  {
    return mParameters;
  }

  /**
   * Check if this <tt>AnalyticsEvent</tt> should be sent to CommPortal
   *
   * @return <tt>true</tt> if this <tt>AnalyticsEvent</tt> should be sent to CommPortal
   */
  public boolean shouldSendToCP()
  {
    // Every event goes to CommPortal's SAS logging when that is enabled.
    return true;
  }

  /**
   * Check if this <tt>AnalyticsEvent</tt> contains data that should be sent to Analytics
   *
   * @return <tt>true</tt> if this <tt>AnalyticsEvent</tt> contains data that should be sent
   *      to Analytics
   */
  public boolean shouldSendToAnalytics()
  {
    // This is always the inverse of shouldSendMarkerOnly.
    return (mEventType != AnalyticsEventType.SAS_MARKER_ONLY);
  }

  /**
   * Check if this <tt>AnalyticsEvent</tt> should be sent only as a marker.
   *
   * @return <tt>true</tt> if this <tt>AnalyticsEvent</tt> should be sent as a marker with
   *      no custom data
   */
  public boolean shouldSendMarkerOnly()
  {
    return mEventType == AnalyticsEventType.SAS_MARKER_ONLY;
  }

  /**
   * Create the base <tt>JSONObject</tt> containing our environment data about this specific build.
   * The following fields are included:
   *
   *  <ul>
   *    <li>os_platform</li>
   *    <li>os_version</li>
   *    <li>app_version</li>
   *    <li>product</li>
   *    <li>uuid</li>
   *    <li>session_id</li>
   *    <li>service_provider</li>
   *    <li>branding</li>
   *    <li>debug_mode</li>
   *    <li>timezone</li>
   *    <li>dev_build</li>
   *    <li>directory_number (only if explicitly set in config)</li>
   *    <li>cpd (only if the CommPortal service is available)</li>
   *    <li>cpc (only if the CommPortal service is available)</li>
   *  </ul>
   *
   * @return The <tt>JSONObject</tt> of our environment data.
   */
  public static JSONObject createEnvironmentInfoForAnalytics()
  {
    ConfigurationService configService = AnalyticsActivator.getConfigService();
    VersionService versionService = AnalyticsActivator.getVersionService();
    JSONObject environment = new JSONObject();

    // The OS as the error report plugin recorded it at start.
    environment.put("os",
      configService.global().getString("plugin.errorreport.OS_NAME", "Unknown"));
    environment.put("osVersion",
      configService.global().getString("plugin.errorreport.OS_VERSION", "Unknown"));

    if (SystemUtils.IS_OS_WINDOWS)
    {
      environment.put("osBitDepth", getWindowsBitDepth());
    }

    String version = String.valueOf(versionService.getCurrentVersion());
    environment.put("app_version", version);

    environment.put("product", "AccessionDesktop");
    environment.put("uuid", ConfigurationUtils.getUuid());
    environment.put("session_id", AnalyticsActivator.getSessionId());

    // The service provider: from CDAP if the user chose one there, else from the branding.
    boolean usingCDAP =
      configService.global().getString("net.java.dalvinix.communicator.plugin.cdap.URL") != null;
    environment.put("usingCDAP", usingCDAP);

    String brandName = "net.java.dalvinix.communicator.plugin.analytics.branding";
    String branding = configService.global().getString(brandName, "Unknown");
    environment.put("branding", branding);

    String serviceProvider;
    if (usingCDAP)
    {
      String providerName = configService.global().getString(
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME", "none");
      serviceProvider = "cdap-" + providerName.replace(' ', '_');
    }
    else
    {
      // Tailored brandings start with the number of their service provider: drop it.
      serviceProvider = branding.replaceFirst("^[0-9]+_", "");
    }
    environment.put("serviceProvider", serviceProvider);

    environment.put("debug_mode",
      configService.global().getBoolean("net.java.dalvinix.communicator.DEBUG_MODE", false));

    // Our timezone.
    environment.put("timezone", Calendar.getInstance().getTimeZone().getDisplayName());
    environment.put("dev_build", AnalyticsActivator.isDevBuild() ? 1 : 0 );

    // If we are explicitly enabled to include Directory Number include it as well.
    boolean include_dn = configService.global().getBoolean(
      "net.java.dalvinix.communicator.plugin.analytics.include_dn", false);

    if(include_dn)
    {
      String userName = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
      environment.put("directory_number", configService.global().getString(userName, "Unknown"));
    }

    // Add our CommPortal information to our environment
    addCommPortalUrlToEnvironment(environment);
    return environment;
  }

  /**
   * @return "64" if Windows runs as 64 bit (also for a 32-bit process on 64-bit Windows), else
   *         "32"
   */
  private static String getWindowsBitDepth()
  {
    String arch = System.getenv("PROCESSOR_ARCHITECTURE");
    String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
    boolean is64 = (arch != null && arch.endsWith("64")) ||
                   (wow64Arch != null && wow64Arch.endsWith("64"));
    return is64 ? "64" : "32";
  }

  /**
   * Create the "environment" subsection with the data which is needed by
   * CommPortal. The following keys are included:
   *
   * <ul>
   *   <li>prd: Product identifier String which is included with every message</li>
   *   <li>os: Operating System</li>
   *   <li>osv : Operating System Version on Mac, otherwise the Operating System name</li>
   *   <li>v : User application version</li>
   *   <li>dev: QA build (only if this is a dev build)</li>
   *   <li>cpd : CommPortal Domain (only if the CommPortal service is available)</li>
   *   <li>cpc: CommPortal Context (only if the CommPortal service is available)</li>
   *   <li>tz: Timezone offset in hours</li>
   *   <li>bg: Business group name (only if the Class Of Service is known)</li>
   * </ul>
   *
   * @return A {@link JSONObject} representing our environment
   */
  public static JSONObject createEnvironmentInfoForCP()
  {
    CPCos cpCos = AnalyticsActivator.getCPCos();
    VersionService versionService = AnalyticsActivator.getVersionService();
    JSONObject environment = new JSONObject();

    environment.put("prd", "AccessionDesktop");

    String osName = System.getProperty("os.name");
    String osNameShort = "";
    // For any OS other than Mac or Windows, "os" is left as an empty string and "osv" keeps the
    // full OS name. On Mac, "osv" becomes the OS version instead.
    if(osName.startsWith("Mac"))
    {
      osNameShort = "OSX";
      osName = System.getProperty("os.version");
    }
    else if(osName.startsWith("Windows"))
    {
      osNameShort = "Windows";
    }

    environment.put("os", osNameShort);
    environment.put("osv", osName);

    String version = String.valueOf(versionService.getCurrentVersion());
    environment.put("v", version);

    // The "dev" key is left out entirely for builds that are not dev builds, rather than being
    // sent as 0.
    if(AnalyticsActivator.isDevBuild())
    {
      environment.put("dev", 1);
    }

    // Add our CommPortal information to our environment
    addCommPortalUrlToEnvironment(environment);

    // Add our timezone data
    long offsetMillis = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());

    // The offset is taken at the current instant, so it includes daylight saving. Whole-hour
    // offsets are sent as an integer, for example -18000000 ms gives -5. Other offsets are sent as
    // a float, for example 19800000 ms gives 5.5.
    if(offsetMillis % AN_HOUR_IN_MILLIS == 0)
    {
      int offsetHrs = (int)(offsetMillis / AN_HOUR_IN_MILLIS);
      environment.put("tz", offsetHrs);
    }
    else
    {
      float offsetHrs =  offsetMillis / (float)AN_HOUR_IN_MILLIS;
      environment.put("tz", offsetHrs);
    }

    // The business group is added only if the class of service has already arrived.
    if(cpCos != null)
    {
      environment.put("bg", cpCos.getBGName());
    }

    return environment;
  }

  /**
   * Common helper method to add our CommPortal Domain and Context to any environment when needed.
   *
   * @param environment The environment <tt>JSONObject</tt> to add the CommPortal data to
   */
  private static void addCommPortalUrlToEnvironment(JSONObject environment)
  {
    // Our Commportal Domain
    CommPortalService cpService = AnalyticsActivator.getCPService();

    if(cpService != null)
    {
      URL url;
      try
      {
        url = new URL(cpService.getUrl());

        // cpd holds the host name only, without the scheme or port.
        environment.put("cpd", url.getHost());

        // Check if we have a specific CommPortal Context
        String path = url.getPath();
        if(path != null && path.startsWith("/"))
        {
          path = path.substring(1);
        }

        environment.put("cpc", path);
      }
      catch (MalformedURLException e)
      {
        // If the URL cannot be parsed, neither cpd nor cpc is added, and the environment is still
        // returned.
        sLog.error("Unexpected url format: " + cpService.getUrl() + e);
      }
    }
  }

  /**
   * Compares two {@link AnalyticsEvent} instances for equality. This is done by comparing
   * their types and their parameters.
   *
   * @param event The {@link AnalyticsEvent} to compare against
   * @return True if both events are equal; false otherwise
   */
  public boolean isEqual(AnalyticsEvent event)
  {
    boolean equal = false;
    List<AnalyticsParameter> params = (mParameters == null) ? List.of() : mParameters;
    List<AnalyticsParameter> otherParams =
      (event.getParameters() == null) ? List.of() : event.getParameters();

    // Type names are compared as strings, and parameter equality is decided by the parameters' own
    // equals. A null parameter list counts as an empty one.
    if(mEventType.toString().equals(event.getType().toString()) &&
       (params.size() == otherParams.size()))
    {
      equal = true;
      // Order is ignored. Each of the other event's parameters only has to appear somewhere in
      // this list, so repeated entries are not counted.
      for(AnalyticsParameter param : otherParams)
      {
        // Do they contain the same parameters
        if(!params.contains(param))
        {
          // Nope we will break out now
          equal = false;
          break;
        }
      }
    }

    return equal;
  }
}
