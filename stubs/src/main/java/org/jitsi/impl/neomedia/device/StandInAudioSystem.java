/*
 * Stand-in for the computer's audio hardware (sound card, microphone,
 * speakers), which this build does not drive: one capture device that gives a
 * quiet 440 Hz tone and one playback device that takes the samples and keeps
 * count of them and of their level, so calls run with no sound card.
 */
package org.jitsi.impl.neomedia.device;

import java.util.*;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * The stand-in audio system: "Stand-in Microphone" (capture) and
 * "Stand-in Speaker" (playback and notifications).
 */
public class StandInAudioSystem
    extends AudioSystem
{
    public static final Device MICROPHONE =
        new Device("Stand-in Microphone", "Stand-in", "standin-capture");

    public static final Device SPEAKER =
        new Device("Stand-in Speaker", "Stand-in", "standin-playback");

    private static final double TONE_HZ = 440;

    private static final double AMPLITUDE = 2000;

    private long samplesCaptured;

    private long samplesPlayed;

    private double lastPlayedLevel;

    public StandInAudioSystem(ConfigurationService configService)
    {
        super(configService);
    }

    @Override
    public String getLocatorProtocol()
    {
        return "standin";
    }

    @Override
    protected List<Device> discoverDevices(DataFlow dataFlow)
    {
        return Collections.singletonList(dataFlow == DataFlow.CAPTURE ? MICROPHONE : SPEAKER);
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
