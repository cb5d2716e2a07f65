package org.jitsi.service.neomedia.device;

import java.util.List;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A device media is captured from and played on, for one media type.
 */
public interface MediaDevice
{
    /**
     * @return whether the device can send, receive, both or neither
     */
    MediaDirection getDirection();

    MediaType getMediaType();

    /**
     * @return the formats the device can be used with, most preferred first
     */
    List<MediaFormat> getSupportedFormats();
}
