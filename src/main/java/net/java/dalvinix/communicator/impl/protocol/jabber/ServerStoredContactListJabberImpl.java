package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.ServerStoredGroupEvent;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.*;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The contact list of a Jabber account, kept in step with the server's
 * roster: roster groups are the root's subgroups, roster entries their
 * contacts (or the root's, for entries in no group), and contacts not in the
 * roster sit in the volatile group.
 */
public class ServerStoredContactListJabberImpl
    implements RosterListener
{
    private static final Logger logger
        = Logger.getLogger(ServerStoredContactListJabberImpl.class);

    /** The name of the group of contacts not in the roster. */
    static final String VOLATILE_GROUP = "NotInContactList";

    private final OperationSetPersistentPresenceJabberImpl parentOperationSet;

    private final ProtocolProviderServiceJabberImpl provider;

    private final ContactGroupJabberImpl rootGroup;

    /** The roster, once signed in. */
    private volatile Roster roster;

    /**
     * @param parentOperationSet the presence operation set
     * @param provider the provider
     */
    public ServerStoredContactListJabberImpl(
        OperationSetPersistentPresenceJabberImpl parentOperationSet,
        ProtocolProviderServiceJabberImpl provider)
    {
        this.parentOperationSet = parentOperationSet;
        this.provider = provider;
        rootGroup = new ContactGroupJabberImpl("RootGroup", null, provider, true);
    }

    /**
     * @return the provider
     */
    public ProtocolProviderServiceJabberImpl getParentProvider()
    {
        return provider;
    }

    /**
     * @return the root group
     */
    public ContactGroupJabberImpl getRootGroup()
    {
        return rootGroup;
    }

    /**
     * Takes in the roster after signing in: its entries become contacts, and
     * its changes are followed from then on.
     *
     * @param roster the roster
     */
    void init(Roster roster)
    {
        this.roster = roster;
        roster.addRosterListener(this);
        for (RosterEntry entry : roster.getEntries())
            addOrUpdateEntry(entry);
    }

    /**
     * Stops following the roster.
     */
    void cleanUp()
    {
        Roster r = roster;
        roster = null;
        if (r != null)
            r.removeRosterListener(this);
    }

    /**
     * @return the roster, null when not signed in
     */
    Roster getRoster()
    {
        return roster;
    }

    /**
     * Makes a contact of a roster entry, or brings its contact up to date: one
     * the listeners know in another group (e.g. a volatile contact whose buddy
     * request was accepted) is moved. Its avatar is read.
     */
    private void addOrUpdateEntry(RosterEntry entry)
    {
        String address = entry.getJid().toString();
        ContactGroupJabberImpl group = groupOf(entry);
        ContactJabberImpl contact = findContactById(address);
        if (contact == null)
        {
            contact = new ContactJabberImpl(address, this, true, entry.getName());
            group.addContact(contact);
            parentOperationSet.fireSubscriptionEvent(contact, group,
                SubscriptionEvent.SUBSCRIPTION_CREATED);
            parentOperationSet.readAvatar(contact);
            return;
        }
        parentOperationSet.readAvatar(contact);

        ContactGroupJabberImpl oldGroup = findContactGroup(contact);
        boolean wasResolved = contact.isResolved() && contact.isPersistent();
        contact.setPersistent(true);
        contact.setResolved(true);
        if (entry.getName() != null && !entry.getName().equals(contact.getDisplayName()))
        {
            String oldName = contact.getDisplayName();
            contact.setDisplayName(entry.getName());
            parentOperationSet.fireContactPropertyChangeEvent(
                "DisplayName", contact, oldName, contact.getDisplayName());
        }
        if (oldGroup != group)
        {
            if (oldGroup != null)
                oldGroup.removeContact(contact);
            group.addContact(contact);
            if (oldGroup != null)
                parentOperationSet.fireSubscriptionMovedEvent(contact, oldGroup, group);
            else
                parentOperationSet.fireSubscriptionEvent(contact, group,
                    SubscriptionEvent.SUBSCRIPTION_CREATED);
        }
        else if (!wasResolved)
        {
            parentOperationSet.fireSubscriptionEvent(contact, group,
                SubscriptionEvent.SUBSCRIPTION_RESOLVED);
        }
    }

    /**
     * @return the group a roster entry belongs in, made if need be
     */
    private ContactGroupJabberImpl groupOf(RosterEntry entry)
    {
        List<RosterGroup> groups = entry.getGroups();
        if (groups.isEmpty())
            return rootGroup;
        String name = groups.get(0).getName();
        ContactGroupJabberImpl group = (ContactGroupJabberImpl) rootGroup.getGroup(name);
        if (group == null)
        {
            group = new ContactGroupJabberImpl(name, rootGroup, provider, true);
            rootGroup.addSubgroup(group);
            parentOperationSet.fireServerStoredGroupEvent(group,
                ServerStoredGroupEvent.GROUP_CREATED_EVENT);
        }
        return group;
    }

    @Override
    public void entriesAdded(Collection<Jid> addresses)
    {
        entriesUpdated(addresses);
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses)
    {
        Roster r = roster;
        if (r == null)
            return;
        for (Jid jid : addresses)
        {
            RosterEntry entry = r.getEntry(jid.asBareJid());
            if (entry != null)
                addOrUpdateEntry(entry);
        }
    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses)
    {
        for (Jid jid : addresses)
        {
            ContactJabberImpl contact = findContactById(jid.asBareJid().toString());
            if (contact == null)
                continue;
            ContactGroupJabberImpl group = findContactGroup(contact);
            if (group != null)
                group.removeContact(contact);
            parentOperationSet.fireSubscriptionEvent(contact, group,
                SubscriptionEvent.SUBSCRIPTION_REMOVED);
        }
    }

    @Override
    public void presenceChanged(Presence presence)
    {
        parentOperationSet.onPresenceChanged(presence);
    }

    /**
     * Finds a contact by its bare JID (a full JID's resource is ignored).
     *
     * @param id the JID
     * @return the contact, or null
     */
    public ContactJabberImpl findContactById(String id)
    {
        if (id == null)
            return null;
        int slash = id.indexOf('/');
        String bare = slash < 0 ? id : id.substring(0, slash);
        for (ContactJabberImpl contact : getAllContacts())
        {
            if (contact.getAddress().equalsIgnoreCase(bare))
                return contact;
        }
        return null;
    }

    /**
     * @return all contacts, in all groups
     */
    public List<ContactJabberImpl> getAllContacts()
    {
        List<ContactJabberImpl> all = new ArrayList<>();
        addContacts(rootGroup, all);
        return all;
    }

    private static void addContacts(ContactGroup group, List<ContactJabberImpl> all)
    {
        for (Iterator<Contact> it = group.contacts(); it.hasNext();)
            all.add((ContactJabberImpl) it.next());
        for (Iterator<ContactGroup> it = group.subgroups(); it.hasNext();)
            addContacts(it.next(), all);
    }

    /**
     * @param contact a contact
     * @return the group that holds it, or null
     */
    public ContactGroupJabberImpl findContactGroup(Contact contact)
    {
        if (rootGroup.getContact(contact.getAddress()) == contact)
            return rootGroup;
        for (Iterator<ContactGroup> it = rootGroup.subgroups(); it.hasNext();)
        {
            ContactGroupJabberImpl group = (ContactGroupJabberImpl) it.next();
            if (group.getContact(contact.getAddress()) == contact)
                return group;
        }
        return null;
    }

    /**
     * Makes a contact for someone not in the roster, in the volatile group.
     *
     * @param id the JID
     * @param displayName the name, or null
     * @return the contact
     */
    public ContactJabberImpl createVolatileContact(String id, String displayName)
    {
        int slash = id.indexOf('/');
        String bare = slash < 0 ? id : id.substring(0, slash);
        ContactGroupJabberImpl group = (ContactGroupJabberImpl) rootGroup.getGroup(VOLATILE_GROUP);
        if (group == null)
        {
            group = new ContactGroupJabberImpl(VOLATILE_GROUP, rootGroup, provider, false);
            rootGroup.addSubgroup(group);
            parentOperationSet.fireServerStoredGroupEvent(group,
                ServerStoredGroupEvent.GROUP_CREATED_EVENT);
        }
        ContactJabberImpl contact = new VolatileContactJabberImpl(bare, this, displayName);
        group.addContact(contact);
        parentOperationSet.fireSubscriptionEvent(contact, group,
            SubscriptionEvent.SUBSCRIPTION_CREATED);
        return contact;
    }

    /**
     * Makes a contact from the contact list's stored data before the roster
     * is known; it is resolved when the roster holds it.
     *
     * @param parent the group
     * @param id the JID
     * @return the contact
     */
    ContactJabberImpl createUnresolvedContact(ContactGroup parent, String id)
    {
        ContactGroupJabberImpl group = parent instanceof ContactGroupJabberImpl
            ? (ContactGroupJabberImpl) parent : rootGroup;
        ContactJabberImpl contact = new ContactJabberImpl(id, this, true, null);
        contact.setResolved(false);
        group.addContact(contact);
        return contact;
    }

    /**
     * Adds a contact to the roster and asks for its presence (a buddy
     * request).
     *
     * @param parent the group, or null for the root
     * @param id the JID
     * @throws OperationFailedException if it failed
     */
    void addContact(ContactGroup parent, String id)
        throws OperationFailedException
    {
        Roster r = requireRoster();
        ContactJabberImpl existing = findContactById(id);
        if (existing != null && existing.isPersistent() && existing.isResolved())
        {
            throw new OperationFailedException("Contact " + id + " already exists",
                OperationFailedException.SUBSCRIPTION_ALREADY_EXISTS);
        }
        String[] groups = (parent == null || parent == rootGroup)
            ? null : new String[]{parent.getGroupName()};
        try
        {
            BareJid jid = JidCreate.bareFrom(id);
            r.createItemAndRequestSubscription(jid, null, groups);
        }
        catch (Exception e)
        {
            logger.error("Failed to add " + id, e);
            throw new OperationFailedException("Failed to add " + id,
                OperationFailedException.GENERAL_ERROR, e);
        }
    }

    /**
     * Removes a contact from the roster (and so ends the subscriptions).
     *
     * @param contact the contact
     * @throws OperationFailedException if it failed
     */
    void removeContact(ContactJabberImpl contact)
        throws OperationFailedException
    {
        if (!contact.isPersistent())
        {
            ContactGroupJabberImpl group = findContactGroup(contact);
            if (group != null)
                group.removeContact(contact);
            parentOperationSet.fireSubscriptionEvent(contact, group,
                SubscriptionEvent.SUBSCRIPTION_REMOVED);
            return;
        }
        Roster r = requireRoster();
        try
        {
            RosterEntry entry = r.getEntry(JidCreate.bareFrom(contact.getAddress()));
            if (entry != null)
                r.removeEntry(entry);
        }
        catch (Exception e)
        {
            logger.error("Failed to remove " + contact, e);
            throw new OperationFailedException("Failed to remove " + contact.getAddress(),
                OperationFailedException.GENERAL_ERROR, e);
        }
    }

    /**
     * Creates a roster group. The server keeps no empty groups, so it lives
     * here until a contact is put in it.
     *
     * @param name the name
     * @return the group
     * @throws OperationFailedException if a group has that name
     */
    ContactGroupJabberImpl createGroup(String name)
        throws OperationFailedException
    {
        if (rootGroup.getGroup(name) != null)
        {
            throw new OperationFailedException("Group " + name + " exists",
                OperationFailedException.IDENTIFICATION_CONFLICT);
        }
        ContactGroupJabberImpl group = new ContactGroupJabberImpl(name, rootGroup, provider, true);
        rootGroup.addSubgroup(group);
        Roster r = roster;
        if (r != null && r.getGroup(name) == null)
            r.createGroup(name);
        parentOperationSet.fireServerStoredGroupEvent(group,
            ServerStoredGroupEvent.GROUP_CREATED_EVENT);
        return group;
    }

    /**
     * Removes a group and its contacts from the roster.
     *
     * @param group the group
     * @throws OperationFailedException if it failed
     */
    void removeGroup(ContactGroupJabberImpl group)
        throws OperationFailedException
    {
        for (Iterator<Contact> it = group.contacts(); it.hasNext();)
            removeContact((ContactJabberImpl) it.next());
        rootGroup.removeSubgroup(group);
        parentOperationSet.fireServerStoredGroupEvent(group,
            ServerStoredGroupEvent.GROUP_REMOVED_EVENT);
    }

    /**
     * Renames a group on the server.
     *
     * @param group the group
     * @param newName the new name
     */
    void renameGroup(ContactGroupJabberImpl group, String newName)
    {
        Roster r = roster;
        RosterGroup rosterGroup = r == null ? null : r.getGroup(group.getGroupName());
        try
        {
            if (rosterGroup != null)
                rosterGroup.setName(newName);
            group.setGroupName(newName);
            parentOperationSet.fireServerStoredGroupEvent(group,
                ServerStoredGroupEvent.GROUP_RENAMED_EVENT);
        }
        catch (Exception e)
        {
            logger.error("Failed to rename " + group, e);
        }
    }

    /**
     * Moves a contact to another group on the server.
     *
     * @param contact the contact
     * @param newParent the group
     * @throws OperationFailedException if it failed
     */
    void moveContact(ContactJabberImpl contact, ContactGroupJabberImpl newParent)
        throws OperationFailedException
    {
        Roster r = requireRoster();
        try
        {
            RosterEntry entry = r.getEntry(JidCreate.bareFrom(contact.getAddress()));
            if (entry == null)
            {
                addContact(newParent, contact.getAddress());
                return;
            }
            for (RosterGroup group : entry.getGroups())
                group.removeEntry(entry);
            if (newParent != rootGroup)
            {
                RosterGroup target = r.getGroup(newParent.getGroupName());
                if (target == null)
                    target = r.createGroup(newParent.getGroupName());
                target.addEntry(entry);
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to move " + contact, e);
            throw new OperationFailedException("Failed to move " + contact.getAddress(),
                OperationFailedException.GENERAL_ERROR, e);
        }
    }

    private Roster requireRoster()
        throws OperationFailedException
    {
        Roster r = roster;
        if (r == null)
        {
            throw new OperationFailedException("Not signed in",
                OperationFailedException.PROVIDER_NOT_REGISTERED);
        }
        return r;
    }
}
