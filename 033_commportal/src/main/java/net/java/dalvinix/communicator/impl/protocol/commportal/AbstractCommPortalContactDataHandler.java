package net.java.dalvinix.communicator.impl.protocol.commportal;

import com.metaswitch.maxanalytics.event.ContactType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.impl.protocol.commportal.bg.BGContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.bg.BGNamedShortCodeContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.contacts.CommPortalContactGroup;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.gui.ContactSyncBarService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;
import net.java.dalvinix.communicator.service.insights.parameters.SipParameterInfo;
import net.java.dalvinix.communicator.service.protocol.AbstractOperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * The generic CommPortal Contact Data Handler, which manages contacts for CommPortal.
 */
public abstract class AbstractCommPortalContactDataHandler extends AbstractOperationSetPersistentPresence<AbstractCPContactProtocolProviderService> implements OperationSetServerStoredContactInfo, StateDumper
{
  private static final Logger sLog = Logger.getLogger(AbstractCommPortalContactDataHandler.class);
  private static final ContactLogger sContactLog = ContactLogger.getLogger();

  /**
   * A reference to the CommPortal service.
   */
  protected final CommPortalService mCommPortalService;

  /**
   * The concurrent HashMap to hold all of the contacts and their addresses (i.e. service #, UID). It needs be concurrent
   * because it is accessed by the GUI to give the contact list, and also owned by the contact handler, which can change
   * it.
   */
  protected volatile ConcurrentHashMap<String, Contact> mContacts = new ConcurrentHashMap<String, Contact>();

  /**
   * Whether we have received the initial list of contacts or not.
   */
  private boolean mGotContacts;

  /**
   * Lock objects to stop the new set of contacts being fetched while we are editing the old set.
   */
  protected final Object mGettingContactsLock = new Object();

  /**
   * Constructor
   * @param provider A reference to the protocol provider service
   */
  public AbstractCommPortalContactDataHandler(AbstractCPContactProtocolProviderService provider)
  {
    super(provider);
    sLog.debug("Creating CommPortalContactDataHandler hash: " + this + ", " + this.hashCode());
    mCommPortalService = CommPortalProtocolActivator.getCommPortalService();
    DiagnosticsServiceRegistrar.registerStateDumper(this, CommPortalProtocolActivator.getBundleContext());
  }

  public abstract void init();

  public abstract void stop();

  /**
   * Returns true if this service is registered
   * @return Whether this service is registered
   */
  public abstract boolean isRegistered();

