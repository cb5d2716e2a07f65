package net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.SearchFilter;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

/**
 * The meta contact list as a source of the contact list: says which meta
 * contacts a search finds.
 */
public class MetaContactListSource
{
    /**
     * Whether this is a QA build, where searches also find the meta contact
     * IDs.
     */
    protected boolean mQAMode;

    /**
     * The contact list this source fills.
     */
    private final TreeContactList contactList;

    /**
     * @param contactList the contact list this source fills
     */
    public MetaContactListSource(TreeContactList contactList)
    {
        this.contactList = contactList;
        getQAMode();
    }

    /**
     * Reads whether this is a QA build.
     */
    protected void getQAMode()
    {
        mQAMode = ConfigurationUtils.isQaMode();
    }

    /**
     * @return the contact list this source fills
     */
    public TreeContactList getContactList()
    {
        return contactList;
    }

    /**
     * @param filterPattern the pattern of a search (see SearchFilter)
     * @param metaContact a meta contact
     * @return whether the search finds the meta contact: by its name, the
     * names and addresses of its protocol contacts, its phone numbers, and in
     * QA builds its ID
     */
    public boolean isMatching(Pattern filterPattern, MetaContact metaContact)
    {
        if (find(filterPattern, metaContact.getDisplayName())
            || (mQAMode && find(filterPattern, metaContact.getMetaUID())))
            return true;

        Iterator<Contact> contacts = metaContact.getContacts();
        while (contacts != null && contacts.hasNext())
        {
            Contact contact = contacts.next();
            if (find(filterPattern, contact.getDisplayName())
                || find(filterPattern, contact.getAddress()))
                return true;
        }

        Set<GenericDetail> numbers = metaContact.getPhoneNumberDetails();
        if (numbers != null)
        {
            for (GenericDetail number : numbers)
            {
                if (number.getDetailValue() != null
                    && find(filterPattern, number.getDetailValue().toString()))
                    return true;
            }
        }
        return false;
    }

    private static boolean find(Pattern filterPattern, String text)
    {
        return text != null && filterPattern.matcher(SearchFilter.normalize(text)).find();
    }
}
