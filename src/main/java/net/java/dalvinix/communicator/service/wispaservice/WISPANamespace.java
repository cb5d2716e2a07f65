package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The namespaces of the front end API.
 */
public enum WISPANamespace
{
    EVENTS,
    BRANDING
}
