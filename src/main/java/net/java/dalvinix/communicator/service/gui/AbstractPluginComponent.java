package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * Base of the plugin components: keeps the container the component goes
 * in; by default it has no constraint, goes at the end and ignores the
 * current contact.
 */
public abstract class AbstractPluginComponent
    implements PluginComponent
{
    /** The container the component goes in. */
    private final Container container;

    /**
     * Creates a component for a container.
     *
     * @param container the container
     */
    protected AbstractPluginComponent(Container container)
    {
        this.container = container;
    }

    @Override
    public Container getContainer()
    {
        return container;
    }

    @Override
    public String getConstraints()
    {
        return null;
    }

    @Override
    public int getPositionIndex()
    {
        return -1;
    }

    @Override
    public void setCurrentContact(Contact contact)
    {
    }

    @Override
    public void setCurrentContact(MetaContact metaContact)
    {
    }

    @Override
    public void setCurrentContactGroup(MetaContactGroup metaGroup)
    {
    }
}
