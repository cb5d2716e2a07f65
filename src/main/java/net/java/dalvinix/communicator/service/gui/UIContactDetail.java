package net.java.dalvinix.communicator.service.gui;

/**
 * A detail (number, address...) of a contact shown in the contact list.
 */
public interface UIContactDetail
{
    /**
     * Returns the address of the detail.
     *
     * @return the address
     */
    String getAddress();

    /**
     * Returns the text to show for the detail.
     *
     * @return the text
     */
    String getDisplayName();
}
