package net.java.dalvinix.communicator.service.wispaservice;

/**
 * Types of notion that can be exchanged between the jitsi code and the application UI.
 */
public enum WISPANotionType
{
    /**
     * Notion types may flow either way, unlike the outbound-only motion types.
     */
    ERROR, NOTIFICATION, SEND_SALT
}
