package org.jitsi.impl.neomedia.device;

import java.util.*;

import org.jitsi.impl.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A media device over the capture and playback devices of an audio system.
 * Its direction follows which of the two it has: a device with neither only
 * receives (what arrives is dropped).
 */
public class MediaDeviceImpl
    implements MediaDevice
{
    private final MediaType mediaType;

    private final AudioSystem audioSystem;

    private final Device captureDevice;

    private final Device playbackDevice;

    private final List<MediaFormat> supportedFormats;

    /**
     * A device that captures nothing and plays nothing.
     *
     * @param mediaType its media type
     */
    public MediaDeviceImpl(MediaType mediaType)
    {
        this(mediaType, null, null, null,
             Arrays.asList(new EncodingConfiguration(LibJitsi.getConfigurationService())
                               .getEnabledEncodings(mediaType)));
    }

    /**
     * @param mediaType its media type
     * @param audioSystem the audio system of the devices, or null
     * @param captureDevice the device captured from, or null
     * @param playbackDevice the device played on, or null
     * @param supportedFormats the formats enabled, most preferred first
     */
    public MediaDeviceImpl(MediaType mediaType, AudioSystem audioSystem,
                           Device captureDevice, Device playbackDevice,
                           List<MediaFormat> supportedFormats)
    {
        this.mediaType = mediaType;
        this.audioSystem = audioSystem;
        this.captureDevice = captureDevice;
        this.playbackDevice = playbackDevice;
        this.supportedFormats = new ArrayList<>(supportedFormats);
    }

    @Override
    public MediaDirection getDirection()
    {
        if (captureDevice == null)
            return MediaDirection.RECVONLY;
        return MediaDirection.SENDRECV;
    }

    @Override
    public MediaType getMediaType()
    {
        return mediaType;
    }

    @Override
    public List<MediaFormat> getSupportedFormats()
    {
        return Collections.unmodifiableList(supportedFormats);
    }

    public Device getCaptureDevice()
    {
        return captureDevice;
    }

    public Device getPlaybackDevice()
    {
        return playbackDevice;
    }

    /**
     * Captures the next frame; silence where there is no capture device.
     *
     * @param samples filled with 16-bit linear samples
     * @param sampleRate the sample rate
     */
    public void read(short[] samples, double sampleRate)
    {
        if (audioSystem == null || captureDevice == null)
            Arrays.fill(samples, (short) 0);
        else
            audioSystem.readCapture(captureDevice, samples, sampleRate);
    }

    /**
     * Plays a frame, or drops it where there is no playback device.
     */
    public void play(short[] samples, int length, double sampleRate)
    {
        if (audioSystem != null && playbackDevice != null)
            audioSystem.play(playbackDevice, samples, length, sampleRate);
    }

    @Override
    public String toString()
    {
        return "MediaDeviceImpl(" + mediaType + ", capture=" + captureDevice
            + ", playback=" + playbackDevice + ")";
    }
}
