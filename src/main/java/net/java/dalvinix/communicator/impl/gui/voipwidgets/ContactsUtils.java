package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListPane;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresencePermissions;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetSmsMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.account.AccountUtils;

/**
 * Static helpers for reading and writing contact details, building key/value info objects and
 * opening the contacts panel.
 */
public class ContactsUtils {

    /**
     * Type IDs for ContcatInfoObject. 0 marks an object whose type was never set. Name,
     * organisation and notes all share CONTACT_DETAIL_OBJECT_ID, so the ID alone does not identify
     * a single key.
     */
    public static final int CONTACT_INVALID_OBJECT_ID   = 0;
    public static final int CONTACT_NUMBER_OBJECT_ID    = 1;
    public static final int CONTACT_EMAIL_OBJECT_ID     = 2;
    public static final int CONTACT_DETAIL_OBJECT_ID    = 3;
    public static final int CONTACT_NUMBER2_OBJECT_ID   = 4;
    public static final int CONTACT_NUMBER3_OBJECT_ID   = 5;

    public static final String CONTACT_NAME_KEY                 = "Name";
    public static final String CONTACT_ORGANISATION_KEY         = "Organisation";
    
    /**
     * The *_KEY values are the keys used by createContcatInfoObject, and the *_KEYREF values are
     * the detail names MetaContactReader reads. The two sets differ, for example "Number 1" and
     * "number1".
     */
    public static final String CONTACT_PRIMARY_NUMBER_KEY       = "Number 1";
    public static final String CONTACT_PRIMARY_NUMBER1_KEYREF   = "number1";
    public static final String CONTACT_PRIMARY_NUMBER2_KEY       = "Number 2";
    public static final String CONTACT_PRIMARY_NUMBER2_KEYREF   = "number2";
    public static final String CONTACT_PRIMARY_NUMBER3_KEY       = "Number 3";
    public static final String CONTACT_PRIMARY_NUMBER3_KEYREF   = "number3";
    
    public static final String CONTACT_HOME_NUMBER_KEY          = "Home";
    public static final String CONTACT_PRIMARY_EMAIL_KEY        = "Email Address";
    public static final String CONTACT_NOTES_KEY                = "Notes";
    public static final String CONTACT_DISPLAY_ON_DASHBOARD_KEY = "Display On Dashboard";
    
