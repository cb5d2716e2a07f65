package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import javax.swing.JButton;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsActivator;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;

/**
 * Contains the different buttons types that can appear on the contact details
 * window and how the buttons work.
 * <p>
 * Each enum contains a method that determines what to do when the button is
 * pressed.
 * 
 */
enum ControlButtonTypes
{
    /**
     * Button used to close the window.
     */
    OK
    {
        // Closes the window without saving anything.
        @Override
        void actionPerformed(ContactDetailsWindow window)
        {
            window.dispose();
        }

        @Override
        void updateButtonState(JButton button,
                               boolean allFieldsEmpty, 
                               boolean hasPersonalContact,
                               boolean hasIMAddress)
        {
            // Nothing to do
        }
    },
    
    /**
     * Button used to switch the Edit window.
     */
    EDIT
    {
        // Switches the same window into edit mode instead of opening a new one.
        @Override
        void actionPerformed(ContactDetailsWindow window)
        {
            // Do not close when finished save or cancel should close.
            window.mCloseWindowWhenFinished = false;
            window.startEdit();
        }

        @Override
        void updateButtonState(JButton  button,
                               boolean allFieldsEmpty, 
                               boolean hasPersonalContact,
                               boolean hasIMAddress)
        {
            // Nothing to do
        }
    },
    
    /**
     * Button used to save changed edits to a contact.
     */
    SAVE
    {
        // SAVE and ADD both call save(); they differ only in when the button is enabled.
        @Override
        void actionPerformed(ContactDetailsWindow window)
        {
            window.save();
        }

        @Override
        void updateButtonState(JButton button,
                               boolean allFieldsEmpty, 
                               boolean hasPersonalContact,
                               boolean hasIMAddress)
        {
            // Enabled by default; both branches below disable it only when every field is empty.
            boolean setEnabled = true;
            
            // Determine if there is a personal contact associated with this
            // contact. If it is a commportal contact then personal contact is
            // always CommPortal either with IM details or empty.
            // If no personal contact details then the contact could have phone
            // details or an IM only account.
            String commPortalPersonalContactStore =
                ContactDetailsActivator.getConfigurationService().user().
                        getString("net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE");
            
            // The constant comes first, so an unset property (null) falls through to the else
            // branch.
            if ("CommPortal".equals(commPortalPersonalContactStore))
            {
                // Disable the save button if all fields are empty and there is
                // a personal contact with IM details or there is no IM
                // account details.
                if ((allFieldsEmpty) && 
                    (hasPersonalContact || (!hasIMAddress)))
                {
                    // With all fields empty, Save stays enabled only when there is no personal
                    // contact and there is an IM address.
                    setEnabled = false;
                }
            }
            else
            {
                // Other contact details, does the contact have IM details
                // If they are empty then only enable if there is a IM address.
                if ((allFieldsEmpty) && (!hasIMAddress))
                {
                    setEnabled = false;
                }
            }
            
            // Repeated updates with an unchanged state leave the button untouched.
            if (button.isEnabled() != setEnabled)
            {
                button.setEnabled(setEnabled);
            }
        }
    },
    
    /**
     * Button used to save new details for a contact.
     */
    ADD
    {
        @Override
        void actionPerformed(ContactDetailsWindow window)
        {
            window.save();
        }

        // hasPersonalContact is ignored here; unlike SAVE, setEnabled is called on every update.
        @Override
        void updateButtonState(JButton button,
                               boolean allFieldsEmpty, 
                               boolean hasPersonalContact,
                               boolean hasIMAddress)
        {
            
            // If the fields are all empty then disable the button. However, if
            // there is an IM account, allow the contact to be added anyway.
            // Note that we don't check if there is a personal contact account
            // because the button should always be disabled in this case because
            // you cannot add a personal contact just by pressing OK
            if ((allFieldsEmpty) && (!hasIMAddress))
            {
                button.setEnabled(false);
            }
            else
            {
                button.setEnabled(true);
            }
        }
    },
    
    /**
     * Button used to cancel a dialog without completing an action.
     */
    CANCEL
    {
        // Same as OK: disposes the window and discards any unsaved edits.
        @Override
        void actionPerformed(ContactDetailsWindow window)
        {
            window.dispose();
        }

        @Override
        void updateButtonState(JButton button,
                               boolean allFieldsEmpty, 
                               boolean hasPersonalContact,
                               boolean hasIMAddress)
        {
            // Nothing to do
        }
    };

    /**
     * Method for handle when button has been clicked.
     * 
     * @param window The window the button is part of.
     */
    abstract void actionPerformed(ContactDetailsWindow window);
    
    /**
     * Method to update the state of the button.
     * 
     * @param button The actual button to update the state of.
     * @param allFieldsEmpty Is set to {@code true} if all the fields are empty,
     *                       otherwise set to {@code false}.
     * @param hasPersonalContact Is set to{@code true} if the contact has a
     *                           personal contact causing metadata, otherwise
     *                           set to {@code false}
     * @param hasIMAddress If the contact has at least one IM account then this
     *                     is set to {@code true}, otherwise if no IM accounts
     *                     exist, it is set to {@code false}.
     */
    abstract void updateButtonState(JButton button,
                                    boolean allFieldsEmpty, 
                                    boolean hasPersonalContact,
                                    boolean hasIMAddress);
}
