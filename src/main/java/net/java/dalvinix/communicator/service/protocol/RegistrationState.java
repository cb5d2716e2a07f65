package net.java.dalvinix.communicator.service.protocol;

/**
 * The states a protocol provider's registration goes through. Instances are
 * the constants below; compare them with <tt>equals</tt> or <tt>==</tt>.
 */
public class RegistrationState
{
    private static final String _INIT = "Initial";
    /** Nothing has happened yet. */
    public static final RegistrationState INIT = new RegistrationState(_INIT);

    private static final String _REGISTERING = "Registering";
    /** Registration has started. */
    public static final RegistrationState REGISTERING
        = new RegistrationState(_REGISTERING);

    private static final String _CHALLENGED_FOR_AUTHENTICATION
        = "Challenged for authentication";
    /** The server asked for credentials. */
    public static final RegistrationState CHALLENGED_FOR_AUTHENTICATION
        = new RegistrationState(_CHALLENGED_FOR_AUTHENTICATION);

    private static final String _AUTHENTICATING = "Authenticating";
    /** Credentials have been sent. */
    public static final RegistrationState AUTHENTICATING
        = new RegistrationState(_AUTHENTICATING);

    private static final String _FINALIZING_REGISTRATION
        = "Finalizing Registration";
    /** Registration is being completed. */
    public static final RegistrationState FINALIZING_REGISTRATION
        = new RegistrationState(_FINALIZING_REGISTRATION);

    private static final String _REGISTERED = "Registered";
    /** The provider is registered. */
    public static final RegistrationState REGISTERED
        = new RegistrationState(_REGISTERED);

    private static final String _CONNECTION_FAILED = "Connection Failed";
    /** The connection to the server failed. */
    public static final RegistrationState CONNECTION_FAILED
        = new RegistrationState(_CONNECTION_FAILED);

    private static final String _AUTHENTICATION_FAILED
        = "Authentication Failed";
    /** The server rejected the credentials. */
    public static final RegistrationState AUTHENTICATION_FAILED
        = new RegistrationState(_AUTHENTICATION_FAILED);

    private static final String _UPDATING_REGISTRATION
        = "Updating Registration";
    /** The registration is being renewed. */
    public static final RegistrationState UPDATING_REGISTRATION
        = new RegistrationState(_UPDATING_REGISTRATION);

    private static final String _EXPIRED = "Expired";
    /** The registration has expired. */
    public static final RegistrationState EXPIRED
        = new RegistrationState(_EXPIRED);

    private static final String _UNREGISTERING = "Unregistering";
    /** The provider is unregistering. */
    public static final RegistrationState UNREGISTERING
        = new RegistrationState(_UNREGISTERING);

    private static final String _UNREGISTERED = "Unregistered";
    /** The provider is not registered. */
    public static final RegistrationState UNREGISTERED
        = new RegistrationState(_UNREGISTERED);

    /** The name of this state. */
    private final String statusString;

    private RegistrationState(String statusString)
    {
        this.statusString = statusString;
    }

    /**
     * Returns the name of this state.
     *
     * @return the name of this state
     */
    public String getStateName()
    {
        return statusString;
    }

    @Override
    public String toString()
    {
        return "RegistrationState=" + getStateName();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof RegistrationState
            && statusString.equals(((RegistrationState) obj).statusString);
    }

    @Override
    public int hashCode()
    {
        return statusString.hashCode();
    }
}
