package org.jitsi.service.neomedia;

/**
 * An audio stream, which can also carry DTMF tones (RFC 4733 telephone-events).
 */
public interface AudioMediaStream
    extends MediaStream
{
    /**
     * Starts sending a tone; it goes on until {@link #stopSendingDTMF()}.
     *
     * @param tone the DTMF tone, one of 0-9, *, #, A-D
     */
    void startSendingDTMF(char tone);

    /**
     * Ends the tone being sent.
     */
    void stopSendingDTMF();
}
