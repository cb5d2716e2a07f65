package org.jitsi.impl.neomedia.device;

/**
 * The ways audio flows through a device: captured, played for calls, or
 * played for notifications (ringing, alerts).
 */
public enum DataFlow
{
    CAPTURE,
    NOTIFY,
    PLAYBACK
}
