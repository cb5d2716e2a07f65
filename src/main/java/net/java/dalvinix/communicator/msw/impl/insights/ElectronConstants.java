package net.java.dalvinix.communicator.msw.impl.insights;

/**
 * Holds various constants
 */
public class ElectronConstants
{
    /**
     * Used as property key in case something more particular is expected from the IME
     */
    public static final String REASON = "Reason";
    /**
     * Used to specify the origin of an IME as onboarding
     */
    public static final String ONBOARDING = "Onboarding";
    /**
     * Used to specify the origin of an IME as settings
     */
    public static final String SETTINGS = "Settings";
    /**
     * Used to specify the origin of a settings IME change to an automatic update
     */
    public static final String UPDATE = "Update";
}
