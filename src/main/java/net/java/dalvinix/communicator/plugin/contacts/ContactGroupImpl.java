package net.java.dalvinix.communicator.plugin.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * ContactGroup Implementation.
 * 
 */
public class ContactGroupImpl implements MetaContactGroup {

    /* Variables */
    private final Set<ContactGroupImpl> subGroups = new HashSet<ContactGroupImpl>();
    private final Set<ContactImpl> childContacts = new HashSet<ContactImpl>();
    private String groupName = null;
    private String groupUID = null;
    private ContactGroupImpl parentMetaContactGroup = null;
    private boolean enableSubGroups = false;

    /**
     * Counts contacts in this group and in all descendant groups. It is kept by pushing each
     * change up the parent chain, so it is only right if every add and remove goes through the
     * methods below.
     */
    private int totalContactCnt = 0;

    /** MetaContactGroup Comparator. */
    private final static Comparator<ContactGroupImpl> groupComparator = new Comparator<ContactGroupImpl>() {
        /**
         * Compare MetaContactGroups.
         * 
         * @param o1 First Object
         * @param o2 Second Object
         * @return Compared value
         */
        public int compare(ContactGroupImpl o1, ContactGroupImpl o2) {
            // Plain string order, not numeric order. Generated UIDs are digit strings, so "100042"
            // sorts before "99".
            String id1 = o1.getMetaUID();
            String id2 = o2.getMetaUID();
            return id1.compareTo(id2);
        }
    };

    /** MetaContactGroup Comparator (Root Group order). */
    private static final Comparator<ContactGroupImpl> rootGroupComparator = new Comparator<ContactGroupImpl>() {
        /**
         * Compare MetaContactGroups (Root Group).
         * 
         * @param o1 First Object
         * @param o2 Second Object
         * @return Compared value
         */
        public int compare(ContactGroupImpl o1, ContactGroupImpl o2) {
            String id1 = o1.getMetaUID();
            String id2 = o2.getMetaUID();

            // Root order is fixed: "ownGroup", then "sharedGroup", then "cloudGroup", then all
            // other groups by UID string order.
            if (id1.equals("ownGroup"))
                return -1;
            else if (id2.equals("ownGroup"))
                return 1;
            else if (id1.equals("sharedGroup"))
                return -1;
            else if (id2.equals("sharedGroup"))
                return 1;
            else if (id1.equals("cloudGroup"))
                return -1;
            else if (id2.equals("cloudGroup"))
                return 1;
            else
                return o1.getMetaUID().compareTo(o2.getMetaUID());
        }
    };

    /**
     * ContactGroupImpl constructor
     * 
     * @param groupName Object
     */
    public ContactGroupImpl(String groupName) {
        this(groupName, null);
    }

    /**
     * ContactGroupImpl constructor
     * 
     * @param groupName Object
     */
    public ContactGroupImpl(String groupName, String metaUID) {
        // Without a given UID, one is built from the current milliseconds followed by the identity
        // hash code. Example: 1000 and 42 give "100042".
        this.groupUID = (metaUID != null ? metaUID
                : String.valueOf(System.currentTimeMillis())
                        + String.valueOf(this.hashCode()));
        // setGroupName reads groupUID, so the UID has to be assigned first. For the reserved UIDs
        // the given name is replaced by a localized resource string.
        this.setGroupName(groupName);
        // Only "ownGroup" and "sharedGroup" report that they can hold subgroups. addSubGroup
        // itself does not check this flag.
        this.enableSubGroups = (this.groupUID.equals("ownGroup") || this.groupUID
                .equals("sharedGroup"));
    }

    /**
     * Returns the name of this MetaContactGroup.
     * 
     * @return a String containing the name of this MetaContactGroup.
     */
    public String toString() {
        return this.groupName;
    }

    /**
     * Shared Group Member
     * 
     * @return shared group member
     */
    public boolean isSharedGroupMember() {
        // Walks up the parents until it reaches a reserved UID. Every other group needs a parent
        // chain that ends at one of these.
        if (groupUID.equals("RootContactGroup")
                || groupUID.equals("ownGroup")
                || groupUID.equals("cloudGroup"))
            return false;
        if (groupUID.equals("sharedGroup"))
            return true;

        return parentMetaContactGroup.isSharedGroupMember();
    }

    /**
     * Determines whether <tt>contact</tt> is a child contact of this
     * MetaContactGroup.
     * 
     * @param contact a reference to the <tt>MetaContact</tt> whose membership
     *            we are testing.
     * @return <tt>true</tt> if <tt>contact</tt> is a contact belonging to
     *         this MetaContact; <tt>false</tt> otherwise.
     */
    public boolean contains(MetaContact contact) {
        // The cast throws ClassCastException for any MetaContact that is not a ContactImpl.
        synchronized (childContacts) {
            return childContacts.contains((ContactImpl) contact);
        }
    }

