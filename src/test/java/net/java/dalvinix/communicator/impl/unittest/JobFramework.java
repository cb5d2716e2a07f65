package net.java.dalvinix.communicator.impl.unittest;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Assume;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Runs the program's activators in a framework for the job tests: a home
 * folder, the configuration and resources, the CommPortal stand-in, and a
 * front end (WISPA) that records what it is told.
 */
public final class JobFramework
{
    public static final String PREFIX = "net.java.dalvinix.communicator.";

    /** The stand-in's test subscriber, and its password. */
    public static final String DN = "2345551234";

    public static final String PASSWORD = "Passw0rd!";

    private Process mStandIn;

    private Felix mFramework;

    /** The configuration the framework is given. */
    public final ConfigurationService config;

    /** The port of the CommPortal stand-in, 0 if none is started. */
    public int cpPort;

    /**
     * Makes a new home folder and its configuration, with the test
     * subscriber signed in (its DN, and the CommPortal URL once the stand-in
     * runs).
     *
     * @param name the name of the home folder
     */
    public JobFramework(String name) throws Exception
    {
        File home = Files.createTempDirectory(name).toFile();
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "communicator");
        config = new ConfigurationServiceImpl();
        config.global().setProperty(PREFIX + "plugin.provisioning.auth.USERNAME", DN);
        config.global().setProperty(PREFIX + "plugin.provisioning.auth.ACTIVE_USER", DN);
    }

    /**
     * Starts the CommPortal stand-in and points the configuration at it (the
     * test is skipped without python3).
     */
    public void startCommPortal() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            cpPort = socket.getLocalPort();
        }
        try
        {
            mStandIn = new ProcessBuilder("python3", "stubs/commportal/commportal_standin.py",
                                          String.valueOf(cpPort))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        }
        catch (Exception e)
        {
            Assume.assumeNoException("python3 is needed for the stand-in", e);
        }
        waitFor("stand-in listening", () ->
        {
            try (Socket s = new Socket("127.0.0.1", cpPort))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });
        config.user().setProperty(PREFIX + "impl.commportal.URL", "http://127.0.0.1:" + cpPort);
    }

    /**
     * Stores the subscriber's CommPortal accounts (personal contacts,
     * business-group directory) in the configuration, as a login does.
     */
    public void storeCommPortalAccounts()
    {
        for (String protocol : new String[] {"CommPortal", "BG_CommPortal"})
        {
            String node = PREFIX + "impl.protocol." + protocol.toLowerCase() + ".acc1";
            config.user().setProperty(node, "acc1");
            config.user().setProperty(node + ".USER_ID", DN);
            config.user().setProperty(node + ".ACCOUNT_UID", protocol + ":" + DN);
            config.user().setProperty(node + ".PROTOCOL_NAME", protocol);
        }
    }

    /**
     * Sends a request to the stand-in's admin interface.
     *
     * @param request the request, after "/admin/"
     * @param body the body to post, or null to get
     * @return the answer
     */
    public String admin(String request, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + cpPort + "/admin/" + request).openConnection();
        if (body != null)
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits for the provider of a protocol to be registered, and signs it in.
     *
     * @param context the framework's context
     * @param protocol the protocol name
     * @return the provider
     */
    public static ProtocolProviderService signIn(BundleContext context, String protocol)
        throws Exception
    {
        ProtocolProviderService[] found = new ProtocolProviderService[1];
        waitFor(protocol + " provider", () ->
        {
            try
            {
                for (ServiceReference<ProtocolProviderService> reference
                    : context.getServiceReferences(ProtocolProviderService.class, null))
                {
                    ProtocolProviderService provider = context.getService(reference);
                    if (protocol.equals(provider.getProtocolName()))
                    {
                        found[0] = provider;
                    }
                }
            }
            catch (InvalidSyntaxException e)
            {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        if (!found[0].isRegistered())
        {
            found[0].register(null);
        }
        return found[0];
    }

    /**
     * An activator registering the configuration and resources, and, once
     * the credentials store is there, the subscriber's password.
     */
    public BundleActivator core()
    {
        return new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(), config, null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
                ServiceUtils.getService(context, CredentialsStorageService.class, credentials ->
                    credentials.user().storePassword(PREFIX + "plugin.provisioning.auth", PASSWORD));
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
    }

    /**
     * An activator registering services (e.g. stand-ins of hosts that are
     * not rebuilt).
     *
     * @param services pairs of the service's class and the service
     */
    public static BundleActivator register(Object... services)
    {
        return new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                for (int i = 0; i < services.length; i += 2)
                {
                    context.registerService(((Class<?>) services[i]).getName(), services[i + 1], null);
                }
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
    }

    /**
     * Starts the framework with the activators, in their order.
     *
     * @return the framework's context
     */
    public BundleContext start(BundleActivator... activators) throws Exception
    {
        Map<String, Object> felixConfig = new HashMap<>();
        felixConfig.put(Constants.FRAMEWORK_STORAGE,
            new File(System.getProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION),
                     "felix-cache").getPath());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put("felix.systembundle.activators", Arrays.asList(activators));
        mFramework = new Felix(felixConfig);
        mFramework.start();
        return mFramework.getBundleContext();
    }

    /**
     * Stops the framework and the stand-in.
     */
    public void stop() throws Exception
    {
        if (mFramework != null)
        {
            mFramework.stop();
            mFramework.waitForStop(10000);
        }
        if (mStandIn != null)
        {
            mStandIn.destroy();
        }
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    /**
     * Waits (at most 60 s) until a condition holds, else fails.
     */
    public static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                Assert.fail("Timed out waiting for: " + what);
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                Assert.fail("Interrupted waiting for: " + what);
            }
        }
    }

    /**
     * The front end: records what the program tells it.
     */
    public static class RecordingWispa
        implements WISPAService
    {
        /** The notes told, each {namespace, action, object or null}. */
        public final List<Object[]> notes = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void notify(WISPANamespace namespace, WISPAAction action)
        {
            notify(namespace, action, null);
        }

        @Override
        public void notify(WISPANamespace namespace, WISPAAction action, Object notion)
        {
            notes.add(new Object[] {namespace, action, notion});
        }

        @Override
        public void allowElectronRelaunch(boolean allow)
        {
        }

        @Override
        public void checkAndRestartElectronUI()
        {
        }

        /**
         * @param type the class of the objects
         * @return the objects told of a class, in order
         */
        public <T> List<T> told(Class<T> type)
        {
            List<T> found = new ArrayList<>();
            synchronized (notes)
            {
                for (Object[] note : notes)
                {
                    if (type.isInstance(note[2]))
                    {
                        found.add(type.cast(note[2]));
                    }
                }
            }
            return found;
        }

        /**
         * @return the error (and success) dialogs the front end was asked to
         * show, in order
         */
        public List<ErrorInfo> errors()
        {
            List<ErrorInfo> errors = new ArrayList<>();
            for (WISPAMotion motion : told(WISPAMotion.class))
            {
                if (motion.getData() instanceof ErrorInfo)
                {
                    errors.add((ErrorInfo) motion.getData());
                }
            }
            return errors;
        }
    }
}
