package net.java.dalvinix.communicator.service.protocol;

/**
 * Decides on the subscription (buddy) requests a provider receives, and
 * makes the requests it sends.
 */
public interface AuthorizationHandler
{
    /**
     * Decides on a request from a contact.
     *
     * @param req the request
     * @param sourceContact the contact asking
     * @param isContactInSameBG whether the contact is in the user's business
     * group
     * @return the response
     */
    AuthorizationResponse processAuthorisationRequest(AuthorizationRequest req,
                                                      Contact sourceContact,
                                                      boolean isContactInSameBG);

    /**
     * Makes a request to send to a contact.
     *
     * @param contact the contact
     * @return the request
     */
    AuthorizationRequest createAuthorizationRequest(Contact contact);

    /**
     * Handles a contact's response to a request the user sent.
     *
     * @param response the response
     * @param sourceContact the contact
     */
    void processAuthorizationResponse(AuthorizationResponse response, Contact sourceContact);
}
