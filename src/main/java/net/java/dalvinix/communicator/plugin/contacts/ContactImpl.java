package net.java.dalvinix.communicator.plugin.contacts;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * Contact Implementation.
 * 
 */
public class ContactImpl implements MetaContact, Comparable<MetaContact> {

    /**
     * The kinds of telephone number, in the order the edit dialog offers them.
     */
    public enum TelType {
        /** An extension of the PBX. */
        INTERNAL,
        /** An outside line. */
        EXTERNAL
    }

    /* Variables */
    private final String uid;
    private ContactGroupImpl parentGroup = null;
    /**
     * Stays -1 until a sort key or display name assigns a tab. Since -1 is the lowest value,
     * contacts without a tab sort ahead of all others.
     */
    private int tabIndex = -1;
    /**
     * All contact properties are stored here as Objects under string keys, and the getters cast
     * them back.
     */
    private final HashMap<Object, Object> data = new HashMap<Object, Object>();

    private final ArrayList<TelNumData> telNumList = new ArrayList<TelNumData>();

    /**
     * One telephone entry: the caller's id, its type and the number text.
     */
    private class TelNumData {
        private int id, type;
        private String telNumber;

        /**
         * Constructor.
         * 
         * @param id Telephone id
         * @param type Telephone type
         * @param number Telephone number
         */
        public TelNumData(int id, int type, String number) {
            setData(id, type, number);
        }

        public int getId() {
            return this.id;
        }

        public int getType() {
            return this.type;
        }

        public String getTelNumber() {
            return this.telNumber;
        }

        public void setData(int id, int type, String number) {
            this.id = id;
            this.type = type;
            this.telNumber = number;
        }

    }

    /**
     * Constructor.
     */
    public ContactImpl() {
        this(null);
    }

    /**
     * Constructor.
     * 
     * @param metaUID Meta UID
     */
    public ContactImpl(String metaUID) {
        // Same generated scheme as for groups: current milliseconds followed by the identity hash
        // code.
        if (metaUID == null)
            metaUID = String.valueOf(System.currentTimeMillis())
                    + String.valueOf(this.hashCode());
        uid = metaUID;
    }

    /**
     * Returns the name of this contact.
     * 
     * @return a String containing the current display name of this Contact.
     */
    public String toString() {
        return this.getDisplayName();
    }

    /**
     * Shared Group Member
     * 
     * @return shared group member
     */
    public boolean isSharedGroupMember() {
        // Requires a parent group; the contact must be added to a group before this is called.
        return parentGroup.isSharedGroupMember();
    }

    /**
     * Cloud Group Member
     * 
     * @return cloud group member
     */
    public boolean isCloudGroupMember() {
        return parentGroup.getMetaUID().equals("cloudGroup");
    }

    /**
     * Returns the MetaContactGroup that this MetaContact is a child of.
     * 
     * @return The MetaContactGroup containing this MetaContact.
     */
    public MetaContactGroup getParentMetaContactGroup() {
        return parentGroup;
    }

    /**
     * Assign parent group
     * 
     * @param group MetaContactGroup object
     */
    public void setParentMetaContactGroup(ContactGroupImpl group) {
        parentGroup = group;
    }

    /**
     * Returns the unique identifier of this contact. For performance and
     * safety reasons this method does not perform a check whether or not this
     * item is still valid.
     * 
     * @return a String (UID) identifying the contact that was last valid at
     *         some point in the past.
     */
    public String getMetaUID() {
        return uid;
    }

    /**
     * Gets the tab index (converted from reading).
     * 
     * @return tab index
     */
    public final int getTabIndex() {
        return tabIndex;
    }

    /**
     * Returns the display name for this Contact.
     * 
     * @return the display name (full name) of this Contact.
     */
    public String getDisplayName() {
        Object obj = this.getData("dispName");
        if (obj == null)
            return null;
        return (String) obj;
    }

    /**
     * Sets the display name for this Contact.
     * 
     * @param value The full name of the user.
     */
    public void setDisplayName(String value) {
        this.setData("dispName", value);
    }

