/*
 * Implements MetaContactListService with no fields, so nothing one call does is seen by a later
 * call. Lookups give null, the async check gives false, and the changing methods drop their
 * arguments without throwing MetaContactListException. A subclass overrides only the methods its
 * caller reaches and inherits these results for the rest. A caller that iterates or dereferences
 * an inherited result gets a NullPointerException.
 */
package net.java.dalvinix.communicator.service.contactlist;

import java.util.*;

import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A meta contact list with no data: every method returns null, false or 0,
 * or does nothing. Tests extend it to make lists with only the behaviour
 * they need.
 */
public class MetaContactListSkeleton
    implements MetaContactListService
{
    @Override
    public MetaContactGroup getRoot()
    {
        // There is no root group, so code that walks the group tree from here needs this
        // overridden first.
        return null;
    }

    @Override
    public List<MetaContact> getDisplayableContactList()
    {
        // Null rather than an empty list, so a caller that loops over the result fails instead of
        // seeing no contacts.
        return null;
    }

    @Override
    public MetaContact findMetaContactByContact(Contact contact)
    {
        // Null is also the interface's answer for an unknown contact, so callers treat the contact
        // as not in the list.
        return null;
    }

    @Override
    public MetaContact findMetaContactByContact(String contactAddress, String accountID)
    {
        return null;
    }

    @Override
    public MetaContact findMetaContactByMetaUID(String metaContactID)
    {
        return null;
    }

    @Override
    public List<MetaContact> findMetaContactByNumber(String number)
    {
        // Null, not an empty list, so a caller that checks isEmpty fails before it can see that
        // there was no match.
        return null;
    }

    @Override
    public List<MetaContact> findMetaContactByEmail(String email)
    {
        return null;
    }

    @Override
    public MetaContact findMetaContactForSmsNumber(String smsNumber)
    {
        return null;
    }

    @Override
    public Iterator<MetaContact> findAllMetaContactsForProvider(ProtocolProviderService protocolProvider)
    {
        // Null even for a null provider, which the interface uses to mean all providers.
        return null;
    }

    @Override
    public MetaContactGroup findMetaContactGroupByContactGroup(ContactGroup contactGroup)
    {
        return null;
    }

    @Override
    public boolean hasProcessedAllAsyncEvents(MetaContact metaContact)
    {
        // False reports that changes are still pending, whatever meta contact is passed.
        return false;
    }

    @Override
    public MetaContact createMetaContact(ProtocolProviderService provider, MetaContactGroup contactGroup, String contactID)
        throws MetaContactListException
    {
        // No contact is created on the provider and nothing is thrown, so a caller gets null
        // rather than an error code.
        return null;
    }

    /**
     * The meta contact gains no contact, and no listener hears of one.
     */
    @Override
    public void addNewContactToMetaContact(ProtocolProviderService provider, MetaContact metaContact, String contactID)
        throws MetaContactListException
    {
    }

    /**
     * Neither overload moves anything or reports an error, so the contact stays in the meta
     * contact it had.
     */
    @Override
    public void moveContact(Contact contact, MetaContact newParent) throws MetaContactListException
    {
    }

    @Override
    public void moveContact(Contact contact, MetaContactGroup newParent)
        throws MetaContactListException
    {
    }

    @Override
    public void removeContact(Contact contact) throws MetaContactListException
    {
    }

    @Override
    public void removeMetaContact(MetaContact metaContact) throws MetaContactListException
    {
    }

    @Override
    public void renameMetaContact(MetaContact metaContact, String newName)
    {
    }

    /**
     * Listeners are not kept, so no event ever reaches them and removing one has no effect.
     */
    @Override
    public void addMetaContactListListener(MetaContactListListener listener)
    {
    }

    @Override
    public void removeMetaContactListListener(MetaContactListListener listener)
    {
    }
}