    /**
     * Returns the first registered provider that is not hidden, supports presence and is not
     * read-only, or null if there is none. A provider without a permissions operation set counts
     * as writable. Order follows AccountUtils.getRegisteredProviders().
     */
    public static ProtocolProviderService getDefaultAccount() {
        for (ProtocolProviderService provider : AccountUtils.getRegisteredProviders()) {
            if (provider.getAccountID().isHidden()) {
                continue;
            }
            OperationSet opSet = provider.getOperationSet(OperationSetPresence.class);
            if (opSet == null) {
                continue;
            }
            OperationSetPersistentPresencePermissions opSetPermissions = (OperationSetPersistentPresencePermissions) provider
                    .getOperationSet(OperationSetPersistentPresencePermissions.class);
            if (opSetPermissions == null || !opSetPermissions.isReadOnly()) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Picks the group for new contacts. The root is returned unless the provider's server-stored
     * root is known to be read-only. With a null provider, or one lacking either operation set,
     * the root is always returned.
     */
    public static MetaContactGroup getDefaultMetaContactGroup(ProtocolProviderService provider) {
        OperationSetPersistentPresencePermissions opsetPermissions = null;
        boolean isRootReadOnly = false;
        if (provider != null) {
            opsetPermissions = (OperationSetPersistentPresencePermissions) provider.getOperationSet(OperationSetPersistentPresencePermissions.class);
            OperationSetPersistentPresence opsetPresence = (OperationSetPersistentPresence) provider.getOperationSet(OperationSetPersistentPresence.class);
            if (opsetPermissions != null && opsetPresence != null) {
                isRootReadOnly = opsetPermissions.isReadOnly(opsetPresence.getServerStoredContactListRoot());
            }
        }
        if (!isRootReadOnly) {
            return GuiActivator.getContactListService().getRoot();
        }
        // The root is read-only, so the first persistent subgroup holding at least one writable
        // protocol group for this provider is used.
        Iterator<MetaContactGroup> groupList = GuiActivator.getContactListService().getRoot().getSubgroups();
        // while there exists a subgroup
        while (groupList.hasNext()) {
            MetaContactGroup group = groupList.next();
            if (!group.isPersistent()) {
                continue;
            }
            if (provider == null || opsetPermissions == null) {
                return group;
            }
            Iterator<ContactGroup> protoGroupsIter = group.getContactGroupsForProvider(provider);
            boolean foundWritableGroup = false;
            while (protoGroupsIter.hasNext()) {
                ContactGroup gr = protoGroupsIter.next();
                if (!opsetPermissions.isReadOnly(gr)) {
                    foundWritableGroup = true;
                    break;
                }
            }
            if (foundWritableGroup) {
                return group;
            }
        }
        // No persistent subgroup has a writable group for this provider, so callers must handle
        // null.
        return null;
    }

    /**
     * Writes detail.
     * 
     * @param metaContact
     * @param key
     * @param value
     */
    public static boolean updateDetail(MetaContact metaContact, String key, String value) {
        // Returns true only when an existing non-empty value was replaced. With no value under the
        // key yet, the value is added and false is returned. If every stored value is null or
        // empty, nothing is written and false is returned. Any exception also yields false.
        try {
            List<String> details = metaContact.getDetails(key);
            if (details == null || details.isEmpty()) {
                metaContact.addDetail(key, value);
                return false;
            }
            // Only the first non-empty value is changed. Further values under the same key stay as
            // they are.
            for (String listValue : details) {
                if (listValue == null || listValue.isEmpty()) {
                    continue;
                }
                // replace value here 
                metaContact.changeDetail(key, listValue, value);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the value of a detail. Returns the FIRST detail matching the given key and which is not null
     * or empty.
     * 
     * @param metaContact
     * @param key
     * 
     * @return the detail string, or null if not found
     */
    public static String readDetailValue(MetaContact metaContact, String key) {
        // A null details list throws inside the try and yields null, as does a list holding only
        // null or empty entries.
        try {
            List<String> details = metaContact.getDetails(key);
            for (String listValue : details) {
                if (listValue == null || listValue.isEmpty()) {
                    continue;
                }
                return listValue;
            } 
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Contact information object. A simple data structure holding value for key and an ID notifying the type/ID 
     * of the information.
     * 
     */
    public static class ContcatInfoObject {
        
        private String key    = null;
        private String value  = null;
        /**
         * New objects carry CONTACT_INVALID_OBJECT_ID until an ID is set.
         */
        private int id        = CONTACT_INVALID_OBJECT_ID;

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Factory method, to be used to create contact info objects
     * 
     * @param objectId
     * @param key
     * @param value
     * 
     * @return the new contact info object
     */
    public static ContcatInfoObject ContcatInfoObjectFactory(int objectId, String key, String value) {
        ContcatInfoObject contcatInfoObject = new ContcatInfoObject();
        contcatInfoObject.id    = objectId;
        contcatInfoObject.key   = key;
        contcatInfoObject.value = value;
        return contcatInfoObject;
    }
    
    /**
     * Returns a contact detail object for the given key+value. If the key is unknown, returns null.
     * 
     * @param key
     * @param value
     * 
     * @return contact information object or null if not recognised
     */
    public static ContcatInfoObject createContcatInfoObject(String key, String value) {
        // The stored key is always the constant, so the equals checks in the find methods match.
        // Unknown keys, including null, CONTACT_HOME_NUMBER_KEY and
        // CONTACT_DISPLAY_ON_DASHBOARD_KEY, return null, and callers must skip such entries.
        ContcatInfoObject contcatInfoObject = null;
        if (CONTACT_NAME_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_DETAIL_OBJECT_ID,
                    CONTACT_NAME_KEY,
                    value              
                );
        } else
        if (CONTACT_ORGANISATION_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_DETAIL_OBJECT_ID,
                    CONTACT_ORGANISATION_KEY,
                    value              
                );
        } else
        if (CONTACT_PRIMARY_NUMBER_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_NUMBER_OBJECT_ID,
                    CONTACT_PRIMARY_NUMBER_KEY,
                    value
                );
        } else
        if (CONTACT_PRIMARY_NUMBER2_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_NUMBER2_OBJECT_ID,
                    CONTACT_PRIMARY_NUMBER2_KEY,
                    value
                );
        } else
        if (CONTACT_PRIMARY_NUMBER3_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_NUMBER3_OBJECT_ID,
                    CONTACT_PRIMARY_NUMBER3_KEY,
                    value
                );
        } else
        if (CONTACT_PRIMARY_EMAIL_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_EMAIL_OBJECT_ID,
                    CONTACT_PRIMARY_EMAIL_KEY,
                    value
                );
        } else
        if (CONTACT_NOTES_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory (
                    CONTACT_DETAIL_OBJECT_ID,
                    CONTACT_NOTES_KEY,
                    value
                );
        }
        return contcatInfoObject;
    }

    /**
     * Looks for the CONTACT NAME in the data.
     * 
     * @param contcatInfoObjects
     * 
     * @return the first contact info object which is the contact's name OR null if there is none.
     */
    public static ContcatInfoObject findContactName(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            // Both the ID and the key must match, because organisation and notes share this ID
            // with the name. Every object in the list must carry a non-null key.
            if (contcatInfoObject.id == CONTACT_DETAIL_OBJECT_ID && contcatInfoObject.key.equals(CONTACT_NAME_KEY)) {
                return contcatInfoObject;
            }
        }
        return null;
    }
    
    /**
     * Looks for the primary contact NUMBER AKA "Number 1" in the data.
     * 
     * @param contcatInfoObjects
     * 
     * @return the first contact info object which is a primary contact number OR null if there is none.
     */
    public static ContcatInfoObject findContactPrimaryNumber(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            // Both the ID and the key are checked, so an object whose ID and key do not pair up is
            // skipped.
            if (contcatInfoObject.id == CONTACT_NUMBER_OBJECT_ID && contcatInfoObject.key.equals(CONTACT_PRIMARY_NUMBER_KEY)) {
                return contcatInfoObject;
            }
        }
        return null;
    }
    
