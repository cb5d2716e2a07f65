/*
 * Smoke tests for ZoomClientInfo, built over a mocked ConferenceServiceZoomImpl and a mocked
 * ZoomActivator. Most tests only call its methods and print the results, so they pass as long as
 * nothing throws. The only value checks are in testProcess, on the task kill command.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;

@SuppressWarnings({ "ConstantConditions", "MismatchedReadAndWriteOfArray" })
@RunWith(JMockit.class)
public class TestZoomClientInfo
{
    @Mocked
    BundleContext bundleContext;
    // Static initialization of the service class is stubbed out, and every getInstance call below
    // receives this mock.
    @Mocked(stubOutClassInitialization = true)
    ConferenceServiceZoomImpl conferenceServiceZoom;
    @Mocked
    ZoomActivator zoomActivator;

    @Before
    public void setUp()
    {
    }

    @Test
    public void testConstructor()
    {
        // Each result is printed, not asserted, so this test fails only if one of the calls
        // throws.
        ZoomClientInfo zoomClientInfo = ZoomClientInfo.getInstance(conferenceServiceZoom);

        String name = zoomClientInfo.getExecutableName();
        System.out.println("Name = " + name);

        ZoomClientState state = zoomClientInfo.getState();
        System.out.println("State = " + state);

        ZoomClientVersion version = zoomClientInfo.getExpectedVersion();
        System.out.println("Version = " + version);

        String versionString = zoomClientInfo.getExpectedVersionString();
        System.out.println("Version = " + versionString);

        boolean isInstalled = zoomClientInfo.isInstalled();
        System.out.println("installed " + isInstalled);

        boolean isRunning = zoomClientInfo.isRunning();
        System.out.println("running " + isRunning);

        boolean isUpgraded = zoomClientInfo.isUpgraded();
        System.out.println("upgraded " + isUpgraded);
    }

    @Test
    public void testProcess()
    {
        ZoomClientInfo zoomClientInfo = ZoomClientInfo.getInstance(conferenceServiceZoom);

        String lister = zoomClientInfo.getTaskLister();
        System.out.println("TaskLister = " + lister);

        //noinspection SpellCheckingInspection
        String pid = "314159";
        // The kill command built for a process id must contain that id and must differ from the
        // listing command.
        String killer = zoomClientInfo.getTaskKiller(pid);
        MatcherAssert.assertThat(killer, Matchers.containsString(pid));
        Assert.assertNotEquals(killer, lister);
        System.out.println("TaskKiller = " + killer);

        // killProcess runs with the mocked service; the test requires only that it does not throw.
        zoomClientInfo.killProcess();
    }

    @Test
    public void testInstaller()
    {
        ZoomClientInfo zoomClientInfo = ZoomClientInfo.getInstance(conferenceServiceZoom);
        // The installed callback does nothing, so this only checks that starting and stopping the
        // installer, stopInstaller and removeIncorrectClient complete without throwing.
        ZoomInstaller installer = zoomClientInfo.getInstaller(new ConferenceClientInstalledCallback()
        {
            @Override
            public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback callback)
            {
            }
        });
        installer.start();
        installer.stop();
        zoomClientInfo.stopInstaller();
        zoomClientInfo.removeIncorrectClient();
    }

    @Test
    public void testEvents()
    {
        ZoomClientInfo zoomClientInfo = ZoomClientInfo.getInstance(conferenceServiceZoom);
        // Both references come from the mocked bundle context; one REGISTERED and one
        // UNREGISTERING event are passed in without checking any outcome.
        ServiceEvent event = new ServiceEvent(ServiceEvent.REGISTERED,
            bundleContext.getServiceReference("hello"));
        zoomClientInfo.serviceChanged(event);
        ServiceEvent leavingEvent = new ServiceEvent(ServiceEvent.UNREGISTERING,
            bundleContext.getServiceReference("goodbye"));
        zoomClientInfo.serviceChanged(leavingEvent);
    }
}
