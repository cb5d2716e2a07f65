/*
 * Fills a table, once at class load, from MediaUseCase ordinals to case numbers: ANY 1, CALL 2,
 * DESKTOP 3.
 */
package net.java.dalvinix.communicator.impl.neomedia.device;

import org.jitsi.service.neomedia.MediaUseCase;

/**
 * Maps the ordinals of {@link MediaUseCase}s to switch case indices.
 */
class DeviceConfigurationMediaUseCaseMap
{
    /**
     * One slot per enum constant; any slot not set below keeps the default 0.
     */
    static final int[] MEDIA_USE_CASE_SWITCH_MAP
        = new int[MediaUseCase.values().length];

    static
    {
        // If a constant is missing at run time, the error is swallowed and its slot stays 0.
        try
        {
            MEDIA_USE_CASE_SWITCH_MAP[MediaUseCase.ANY.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
        }
        try
        {
            MEDIA_USE_CASE_SWITCH_MAP[MediaUseCase.CALL.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        }
        try
        {
            MEDIA_USE_CASE_SWITCH_MAP[MediaUseCase.DESKTOP.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        }
    }
}
