package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The WISPA API through which the program pushes to its front end.
 */
public interface WISPAService
{
    /**
     * Pushes a message of a namespace to the front end.
     *
     * @param namespace the namespace
     * @param action what the message does
     */
    void notify(WISPANamespace namespace, WISPAAction action);

    /**
     * Pushes a message of a namespace to the front end.
     *
     * @param namespace the namespace
     * @param action what the message does
     * @param data the data the message carries
     */
    void notify(WISPANamespace namespace, WISPAAction action, Object data);
}
