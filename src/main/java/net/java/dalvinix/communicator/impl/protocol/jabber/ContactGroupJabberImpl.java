package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A group of the Jabber contact list: the root, a roster group (one level
 * below the root), or the volatile group of contacts not in the roster.
 */
public class ContactGroupJabberImpl
    implements ContactGroup
{
    private String name;

    private final ContactGroupJabberImpl parent;

    private final ProtocolProviderServiceJabberImpl provider;

    /** Whether the group is stored on the server (a roster group or the root). */
    private final boolean persistent;

    private final List<Contact> contacts = new CopyOnWriteArrayList<>();

    private final List<ContactGroup> subgroups = new CopyOnWriteArrayList<>();

    /**
     * @param name the group's name
     * @param parent the parent group, null for the root
     * @param provider the provider
     * @param persistent whether the group is stored on the server
     */
    public ContactGroupJabberImpl(String name,
                                  ContactGroupJabberImpl parent,
                                  ProtocolProviderServiceJabberImpl provider,
                                  boolean persistent)
    {
        this.name = name;
        this.parent = parent;
        this.provider = provider;
        this.persistent = persistent;
    }

    @Override
    public Iterator<ContactGroup> subgroups()
    {
        return subgroups.iterator();
    }

    @Override
    public int countSubgroups()
    {
        return subgroups.size();
    }

    @Override
    public ContactGroup getGroup(int index)
    {
        return subgroups.get(index);
    }

    @Override
    public ContactGroup getGroup(String groupName)
    {
        for (ContactGroup group : subgroups)
        {
            if (group.getGroupName().equals(groupName))
                return group;
        }
        return null;
    }

    @Override
    public Iterator<Contact> contacts()
    {
        return contacts.iterator();
    }

    @Override
    public int countContacts()
    {
        return contacts.size();
    }

    @Override
    public Contact getContact(String id)
    {
        for (Contact contact : contacts)
        {
            if (contact.getAddress().equalsIgnoreCase(id))
                return contact;
        }
        return null;
    }

    /**
     * @param contact a contact to hold
     */
    void addContact(Contact contact)
    {
        if (!contacts.contains(contact))
            contacts.add(contact);
    }

    /**
     * @param contact a contact no longer held
     * @return whether it was held
     */
    boolean removeContact(Contact contact)
    {
        return contacts.remove(contact);
    }

    /**
     * @param group a subgroup to hold
     */
    void addSubgroup(ContactGroup group)
    {
        subgroups.add(group);
    }

    /**
     * @param group a subgroup no longer held
     */
    void removeSubgroup(ContactGroup group)
    {
        subgroups.remove(group);
    }

    /**
     * @param name the group's new name
     */
    void setGroupName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean canContainSubgroups()
    {
        return parent == null;
    }

    @Override
    public String getGroupName()
    {
        return name;
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return provider;
    }

    @Override
    public ContactGroup getParentContactGroup()
    {
        return parent;
    }

    @Override
    public boolean isPersistent()
    {
        return persistent;
    }

    @Override
    public String getUID()
    {
        return name;
    }

    @Override
    public boolean isResolved()
    {
        return true;
    }

    @Override
    public String getPersistentData()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "ContactGroupJabberImpl[" + name + ", " + contacts.size() + " contacts]";
    }
}
