package net.java.dalvinix.communicator.service.protocol;

/**
 * A request for authorization to subscribe to a contact's presence, with an
 * optional reason.
 */
public class AuthorizationRequest
{
    /** The reason given with the request. */
    private String reason = "";

    /**
     * Returns the reason given with the request.
     *
     * @return the reason
     */
    public String getReason()
    {
        return reason;
    }

    /**
     * Sets the reason given with the request.
     *
     * @param reason the reason
     */
    public void setReason(String reason)
    {
        this.reason = reason;
    }
}
