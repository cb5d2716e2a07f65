package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

/**
 * A conference option that can be enabled or disabled.
 */
public interface ConferenceOption
{
    /** Return the resource ID for this option. */
    String getResource();

    /** Return the parameter to be passed with this option. */
    String getParam();

    /** Return the value of this option. */
    boolean getValue();

    /** Return true if the UI should invert the value displayed. */
    boolean isInvertedInUI();
}
