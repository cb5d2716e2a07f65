/*
 * Menu item that opens the view-contact window. It supplies VIEW as the display type and the UI
 * service's group-contact view dialog to its ContactDetailsMenuItem superclass, which chooses
 * between the two.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Window;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * A menu item for displaying the view contact window.
 *
 */
@SuppressWarnings("serial")
public class ViewContactMenuItem
    extends ContactDetailsMenuItem
{
    public ViewContactMenuItem()
    {
        // Two key strings handed to the superclass; the second has a group-contact form.
        super("plugin.contactdetails.VIEW_CONTACT",
                "service.gui.groupcontact.MENU_ITEM_VIEW");
    }

    @Override
    protected ContactDisplayerType getDisplayType()
    {
        return ContactDisplayerType.VIEW;
    }

    @Override
    protected Window createGroupContactDetailsWindow(Contact groupContact,
        UIService uiService)
    {
        // For a group contact, the dialog comes from the supplied UIService, not from
        // ContactDetailsWindow.
        return uiService.createViewGroupContactDialog(groupContact);
    }
}
