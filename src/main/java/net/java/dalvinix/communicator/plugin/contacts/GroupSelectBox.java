/*
 * Shows contact groups in a Swing dropdown by wrapping each group in a ComboItem, whose toString
 * supplies the group name as the visible label. Both addGroups variants clear the box, refill it
 * and select the entry equal to the given group. getSelectedItem unwraps the selected entry, but
 * returns the contact list service's own group object for the own, shared and cloud meta UIDs.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.util.ArrayList;

import javax.swing.JComboBox;

public class GroupSelectBox extends JComboBox
{
    /**
     * Add group to dropdown list by ArrayList<ContactGroupImpl>
     */
    public void addGroups(ArrayList<ContactGroupImpl> groupList,
        ContactGroupImpl selectedGroup)
    {
        removeAllItems();
        // Falls back to the first entry when no group equals selectedGroup; a later match
        // overrides an earlier one.
        int selectedIndex = 0;
        int len = groupList.size();
        for(int i=0; i < len; i++)
        {
            ContactGroupImpl group = groupList.get(i);
            // The static type ContactGroupImpl resolves this call to the wrapping overload below,
            // so the entries are ComboItems here too.
            addItem(group);
            if (group.equals(selectedGroup))
                selectedIndex = i;
        }
        setSelectedIndex(selectedIndex);
    }
    
    /**
     * Add group to dropdown list by Array[ContactGroupImpl]
     */
    public void addGroups(ContactGroupImpl[] groupList,
        ContactGroupImpl selectedGroup)
    {
        removeAllItems();
        for(ContactGroupImpl group : groupList)
        {
            ComboItem item = new ComboItem(group);
            addItem(item);
            // With no match the box keeps the first added item, which JComboBox selects on its own
            // when an item is added to an empty list.
            if (group.equals(selectedGroup))
                setSelectedItem(item);
        }
    }
    /**
     * Add group to dropdown list
     */
    public void addItem(ContactGroupImpl group)
    {
        ComboItem item = new ComboItem(group);
        addItem(item);
    }
    
    /**
     * Dropdown item
     */
    private class ComboItem
    {
        private ContactGroupImpl group;
        public ComboItem(ContactGroupImpl group)
        {
            this.group = group;
        }
        
        @Override
        public String toString()
        {
            return group.getGroupName();
        }
        
        public String getId()
        {
            return group.getMetaUID();
        }
        
        public ContactGroupImpl getGroup()
        {
            return group;
        }
    }
    
    /**
     * Get selected group
     */
    @Override
    public ContactGroupImpl getSelectedItem()
    {
        ContactListServiceImpl service = ContactListActivator.getContactListService();
        // Entries added through this class are ComboItems, so the cast holds for them.
        ComboItem item = (ComboItem)super.getSelectedItem();
        String groupId = item.getGroup().getMetaUID();
        // For these three fixed meta UIDs the service's current group object is returned, not the
        // one stored when the list was filled.
        if ("ownGroup".equals(groupId))
            return service.getOwnGroup();
        else if ("sharedGroup".equals(groupId))
            return service.getSharedGroup();
        else if ("cloudGroup".equals(groupId))
            return service.getCloudGroup();
        return item.getGroup();
    }
}
