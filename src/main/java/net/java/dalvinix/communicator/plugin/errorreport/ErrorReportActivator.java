/*
 * Starts the error-report plugin. On bundle start it reads QA mode and the branded error limit,
 * and enables data sending only when that limit is positive. It then registers a thread dump
 * service, a diagnostics service and a Help-menu item, installs an uncaught exception handler and
 * an EDT hang detector, and reports an out-of-memory crash flagged by the previous run. Outside QA
 * mode it also starts an error report sender, and a timer prunes old GC logs once a day. The
 * static getters look up other OSGi services through the context saved in start and cache them, so
 * they depend on start having run; stop dumps threads, stops the handler and cancels the timer.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.EDTHangDetector;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.ThreadDumpServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.UncaughtExceptionHandlerImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsSkeleton;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Plugin to send error reports if the application crashes with an
 * uncaught exception.
 *
 */

public class ErrorReportActivator implements BundleActivator
{
    /**
     * Configuration flag which, when true, marks the previous run as ended by an out-of-memory
     * crash; checkForOOMCrash reads it and then resets it to false.
     */
    private static final String PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY =
        "plugin.errorreport.OUT_OF_MEMORY";
    /**
     * Thread count stored with that flag and sent with the analytics event; it is read as a string
     * that defaults to empty.
     */
    private static final String PROPERTY_OOM_NUM_THREADS =
        "plugin.errorreport.OOM_NUM_THREADS";
    /**
     * Branding property for the error limit; when it is unset it reads as 0, which turns data
     * sending off in start.
     */
    private static final String MAX_ERRORS = "plugin.errorreport.BRANDING_MAX_ERRORS";
    private static ResourceManagementService sResourcesService;
    private boolean qaMode;
    /**
     * Error limit read from MAX_ERRORS and passed into DiagnosticsServiceImpl; it is 0 when the
     * property is unset.
     */
    private int maxErrors;
    private boolean showUncaughtExceptions;

    private static final Logger sLogger = Logger
        .getLogger(ErrorReportActivator.class);
    /**
     * Set by start; every lazy getter below passes it to ServiceUtils, so they need start to have
     * run first.
     */
    private static BundleContext sBundleContext;
    /**
     * Cached class of service, set only by the callback created in getCPCos.
     */
    private static CPCos sCPCos;

    private static ConfigurationService sConfigurationService;
    private static DiagnosticsService sDiagnosticsService;
    private static UIService sUIService;
    private static AnalyticsService sAnalyticsService;
    /**
     * Used while no analytics service is registered.
     */
    private static final AnalyticsService NO_ANALYTICS = new AnalyticsSkeleton();
    private static CommPortalService sCommPortalService;
    private static PacketLoggingService sPacketLoggingService;
    private static HeadsetManagerService sHeadsetManager;
    private static ThreadDumpServiceImpl sThreadDumpService;
    private static ThreadingService sThreadingService;
    private static UpdateService sUpdateService;
    /**
     * The instance created and registered by registerDiagnosticsService and used directly by the
     * exception handler and checkForOOMCrash; it is separate from sDiagnosticsService, which
     * getDiagnosticsService fills from the service registry.
     */
    private static DiagnosticsService sDiagsService;
    /**
     * Created in start after both services exist, because it is given the thread dump and
     * diagnostics instances; stop calls its stop method.
     */
    private UncaughtExceptionHandlerImpl mUncaughtExceptionHandler;

    /**
     * Runs deleteGCLogs once at start and then every GC_LOG_DELETION_INTERVAL; stop cancels it and
     * clears the field.
     */
    private Timer mGCLogDeletionTimer;
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which still fits in int before it is
     * widened to long.
     */
    private static final long GC_LOG_DELETION_INTERVAL = 24 * 60 * 60 * 1000;

