package org.jitsi.impl.neomedia.device;

/**
 * Which audio devices the program uses.
 */
public abstract class DeviceConfiguration
{
    /**
     * @return the selected audio capture device, or null
     */
    public abstract Device getAudioCaptureDevice();

    /**
     * @return the selected audio playback device, or null
     */
    public abstract Device getAudioPlaybackDevice();

    /**
     * @return the audio system the devices are reached through
     */
    public abstract AudioSystem getAudioSystem();
}
