/*
 * Turns every meta contact list event into a CONTACTS notification to the WISPA service, carrying
 * the affected meta contact. Removal is the only event sent as DELETED; additions, edits, renames,
 * moves, avatar changes and every change to a protocol contact under a meta contact go out as DATA
 * through contactUpdated. No state is kept apart from the service passed to the constructor.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactAvatarUpdateEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactMovedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens to the meta contact list and tells WISPA of each contact that changed (CONTACTS/DATA)
 * or was removed (CONTACTS/DELETED).
 */
public class WISPAContactListListener implements MetaContactListListener
{
    private static final Logger sLog = Logger.getLogger(WISPAContactListListener.class);

    /**
     * The service told of the contacts.
     */
    private final WISPAService mWISPAService;

    /**
     * @param wispaService the service to tell of the contacts
     */
    public WISPAContactListListener(WISPAService wispaService)
    {
        mWISPAService = wispaService;
    }

    @Override
    public void metaContactAdded(MetaContactEvent evt)
    {
        // An added contact is sent as DATA just like an update, so the receiver sees no separate
        // add action.
        contactUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactRemoved(MetaContactEvent evt)
    {
        sLog.debug("Meta contact removed");
        // The removed meta contact is still passed as the data, which is the only thing that tells
        // the receiver which contact went away.
        mWISPAService.notify(WISPANamespace.CONTACTS,
                             WISPAAction.DELETED,
                             evt.getSourceMetaContact());
    }

    @Override
    public void metaContactModified(MetaContactModifiedEvent evt)
    {
        contactUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactRenamed(MetaContactRenamedEvent evt)
    {
        contactUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactMoved(MetaContactMovedEvent evt)
    {
        contactUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactAvatarUpdated(MetaContactAvatarUpdateEvent evt)
    {
        contactUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void protoContactAdded(ProtoContactEvent evt)
    {
        // Protocol contact events are reported against their parent meta contact from getParent,
        // so removing a protocol contact sends the parent as updated data rather than deleting it.
        contactUpdated(evt.getParent());
    }

    @Override
    public void protoContactRemoved(ProtoContactEvent evt)
    {
        contactUpdated(evt.getParent());
    }

    @Override
    public void protoContactModified(ProtoContactEvent evt)
    {
        contactUpdated(evt.getParent());
    }

    @Override
    public void protoContactMoved(ProtoContactEvent evt)
    {
        contactUpdated(evt.getParent());
    }

    /**
     * Tells WISPA that a meta contact changed.
     */
    private void contactUpdated(MetaContact metaContact)
    {
        sLog.debug("Meta contact updated");
        // Every path other than removal ends here, so changing the namespace or action used for
        // updates only needs this one call.
        mWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, metaContact);
    }
}
