package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The WISPA namespaces through which the front end and the program talk.
 * Each is a socket.io namespace named by {@link #toString()}, e.g. "/core".
 */
public enum WISPANamespace
{
    ACTIVE_CALLS,
    ANALYTICS,
    BRANDING,
    CALL_HISTORY,
    CONTACTS,
    CORE,
    EVENTS,
    MEETINGS,
    MESSAGING,
    SETTINGS,
    USER,
    VOICEMAILS;

    /**
     * @return the socket.io namespace: "/" and the name in lower case without
     * underscores, e.g. "/activecalls"
     */
    @Override
    public String toString()
    {
        return "/" + name().toLowerCase().replace("_", "");
    }

    /**
     * @return what the program acknowledges a front end's registration on
     * this namespace with: "REGISTERED" and the name without underscores,
     * e.g. "REGISTERED ACTIVECALLS"
     */
    public String getRegisterMessage()
    {
        return "REGISTERED " + name().replace("_", "");
    }
}
