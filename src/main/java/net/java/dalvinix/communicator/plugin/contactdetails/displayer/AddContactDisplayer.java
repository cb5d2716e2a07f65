package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * An updatable contact displayer which forms the basis for adding new contacts.
 *
 */
public class AddContactDisplayer extends UserEditableContactDisplayer
{
    /**
     * Create the instance.
     *
     * @param detailsWindow The details window containing the UI.
     * @param metaContact The added meta-contact.
     */
    protected AddContactDisplayer(ContactDetailsWindow detailsWindow,
                                  MetaContact metaContact)
    {
        super(detailsWindow, metaContact);
    }

    /**
     * Create the title for the main window.
     *
     * @return The title for the main window.
     */
    @Override
    public String createTitle()
    {
        return Resources.getString("plugin.contactdetails.ADD_CONTACT");
    }

    /**
     * Return an array containing all the buttons that need to be added to the buttons panel.
     *
     * @return Array of buttons.
     */
    @Override
    protected JButton[] getControlButtons()
    {
        // setEnabled(false) takes effect because the button has not been clicked yet. After a
        // click, ContactButton ignores enable changes.
        JButton addBtn = createButton(ADD_KEY, ControlButtonTypes.ADD);
        /*
         * The add button starts disabled.
         */
        addBtn.setEnabled(false);
        JButton cancelBtn = createButton(CANCEL_KEY, ControlButtonTypes.CANCEL);

        // Add must stay first so that it becomes the default button. That is index 0 here, and
        // index 1 after the Mac reversal.
        return new JButton[] {addBtn, cancelBtn};
    }

    /* Document listeners that need to be implemented. */
    @Override
    public void changedUpdate(DocumentEvent e)
    {
        /* We don't need this event. */
    }

    /**
     * Text removals are ignored by this displayer, and changedUpdate ignores attribute changes as
     * well.
     */
    @Override
    public void removeUpdate(DocumentEvent e)
    {
        /* We don't need this event. */
    }

    /**
     * This is not required for a new contact.
     */
    @Override
    protected void addMeetingDetail(TransparentPanel detailsPanel)
    {
        // Not applicable for an added contact.
    }

}