  /**
   * This method takes a whole set of new contacts JSON data that has been sent back from the server, and compares it
   * against the existing set of contacts we currently have for the user. Listeners are then told about contacts which
   * have been edited, deleted, added or resolved.
   * @param dataArray The complete and updated set of JSON data about all contacts.
   */
  public void compareNewAndExistingContacts(JSONArray dataArray)
  {
    CommPortalContactGroup group = (CommPortalContactGroup)parentProvider.getGroup();
    fireContactSyncEvent();


    ArrayList<AbstractCPContact> newContacts = new ArrayList<AbstractCPContact>();
    ArrayList<AbstractCPContact> deletedContacts = new ArrayList<AbstractCPContact>();
    ArrayList<AbstractCPContact> editedContacts = new ArrayList<AbstractCPContact>();
    ArrayList<AbstractCPContact> resolvedContacts = new ArrayList<AbstractCPContact>();
    ConcurrentHashMap<String, Contact> newContactsMap = new ConcurrentHashMap<String, Contact>();

    // Build the updated contacts from the server data, comparing their addresses with the existing contacts.
    int contacts = dataArray.length();
    sLog.info("Got some contact from the server " + contacts);

    ConcurrentHashMap<String, Contact> oldContactMap;

    // Be sure we don't change the contact list whilst we are running this method.
    synchronized (mGettingContactsLock)
    {
      // This is set under the same lock that createUnresolvedContact checks, so no new unresolved
      // contacts are built once the first server list has arrived.
      mGotContacts = true;

      // An entry needs both fields to be recorded. If two entries share a SubscriberUID, the later
      // one overwrites the earlier, so each subscriber gets at most one additional number.
      HashMap<String, String> additionalNumbers = new HashMap<String, String>(); // subscriber UID to directory number

      // First loop through and compile a list of the additional numbers

      for (int i = 0; i < contacts; i++)
      {
        JSONObject jsonContact = dataArray.optJSONObject(i);
        if ((jsonContact != null) && (jsonContact.optBoolean("AdditionalNumber")))
        {
          String uid = jsonContact.optString("SubscriberUID", null);
          String directoryNumber = jsonContact.optString("DirectoryNumber", null);

          if ((uid != null) && (directoryNumber != null))
          {
            additionalNumbers.put(uid, directoryNumber);
          }
        }
      }

      // Now comb through again, and add any additional numbers to the contacts they belong to

      for (int i = 0; i < contacts; i++)
      {
        JSONObject jsonContact = dataArray.optJSONObject(i);
        // Additional-number entries are skipped below, so they never enter the new map themselves.
        // They appear only as a mobile detail on their owner.
        AbstractCPContact serverContact = createContactFromJSON(group, jsonContact, true);

        if ((serverContact != null) && (!serverContact.getIsAdditionalNumber()))
        {
          String serverContactUID = serverContact.getUID();
          String additionalNumber = additionalNumbers.get(serverContactUID);

          // Any value found here is non-null, since only non-null numbers are stored above.
          if (additionalNumbers.containsKey(serverContactUID))
          {
            // The number is added before the equality check below, so a change to it is reported
            // as an edit.
            serverContact.addAdditionalNumber(additionalNumber);
          }

          // The map is keyed by address, so a contact whose UID changes looks like a deletion plus
          // a new contact.
          String uid = serverContact.getAddress();
          newContactsMap.put(uid, serverContact);

          // Classification: an address not seen before is new; a known address with different UID,
          // name or details is edited; an equal but unresolved contact is resolved. In that last
          // case the old object is marked resolved, but the server object is what goes into the
          // map and the event.
          AbstractCPContact localContact = (AbstractCPContact)mContacts.get(uid);
          if (localContact == null)
          {
            newContacts.add(serverContact);
          }
          else if (!localContact.equals(serverContact))
          {
            editedContacts.add(serverContact);
          }
          else if ( !localContact.isResolved() )
          {
            localContact.setResolved(true);
            resolvedContacts.add(serverContact);
          }
        }
      }
      // Find out which of the old contacts should be deleted
      for (String key : mContacts.keySet())
      {
        if (!newContactsMap.containsKey(key))
        {
          deletedContacts.add((AbstractCPContact) mContacts.get(key));
        }
      }

      // The old map is kept to look up the previous version of each edited contact. Swapping the
      // reference means readers already iterating see a consistent, complete old set.
      oldContactMap = mContacts;
      mContacts = newContactsMap;
    }

    // Tell listeners about edited contacts.

    sLog.info("Dealing with edited contacts " + editedContacts.size());
    // All listener events are fired outside the lock. Edited contacts go first, and their old
    // version comes from the replaced map.
    for (Contact contact : editedContacts)
    {
      Contact oldContact = oldContactMap.get(contact.getAddress());
      fireEditedContact(oldContact, contact);
    }

    // Here, we check to see if any new contacts have details that match with deleted contact.
    // If they do, the deleted contact is replaced by the new one straight away.
    ArrayList<Contact> dealtWithNewContacts = new ArrayList<Contact>();
    ArrayList<Contact> dealtWithDelContacts = new ArrayList<Contact>();

    // A new contact whose details match a deleted one is treated as that contact under a new
    // address: it is reported as one delete plus one create, and kept out of the plain new and
    // deleted lists. The first matching deleted contact wins.
    for (AbstractCPContact newContact : newContacts)
    {
      for (AbstractCPContact deletedContact : deletedContacts)
      {
        if (newContact.detailsEqual(deletedContact))
        {
          removeAndReplaceContact(newContact, deletedContact, group);

          dealtWithDelContacts.add(deletedContact);
          dealtWithNewContacts.add(newContact);

          break; // A new contact can only have one match
        }
      }
    }
    // Matched entries are removed only after the scan, so the lists are not changed while they are
    // being iterated.
    for (Contact contact : dealtWithDelContacts)
    {
      deletedContacts.remove(contact);
    }

    // Only true deletions are logged, after replacement matches are removed. The event is sent
    // even when the list is empty.
    List<Contact> deletedContactsDuplicate = new ArrayList<Contact>(deletedContacts);
    CommPortalProtocolActivator.getInsightsService().logEvent(InsightsEventHint.COMMON_HINT_CONTACT_DELETED.name(),
                                                              Map.of(SipParameterInfo.CONTACTS_DELETED.name(),
                                                                     deletedContactsDuplicate));

    for (Contact contact : dealtWithNewContacts)
    {
      newContacts.remove(contact);
    }

    // Order: deletions, then new contacts, then resolutions.
    sLog.info("Dealing with deleted contacts " + deletedContacts.size());
    for (Contact contact : deletedContacts)
    {
      fireDeletedContact(group, contact);
    }

    sLog.info("Dealing with new contacts " + newContacts.size());
    for (Contact contact : newContacts)
    {
      fireNewContact(group, contact);
    }

    sLog.info("Dealing with resolved contacts " + resolvedContacts.size());
    for (Contact contact : resolvedContacts)
    {
      fireResolvedContact(group, contact);
    }

    // Analytics count only genuinely new contacts, not the replacements handled above.
    sendContactInsertAnalytics(newContacts);
  }

