/*
 * Keeps group contacts, each a named set of MetaContacts, linked back to those MetaContacts and to
 * their IM contacts. It turns contact-list and IM presence events into updates of those links and
 * into events on the group-contacts presence opset. Two maps, from MetaContact and from IM Contact
 * to the group contacts that include them, are filled when membership is set and pruned on
 * removal. That lets an IM presence change be routed to each group contact that is linked to the
 * IM contact. Creation, renaming and membership changes go through the presence opset so its
 * listeners see subscription and property events, and stop() removes the registrations the
 * constructor makes.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

public class OperationSetGroupContactsImpl
    extends MetaContactListAdapter
    implements OperationSetGroupContacts, ContactPresenceStatusListener,
               StateDumper
{
    private static final Logger sLog = Logger.getLogger(OperationSetGroupContacts.class);

    private static final ContactLogger sContactLog = ContactLogger.getLogger();

    /**
     * Prefix of each address built by createGroupContact; a random UUID is appended, so each
     * created contact gets its own key in the presence opset's map.
     */
    private static final String GROUP_CONTACT_UID = "GroupContact@";

    /**
     * The persistent presence opset that we are operating on
     */
    private OperationSetPersistentPresenceGroupContactsImpl mPPOpSet;

    /**
     * The map of MetaContacts to their associated GroupContacts.  There may be more than
     * one GroupContact for each MetaContact.
     */
    private Map<MetaContact, Set<GroupContact>> mMapMetaContactToGroupContacts = new ConcurrentHashMap<>();

    /**
     * The map of IM Contacts to their associated GroupContacts.  There may be more than one
     * GroupContact for each IM Contact.
     */
    private Map<Contact, Set<GroupContact>> mMapIMContactToGroupContacts = new ConcurrentHashMap<>();

    /**
     * The IM presence opset that we are listening to for updates to contact presence status.
     */
    private final OperationSetPersistentPresence mImOpSet;

    /**
     * Create an instance of the OperationSet and register it with the provided OperationSet
     * for persistent presence, which is used to handle presence for group contacts
     *
     * @param groupContactsPpOpSet The OperationSetPersistentPresence that listens for and
     * updates presence.
     * @param imPpOpSet The OperationSetPersistentPresence used for getting IM presence, if
     * available
     */
    OperationSetGroupContactsImpl(
        OperationSetPersistentPresenceGroupContactsImpl groupContactsPpOpSet,
        OperationSetPersistentPresence imPpOpSet)
    {
        sLog.debug("Creating Op Set for Group Contacts " + this);
        mPPOpSet = groupContactsPpOpSet;

        // Listen for changes to the MetaContact list in order to update our group
        // contact set when the member set of a MetaContact is updated.
        MetaContactListService contactList =
            GroupContactsProtocolActivator.getMetaContactListService();
        contactList.addMetaContactListListener(this);

        // Register this opset to provide state for diagnostic purposes
        GroupContactsProtocolActivator.registerDumper(this);

        // Register to receive presence status changes if we have IM presence available
        mImOpSet = imPpOpSet;
        // When imPpOpSet is null no presence listener is added, and stop() makes the same null
        // check so it does not try to remove one.
        if (mImOpSet != null)
        {
            mImOpSet.addContactPresenceStatusListener(this);
        }
        else
        {
            sLog.warn("No IM opset to register presence on");
        }
    }

    @Override
    public Contact createGroupContact(String displayName, Set<MetaContact> metaContacts)
    {
        GroupContact groupContact = null;

        // Creating a group contact goes through the PersistentPresence class
        // so that we get all the persistence logic and can put the resulting
        // contact in the right place.
        try
        {
            // A fresh random UUID per call keeps addresses distinct, so subscribe, which stores
            // the new contact in its map under this address, does not replace an existing group
            // contact.
            String address = GROUP_CONTACT_UID + UUID.randomUUID().toString();
            mPPOpSet.subscribe(address);
            // The contact is fetched by the same address subscribe just stored it under; name and
            // members are set before SUBSCRIPTION_CREATED is fired, so listeners receive a
            // filled-in contact.
            groupContact = (GroupContact) mPPOpSet.findContactByID(address);
            groupContact.setDisplayName(displayName);
            groupContact.setMetaContactMembers(metaContacts);

            sLog.debug("Created group contact " + groupContact);

            // Fire event saying we created a newly subscribed contact
            mPPOpSet.fireSubscriptionEvent(groupContact,
                                           groupContact.getParentContactGroup(),
                                           SubscriptionEvent.SUBSCRIPTION_CREATED);
        }
        catch (IllegalArgumentException e)
        {
            sLog.error("IllegalArgumentException in subscribe", e);
        }
        catch (IllegalStateException e)
        {
            sLog.error("IllegalStateException in subscribe", e);
        }
        catch (OperationFailedException e)
        {
            sLog.error("Subscribe operation failed", e);
        }

        // Failures in the try block are logged, not thrown; the reverse maps are only filled when
        // groupContact was set, and if the exception came before the lookup the caller receives
        // null.
        if (groupContact != null)
        {
            addContactsToMaps(groupContact, metaContacts);
        }

        return groupContact;
    }

    @Override
    public void setDisplayName(Contact contact, String displayName)
    {
        sLog.debug("Set group contact display name to " + Hasher.logHasher(displayName) + " for " + contact);
        // contact must be a GroupContact, as in the other methods that take a Contact; any other
        // type fails the cast with ClassCastException.
        GroupContact groupContact = (GroupContact) contact;
        String oldDisplayName = groupContact.getDisplayName();

        // A null old name always counts as a change and an equal name fires nothing. Example:
        // "Team" to "Team" only logs, while "Team" to "Team A" sets the name and fires two
        // property events carrying the old and new names.
        if ((oldDisplayName == null) || !oldDisplayName.equals(displayName))
        {
            groupContact.setDisplayName(displayName);
            mPPOpSet.fireContactPropertyChangeEvent("DisplayName",
                                                    groupContact,
                                                    oldDisplayName,
                                                    displayName);

            // Display name is part of the persistent data so fire that as well
            mPPOpSet.fireContactPropertyChangeEvent("PersistentData",
                                                    groupContact,
                                                    oldDisplayName,
                                                    displayName);
        }
        else
        {
            sLog.debug("Ignore setDisplayName as names are identical " + contact);
        }
    }

    @Override
    public void setMetaContactMembers(Contact contact, Set<MetaContact> newMetaContacts)
    {
        GroupContact groupContact = (GroupContact) contact;
        Set<MetaContact> oldMetaContacts = groupContact.getMetaContactMembers();
        // The request counts as unchanged when the old set holds every new member and both sets
        // have the same size, which means the same members in any order. Example: old {A, B} and
        // new {B, A} is ignored; old {A, B} and new {A} differ in size and are applied.
        if ((oldMetaContacts != null) &&
            oldMetaContacts.containsAll(newMetaContacts) &&
            (oldMetaContacts.size() == newMetaContacts.size()))
        {
            sLog.debug("Ignoring request to change MetaContacts for " + contact);
        }
        else
        {
            sLog.debug("Updating contacts for " + contact + " to " + newMetaContacts);
            groupContact.setMetaContactMembers(newMetaContacts);
            // Members only in the old set are unlinked, then every new member is linked;
            // re-linking a member kept from the old set adds nothing because map values are sets.
            // Example: old {A, B}, new {B, C} unlinks A, re-adds B and adds C.
            removeContactsFromMaps(groupContact, oldMetaContacts, newMetaContacts);
            addContactsToMaps(groupContact, newMetaContacts);

            // Changing the meta contact membership changes the persistent data, so fire an event
            // to deal with that.
            mPPOpSet.fireContactPropertyChangeEvent("PersistentData",
                                                    groupContact,
                                                    oldMetaContacts,
                                                    newMetaContacts);
        }
    }

    @Override
    public Set<Contact> getIMContactMembers(Contact contact)
    {
        // The membership sets are held by the GroupContact itself; the maps in this class only
        // index them in reverse.
        return ((GroupContact) contact).getIMContactMembers();
    }

    @Override
    public Set<MetaContact> getMetaContactMembers(Contact contact)
    {
        return ((GroupContact) contact).getMetaContactMembers();
    }

    @Override
    public boolean hasImCapableMembers(Contact contact)
    {
        boolean hasImCapableMembers = false;

        Set<MetaContact> metaContactMembers =
            ((GroupContact) contact).getMetaContactMembers();

        // Stops at the first IM-capable member; an empty member set gives false.
        for (MetaContact groupMember : metaContactMembers)
        {
            if (groupMember.isImCapable())
            {
                hasImCapableMembers = true;
                break;
            }
        }

        return hasImCapableMembers;
    }

    @Override
    public void startGroupChat(Contact contact)
    {
        sLog.info("Start group chat for group contact " + contact);

        // Create a room name as default name
        String dateString = GuiUtils.formatDate(new Date());
        GroupContact groupContact = (GroupContact) contact;
        // The subject is the display name, a spaced hyphen and the formatted current date, for
        // example "Team - " followed by the date text; it is used both as the room subject and as
        // the title passed to the UI.
        String chatRoomSubject = groupContact.getDisplayName() + " - " + dateString;

        // Get the IM provider and its multi user chat operation set
        ProtocolProviderService imProvider = AccountUtils.getImProvider();

        OperationSetMultiUserChat operationSet =
                                                 imProvider.getOperationSet(OperationSetMultiUserChat.class);

        ChatRoom chatRoom;
        try
        {
            // The room is created with both arguments null; a null room is only logged, so no
            // invitations are sent and no chat view is opened.
            chatRoom = operationSet.createChatRoom(null, null);

            if (chatRoom != null)
            {
                chatRoom.setSubject(chatRoomSubject);

                // Invite all members of the group into a new chat room
                Set<Contact> imContacts = groupContact.getIMContactMembers();
                // Invitations go to the IM contacts held by the GroupContact, each by address with
                // a null reason.
                for (Contact imContact : imContacts)
                {
                    chatRoom.invite(imContact.getAddress(), null);
                }

                // Start a group chat view
                GroupContactsProtocolActivator.
                    getUIService().startGroupChat(chatRoom.getIdentifier(),
                                                  false,
                                                  chatRoomSubject);
            }
            else
            {
                sLog.error("Create chat room returned null");
            }
        }
        catch (OperationFailedException e)
        {
            // Both failures are logged and not rethrown, so the caller gets no signal that the
            // chat did not start.
            sLog.error("Create chat room failed", e);
        }
        catch (OperationNotSupportedException e)
        {
            sLog.error("Create chat room not supported", e);
        }
    }

    /**
     * Links groupContact to each given MetaContact and to its IM contact; linking an existing pair
     * again adds nothing, since map values are sets.
     */
    private void addContactsToMaps(GroupContact groupContact, Set<MetaContact> metaContacts)
    {
        for (MetaContact metaContact : metaContacts)
        {
            addContactToMaps(groupContact, metaContact);
        }
    }

    private void addContactToMaps(GroupContact groupContact, MetaContact metaContact)
    {
        // Add the GroupContact to the MetaContact -> GroupContacts map
        Set<GroupContact> metaGroupContactSet =
            mMapMetaContactToGroupContacts.computeIfAbsent(metaContact, k -> new HashSet<GroupContact>());
        // computeIfAbsent creates the value set the first time a MetaContact is linked to any
        // group contact.
        metaGroupContactSet.add(groupContact);

        // If there's an IM Contact associated with this MetaContact, add the GroupContact to
        // the IM Contact -> GroupContacts map
        Contact imContact = metaContact.getIMContact();
        // A MetaContact without an IM contact is linked only in the MetaContact map, so IM
        // presence changes are never routed through it.
        if (imContact != null)
        {
            Set<GroupContact> imGroupContactSet =
                mMapIMContactToGroupContacts.computeIfAbsent(imContact, k -> new HashSet<GroupContact>());
            imGroupContactSet.add(groupContact);
        }
    }

    /**
     * Unlinks only MetaContacts found in oldMetaContacts but absent from newMetaContacts; members
     * in both sets keep their links.
     */
    private void removeContactsFromMaps(GroupContact groupContact,
                                        Set<MetaContact> oldMetaContacts,
                                        Set<MetaContact> newMetaContacts)
    {
        for (MetaContact metaContact : oldMetaContacts)
        {
            if (!newMetaContacts.contains(metaContact))
            {
                removeContactFromMaps(groupContact, metaContact);
            }
        }
    }

    private void removeContactFromMaps(GroupContact groupContact, MetaContact metaContact)
    {
        // Remove the GroupContact from the MetaContact -> GroupContacts map
        Set<GroupContact> metaGroupContactSet =
            mMapMetaContactToGroupContacts.get(metaContact);
        // A MetaContact that was never linked has no set and is skipped.
        if (metaGroupContactSet != null)
        {
            // Emptied sets are removed here and below, so each key in either map keeps at least
            // one group contact and getState lists only linked contacts.
            metaGroupContactSet.remove(groupContact);

            // If there are no longer any associated GroupContacts, remove the MetaContact
            // from the map.
            if (metaGroupContactSet.isEmpty())
            {
                mMapMetaContactToGroupContacts.remove(metaContact);
            }
        }

        // If there's an IM Contact associated with this MetaContact, remove the GroupContact
        // from the IM Contact -> GroupContacts map
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            Set<GroupContact> imGroupContactSet =
                mMapIMContactToGroupContacts.get(imContact);
            if (imGroupContactSet != null)
            {
                imGroupContactSet.remove(groupContact);

                // If there are no longer any associated GroupContacts, remove the
                // IM Contact from the map.
                if (imGroupContactSet.isEmpty())
                {
                    mMapIMContactToGroupContacts.remove(imContact);
                }
            }
        }
    }

    @Override
    public void metaContactAdded(MetaContactEvent evt)
    {
        MetaContact sourceMetaContact = evt.getSourceMetaContact();
        // When the added MetaContact holds no group contact, nothing changes.
        Contact contact = sourceMetaContact.getGroupContact();

        if (contact != null)
        {
            sContactLog.note(contact, "MetaContact added for GroupContact");
            GroupContact groupContact = (GroupContact) contact;
            Set<MetaContact> metaContacts = groupContact.getMetaContactMembers();
            // Each member the group contact already lists is passed again to addMetaContactMember
            // and linked in both maps, which is how a group contact arriving through this event
            // gets its reverse-map entries.
            for (MetaContact metaContact : metaContacts)
            {
                groupContact.addMetaContactMember(metaContact);

                addContactToMaps(groupContact, metaContact);
            }
        }
    }

    @Override
    public void protoContactRemoved(ProtoContactEvent evt)
    {
        // The removed contact's provider decides the branch: a provider with basic instant
        // messaging means an IM contact left a MetaContact, otherwise a provider with the group
        // contacts opset means a GroupContact did; contacts of any other provider are ignored.
        if (evt.getProtoContact().
                getProtocolProvider().
                getOperationSet(OperationSetBasicInstantMessaging.class) != null)
        {
            sContactLog.note(evt.getProtoContact(), "IM contact removed from MetaContact");

            Contact imContact = evt.getProtoContact();
            MetaContact oldMetaContact = evt.getOldParent();
            // The whole entry for the old MetaContact and the IM contact's entry are dropped, and
            // every group contact that listed the old MetaContact loses both it and the IM contact
            // as members.
            Set<GroupContact> groupContacts =
                mMapMetaContactToGroupContacts.remove(oldMetaContact);
            mMapIMContactToGroupContacts.remove(imContact);
            if (groupContacts != null)
            {
                for (GroupContact groupContact : groupContacts)
                {
                    groupContact.removeMetaContactMember(oldMetaContact);
                    groupContact.removeIMContactMember(imContact);
                }
            }
        }
        else if (evt.getProtoContact().
                     getProtocolProvider().
                     getOperationSet(OperationSetGroupContacts.class) != null)
        {
            sContactLog.note(evt.getProtoContact(), "GroupContact removed from MetaContact");
            GroupContact groupContact = (GroupContact) evt.getProtoContact();
            Set<MetaContact> metaContacts = groupContact.getMetaContactMembers();
            // Each member is dropped from the group contact and unlinked in both maps.
            for (MetaContact metaContact : metaContacts)
            {
                groupContact.removeMetaContactMember(metaContact);

                removeContactFromMaps(groupContact, metaContact);
            }
        }
    }

    @Override
    public void protoContactMoved(ProtoContactEvent evt)
    {
        // Only moves of IM contacts are handled; moves of other contacts change nothing here.
        if (evt.getProtoContact().
                getProtocolProvider().
                getOperationSet(OperationSetBasicInstantMessaging.class) != null)
        {
            sContactLog.note(evt.getProtoContact(), "IM contact moved between MetaContacts");
            MetaContact oldMetaContact = evt.getOldParent();
            MetaContact newMetaContact = evt.getNewParent();
            Set<GroupContact> oldGroupContacts = null;

            // A null old parent leaves oldGroupContacts null, so nothing is moved.
            if (oldMetaContact != null)
            {
                oldGroupContacts = mMapMetaContactToGroupContacts.remove(oldMetaContact);
            }
            if (oldGroupContacts != null)
            {
                for (GroupContact groupContact : oldGroupContacts)
                {
                    // Every group contact that listed the old MetaContact swaps it for the new
                    // one, and the old map entry is merged into the new one. Example: G1 lists M1
                    // and G2 lists M2; moving the IM contact from M1 to M2 leaves M2 mapped to
                    // {G1, G2} and M1 unmapped.
                    groupContact.removeMetaContactMember(oldMetaContact);
                    groupContact.addMetaContactMember(newMetaContact);
                }

                // The group contacts associated with the old contact become associated
                // with the new contact.
                Set<GroupContact> newGroupContacts =
                    mMapMetaContactToGroupContacts.get(newMetaContact);
                if (newGroupContacts != null)
                {
                    newGroupContacts.addAll(oldGroupContacts);
                    // addAll has already changed the set stored under newMetaContact, so this put
                    // stores that same set again.
                    mMapMetaContactToGroupContacts.put(newMetaContact, newGroupContacts);
                }
                else
                {
                    mMapMetaContactToGroupContacts.put(newMetaContact, oldGroupContacts);
                }
            }
        }
    }

    @Override
    public void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt)
    {
        Contact source = evt.getSourceContact();
        // Only group contacts linked to this IM contact through addContactToMaps are notified; an
        // unlinked IM contact gives null and nothing is fired.
        Set<GroupContact> contacts = mMapIMContactToGroupContacts.get(source);

        sLog.debug("Contact presence changed for " + source + " affects " + contacts);

        // For each GroupContact associated with the changed IM Contact,
        // publish the new status
        if (contacts != null)
        {
            for (Contact contact : contacts)
            {
                ContactGroup group = contact.getParentContactGroup();
                // The status is read from each group contact rather than from the event, and the
                // old status is passed as null.
                PresenceStatus status = contact.getPresenceStatus();
                mPPOpSet.fireContactPresenceStatusChangeEvent(contact,
                                                              group,
                                                              null,
                                                              status);
            }
        }
    }

    @Override
    public String getStateDumpName()
    {
        return "OperationSetGroupContactsImpl";
    }

    @Override
    public String getState()
    {
        StringBuilder state = new StringBuilder();

        // First dump the MetaContact -> GroupContact map
        state.append("\n").append("MetaContact --> GroupContacts map").append(":\n");
        // Each line holds a MetaContact's display name, UID and details, then each of its group
        // contacts as name and address followed by ", ", for example "Ann <uid> (<details>): Team
        // (<address>), ".
        for (MetaContact metaContact : mMapMetaContactToGroupContacts.keySet())
        {
            state.append(metaContact.getDisplayName()).
                  append(" " + metaContact.getMetaUID()).
                  append(" (" + metaContact.getAllDetails() + ")").
                  append(": ");
            Set<GroupContact> metaGroupContactSet =
                mMapMetaContactToGroupContacts.get(metaContact);
            for (GroupContact groupContact : metaGroupContactSet)
            {
                state.append(groupContact.getDisplayName()).
                      append(" (" + groupContact.getAddress() + ")").
                      append(", ");
            }
            state.append("\n");
        }

        state.append("\n").append("IMContact --> GroupContacts map").append(":\n");
        // The IM section starts each line with only the IM contact's display name, followed by the
        // same group contact entries.
        for (Contact imContact : mMapIMContactToGroupContacts.keySet())
        {
            state.append(imContact.getDisplayName()).
                  append(": ");
            Set<GroupContact> imGroupContactSet =
                mMapIMContactToGroupContacts.get(imContact);
            for (GroupContact groupContact : imGroupContactSet)
            {
                state.append(groupContact.getDisplayName()).
                      append(" (" + groupContact.getAddress() + ")").
                      append(", ");
            }
            state.append("\n");
        }

        return state.toString();
    }

    public void stop()
    {
        // Reverses each registration made by the constructor; both maps keep their contents.
        sLog.info("Stopping GroupContact Operation Set " + this);

        // Stop listening to changes to the MetaContact list
        MetaContactListService contactList =
            GroupContactsProtocolActivator.getMetaContactListService();
        contactList.removeMetaContactListListener(this);

        GroupContactsProtocolActivator.unregisterDumper(this);

        if (mImOpSet != null)
        {
            mImOpSet.removeContactPresenceStatusListener(this);
        }
    }
}
