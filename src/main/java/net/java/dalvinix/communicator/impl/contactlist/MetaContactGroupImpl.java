package net.java.dalvinix.communicator.impl.contactlist;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.contactlist.*;
import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A group of meta contacts and subgroups. It stands for the protocol groups
 * (of any number of providers) that have its name; the root stands for the
 * providers' root groups.
 */
public class MetaContactGroupImpl
    implements MetaContactGroup
{
    /** The name of the group. */
    private final String groupName;

    /** The parent group, null for the root. */
    private final MetaContactGroupImpl parent;

    /** The meta contacts of the group. */
    private final List<MetaContactImpl> childContacts = new CopyOnWriteArrayList<>();

    /** The subgroups. */
    private final List<MetaContactGroupImpl> subgroups = new CopyOnWriteArrayList<>();

    /** The protocol groups this group stands for. */
    private final List<ContactGroup> protoGroups = new CopyOnWriteArrayList<>();

    /**
     * Creates a group.
     *
     * @param groupName the name
     * @param parent the parent, null for the root
     */
    MetaContactGroupImpl(String groupName, MetaContactGroupImpl parent)
    {
        this.groupName = groupName;
        this.parent = parent;
    }

    @Override
    public Iterator<MetaContact> getChildContacts()
    {
        return new ArrayList<MetaContact>(childContacts).iterator();
    }

    @Override
    public int countChildContacts()
    {
        return childContacts.size();
    }

    @Override
    public Iterator<MetaContactGroup> getSubgroups()
    {
        return new ArrayList<MetaContactGroup>(subgroups).iterator();
    }

    @Override
    public String getGroupName()
    {
        return groupName;
    }

    @Override
    public MetaContactGroup getParentMetaContactGroup()
    {
        return parent;
    }

    /**
     * A group is stored when one of its protocol groups is.
     */
    @Override
    public boolean isPersistent()
    {
        for (ContactGroup group : protoGroups)
        {
            if (group.isPersistent())
                return true;
        }
        return false;
    }

    @Override
    public Iterator<ContactGroup> getContactGroupsForProvider(ProtocolProviderService provider)
    {
        List<ContactGroup> groups = new ArrayList<>();
        for (ContactGroup group : protoGroups)
        {
            if (group.getProtocolProvider() == provider)
                groups.add(group);
        }
        return groups.iterator();
    }

    /**
     * Returns the subgroup of a name.
     *
     * @param name the name
     * @return the subgroup, or null
     */
    MetaContactGroupImpl getSubgroup(String name)
    {
        for (MetaContactGroupImpl group : subgroups)
        {
            if (Objects.equals(group.getGroupName(), name))
                return group;
        }
        return null;
    }

    /**
     * Returns the meta contacts of this group and of its subgroups.
     *
     * @return the meta contacts
     */
    List<MetaContactImpl> getAllMetaContacts()
    {
        List<MetaContactImpl> all = new ArrayList<>(childContacts);
        for (MetaContactGroupImpl group : subgroups)
            all.addAll(group.getAllMetaContacts());
        return all;
    }

    /**
     * Returns this group and all groups below it.
     *
     * @return the groups
     */
    List<MetaContactGroupImpl> getAllGroups()
    {
        List<MetaContactGroupImpl> all = new ArrayList<>();
        all.add(this);
        for (MetaContactGroupImpl group : subgroups)
            all.addAll(group.getAllGroups());
        return all;
    }

    void addMetaContact(MetaContactImpl metaContact)
    {
        if (!childContacts.contains(metaContact))
            childContacts.add(metaContact);
        metaContact.setParentGroup(this);
    }

    boolean removeMetaContact(MetaContactImpl metaContact)
    {
        return childContacts.remove(metaContact);
    }

    void addSubgroup(MetaContactGroupImpl group)
    {
        subgroups.add(group);
    }

    boolean removeSubgroup(MetaContactGroupImpl group)
    {
        return subgroups.remove(group);
    }

    boolean containsProtoGroup(ContactGroup group)
    {
        return protoGroups.contains(group);
    }

    void addProtoGroup(ContactGroup group)
    {
        if (!protoGroups.contains(group))
            protoGroups.add(group);
    }

    void removeProtoGroup(ContactGroup group)
    {
        protoGroups.remove(group);
    }

    /**
     * Removes the protocol groups of a provider.
     *
     * @param provider the provider
     */
    void removeProtoGroupsForProvider(ProtocolProviderService provider)
    {
        for (ContactGroup group : protoGroups)
        {
            if (group.getProtocolProvider() == provider)
                protoGroups.remove(group);
        }
    }

    @Override
    public String toString()
    {
        return "MetaContactGroup[" + groupName + "]";
    }
}