  /**
   * Maps new contacts into the type and counts them.
   * @param contacts The contacts to analyse.
   */
  private void sendContactInsertAnalytics(ArrayList<AbstractCPContact> contacts)
  {
    // Contacts are grouped by type and counted, one event per type. For example, 3 CommPortal
    // contacts and 1 BG contact give two events with Count "3" and "1". An empty list sends
    // nothing.
    contacts.stream()
            .collect(Collectors.groupingBy(
                                this::getContactType,
                                Collectors.counting()
                            )
                  )
            .forEach(
                  (contactType, count) ->
                  {
                      Map<String, String> analytics = Map.of(
                          "Type", contactType.getValue$maxanalytics(),
                          "Count", String.valueOf(count)
                      );
                      CommPortalProtocolActivator.getInsightsService().logEvent(new InsightsEvent("Contacts - Insert", analytics));
                  }
            );
  }

  /**
   * Gets the type of a new contact. This is used for insights analytics events.
   * @param contact The contact to get the type of.
   * @return contactType The type of the contact.
   */
  private ContactType getContactType(AbstractCPContact contact)
  {
    // This is tested before BGContact so that a contact which is both still reports BG_OFF_SWITCH.
    if(contact instanceof BGNamedShortCodeContact)
    {
      return ContactType.BG_OFF_SWITCH;
    }
    else if (contact instanceof BGContact)
    {
      return ContactType.BG_ON_SWITCH;
    }
    else
    {
      return ContactType.COMMPORTAL;
    }
  }

  /**
   * Creates the Contact from the JSON object
   *
   * @param group The contactgroup to add the contact to
   * @param data A JSON object with the data to create the contact from
   * @param resolved Whether the contact is resolved
   * @return Contact the created contact
   */
  protected abstract AbstractCPContact createContactFromJSON(ContactGroup group, JSONObject data, boolean resolved);


  /**
   * Notifies registered listeners that a contact has been removed from the contact list.
   * @param group The group the contact belongs to
   * @param contact The deleted contact (resolved or unresolved)
   */
  protected void fireDeletedContact(ContactGroup group, Contact contact)
  {
    sContactLog.debug(contact, "fireDeletedContact");
    fireContactSyncEvent();
    // Failures are logged and swallowed, so one bad contact does not stop the remaining events in
    // a sync.
    try
    {
      MetaContactListService list = CommPortalProtocolActivator.getMetaContactListService();

      // The contact passed in may be a different object from the one the contact list holds. The
      // MetaContact's own instance with the same address is removed in preference, so the right
      // entry goes.
      MetaContact metaContact = list.findMetaContactByContact(contact);
      Contact oldContact = (metaContact == null) ? null : metaContact.getContact(contact.getAddress(), parentProvider);

      // if the MetaContact holds a contact with this address, delete that one instead
      Contact contactToDelete = (oldContact == null) ? contact : oldContact;

      fireSubscriptionEvent(contactToDelete,
          group,
          SubscriptionEvent.SUBSCRIPTION_REMOVED);
    }
    catch (Exception e)
    {
      sLog.error("Exception firing deleting contact", e);
    }
  }

