/*
 * Acts as the single, flat contact group for the group contacts provider. It has no subgroups and
 * no parent, and reports a fixed name and UID. Every contact query is passed to the persistent
 * presence operation set given at construction, so results always reflect that set's current
 * contents.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.ArrayList;
import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

public class GroupContactGroup implements ContactGroup
{
    /** The protocol provider that owns this group */
    private final ProtocolProviderService mProvider;

    /** The operation set holding the contacts */
    private OperationSetPersistentPresenceGroupContactsImpl mOperationSet;

    /** Subgroups - always empty */
    private final ArrayList<ContactGroup> mSubGroups = new ArrayList<>();


    /**
     * Create the ContactGroup
     * @param provider the provider
     * @param operationSet the operation set for the protocol
     */
    GroupContactGroup( ProtocolProviderService provider,
                       OperationSetPersistentPresenceGroupContactsImpl operationSet)
    {
        mProvider = provider;
        // Only a reference to the operation set is kept, so contacts(), countContacts() and
        // getContact() read it live rather than from a snapshot.
        mOperationSet = operationSet;
    }


    @Override
    public Iterator<ContactGroup> subgroups()
    {
        return mSubGroups.iterator();
    }


    @Override
    public int countSubgroups()
    {
        return mSubGroups.size();
    }


    @Override
    public ContactGroup getGroup(int index)
    {
        // Nothing ever adds to mSubGroups, so ArrayList.get throws IndexOutOfBoundsException for
        // every index, including 0.
        return mSubGroups.get( index );
    }


    @Override
    public ContactGroup getGroup(String groupName)
    {
        // Returns null for any name because there are no subgroups to match.
        return null;
    }


    @Override
    public Iterator<Contact> contacts()
    {
        return mOperationSet.getAllContacts();
    }


    @Override
    public int countContacts()
    {
        return mOperationSet.numberContacts();
    }


    @Override
    public Contact getContact(String id)
    {
        return mOperationSet.findContactByID( id );
    }


    @Override
    public boolean canContainSubgroups()
    {
        return false;
    }


    @Override
    public String getGroupName()
    {
        // The name is the same fixed string that getUID() returns, so every instance reports
        // identical values.
        return "GroupContactGroup";
    }


    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return mProvider;
    }


    @Override
    public ContactGroup getParentContactGroup()
    {
        // Returns null because this group sits at the top level.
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
        return "GroupContactGroup";
    }


    @Override
    public boolean isResolved()
    {
        return true;
    }


    @Override
    public String getPersistentData()
    {
        // Returns null because the group keeps no data of its own to save.
        return null;
    }

}
