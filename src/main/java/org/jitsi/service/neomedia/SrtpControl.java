package org.jitsi.service.neomedia;

import org.jitsi.service.neomedia.event.SrtpListener;

/**
 * Controls the SRTP keying of a media stream.
 */
public interface SrtpControl
{
    /**
     * @param listener told of security events of the stream
     */
    void setSrtpListener(SrtpListener listener);

    /**
     * @return whether the stream is secured
     */
    boolean getSecureCommunicationStatus();

    /**
     * Releases the keys and listeners.
     */
    void cleanup();
}
