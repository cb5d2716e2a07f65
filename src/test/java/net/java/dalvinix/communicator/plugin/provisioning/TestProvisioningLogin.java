/*
 * Drives a real Felix framework through a login link against a Python provisioning server run with
 * --tls on a free port. A temp home directory and two saved system properties give
 * ConfigurationServiceImpl its storage, and the provisioning URL and the parsed link are in place
 * before the framework starts, since the assertions follow start() with no waiting. After the
 * stored account, password and CommPortal URL are checked, the server is killed and a second fetch
 * must leave them unchanged. tearDown stops Felix, kills the process and restores each property
 * that setProperty changed.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.certificate.CertificateVerificationActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.plugin.certificates.CertificateActivator;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Logging in through a login link: the program's activators fetch the
 * config from the provisioning stand-in over TLS (trusted through the
 * branded key store) and store it; when the server is gone the stored config
 * stays in use.
 */
public class TestProvisioningLogin
{
    /**
     * Subscriber number in the login link; also the expected ACTIVE_USER and the name of the
     * per-user directory.
     */
    private static final String DN = "2345551234";

    private Process mStandIn;

    private Felix mFramework;

    /**
     * Value each property had before the test, null when it was unset.
     */
    private final Map<String, String> mSavedProperties = new HashMap<>();

    @After
    public void tearDown() throws Exception
    {
        // Felix is stopped first, with up to 10 seconds to finish, so the activators stop before
        // the process and properties go away.
        if (mFramework != null)
        {
            mFramework.stop();
            mFramework.waitForStop(10000);
        }
        if (mStandIn != null)
        {
            mStandIn.destroy();
        }
        ProvisioningParams.clear();
        for (Map.Entry<String, String> saved : mSavedProperties.entrySet())
        {
            // A null saved value means the property was unset before, so it is cleared rather than
            // set.
            if (saved.getValue() == null)
                System.clearProperty(saved.getKey());
            else
                System.setProperty(saved.getKey(), saved.getValue());
        }
    }

    /**
     * Sets a system property and keeps its earlier value for tearDown; each name is set once here,
     * so the map holds the value from before the test.
     */
    private void setProperty(String name, String value)
    {
        mSavedProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    @Test
    public void testLoginFetchesAndStoresConfig() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        try
        {
            // inheritIO sends the script's output to the test's own console.
            mStandIn = new ProcessBuilder("python3",
                "stubs/provisioning/provisioning_standin.py", String.valueOf(port), "--tls")
                .inheritIO().start();
        }
        catch (Exception e)
        {
            // If python3 cannot be started the test is skipped rather than failed.
            Assume.assumeNoException("python3 is needed for the stand-in", e);
        }
        waitForPort(port);

        // Fresh temp home, so no user or config from another run is present.
        File home = Files.createTempDirectory("provisioning").toFile();
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "communicator");
        final ConfigurationService config = new ConfigurationServiceImpl();
        config.global().setProperty(
            "net.java.dalvinix.communicator.plugin.provisioning.URL",
            "https://localhost:" + port + "/accession/login?DirectoryNumber=${directorynumber}" +
            "&Password=${password}&device=${device}&platform=AccessionDesktop" +
            "&deviceOS=${deviceos}&computerID=${computerid}&ApplicationID=${applicationid}");
        // Percent-encoded password; it is expected back decoded as "Passw0rd!" in credentials
        // storage.
        ProvisioningParams.parseProvisioningLink(
            "accessionlogin:login?subscriber=" + DN + "&password=Passw0rd%21");

        List<BundleActivator> activators = new ArrayList<>();
        // Registers the config and resources first, so the activators added after it can look them
        // up.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(), config, null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        activators.add(new UtilActivator());
        activators.add(new CredentialsStorageActivator());
        activators.add(new CertificateVerificationActivator());
        activators.add(new CertificateActivator());
        activators.add(new ProvisioningActivator());
        Map<String, Object> felixConfig = new HashMap<>();
        // The Felix cache lives under the temp home and is cleaned on first init.
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Felix starts these system bundle activators in list order as part of start().
        felixConfig.put("felix.systembundle.activators", activators);
        mFramework = new Felix(felixConfig);
        mFramework.start();
        // Context of the system bundle, used below to look up the registered services.
        BundleContext context = mFramework.getBundleContext();

        // The config was fetched and stored for the link's subscriber.
        Assert.assertEquals(DN, config.global().getString(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER"));
        // This URL comes from the fetched config and is stored in the user scope.
        Assert.assertEquals("http://127.0.0.1:8081", config.user().getString(
            "net.java.dalvinix.communicator.impl.commportal.URL"));
        // The user directory is named after DN under home/communicator, the dir name set above.
        Assert.assertTrue(new File(home, "communicator/users/" + DN).isDirectory());
        CredentialsStorageService creds =
            ServiceUtils.getService(context, CredentialsStorageService.class);
        // The password is kept in credentials storage under the account key for DN.
        Assert.assertEquals("Passw0rd!", creds.user().loadPassword(
            "net.java.dalvinix.communicator.impl.protocol.sip.acc" + DN));
        // It must not also sit as a plain PASSWORD property in the user config.
        Assert.assertNull(config.user().getString(
            "net.java.dalvinix.communicator.impl.protocol.sip.acc" + DN + ".PASSWORD"));

        // With the server gone, the stored config stays in use.
        mStandIn.destroy();
        // Waits for the process to exit so the next fetch cannot reach the server.
        mStandIn.waitFor();
        // A second fetch with the server gone; the asserts below require the stored values to
        // survive it.
        ServiceUtils.getService(context, ProvisioningService.class).getAndStoreConfig();
        Assert.assertEquals(DN, config.global().getString(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER"));
        Assert.assertEquals("http://127.0.0.1:8081", config.user().getString(
            "net.java.dalvinix.communicator.impl.commportal.URL"));
    }

    /**
     * Tries a TCP connect up to 100 times, 100 ms apart, so roughly ten seconds before failing.
     */
    private static void waitForPort(int port) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }
        Assert.fail("Stand-in did not start");
    }
}
