package org.jitsi.service.neomedia;

import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.neomedia.format.MediaFormatFactory;

/**
 * The media service: audio and video devices, the formats they are used
 * with, and the RTP streams of calls.
 */
public interface MediaService
{
    /**
     * @return the configuration of the audio and video devices
     */
    DeviceConfiguration getDeviceConfiguration();

    /**
     * @param mediaType the media type
     * @param useCase what the device is for
     * @return the device selected for that media type, or null if none is
     */
    MediaDevice getDefaultDevice(MediaType mediaType, MediaUseCase useCase);

    /**
     * @param connector the local sockets of the stream
     * @param device the device to capture from and play on
     * @return a new stream, not started
     */
    MediaStream createMediaStream(StreamConnector connector, MediaDevice device);

    /**
     * @return the factory of media formats
     */
    MediaFormatFactory getFormatFactory();

    /**
     * @param mediaType the media type
     * @return the formats enabled for that media type, most preferred first
     */
    MediaFormat[] getEnabledFormats(MediaType mediaType);

    /**
     * @return a new translator relaying RTP between the streams of a conference
     */
    RTPTranslator createRTPTranslator();
}
