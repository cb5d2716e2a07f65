package net.java.dalvinix.communicator.impl.notification;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.waitFor;

import java.util.*;
import java.util.concurrent.Callable;

import net.java.dalvinix.communicator.impl.neomedia.NeomediaActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.notificationwiring.NotificationWiringActivator;
import net.java.dalvinix.communicator.service.notification.*;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.neomedia.device.StandInAudioSystem;
import org.jitsi.service.neomedia.MediaService;
import org.junit.*;
import org.osgi.framework.BundleContext;

/**
 * Job: a ringing notification (as the meeting invite fires it) plays its
 * sound on the notification device over and over until it is stopped, and
 * plays nothing while notification sounds are muted.
 */
public class TestNotificationJob
{
    /**
     * Kept in a field so tearDown can stop the framework even when the test fails partway. It
     * stays null if the test fails before creating it.
     */
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        if (mJobs != null)
            mJobs.stop();
    }

    @Test
    public void testRingLoopsUntilStoppedAndMuteSilences() throws Exception
    {
        mJobs = new JobFramework("notification");
        BundleContext context = mJobs.start(mJobs.core(), new NeomediaActivator(),
            new NotificationActivator(), new NotificationWiringActivator());
        NotificationService notifications =
            ServiceUtils.getService(context, NotificationService.class);
        StandInAudioSystem speaker = (StandInAudioSystem) ServiceUtils
            .getService(context, MediaService.class).getDeviceConfiguration().getAudioSystem();

        Map<String, Object> extras = new HashMap<>();
        // The extras carry a condition that always returns true, so the sound keeps repeating and
        // only stopNotification ends it.
        extras.put("SoundNotificationHandler.loopCondition", (Callable<Boolean>) () -> true);
        NotificationData ring =
            notifications.fireNotification("IncomingConference", "", "", null, extras);

        // The ring sound is one second at 8 kHz: more than that played means it looped.
        waitFor("the ring to loop", () -> speaker.getSamplesPlayed() > 8000);
        notifications.stopNotification(ring);
        waitFor("the ring to stop", TestNotificationJob::noSoundPlaying);
        // This is the sample count once the ring has stopped; the muted firing below must leave it
        // unchanged.
        long played = speaker.getSamplesPlayed();

        mJobs.config.user().setProperty(SoundNotificationHandlerImpl.MUTE_PROP, "true");
        notifications.fireNotification("IncomingConference", "", "", null, extras);
        // Checked straight after firing, without waiting.
        Assert.assertTrue(noSoundPlaying());
        Assert.assertEquals(played, speaker.getSamplesPlayed());
    }

    /**
     * True when no live thread has the exact name SoundNotification; the test treats that as no
     * notification sound playing.
     */
    private static boolean noSoundPlaying()
    {
        return Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().equals("SoundNotification") && t.isAlive());
    }
}