  /**
   * Notifies registered listeners when a new contact is added to the contact list.
   */
  private void fireNewContact(ContactGroup group, Contact contact)
  {
    sContactLog.debug(contact, "fireNewContact");
    fireContactSyncEvent();
    try
    {
      fireSubscriptionEvent(contact, group, SubscriptionEvent.SUBSCRIPTION_CREATED);
    }
    catch (Exception e)
    {
      sLog.error("Exception firing new contact", e);
    }
  }

  private void fireResolvedContact(ContactGroup group, Contact contact)
  {
    sContactLog.note(contact, "fireResolvedContact");
    try
    {
      fireSubscriptionEvent(contact, group, SubscriptionEvent.SUBSCRIPTION_RESOLVED);
    }
    catch (Exception e)
    {
      sLog.error("Exception firing resolved contact", e);
    }
  }

  /**
   * This function deletes the contact from the contact list and adds it back in as an edited contact. This changes
   * the persistent state of the contact in the contact list.
   *
   * @param oldContact The edited contact in its old state
   * @param newContact The edited contact in its new state
   */
  protected void fireEditedContact(Contact oldContact, Contact newContact)
  {
    sContactLog.debug(newContact, "fireEditedContact");
    fireContactSyncEvent();

    try
    {
      MetaContactListService list = CommPortalProtocolActivator.getMetaContactListService();

      // The favourite flag is read before the replacement, while the old MetaContact can still be
      // found. A missing detail parses as false, so nothing is copied.
      MetaContact metaContact = list.findMetaContactByContact(oldContact);
      String name = "contact_is_favorite";
      String isFavDetail = (metaContact == null) ? null : metaContact.getDetail(name);

      // Perform the replacement of the old contact with the new one
      removeAndReplaceContact(newContact, oldContact, ((AbstractCPContactProtocolProviderService) parentProvider).getGroup());

      if (Boolean.parseBoolean(isFavDetail))
      {
        sContactLog.debug(newContact, "Copying favorite state from originating MetaContact " + oldContact + "; now " + isFavDetail);
        MetaContact newMetaContact = list.findMetaContactByContact(newContact);
        newMetaContact.setDetail(name, isFavDetail);
      }
    }
    catch (Exception e)
    {
      sLog.error("Exception firing edited contact", e);
    }
  }

  /**
   * Obtains a reference to the contact sync bar service and fires an event.
   */
  protected void fireContactSyncEvent()
  {
    ContactSyncBarService contactSyncBarService = CommPortalProtocolActivator.getContactSyncBarService();
    // The sync bar service may not be available; then no sync event is fired.
    if (contactSyncBarService != null)
    {
      contactSyncBarService.fireContactEvent();
    }
  }

  private void removeAndReplaceContact(Contact newContact, Contact oldContact, ContactGroup group)
  {
    // Delete must come before create, so the contact list never holds both versions at once.
    fireDeletedContact(group, oldContact);
    fireNewContact(group, newContact);
  }

  /**
   * Gets an iterator of all the contacts on the contact list.
   *
   * @return The iterator of contacts in the list.
   */
  public Iterator<Contact> getAllContacts()
  {
    // The iterator walks the map that was current at call time. A sync that swaps mContacts does
    // not affect an iteration already in progress.
    return mContacts.values().iterator();
  }

  /**
   * Returns the number of the contacts on the contact list.
   *
   * @return The number of the contacts in the list.
   */
  public int numberContacts()
  {
    return mContacts.size();
  }

