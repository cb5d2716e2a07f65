/*
 * Runs a first start from a login link against local servers: the JobFramework supplies the config
 * and a CommPortal server, a Python provisioning script listens on a free port, and the activators
 * start with CommPortal ahead of provisioning. The link and the provisioning URL are set before
 * the activators start. The test passes once the framework's admin state for DN lists a CommPortal
 * session. tearDown stops the services, kills the script and clears the static link parameters and
 * the system property so later tests start clean.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;

import java.net.ServerSocket;
import java.net.Socket;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * First start with a login link and nothing stored: the CommPortal service,
 * started before provisioning, finds no credentials and waits for a login;
 * the login link's login, once provisioning has stored the config, logs it
 * in to the CommPortal stand-in.
 */
public class TestLoginLinkJob
{
    /**
     * System property naming the CommPortal URL; set from the framework's CommPortal port and
     * cleared again in tearDown.
     */
    private static final String CP_URL = PREFIX + "impl.commportal.URL";

    private JobFramework mJobs;

    private Process mProvisioning;

    @After
    public void tearDown() throws Exception
    {
        // Stops the started services before killing the script, then clears the static link
        // parameters, which would otherwise carry the subscriber into the next test.
        mJobs.stop();
        if (mProvisioning != null)
        {
            mProvisioning.destroy();
        }
        ProvisioningParams.clear();
        System.clearProperty(CP_URL);
    }

    @Test
    public void testFirstStartWithLoginLinkLogsCommPortalIn() throws Exception
    {
        mJobs = new JobFramework("loginlink");
        // Both auth keys are removed so no subscriber is stored and this run counts as a first
        // start.
        mJobs.config.global().removeProperty(PREFIX + "plugin.provisioning.auth.USERNAME");
        mJobs.config.global().removeProperty(PREFIX + "plugin.provisioning.auth.ACTIVE_USER");
        mJobs.startCommPortal();
        String cpUrl = "http://127.0.0.1:" + mJobs.cpPort;
        System.setProperty(CP_URL, cpUrl);

        int port;
        // Port 0 lets the OS pick a free port; the socket closes at the end of the block so the
        // script can bind that number.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        mProvisioning = new ProcessBuilder("python3", "stubs/provisioning/provisioning_standin.py",
            String.valueOf(port), "--commportal-url", cpUrl)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until a TCP connect to the script's port succeeds; any exception counts as not
        // listening yet.
        waitFor("provisioning stand-in listening", () ->
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });
        // Points provisioning at the script; the ${...} placeholders stay in the string for the
        // provisioning code to fill.
        mJobs.config.global().setProperty(PREFIX + "plugin.provisioning.URL", "http://127.0.0.1:"
            + port + "/accession/login?DirectoryNumber=${directorynumber}&Password=${password}");
        // Parsed before the activators start so the link's subscriber and password are present on
        // first start.
        ProvisioningParams.parseProvisioningLink(
            "accessionlogin:login?subscriber=" + DN + "&password=Passw0rd%21");

        // CommPortalActivator comes before ProvisioningActivator, so CommPortal is running with no
        // stored credentials when provisioning begins; RecordingWispa takes the front-end
        // notifications.
        mJobs.start(register(ConfigurationService.class, mJobs.config,
                             ResourceManagementService.class, new ResourceManagementServiceImpl()),
            new UtilActivator(), new ThreadingActivator(), new CredentialsStorageActivator(),
            register(WISPAService.class, new RecordingWispa()), new DesktopUtilActivator(),
            new CommPortalActivator(), new ProvisioningActivator());

        // Asks the CommPortal server's admin endpoint for DN's state; a non-empty "sessions" array
        // means the login reached it, and failed or unparsable replies count as not yet.
        waitFor("CommPortal session for the link's subscriber", () ->
        {
            try
            {
                return new JSONObject(mJobs.admin("state?dn=" + DN, null))
                    .getJSONArray("sessions").length() > 0;
            }
            catch (Exception e)
            {
                return false;
            }
        });
    }
}
