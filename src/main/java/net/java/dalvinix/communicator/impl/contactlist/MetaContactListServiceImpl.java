/*
 * Keeps a tree of meta contact groups and meta contacts in step with the server-stored contact
 * lists of every registered protocol provider. Contacts stored for a provider's account at the
 * last run are put back first, and then its server root is walked. After that, its subscription,
 * group and presence events keep the tree current. createMetaContact and
 * addNewContactToMetaContact leave a meta contact in pendingContacts, keyed by provider identity
 * and address, until the provider reports the new subscription and addProtoContact takes it from
 * there. Every change goes through fireEvent, which schedules a storage write and then calls a
 * copy of the listener list.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import java.util.*;

import net.java.dalvinix.communicator.service.contactlist.*;
import net.java.dalvinix.communicator.service.contactlist.event.*;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.*;

/**
 * The contact list. It follows the registered protocol providers: the
 * contacts of each provider's persistent presence operation set are put in
 * meta contacts (one each, in the group of the same name), and kept up to
 * date from the providers' subscription, group and presence events. Contacts
 * of one person are merged by moving them into one meta contact
 * ({@link #moveContact(Contact, MetaContact)}). Listeners are told of every
 * change.
 */
public class MetaContactListServiceImpl
    implements MetaContactListService,
               ServiceListener,
               SubscriptionListener,
               ServerStoredGroupListener,
               ContactPresenceStatusListener
{
    private static final Logger logger = Logger.getLogger(MetaContactListServiceImpl.class);

    /**
     * Records changes per meta contact: creation, restore, merge, move, rename and removal.
     */
    private static final ContactLogger contactLogger = ContactLogger.getLogger();

    /** The root group. */
    private final MetaContactGroupImpl root = new MetaContactGroupImpl("RootMetaContactGroup", null);

    /** The listeners. */
    private final List<MetaContactListListener> listeners = new ArrayList<>();

    /** The providers followed. */
    private final Set<ProtocolProviderService> providers = new HashSet<>();

    /**
     * Meta contacts waiting for a contact being created on a provider, by
     * provider and address.
     */
    private final Map<String, MetaContactImpl> pendingContacts = new HashMap<>();

    /** The bundle context. */
    private BundleContext bundleContext;

    /** Keeps the list across restarts. */
    private final MetaContactListStorage storage = new MetaContactListStorage(this);

    /**
     * Starts following the providers registered now and later.
     *
     * @param context the bundle context
     */
    public void start(BundleContext context)
    {
        // The context is stored before the listener is added, because serviceChanged reads it for
        // every event.
        bundleContext = context;
        // The listener is added before the existing references are read, so a provider registered
        // in between is still seen. If it arrives both ways, the duplicate check in addProvider
        // ignores the second add.
        context.addServiceListener(this);

        try
        {
            // A null filter returns every registered provider; the checked exception is only
            // declared by the call.
            Collection<ServiceReference<ProtocolProviderService>> refs
                = context.getServiceReferences(ProtocolProviderService.class, null);
            for (ServiceReference<ProtocolProviderService> ref : refs)
                addProvider(context.getService(ref));
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Bad filter", e);
        }
    }

    /**
     * Stops following the providers.
     *
     * @param context the bundle context
     */
    public void stop(BundleContext context)
    {
        // The listener goes first, so no provider can be added while the others are being taken
        // away.
        context.removeServiceListener(this);
        List<ProtocolProviderService> copy;
        synchronized (providers)
        {
            // The copy is taken under the lock because removeProvider removes entries from
            // providers while this loop runs.
            copy = new ArrayList<>(providers);
        }
        // The storage is stopped before any provider is removed, although removeProvider still
        // calls scheduleWrite, flush and setLoaded on it for each one.
        storage.stop();
        for (ProtocolProviderService provider : copy)
            removeProvider(provider);
    }

    /**
     * Follows providers as they are registered and unregistered.
     */
    @Override
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference<?> ref = event.getServiceReference();
        // getService raises the bundle's use count for the reference; the finally block balances
        // it with ungetService.
        Object service = bundleContext.getService(ref);
        try
        {
            // Events for services of other types are ignored, but the reference is still released
            // in finally.
            if (!(service instanceof ProtocolProviderService))
                return;

            ProtocolProviderService provider = (ProtocolProviderService) service;
            // Only REGISTERED and UNREGISTERING change the list; MODIFIED events are ignored.
            if (event.getType() == ServiceEvent.REGISTERED)
                addProvider(provider);
            else if (event.getType() == ServiceEvent.UNREGISTERING)
                removeProvider(provider);
        }
        finally
        {
            // ungetService is only called when getService returned an object.
            if (service != null)
                bundleContext.ungetService(ref);
        }
    }

    /**
     * Adds the contacts of a provider and follows its events.
     *
     * @param provider the provider
     */
    synchronized void addProvider(ProtocolProviderService provider)
    {
        synchronized (providers)
        {
            // A provider already followed is skipped, so repeated REGISTERED events or an overlap
            // with start add its contacts only once.
            if (!providers.add(provider))
                return;
        }

        OperationSetPersistentPresence presence
            = provider.getOperationSet(OperationSetPersistentPresence.class);
        // A provider without a persistent presence set stays in providers, so a later
        // removeProvider still passes the check and cleans up.
        if (presence == null)
        {
            logger.info("Provider has no contact list: " + provider);
            return;
        }
        logger.info("Adding the contacts of " + provider);

        // The listeners are registered before loading, so subscription, group and presence events
        // raised from here on reach this list.
        presence.addSubscriptionListener(this);
        presence.addServerStoredGroupChangeListener(this);
        presence.addContactPresenceStatusListener(this);

        // Stored contacts are placed first; when the root walk below reaches contacts already in a
        // meta contact, addProtoContact skips them instead of creating duplicates.
        loadStoredContacts(provider, presence);

        ContactGroup protoRoot = presence.getServerStoredContactListRoot();
        // Contacts at the provider's root go into the meta root, and each protocol subgroup maps
        // to a meta subgroup of the same name.
        if (protoRoot != null)
            addProtoGroup(protoRoot, root);
    }

    /**
     * Removes the contacts of a provider and stops following its events.
     *
     * @param provider the provider
     */
    synchronized void removeProvider(ProtocolProviderService provider)
    {
        synchronized (providers)
        {
            // Removing a provider that is not followed does nothing, so stop and an UNREGISTERING
            // event can both reach here safely.
            if (!providers.remove(provider))
                return;
        }
        logger.info("Removing the contacts of " + provider);
        // The provider's contacts are stored as they are now, and kept while it is away.
        storage.scheduleWrite();
        // The write is forced now, before the loop below strips this provider's contacts from the
        // meta contacts.
        storage.flush();
        // The account counts as not loaded until loadStoredContacts sets it back to true when the
        // provider returns.
        storage.setLoaded(MetaContactListStorage.accountOf(provider), false);

        OperationSetPersistentPresence presence
            = provider.getOperationSet(OperationSetPersistentPresence.class);
        if (presence != null)
        {
            presence.removeSubscriptionListener(this);
            presence.removeServerStoredGroupChangeListener(this);
            presence.removeContactPresenceStatusListener(this);
        }

        // Each meta contact loses only this provider's contacts. A merged meta contact that still
        // has contacts of other providers stays, and only the emptied ones are removed.
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            for (Contact contact : metaContact.removeContactsForProvider(provider))
            {
                fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_REMOVED,
                                      metaContact, null);
            }
            removeIfEmpty(metaContact);
        }
        // The meta groups themselves stay; they only forget the protocol groups of this provider.
        for (MetaContactGroupImpl group : root.getAllGroups())
            group.removeProtoGroupsForProvider(provider);
    }

    /**
     * Puts the provider's contacts stored at the last run back in the meta
     * contacts they were in, as unresolved contacts of its presence operation
     * set, then tells the operation set that they are loaded (the server's
     * contacts then resolve, replace or remove them).
     */
    private void loadStoredContacts(ProtocolProviderService provider,
                                    OperationSetPersistentPresence presence)
    {
        String account = MetaContactListStorage.accountOf(provider);
        // Without an account, nothing is restored, and neither setLoaded nor
        // finishedLoadingUnresolvedContacts is called.
        if (account == null)
            return;
        for (MetaContactListStorage.StoredMetaContact stored : storage.getStored(account))
        {
            // An existing meta contact with the stored UID is reused, so contacts of one person
            // stored under several accounts come back into one meta contact as each provider is
            // added.
            MetaContactImpl metaContact = (MetaContactImpl) findMetaContactByMetaUID(stored.uid);
            boolean isNew = metaContact == null;
            if (isNew)
            {
                metaContact = new MetaContactImpl(this, stored.uid);
                metaContact.setDisplayName(stored.name);
                metaContact.restoreDetails(stored.details);
            }
            // Each entry holds the account, the address, the group name or null, and a fourth
            // value handed to createUnresolvedContact as stored.
            for (String[] entry : stored.contacts)
            {
                // Entries of other accounts are skipped here; they are restored when their own
                // provider is added.
                if (!account.equals(entry[0]))
                    continue;
                ContactGroup protoGroup = presence.getServerStoredContactListRoot();
                if (entry[2] != null)
                {
                    // A stored group is created as an unresolved group under the server root; if
                    // the call returns null, the contact falls back to the root.
                    ContactGroup group = presence.createUnresolvedContactGroup(entry[2], null,
                                                                               protoGroup);
                    protoGroup = group == null ? protoGroup : group;
                }
                Contact contact = presence.createUnresolvedContact(entry[1], entry[3], protoGroup);
                // The entry is skipped if the operation set creates no contact, or if the contact
                // already sits in a meta contact.
                if (contact == null || findMetaContactByContact(contact) != null)
                    continue;
                metaContact.addProtoContact(contact);
                // A reused meta contact is already listed, so each added contact gets its own
                // event; a new one gets a single META_CONTACT_ADDED once it is placed.
                if (!isNew)
                    fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_ADDED,
                                          null, metaContact);
            }
            // A new meta contact that received no contacts is dropped without ever being added to
            // a group. A stored group name is looked up only directly under the root.
            if (isNew && metaContact.getContactCount() > 0)
            {
                (stored.group == null ? root : getOrCreateSubgroup(root, stored.group))
                    .addMetaContact(metaContact);
                contactLogger.note(metaContact, "Restored stored meta contact");
                fireMetaContactEvent(metaContact, MetaContactEvent.META_CONTACT_ADDED);
            }
        }
        storage.setLoaded(account, true);
        // The operation set is told only after every stored entry for the account has been
        // created.
        presence.finishedLoadingUnresolvedContacts();
    }

    /**
     * Adds a protocol group and its contacts and subgroups under a meta group.
     */
    private void addProtoGroup(ContactGroup protoGroup, MetaContactGroupImpl metaGroup)
    {
        // Registering the protocol group lets getMetaGroupFor and
        // findMetaContactGroupByContactGroup map it back to this meta group.
        metaGroup.addProtoGroup(protoGroup);

        Iterator<Contact> contacts = protoGroup.contacts();
        // A null iterator is treated as an empty group.
        while (contacts != null && contacts.hasNext())
            addProtoContact(contacts.next(), metaGroup);

        Iterator<ContactGroup> subgroups = protoGroup.subgroups();
        while (subgroups != null && subgroups.hasNext())
        {
            ContactGroup subgroup = subgroups.next();
            // Subgroups are matched by name, so same-named groups from different providers share
            // one meta group.
            addProtoGroup(subgroup, getOrCreateSubgroup(metaGroup, subgroup.getGroupName()));
        }
    }

    /**
     * Returns the meta group standing for a protocol group, creating it (and
     * its parents) if needed.
     */
    private MetaContactGroupImpl getMetaGroupFor(ContactGroup protoGroup)
    {
        // A missing protocol group maps to the root.
        if (protoGroup == null)
            return root;
        for (MetaContactGroupImpl group : root.getAllGroups())
        {
            if (group.containsProtoGroup(protoGroup))
                return group;
        }
        ContactGroup protoParent = protoGroup.getParentContactGroup();
        // A group without a parent is treated as the provider's root and merged into the meta
        // root.
        if (protoParent == null)
        {
            root.addProtoGroup(protoGroup);
            return root;
        }
        // Recursing up the parents builds the meta path. For example, "Work" inside "Friends"
        // inside the provider root resolves to root, then "Friends", then "Work", creating any
        // that are missing.
        MetaContactGroupImpl parent = getMetaGroupFor(protoParent);
        MetaContactGroupImpl group = getOrCreateSubgroup(parent, protoGroup.getGroupName());
        group.addProtoGroup(protoGroup);
        return group;
    }

    private MetaContactGroupImpl getOrCreateSubgroup(MetaContactGroupImpl parent, String name)
    {
        // An existing subgroup of that name is reused; otherwise a new one is created and attached
        // to the parent.
        MetaContactGroupImpl group = parent.getSubgroup(name);
        if (group == null)
        {
            group = new MetaContactGroupImpl(name, parent);
            parent.addSubgroup(group);
        }
        return group;
    }

    /**
     * Adds a protocol contact: to the meta contact waiting for it if there is
     * one, else to a new meta contact of the group.
     */
    private void addProtoContact(Contact contact, MetaContactGroupImpl group)
    {
        // Contacts already placed, such as restored ones or repeated events, are left where they
        // are.
        if (findMetaContactByContact(contact) != null)
            return;

        MetaContactImpl pending;
        synchronized (pendingContacts)
        {
            // The pending entry is removed whether or not it is used, so a stale entry is consumed
            // by the first matching contact.
            pending = pendingContacts.remove(pendingKey(contact.getProtocolProvider(),
                                                        contact.getAddress()));
        }

        // A waiting meta contact is only used while it still has a group. One removed meanwhile is
        // ignored, and a new meta contact is made instead.
        if (pending != null && pending.getParentMetaContactGroup() != null)
        {
            // A meta contact from createMetaContact is still empty and was never announced, so its
            // first contact brings META_CONTACT_ADDED. One from addNewContactToMetaContact already
            // has contacts, so the listeners get PROTO_CONTACT_ADDED.
            boolean wasEmpty = pending.getContactCount() == 0;
            pending.addProtoContact(contact);
            contactLogger.note(pending, "Added contact to meta contact");
            if (wasEmpty)
                fireMetaContactEvent(pending, MetaContactEvent.META_CONTACT_ADDED);
            else
                fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_ADDED, null, pending);
            return;
        }

        // With no waiting meta contact, each new protocol contact gets its own meta contact in the
        // group the event mapped to.
        MetaContactImpl metaContact = new MetaContactImpl(this);
        metaContact.addProtoContact(contact);
        group.addMetaContact(metaContact);
        contactLogger.note(metaContact, "Created meta contact");
        fireMetaContactEvent(metaContact, MetaContactEvent.META_CONTACT_ADDED);
    }

    /**
     * Removes a protocol contact from its meta contact, and the meta contact
     * if it is left empty.
     */
    private void removeProtoContact(Contact contact)
    {
        MetaContactImpl metaContact = (MetaContactImpl) findMetaContactByContact(contact);
        if (metaContact == null)
            return;

        metaContact.removeProtoContact(contact);
        contactLogger.note(metaContact, "Removed contact from meta contact");
        // When the last contact goes, the listeners get META_CONTACT_REMOVED through removeIfEmpty
        // instead of PROTO_CONTACT_REMOVED.
        if (metaContact.getContactCount() == 0)
        {
            removeIfEmpty(metaContact);
        }
        else
        {
            fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_REMOVED, metaContact, null);
        }
    }

    /**
     * Removes a meta contact left with no contacts and tells the listeners.
     */
    private void removeIfEmpty(MetaContactImpl metaContact)
    {
        // Meta contacts that still hold contacts are kept.
        if (metaContact.getContactCount() > 0)
            return;
        MetaContactGroupImpl group = (MetaContactGroupImpl) metaContact.getParentMetaContactGroup();
        // The event fires only if the group really held the meta contact, and it names that group
        // explicitly instead of reading the parent afterwards.
        if (group != null && group.removeMetaContact(metaContact))
        {
            contactLogger.note(metaContact, "Removed empty meta contact");
            fireMetaContactEvent(metaContact, MetaContactEvent.META_CONTACT_REMOVED, group);
        }
    }

    @Override
    public MetaContactGroup getRoot()
    {
        return root;
    }

    @Override
    public List<MetaContact> getDisplayableContactList()
    {
        List<MetaContact> displayable = new ArrayList<>();
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            // Empty meta contacts are left out, such as those still waiting for a subscription.
            if (metaContact.getContactCount() > 0)
                displayable.add(metaContact);
        }
        return displayable;
    }

    @Override
    public MetaContact findMetaContactByContact(Contact contact)
    {
        if (contact == null)
            return null;
        // A linear scan over every meta contact, returning the first that holds the contact.
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            if (metaContact.containsContact(contact))
                return metaContact;
        }
        return null;
    }

    @Override
    public MetaContact findMetaContactByContact(String contactAddress, String accountID)
    {
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            Iterator<Contact> contacts = metaContact.getContacts();
            while (contacts.hasNext())
            {
                Contact contact = contacts.next();
                ProtocolProviderService provider = contact.getProtocolProvider();
                // Both the address and the account's unique ID must match; contacts whose provider
                // or account ID is null never match.
                if (Objects.equals(contact.getAddress(), contactAddress)
                    && provider != null
                    && provider.getAccountID() != null
                    && Objects.equals(provider.getAccountID().getAccountUniqueID(), accountID))
                {
                    return metaContact;
                }
            }
        }
        return null;
    }

    @Override
    public MetaContact findMetaContactByMetaUID(String metaContactID)
    {
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            // A null ID never equals a UID, so the method returns null for it.
            if (metaContact.getMetaUID().equals(metaContactID))
                return metaContact;
        }
        return null;
    }

    @Override
    public List<MetaContact> findMetaContactByNumber(String number)
    {
        List<MetaContact> matches = new ArrayList<>();
        String wanted = normalise(number);
        // A number that normalises to nothing gives an empty list, not a match on every meta
        // contact with an empty number.
        if (wanted == null || wanted.isEmpty())
            return matches;

        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            for (ServerStoredDetails.GenericDetail detail : metaContact.getPhoneNumberDetails())
            {
                // Both sides go through the same normalisation, so formatting differences don't
                // block a match.
                String candidate = normalise(((ServerStoredDetails.PhoneNumberDetail) detail).getNumber());
                if (wanted.equals(candidate))
                {
                    matches.add(metaContact);
                    // The break adds each meta contact at most once, however many of its numbers
                    // match.
                    break;
                }
            }
        }
        return matches;
    }

    @Override
    public List<MetaContact> findMetaContactByEmail(String email)
    {
        List<MetaContact> matches = new ArrayList<>();
        if (email == null)
            return matches;
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            for (String candidate : metaContact.getEmails())
            {
                // Addresses are compared ignoring case; null candidates never match.
                if (email.equalsIgnoreCase(candidate))
                {
                    matches.add(metaContact);
                    break;
                }
            }
        }
        return matches;
    }

    @Override
    public MetaContact findMetaContactForSmsNumber(String smsNumber)
    {
        String wanted = normalise(smsNumber);
        if (wanted == null || wanted.isEmpty())
            return null;
        // Only the first meta contact with a matching SMS number is returned.
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            for (String candidate : metaContact.getSmsNumbers())
            {
                if (wanted.equals(normalise(candidate)))
                    return metaContact;
            }
        }
        return null;
    }

    @Override
    public Iterator<MetaContact> findAllMetaContactsForProvider(ProtocolProviderService protocolProvider)
    {
        List<MetaContact> matches = new ArrayList<>();
        for (MetaContactImpl metaContact : root.getAllMetaContacts())
        {
            // A null provider selects every meta contact.
            if (protocolProvider == null)
            {
                matches.add(metaContact);
                continue;
            }
            Iterator<Contact> contacts = metaContact.getContacts();
            while (contacts.hasNext())
            {
                // Providers are compared by identity, not equals.
                if (contacts.next().getProtocolProvider() == protocolProvider)
                {
                    matches.add(metaContact);
                    break;
                }
            }
        }
        return matches.iterator();
    }

    @Override
    public MetaContactGroup findMetaContactGroupByContactGroup(ContactGroup contactGroup)
    {
        // Returns the first meta group that registered the protocol group through addProtoGroup or
        // getMetaGroupFor.
        for (MetaContactGroupImpl group : root.getAllGroups())
        {
            if (group.containsProtoGroup(contactGroup))
                return group;
        }
        return null;
    }

    /**
     * Provider events are handled as they come, so nothing is ever left to do.
     */
    @Override
    public boolean hasProcessedAllAsyncEvents(MetaContact metaContact)
    {
        return true;
    }

    @Override
    public MetaContact createMetaContact(ProtocolProviderService provider,
                                         MetaContactGroup contactGroup,
                                         String contactID)
        throws MetaContactListException
    {
        // A group of any other implementation falls back to the root.
        MetaContactGroupImpl group = contactGroup instanceof MetaContactGroupImpl
            ? (MetaContactGroupImpl) contactGroup : root;

        MetaContactImpl metaContact = new MetaContactImpl(this);
        // The meta contact is put in its group before subscribing, because addProtoContact only
        // uses a waiting meta contact that has a parent.
        group.addMetaContact(metaContact);
        subscribe(provider, group, metaContact, contactID);
        // A count of zero means the contact has not arrived yet; the meta contact waits in
        // pendingContacts, and no META_CONTACT_ADDED has been fired for it.
        if (metaContact.getContactCount() == 0)
            contactLogger.note(metaContact, "Created meta contact, waiting for its contact");
        return metaContact;
    }

    @Override
    public void addNewContactToMetaContact(ProtocolProviderService provider,
                                           MetaContact metaContact,
                                           String contactID)
        throws MetaContactListException
    {
        // Only meta contacts created by this list can take new contacts.
        if (!(metaContact instanceof MetaContactImpl))
            throw new MetaContactListException("Not a meta contact of this list",
                                               MetaContactListException.CODE_UNKNOWN_ERROR);
        MetaContactImpl impl = (MetaContactImpl) metaContact;
        MetaContactGroupImpl group = (MetaContactGroupImpl) impl.getParentMetaContactGroup();
        // A meta contact with no group subscribes as if it were in the root.
        subscribe(provider, group == null ? root : group, impl, contactID);
    }

    /**
     * Creates a contact on a provider for a meta contact: the meta contact
     * waits for the subscription to be created.
     */
    private void subscribe(ProtocolProviderService provider,
                           MetaContactGroupImpl group,
                           MetaContactImpl metaContact,
                           String contactID)
        throws MetaContactListException
    {
        OperationSetPersistentPresence presence = provider == null ? null
            : provider.getOperationSet(OperationSetPersistentPresence.class);
        if (presence == null)
        {
            // Only a still-empty meta contact is removed; one that already has contacts is left as
            // it was.
            removeIfEmpty(metaContact);
            throw new MetaContactListException("The provider has no contact list",
                                               MetaContactListException.CODE_UNKNOWN_ERROR);
        }

        Contact existing = presence.findContactByID(contactID);
        // A contact that is already listed is refused. The empty new meta contact is taken out
        // directly, as no add event was fired for it.
        if (existing != null && findMetaContactByContact(existing) != null)
        {
            if (metaContact.getContactCount() == 0)
                group.removeMetaContact(metaContact);
            throw new MetaContactListException("The contact is already in the list",
                                               MetaContactListException.CODE_CONTACT_ALREADY_EXISTS_ERROR);
        }

        String key = pendingKey(provider, contactID);
        synchronized (pendingContacts)
        {
            // The entry is put in place before subscribe, so a subscriptionCreated raised during
            // the call already finds it.
            pendingContacts.put(key, metaContact);
        }

        Iterator<ContactGroup> protoGroups = group.getContactGroupsForProvider(provider);
        // The first protocol group of this provider in the meta group is used; with none, the
        // contact is created at the provider's root.
        ContactGroup protoGroup = protoGroups.hasNext() ? protoGroups.next() : null;
        try
        {
            if (protoGroup == null)
                presence.subscribe(contactID);
            else
                presence.subscribe(protoGroup, contactID);
        }
        catch (OperationFailedException | RuntimeException e)
        {
            synchronized (pendingContacts)
            {
                // On failure, the waiting entry is dropped and an empty meta contact is taken out,
                // so a later contact with that address is not attached to it.
                pendingContacts.remove(key);
            }
            if (metaContact.getContactCount() == 0)
                group.removeMetaContact(metaContact);
            // The cause is kept, and its code is translated by toErrorCode.
            throw new MetaContactListException("Failed to create the contact", e, toErrorCode(e));
        }
    }

    @Override
    public void moveContact(Contact contact, MetaContact newParent)
        throws MetaContactListException
    {
        if (!(newParent instanceof MetaContactImpl))
            throw new MetaContactListException("Not a meta contact of this list",
                                               MetaContactListException.CODE_UNKNOWN_ERROR);
        MetaContactImpl target = (MetaContactImpl) newParent;
        MetaContactImpl source = (MetaContactImpl) findMetaContactByContact(contact);
        // Moving into the meta contact that already holds it does nothing. A contact not in the
        // list has a null source and is simply added.
        if (source == target)
            return;

        if (source != null)
            source.removeProtoContact(contact);
        target.addProtoContact(contact);
        contactLogger.note(target, "Moved contact into meta contact");
        // The move is announced before the emptied source is removed, so listeners see the move
        // first and then the removal.
        fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_MOVED, source, target);

        if (source != null)
            removeIfEmpty(source);
    }

    @Override
    public void moveContact(Contact contact, MetaContactGroup newParent)
        throws MetaContactListException
    {
        if (!(newParent instanceof MetaContactGroupImpl))
            throw new MetaContactListException("Not a group of this list",
                                               MetaContactListException.CODE_UNKNOWN_ERROR);
        MetaContactImpl source = (MetaContactImpl) findMetaContactByContact(contact);
        // The only contact of a meta contact already in that group stays put; any other contact
        // always moves into a fresh meta contact.
        if (source != null && source.getContactCount() == 1
            && source.getParentMetaContactGroup() == newParent)
        {
            return;
        }

        MetaContactImpl target = new MetaContactImpl(this);
        ((MetaContactGroupImpl) newParent).addMetaContact(target);
        if (source != null)
            source.removeProtoContact(contact);
        target.addProtoContact(contact);
        contactLogger.note(target, "Moved contact to a new meta contact");
        // The new meta contact is announced once the contact is in it, and then the move is
        // reported.
        fireMetaContactEvent(target, MetaContactEvent.META_CONTACT_ADDED);
        fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_MOVED, source, target);

        if (source != null)
            removeIfEmpty(source);
    }

    @Override
    public void removeContact(Contact contact)
        throws MetaContactListException
    {
        // The provider is asked first, and the contact leaves the list only if that call succeeds;
        // with no presence set, it is only removed locally.
        OperationSetPersistentPresence presence = contact.getProtocolProvider()
            .getOperationSet(OperationSetPersistentPresence.class);
        try
        {
            if (presence != null)
                presence.unsubscribe(contact);
        }
        catch (OperationFailedException | RuntimeException e)
        {
            throw new MetaContactListException("Failed to remove the contact", e, toErrorCode(e));
        }
        // If the provider also raises subscriptionRemoved, removeProtoContact then finds no meta
        // contact and does nothing.
        removeProtoContact(contact);
    }

    @Override
    public void removeMetaContact(MetaContact metaContact)
        throws MetaContactListException
    {
        Iterator<Contact> contacts = metaContact.getContacts();
        // A failure on any contact throws at once and leaves the remaining contacts in place.
        while (contacts.hasNext())
            removeContact(contacts.next());

        if (metaContact instanceof MetaContactImpl)
            removeIfEmpty((MetaContactImpl) metaContact);
    }

    @Override
    public void renameMetaContact(MetaContact metaContact, String newName)
    {
        if (!(metaContact instanceof MetaContactImpl))
            return;
        MetaContactImpl impl = (MetaContactImpl) metaContact;
        // The old name is read before the change; the event carries the name as the meta contact
        // reports it after the set.
        String oldName = impl.getDisplayName();
        impl.setDisplayName(newName);
        contactLogger.note(impl, "Renamed meta contact");
        fireEvent(new MetaContactRenamedEvent(impl, oldName, impl.getDisplayName()));
    }

    @Override
    public void addMetaContactListListener(MetaContactListListener listener)
    {
        synchronized (listeners)
        {
            // A listener is only added once, so it is not called twice for one event.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void removeMetaContactListListener(MetaContactListListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    // Provider events

    @Override
    public synchronized void subscriptionCreated(SubscriptionEvent evt)
    {
        // The event's parent group is mapped to a meta group, creating the meta groups needed for
        // its path.
        addProtoContact(evt.getSourceContact(), getMetaGroupFor(evt.getParentGroup()));
    }

    @Override
    public void subscriptionFailed(SubscriptionEvent evt)
    {
        Contact contact = evt.getSourceContact();
        MetaContactImpl pending;
        synchronized (pendingContacts)
        {
            // The key uses the event's provider, the same one subscribe used to register the
            // entry.
            pending = pendingContacts.remove(pendingKey(evt.getSourceProvider(), contact.getAddress()));
        }
        if (pending != null)
            removeIfEmpty(pending);
        logger.warn("Subscription failed: " + evt.getErrorCode() + " " + evt.getErrorReason());
    }

    @Override
    public synchronized void subscriptionRemoved(SubscriptionEvent evt)
    {
        removeProtoContact(evt.getSourceContact());
    }

    @Override
    public synchronized void subscriptionMoved(SubscriptionMovedEvent evt)
    {
        Contact contact = evt.getSourceContact();
        MetaContactImpl metaContact = (MetaContactImpl) findMetaContactByContact(contact);
        MetaContactGroupImpl newGroup = getMetaGroupFor(evt.getNewParentGroup());
        // Contacts not in the list, and moves within the same meta group, are ignored.
        if (metaContact == null || metaContact.getParentMetaContactGroup() == newGroup)
            return;

        // A meta contact with only this contact moves whole, with a MetaContactMovedEvent.
        // Otherwise the contact is split off into a new meta contact in the new group.
        if (metaContact.getContactCount() == 1)
        {
            MetaContactGroupImpl oldGroup = (MetaContactGroupImpl) metaContact.getParentMetaContactGroup();
            if (oldGroup != null)
                oldGroup.removeMetaContact(metaContact);
            newGroup.addMetaContact(metaContact);
            fireEvent(new MetaContactMovedEvent(metaContact, oldGroup, newGroup));
        }
        else
        {
            try
            {
                moveContact(contact, newGroup);
            }
            catch (MetaContactListException e)
            {
                logger.error("Failed to follow a moved contact", e);
            }
        }
    }

    @Override
    public void subscriptionResolved(SubscriptionEvent evt)
    {
        MetaContact metaContact = findMetaContactByContact(evt.getSourceContact());
        if (metaContact != null)
        {
            // Resolution is reported as a modification with the same meta contact as old and new
            // parent.
            fireProtoContactEvent(evt.getSourceContact(), ProtoContactEvent.PROTO_CONTACT_MODIFIED,
                                  metaContact, metaContact);
        }
    }

    @Override
    public void contactModified(ContactPropertyChangeEvent evt)
    {
        Contact contact = evt.getSourceContact();
        MetaContactImpl metaContact = (MetaContactImpl) findMetaContactByContact(contact);
        if (metaContact == null)
            return;

        String property = evt.getPropertyName();
        if (ContactPropertyChangeEvent.PROPERTY_IMAGE.equals(property))
        {
            // No old avatar is passed; the new one is read from the meta contact.
            fireEvent(new MetaContactAvatarUpdateEvent(metaContact, null, metaContact.getAvatar()));
        }
        else if (ContactPropertyChangeEvent.PROPERTY_DISPLAY_NAME.equals(property))
        {
            // String.valueOf turns a null old value into the text "null".
            fireEvent(new MetaContactRenamedEvent(metaContact, String.valueOf(evt.getOldValue()),
                                                  metaContact.getDisplayName()));
        }
        // Every property change also ends in PROTO_CONTACT_MODIFIED, after any more specific event
        // above.
        fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_MODIFIED,
                              metaContact, metaContact);
    }

    @Override
    public void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt)
    {
        Contact contact = evt.getSourceContact();
        MetaContact metaContact = findMetaContactByContact(contact);
        if (metaContact != null)
        {
            // Presence changes reach listeners only as contact modifications.
            fireProtoContactEvent(contact, ProtoContactEvent.PROTO_CONTACT_MODIFIED,
                                  metaContact, metaContact);
        }
    }

    @Override
    public synchronized void groupCreated(ServerStoredGroupEvent evt)
    {
        ContactGroup protoGroup = evt.getSourceGroup();
        MetaContactGroupImpl parent = getMetaGroupFor(evt.getParentGroup());
        // The new group becomes a same-named subgroup of its parent's meta group, and any contacts
        // and subgroups it already holds are added too.
        addProtoGroup(protoGroup, getOrCreateSubgroup(parent, protoGroup.getGroupName()));
    }

    @Override
    public synchronized void groupRemoved(ServerStoredGroupEvent evt)
    {
        ContactGroup protoGroup = evt.getSourceGroup();
        // Every meta group holding the protocol group is checked, since same-named groups of
        // several providers can share one meta group.
        for (MetaContactGroupImpl group : root.getAllGroups())
        {
            if (!group.containsProtoGroup(protoGroup))
                continue;
            group.removeProtoGroup(protoGroup);
            MetaContactGroupImpl parent = (MetaContactGroupImpl) group.getParentMetaContactGroup();
            // A meta group is dropped only if it is not the root, has no contacts or subgroups
            // left, and is not persistent.
            if (parent != null && group.countChildContacts() == 0
                && !group.getSubgroups().hasNext() && !group.isPersistent())
            {
                parent.removeSubgroup(group);
            }
        }
    }

    @Override
    public void groupNameChanged(ServerStoredGroupEvent evt)
    {
        // Renames are only logged; the meta group keeps its name.
        logger.debug("Group renamed: " + evt.getSourceGroup().getGroupName());
    }

    @Override
    public void groupResolved(ServerStoredGroupEvent evt)
    {
        // Resolution is only logged; the group was mapped when it was created.
        logger.debug("Group resolved: " + evt.getSourceGroup().getGroupName());
    }

    // Event dispatch

    /**
     * Tells the listeners that a detail of a meta contact changed.
     *
     * @param metaContact the meta contact
     * @param name the name of the detail
     * @param oldValue the value before
     * @param newValue the value now
     */
    void fireMetaContactModified(MetaContactImpl metaContact, String name,
                                 String oldValue, String newValue)
    {
        // Going through fireEvent means detail changes also schedule a storage write.
        fireEvent(new MetaContactModifiedEvent(metaContact, name, oldValue, newValue));
    }

    private void fireMetaContactEvent(MetaContactImpl metaContact, int eventID)
    {
        // The group is read from the meta contact at firing time; removals pass the old group
        // through the other overload instead.
        fireMetaContactEvent(metaContact, eventID,
                             (MetaContactGroupImpl) metaContact.getParentMetaContactGroup());
    }

    private void fireMetaContactEvent(MetaContactImpl metaContact, int eventID,
                                      MetaContactGroupImpl group)
    {
        fireEvent(new MetaContactEvent(metaContact, group, eventID));
    }

    private void fireProtoContactEvent(Contact contact, String eventName,
                                       MetaContact oldParent, MetaContact newParent)
    {
        fireEvent(new ProtoContactEvent(contact, eventName, oldParent, newParent));
    }

    /**
     * Tells the listeners of an event.
     *
     * @param event the event
     */
    private void fireEvent(EventObject event)
    {
        // Every event schedules a storage write, so any change reported to listeners also reaches
        // storage.
        storage.scheduleWrite();
        List<MetaContactListListener> copy;
        synchronized (listeners)
        {
            // Listeners are called on a copy, outside the lock, so one can add or remove listeners
            // while being called.
            copy = new ArrayList<>(listeners);
        }
        for (MetaContactListListener listener : copy)
        {
            try
            {
                dispatch(listener, event);
            }
            catch (RuntimeException e)
            {
                // A failing listener is logged, and the listeners after it are still called.
                logger.error("Listener failed on " + event, e);
            }
        }
    }

    private static void dispatch(MetaContactListListener listener, EventObject event)
    {
        if (event instanceof MetaContactEvent)
        {
            MetaContactEvent evt = (MetaContactEvent) event;
            // META_CONTACT_ADDED goes to metaContactAdded; any other event ID is treated as a
            // removal.
            if (evt.getEventID() == MetaContactEvent.META_CONTACT_ADDED)
                listener.metaContactAdded(evt);
            else
                listener.metaContactRemoved(evt);
        }
        else if (event instanceof MetaContactRenamedEvent)
        {
            listener.metaContactRenamed((MetaContactRenamedEvent) event);
        }
        else if (event instanceof MetaContactMovedEvent)
        {
            listener.metaContactMoved((MetaContactMovedEvent) event);
        }
        else if (event instanceof MetaContactAvatarUpdateEvent)
        {
            listener.metaContactAvatarUpdated((MetaContactAvatarUpdateEvent) event);
        }
        else if (event instanceof MetaContactModifiedEvent)
        {
            listener.metaContactModified((MetaContactModifiedEvent) event);
        }
        else if (event instanceof ProtoContactEvent)
        {
            ProtoContactEvent evt = (ProtoContactEvent) event;
            switch (evt.getPropertyName())
            {
                case ProtoContactEvent.PROTO_CONTACT_ADDED:
                    listener.protoContactAdded(evt);
                    break;
                case ProtoContactEvent.PROTO_CONTACT_REMOVED:
                    listener.protoContactRemoved(evt);
                    break;
                case ProtoContactEvent.PROTO_CONTACT_MOVED:
                    listener.protoContactMoved(evt);
                    break;
                // Names other than added, removed and moved, including PROTO_CONTACT_MODIFIED, go
                // to protoContactModified.
                default:
                    listener.protoContactModified(evt);
                    break;
            }
        }
    }

    // Helpers

    private static String pendingKey(ProtocolProviderService provider, String address)
    {
        return System.identityHashCode(provider) + "/" + address;
    }

    private static int toErrorCode(Exception e)
    {
        if (e instanceof OperationFailedException)
        {
            // Network and not-registered failures map to a network error, and an existing
            // subscription maps to already-exists.
            switch (((OperationFailedException) e).getErrorCode())
            {
                case OperationFailedException.NETWORK_FAILURE:
                case OperationFailedException.PROVIDER_NOT_REGISTERED:
                    return MetaContactListException.CODE_NETWORK_ERROR;
                case OperationFailedException.SUBSCRIPTION_ALREADY_EXISTS:
                    return MetaContactListException.CODE_CONTACT_ALREADY_EXISTS_ERROR;
                default:
                    break;
            }
        }
        // Any other failure, including runtime exceptions, maps to the unknown error code.
        return MetaContactListException.CODE_UNKNOWN_ERROR;
    }

    /**
     * Returns a number in E.164, or its digits if there is no phone number
     * service.
     */
    private static String normalise(String number)
    {
        if (number == null)
            return null;
        // The service is looked up on every call and may be absent.
        PhoneNumberUtilsService phoneUtils = ContactlistActivator.getPhoneNumberUtils();
        String formatted = phoneUtils == null ? null : phoneUtils.formatNumberToE164(number);
        // Without a formatted result, everything but digits and '+' is stripped; for example, "+1
        // (555) 0100" becomes "+15550100".
        return formatted != null ? formatted : number.replaceAll("[^0-9+]", "");
    }
}