    /**
     * Looks for the second contact NUMBER AKA "Number 2" in the data.
     * 
     * @param contcatInfoObjects
     * 
     * @return the first contact info object which is a second contact number OR null if there is none.
     */
    public static ContcatInfoObject findContactNumber2(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            if (contcatInfoObject.id == CONTACT_NUMBER2_OBJECT_ID && contcatInfoObject.key.equals(CONTACT_PRIMARY_NUMBER2_KEY)) {
                return contcatInfoObject;
            }
        }
        return null;
    }
    
    /**
     * Returns the first "Number 3" entry or null, matching on both ID and key like the other find
     * methods.
     */
    public static ContcatInfoObject findContactNumber3(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            if (contcatInfoObject.id == CONTACT_NUMBER3_OBJECT_ID && contcatInfoObject.key.equals(CONTACT_PRIMARY_NUMBER3_KEY)) {
                return contcatInfoObject;
            }
        }
        return null;
    }
    
    /**
     * Looks for all the CONTACT NUMBER ids in the data.
     * 
     * @param contcatInfoObjects
     * 
     * @return a list of contact objects which describe all the number details found OR an empty list, never null, if there is none.
     */
    public static ArrayList<ContcatInfoObject> findAllContactNumbers(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        // Only ID 1 is collected, so "Number 2" (ID 4) and "Number 3" (ID 5) entries are not in
        // the result.
        ArrayList<ContcatInfoObject> numbers = new ArrayList<ContcatInfoObject>();
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            if (contcatInfoObject.id == CONTACT_NUMBER_OBJECT_ID) {
                numbers.add(contcatInfoObject);
            }
        }
        return numbers;
    }
    
    /**
     * Looks for all the CONTACT EMAIL ids in the data.
     * 
     * @param contcatInfoObjects
     * 
     * @return a list of contact objects which describe all the email details found OR an empty list, never null, if there is none.
     */
    public static ArrayList<ContcatInfoObject> findAllContactEmails(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        ArrayList<ContcatInfoObject> emails = new ArrayList<ContcatInfoObject>();
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            if (contcatInfoObject.id == CONTACT_EMAIL_OBJECT_ID) {
                emails.add(contcatInfoObject);
            }
        }
        return emails;
    }
    
    /**
     * Looks for all the CONTACT DETAIL ids in the data.
     * 
     * @param contcatInfoObjects
     * 
     * @return a list of contact objects which describe all the general details found OR an empty list, never null, if there is none.
     */
    public static ArrayList<ContcatInfoObject> findAllContactDetails(ArrayList<ContcatInfoObject> contcatInfoObjects) {
        ArrayList<ContcatInfoObject> details = new ArrayList<ContcatInfoObject>();
        for (ContcatInfoObject contcatInfoObject : contcatInfoObjects) {
            if (contcatInfoObject.id == CONTACT_DETAIL_OBJECT_ID) {
                details.add(contcatInfoObject);
            }
        }
        return details;
    }
    
    /**
     * Exposes handy function for extracting data from a meta contact.
     *
     */
    public static class MetaContactReader {
        
        private final MetaContact metaContact;
        
        /**
         * The meta contact is fixed at construction, and every getter reads it live.
         */
        public MetaContactReader(MetaContact metaContact) {
            this.metaContact = metaContact;
        }
        
        /**
         * Returns the name of this contact
         * @return the formatted name of the contact
         */
        public String getName() {
            // Any exception from the meta contact yields null.
            try {
                return metaContact.getDisplayName();
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Returns the displ name of this contact
         * @return the formatted name of the contact
         */
        public String getDisplName() {
            // Uses the "vip.voip.contact.name" detail when exactly one value exists, otherwise the
            // display name. Returns null when the meta contact has no non-null contact.
            try {
                Iterator<Contact> contacts = metaContact.getContacts();
                if (contacts != null) {
                    while(contacts.hasNext()) {
                        Contact contact = contacts.next();
                        if (contact != null) {
                            String displ = metaContact.getDisplayName();
                            List<String> list = metaContact.getDetails("vip.voip.contact.name");
                            if(list.size() == 1) {
                                displ = list.get(0);
                            }
                            return displ;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Returns the organisation of this contact
         * @return the first organisation detail of the contact
         */
        public String getOrganisation() {
            try {
                // Returns the first organisation value even if it is empty. An empty list or an
                // exception gives null.
                List<String> list = metaContact.getDetails(CONTACT_ORGANISATION_KEY);
                for (String value : list) {
                    return value;
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Returns the first valid primary number value, if found.
         * Fall back is to the number of the default messaging contact,
         * if otherwise not found.
         * 
         * @return the first valid telephone number.
         */
        public String getPrimaryNumber() {
            // Lookup order is: exactly one "number1" detail, then the number from the default
            // instant messaging contact's address, then the default SMS contact's, then null. Zero
            // or several "number1" values both fall through. All of this runs only if a non-null
            // contact exists.
            try {
                // attempt to find and return the value of the Number 1 detail
                Iterator<Contact> contacts = metaContact.getContacts();
                if (contacts != null) {
                    while(contacts.hasNext()) {
                        Contact contact = contacts.next();
                        if (contact != null) {
                            List<String> list = metaContact.getDetails(CONTACT_PRIMARY_NUMBER1_KEYREF);
                            if(list.size() == 1) {
                                return list.get(0);
                            }
                            // return the default number
                            contact = metaContact.getDefaultContact(OperationSetBasicInstantMessaging.class);
                            if (contact == null) {
                                // otherwise try the default sms number
                                contact = metaContact.getDefaultContact(OperationSetSmsMessaging.class);
                                if (contact == null) {
                                    return null;
                                }
                            }
                            return UIUtils.extractNumber(contact.getAddress());
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Returns the value of the Number 2 detail, if found.
         * 
         * @return the second telephone number or null.
         */
        public String getNumber2() {
            // Returns the "number2" detail only when exactly one value is stored. Zero or several
            // values, or no non-null contact, give null.
            try {
                // attempt to find and return the value of the Number 2 detail
                Iterator<Contact> contacts = metaContact.getContacts();
                if (contacts != null) {
                    while(contacts.hasNext()) {
                        Contact contact = contacts.next();
                        if (contact != null) {
                            List<String> list = metaContact.getDetails(CONTACT_PRIMARY_NUMBER2_KEYREF);
                            if(list.size() == 1) {
                                return list.get(0);
                            }                          
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Returns the value of the Number 3 detail, if found.
         * 
         * @return the third telephone number or null.
         */
        public String getNumber3() {
            // Same rule as getNumber2, applied to the "number3" detail.
            try {
                // attempt to find and return the value of the Number 3 detail
                Iterator<Contact> contacts = metaContact.getContacts();
                if (contacts != null) {
                    while(contacts.hasNext()) {
                        Contact contact = contacts.next();
                        if (contact != null) {
                            List<String> list = metaContact.getDetails(CONTACT_PRIMARY_NUMBER3_KEYREF);
                            if(list.size() == 1) {
                                return list.get(0);
                            }                          
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Home number lookup; no home number is resolved yet.
         * 
         * @return always null.
         */
        public String getHomeNumber() {
            try {
                Iterator<Contact> contacts = metaContact.getContacts();
                if (contacts != null) {
                    while(contacts.hasNext()) {
                        Contact contact = contacts.next();
                        if (contact != null) {
                            UIUtils.extractNumber(contact.getAddress());
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        
        /**
         * Returns the contact associated with this meta contact and with
         * the given number
         * 
         * @param number
         * 
         * @return the contact found for this meta contact wit the number or null, should it not be found
         */
        public Contact getContact(String number) {
            // A null or empty number returns null without scanning. The match is exact equality
            // with UIUtils.extractNumber of each address, so the number must be in that form. The
            // first match wins.
            if (number != null && !number.isEmpty()) {
                try {
                    // look for a contact whose address carries the given number
                    Iterator<Contact> contacts = metaContact.getContacts();
                    if (contacts != null) {
                        while(contacts.hasNext()) {
                            Contact contact = contacts.next();
                            if (contact != null) {
                                String mobile = UIUtils.extractNumber(contact.getAddress());
                                if (number.equals(mobile)) {
                                    return contact;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }
            return null;
        }
        
    }
    
    /**
     * Launches the create contacts panel in an empty state
     */
    public static void addNewContact() {
        addNewContact(null, null);
    }
    
    /**
     * Launches the create contacts panel pre-populated with the given name and number.
     * The name must be a valid name and the number a valid number. 
     * 
     * @param displayName
     * @param number
     */
    public static void addNewContact(String displayName, String number) {
        // displayName and number may both be null, as when called from addNewContact().
        ContactListPane contactListPane = openContacts();
        contactListPane.newContact(displayName, number);
    }
    
    /**
     * Launches the edit contacts panel selected the given contact
     * @param contact
     */
    public static void editContact(MetaContact contact) {
        ContactListPane contactListPane = openContacts();
        contactListPane.viewContact(contact, true);
    }
    
    /**
     * Selects bottom tab 2 first, so the returned panel is the one on screen when callers open a
     * form on it.
     */
    public static ContactListPane openContacts() {
        MainFrame mainFrame = GuiActivator.getUIService().getMainFrame();
        mainFrame.selectBottomTab(2);
        ContactListPane contactListPane = mainFrame.getContactListPanel();
        return contactListPane;
    }
}