    /**
     * Determines whether <tt>subgroup</tt> is a child subgroup of this
     * MetaContactGroup.
     * 
     * @param subgroup a reference to the <tt>MetaContactGroup</tt> whose
     *            membership we are testing.
     * @return <tt>true</tt> if <tt>subgroup</tt> is a child of this
     *         MetaContactGroup; <tt>false</tt> otherwise.
     */
    public boolean contains(MetaContactGroup subgroup) {
        synchronized (subGroups) {
            return subGroups.contains((ContactGroupImpl) subgroup);
        }
    }

    /**
     * Creates, and returns an array containing all ContactImpls contained by
     * this MetaContactGroup, subgroups excluded.
     * 
     * @return A newly created ContactImpl[] result containing all the
     *         contacts contained by this group.
     */
    public ContactImpl[] getContactList() {
        // The snapshot is taken under the set's lock and sorted by ContactImpl.compareTo: tab
        // index, then sort key, then UID. The returned array is independent of the set.
        synchronized (childContacts) {
            ArrayList<ContactImpl> list = new ArrayList<ContactImpl>(
                    childContacts);
            Collections.sort(list);

            ContactImpl[] ret = list.toArray(new ContactImpl[0]);
            list.clear();
            return ret;
        }
    }

    /**
     * Returns an iterator over the <tt>Contact</tt>s contained in this
     * meta contact.
     * 
     * @return a <tt>Iterator</tt>, containing <tt>Contact</tt> children
     */
    public Iterator<MetaContact> getChildContacts() {
        // Iterates over a snapshot, so later changes to the group do not show, and removing
        // through this iterator does not affect the group.
        MetaContact[] list = this.getContactList();
        ArrayList<MetaContact> ret = new ArrayList<MetaContact>(list.length);
        for (MetaContact contact : list)
            ret.add(contact);
        return ret.iterator();
    }

    /**
     * Returns the number of child contacts contained by this MetaContactGroup.
     * 
     * @return the number of child contacts of this group.
     */
    public int countChildContacts() {
        // Direct children only, unlike getTotalContactCnt, which includes descendants.
        return childContacts.size();
    }

    /**
     * Creates, and returns an array containing all ContactGroupImpls contained
     * by this MetaContactGroup, sub groups through sub groups excluded.
     * 
     * @return A newly created ContactGroupImpl[] result containing all the
     *         sub groups contained by this group.
     */
    public ContactGroupImpl[] getSubgroupList() {
        synchronized (subGroups) {
            ArrayList<ContactGroupImpl> list = new ArrayList<ContactGroupImpl>(
                    subGroups);
            // Only the root group uses the reserved-group order; every other group sorts by UID.
            if (this.getMetaUID().equals("RootContactGroup"))
                Collections.sort(list, rootGroupComparator);
            else
                Collections.sort(list, groupComparator);
            ContactGroupImpl[] ret = list.toArray(new ContactGroupImpl[0]);
            list.clear();
            return ret;
        }
    }

    /**
     * Returns an iterator over the subgroups contained in this
     * MetaContactGroup.
     * 
     * @return an <tt>Iterator</tt>, containing <tt>MetaContactGroup</tt>
     *         children
     */
    public Iterator<MetaContactGroup> getSubgroups() {
        ContactGroupImpl[] list = this.getSubgroupList();
        ArrayList<MetaContactGroup> ret = new ArrayList<MetaContactGroup>(
                list.length);
        for (ContactGroupImpl group : list) {
            ret.add(group);
        }
        return ret.iterator();
    }

    /**
     * Returns the number of sub groups contained by this MetaContactGroup.
     * 
     * @return the number of sub groups of this group.
     */
    public int countSubgroups() {
        return subGroups.size();
    }

    /**
     * Returns whether this group may contain sub groups.
     * 
     * @return true for the own and shared groups
     */
    public boolean canContainSubgroups() {
        return enableSubGroups;
    }

    /**
     * Returns the child contact that is encapsulating the specified protocol
     * contact. The contact is recognized by the protocol specific contactID and
     * the contact's parent protocol provider.
     * 
     * @param provider the <tt>ProtocolProviderService</tt> that we'd like to
     *            obtain a MetaContact for.
     * @param contactID that specifies the </tt>Contact</tt> we are looking for.
     * @return a reference to the <tt>MetaContact</tt>containing a contact
     *         with the specified <tt>contactID</tt>
     */
    public MetaContact getMetaContact(ProtocolProviderService provider,
            String contactID) {
        ContactImpl[] contactList = this.getContactList();
        for (ContactImpl contact : contactList) {
            if (contact.getContact(contactID, provider) != null)
                return contact;
        }
        return null;
    }