  /**
   * Retrieve all contact details of the given contact that are of the supplied class or a subclass of it.
   */
  public <T extends GenericDetail> Iterator<T> getDetailsAndDescendants(Contact contact, Class<T> detailClass)
  {
    // Passing null fetches every detail. isAssignableFrom then also accepts subclasses of
    // detailClass, unlike the exact-class filter in AbstractCPContact.getDetails.
    Iterator<GenericDetail> details = getDetails(contact, null);
    List<T> result = new ArrayList<T>();
    while (details.hasNext())
    {
      GenericDetail detail = details.next();
      if (detailClass.isAssignableFrom(detail.getClass()))
        result.add((T)detail);
    }
    return result.iterator();
  }

  /**
   * Returns all the contact details supported by the CommPortal implementation of the given contact
   * @param contact The given contact
   * @param detailClass The Class of contact details which you want. If you want all contact details then pass in null,
   *                   otherwise only the specified type of details will be returned.
   * @return a Iterator over Details supported for the given contact.
   */
  public Iterator<GenericDetail> getDetails(Contact contact, Class<? extends GenericDetail> detailClass)
  {
    AbstractCPContact cpContact = (AbstractCPContact)contact;
    // A null contact yields an empty iterator. Any contact that is not an AbstractCPContact throws
    // ClassCastException. With a null class, the iterator runs over the contact's live list.
    ArrayList<GenericDetail> details = cpContact == null ? new ArrayList<GenericDetail>() : cpContact.getDetails(detailClass);
    return details.iterator();
  }

  public Iterator<GenericDetail> getAllDetailsForContact(Contact contact)
  {
    return getDetails(contact, null);
  }

  /**
   * Returns all contact details already held for the supplied contact. The listener is not used.
   * @param contact The contact whose details are wanted.
   * @param listener A listener for completion of the request.
   */
  public Iterator<GenericDetail> requestAllDetailsForContact(Contact contact, DetailsResponseListener listener)
  {
    return getDetails(contact, null);
  }

  /**
   * Does nothing: presence status is not published by this implementation.
   */
  public void publishPresenceStatus(PresenceStatus status, String statusMessage) throws IllegalArgumentException, IllegalStateException
  {
  }

  /**
   * Returns the set of presence status objects that are supported by the SC CommPortal implementation.
   * @return The Iterator containing supported presence status objects
   */
  public Iterator<PresenceStatus> getSupportedStatusSet()
  {
    return CPPresenceStatus.values();
  }

  /**
   * Returns a reference to a contact whose identifier matches contactID.
   */
  public Contact findContactByID(String contactID)
  {
    return mContacts.get(contactID);
  }

  /**
   * This method does nothing: it is not needed for the CommPortal contact handler.
   * {@inheritDoc}
   */
  public void setAuthorizationHandler(AuthorizationHandler handler)
  {
  }

  /**
   * Returns the current status message of the contact.
   * @return the status message of the contact.
   */
  public String getCurrentStatusMessage()
  {
    return "";
  }

  /**
   * Creates an unresolved contact for the given data.
   * @param address The contact's address (e.g. service #, UID).
   * @param persistentData Serialised persistent data for the new contact.
   * @return The Contact thus created.
   */
  public Contact createUnresolvedContact(String address, String persistentData)
  {
    return createUnresolvedContact(address, persistentData, parentProvider.getGroup());
  }

  /**
   * Creates an unresolved contact and adds it to the supplied parent group.
   * @param address The contact's address (e.g. service #, UID).
   * @param persistentData Serialised persistent data for the new contact.
   * @param parentGroup The group that will contain this contact.
   * @return The unresolved contact.
   */
  public Contact createUnresolvedContact(String address, String persistentData, ContactGroup parentGroup)
  {
    synchronized (mGettingContactsLock)
    {
      // After the first server list, nothing is created: the existing contact for the address, or
      // null, is returned, and persistentData is ignored.
      if (mGotContacts)
      {
        // This is unexpected. If we come in here, it could be some sort of race condition.
        sLog.warn("Attempting to create unresolved contact when contacts are resolved");
        return mContacts.get(address);
      }
      Contact contact = null;
      // Null or empty persistent data, or JSON that fails to parse, returns null and stores
      // nothing.
      if ((persistentData != null) && (persistentData.length() > 0))
      {
        try
        {
	  JSONObject data = new JSONObject(persistentData);
          // A null parent group falls back to the provider's root group.
          ContactGroup group = (parentGroup == null) ? ((AbstractCPContactProtocolProviderService)parentProvider).getGroup() : parentGroup;
          contact = createContactFromJSON(group, data, false);
          if (contact != null)
          {
            // The contact is stored under the address built from the JSON, not the address
            // argument, so both must agree for later lookups to find it.
            mContacts.put(contact.getAddress(), contact);
          }
        }
        catch (JSONException e)
        {
          sLog.error("Error parsing contact data", e);
        }
      }
      sContactLog.note(contact, "Created unresolved contact");
      return contact;
    }
  }

