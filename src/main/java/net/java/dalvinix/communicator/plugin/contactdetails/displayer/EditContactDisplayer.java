package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import javax.swing.JButton;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * Specialized version of {@link UserEditableContactDisplayer} used
 * to edit a contact.
 * 
 */
public class EditContactDisplayer extends UserEditableContactDisplayer
{
    /**
     * Creates a new instance of {@link EditContactDisplayer}.
     * 
     * @param detailsWindow The parent window.
     * @param metaContact The meta contact being displayed.
     */
    protected EditContactDisplayer(ContactDetailsWindow detailsWindow,
                                   MetaContact metaContact)
    {
        super(detailsWindow, metaContact);
    }
    
    @Override
    public String createTitle()
    {
        return Resources.getString("plugin.contactdetails.EDIT_CONTACT");
    }

    /**
     * Save is enabled or disabled by the SAVE rules, while Cancel disposes the window without
     * saving.
     */
    @Override
    protected JButton[] getControlButtons()
    {
        JButton saveBtn = createButton("service.gui.SAVE",
                                       ControlButtonTypes.SAVE);
        JButton cancelBtn = createButton("service.gui.CANCEL",
                                         ControlButtonTypes.CANCEL);
        return new JButton[] { saveBtn, cancelBtn };
    }
}
