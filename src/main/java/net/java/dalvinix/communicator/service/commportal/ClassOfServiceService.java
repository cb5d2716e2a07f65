package net.java.dalvinix.communicator.service.commportal;

/**
 * Gives the subscriber's class of service (CoS), fetched from CommPortal after login and stored
 * for the next start.
 */
public interface ClassOfServiceService
{
    /**
     * Registers a callback for the CoS. It is called at once if a CoS is held and again each time
     * the CoS is fetched, until it is unregistered.
     *
     * @param callback the callback
     */
    void getClassOfService(CPCosGetterCallback callback);

    /**
     * Fetches the CoS again; the registered callbacks get the new one.
     */
    void refreshStoredCos();

    /**
     * Removes a callback registered with getClassOfService.
     *
     * @param callback the callback
     */
    void unregisterCallback(CPCosGetterCallback callback);
}
