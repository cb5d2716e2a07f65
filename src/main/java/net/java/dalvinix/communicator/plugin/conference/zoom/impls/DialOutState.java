package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

/**
 * Indicates the current state of the dial out interaction with the user.
 *
 */
public enum DialOutState
{
    /**
     * There is currently no dial out attempt (no dial out dialog is open).
     */
    NOATTEMPT,

    /**
     * A dial out attempt is ongoing (the dial out dialog is open)
     */
    ATTEMPTING,

    /**
     * The dial out is being cancelled.
     */
    CANCELLING,

    /**
     * The cancel attempt was not successful, so the attempt is continuing,
     * but we're no longer willing to cancel it.
     */
    NOT_POSSIBLE
}
