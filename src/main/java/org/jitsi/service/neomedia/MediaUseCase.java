package org.jitsi.service.neomedia;

/**
 * What a device or stream is used for.
 */
public enum MediaUseCase
{
    ANY,
    CALL,
    DESKTOP
}
