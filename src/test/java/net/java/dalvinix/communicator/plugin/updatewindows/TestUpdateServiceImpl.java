/*
 * Tests UpdateServiceImpl against a Python update server that serves a temp releases folder, with
 * JMockit mocking each service it uses. setUp writes two installers, starts the server on a free
 * port with minimum version 2.0, and records expectations so the config returns the server's
 * version link and a temp home, the current version reads 1.5.0, and ThreadingService runs each
 * task at once on the test thread. Each test calls one public method, then reads the front-end
 * notifications back through sentMotions or verifies a call. tearDown kills the server process.
 */
package net.java.dalvinix.communicator.plugin.updatewindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateDownloadState;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.version.Version;
import org.jitsi.service.version.VersionService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update job against the update stand-in (stubs/update): the check finds
 * the newer release and tells the front end, the download reports its
 * progress, and the forced quit shuts the program down.
 */
public class TestUpdateServiceImpl
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    @Mocked VersionService versionService;
    @Mocked Version version;
    @Mocked ThreadingService threadingService;
    @Mocked WISPAService wispaService;
    @Mocked ShutdownService shutdownService;
    @Mocked UpdateWindowsActivator activator;

    private Process standIn;
    private File home;

    @Before
    public void setUp() throws Exception
    {
        File releases = folder.newFolder("releases");
        // 200,000 zero bytes, the size the download test expects in its progress and on disk.
        Files.write(new File(releases, "Setup-2.1.0.exe").toPath(), new byte[200_000]);
        // An older release next to it; the check must report 2.1.0, the higher version, as latest.
        Files.write(new File(releases, "Setup-1.9.exe").toPath(), new byte[10]);
        home = folder.newFolder("home");

        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // redirectErrorStream merges stderr into the stream read below, so an error message from
        // the script also ends the wait for its first line.
        standIn = new ProcessBuilder("python3", "stubs/update/update_standin.py",
            "--port", String.valueOf(port), "--dir", releases.getPath(),
            "--minimum", "2.0").redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();

        // Maps service names to the mocks for the expectation helpers.
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.put("ConfigurationService", configService);
        serviceMap.put("ThreadingService", threadingService);
        serviceMap.put("VersionService", versionService);
        serviceMap.put("WISPAService", wispaService);
        serviceMap.put("ShutdownService", shutdownService);
        new UpdateWindowsActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configService, global, user);

        // URL of the version file the server publishes, returned for the update link setting.
        final String link = "http://127.0.0.1:" + port + "/ucdVersion.txt";
        new Expectations()
        {{
            // minTimes = 0 makes each recorded call optional, so a test that never makes it still
            // passes.
            global.getString(UpdateServiceImpl.PROPERTY_UPDATE_LINK); result = link; minTimes = 0;
            global.getScHomeDirLocation(); result = home.getPath(); minTimes = 0;
            // The dir name "app" is why the installer is expected under home/app/update.
            global.getScHomeDirName(); result = "app"; minTimes = 0;
            versionService.getCurrentVersion(); result = version; minTimes = 0;
            version.toString(); result = "1.5.0"; minTimes = 0;
            // Tasks run at once on the test's thread.
            threadingService.submit(anyString, (Runnable) any);
            // The delegate runs the task synchronously, so downloads and notifications finish
            // before the tested method returns and the asserts can read them.
            result = new Delegate<Object>()
            {
                @SuppressWarnings("unused")
                void submit(String name, Runnable task)
                {
                    task.run();
                }
            };
            minTimes = 0;
        }};
    }

    @After
    public void tearDown()
    {
        standIn.destroy();
    }

    /**
     * Collects every motion passed to wispaService.notify with EVENTS and MOTION, in call order.
     */
    private List<WISPAMotion> sentMotions()
    {
        final List<Object> sent = new ArrayList<>();
        new Verifications()
        {{
            wispaService.notify(WISPANamespace.EVENTS, WISPAAction.MOTION,
                                withCapture(sent));
        }};
        List<WISPAMotion> motions = new ArrayList<>();
        for (Object motion : sent)
            motions.add((WISPAMotion) motion);
        return motions;
    }

    @Test
    public void checkFindsTheNewerVersion()
    {
        new UpdateServiceImpl().checkForUpdates(false);

        List<WISPAMotion> motions = sentMotions();
        // The check sends exactly one notification, an UPDATE_INFO.
        assertEquals(1, motions.size());
        assertEquals(WISPAMotionType.UPDATE_INFO, motions.get(0).getType());
        UpdateInfo info = (UpdateInfo) motions.get(0).getData();
        assertEquals("1.5.0", info.getCurrentVersion());
        assertEquals("2.1.0", info.getLatestVersion());
        // 1.5.0 is below the stand-in's minimum version, so the update is forced.
        assertEquals(UpdateState.UPDATE_FORCED, info.getUpdateState());
        new Verifications()
        {{
            // The forced state is also written to the user scope.
            user.setProperty(UpdateServiceImpl.PROPERTY_FORCE_UPDATE, true);
        }};
    }

    @Test
    public void updateDownloadsWithProgress() throws Exception
    {
        new UpdateServiceImpl().updateIfAvailable();

        List<WISPAMotion> motions = sentMotions();
        assertEquals(WISPAMotionType.UPDATE_INFO, motions.get(0).getType());
        // Starting at -1 lets the first transferred size, even 0, pass the non-decreasing check.
        long last = -1;
        // Every motion after the first UPDATE_INFO must be progress for the 200,000-byte file,
        // with the transferred size never going down.
        for (WISPAMotion motion : motions.subList(1, motions.size()))
        {
            assertEquals(WISPAMotionType.UPDATE_PROGRESS_INFO, motion.getType());
            UpdateProgressInformation progress = (UpdateProgressInformation) motion.getData();
            assertEquals(UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS,
                         progress.getUpdateDownloadState());
            assertEquals(200_000, progress.getSize());
            assertTrue(progress.getTransferredSize() >= last);
            last = progress.getTransferredSize();
        }
        // More than three motions means at least three progress reports after the info, and the
        // last one covers the whole file.
        assertTrue(motions.size() > 3);
        assertEquals(200_000, last);
        // The installer lands under the home path and "app" name from setUp's expectations, at
        // full size.
        File installer = new File(home, "app/update/Setup-2.1.0.exe");
        assertEquals(200_000, installer.length());
        // The current version still reads 1.5.0, so 2.1.0 stays newer after the download.
        assertFalse(new UpdateServiceImpl().isLatestVersion());
    }

    @Test
    public void forcedQuitShutsDown()
    {
        new UpdateServiceImpl().forceQuitApplication();

        new Verifications()
        {{
            // times = 1 requires beginShutdown once and no more.
            shutdownService.beginShutdown(); times = 1;
        }};
    }
}
