package net.java.dalvinix.communicator.launcher;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.*;

import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.*;

/**
 * Starts the program: sets the home directory and application name, moves the
 * recordings of a renamed application, reads the login link it was started
 * with, starts the core library and then the OSGi framework with the
 * program's bundle activators, in the order listed in
 * {@code felix-activators.txt}. A start that finds the program running in the
 * same home (listening on the loopback port written in {@code <home>/launcher.port})
 * hands its arguments to it and ends.
 */
public class SIPCommunicator
{
    private static final java.util.logging.Logger logger =
        java.util.logging.Logger.getLogger(SIPCommunicator.class.getName());

    public static final String PNAME_SC_HOME_DIR_LOCATION =
        "net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION";

    public static final String PNAME_SC_HOME_DIR_NAME =
        "net.java.dalvinix.communicator.SC_HOME_DIR_NAME";

    public static final String PNAME_SC_OLD_APP_NAME =
        "net.java.dalvinix.communicator.SC_OLD_APP_NAME";

    public static final String PNAME_WISPA_HOSTPORT =
        "net.java.dalvinix.communicator.plugin.wispa.HOSTPORT";

    private static final String DEFAULT_HOME_DIR_NAME = "communicator";

    private static final String DEFAULT_WISPA_HOSTPORT = "9092";

    private static final String ACTIVATORS_RESOURCE = "felix-activators.txt";

    private static final String PORT_FILE = "launcher.port";

    private static final String[] RECORDING_DIRS = {"Recorded Meetings", "Recorded Calls"};

    private static String sOldAppName;

    /**
     * The loggers of HTTP header lines (the JDK's) and of the HTTP client's wire log: they hold
     * passwords, so they write only to the httpheaders log, which error reports sanitise. Held
     * here so they keep their handler.
     */
    private static final java.util.logging.Logger[] HTTP_HEADER_LOGGERS = {
        java.util.logging.Logger.getLogger("sun.net.www.protocol.http.HttpURLConnection"),
        java.util.logging.Logger.getLogger("org.apache.http.wire"),
        java.util.logging.Logger.getLogger("org.apache.http.headers")};

