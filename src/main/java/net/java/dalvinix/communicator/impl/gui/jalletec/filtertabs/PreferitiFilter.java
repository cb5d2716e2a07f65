/*
 * A contact list filter that shows favourite contacts. On applyFilter it opens one
 * MetaContactQuery, adds to the contact list every contact marked preferred by
 * JalletecUtils.isPreferred, and then fires an end event on the query. applyFilter scans only the
 * root group's own contacts and those of its direct subgroups; deeper groups are not visited. The
 * isMatching overloads decide matches for single UI contacts and groups. The private helpers
 * checkMatching and addMatching gather a whole subtree and add preferred contacts in descending
 * preference order.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListFilter;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.FilterQuery;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.UIContact;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.UIGroup;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.MetaContactListSource;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.MetaContactQuery;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Filtra i contatti preferiti della radice e dei suoi sottogruppi diretti.
 * 
 * @see net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils#isPreferred(MetaContact)
 */
public class PreferitiFilter
    implements ContactListFilter
{
    /**
     * The logger used by this class.
     */
    private final Logger       logger          = Logger.getLogger(PreferitiFilter.class);

    /**
     * setShowOffline never changes this field, so isShowOffline always returns true.
     */
    private boolean            isShowOffline   = true;

    private final int          CONTACT_COUNT   = 20; //numero di contatti da mostrare preferiti
    
    public PreferitiFilter()
    {
    }

    public void applyFilter(FilterQuery filterQuery)
    {
        MetaContactQuery query = new MetaContactQuery();

        // The single query is registered with filterQuery, and filterQuery is closed before any
        // contacts are added.
        filterQuery.addContactQuery(query);
        filterQuery.close();

        // The contact list listens on this query, so it receives the event fired at the end of
        // applyFilter.
        query.addContactQueryListener(GuiActivator.getContactList());

        MetaContactGroup mg = GuiActivator.getContactListService().getRoot();
        
        Iterator<MetaContact> childcontacts = mg.getChildContacts();
        Iterator<MetaContactGroup> subgroups = mg.getSubgroups();
        
        // The root's own contacts come first, then each direct subgroup's contacts in iterator
        // order. Each match is added with no parent group.
        while (childcontacts.hasNext())
        {
            MetaContact metaContact = childcontacts.next();
            
            if ( isMatching(metaContact) )
            {
                GuiActivator.getContactList().addContact(MetaContactListSource.createUIContact(metaContact), null, false, true);
            }
        }
        
        while (subgroups.hasNext())
        {
            MetaContactGroup subGroup = subgroups.next();
            
            // The subgroups' own subgroups are not scanned here.
            childcontacts = subGroup.getChildContacts();
            
            while (childcontacts.hasNext())
            {
                MetaContact metaContact = childcontacts.next();
                
                if ( isMatching(metaContact) )
                {
                    GuiActivator.getContactList().addContact(MetaContactListSource.createUIContact(metaContact), null, false, true);
                }
            }
        }
        
        // Event code 0 is fired when the query was not canceled, and code 1 when it was.
        if (!query.isCanceled())
        {
            query.fireQueryEvent(0);
        }
        else
        {
            query.fireQueryEvent(1);
        }

    }
    
    /**
     * A UI contact whose descriptor is not a MetaContact never matches.
     */
    public boolean isMatching(UIContact uiContact)
    {
        Object descriptor = uiContact.getDescriptor();

        if (descriptor instanceof MetaContact)
            return isMatching((MetaContact) descriptor);
        
        return false;
    }

    /**
     * Any UI group that wraps a MetaContactGroup matches, because the group check below returns
     * true for every group.
     */
    public boolean isMatching(UIGroup uiGroup)
    {
        Object descriptor = uiGroup.getDescriptor();

        if (descriptor instanceof MetaContactGroup)
            return isMatching((MetaContactGroup) descriptor);
        
        return false;
    }

    /**
     * The argument is ignored.
     */
    public void setShowOffline(boolean isShowOffline)
    {
    }

    public boolean isShowOffline()
    {
        return isShowOffline;
    }
    
    /**
     * Whether a contact is a favourite depends entirely on JalletecUtils.isPreferred.
     */
    private boolean isMatching(MetaContact metaContact)
    {
        return JalletecUtils.isPreferred(metaContact);
    }

    private boolean isMatching(MetaContactGroup metaGroup)
    {
        return true;
    }
    
    /**
     * Recursively collects all contacts of the given group and its subgroups.
     * 
     * @param metaGroup <code>MetaContactGroup</code> to be searched
     * @param query <code>MetaContactQuery</code> of the current filtering
     * @param contacts <code>List<MetaContact></code> to which the found contacts are added
     * 
     */
    private void checkMatching(MetaContactGroup metaGroup, MetaContactQuery query, List<MetaContact> contacts)
    {
        // Contacts are collected depth-first: a group's own contacts are appended before those of
        // each subgroup, in iterator order. The list grows in place and nothing is filtered at
        // this stage.
        MetaContactGroup mg = metaGroup;
        
        Iterator<MetaContact> childcontacts = mg.getChildContacts();
        Iterator<MetaContactGroup> subgroups = mg.getSubgroups();

        while (childcontacts.hasNext())
        {
            MetaContact metaContact = childcontacts.next();

            contacts.add(metaContact);
        }

        if (!subgroups.hasNext())
            return;

        while (subgroups.hasNext())
        {
            MetaContactGroup subGroup = subgroups.next();

            checkMatching(subGroup, query, contacts);
        }

    }
    
    /**
     * Adds the matching contacts, sorted by descending preference index
     * 
     * @param query
     * @param resultCount
     * @param contacts
     */
    private void addMatching(MetaContactQuery query, int resultCount, List<MetaContact> contacts)
    {
        
        // Sorts in descending preference index, so index 7 comes before index 3. Equal indexes
        // compare as 0, and Collections.sort is stable, so those contacts keep their collected
        // order.
        Collections.sort(contacts, new Comparator<MetaContact>()
        {
            public int compare(MetaContact t, MetaContact t1)
            {
                if(t.getMetaContactPreferenceIndex() < t1.getMetaContactPreferenceIndex())
                {
                    return 1;
                }
                else if(t.getMetaContactPreferenceIndex() > t1.getMetaContactPreferenceIndex())
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });
       
        // The loop stops at min(resultCount, size), at cancellation, or at the first contact that
        // is not preferred. Example: resultCount 20 and 5 contacts, of which the first 3 are
        // preferred. Three contacts are added, and the last setInitialResultCount call receives 2,
        // the zero-based index.
        for (int i = 0; i < Math.min(resultCount, contacts.size()) && !query.isCanceled(); i++)
        {
            MetaContact mc = contacts.get(i);

            if (isMatching(mc))
            {
                UIGroup uiGroup = null;

                if (logger.isDebugEnabled())
                    logger.debug("Preferiti filter contact added: " + mc.getDisplayName());

                GuiActivator.getContactList().addContact(MetaContactListSource.createUIContact(mc), uiGroup, false, true);
                query.setInitialResultCount(i);
            }
            else
            {
                break;
            }
        }
    }

}
