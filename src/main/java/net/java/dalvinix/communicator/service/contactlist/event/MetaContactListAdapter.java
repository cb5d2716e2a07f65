/*
 * Implements each of the ten MetaContactListListener callbacks with an empty body, so a subclass
 * overrides only the events it handles and the rest are ignored. Adding a method to the listener
 * needs a matching body here, or this class stops compiling.
 */
package net.java.dalvinix.communicator.service.contactlist.event;

/**
 * A meta contact list listener whose methods do nothing, to extend.
 */
public class MetaContactListAdapter
    implements MetaContactListListener
{
    @Override
    public void metaContactAdded(MetaContactEvent evt)
    {
    }

    @Override
    public void metaContactRemoved(MetaContactEvent evt)
    {
    }

    @Override
    public void metaContactModified(MetaContactModifiedEvent evt)
    {
    }

    @Override
    public void metaContactRenamed(MetaContactRenamedEvent evt)
    {
    }

    @Override
    public void metaContactMoved(MetaContactMovedEvent evt)
    {
    }

    @Override
    public void metaContactAvatarUpdated(MetaContactAvatarUpdateEvent evt)
    {
    }

    /**
     * The protocol contact callbacks get a ProtoContactEvent, whose getParent gives the new meta
     * contact, or the old one after a removal.
     */
    @Override
    public void protoContactAdded(ProtoContactEvent evt)
    {
    }

    @Override
    public void protoContactRemoved(ProtoContactEvent evt)
    {
    }

    @Override
    public void protoContactModified(ProtoContactEvent evt)
    {
    }

    @Override
    public void protoContactMoved(ProtoContactEvent evt)
    {
    }
}