    @Override
    public void start(BundleContext context)
    {
        sLogger.entry();
        // Must be stored before anything below, because getConfigurationService and every service
        // registration use this context.
        sBundleContext = context;
        ConfigurationService cfg = getConfigurationService();
        qaMode = ConfigurationUtils.isQaMode();
        showUncaughtExceptions = ConfigurationUtils.isShowingUncaughtExceptions();
        // Read before the services are registered, because registerDiagnosticsService passes
        // qaMode, maxErrors and showUncaughtExceptions into the new service.
        maxErrors = cfg.global().getInt(MAX_ERRORS, 0);
        sLogger.info("Max errors read from tailored brandings: " + maxErrors);
        // Disable sending the data if this limit is not set.
        ConfigurationUtils.setDataSendingEnabled(maxErrors > 0);

        // Order matters: the handler built below and checkForOOMCrash use sThreadDumpService and
        // sDiagsService, and these calls create them.
        registerThreadDumpService();
        registerDiagnosticsService();
        // The menu item is built later on the Swing event thread, so it can appear after start has
        // returned.
        registerMenuItem();

        mUncaughtExceptionHandler = new UncaughtExceptionHandlerImpl(qaMode,
            sThreadDumpService,
            sDiagsService);

        new EDTHangDetector(sThreadDumpService);

        // Runs after registration because it may open an error report frame through sDiagsService.
        checkForOOMCrash();

        // Start the error report sender consumer thread (only in non-QA
        // builds).
        if (!qaMode)
        {
            new ErrorReportSender().start();
        }

        // keep only two latest gc log files
        mGCLogDeletionTimer = new Timer("GC log deletion timer");
        // An initial delay of 0 prunes old logs at startup; after that the task repeats at a fixed
        // daily rate on the timer's own thread.
        mGCLogDeletionTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                deleteGCLogs();
            }
        }, 0, GC_LOG_DELETION_INTERVAL);

        sLogger.exit();
    }

    /**
     * Returns the cached class of service and tries one lookup when none is cached. The result is
     * non-null only if getClassOfService calls the callback before it returns. If the reply comes
     * later, this call returns null and the callback fills sCPCos for later calls. The result is
     * also null when no ClassOfServiceService is registered.
     */
    public static CPCos getCPCos()
    {
        if (sCPCos == null)
        {
            ClassOfServiceService cosService = ServiceUtils.getService(
                sBundleContext, ClassOfServiceService.class);
            if (cosService != null)
            {
                // The callback writes the static field, so a reply that arrives later still fills
                // the cache.
                CPCosGetterCallback cosCallback = (CPCos classOfService) -> { sCPCos = classOfService; };
                cosService.getClassOfService(cosCallback);
            }

            if (sCPCos == null)
            {
                sLogger.info("Unable to get the class of service synchronously, so returning null");
            }
        }
        return sCPCos;
    }

    /**
     * Keeps the two most recently modified older GC logs in the log folder and deletes the rest;
     * the current process' log and gc.log files are never candidates.
     */
    @VisibleForTesting
    static void deleteGCLogs()
    {
        File logFolder = new File(getGCLogDirectory());

        // Don't delete the current process' GC log file and gc.log
        long pid = ProcessHandle.current().pid();
        // Matches names that start with "gc." but not with "gc.<pid>" or "gc.log"; for example,
        // with pid 1234, "gc.999.log" matches, while "gc.1234.log" and "gc.log.0" do not.
        File[] gcLogList = logFolder.listFiles((File d, String name) ->
                                                   name.startsWith("gc.") &&
                                                   !name.startsWith("gc." + pid) &&
                                                   !name.startsWith("gc.log"));
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // deleted.
        if (gcLogList != null)
        {
            // sort based on last-modified time, newest file last
            Arrays.sort(gcLogList, Comparator.comparingLong(File::lastModified));

            // Deletes every entry except the last two; for example, five matches delete indices 0
            // to 2. With two or fewer matches, length minus 2 is 0 or less and the loop never
            // runs.
            for (int i = 0; i < gcLogList.length - 2; i++)
            {
                gcLogList[i].delete();
            }
        }
    }

    /**
     * Builds "<home location>/<home dir name>/log" from two system properties; deleteGCLogs uses
     * this path.
     */
    @VisibleForTesting
    protected static String getGCLogDirectory()
    {
        String homeLocation =
            System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
        String dirName = System.getProperty(
            "net.java.dalvinix.communicator.SC_HOME_DIR_NAME");

        return homeLocation + File.separator + dirName + File.separator + "log";
    }

    /**
     * Check if we had an OOM Crash last time.
     */
    @VisibleForTesting
    void checkForOOMCrash()
    {
        // A missing property counts as no crash. The flag is reset below in both cases, so one
        // crash produces a report only on the next start.
        boolean oomCrashLastTime =
            getConfigurationService().global().getBoolean(
                PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY, false);

        if (oomCrashLastTime)
        {
            String oomNumThreads =
                getConfigurationService().global().getString(PROPERTY_OOM_NUM_THREADS, "");
            sLogger.error("=== Creating log for previous OOM crash ===");
            // The event carries the stored thread count as a name/value pair and sends an empty
            // string when none was stored; dumpImmediately is called before the report frame
            // opens.
            getAnalyticsService().onEvent(AnalyticsEventType.OOM_LAST_TIME,
                                          new String[]{"numThreads",
                                                       oomNumThreads});
            getAnalyticsService().dumpImmediately(false);
            // Goes through the locally created sDiagsService rather than the registry lookup.
            sDiagsService.openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);
        }

        // Reset the property.
        getConfigurationService().global().setProperty(
            PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY, false);
    }

    /**
     * Builds and registers the Help-menu component inside invokeLater, so the Swing component is
     * created on the event dispatch thread.
     */
    private void registerMenuItem()
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                ErrorReportMenuItemComponent menuItem =
                    new ErrorReportMenuItemComponent(
                        Container.CONTAINER_HELP_MENU);

                // The CONTAINER_ID property names the help menu as the target container for this
                // PluginComponent.
                Hashtable<String, String> helpMenuFilter
                    = new Hashtable<String, String>();
                helpMenuFilter.put(
                    Container.CONTAINER_ID,
                    Container.CONTAINER_HELP_MENU.getID());

                sBundleContext.registerService(
                    PluginComponent.class.getName(),
                    menuItem,
                    helpMenuFilter);
            }
        });
    }

    /**
     * Registers the thread dump service. The thread dumping service is
     * responsible for logging the thread information when an EDT hang, or some
     * other anomaly is detected.
     */
    private void registerThreadDumpService()
    {
        // Kept in a static field so getThreadDumpService, the exception handler and the hang
        // detector share the instance registered here.
        sThreadDumpService = new ThreadDumpServiceImpl();
        sBundleContext.registerService(ThreadDumpService.class.getName(),
                                       sThreadDumpService,
                                       null);
    }

    /**
     * Creates the diagnostics service from the settings that start has already read, and registers
     * it without service properties.
     */
    private void registerDiagnosticsService()
    {
        sDiagsService = new DiagnosticsServiceImpl(qaMode,
                                                   maxErrors,
                                                   showUncaughtExceptions);

        sBundleContext.registerService(DiagnosticsService.class.getName(),
                                       sDiagsService,
                                       null);
    }

    /**
     * Logs a thread dump, stops the exception handler and cancels the GC log timer; each step is
     * skipped when start did not create its object.
     */
    @Override
    public void stop(BundleContext context)
    {
        sLogger.debug("Plugin stopping");

        if (sThreadDumpService != null)
        {
            sLogger.info("Dumping thread info");
            sLogger.info(sThreadDumpService.getThreads());
        }

        if (mUncaughtExceptionHandler != null)
        {
            mUncaughtExceptionHandler.stop();
        }

        if (mGCLogDeletionTimer != null)
        {
            mGCLogDeletionTimer.cancel();
            // Cleared so that a second stop skips this block.
            mGCLogDeletionTimer = null;
        }

    }

    /**
     * Returns the currently registered {@link ConfigurationService}.
     * @return {@link ConfigurationService} the currently registered
     * {@link ConfigurationService}
     */
    public static ConfigurationService getConfigurationService()
    {
        // A lookup that finds nothing is not cached, so every later call retries until the service
        // is found; the getters below follow the same pattern.
        if(sConfigurationService == null)
            sConfigurationService
                = ServiceUtils.getService(
                        sBundleContext,
                        ConfigurationService.class);

        return sConfigurationService;
    }

    /**
     * Returns the currently registered {@link DiagnosticsService}.
     *
     * @return {@link DiagnosticsService} the currently registered
     * {@link DiagnosticsService}
     */
    public static DiagnosticsService getDiagnosticsService()
    {
        if(sDiagnosticsService == null)
        {
            sDiagnosticsService
                = ServiceUtils.getService(sBundleContext,
                        DiagnosticsService.class);
        }
        return sDiagnosticsService;
    }

    /**
     * Returns the currently registered {@link ThreadingService}.
     * @return {@link ThreadingService} the currently registered
     * {@link ThreadingService}
     */
    public static ThreadingService getThreadingService()
    {
        if(sThreadingService == null)
        {
            sThreadingService
                = ServiceUtils.getService(sBundleContext,
                        ThreadingService.class);
        }
        return sThreadingService;
    }

    /**
     * Returns the currently registered {@link UIService}.
     * @return {@link UIService} the currently registered
     * {@link UIService}
     */
    protected static UIService getUIService()
    {
        if(sUIService == null)
        {
            sUIService
                = ServiceUtils.getService(sBundleContext,
                        UIService.class);
        }
        return sUIService;
    }

    /**
     * Returns the currently registered {@link PacketLoggingService}.
     * @return {@link PacketLoggingService} the currently registered
     * {@link PacketLoggingService}
     */
    public static PacketLoggingService getPacketLoggingService()
    {
        if(sPacketLoggingService == null)
        {
            sPacketLoggingService
                = ServiceUtils.getService(sBundleContext,
                        PacketLoggingService.class);
        }
        return sPacketLoggingService;
    }

    /**
     * Returns the currently registered {@link AnalyticsService}.
     * @return {@link AnalyticsService} the currently registered, or one that
     * sends nothing while none is registered
     */
    public static AnalyticsService getAnalyticsService()
    {
        if(sAnalyticsService == null)
        {
            sAnalyticsService
                = ServiceUtils.getService(sBundleContext,
                                          AnalyticsService.class);
        }
        // Unlike the other getters, this one never returns null, and while no service is
        // registered it retries the lookup on every call.
        return (sAnalyticsService != null) ? sAnalyticsService : NO_ANALYTICS;
    }

    /**
     * Returns the currently registered {@link CommPortalService}.
     *
     * @return {@link CommPortalService} the currently registered
     */
    public static CommPortalService getCommPortalService()
    {
        if(sCommPortalService == null)
        {
            sCommPortalService
                = ServiceUtils.getService(sBundleContext,
                                          CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * Returns the currently registered {@link ThreadDumpService}.
     * @return {@link ThreadDumpService} the currently registered
     * {@link ThreadDumpService}
     */
    public static ThreadDumpService getThreadDumpService()
    {
        // Returns the instance created in start without a registry lookup, so it is null before
        // start runs.
        return sThreadDumpService;
    }

    /**
     * Returns the currently registered {@link HeadsetManagerService} .
     * @return {@link HeadsetManagerService} active in this bundle context.
     */
    public static HeadsetManagerService getHeadsetManager()
    {
        if(sHeadsetManager == null)
        {
            sHeadsetManager
                = ServiceUtils.getService(sBundleContext,
                                          HeadsetManagerService.class);
        }
        return sHeadsetManager;
    }

    public static UpdateService getUpdateService()
    {
        if(sUpdateService == null)
        {
            sUpdateService = ServiceUtils.getService(sBundleContext,
                                                     UpdateService.class);
        }
        return sUpdateService;
    }

    /**
     * Returns the resource management service.
     *
     * @return the resource management service.
     */
    public static ResourceManagementService getResources()
    {
        if (sResourcesService == null)
        {
            sResourcesService = ServiceUtils.getService(sBundleContext,
                                                        ResourceManagementService.class);
        }
        return sResourcesService;
    }

    /**
     * Returns the list of heap dump files available for sending.
     * @return filename and absolute path name of the heap dump files.
     */
    public static Map<String, String> getHeapDumpFiles()
    {
        // Maps each ".hprof" file name in the log folder to its absolute path. The folder path
        // uses the same layout as getGCLogDirectory but is read from configuration, not system
        // properties.
        Map<String, String> heapDumpFiles = new HashMap<>();
        String logFolderAddress = getConfigurationService().global().getScHomeDirLocation() +
                                  File.separator +
                                  getConfigurationService().global().getScHomeDirName() +
                                  File.separator +
                                  "log";
        File logFolder = new File(logFolderAddress);

        // Null when the folder is missing or cannot be read, in which case an empty map is
        // returned.
        File[] logFiles = logFolder.listFiles();

        if (logFiles != null)
        {
            for (File logFile : logFiles)
            {
                if (logFile.getName().endsWith(".hprof"))
                {
                    heapDumpFiles.put(logFile.getName(), logFile.getAbsolutePath());
                }
            }
        }

        return heapDumpFiles;
    }
}
