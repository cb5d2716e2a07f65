/*
 * Stand-in for the computer's audio hardware (sound card, microphone,
 * speakers), which this build does not drive: one capture device that gives a
 * quiet 440 Hz tone and one playback device that takes the samples and keeps
 * count of them and of their level, so calls run with no sound card. Devices
 * plugged in (e.g. a headset) are the lines of a file, which the stand-in
 * watches as the computer tells its audio layer of devices that come and go.
 */
package org.jitsi.impl.neomedia.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * The stand-in audio system: "Stand-in Microphone" (capture) and
 * "Stand-in Speaker" (playback and notifications), and for each line of the
 * file named by the global setting {@link #PROP_DEVICES_FILE} a device plugged
 * in, for capture and playback (a headset). The file is read again each time
 * the devices are refreshed; when it changes the devices are refreshed as on
 * a device change (the devices, then the selected capture and playback device).
 */
public class StandInAudioSystem
    extends AudioSystem
{
    public static final Device MICROPHONE =
        new Device("Stand-in Microphone", "Stand-in", "standin-capture");

    public static final Device SPEAKER =
        new Device("Stand-in Speaker", "Stand-in", "standin-playback");

    /**
     * The global setting naming the file of devices plugged in, or unset.
     */
    public static final String PROP_DEVICES_FILE =
        "org.jitsi.impl.neomedia.device.StandInAudioSystem.DEVICES_FILE";

    /**
     * How often (ms) the file of devices plugged in is looked at.
     */
    private static final long WATCH_MS = 500;

    private static final double TONE_HZ = 440;

    private static final double AMPLITUDE = 2000;

    private long samplesCaptured;

    private long samplesPlayed;

    private double lastPlayedLevel;

    private final File devicesFile;

    public StandInAudioSystem(ConfigurationService configService)
    {
        super(configService);
        String file = configService == null || configService.global() == null ? null
            : configService.global().getString(PROP_DEVICES_FILE);
        devicesFile = file == null || file.isEmpty() ? null : new File(file);
        if (devicesFile != null)
        {
            new Timer("StandInAudioSystem devices", true).schedule(new TimerTask()
            {
                private long seen = devicesFile.lastModified() + devicesFile.length();

                @Override
                public void run()
                {
                    long now = devicesFile.lastModified() + devicesFile.length();
                    if (now == seen)
                        return;
                    seen = now;
                    getAndRefreshSelectedDevice(DataFlow.CAPTURE);
                    getAndRefreshSelectedDevice(DataFlow.PLAYBACK);
                }
            }, WATCH_MS, WATCH_MS);
        }
    }

    @Override
    public String getLocatorProtocol()
    {
        return "standin";
    }

    @Override
    protected List<Device> discoverDevices(DataFlow dataFlow)
    {
        List<Device> found = new ArrayList<>();
        found.add(dataFlow == DataFlow.CAPTURE ? MICROPHONE : SPEAKER);
        try
        {
            if (devicesFile != null && devicesFile.exists())
            {
                for (String line : Files.readAllLines(devicesFile.toPath()))
                {
                    if (!line.isBlank())
                        found.add(new Device(line.trim(), null, "standin-" + line.trim()));
                }
            }
        }
        catch (IOException e)
        {
            // Unreadable while it is being written: the next look reads it.
        }
        return found;
    }

    @Override
    public synchronized void readCapture(Device device, short[] samples, double sampleRate)
    {
        for (int i = 0; i < samples.length; i++)
        {
            double t = (samplesCaptured + i) / sampleRate;
            samples[i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * t));
        }
        samplesCaptured += samples.length;
    }

    @Override
    public synchronized void play(Device device, short[] samples, int length, double sampleRate)
    {
        double sum = 0;
        for (int i = 0; i < length; i++)
            sum += (double) samples[i] * samples[i];
        lastPlayedLevel = length == 0 ? 0 : Math.sqrt(sum / length);
        samplesPlayed += length;
    }

    /**
     * @return the number of samples played so far
     */
    public synchronized long getSamplesPlayed()
    {
        return samplesPlayed;
    }

    /**
     * @return the RMS level of the last frame played
     */
    public synchronized double getLastPlayedLevel()
    {
        return lastPlayedLevel;
    }
}