  /**
   * Subscribes for presence information about a contact with the supplied contact identifier.
   * The parent group is retrieved and the subscribe (parent group, contact identifier) method is called.
   * @param contactIdentifier The contact identifier in whose status we are interested.
   * @throws OperationFailedException If the subscription fails
   */
  public void subscribe(String contactIdentifier) throws OperationFailedException
  {
    subscribe(((AbstractCPContactProtocolProviderService)parentProvider).getGroup(), contactIdentifier);
  }

  /**
   * Nothing happens: this method isn't used by the implementation and is included only to satisfy the requirements of the interface.
   */
  public void createServerStoredContactGroup(ContactGroup parent, String groupName)
  {
  }

  /**
   * Nothing happens: this method isn't used by the implementation and is included only to satisfy the requirements of the interface.
   */
  public void removeServerStoredContactGroup(ContactGroup group)
  {
  }

  /**
   * Nothing happens: this method isn't used by the implementation and is included only to satisfy the requirements of the interface.
   */
  public void renameServerStoredContactGroup(ContactGroup group, String newName)
  {
  }

  /**
   * Nothing happens: this method isn't used by the implementation and is included only to satisfy the requirements of the interface.
   */
  public void moveContactToGroup(Contact contactToMove, ContactGroup newParent)
  {
  }

  /**
   * Returns a reference to the service root, which is the only contact group that the provider has.
   * @return A ContactGroup object representing the root group for this CommPortal, which are stored on the server.
   */
  public ContactGroup getServerStoredContactListRoot()
  {
    return ((AbstractCPContactProtocolProviderService)parentProvider).getGroup();
  }

  /**
   * Nothing happens: this method isn't used by the implementation and is included only to satisfy the requirements of the interface.
   * @param groupUID The unique identifier of the group we're going to create.
   * @param persistentData The data to associate with the new group.
   * @param parentGroup The group that should contain the newly created group.
   * @return Always null.
   */
  public ContactGroup createUnresolvedContactGroup(String groupUID, String persistentData, ContactGroup parentGroup)
  {
    return null;
  }

  /**
   * Whether this implementation has an address to show in message history. The CommPortal implementation does not.
   * @return False
   */
  public boolean isAddressDisplayable()
  {
    return false;
  }

  /**
   * Register operation sets.
   */
  public abstract void registerOperationSets();

  /**
   * Tells the parent provider that all unresolved contacts have been loaded.
   */
  public void finishedLoadingUnresolvedContacts()
  {
    sLog.info("Finished loading unresolved contacts");
    ((AbstractCPContactProtocolProviderService)parentProvider).onAllUnresovledContactsLoaded();
  }

  @Override public String getStateDumpName()
  {
    return ((AbstractCPContactProtocolProviderService)parentProvider).getProtocolName();
  }

  @Override public String getState()
  {
    StringBuilder state = new StringBuilder();

    for (Map.Entry<String, Contact> entry : mContacts.entrySet())
    {
      Contact value = entry.getValue();
      // Keys, names and persistent data are all hashed, so the state dump holds no readable
      // contact data.
      state.append(Hasher.logHasher(entry.getKey())).append(", ").
            append(Hasher.logHasher(value.getDisplayName())).append(", ").
            append(Hasher.logHasher(value.getPersistentData())).append("\n");
    }

    return state.toString();
  }
}
