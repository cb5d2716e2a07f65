package net.java.dalvinix.communicator.service.protocol.media;

import org.jitsi.service.neomedia.MediaType;

/**
 * Maps the ordinals of <tt>MediaType</tt> constants to the case indices used
 * when switching over a <tt>MediaType</tt>.
 */
class MediaTypeSwitchMap
{
    /**
     * Sized from the runtime constants so every ordinal is a valid index.
     */
    static final int[] mediaTypeSwitchMap
        = new int[MediaType.values().length];

    static
    {
        // Constants missing at runtime are skipped and keep index 0.
        try
        {
            // Keyed by ordinal, so reordering constants keeps case indices.
            mediaTypeSwitchMap[MediaType.AUDIO.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
        }
        try
        {
            mediaTypeSwitchMap[MediaType.VIDEO.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        }
    }
}
