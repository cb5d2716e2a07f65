package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The kinds of message exchanged with the front end.
 */
public enum WISPAAction
{
    MOTION,
    DATA
}
