package net.java.dalvinix.communicator.service.gui;

/**
 * The user interface service. Its members are added as their callers come
 * into the build.
 */
public interface UIService
{

    /**
     * Whether the numbers given to {@link #createCall} still need to be
     * formatted for dialling.
     */
    enum Reformatting
    {
        /** The numbers need formatting. */
        NEEDED,

        /** The numbers are ready to dial. */
        NOT_NEEDED
    }

    /**
     * Calls the given numbers or addresses.
     *
     * @param reformatNeeded whether they still need formatting for dialling
     * @param participants the numbers or addresses
     */
    void createCall(Reformatting reformatNeeded, String... participants);
}
