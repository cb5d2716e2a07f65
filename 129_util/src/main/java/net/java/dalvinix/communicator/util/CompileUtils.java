/*
 * Holds build-time switches as constants (firmware variant, x64 flag, locale and feature flags),
 * with queries that derive behaviour from the chosen variant.
 */
package net.java.dalvinix.communicator.util;

import java.util.Locale;

public class CompileUtils
{
    /**
     * Enum for definition of firmware types.
     */
    public static enum FirmType
    {
        DEFAULT,
        POS,
        OEM_ALEXON,
        OEM_MEGA,
    }

    /**
     * Firmware type definition.
     */
    private static final FirmType TYPE = FirmType.OEM_MEGA;

    /**
     * x64 definition.
     */
    private static final boolean X64 = true;

    public static final boolean FOR_MULTI_ACCOUNT = false;
    /**
     * Unlike its neighbours this flag is not final, so other code can change it at run time.
     */
    public static boolean FORCE_RESTORE_CONFIG = false;
    public static final boolean IS_DEMO_FIRMWARE = false;

    public static final Locale DEFAULT_LOCALE = Locale.JAPAN;

    /** Version postfix of the firmware type. */
    public static final String VERSION_POSTFIX;
    /** Version tag for x64. */
    public static final String X64_TAG = "(x64)";

    static
    {
        // With TYPE fixed to OEM_MEGA this yields "-M"; DEFAULT falls through to null, so callers
        // appending it must handle null.
        VERSION_POSTFIX = (TYPE == FirmType.POS ? "-POS"
            : TYPE == FirmType.OEM_ALEXON ? "-A"
            : TYPE == FirmType.OEM_MEGA ? "-M" : null);
    }

    public static boolean isFirmType(FirmType type)
    {
        return TYPE == type;
    }

    public static FirmType getFirmType()
    {
        return TYPE;
    }

    public static boolean isUseFax()
    {
        return (TYPE != FirmType.OEM_ALEXON);
    }

    public static boolean showCopyRight()
    {
        // True only for DEFAULT and POS, since both OEM variants are excluded.
        return (TYPE != FirmType.OEM_ALEXON && TYPE != FirmType.OEM_MEGA);
    }
}
