package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * The menu that invites a contact to a meeting: start a meeting with the
 * contact now, or choose who else to invite first; while a meeting is on,
 * add the contact to it.
 */
public class CreateConferenceMenu
{
    private static final Logger sLog = Logger.getLogger(CreateConferenceMenu.class);

    /**
     * The contact to invite.
     */
    private final MetaContact mMetaContact;

    /**
     * Creates the menu for a contact.
     *
     * @param metaContact the contact to invite
     */
    public CreateConferenceMenu(MetaContact metaContact)
    {
        mMetaContact = metaContact;
    }

    /**
     * Whether contacts can be invited to meetings over IM: the user has
     * meetings and IM.
     *
     * @return whether they can
     */
    public static boolean isConferenceInviteByImEnabled()
    {
        ConferenceService conferenceService = getConferenceService();
        return conferenceService != null
               && conferenceService.isFullServiceEnabled()
               && ConfigurationUtils.isImEnabled();
    }

    /**
     * Returns the menu, placed under a component.
     *
     * @param invoker the component the menu is shown under
     * @return the menu (not yet visible)
     */
    public JPopupMenu getJPopupMenu(Component invoker)
    {
        JPopupMenu menu = new JPopupMenu();
        ConferenceService conferenceService = getConferenceService();

        if (conferenceService != null && conferenceService.isConferenceCreated())
        {
            menu.add(createItem("service.gui.conf.ADD_TO_CONFERENCE", true));
        }
        else
        {
            menu.add(createItem("service.gui.conf.START_NOW", true));
            menu.add(createItem("service.gui.conf.START_CONFERENCE", false));
        }

        menu.setInvoker(invoker);
        if (invoker != null && invoker.isShowing())
        {
            menu.setLocation(invoker.getLocationOnScreen().x,
                             invoker.getLocationOnScreen().y + invoker.getHeight());
        }
        return menu;
    }

    /**
     * Creates an item of the menu.
     *
     * @param textKey the key of its text
     * @param createImmediately whether the meeting starts at once with the
     * contact, or the user first chooses who else to invite
     * @return the item
     */
    private JMenuItem createItem(String textKey, final boolean createImmediately)
    {
        JMenuItem item = new ResMenuItem(textKey);
        ScaleUtils.scaleFontAsDefault(item);
        item.addActionListener(e ->
        {
            sLog.user(textKey + " clicked for a contact");
            ConferenceService conferenceService = getConferenceService();
            if (conferenceService != null)
            {
                conferenceService.createOrAdd(mMetaContact, createImmediately);
            }
        });
        return item;
    }

    /**
     * @return the meeting service, or null if there is none
     */
    private static ConferenceService getConferenceService()
    {
        return DesktopUtilActivator.bundleContext == null ? null :
            ServiceUtils.getService(DesktopUtilActivator.bundleContext, ConferenceService.class);
    }
}
