package net.java.dalvinix.communicator.service.contactlist;

import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A group of meta contacts and subgroups, standing for the protocol groups
 * of the same name.
 */
public interface MetaContactGroup
{
    /**
     * Returns the meta contacts of the group.
     *
     * @return the meta contacts
     */
    Iterator<MetaContact> getChildContacts();

    /**
     * Returns the number of meta contacts of the group.
     *
     * @return the number
     */
    int countChildContacts();

    /**
     * Returns the subgroups.
     *
     * @return the subgroups
     */
    Iterator<MetaContactGroup> getSubgroups();

    /**
     * Returns the name of the group.
     *
     * @return the name
     */
    String getGroupName();

    /**
     * Returns the parent group.
     *
     * @return the parent, or null for the root
     */
    MetaContactGroup getParentMetaContactGroup();

    /**
     * Whether the group is stored.
     *
     * @return whether it is
     */
    boolean isPersistent();

    /**
     * Returns the protocol groups of a provider that this group stands for.
     *
     * @param provider the provider
     * @return the groups
     */
    Iterator<ContactGroup> getContactGroupsForProvider(ProtocolProviderService provider);
}
