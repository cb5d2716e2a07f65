package net.java.dalvinix.communicator.service.wispaservice;

/**
 * Service Interface that allows other services to be able to define message scheme and send to UI applications.
 */
public interface WISPAService
{
    /**
     * @param namespace enum type string value
     * @param action enum type string value
     */
    void notify(WISPANamespace namespace, WISPAAction action);

    /**
     * @param namespace enum type string value
     * @param action enum type string value
     * @param notion object related to the service request
     */
    void notify(WISPANamespace namespace, WISPAAction action, Object notion);
    /**
     * Sets whether the Electron UI may be relaunched.
     */
    void allowElectronRelaunch(boolean allow);
    /**
     * Checks the Electron UI's state and restarts it if needed.
     */
    void checkAndRestartElectronUI();

    /**
     * @param namespace the namespace
     * @return true when no UI client is registered (with its channel open)
     * on the namespace, so what is sent there reaches no one
     */
    default boolean hasNoClient(WISPANamespace namespace)
    {
        return false;
    }
}
