package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.plugin.desktoputil.CreateConferenceMenu;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

/**
 * Put contact details window menu item entry into contact right button
 * menu. This class is used for opening an {@link ContactDisplayer} window
 * containing a contact's details.
 *
 */
public abstract class ContactDetailsMenuItem
    extends AbstractPluginComponent
{
    /**
     * Logger for this class.
     */
    private static final Logger sLog = Logger.getLogger(ContactDetailsMenuItem.class);

    /**
     * Method's index on the menu.
     */
    private static final int BASE_INDEX = 3;

    /**
     * Menu item label.
     */
    protected final String fLabel;

    /**
     * Group Menu item label. If set, this will replace the default label for
     * group contacts.
     */
    protected final String fGroupLabel;

    /**
     * The metacontact we will display or that the current displayed window represents.
     */
    protected MetaContact mMetaContact;

    /**
     * Creates an instance of <tt>ContactDetailsMenuItem</tt>, by specifying the
     * resource keys of the item's labels.  For e.g., use the resource keys:
     * "service.gui.USER_DETAILS" and "service.gui.USER_DETAILS_GROUP".
     *
     * @param label the resource key of the menu item label
     * @param groupLabel the resource key of the group menu item label (will be
     * used when the contact is a MetaContact representing a group IM contact)
     */
    public ContactDetailsMenuItem(String label, String groupLabel)
    {
        super(Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU);

        fLabel = Resources.getString(label);
        fGroupLabel = Resources.getString(groupLabel);
    }

    /**
     * Sets the current metacontact in the context of which the right-button
     * menu was opened.
     *
     * @param metaContact the current metacontact in the context of which the
     * right-button menu was opened.
     */
    public void setCurrentContact(MetaContact metaContact)
    {
        this.mMetaContact = metaContact;
    }

    /**
     * Respond to action (click or shortcut) of the menu item.  Open the
     * contact details window in the indicated display mode.
     *
     * @param metaContact The metacontact to use.
     */
    protected void actionPerformed(MetaContact metaContact) {
        // The contact must be non-null; it is dereferenced here and again in createContactWindow.
        sLog.user("Right-click on " + Hasher.logHasher(metaContact.getDisplayName()) + ", " +
                  getDisplayType() + " option selected");

        Window window = getWindow(metaContact);

        // Subclasses may return null from createGroupContactDetailsWindow, in which case the click
        // shows nothing.
        if (window != null) {
            window.setVisible(true);
            window.pack();
        }
    }

    private Window getWindow(MetaContact metaContact) {
        return createContactWindow(metaContact);
    }

    /**
     * Creates the menu item by constructing a new <tt>JMenuItem</tt> with
     * the <tt>fLabel</tt> (or <tt>fGroupLabel</tt> for group contacts) as item
     * text and by adding the contact details window listener.
     */
    public Object getComponent() {
        // Captured in a final local so the listener opens the contact the menu was built for, even
        // if mMetaContact is replaced before the click.
        final MetaContact metaContact = mMetaContact;

        JMenuItem menuItem;
        // A null contact counts as a non-group contact and gets the normal label.
        boolean isGroupContact =
                metaContact != null && metaContact.getGroupContact() != null;

        // Falls back to the normal label when no group label resolved.
        if (isGroupContact && fGroupLabel != null) {
            menuItem = new JMenuItem(fGroupLabel);
        } else {
            menuItem = new JMenuItem(fLabel);
        }
        ScaleUtils.scaleFontAsDefault(menuItem);

        // Group items are usable only while an IM provider is registered; other items keep the
        // default enabled state.
        if (isGroupContact) {
            menuItem.setEnabled(AccountUtils.isImProviderRegistered());
        }

        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ContactDetailsMenuItem.this.actionPerformed(metaContact);
            }
        };

        menuItem.addActionListener(actionListener);

        return menuItem;
    }

    /**
     * Returns the name of the menu.
     *
     *  @return the name of the menu
     */
    public String getName()
    {
        return fLabel;
    }

    /**
     * Returns the position index of this menu among the others in same
     * container menu.
     *
     * @return position index of this menu
     */
    public int getPositionIndex()
    {
        return BASE_INDEX + getAdditionalIndex();
    }

    /**
     * Returns the offset to add to the base position index, accounting for
     * the IM item and the conference invite items shown above this one.
     */
    protected int getAdditionalIndex()
    {
        // Shifts this item below the entries shown above it, e.g. base 3 with both conditions true
        // gives 3 + 1 + 2 = 6, and a group contact with conference invites gives 3 + 0 + 2 = 5.
        int additionalIndex = 0;

        // The IM entry is counted when IM is enabled and the contact is either unset or not a
        // group contact.
        if (ConfigurationUtils.isImEnabled()&&
                (mMetaContact == null || mMetaContact.getGroupContact() == null)) {
            additionalIndex++;
        }

        // Conference invites by IM take up two places in the menu.
        if (CreateConferenceMenu.isConferenceInviteByImEnabled()) {
            additionalIndex += 2;
        }

        return additionalIndex;
    }

    /**
     * Returns the contact detail window, depending on the given contact.
     * @param metaContact the contact to open the window for
     * @return the contact detail window
     */
    private Window createContactWindow(MetaContact metaContact)
    {
        sLog.info("Opening window for " + metaContact + " and type" + getDisplayType());

        // Group IM contacts get their own window; all other contacts use
        // the contact details window.
        Contact groupContact = metaContact.getGroupContact();
        Window window;

        // Group contacts get a window chosen by the subclass; every other contact uses the details
        // window in this item's display mode.
        if (groupContact != null) {
            UIService uiService = ContactDetailsActivator.getUIService();
            window = createGroupContactDetailsWindow(groupContact, uiService);
        } else {
            window = ContactDetailsWindow.createMetaContactDetailsWindow(
                    getMainFrame(), metaContact, getDisplayType());
        }
        return window;
    }

    /**
     * May return null when a subclass has no group window to offer.
     */
    protected abstract Window createGroupContactDetailsWindow
        (Contact groupContact, UIService uiService);

    protected abstract ContactDisplayerType getDisplayType();

    /**
     * Retrieves the main <tt>Frame</tt> of the application.
     *
     * @return the main <tt>Frame</tt> of the application
     */
    protected Frame getMainFrame()
    {
        // Stays null when the main window is not exported or its source is not a Frame, so the
        // details window is then created with a null parent.
        Frame parentFrame = null;

        ExportedWindow win = ContactDetailsActivator.getUIService()
            .getExportedWindow(ExportedWindow.MAIN_WINDOW);

        if(win != null)
        {
            Object winSource = win.getSource();

            if (winSource instanceof Frame)
                parentFrame = (Frame) winSource;
        }

        return parentFrame;
    }
}
