package net.java.dalvinix.communicator.service.protocol;

/**
 * The answer to an authorization request: a response code and an optional
 * reason.
 */
public class AuthorizationResponse
{
    /**
     * The codes of a response.
     */
    public static class AuthorizationResponseCode
    {
        /** The name of the code. */
        private final String code;

        private AuthorizationResponseCode(String code)
        {
            this.code = code;
        }

        /**
         * Returns the name of the code.
         *
         * @return the name
         */
        public String getCode()
        {
            return code;
        }

        @Override
        public String toString()
        {
            return code;
        }
    }

    /** The request is accepted. */
    public static final AuthorizationResponseCode ACCEPT = new AuthorizationResponseCode("service.gui.ACCEPT");

    /** The request is rejected. */
    public static final AuthorizationResponseCode REJECT = new AuthorizationResponseCode("service.gui.REJECT");

    /** The request is ignored. */
    public static final AuthorizationResponseCode IGNORE = new AuthorizationResponseCode("service.gui.IGNORE");

    /** The response code. */
    private final AuthorizationResponseCode responseCode;

    /** The reason given with the response. */
    private final String reason;

    /**
     * Creates a response.
     *
     * @param responseCode ACCEPT, REJECT or IGNORE
     * @param reason the reason, may be null
     */
    public AuthorizationResponse(AuthorizationResponseCode responseCode, String reason)
    {
        this.responseCode = responseCode;
        this.reason = reason;
    }

    /**
     * Returns the response code.
     *
     * @return ACCEPT, REJECT or IGNORE
     */
    public AuthorizationResponseCode getResponseCode()
    {
        return responseCode;
    }

    /**
     * Returns the reason given with the response.
     *
     * @return the reason, may be null
     */
    public String getReason()
    {
        return reason;
    }
}
