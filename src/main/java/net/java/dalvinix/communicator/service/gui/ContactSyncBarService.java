package net.java.dalvinix.communicator.service.gui;

/**
 * Shows the progress of contact synchronisation.
 */
public interface ContactSyncBarService
{
    /**
     * Tells the bar that a contact was synchronised.
     */
    void fireContactEvent();
}
