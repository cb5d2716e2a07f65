package org.jitsi.service.neomedia;

/**
 * Records the media of a call to a file.
 */
public interface Recorder
{
}
