package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.protocol.AbstractOperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presence opset for group contacts. Contacts live only in the local map, keyed by their UID
 * address. There are no server stored groups and no presence of its own, so the group and status
 * methods below do nothing or return null.
 */
public class OperationSetPersistentPresenceGroupContactsImpl
    extends AbstractOperationSetPersistentPresence<ProtocolProviderServiceGroupContactsImpl>
{
	private static final Logger sLog = Logger.getLogger(OperationSetPersistentPresenceGroupContactsImpl.class);

	/**
	 * The Map of GroupContacts we are subscribed to, indexed by their address
	 * (which is a UID and not actually a URI).
	 */
	protected ConcurrentHashMap<String, Contact> mGroupContacts = new ConcurrentHashMap<String, Contact>();

	/**
	 * Creates an instance of this operation set and initialises it.
	 *
	 * @param provider The protocol provider that this opset is to be associated with.
	 */
	protected OperationSetPersistentPresenceGroupContactsImpl(ProtocolProviderServiceGroupContactsImpl provider)
	{
	    super(provider);
	}

	/**
	 * Create our local representation of a Group Contact.  The address
	 * in this case is a UID, not an actual URI as there is no valid IM address to use
	 * for a Group Contact.
	 */
	@Override
	public void subscribe(String contactIdentifier) throws IllegalArgumentException,
	                                                       IllegalStateException,
	                                                       OperationFailedException
	{
    	// Every group contact goes under the provider's single group.
    	subscribe(parentProvider.getGroup(),
    			  contactIdentifier);
	}

    @Override
    public void subscribe(ContactGroup parent, String contactIdentifier) throws
        IllegalArgumentException, IllegalStateException
    {
		GroupContact groupContact = new GroupContact(contactIdentifier,
            			                             parentProvider,
            			                             (GroupContactGroup) parent);
		sLog.debug("Subscribed group contact: " + groupContact);
		// An existing contact with the same identifier is replaced. No subscription event fires
		// here; createGroupContact fires it once the contact is filled in.
		mGroupContacts.put(contactIdentifier, groupContact);
    }

    @Override
    public void unsubscribe(Contact contact) throws IllegalArgumentException, IllegalStateException
    {
        sLog.debug("Unsubscribe group contact: " + contact);
        // Removing an unknown address changes nothing, but the event still fires.
        mGroupContacts.remove(contact.getAddress());

        // Inform subscription listeners
        fireSubscriptionEvent(contact,
                              parentProvider.getGroup(),
                              2);
    }

	@Override
	public void createServerStoredContactGroup(ContactGroup parent, String groupName)
	{
		// There are no server stored groups
		return;
	}

	@Override
	public void removeServerStoredContactGroup(ContactGroup group)
	{
		// There are no server stored groups
		return;
	}

	@Override
	public void renameServerStoredContactGroup(ContactGroup group, String newName)
	{
		// There are no server stored groups
		return;
	}

	@Override
	public void moveContactToGroup(Contact contactToMove, ContactGroup newParent)
	{
		// There are no server stored groups
		return;
	}

	@Override
	public ContactGroup getServerStoredContactListRoot()
	{
		return parentProvider.getGroup();
	}

    @Override
    public Contact createUnresolvedContact(String address, String persistentData)
    {
    	return createUnresolvedContact(address,
    			                       persistentData,
                                       parentProvider.getGroup());
    }

	/**
	 * Create an unresolved contact - we will resolve later
	 */
	@Override
	public Contact createUnresolvedContact(String address,
									       String persistentData,
									       ContactGroup parentGroup)
	{
		GroupContact groupContact = null;

		try
		{
			// persistentData must parse as a JSON object. If parsing fails, nothing is stored and
			// null is returned.
			groupContact = new GroupContact(new JSONObject(persistentData),
											address,
				                            parentProvider,
				                            (GroupContactGroup) parentGroup);
			mGroupContacts.put(address, groupContact);
		}
		catch (JSONException e)
		{
			sLog.error("Unable to create unresolved contact from persistent data", e);
		}

		sLog.debug("Created unresolved group contact " + groupContact);

		return groupContact;
	}

	@Override
	public ContactGroup createUnresolvedContactGroup(String groupUID,
													 String persistentData,
													 ContactGroup parentGroup)
	{
		// There are no server stored contact groups
		return null;
	}

	@Override
	public PresenceStatus getPresenceStatus()
	{
		return null;
	}

	@Override
	public void publishPresenceStatus(PresenceStatus status, String statusMessage) throws
		IllegalArgumentException, IllegalStateException
	{
        return;
    }

    @Override
    public Iterator<PresenceStatus> getSupportedStatusSet()
    {
        return null;
    }

    @Override
    public PresenceStatus queryContactStatus(String contactIdentifier) throws
            IllegalArgumentException, IllegalStateException
    {
        return null;
    }

	@Override
	public Contact findContactByID(String contactID)
	{
		// Null for an address that was neither subscribed nor loaded.
		return mGroupContacts.get(contactID);
	}

	/**
	 * We don't use authorization in the group contacts protocol so any
	 * authorization handler registered gets ignored.
	 */
	@Override
	public void setAuthorizationHandler(AuthorizationHandler handler)
	{
		return;
	}

	@Override
	public String getCurrentStatusMessage()
	{
	    return null;
	}

    @Override
    public Iterator<Contact> getAllContacts()
    {
        return mGroupContacts.values().iterator();
    }

    @Override
    public int numberContacts()
    {
    	return mGroupContacts.size();
    }

    /**
     * Marks every stored contact resolved, including ones created through subscribe, and fires a
     * subscription event for each.
     */
    @Override
    public void finishedLoadingUnresolvedContacts()
    {
        sLog.debug("Finished loading unresolved contacts");
        for (Contact contact : mGroupContacts.values())
        {
            ((GroupContact) contact).setResolved();

            // Inform subscription listeners that the contact is now resolved
            fireSubscriptionEvent(contact,
                                  contact.getParentContactGroup(),
                                  SubscriptionEvent.SUBSCRIPTION_RESOLVED);
        }
    }
}
