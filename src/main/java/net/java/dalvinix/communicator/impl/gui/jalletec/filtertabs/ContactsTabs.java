/*
 * Builds the contacts filter bar from two FilterButtons, bound to TreeContactList.presenceFilter
 * and TreeContactList.myNetFilter, and registers both through FilterTabs.addButton so they share
 * one group and one listener.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;

public class ContactsTabs
    extends FilterTabs
{
    private FilterButton tutti = new FilterButton(res_.getI18NString(
        "jalletec.tab.contacts.tutti"), TreeContactList.presenceFilter);

    private FilterButton wiphone = new FilterButton(res_.getI18NString(
        "jalletec.tab.contacts.wiphone"), TreeContactList.myNetFilter);
    
    public ContactsTabs()
    {
        super();
        
        addButton(tutti);
        addButton(wiphone);
        
        // Preselecting this button means that the first FilterTabs.applyFilter call replays its
        // click and applies myNetFilter.
        wiphone.setSelected(true);
        
    }
}
