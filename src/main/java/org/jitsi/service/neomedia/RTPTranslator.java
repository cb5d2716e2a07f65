package org.jitsi.service.neomedia;

/**
 * Relays RTP between the streams of one conference.
 */
public interface RTPTranslator
{
    /**
     * Releases what the translator holds.
     */
    void dispose();
}
