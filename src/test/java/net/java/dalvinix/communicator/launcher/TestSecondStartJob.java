/*
 * Plays two later starts of the launcher against one temporary home while the test itself holds
 * the launcher port. It opens the port file with listen and runs serve on a thread that collects
 * every handed-over URI, and each main call then acts as a new start. The home-directory system
 * properties must be set before listen and main run. tearDown clears them along with the static
 * ProvisioningParams.
 */
package net.java.dalvinix.communicator.launcher;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A second start in the same home hands its arguments to the running
 * program, which parses its login link and hands other URIs to its
 * ArgDelegationPeer; a malformed link leaves what was parsed.
 */
public class TestSecondStartJob
{
    @Rule
    public TemporaryFolder mHome = new TemporaryFolder();

    @After
    public void tearDown()
    {
        // ProvisioningParams is static, so the parsed login values would otherwise carry into the
        // next test.
        ProvisioningParams.clear();
        System.clearProperty(SIPCommunicator.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(SIPCommunicator.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testSecondStartHandsItsLinksOn() throws Exception
    {
        System.setProperty(SIPCommunicator.PNAME_SC_HOME_DIR_LOCATION, mHome.getRoot().getPath());
        System.setProperty(SIPCommunicator.PNAME_SC_HOME_DIR_NAME, "communicator");
        List<String> uris = new CopyOnWriteArrayList<>();
        try (ServerSocket server = SIPCommunicator.listen(
            new File(mHome.newFolder("communicator"), "launcher.port")))
        {
            // serve runs on its own thread because main connects to this socket while the test
            // thread goes on to wait; received URIs go into the thread-safe list.
            new Thread(() -> SIPCommunicator.serve(server, uris::add)).start();

            // %21 is the percent-encoded '!', which is why the password is later checked as
            // Passw0rd!.
            SIPCommunicator.main(new String[] {
                "accessionlogin:login?cdapID=1001&subscriber=2345551234&password=Passw0rd%21",
                "accession://meetingState?InMeeting=false"});
            // The hand-over is asynchronous, so the test polls; only the meeting link is expected
            // in the list.
            waitFor("the meeting link", () -> uris.size() == 1);
            assertEquals("1001", ProvisioningParams.getCdapID());
            assertEquals("accession://meetingState?InMeeting=false", uris.get(0));

            // A bare login link with no query must leave the first link's values in place, hence
            // the same cdapID and password below.
            SIPCommunicator.main(new String[] {"accessionlogin:login", "accession://x"});
            waitFor("the second meeting link", () -> uris.size() == 2);
            assertEquals("1001", ProvisioningParams.getCdapID());
            assertEquals("Passw0rd!", ProvisioningParams.getPassword());
        }
    }
}