    /**
     * Return the first MetaContact with given MetaUID.
     * 
     * @param metaUID Meta UID
     * @return MetaContact object
     */
    public MetaContact getMetaContact(String metaUID) {
        ContactImpl[] contacts = this.getContactList();
        for (ContactImpl contact : contacts)
            if (contact.getMetaUID().equals(metaUID))
                return contact;
        return null;
    }

    /**
     * Returns the child contact at the specified index in this MetaContact's
     * contact list.
     * 
     * @param index the index of the child contact that we'd like to retrieve.
     * @return the child <tt>MetaContact</tt> at the specified index.
     * @throws IndexOutOfBoundsException if <tt>index</tt> is out of range (
     *             <tt>index &lt; 0 || index &gt;= getContactCount()</tt>).
     */
    public MetaContact getMetaContact(int index)
            throws IndexOutOfBoundsException {
        // The index refers to the sorted order, and the list is re-sorted on every call.
        return this.getContactList()[index];
    }

    /**
     * Returns the index at which the specified metaContact is stored or -1 if
     * the metaContact is not a child of this group.
     * 
     * @param metaContact the <tt>MetaContact</tt> whose index we're looking
     *            for.
     * @return the index of the specified <tt>metaContact</tt> or -1 if it is
     *         not a child of this <tt>MetaContactGroup</tt>.
     */
    public int indexOf(MetaContact metaContact) {
        int i = 0;

        ContactImpl[] contactList = this.getContactList();
        for (ContactImpl contact : contactList) {

            // A MetaContact of any other class throws ClassCastException here. equals is not
            // overridden in ContactImpl, so this compares instances.
            if (contact.equals((ContactImpl) metaContact))
                return i;

            i++;
        }

        return -1;
    }

    /**
     * Return the index at which the specified subGroup could be found within
     * the subGroups list of this MetaContactGroup.
     * 
     * @param metaContactGroup the MetaContactGroup whose index we are trying to
     *            determine.
     * @return index at which the specified subGroup could be found within the
     *         subGroups list of this MetaContactGroup.
     */
    public int indexOf(MetaContactGroup metaContactGroup) {
        int i = 0;

        ContactGroupImpl[] groupList = this.getSubgroupList();
        for (ContactGroupImpl group : groupList) {

            if (group.equals(metaContactGroup))
                return i;

            i++;
        }
        return -1;
    }

    /**
     * Returns the name contained in this group name.
     * 
     * @return the name contained in this group name.
     */
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * Sets group name.
     * 
     * @param name Group name
     */
    public void setGroupName(String name) {
        // For the three reserved UIDs the argument is ignored, so renaming such a group leaves its
        // localized name in place.
        if ("ownGroup".equals(groupUID))
            groupName = Resources.getString("plugin.contacts.OWN_GROUP");
        else if ("sharedGroup".equals(groupUID))
            groupName = Resources.getString("plugin.contacts.SHARED_GROUP");
        else if ("cloudGroup".equals(groupUID))
            groupName = Resources.getString("plugin.contacts.CLOUD_GROUP");
        else
            groupName = name;
    }

    /**
     * Return the first sub group with name <tt>groupName</tt>.
     * 
     * @param groupName Sub group name
     * @return MetaContactGroup object
     */
    public MetaContactGroup getMetaContactSubgroup(String groupName) {
        ContactGroupImpl[] groups = this.getSubgroupList();
        for (ContactGroupImpl group : groups)
            if (group.getGroupName().equals(groupName))
                return group;
        return null;
    }

    /**
     * Return the sub group at index <tt>index</tt>.
     * 
     * @param index Sub group index
     * @return MetaContactGroup object
     * @throws IndexOutOfBoundsException if <tt>index</tt> is out from range
     */
    public MetaContactGroup getMetaContactSubgroup(int index)
            throws IndexOutOfBoundsException {
        return getSubgroupList()[index];
    }

    /**
     * Returns parent MetaContactGroup.
     * 
     * @return parent MetaContactGroup
     */
    public MetaContactGroup getParentMetaContactGroup() {
        return parentMetaContactGroup;
    }

    /**
     * Sets parent MetaContactGroup.
     * 
     * @param group MetaContactGroup
     */
    public void setParentMetaContactGroup(ContactGroupImpl group) {
        this.parentMetaContactGroup = group;
    }

    /**
     * Returns MetaContactGroup UID.
     * 
     * @return MetaContactGroup UID
     */
    public String getMetaUID() {
        return this.groupUID;
    }

