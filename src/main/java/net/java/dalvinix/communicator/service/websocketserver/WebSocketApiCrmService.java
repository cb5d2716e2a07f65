package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Asks the CRM application connected to the WebSocket API about numbers.
 */
public interface WebSocketApiCrmService
{
    /**
     * @return whether a CRM application is connected
     */
    boolean readyForCrmIntegration();

    /**
     * @param crmLookupAddress an address or number
     * @return whether a number for the CRM can be made of it
     */
    boolean canParseCrmAddress(String crmLookupAddress);

    /**
     * Asks the CRM application to open its page of a number's contact.
     */
    void openCrmContactPage(String crmLookupAddress, WebSocketApiRequestListener responseListener);

    /**
     * Asks the CRM application for the name of a number.
     */
    void crmDnLookup(String crmLookupAddress, WebSocketApiRequestListener responseListener);
}
