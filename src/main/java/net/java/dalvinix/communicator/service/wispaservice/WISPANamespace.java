package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The WISPA namespaces through which the front end and the program talk.
 */
public enum WISPANamespace
{
    CORE,
    BRANDING,
    SETTINGS,
    EVENTS
}