    /**
     * Add sub group.
     * 
     * @param subGroup Sub group
     */
    public void addSubGroup(ContactGroupImpl subGroup) {
        synchronized (subGroups) {
            subGroups.add(subGroup);
            // The parent link is set before any later counting. addChildContact on the subgroup
            // walks this link, so without it this group's total would miss those contacts.
            subGroup.setParentMetaContactGroup(this);

            // The subgroup's whole total is added to this group and to every ancestor. Example: a
            // subgroup holding 3 contacts added under a group whose parent is the root raises both
            // of them by 3.
            int cnt = subGroup.getTotalContactCnt();
            ContactGroupImpl group = this;
            while (group != null) {
                group.addTotalContactCnt(cnt);
                group = (ContactGroupImpl) group.getParentMetaContactGroup();
            }
        }
    }

    /**
     * Remove sub group.
     * 
     * @param subGroup Sub group
     */
    public void removeSubGroup(ContactGroupImpl subGroup) {
        synchronized (subGroups) {
            // removeAll must run while the subgroup's parent link still points here. It subtracts
            // the subgroup's total from the subgroup, this group and every ancestor, and leaves
            // the subgroup's total at 0. The cnt read below is therefore 0, so the loop that
            // follows changes nothing.
            subGroup.removeAll();
            subGroups.remove(subGroup);
            int cnt = subGroup.getTotalContactCnt();

            ContactGroupImpl group = this;
            while (group != null) {
                group.addTotalContactCnt(-1 * cnt);
                group = (ContactGroupImpl) group.getParentMetaContactGroup();
            }
        }
    }

    /**
     * Add a child contact.
     * 
     * @param contact ContactImpl object
     */
    public void addChildContact(ContactImpl contact) {
        synchronized (childContacts) {
            if (!childContacts.add(contact))
                return;
            ContactGroupImpl group = this;
            while (group != null) {
                group.addTotalContactCnt(1);
                group = (ContactGroupImpl) group.getParentMetaContactGroup();
            }
        }
    }

    /**
     * Remove a child contact.
     * 
     * @param contact ContactImpl object
     */
    public void removeChildContact(ContactImpl contact) {
        synchronized (childContacts) {
            boolean flg = false;
            ContactImpl[] contacts = getContactList();
            for (ContactImpl c : contacts) {
                // Matches by UID rather than by instance, so a different ContactImpl with the same
                // UID removes the stored one. The totals drop only when a match was found.
                if (c.getMetaUID().equals(contact.getMetaUID())) {
                    childContacts.remove(c);
                    flg = true;
                    break;
                }
            }
            if (flg) {
                ContactGroupImpl group = this;
                while (group != null) {
                    group.addTotalContactCnt(-1);
                    group = (ContactGroupImpl) group.getParentMetaContactGroup();
                }
            }
        }
    }

    /**
     * Remove all data in this group.
     */
    public void removeAll() {
        ContactImpl[] contacts = getContactList();
        for (ContactImpl contact : contacts) {
            // Each contact is removed from the dial tables before the sets are cleared, because
            // afterwards they can no longer be reached.
            ContactListActivator.getContactListService().removeFromDialTbls(
                    contact);
        }

        ContactGroupImpl[] groups = getSubgroupList();
        for (ContactGroupImpl group : groups) {
            group.removeAll();
        }

        // By this point each subgroup's removeAll has already subtracted its own total from this
        // group and its ancestors, so cnt holds only this group's direct contacts. Example: 2
        // direct contacts plus a subgroup with 3 gives a total of 5. The subgroup's removeAll
        // drops it to 2, and subtracting 2 here leaves 0; every ancestor loses 5 in all.
        int cnt;
        synchronized (subGroups) {
            synchronized (childContacts) {
                cnt = getTotalContactCnt();
                subGroups.clear();
                childContacts.clear();
            }
        }

        ContactGroupImpl group = this;
        while (group != null) {
            group.addTotalContactCnt(-1 * cnt);
            group = (ContactGroupImpl) group.getParentMetaContactGroup();
        }
    }

    /**
     * Add total contact count.
     * 
     * @param cnt addition value
     */
    public synchronized void addTotalContactCnt(int cnt) {
        // Removals pass negative values.
        this.totalContactCnt += cnt;
    }

    /**
     * Return total contact count.
     * 
     * @return total contact count
     */
    public synchronized int getTotalContactCnt() {
        return this.totalContactCnt;
    }

    public Iterator<ContactGroup> getContactGroups() {
        return null;
    }

    public ContactGroup getContactGroup(String groupName,
            ProtocolProviderService ownerProvider) {
        return null;
    }

    @Override
    public Iterator<ContactGroup> getContactGroupsForProvider(
            ProtocolProviderService provider) {
        return null;
    }

    public Iterator<ContactGroup> getContactGroupsForAccountID(String accountID) {
        return null;
    }

    public int countOnlineChildContacts() {
        return 0;
    }

    public int countContactGroups() {
        return 0;
    }

    /**
     * The address book is kept in its file.
     *
     * @return true
     */
    @Override
    public boolean isPersistent() {
        return true;
    }
}
