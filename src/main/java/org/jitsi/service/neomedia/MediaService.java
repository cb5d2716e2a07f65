package org.jitsi.service.neomedia;

import org.jitsi.impl.neomedia.device.DeviceConfiguration;

/**
 * The media service: audio and video devices and streams. Its members are
 * added as their callers come into the build.
 */
public interface MediaService
{
    /**
     * @return the configuration of the audio and video devices
     */
    DeviceConfiguration getDeviceConfiguration();
}
