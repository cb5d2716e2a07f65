/*
 * Starts a Felix framework whose system bundle runs two activators. The first registers a real
 * ConfigurationService that names PluggableAudioSystem as the audio system and selects the headset
 * for playback; the second is NeomediaActivator. PluggableAudioSystem reports devices from the
 * static `plugged` list and records each playback call in `playedOn`, so the test can plug a
 * device in and see where audio goes. A java.util.logging handler collects the "Audio device
 * notice" messages. The test checks that playback falls back to the speakers while the headset is
 * absent. After a refresh with the headset plugged in, it checks for one notice naming the
 * headset, playback on it, and capture still on the built-in mic.
 */
package net.java.dalvinix.communicator.impl.neomedia;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.device.*;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.MediaUseCase;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The audio-device job, with the media bundle started on an audio system
 * (named in config) whose devices the test plugs in: the devices selected in
 * config are used for calls once present, and plugging a device in raises
 * the notice naming it.
 */
public class TestAudioDeviceJob
{
    /**
     * Prefix shared by the config keys the media bundle reads for the audio system and its
     * selected devices.
     */
    private static final String PREFIX = "net.java.dalvinix.communicator.impl.neomedia.";

    private static final Device BUILT_IN_MIC = new Device("Built-in Microphone", "Test", "mic");

    private static final Device SPEAKERS = new Device("Speakers", "Test", "speakers");

    /**
     * Its third string, "headset", is the same value the config selects as playback device.
     */
    private static final Device HEADSET = new Device("USB Headset", "Test", "headset");

    /** The devices plugged in now. */
    private static final List<Device> plugged = new CopyOnWriteArrayList<>();

    /** The devices samples were played on. */
    private static final List<Device> playedOn = new CopyOnWriteArrayList<>();

    /**
     * An audio system offering the devices plugged in.
     */
    public static class PluggableAudioSystem
        extends AudioSystem
    {
        /**
         * Takes the ConfigurationService the parent class needs; the test never constructs this
         * class itself.
         */
        public PluggableAudioSystem(ConfigurationService configService)
        {
            super(configService);
        }

        @Override
        public String getLocatorProtocol()
        {
            // "pluggable" is the segment in the playbackDevice config key that ties that setting
            // to this system.
            return "pluggable";
        }

        @Override
        protected List<Device> discoverDevices(DataFlow dataFlow)
        {
            // Capture lists every plugged device except SPEAKERS, and playback every one except
            // BUILT_IN_MIC. For example, plugged [mic, speakers] gives capture [mic] and playback
            // [speakers]; a plugged headset appears in both.
            List<Device> devices = new ArrayList<>();
            for (Device device : plugged)
            {
                // Reference comparison works because the shared constants are the only Device
                // instances used.
                if (device != (dataFlow == DataFlow.CAPTURE ? SPEAKERS : BUILT_IN_MIC))
                    devices.add(device);
            }
            return devices;
        }

        /**
         * Captured samples are left untouched, which stays silent for a zeroed buffer.
         */
        @Override
        public void readCapture(Device device, short[] samples, double sampleRate)
        {
        }

        @Override
        public void play(Device device, short[] samples, int length, double sampleRate)
        {
            // Records only the device, once per play call, so the test can check where sound went
            // and how many times.
            playedOn.add(device);
        }
    }

    private Felix framework;

    @After
    public void tearDown()
        throws Exception
    {
        // framework is null if the test failed before creating it.
        if (framework != null)
        {
            framework.stop();
            // Waits up to 10 seconds for the framework to stop before the home-dir property is
            // cleared.
            framework.waitForStop(10000);
        }
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
    }

    @Test
    public void testSelectionFromConfigAndNoticeOfAChangedDevice()
        throws Exception
    {
        // Set before ConfigurationServiceImpl is constructed, so the service sees the temp home
        // directory.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION,
                           Files.createTempDirectory("audio").toString());
        ConfigurationService config = new ConfigurationServiceImpl();
        config.global().setProperty(PREFIX + "AUDIO_SYSTEM", PluggableAudioSystem.class.getName());
        config.global().setProperty(PREFIX + "audioSystem.pluggable.playbackDevice", "headset");
        // The selected headset is absent at start, so only the mic and speakers are offered.
        plugged.addAll(List.of(BUILT_IN_MIC, SPEAKERS));

        List<String> notices = new CopyOnWriteArrayList<>();
        java.util.logging.Logger.getLogger(AudioDeviceConfigurationListener.class.getName())
            .addHandler(new Handler()
            {
                @Override
                public void publish(LogRecord record)
                {
                    // Only messages with this prefix are kept, so other log output from the same
                    // logger is ignored.
                    if (record.getMessage().startsWith("Audio device notice"))
                        notices.add(record.getMessage());
                }

                @Override
                public void flush()
                {
                }

                @Override
                public void close()
                {
                }
            });

        // Listed before NeomediaActivator, so the media bundle finds this ConfigurationService
        // when it starts.
        BundleActivator configActivator = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class, config, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> felixConfig = new HashMap<>();
        // A fresh storage directory is used and cleaned on first init, so no bundle state from an
        // earlier run is reused.
        felixConfig.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put("felix.systembundle.activators",
                        Arrays.asList(configActivator, new NeomediaActivator()));
        framework = new Felix(felixConfig);
        framework.start();
        BundleContext context = framework.getBundleContext();
        MediaService media = context.getService(context.getServiceReference(MediaService.class));
        DeviceConfiguration devices = media.getDeviceConfiguration();

        // The headset chosen in config is not plugged in: the speakers play.
        assertEquals(SPEAKERS, devices.getAudioPlaybackDevice());

        // Plugging it in tells the user, and calls then play on it.
        plugged.add(HEADSET);
        // The refresh makes the system rediscover its devices through discoverDevices, which now
        // includes HEADSET in both lists.
        devices.getAudioSystem().refreshDevices();
        // Exactly one notice must be raised for the single device plugged in.
        assertEquals(1, notices.size());
        assertTrue(notices.get(0), notices.get(0).contains("USB Headset"));
        assertEquals(HEADSET, devices.getAudioPlaybackDevice());
        MediaDevice callDevice = media.getDefaultDevice(MediaType.AUDIO, MediaUseCase.CALL);
        ((MediaDeviceImpl) callDevice).play(new short[160], 160, 8000);
        // The list must hold exactly one entry, so exactly one play call reached the system, and
        // it went to the headset.
        assertEquals(List.of(HEADSET), playedOn);
        assertEquals(BUILT_IN_MIC, devices.getAudioCaptureDevice());
    }
}
