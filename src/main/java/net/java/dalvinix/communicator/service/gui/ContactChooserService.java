package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.protocol.OperationSet;

import org.jitsi.service.resources.ImageIconFuture;

/**
 * Lets the user choose a contact from a list.
 */
public interface ContactChooserService
{
    /**
     * Told which contact the user chose.
     */
    interface ContactChosenCallback
    {
        /**
         * The user chose a contact.
         *
         * @param contact the contact
         */
        void contactChosen(UIContact contact);

        /**
         * The user closed the list without choosing.
         */
        void contactChoiceCancelled();

        /**
         * Prepares a contact of the list before it is shown (whether it can be
         * chosen, its image, its details).
         *
         * @param metaContact the contact
         * @param sourceContact the entry of the list that shows it
         */
        void prepareContact(MetaContact metaContact, SourceContact sourceContact);
    }

    /**
     * Shows the contacts that have a detail for an operation, for the user
     * to choose one.
     *
     * @param title the title of the window
     * @param text the text above the list
     * @param buttonText the text of the button
     * @param image the image of the window
     * @param callback told which contact was chosen
     * @param opSetClass the operation set the contacts must have a detail for
     */
    void displayListOfContacts(String title, String text, String buttonText,
                               ImageIconFuture image, ContactChosenCallback callback,
                               Class<? extends OperationSet> opSetClass);
}
