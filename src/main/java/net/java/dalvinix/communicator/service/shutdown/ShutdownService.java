package net.java.dalvinix.communicator.service.shutdown;

/**
 * Shuts the program down in an orderly way.
 */
public interface ShutdownService
{
    /** Begins a shutdown that neither logs out nor restarts. */
    void beginShutdown();

    /**
     * Begins a shutdown.
     *
     * @param logOut whether the user's credentials and config are cleared
     * @param electronTriggered whether the front end asked for it
     */
    void beginShutdown(boolean logOut, boolean electronTriggered);
}
