package net.java.dalvinix.communicator.plugin.otr;

import net.java.otr4j.session.SessionStatus;

/**
 * Maps the values of {@link SessionStatus} to the case numbers used by
 * {@link OtrContactMenu} when switching over them.
 */
class OtrContactMenuSessionStatusSwitchMap
{
    /**
     * Sized from values() when the class loads, so added or reordered constants still get a slot
     * by ordinal.
     */
    static final int[] SESSION_STATUS
        = new int[SessionStatus.values().length];

    static
    {
        // A constant missing at runtime is skipped and keeps case number 0.
        try
        {
            // Numbering starts at 1 because 0 marks a constant with no case.
            SESSION_STATUS[SessionStatus.ENCRYPTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SESSION_STATUS[SessionStatus.FINISHED.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SESSION_STATUS[SessionStatus.PLAINTEXT.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
    }
}
