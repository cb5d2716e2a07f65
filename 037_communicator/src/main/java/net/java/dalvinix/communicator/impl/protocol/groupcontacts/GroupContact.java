/*
 * Models one contact that stands for a group of other contacts, keeping its members in two sets
 * that are meant to stay in step: the MetaContacts and the IM contact of each. A group contact is
 * built either empty from an address, or from JSON persistent data whose "Members" array lists IM
 * addresses. Those addresses are resolved through the IM provider's persistent presence operation
 * set and the meta contact list service. getPersistentData writes the same two JSON keys back out,
 * so saved data can be read again by the JSON constructor. Presence is derived on each call by
 * counting which IM members are online.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactResourceListener;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupContact
    implements Contact
{
    private static final Logger sLog = Logger.getLogger(GroupContact.class);
    /**
     * These keys are shared by the JSON constructor and getPersistentData, so renaming either one
     * stops previously saved data from loading.
     */
    private static final String JSON_NAME_MEMBERS = "Members";
    private static final String JSON_NAME_DISPLAY_NAME = "DisplayName";

    private String mAddress;
    private String mDisplayName;
    /**
     * Both member sets are backed by ConcurrentHashMap, so they can be iterated while other
     * threads add or remove members, and the getters hand out HashSet copies rather than these
     * live sets.
     */
    private final Set<MetaContact> mMetaContactSet =
        Collections.newSetFromMap(new ConcurrentHashMap<MetaContact, Boolean>());
    private final Set<Contact> mIMContactSet =
        Collections.newSetFromMap(new ConcurrentHashMap<Contact, Boolean>());
    private final ProtocolProviderService mProvider;
    private GroupContactGroup mGroup;
    /**
     * Stays false until package code calls setResolved, and nothing here ever resets it.
     */
    private boolean mResolved;

    public GroupContact(String address, ProtocolProviderService provider,
        GroupContactGroup group)
    {
        sLog.debug("Creating new group contact " + address);
        mAddress = address;
        mProvider = provider;
        mGroup = group;
    }

    /**
     * Restores a saved group; a missing display name key becomes an empty string, and members that
     * cannot be resolved are silently dropped.
     */
    public GroupContact(JSONObject data, String address,
        ProtocolProviderService provider, GroupContactGroup group)
    {
        sLog.debug("Creating new group contact " + address +
            " from persistent data " + data.toString());
        mAddress = address;
        mProvider = provider;
        mGroup = group;
        mDisplayName = createDisplayName(data);
        populateMetaContactSet(data);
    }

    public void setDisplayName(String displayName)
    {
        sLog.debug("Setting display name to " + displayName);
        mDisplayName = displayName;
    }

    /**
     * Both sets are cleared first so the result holds only the given members; MetaContacts with no
     * IM contact are skipped without logging an error.
     */
    public void setMetaContactMembers(Set<MetaContact> metaContacts)
    {
        sLog.debug("Replacing members of group contact");
        mMetaContactSet.clear();
        mIMContactSet.clear();
        updateContactSetsFromMetaContacts(metaContacts);
    }

    public void addMetaContactMember(MetaContact metaContact)
    {
        sLog.debug("Adding MetaContact to group contact");
        mMetaContactSet.add(metaContact);
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            sLog.debug("Adding IM contact to group contact");
            mIMContactSet.add(imContact);
        }
        else
        {
            sLog.error("MetaContact did not have an IM contact");
            // The MetaContact is added before its IM contact is checked, so it is removed again
            // here to keep the two sets matched.
            mMetaContactSet.remove(metaContact);
        }
    }

    public void removeMetaContactMember(MetaContact metaContact)
    {
        sLog.debug("Removing MetaContact from group contact");
        // The MetaContact is removed even when it has no IM contact, since there is then nothing
        // to remove from the IM set.
        mMetaContactSet.remove(metaContact);
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            sLog.debug("Removing IM contact from group contact");
            mIMContactSet.remove(imContact);
        }
        else
        {
            sLog.debug("MetaContact did not have an IM contact");
        }
    }

    /**
     * Only the IM set changes, so the owning MetaContact stays in mMetaContactSet and the two sets
     * can differ in size afterwards.
     */
    public void removeIMContactMember(Contact imContact)
    {
        sLog.debug("Removing IM contact from group contact");
        mIMContactSet.remove(imContact);
    }

    public Set<Contact> getIMContactMembers()
    {
        sLog.debug("Returning set of IM Contacts for " + mDisplayName + " (" +
            mAddress + ")");
        return new HashSet<>(mIMContactSet);
    }

    public Set<MetaContact> getMetaContactMembers()
    {
        sLog.debug("Returning set of MetaContacts for " + mDisplayName +
            " (" + mAddress + ")");
        return new HashSet<>(mMetaContactSet);
    }

    private void updateContactSetsFromMetaContacts(Set<MetaContact> metaContacts)
    {
        for (MetaContact metaContact: metaContacts)
        {
            updateContactSetsFromMetaContact(metaContact);
        }
    }

    /**
     * Adds to both sets or to neither, which keeps them in step.
     */
    private void updateContactSetsFromMetaContact(MetaContact metaContact)
    {
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            sLog.debug("Adding contact to group contact sets");
            mMetaContactSet.add(metaContact);
            mIMContactSet.add(imContact);
        }
    }

    private String createDisplayName(JSONObject data)
    {
        // optString returns an empty string rather than null when the key is absent.
        return data.optString(JSON_NAME_DISPLAY_NAME);
    }

    /**
     * Each saved address is looked up as an IM contact. The IM contact is kept even when no
     * MetaContact is found, so the IM set can end up larger than the MetaContact set. A missing or
     * non-array "Members" value makes getJSONArray throw, which is caught and leaves both sets
     * empty. If no IM provider is available, no members are loaded at all.
     */
    private void populateMetaContactSet(JSONObject data)
    {
        JSONArray jsonMembers;
        try
        {
            jsonMembers = data.getJSONArray(JSON_NAME_MEMBERS);
            int length = jsonMembers.length();
            ProtocolProviderService imProvider =
                AccountUtils.getImProvider();
            for (int memberNumber = 0; memberNumber < length; ++memberNumber)
            {
                String contactAddress = jsonMembers.optString(memberNumber);
                if ((contactAddress != null) && (imProvider != null))
                {
                    OperationSetPersistentPresence opSetPP =
                        (OperationSetPersistentPresence) imProvider.getOperationSet(
                            OperationSetPersistentPresence.class);
                    // An address no longer known to the IM provider returns null here and is
                    // dropped from the group.
                    Contact contact = opSetPP.findContactByID(contactAddress);
                    if (contact != null)
                    {
                        mIMContactSet.add(contact);

                        MetaContactListService contactList =
                            GroupContactsProtocolActivator.getMetaContactListService();

                        MetaContact metaContact =
                            contactList.findMetaContactByContact(contact);
                        if (metaContact != null)
                        {
                            mMetaContactSet.add(metaContact);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            sLog.error("Exception trying get JSON array from data: " +
                data.toString(), e);
        }
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }

    public BufferedImageFuture getImage()
    {
        return null;
    }

    public ImageIconFuture getOverlay(Dimension size)
    {
        return null;
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        // Count how many of the current IM contact members are online.
        int nbOnlineContacts = 0;
        // The snapshot lets the online count and the total come from the same membership. For
        // example, 3 members with 1 online give a status of (1, 3), even if members change during
        // the loop.
        Set<Contact> imContacts = new HashSet<>(mIMContactSet);
        for (Contact contact: imContacts)
        {
            if (contact.getPresenceStatus().isOnline())
            {
                nbOnlineContacts++;
            }
        }

        return new GroupContactPresenceStatus(nbOnlineContacts,
            imContacts.size());
    }

    @Override
    public ContactGroup getParentContactGroup()
    {
        return mGroup;
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return mProvider;
    }

    public boolean isPersistent()
    {
        return true;
    }

    public boolean isResolved()
    {
        return mResolved;
    }

    void setResolved()
    {
        mResolved = true;
    }

    /**
     * Only IM contact addresses are saved, because populateMetaContactSet rebuilds the
     * MetaContacts from them.
     */
    public String getPersistentData()
    {
        JSONObject data = new JSONObject();
        JSONArray members = new JSONArray();
        for (Contact imContact: mIMContactSet)
        {
            members.put(imContact.getAddress());
        }

        try
        {
            data.put(JSON_NAME_DISPLAY_NAME, getDisplayName());
            data.put(JSON_NAME_MEMBERS, members);
        }
        catch (JSONException e)
        {
            // If a put fails, the error is logged and whatever was already added is still
            // returned, possibly an empty object.
            sLog.error("Unable to create persistent data for contact " + this,
                e);
        }

        return data.toString();
    }

    public String getStatusMessage()
    {
        return "";
    }

    public boolean supportResources()
    {
        return false;
    }

    public Collection<ContactResource> getResources()
    {
        return null;
    }

    public void addResourceListener(ContactResourceListener l)
    {

    }

    public void removeResourceListener(ContactResourceListener l)
    {

    }

    /**
     * Reports group presence as text through getStatusName. Because zero online is checked first,
     * an empty group (0 of 0) reads NO_ONLINE, and 1 of 1 reads ALL_ONLINE rather than ONE_ONLINE.
     * For example, 1 of 3 gives ONE_ONLINE, and 2 of 3 gives MULTI_ONLINE with "2" as its
     * argument.
     */
    private static class GroupContactPresenceStatus
        extends PresenceStatus
    {
        private final int mNbOnlineContacts;
        private final int mNbContacts;

        public GroupContactPresenceStatus(int onlineContacts, int nbContacts)
        {
            // Every group status passes the same fixed value and name to PresenceStatus; only
            // getStatusName varies with the counts.
            super(0, "Online");
            mNbOnlineContacts = onlineContacts;
            mNbContacts = nbContacts;
        }

        public String getStatusName()
        {
            ResourceManagementService res =
                GroupContactsProtocolActivator.getResourceService();
            if (mNbOnlineContacts == 0)
            {
                return res.getI18NString(
                    "service.gui.groupcontact.presence.NO_ONLINE");
            }
            else if (mNbOnlineContacts == mNbContacts)
            {
                return res.getI18NString(
                    "service.gui.groupcontact.presence.ALL_ONLINE");
            }
            else if (mNbOnlineContacts == 1)
            {
                return res.getI18NString(
                    "service.gui.groupcontact.presence.ONE_ONLINE");
            }
            else
            {
                return res.getI18NString(
                    "service.gui.groupcontact.presence.MULTI_ONLINE",
                    new String[] {String.valueOf(mNbOnlineContacts)});
            }
        }
    }
}
