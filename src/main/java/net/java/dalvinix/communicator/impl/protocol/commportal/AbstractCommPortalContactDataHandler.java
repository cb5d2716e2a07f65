package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.impl.protocol.commportal.contacts.CommPortalContactGroup;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.gui.ContactSyncBarService;
import net.java.dalvinix.communicator.service.protocol.AbstractOperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract contact handling stuff for both CTD and contacts protocols
 *
 */
public abstract class AbstractCommPortalContactDataHandler extends
        AbstractOperationSetPersistentPresence<AbstractCPContactProtocolProviderService>
        implements OperationSetServerStoredContactInfo, StateDumper
{
    private static final Logger sLog = Logger.getLogger(AbstractCommPortalContactDataHandler.class);
    private static final ContactLogger sContactLog = ContactLogger.getLogger();
    /**
     * the service associated with this hander
     */
    protected final CommPortalService mCommPortalService;

    /**
     * Existing contacts. Access to this must be protected by a high
     * level lock on mGettingContactsLock but callers must hold the lock
     * to both call getAllContacts and operate on the result
     * (as it could be swapped at any time)
     */
    protected volatile ConcurrentHashMap<String, Contact> mContacts = new ConcurrentHashMap<>();

    /**
     * Has the first contact update been received
     */
    private boolean mGotContacts;

    /**
     * Lock to protect {@link #mContacts}
     */
    protected final Object mGettingContactsLock = new Object();

    /**
     * Needs the activator to have started, since both the CommPortal service and the bundle
     * context used to register this as a state dumper come from its statics.
     */
    public AbstractCommPortalContactDataHandler(AbstractCPContactProtocolProviderService provider)
    {
        super(provider);
        sLog.debug("Creating CommPortalContactDataHandler hash: "+this+", "+hashCode());
        mCommPortalService = CommPortalProtocolActivator.getCommPortalService();

        DiagnosticsServiceRegistrar.registerStateDumper(this,
                                        CommPortalProtocolActivator.getBundleContext());
    }

    public abstract void init();

    public abstract void stop();

    public abstract boolean isRegistered();

    /**
     * Compare all contacts received from the server with existing
     * contacts and work out who has been deleted, added, and edited.
     * Also update the mContacts member variable. Fire various events.
     * @param contactsArray the contacts received from the server
     */
    public void compareNewAndExistingContacts(JSONArray contactsArray)
    {
        // The steps run in a fixed order: classify under the lock and swap maps, then fire edits,
        // then pair deletes with adds, then plain deletes, new contacts and resolutions.
        CommPortalContactGroup group = parentProvider.getGroup();
        // Anything to do with contacts triggers this event
        fireContactSyncEvent();
        // Construct lists of all the changed Contacts.
        ArrayList<AbstractCPContact> newContacts = new ArrayList<>();
        ArrayList<AbstractCPContact> deletedContacts = new ArrayList<>();
        ArrayList<AbstractCPContact> editedContacts = new ArrayList<>();
        ArrayList<AbstractCPContact> resolvedContacts = new ArrayList<>();
        // We'll swap this in at the end into place of the mContacts
        ConcurrentHashMap<String, Contact> newContactsMap = new ConcurrentHashMap<>();

        final int contacts = contactsArray.length();
        sLog.info("Got some contact from the server "+contacts);
        ConcurrentHashMap<String, Contact> oldContactMap;

        // The lock covers only classifying and swapping mContacts. Events are fired after it is
        // released, using the lists built here, so listeners never run while the lock is held.
        synchronized (mGettingContactsLock)
        {
            // Once this is set, createUnresolvedContact stops building contacts from persisted
            // data and only looks up the current map.
            mGotContacts = true;
            // Firstly fill in all of the data with each Contact
            for(int i = 0; i < contacts; i++)
            {
                // optJSONObject gives null for an entry that is not a JSON object. An entry for
                // which createContactFromJSON returns null is dropped, and if it was known before
                // it is reported deleted.
                final JSONObject jsonContact = contactsArray.optJSONObject(i);
                final AbstractCPContact serverContact = createContactFromJSON(group, jsonContact, true);

                if(serverContact != null)
                {
                    String uid = serverContact.getAddress();
                    // Keyed by address. If the server sends two entries with one address, the
                    // later one wins in the map, though each is still classified.
                    newContactsMap.put(uid, serverContact);
                    AbstractCPContact localContact = (AbstractCPContact) mContacts.get(uid);
                    // If we don't have a contact so the server
                    // one is new
                    if(localContact == null)
                        newContacts.add(serverContact);
                    // if the server Contact does not exactly equal
                    // the local one the server one is edited
                    else if (!localContact.equals(serverContact))
                        editedContacts.add(serverContact);
                    // if the local is not resolved and is edited
                    // then there was an edit that is now finished
                    else if (!localContact.isResolved())
                    {
                        // This marks the old instance. The new map keeps the server instance,
                        // which was created resolved.
                        localContact.setResolved(true);
                        resolvedContacts.add(serverContact);
                    }
                }
            }

            // See if we have any left over, i.e. deleted contacts
            for(String key : mContacts.keySet())
            {
                // Anything known locally but absent from this update counts as deleted, so an
                // empty array reports every existing contact as deleted.
                if(!newContactsMap.containsKey(key))
                {
                    Contact oldContact = mContacts.get(key);
                    deletedContacts.add((AbstractCPContact) oldContact);
                }
            }

            // In sync code so replace contacts asap
            oldContactMap = mContacts;
            // A new map is swapped in rather than the old one being edited, so iterators already
            // handed out by getAllContacts keep walking the old set.
            mContacts = newContactsMap;
        }
        // I don't want to write a new equals for working out
        // if this is a new or someone else's new, or indeed to
        // compare the previous opposite and work it out
        sLog.info("Dealing with edited contacts "+editedContacts.size());
        // Edits are fired first and look up the previous instance in the old map, which stays
        // intact after the swap.
        for(Contact contact: editedContacts)
        {
            final Contact oldContact = oldContactMap.get(contact.getAddress());
            fireEditedContact(oldContact, contact);
        }

        // We need to work out is there any duplication in deleted and new
        // e.g. a new ID came in and the old deleted. We don't want to "move"
        // contacts if ID is unknown
        ArrayList<Contact> dealtWithNewContacts = new ArrayList<>();
        ArrayList<Contact> dealtWithDelContacts = new ArrayList<>();
        // A new and a deleted contact with equal details are paired as one contact whose address
        // changed. Each new contact takes only the first matching deleted one.
        for(AbstractCPContact newContact : newContacts)
        {
            for(AbstractCPContact delContact : deletedContacts)
            {
                // If details equal
                if(newContact.detailsEqual(delContact))
                {
                    removeAndReplaceContact(newContact, delContact, group);
                    dealtWithDelContacts.add(delContact);
                    dealtWithNewContacts.add(newContact);
                    break;
                }
            }
        }

        // Remove the ones we've dealt with from both lists
        for(Contact contact : dealtWithDelContacts)
            deletedContacts.remove(contact);
        for(Contact contact : dealtWithNewContacts)
            newContacts.remove(contact);

        // Paired contacts were removed above, so only unpaired deletions and additions are fired
        // here.
        sLog.info("Dealing with deleted contacts "+deletedContacts.size());
        for(Contact del : deletedContacts)
        {
            fireDeletedContact(group, del);
        }

        sLog.info("Dealing with new contacts "+newContacts.size());
        for(Contact newContact : newContacts)
        {
            fireNewContact(group, newContact);
        }

        // Resolved events come last and carry the server instance, not the one marked above.
        sLog.info("Dealing with resolved contacts "+resolvedContacts.size());
        for(Contact resolvedContact : resolvedContacts)
        {
            fireResolvedContact(group, resolvedContact);
        }
    }

    /**
     * Create the appropriate Contact type for this protocol id
     * @param group the group the contact belongs to
     * @param jsonContact the contact data
     * @param resolved whether the contact is resolved
     * @return the created contact, or null
     */
    protected abstract AbstractCPContact createContactFromJSON(ContactGroup group,
                                                      JSONObject jsonContact,
                                                      boolean resolved);

    /**
     * Sends SUBSCRIPTION_REMOVED. Failures are logged and not rethrown, so one bad contact does
     * not stop the rest of a batch.
     */
    protected void fireDeletedContact(ContactGroup group, Contact toDelete)
    {
        sContactLog.debug(toDelete, "fireDeletedContact");
        fireContactSyncEvent();
        try
        {
            // We will try and find which contact is
            // associated with this existing contact we're deleting
            final MetaContactListService list = CommPortalProtocolActivator.getMetaContactListService();
            // Prefers the instance the MetaContact holds for this address and provider, so the
            // event names the object listeners already know. Falls back to toDelete when none is
            // found.
            final MetaContact metaContact = list.findMetaContactByContact(toDelete);
            // We will find the child we want to delete
            Contact oldContact = metaContact == null ? null
                    : metaContact.getContact(toDelete.getAddress(), parentProvider);
            oldContact = oldContact == null ? toDelete : oldContact;
            fireSubscriptionEvent(oldContact, group, SubscriptionEvent.SUBSCRIPTION_REMOVED);
        } catch (Exception e)
        {
            sLog.error("Exception firing deleting contact", e);
        }
    }

    /**
     * Sends SUBSCRIPTION_CREATED. As with deletes, failures are only logged.
     */
    private void fireNewContact(ContactGroup group, Contact toAdd)
    {
        sContactLog.debug(toAdd, "fireNewContact");
        fireContactSyncEvent();
        try
        {
            fireSubscriptionEvent(toAdd, group, SubscriptionEvent.SUBSCRIPTION_CREATED);
        } catch (Exception e)
        {
            sLog.error("Exception firing new contact", e);
        }
    }

    /**
     * Unlike the other fire methods, this does not signal the sync bar.
     */
    private void fireResolvedContact(ContactGroup group, Contact toResolve)
    {
        sContactLog.note(toResolve, "fireResolvedContact");
        try
        {
            fireSubscriptionEvent(toResolve, group, SubscriptionEvent.SUBSCRIPTION_RESOLVED);
        } catch (Exception e)
        {
            sLog.error("Exception firing resolved contact", e);
        }
    }

    /**
     * An edit reaches listeners as a delete of the old instance followed by an add of the new one,
     * with the favourite flag carried across.
     */
    protected void fireEditedContact(Contact oldContact, Contact newContact)
    {
        sContactLog.debug(newContact, "fireEditedContact");
        fireContactSyncEvent();
        try
        {
            final MetaContactListService list = CommPortalProtocolActivator.getMetaContactListService();
            MetaContact meta = list.findMetaContactByContact(oldContact);
            // Read while the old contact is still in the list. After the delete below it may no
            // longer resolve to this MetaContact.
            final String name = "contact_is_favorite";
            String isFav = meta == null ? null : meta.getDetail(name);

            fireDeletedContact(parentProvider.getGroup(), oldContact);
            fireNewContact(parentProvider.getGroup(), newContact);

            // Firing an edit event seems to cause the meta contact
            // to re-sort detail lists and destroy some.
            // The main MetaContact resource handler that would recreate
            // them in the correct order is not passed the old contact so
            // cannot re-resolve to a metacontact
            // Find the MetaContact, read the is favorite
            if(Boolean.parseBoolean(isFav))
            {
                sContactLog.debug(newContact, "Copying favorite state from originating MetaContact "+oldContact+"; now "+isFav);
                // Only a true flag is copied. Any other value, including a missing one, leaves the
                // new MetaContact's detail as it is.
                meta = list.findMetaContactByContact(newContact);
                // And set it in the new Contact
                meta.setDetail(name, isFav);
            }
        } catch (Exception e)
        {
            sLog.error("Exception firing edited contact", e);
        }
    }

    /**
     * The sync bar service may be absent, in which case nothing is signalled.
     */
    protected void fireContactSyncEvent()
    {
        ContactSyncBarService contactSyncBarService = CommPortalProtocolActivator.getContactSyncBarService();
        if(contactSyncBarService != null) contactSyncBarService.fireContactEvent();
    }


    /**
     * Used for a contact whose address changed. It reaches listeners as a plain delete and add,
     * not as an edit.
     */
    private void removeAndReplaceContact(Contact newContact, Contact oldContact, ContactGroup group)
    {
        // This is where we delete a unique contact but
        // it's created again under a new ID
        fireDeletedContact(group, oldContact);
        fireNewContact(group, newContact);
    }

    /**
     * Returns an iterator over all contacts.
     *
     * @return an iterator over all contacts.
     */
    @Override
    public Iterator<Contact> getAllContacts()
    {
        // Iterates whichever map is current at call time. A later swap is not seen by this
        // iterator.
        return mContacts.values().iterator();
    }

    public int numberContacts()
    {
        return mContacts.size();
    }

    /**
     * Returns an iterator over all buddy details that are assignable to the
     * specified {@link Class}.
     *
     * @param contact contact whose details are of interest.
     * @param detailClass {@link Class} specifying what sort of detail are we
     * looking for.
     * @return an Iterator over all contact details that are assignable to the
     * specified class.
     */
    @Override
    public <T extends ServerStoredDetails.GenericDetail> Iterator<T> getDetailsAndDescendants(Contact contact,
                                                                          Class<T> detailClass)
    {
        // Passes null, as getAllDetailsForContact does, then filters by assignability, so
        // subclasses of detailClass are included.
        Iterator<ServerStoredDetails.GenericDetail> details = getDetails(contact, null);
        List<T> result = new ArrayList<>();
        while(details.hasNext())
        {
            ServerStoredDetails.GenericDetail detail = details.next();
            if((detailClass).isAssignableFrom(detail.getClass()))
                result.add((T) detail);
        }
        return result.iterator();
    }

    /**
     * Returns an iterator over the details of the specified class
     * that this contact contains.
     *
     * @param contact contact whose details are of interest.
     * @param detailClass the class of the details of interest.
     * @return an Iterator over all requested details, empty if the contact
     * is null.
     */
    @Override
    public Iterator<ServerStoredDetails.GenericDetail> getDetails(Contact contact,
                                              Class<? extends ServerStoredDetails.GenericDetail> detailClass)
    {
        // A null contact yields an empty iterator. A contact of any other type fails this cast.
        final AbstractCPContact cpContact = (AbstractCPContact) contact;
        ArrayList<ServerStoredDetails.GenericDetail> details = cpContact == null ? new ArrayList<>()
                : cpContact.getDetails(detailClass);
        return details.iterator();
    }

    /**
     * Returns an Iterator over the details contained in this container.
     *
     * @param contact contact whose details are of interest.
     * @return an Iterator over the list of details for the contact
     */
    @Override
    public Iterator<ServerStoredDetails.GenericDetail> getAllDetailsForContact(Contact contact)
    {
        return getDetails(contact, null);
    }

    /**
     * Provides as much information as possible of the ServerStoredDetails and
     * returns immediately. The method may return an iterator of ones already
     * accessed/parsed or nothing
     *
     * @param contact contact whose details are of interest
     * @param listener unused
     * @return an Iterator over the details for the contact
     */
    @Override
    public Iterator<ServerStoredDetails.GenericDetail> requestAllDetailsForContact(Contact contact,
                                                               DetailsResponseListener listener)
    {
        return getDetails(contact, null);
    }


    /**
     * Does nothing. Both the status and the message are ignored.
     */
    @Override
    public void publishPresenceStatus(PresenceStatus status, String statusMsg) throws
                                                                             IllegalArgumentException,
                                                                             IllegalStateException
    {

    }

    public Iterator<PresenceStatus> getSupportedStatusSet()
    {
        // Only CP is listed. BG is never offered here.
        return CPPresenceStatus.values();
    }

    public Contact findContactByID(String contactID)
    {
        return mContacts.get(contactID);
    }

    public void setAuthorizationHandler(AuthorizationHandler handler)
    {

    }

    public String getCurrentStatusMessage()
    {
        return "";
    }

    public Contact createUnresolvedContact(String address, String persistentData)
    {
        return createUnresolvedContact(address, persistentData, parentProvider.getGroup());
    }

    public Contact createUnresolvedContact(String address, String persistentData,
                                           ContactGroup parentGroup)
    {
        synchronized (mGettingContactsLock)
        {
            // After the first server update this only returns what is already known, or null, and
            // adds nothing.
            if(mGotContacts)
            {
                sLog.warn("Attempting to create unresolved contact when contacts are resolved");
                // Return the existing contact, if any. Nothing is added
                // to the list.
                return mContacts.get(address);
            }

            // Create a real contact
            Contact contact = null;
            // Null or empty persisted data gives null, and nothing is stored.
            if(persistentData != null && persistentData.length() > 0)
            {
                try
                {
                    JSONObject data = new JSONObject(persistentData);
                    // A null parent group falls back to the provider's root group.
                    ContactGroup group = parentGroup == null
                            ? parentProvider.getGroup()
                            : parentGroup;
                    // Created unresolved. It is marked resolved when a later update carries an
                    // equal contact.
                    contact = createContactFromJSON(group, data, false);
                    if(contact != null)
                    {
                        mContacts.put(contact.getAddress(), contact);
                    }
                } catch (JSONException e)
                {
                    // Bad JSON is logged, and null is returned.
                    sLog.error("Error parsing contact data", e);
                }
            }
            sContactLog.note(contact, "Created unresolved contact");
            return contact;
        }
    }

    public void subscribe(String contactIdentifier) throws OperationFailedException
    {
        subscribe(parentProvider.getGroup(), contactIdentifier);
    }

    public void createServerStoredContactGroup(ContactGroup parent, String groupName)
    {
    }

    public void removeServerStoredContactGroup(ContactGroup group)
    {

    }

    public void renameServerStoredContactGroup(ContactGroup group, String newName)
    {

    }

    public void moveContactToGroup(Contact contactToMove, ContactGroup newParent)
    {

    }

    public ContactGroup getServerStoredContactListRoot()
    {
        return parentProvider.getGroup();
    }

    public ContactGroup createUnresolvedContactGroup(String groupUID, String persistentData,
                                                     ContactGroup parentGroup)
    {
        // Groups are not supported, so none is ever created.
        return null;
    }

    public boolean isAddressDisplayable()
    {
        return false;
    }

    public abstract void registerOperationSets();

    public void finishedLoadingUnresolvedContacts()
    {
        sLog.info("Finished loading unresolved contacts");
        // Tells the provider that all persisted contacts have been loaded.
        parentProvider.onAllUnresovledContactsLoaded();
    }

    @Override
    public String getStateDumpName()
    {
        return parentProvider.getProtocolName();
    }

    @Override
    public String getState()
    {
        StringBuilder state = new StringBuilder();

        // Keys are written as they are. Display names and persistent data go through the log
        // hasher.
        for (Map.Entry<String, Contact> entry : mContacts.entrySet())
        {
            Contact value = entry.getValue();
            state.append(entry.getKey())
                    .append(", ")
                    .append(Hasher.logHasher(value.getDisplayName()))
                    .append(", ")
                    .append(Hasher.logHasher(value.getPersistentData()))
                    .append("\n");
        }

        return state.toString();
    }
}
