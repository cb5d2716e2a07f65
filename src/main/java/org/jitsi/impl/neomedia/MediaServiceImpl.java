/*
 * Builds the device and codec configurations from one ConfigurationService and hands out
 * audio-only devices and RTP streams. getDefaultDevice wraps the configured audio system, capture
 * device and playback device together with the formats EncodingConfiguration enables at that
 * moment. createMediaStream picks the stream class from the device's media type and gives every
 * stream a SrtpControlNullImpl.
 */
package org.jitsi.impl.neomedia;

import java.util.Arrays;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.codec.EncodingConfiguration;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.MediaFormatFactoryImpl;
import org.jitsi.impl.neomedia.transform.srtp.SrtpControlNullImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.neomedia.format.MediaFormatFactory;

/**
 * The media service: the device configuration, the formats enabled by the
 * codec priorities in config, and RTP streams over the selected devices.
 */
public class MediaServiceImpl
    implements MediaService
{
    private static final Logger logger = Logger.getLogger(MediaServiceImpl.class);

    private final DeviceConfiguration deviceConfiguration;

    private final EncodingConfiguration encodingConfiguration;

    private final MediaFormatFactory formatFactory = new MediaFormatFactoryImpl();

    /**
     * Uses the configuration service of the in-house core.
     */
    public MediaServiceImpl()
    {
        // Takes the configuration service from LibJitsi at construction.
        this(LibJitsi.getConfigurationService());
    }

    /**
     * @param configService where device choices and codec priorities are kept
     */
    public MediaServiceImpl(ConfigurationService configService)
    {
        // Both configurations are created once here and shared by every device and stream this
        // service makes.
        deviceConfiguration = new DeviceConfiguration(configService);
        encodingConfiguration = new EncodingConfiguration(configService);
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration()
    {
        return deviceConfiguration;
    }

    /**
     * @return the codec priorities
     */
    public EncodingConfiguration getEncodingConfiguration()
    {
        return encodingConfiguration;
    }

    @Override
    public MediaDevice getDefaultDevice(MediaType mediaType, MediaUseCase useCase)
    {
        if (mediaType != MediaType.AUDIO)
        {
            // No camera is driven; video is neither offered nor accepted.
            return null;
        }
        // Without an audio system there is no device, so callers must handle null.
        if (deviceConfiguration.getAudioSystem() == null)
            return null;
        // The device gets the formats enabled at the time of this call.
        return new MediaDeviceImpl(mediaType, deviceConfiguration.getAudioSystem(),
                                   deviceConfiguration.getAudioCaptureDevice(),
                                   deviceConfiguration.getAudioPlaybackDevice(),
                                   Arrays.asList(getEnabledFormats(mediaType)));
    }

    @Override
    public MediaStream createMediaStream(StreamConnector connector, MediaDevice device)
    {
        SrtpControl srtpControl = new SrtpControlNullImpl();
        // A null device gives an audio stream that sends silence and plays nothing, since
        // MediaStreamImpl captures and plays only through a MediaDeviceImpl.
        MediaType type = device == null ? MediaType.AUDIO : device.getMediaType();
        logger.debug("Creating " + type + " stream on " + device);
        return type == MediaType.VIDEO
            ? new VideoMediaStreamImpl(connector, device, srtpControl)
            : new AudioMediaStreamImpl(connector, device, srtpControl);
    }

    @Override
    public MediaFormatFactory getFormatFactory()
    {
        return formatFactory;
    }

    @Override
    public MediaFormat[] getEnabledFormats(MediaType mediaType)
    {
        // Which formats are enabled, and their order, comes from EncodingConfiguration.
        return encodingConfiguration.getEnabledEncodings(mediaType);
    }

    @Override
    public RTPTranslator createRTPTranslator()
    {
        return () -> { };
    }
}