    /**
     * Returns the phonetic name for this Contact.
     * 
     * @return the phonetic name of this Contact.
     */
    public String getKana() {
        Object obj = this.getData("kana");
        if (obj == null)
            return null;
        return (String) obj;
    }

    /**
     * Sets the phonetic name for this Contact.
     * 
     * @param value The phonetic name of the user.
     */
    public void setKana(String value) {
        this.setData("kana", value);
    }

    /**
     * Returns a string that could be used to determine the sort order of
     * Contact objects. This string as a key into the contact list
     * 
     * @return a String used to sort contacts.
     */
    public String getSortKey() {
        String key = (String) getData(ContactListServiceImpl.CONTACT_SORT_KEY);
        // An absent or empty sort key falls back to the display name, and to "" when neither is
        // set. The result always passes through getCheckString.
        if (key == null || key.isEmpty()) {
            key = (String) getData("dispName");
        }
        if (key == null)
            return "";

        return ContactListServiceImpl.CHARCODE.getCheckString(key);
    }

    /**
     * Returns the "ShortCut Dial" for this Contact.
     * 
     * @return the "Short Cut Dial Number" of this Contact.
     */
    public String getShortcutDial() {
        Object obj = this.getData("shortcutDial");
        if (obj == null)
            return null;
        return (String) obj;
    }

    /**
     * Sets the "ShortCut Dial" for this Contact.
     * 
     * @param value The short cut phone number.
     */
    public void setShortcutDial(String value) {
        this.setData("shortcutDial", value);
    }

    /**
     * Returns the "OneTouch Dial" for this Contact.
     * 
     * @return the "OneTouch Dial Number" of this Contact.
     */
    public String getOneTouchDial() {
        Object obj = this.getData("oneTouchDial");
        if (obj == null)
            return null;
        return (String) obj;
    }

    /**
     * Sets the "OneTouch Dial" for this Contact.
     * 
     * @param value The one touch phone number.
     */
    public void setOneTouchDial(String value) {
        this.setData("oneTouchDial", value);
    }

    /**
     * Returns the note for this Contact.
     * 
     * @return the note for this Contact.
     */
    public String getNote() {
        Object obj = this.getData("note");
        if (obj == null)
            return null;
        return (String) obj;
    }

    /**
     * Sets the note for this Contact.
     * 
     * @param value The note of the contact.
     */
    public void setNote(String value) {
        this.setData("note", value);
    }

    /**
     * Returns the preferred number ID for this Contact.
     * 
     * @return the preferred number ID of this Contact.
     */
    public int getPrefNumId() {
        Object obj = this.getData("prefNumId");
        if (obj == null)
            return -1;
        // setPrefNumId stores this as a String. A non-numeric value put through setData makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf((String) obj);
    }

    /**
     * Sets the preferred number ID for this Contact.
     * 
     * @param value The preferred telephone number.
     */
    public void setPrefNumId(int value) {
        // The value is used as a position in the telephone list, not as the id given to addTelNum.
        // prefNum becomes null when that position is out of range.
        this.setData("prefNumId", String.valueOf(value));
        this.setData("prefNum", getTelNumber(value));
    }

    /**
     * Gets the telephone number count.
     * 
     * @return telephone number count
     */
    public final int getTelNumCount() {
        return telNumList.size();
    }

    /**
     * Gets the telephone id (0 origin).
     * 
     * @return telephone id
     */
    public final int getTelId(int index) {
        // Index is the position in insertion order, not the telephone id.
        if (index < 0 || index >= telNumList.size())
            return -1;
        return telNumList.get(index).getId();
    }

    /**
     * Gets the telephone type (0 origin).
     * 
     * @return telephone type
     */
    public final int getTelType(int index) {
        if (index < 0 || index >= telNumList.size())
            return -1;
        return telNumList.get(index).getType();
    }

