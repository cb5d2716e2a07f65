package net.java.dalvinix.communicator.service.provisioning;

/**
 * Error descriptions for SSO flow
 */
public enum SsoError
{
    /**
     * A network error occurred
     */
    NETWORK_ERROR,

    /**
     * An authentication error occurred
     */
    AUTH_ERROR
}