    public static void main(String[] args)
        throws Exception
    {
        setScHomeDir();
        File portFile = new File(new File(System.getProperty(PNAME_SC_HOME_DIR_LOCATION),
            System.getProperty(PNAME_SC_HOME_DIR_NAME)), PORT_FILE);
        if (handOn(portFile, args))
            return;
        setOldAppName(System.getProperty(PNAME_SC_OLD_APP_NAME, ""));
        setRecordingsDir();
        setupWispaProperties();
        setupLogging();
        ServerSocket server = listen(portFile);

        List<String> uris = new ArrayList<>();
        for (String arg : args)
            handleArg(arg, uris::add);

        LibJitsi.start();

        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(new File(
            System.getProperty(PNAME_SC_HOME_DIR_LOCATION),
            System.getProperty(PNAME_SC_HOME_DIR_NAME)), "felix-cache").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                   Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.systembundle.activators", loadActivators());

        final Felix framework = new Felix(config);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                if (framework.getState() == Bundle.ACTIVE)
                {
                    framework.stop();
                    framework.waitForStop(20000);
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Failed to stop the framework", e);
            }
        }, "shutdown"));

        framework.start();
        logger.info("Framework started");

        BundleContext context = framework.getBundleContext();
        ArgDelegationPeer peer = new UriDelegationPeer(context);
        context.registerService(ArgDelegationPeer.class.getName(), peer, null);
        for (String uri : uris)
            peer.handleUri(uri);
        Thread secondStarts = new Thread(() -> serve(server, peer), "second starts");
        secondStarts.setDaemon(true);
        secondStarts.start();

        framework.waitForStop(0);
        logger.info("Framework stopped");
        System.exit(0);
    }

    /** Parses a login link; hands any other URI to uriHandler. */
    private static void handleArg(String arg, Consumer<String> uriHandler)
    {
        if (arg.toLowerCase().startsWith(ProvisioningParams.LOGIN_SCHEME))
            ProvisioningParams.parseProvisioningLink(arg);
        else if (arg.contains(":"))
            uriHandler.accept(arg);
    }

    /**
     * Sends the arguments, one a line, to the program running in this home.
     *
     * @return false where none listens on the port in portFile
     */
    private static boolean handOn(File portFile, String[] args)
    {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(),
                 Integer.parseInt(Files.readString(portFile.toPath()).trim()));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
        {
            for (String arg : args)
                out.write(arg + "\n");
            return true;
        }
        catch (IOException | NumberFormatException e)
        {
            return false;
        }
    }

    /** Listens on a free loopback port and writes it to portFile. */
    static ServerSocket listen(File portFile)
        throws IOException
    {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(portFile.toPath(), String.valueOf(server.getLocalPort()));
        portFile.deleteOnExit();
        return server;
    }

    /** Handles the arguments each later start sends, as those of this start. */
    static void serve(ServerSocket server, ArgDelegationPeer peer)
    {
        while (!server.isClosed())
        {
            try (Socket socket = server.accept(); BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
            {
                String arg;
                while ((arg = in.readLine()) != null)
                {
                    logger.info("A second start handed on "
                                + arg.replaceAll("(?i)(password=)[^&]*", "$1****"));
                    handleArg(arg, peer::handleUri);
                }
            }
            catch (IOException | RuntimeException e)
            {
                logger.log(Level.WARNING, "Failed to handle a second start's arguments", e);
            }
        }
    }

    /** Sets the home directory properties unless given on the command line. */
    private static void setScHomeDir()
    {
        if (System.getProperty(PNAME_SC_HOME_DIR_LOCATION) == null)
            System.setProperty(PNAME_SC_HOME_DIR_LOCATION, System.getProperty("user.home"));
        if (System.getProperty(PNAME_SC_HOME_DIR_NAME) == null)
            System.setProperty(PNAME_SC_HOME_DIR_NAME, DEFAULT_HOME_DIR_NAME);
    }

    public static void setOldAppName(String oldAppName)
    {
        sOldAppName = oldAppName;
    }

    /**
     * Moves the recordings kept under the old application name to the new
     * one, where the application was renamed.
     */
    public static void setRecordingsDir()
    {
        String newAppName = System.getProperty(PNAME_SC_HOME_DIR_NAME);
        if (sOldAppName == null || sOldAppName.isEmpty()
            || newAppName == null || sOldAppName.equals(newAppName))
        {
            return;
        }

        File userHome = new File(System.getProperty("user.home"));
        File oldDir = new File(userHome, sOldAppName);
        File newDir = new File(userHome, newAppName);
        if (!oldDir.isDirectory())
            return;

        for (String dirName : RECORDING_DIRS)
        {
            if (new File(oldDir, dirName).exists())
                copyAndDeleteDirectory(dirName, oldDir, newDir);
        }

        String[] left = oldDir.list();
        if (left != null && left.length == 0)
            oldDir.delete();
    }

    /**
     * Copies the directory dirName from oldDir to newDir, then deletes it
     * from oldDir.
     */
    static void copyAndDeleteDirectory(String dirName, File oldDir, File newDir)
    {
        File source = new File(oldDir, dirName);
        File target = new File(newDir, dirName);
        try
        {
            org.apache.commons.io.FileUtils.copyDirectory(source, target);
            org.apache.commons.io.FileUtils.deleteDirectory(source);
            logger.info("Moved " + dirName + " to " + newDir);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Failed to move " + dirName, e);
        }
    }

    /** Sets the WISPA server's port unless it is already set. */
    public static void setupWispaProperties()
    {
        if (System.getProperty(PNAME_WISPA_HOSTPORT) == null)
            System.setProperty(PNAME_WISPA_HOSTPORT, DEFAULT_WISPA_HOSTPORT);
    }

    /**
     * Writes the log to {@code <home>/log/accession0.log.N} (INFO) and
     * {@code accession-FINE0.log.N} (FINE), two files each; HTTP headers to
     * {@code accession-httpheaders0.log.N} alone.
     */
    private static void setupLogging()
        throws IOException
    {
        File logDir = new File(new File(System.getProperty(PNAME_SC_HOME_DIR_LOCATION),
            System.getProperty(PNAME_SC_HOME_DIR_NAME)), "log");
        logDir.mkdirs();
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        root.setLevel(Level.FINE);
        for (Handler handler : root.getHandlers())
            handler.setLevel(Level.INFO);
        FileHandler info = new FileHandler(
            new File(logDir, "accession%u.log.%g").getPath(), 5000000, 2, true);
        info.setLevel(Level.INFO);
        info.setFormatter(new SimpleFormatter());
        FileHandler fine = new FileHandler(
            new File(logDir, "accession-FINE%u.log.%g").getPath(), 5000000, 2, true);
        fine.setLevel(Level.FINE);
        fine.setFormatter(new SimpleFormatter());
        root.addHandler(info);
        root.addHandler(fine);
        FileHandler headers = new FileHandler(
            new File(logDir, "accession-httpheaders%u.log.%g").getPath(), 5000000, 2, true);
        headers.setLevel(Level.FINE);
        headers.setFormatter(new SimpleFormatter());
        for (java.util.logging.Logger headerLogger : HTTP_HEADER_LOGGERS)
        {
            headerLogger.setUseParentHandlers(false);
            headerLogger.addHandler(headers);
        }
    }

    /**
     * Reads the activator list: one class name a line, '#' starts a comment.
     * The first activator registers the core's resource service.
     */
    private static List<BundleActivator> loadActivators()
        throws IOException
    {
        List<BundleActivator> activators = new ArrayList<>();
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                ResourceManagementService resources = LibJitsi.getResourceManagementService();
                context.registerService(ResourceManagementService.class.getName(),
                    resources, null);
                if (resources instanceof ResourceManagementServiceImpl)
                {
                    ((ResourceManagementServiceImpl) resources).watchPacks(context);
                }
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });

        InputStream in = SIPCommunicator.class.getClassLoader()
            .getResourceAsStream(ACTIVATORS_RESOURCE);
        if (in == null)
            throw new FileNotFoundException(ACTIVATORS_RESOURCE);
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty())
                    activators.add(new SafeActivator(line));
            }
        }
        return activators;
    }

    /**
     * Starts and stops one listed activator; what it throws is logged so the
     * others still run.
     */
    private static class SafeActivator
        implements BundleActivator
    {
        private final String className;

        private BundleActivator activator;

        SafeActivator(String className)
        {
            this.className = className;
        }

        @Override
        public void start(BundleContext context)
        {
            try
            {
                activator = (BundleActivator) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
                activator.start(context);
                logger.info("Started " + className);
            }
            catch (Throwable t)
            {
                logger.log(Level.SEVERE, "Failed to start " + className, t);
            }
        }

        @Override
        public void stop(BundleContext context)
        {
            try
            {
                if (activator != null)
                    activator.stop(context);
            }
            catch (Throwable t)
            {
                logger.log(Level.SEVERE, "Failed to stop " + className, t);
            }
        }
    }

    /**
     * Hands each URI to the UriHandler registered for its scheme.
     */
    private static class UriDelegationPeer
        implements ArgDelegationPeer
    {
        private final BundleContext context;

        UriDelegationPeer(BundleContext context)
        {
            this.context = context;
        }

        @Override
        public void handleUri(String uri)
        {
            String scheme = uri.substring(0, uri.indexOf(':'));
            try
            {
                ServiceReference<?>[] refs = context.getServiceReferences(
                    UriHandler.class.getName(),
                    "(" + UriHandler.PROTOCOL_PROPERTY + "=" + scheme + ")");
                if (refs == null)
                {
                    logger.warning("No handler for URI scheme " + scheme);
                    return;
                }
                ((UriHandler) context.getService(refs[0])).handleUri(uri);
            }
            catch (InvalidSyntaxException e)
            {
                logger.warning("Bad URI scheme " + scheme);
            }
        }
    }
}
