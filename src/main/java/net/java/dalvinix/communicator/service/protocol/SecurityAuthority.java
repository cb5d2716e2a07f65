package net.java.dalvinix.communicator.service.protocol;

/**
 * Supplies credentials to a provider that needs them to register.
 */
public interface SecurityAuthority
{
    /** No particular reason for the request. */
    int AUTHENTICATION_REQUIRED = 0;

    /** The credentials given before were wrong. */
    int WRONG_PASSWORD = 1;

    /**
     * Returns the credentials for a realm.
     *
     * @param realm the realm the credentials are for
     * @param defaultValues the credentials known so far
     * @return the credentials, or null if the user cancelled
     */
    UserCredentials obtainCredentials(String realm, UserCredentials defaultValues);
}