    /**
     * Gets the telephone number (0 origin).
     * 
     * @return telephone number
     */
    public final String getTelNumber(int index) {
        if (index < 0 || index >= telNumList.size())
            return null;
        return telNumList.get(index).getTelNumber();
    }

    /**
     * Adds the telephone number.
     * 
     * @param id Telephone id
     * @param type Telephone type
     * @param num Telephone number
     */
    public void addTelNum(int id, int type, String num) {
        TelNumData tel = new TelNumData(id, type, num);
        telNumList.add(tel);
        // The list entry is mirrored into the data map: telNumCnt holds the new count, and type
        // and number are stored under keys made from the id, e.g. id 2 gives "type2" and
        // "number2". A repeated id overwrites those keys, but the list keeps both entries.
        this.setData("telNumCnt", getTelNumCount());
        this.setData("type" + id, type);
        this.setData("number" + id, num);
    }

    /**
     * Clears the telephone number list.
     */
    public void clearTelNumList() {
        // Only the list is cleared. telNumCnt and the typeN and numberN entries stay in the data
        // map.
        telNumList.clear();
    }

    /**
     * Calls to the default_telephone_number (+ID) of this Contact.
     */
    public void call() {
        call(getPrefNumId());
    }

    /**
     * Calls to the specified telephone number id (0 origin) of this Contact.
     * 
     * @param index Telephone index for this contact
     */
    public void call(int index) {
        // The index must fall inside the list and point to a non-empty number, otherwise nothing
        // happens.
        if (index >= 0 && index < getTelNumCount() && getTelNumber(index).length() > 0) {
            // Only digits, '*', '#' and '%' are kept. Example: "(03) 12-34#5" dials "031234#5". If
            // nothing is left, no call is made.
            Pattern p = Pattern.compile("[\\d\\*#%]");
            Matcher m = p.matcher(getTelNumber(index));
            StringBuilder telNum = new StringBuilder();
            while (m.find()) {
                telNum.append(m.group());
            }
            if (telNum.length() > 0)
                ContactListActivator.getUIService().createCall(
                        UIService.Reformatting.NEEDED, telNum.toString());
        }
    }

    /**
     * Gets the fax number.
     * 
     * @return fax number
     */
    public String getFaxNum() {
        Object obj = this.getData("faxNumber");
        // Uses instanceof, so a stored non-String value yields null here instead of a
        // ClassCastException.
        if (obj instanceof String)
            return (String) obj;
        else
            return null;
    }

    /**
     * Sets the fax number.
     * 
     * @param faxNum Fax number
     */
    public void setFaxNum(String faxNum) {
        this.setData("faxNumber", faxNum);
    }

    /**
     * Passes this contact to the fax service, if available.
     */
    public void sendFaxMail() {
        PluginComponent faxDialog = ContactListActivator.getFaxService();
        if (faxDialog != null)
            faxDialog.setCurrentContact(this);
    }

    /**
     * Returns the data stored under the given key.
     * 
     * @param key data key
     * @return the stored value, or null if none
     */
    public Object getData(Object key) {
        // Returns null both for an absent key and for a stored null.
        if (data.containsKey(key))
            return data.get(key);
        return null;
    }

    /**
     * Set a data of this Contact object.
     * 
     * @param key data key
     * @param value Data value
     */
    public void setData(Object key, Object value) {
        data.put(key, value);

        // Null and empty values are still stored, but they leave tabIndex unchanged.
        if (value == null || value.equals(""))
            return;
        // An explicit sort key always recomputes the tab. A display name sets it only while no tab
        // has been assigned yet, so once a tab is set, later name changes do not move the contact.
        if (ContactListServiceImpl.CONTACT_SORT_KEY.equals(key)
                || ("dispName".equals(key) && tabIndex < 0)) {
            int i = 0, idx = -1;
            char val = ContactListServiceImpl.CHARCODE
                    .getCharForTabCheck(value.toString());
            for (String tabKey : ContactListServiceImpl.SEARCH_TABS_KEYS) {
                Character[] tabs = ContactListServiceImpl.SEARCH_TABS.get(tabKey);
                for (char tab : tabs) {
                    if (val == tab) {
                        idx = i;
                        break;
                    }
                }
                if (idx >= 0)
                    break;
                i++;
            }
            // No matching tab: use the last one
            if (idx < 0)
                idx = i - 1;
            tabIndex = idx;
        }
    }

