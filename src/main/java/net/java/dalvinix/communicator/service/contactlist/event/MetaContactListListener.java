package net.java.dalvinix.communicator.service.contactlist.event;

import java.util.EventListener;

/**
 * Told of the changes of the meta contact list: meta contacts added,
 * removed, changed, renamed, moved, and protocol contacts added to, removed
 * from, changed in and moved between meta contacts.
 */
public interface MetaContactListListener
    extends EventListener
{
    /**
     * A meta contact was added.
     *
     * @param evt the event
     */
    void metaContactAdded(MetaContactEvent evt);

    /**
     * A meta contact was removed.
     *
     * @param evt the event
     */
    void metaContactRemoved(MetaContactEvent evt);

    /**
     * A detail of a meta contact changed.
     *
     * @param evt the event
     */
    void metaContactModified(MetaContactModifiedEvent evt);

    /**
     * A meta contact was renamed.
     *
     * @param evt the event
     */
    void metaContactRenamed(MetaContactRenamedEvent evt);

    /**
     * A meta contact moved to another group.
     *
     * @param evt the event
     */
    void metaContactMoved(MetaContactMovedEvent evt);

    /**
     * The avatar of a meta contact changed.
     *
     * @param evt the event
     */
    void metaContactAvatarUpdated(MetaContactAvatarUpdateEvent evt);

    /**
     * A protocol contact was added to a meta contact.
     *
     * @param evt the event
     */
    void protoContactAdded(ProtoContactEvent evt);

    /**
     * A protocol contact was removed from a meta contact.
     *
     * @param evt the event
     */
    void protoContactRemoved(ProtoContactEvent evt);

    /**
     * A protocol contact of a meta contact changed.
     *
     * @param evt the event
     */
    void protoContactModified(ProtoContactEvent evt);

    /**
     * A protocol contact moved to another meta contact.
     *
     * @param evt the event
     */
    void protoContactMoved(ProtoContactEvent evt);
}
