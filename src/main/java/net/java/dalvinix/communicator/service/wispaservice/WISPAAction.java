package net.java.dalvinix.communicator.service.wispaservice;

/**
 * What a WISPA message pushed to the front end does.
 */
public enum WISPAAction
{
    DATA,
    UPDATE,
    MOTION
}
