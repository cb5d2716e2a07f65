/*
 * Starts the error-report bundle. On start it reads the QA-mode, show-uncaught-exceptions and
 * branded maximum-error settings, and enables data sending only when that maximum is above zero.
 * It then registers a thread dump service and a diagnostics service with the OSGi context, queues
 * a Help menu item onto the Swing event thread, and builds an uncaught-exception handler and an
 * EDT hang detector from those two services. Finally it reports an out-of-memory crash flagged by
 * the previous run and, outside QA mode, starts the report sender. The static getters look other
 * services up lazily through the saved bundle context, so they depend on start having stored it.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import chrriis.dj.nativeswing.swtimpl.core.SWTNativeInterface;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.EDTHangDetector;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.ThreadDumpServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.UncaughtExceptionHandlerImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.eclipse.swt.widgets.Display;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ErrorReportActivator implements BundleActivator {
  /**
   * Boolean config flag marking that the previous run died out of memory; this class only reads it
   * and clears it on each start.
   */
  private static final String PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY =
    "plugin.errorreport.OUT_OF_MEMORY";
  /**
   * Thread count stored with the OOM flag, passed as a string to the OOM analytics event.
   */
  private static final String PROPERTY_OOM_NUM_THREADS = "plugin.errorreport.OOM_NUM_THREADS";
  /**
   * Branded error limit; zero, which is also the value when the property is unset, turns data
   * sending off.
   */
  private static final String MAX_ERRORS = "plugin.errorreport.BRANDING_MAX_ERRORS";

  private static ResourceManagementService sResourcesService;

  private boolean qaMode;
  private int maxErrors;
  private boolean showUncaughtExceptions;

  private static final Logger sLogger = Logger.getLogger(ErrorReportActivator.class);

  /**
   * Set at the top of start and used by every lazy getter below.
   */
  private static BundleContext sBundleContext;
  private static ConfigurationService sConfigurationService;
  /**
   * Filled from the service registry by getDiagnosticsService, unlike sDiagsService, which is the
   * instance this class creates and registers.
   */
  private static DiagnosticsService sDiagnosticsService;
  private static UIService sUIService;
  private static AnalyticsService sAnalyticsService;
  private static CommPortalService sCommPortalService;

  private static PacketLoggingService sPacketLoggingService;
  private static HeadsetManagerService sHeadsetManager;

  /**
   * Created in start and returned as-is by getThreadDumpService, so it is null until start runs.
   */
  private static ThreadDumpServiceImpl sThreadDumpService;
  private static ThreadingService sThreadingService;
  private static DiagnosticsServiceImpl sDiagsService;
  private UncaughtExceptionHandlerImpl mUncaughtExceptionHandler;

  @Override
  public void start(BundleContext context) {
    sLogger.entry();
    sBundleContext = context;
    ConfigurationService cfg = getConfigurationService();
    qaMode = ConfigurationUtils.isQaMode();
    showUncaughtExceptions = ConfigurationUtils.isShowingUncaughtExceptions();
    // For example, a branded value of 5 enables data sending below, while a missing value gives 0
    // and disables it.
    maxErrors = cfg.global().getInt(MAX_ERRORS, 0);

    sLogger.info("Max errors read from tailored brandings: " + maxErrors);
    ConfigurationUtils.setDataSendingEnabled(maxErrors > 0);

    // The thread dump service must be created first: the diagnostics service, the exception
    // handler and the hang detector all take the static instances set here, and would get null
    // otherwise.
    registerThreadDumpService();
    registerDiagnosticsService();
    registerMenuItem();
    mUncaughtExceptionHandler =
      new UncaughtExceptionHandlerImpl(qaMode, sThreadDumpService, sDiagsService);

    // Start an EDT hang detector on every system
    new EDTHangDetector(sThreadDumpService);

    // Must run after registerDiagnosticsService, because it opens a report frame through
    // sDiagsService.
    checkForOOMCrash();

    if (!qaMode) {
      // Start the error report sender if not in qa mode
      new ErrorReportSender().start();
    }

    sLogger.exit();
  }

  @VisibleForTesting
  void checkForOOMCrash() {
    // Reads the flag left by the previous run; false when the property was never set.
    boolean oomCrashLastTime = getConfigurationService().global()
      .getBoolean(PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY, false);
    if (oomCrashLastTime) {
      // Empty string when no thread count was stored.
      String oomNumThreads = getConfigurationService().global()
      .getString(PROPERTY_OOM_NUM_THREADS, "");
      sLogger.error("=== Creating log for previous OOM crash ===");
      getAnalyticsService().onEvent(AnalyticsEventType.OOM_LAST_TIME, "numThreads", oomNumThreads);
      sDiagsService.openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);
    }

    // Resetting the crash flag.
    getConfigurationService().global()
      .setProperty(PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY, false);
  }

  /**
   * Builds and registers the menu item on the Swing event thread, since it creates a Swing
   * component; the registration properties name the Help menu as the target container.
   */
  private void registerMenuItem() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ErrorReportMenuItemComponent menuItem = new ErrorReportMenuItemComponent(
            Container.CONTAINER_HELP_MENU);
        Hashtable<String, String> helpMenuFilter = new Hashtable<String, String>();
        helpMenuFilter.put(Container.CONTAINER_ID, Container.CONTAINER_HELP_MENU.getID());
        sBundleContext.registerService(PluginComponent.class.getName(), menuItem, helpMenuFilter);
      }
    });
  }

  private void registerThreadDumpService() {
    sThreadDumpService = new ThreadDumpServiceImpl();
    sBundleContext.registerService(ThreadDumpService.class.getName(), sThreadDumpService, null);
  }

  private void registerDiagnosticsService() {
    sDiagsService = new DiagnosticsServiceImpl(qaMode, maxErrors, showUncaughtExceptions);
    sBundleContext.registerService(DiagnosticsService.class.getName(), sDiagsService, null);
  }

  /**
   * Logs a final thread dump before stopping the handler; the null checks cover a stop without a
   * completed start.
   */
  @Override
  public void stop(BundleContext arg0) {
    sLogger.debug("Plugin stopping");
    if (sThreadDumpService != null) {
      sLogger.info("Dumping thread info");
      sLogger.info(sThreadDumpService.getThreads());
    }
    if (mUncaughtExceptionHandler != null) {
      mUncaughtExceptionHandler.stop();
    }
  }

  /**
   * Looks the service up once and caches it; a null lookup result is cached as null and retried on
   * the next call.
   */
  public static ConfigurationService getConfigurationService() {
    if (sConfigurationService == null) {
      sConfigurationService = ServiceUtils
          .getService(sBundleContext, ConfigurationService.class);
    }
    return sConfigurationService;
  }

  public static DiagnosticsService getDiagnosticsService() {
    if (sDiagnosticsService == null) {
      sDiagnosticsService = ServiceUtils.getService(sBundleContext, DiagnosticsService.class);
    }
    return sDiagnosticsService;
  }

  public static ThreadingService getThreadingService() {
    if (sThreadingService == null) {
      sThreadingService = ServiceUtils.getService(sBundleContext, ThreadingService.class);
    }

    return sThreadingService;
  }

  protected static UIService getUIService() {
    if (sUIService == null) {
      sUIService = ServiceUtils.getService(sBundleContext, UIService.class);
    }
    return sUIService;
  }

  public static PacketLoggingService getPacketLoggingService() {
    if (sPacketLoggingService == null) {
      sPacketLoggingService = ServiceUtils.getService(sBundleContext, PacketLoggingService.class);
    }
    return sPacketLoggingService;
  }

  public static AnalyticsService getAnalyticsService() {
    if (sAnalyticsService == null) {
      sAnalyticsService = ServiceUtils.getService(sBundleContext, AnalyticsService.class);
    }
    return sAnalyticsService;
  }

  public static CommPortalService getCommPortalService() {
    if (sCommPortalService == null) {
      sCommPortalService = ServiceUtils.getService(sBundleContext, CommPortalService.class);
    }
    return sCommPortalService;
  }

  /**
   * No registry lookup; returns the instance created in start, or null before start.
   */
  public static ThreadDumpService getThreadDumpService() {
    return sThreadDumpService;
  }

  public static DiagnosticsServiceImpl getDiagnosticService() {
    return sDiagsService;
  }

  public static Display getDisplay() {
    return SWTNativeInterface.getInstance().getDisplay();
  }

  public static HeadsetManagerService getHeadsetManager() {
    if (sHeadsetManager == null) {
      sHeadsetManager = ServiceUtils.getService(sBundleContext, HeadsetManagerService.class);
    }
    return sHeadsetManager;
  }

  public static ResourceManagementService getResources() {
    if (sResourcesService == null) {
      sResourcesService = ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }
    return sResourcesService;
  }

  /**
   * Maps the file name to the absolute path of each .hprof file directly inside <home
   * location>/<home dir name>/log. The search does not recurse and the suffix match is
   * case-sensitive, so "a.hprof" is included while "app.log" and "B.HPROF" are skipped.
   */
  public static Map<String, String> getHeapDumpFiles() {
    Map<String, String> heapDumpFiles = new HashMap<>();
    String logFolderAddress = getConfigurationService().global().getScHomeDirLocation()
      + File.separator + getConfigurationService().global().getScHomeDirName()
      + File.separator + "log";
    File logFolder = new File(logFolderAddress);
    File[] logFiles = logFolder.listFiles();
    if (logFiles == null) {
      // The log folder doesn't exist or can't be read
      return heapDumpFiles;
    }
    for (File logFile : logFiles) {
      if (logFile.getName().endsWith(".hprof")) {
        heapDumpFiles.put(logFile.getName(), logFile.getAbsolutePath());
      }
    }
    return heapDumpFiles;
  }
}