    /**
     * Returns the default contact for this meta contact.
     * 
     * @return a <tt>Contact</tt> (address) that we could use to establish
     *         communication with this <tt>MetaContact</tt>.
     */
    public Contact getDefaultContact() {
        return null;
    }

    /**
     * Returns the default contact for this meta contact supporting the given
     * operation set.
     * 
     * @param operationSet the operation for which we're looking for a default
     *            contact.
     * @return a <tt>Contact</tt> (address) that we could use to establish
     *         communication with this <tt>MetaContact</tt>.
     */
    public Contact getDefaultContact(
            Class<? extends OperationSet> operationSet) {
        return null;
    }

    /**
     * Returns an Iterator over the list of protocol specific <tt>Contact</tt>s
     * encapsulated by this MetaContact, by a specific <tt>Contact</tt>
     * disregarding whether it is currently subscribed.
     * 
     * @return a <tt>Iterator</tt>, containing <tt>Contact</tt> children.
     */
    public Iterator<Contact> getContacts() {
        return null;
    }

    /**
     * Returns the child contact encapsulating the specified protocol contact
     * and belonging to the specified protocolProvider. The contact is
     * recognized by the protocol specific contactID and the contact's parent
     * protocol provider.
     * 
     * @param contactAddress the address of the <tt>Contact</tt> that we are
     *            looking for.
     * @param ownerProvider a reference to the ProtocolProvider which is the
     *            owner of the <tt>Contact</tt>.
     * @return a reference to the <tt>Contact</tt> encapsulating the specified
     *         <tt>ContactID</tt> address and the specified
     *         <tt>protocolProvider</tt>.
     */
    public Contact getContact(String contactAddress,
            ProtocolProviderService ownerProvider) {
        return null;
    }

    /**
     * Returns true if <tt>protocolContact</tt> is a contact encapsulated in
     * this MetaContact, otherwise returns false.
     * 
     * @param protocolContact the contact to verify.
     * @return true if the contact is found in this <tt>MetaContact</tt>,
     *         false otherwise
     */
    public boolean containsContact(Contact protocolContact) {
        return false;
    }

    /**
     * Returns the number of protocol specific <tt>Contact</tt>s, currently
     * included in this MetaContact.
     * 
     * @return a <tt>int</tt> indicating the number of <tt>Contact</tt>s
     *         merged in this <tt>MetaContact</tt>.
     */
    public int getContactCount() {
        return 0;
    }

    /**
     * Returns an Iterator over the list of protocol specific <tt>Contact</tt>s
     * encapsulated by this MetaContact, by a specific
     * <tt>ProtocolProviderService</tt> disregarding whether it is currently
     * subscribed.
     * 
     * @param provider a reference to the <tt>ProtocolProviderService</tt> to
     *            return contacts from.
     * @return a <tt>Iterator</tt>, containing <tt>Contact</tt> children.
     */
    public Iterator<Contact> getContactsForProvider(
            ProtocolProviderService provider) {
        return null;
    }

    /**
     * Returns the avatar of the contact.
     * 
     * @return the avatar of the contact.
     */
    public BufferedImageFuture getAvatar() {
        return null;
    }

    /**
     * Returns the avatar of the contact.
     * 
     * @param isLazy whether only an already populated avatar is wanted.
     * @return the avatar of the contact.
     */
    public BufferedImageFuture getAvatar(boolean isLazy) {
        return null;
    }

    /**
     * Adds a new detail to this MetaContact.
     * 
     * @param key key of the detail
     * @param value value of the detail
     */
    public void addDetail(String key, String value) {
    }

    /**
     * Removes the specified detail from the list of details registered for this
     * <tt>MetaContact</tt>.
     * 
     * @param key key of the detail to delete
     * @param value value of the detail to delete
     */
    public void removeDetail(String key, String value) {
    }

