package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Interface implemented by services that want to add information to
 * Jitsi's error reports.
 *
 */
public interface StateDumper
{
    /**
     * Return a human-readable description of the service. Error reports may
     * contain multiple sections with dumper names as the headers and their
     * internal state below.
     */
    public String getStateDumpName();

    /**
     * Return the internal state of this component. The format is
     * human-readable.
     */
    public String getState();

    /**
     * Return {@code true} if the information returned by this state dumper
     * may contain information that can identify the user (e.g. screen names)
     * and therefore should not be dumped in private/incognito mode.
     */
    public default boolean isPrivate()
    {
        return true;
    }
}
