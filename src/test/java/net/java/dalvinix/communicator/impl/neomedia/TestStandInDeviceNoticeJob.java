package net.java.dalvinix.communicator.impl.neomedia;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;

import org.jitsi.impl.neomedia.device.StandInAudioSystem;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The device-change notice from the program's start on the stand-in audio
 * system: a device plugged in while the program runs (a line added to the
 * stand-in's devices file) raises the notice once, as a popup of the systray
 * service naming the device.
 */
public class TestStandInDeviceNoticeJob
{
    @Test
    public void testPluggingADeviceRaisesTheNoticeOnce()
        throws Exception
    {
        JobFramework jobs = new JobFramework("standin-audio");
        Path file = Files.createTempFile("audio-devices", ".txt");
        System.setProperty(StandInAudioSystem.PROP_DEVICES_FILE, file.toString());
        try
        {
            List<PopupMessage> popups = new CopyOnWriteArrayList<>();
            SystrayService systray = Mockito.mock(SystrayService.class);
            Mockito.doAnswer(invocation -> popups.add(invocation.getArgument(0)))
                .when(systray).showPopupMessage(Mockito.any());
            jobs.start(jobs.core(), JobFramework.register(SystrayService.class, systray),
                       new NeomediaActivator());

            Files.writeString(file, "USB Headset\n");
            JobFramework.waitFor("the notice", () -> !popups.isEmpty());
            Thread.sleep(1500);
            assertEquals(1, popups.size());
            assertEquals("Audio device connected", popups.get(0).getMessageTitle());
            assertEquals("USB Headset\r\n", popups.get(0).getMessage());
        }
        finally
        {
            jobs.stop();
            System.clearProperty(StandInAudioSystem.PROP_DEVICES_FILE);
        }
    }
}
