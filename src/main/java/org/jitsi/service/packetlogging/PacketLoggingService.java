package org.jitsi.service.packetlogging;

/**
 * Logs the packets the program sends and receives, media among them.
 */
public interface PacketLoggingService
{
    /**
     * @return whether media packets may be written to the packet log
     */
    boolean allowedToWriteMedia();

    /**
     * Writes the buffered media packets to the packet log.
     */
    void dumpMediaBuffer();
}
