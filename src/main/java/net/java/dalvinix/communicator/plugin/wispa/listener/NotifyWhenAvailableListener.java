package net.java.dalvinix.communicator.plugin.wispa.listener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens to the notify-when-available service: when the watching state of a contact changes,
 * tells WISPA that its meta contact changed.
 */
public class NotifyWhenAvailableListener implements ChangeListener
{
    private static final Logger sLog = Logger.getLogger(NotifyWhenAvailableListener.class);

    /**
     * The service told of the contacts.
     */
    private final WISPAService mWISPAService;

    /**
     * @param wispaService the service to tell of the contacts
     */
    public NotifyWhenAvailableListener(WISPAService wispaService)
    {
        mWISPAService = wispaService;
    }

    /**
     * @param event an event whose source is the contact watched or no longer watched
     */
    @Override
    public void stateChanged(ChangeEvent event)
    {
        MetaContact metaContact = WISPAActivator.getMetaContactListService()
                                                .findMetaContactByContact((Contact) event.getSource());
        if (metaContact == null)
        {
            sLog.debug("No meta contact for the watched contact");
            return;
        }

        mWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, metaContact);
    }
}
