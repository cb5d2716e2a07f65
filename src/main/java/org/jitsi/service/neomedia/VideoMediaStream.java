package org.jitsi.service.neomedia;

import org.jitsi.util.event.VideoListener;

/**
 * A video stream, which tells listeners when visual components come and go.
 */
public interface VideoMediaStream
    extends MediaStream
{
    void addVideoListener(VideoListener listener);

    void removeVideoListener(VideoListener listener);

    QualityControl getQualityControl();
}
