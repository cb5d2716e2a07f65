package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Asks the CRM client connected to the WebSocket API about phone numbers.
 */
public interface WebSocketApiCrmService
{
    /**
     * Asks the CRM for the name of a number; the listener gets the answer.
     *
     * @param crmLookupAddress the number (or an address holding it)
     * @param responseListener told of the answer
     */
    void crmDnLookup(String crmLookupAddress, WebSocketApiRequestListener responseListener);

    /**
     * @return whether a CRM client is connected to the WebSocket API
     */
    boolean readyForCrmIntegration();

    /**
     * Asks the CRM to open its page of a number.
     *
     * @param crmLookupAddress the number (or an address holding it)
     * @param responseListener told of the answer, or null
     */
    void openCrmContactPage(String crmLookupAddress, WebSocketApiRequestListener responseListener);
}
