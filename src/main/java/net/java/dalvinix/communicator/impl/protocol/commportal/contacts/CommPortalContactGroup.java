package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import java.util.Collections;
import java.util.Iterator;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * The root group of a CommPortal contact provider, and its only one: it
 * holds all the contacts its provider's data handler keeps, and no
 * subgroups.
 */
public class CommPortalContactGroup implements ContactGroup
{
    /**
     * The provider whose contacts this group holds.
     */
    private final AbstractCPContactProtocolProviderService mProvider;

    /**
     * Creates the root group of a provider.
     *
     * @param provider the provider
     */
    public CommPortalContactGroup(AbstractCPContactProtocolProviderService provider)
    {
        mProvider = provider;
    }

    @Override
    public Iterator<ContactGroup> subgroups()
    {
        return Collections.emptyIterator();
    }

    @Override
    public int countSubgroups()
    {
        return 0;
    }

    @Override
    public ContactGroup getGroup(int index)
    {
        return null;
    }

    @Override
    public ContactGroup getGroup(String groupName)
    {
        return null;
    }

    @Override
    public Iterator<Contact> contacts()
    {
        return mProvider.getDataHandler().getAllContacts();
    }

    @Override
    public int countContacts()
    {
        return mProvider.getDataHandler().numberContacts();
    }

    @Override
    public Contact getContact(String id)
    {
        return mProvider.getDataHandler().findContactByID(id);
    }

    @Override
    public boolean canContainSubgroups()
    {
        return false;
    }

    /**
     * The root group has the name of the provider's protocol.
     */
    @Override
    public String getGroupName()
    {
        return mProvider.getProtocolName();
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return mProvider;
    }

    @Override
    public ContactGroup getParentContactGroup()
    {
        return null;
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public String getUID()
    {
        return getGroupName();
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
        return "CommPortalContactGroup " + getGroupName();
    }
}