    /**
     * Removes all details with the specified key from the list of details
     * registered for this <tt>MetaContact</tt>.
     * 
     * @param key the key of the details to delete
     */
    public void removeDetails(String key) {
    }

    /**
     * Modifies an existing detail of <tt>this</tt> contact.
     * 
     * @param key the key of the detail to modify.
     * @param oldValue the value to be modified.
     * @param newValue the new value of the detail.
     */
    public void changeDetail(String key, String oldValue, String newValue) {
    }

    /**
     * Returns a List of Strings containing the details for the specified key.
     * 
     * @param key the key whose associated values are to be returned
     * @return a List of Strings containing the details for the specified key
     */
    public List<String> getDetails(String key) {
        return null;
    }

    /**
     * Compares the current contact with the specified contact and returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     * 
     * @param o the Object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     */
    public int compareTo(MetaContact o) {
        // Only ContactImpl can be compared; any other MetaContact throws ClassCastException.
        ContactImpl target = (ContactImpl) o;

        if (this.getTabIndex() != target.getTabIndex())
            return (this.getTabIndex() < target.getTabIndex() ? -1 : 1);

        Collator c = Collator.getInstance(ContactListServiceImpl.LOCALE);
        String key = this.getSortKey();
        String targetKey = target.getSortKey();
        // Contacts are compared case-insensitively first, then case-sensitively to break ties,
        // both with the locale's collator. The UID is compared last, so contacts with distinct
        // UIDs never compare as equal.
        int comp = c.compare(key.toUpperCase(), targetKey.toUpperCase());
        if (comp != 0)
            return comp;

        comp = c.compare(key, targetKey);
        if (comp != 0)
            return comp;

        return c.compare(this.getMetaUID(), target.getMetaUID());
    }


    // An address book entry holds names and numbers only (its details are its
    // data): it has no protocol contacts, presence or avatar.

    public Contact getIMContact() {
        return null;
    }

    public Contact getBGContact() {
        return null;
    }

    public Contact getPersonalContact() {
        return null;
    }

    public Contact getGroupContact() {
        return null;
    }

    public Contact getContactForSmsNumber(String smsNumber) {
        return null;
    }

    public Set<String> getSmsNumbers() {
        return Collections.emptySet();
    }

    public boolean isImCapable() {
        return false;
    }

    public boolean canBeMessaged() {
        return false;
    }

    public ImageIconFuture addOverlayToAvatar(ImageIconFuture avatar) {
        return avatar;
    }

    public void setDetail(String name, String value) {
    }

    /**
     * @param name the data key, e.g. "faxNumber"
     * @return the contact's data under it, if text; else null
     */
    public String getDetail(String name) {
        Object value = getData(name);
        return (value instanceof String) ? (String) value : null;
    }

    public Map<String, List<String>> getAllDetails() {
        return Collections.emptyMap();
    }

    public boolean isFavourite() {
        return false;
    }

    public String getFirstName() {
        return null;
    }

    public String getLastName() {
        return null;
    }

    public String getNickname() {
        return null;
    }

    public String getJobTitle() {
        return null;
    }

    public String getOrganisation() {
        return null;
    }

    public List<String> getEmails() {
        return Collections.emptyList();
    }

    public List<String> getHomeAddress() {
        return Collections.emptyList();
    }

    public List<String> getWorkAddress() {
        return Collections.emptyList();
    }

    public String getIMAddress() {
        return null;
    }

    public Set<GenericDetail> getPhoneNumberDetails() {
        return Collections.emptySet();
    }

    /**
     * @return the preferred telephone number, or null if none is set
     */
    public String getPreferredPhoneNumber() {
        Object number = getData("prefNum");
        return number == null ? null : number.toString();
    }

    public PresenceStatus getPresence() {
        return null;
    }

    public String getCustomStatus() {
        return null;
    }

    public boolean isTyping() {
        return false;
    }
}
