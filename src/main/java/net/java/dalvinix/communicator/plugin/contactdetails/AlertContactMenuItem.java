package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

/**
 * This class represents the menu item that would be displayed in the
 * context menu of the contact list to set up an alert for when a given
 * contact becomes available.
 *
 */
public class AlertContactMenuItem
    extends ContactDetailsMenuItem
{
    /**
     * Logger.
     */
    private static final Logger sLog = Logger.getLogger(AlertContactMenuItem.class);

    /**
     * method's index on the Menu
     */
    private static final int BASE_INDEX = 11;

    /**
     * Service used to watch contacts until they become available.
     */
    private final NotifyWhenAvailableService nwaService;

    /**
     * Create the "notify when available" menu item.
     */
    AlertContactMenuItem()
    {
        super("service.gui.contactavailable.NOTIFY_WHEN_AVAILABLE",
              "service.gui.contactavailable.NOTIFY_WHEN_AVAILABLE");
        sLog.info("Created AlertContactMenuItem");
        // Fetched once at construction; getComponent and its listener use it without a null check.
        nwaService = ContactDetailsActivator.getNotifyWhenAvailableService();
    }

    /**
     * @see AbstractPluginComponent#getPositionIndex()
     */
    @Override
    public int getPositionIndex()
    {
        // Base 11 plus the shared offset, e.g. IM enabled for a non-group contact and conference
        // invites by IM enabled gives 11 + 1 + 2 = 14.
        return BASE_INDEX + getAdditionalIndex();
    }

    @Override
    protected void actionPerformed(MetaContact mc) {
        // Overriding this method to do nothing; the ActionListener of the
        // JCheckBoxMenuItem constructed in getComponent is responsible
        // for handling the click.
    }

    @Override
    protected Window createGroupContactDetailsWindow(Contact groupContact,
                                                     UIService uiService) {
        // Not reached on a click, because actionPerformed is overridden; a null window is skipped
        // by the base class anyway.
        return null;
    }

    @Override
    protected ContactDisplayerType getDisplayType() {
        return ContactDisplayerType.ALERT;
    }

    /**
     * Obtains the menu item.
     *
     * @see ContactDetailsMenuItem#getComponent()
     */
    @Override
    public Object getComponent()
    {
        // Read into a local once so the listener keeps the contact this item was built for, even
        // if setCurrentContact changes the field later.
        MetaContact mc = mMetaContact;
        sLog.info("Get component with contact: " + mMetaContact);
        if(mc == null || mc.getIMContact() == null) {
            sLog.debug("No IM contact");
            // A null component means no item is added for contacts without an IM contact.
            return null;
        }

        JCheckBoxMenuItem menuItem =
                new JCheckBoxMenuItem(Resources.getString("service.gui.contactavailable.NOTIFY_WHEN_AVAILABLE"));
        ScaleUtils.scaleFontAsDefault(menuItem);

        // The contact is already available, so the item is shown disabled.
        if (mc.getIMContact().getPresenceStatus().isAvailableForCalls()) {
            sLog.debug("Contact is already online");
            menuItem.setEnabled(false);
            return menuItem;
        }

        // Tick the item if this contact is already being watched
        boolean isBeingWatched =
            nwaService.isContactBeingWatched(mc.getIMContact());
        menuItem.setSelected(isBeingWatched);

        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sLog.user("Right-clicked on contact " +
                          Hasher.logHasher(mc.getDisplayName()) + " and " +
                          "'Notify when available'");
                // Looked up again at click time, since the IM contact may be gone by the time the
                // item is clicked.
                Contact imContact = mc.getIMContact();
                if (imContact == null) {
                    sLog.error("No IM contact in " + mc);
                    return;
                }

                // Watch state is re-read on each click rather than using isBeingWatched, so the
                // toggle follows the current state and not the state when the menu was built.
                final boolean contactAlreadyBeingWatched =
                    nwaService.isContactBeingWatched(mc.getIMContact());
                sLog.debug("Contact already being watched? " + contactAlreadyBeingWatched);

                if (!contactAlreadyBeingWatched) {
                    // Start watching the contact's presence status
                    nwaService.startWatchingContact(imContact);
                } else {
                    // Stop watching on it
                    nwaService.stopWatchingContact(imContact);
                }
            }
        };

        menuItem.addActionListener(actionListener);

        return menuItem;
    }

}
