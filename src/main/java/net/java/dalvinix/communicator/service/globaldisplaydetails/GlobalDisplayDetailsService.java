package net.java.dalvinix.communicator.service.globaldisplaydetails;

/**
 * Gives the display details of the signed-in user, as shown across the
 * program.
 */
public interface GlobalDisplayDetailsService
{
    /**
     * @return the user's display name, or null if it is not known yet
     */
    String getGlobalDisplayName();
}
