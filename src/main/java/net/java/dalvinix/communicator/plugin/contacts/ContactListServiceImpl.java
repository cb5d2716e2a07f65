package net.java.dalvinix.communicator.plugin.contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.util.CharCodeUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * The PBX address book: the tree of groups (root, own, shared with the PBX,
 * cloud) and contacts kept in {@code contacts.xml}, its window, the one-touch
 * and short-cut dial numbers in use, and the listeners told when it changes.
 */
public class ContactListServiceImpl
{
    private static final Logger logger = Logger.getLogger(ContactListServiceImpl.class);

    /**
     * The data key of a contact's sort key (its reading, else its name).
     */
    public static final String CONTACT_SORT_KEY = "kana";

    /**
     * The locale the address book is kept in: the configured default locale.
     */
    public static final Locale LOCALE = readLocale();

    /**
     * The character rules of that locale.
     */
    public static final CharCodeUtils.CharControl CHARCODE = getCharControl();

    /**
     * The index tabs of the contact list window, in order: a contact goes in
     * the first tab holding the first character of its sort key, else in the
     * last one.
     */
    public static final Map<String, Character[]> SEARCH_TABS = makeSearchTabs();

    /**
     * The names of the index tabs, in order.
     */
    public static final String[] SEARCH_TABS_KEYS =
        SEARCH_TABS.keySet().toArray(new String[0]);

    private ContactGroupImpl root;

    private ContactGroupImpl ownGroup;

    private ContactGroupImpl sharedGroup;

    private ContactGroupImpl cloudGroup;

    /**
     * The contacts by the one-touch dial number they use.
     */
    private final Map<String, ContactImpl> oneTouchDials = new HashMap<>();

    /**
     * The contacts by the short-cut dial number they use.
     */
    private final Map<String, ContactImpl> shortCutDials = new HashMap<>();

    private final List<MetaContactListListener> listeners = new Vector<>();

    /**
     * Makes the address book's fixed groups; the storage manager, when first
     * asked for, puts them under the root (or reads the stored tree over
     * them).
     */
    public ContactListServiceImpl()
    {
        root = new ContactGroupImpl("Root", "RootContactGroup");
        ownGroup = new ContactGroupImpl(null, "ownGroup");
        sharedGroup = new ContactGroupImpl(null, "sharedGroup");
        cloudGroup = new ContactGroupImpl(null, "cloudGroup");
    }

    private static Locale readLocale()
    {
        ConfigurationService config = UtilActivator.getConfigurationService();
        String localeId = (config == null) ? null : config.getString(
            "net.java.dalvinix.communicator.service.resources.DefaultLocale");
        return ResourceManagementServiceUtils.getLocale(localeId);
    }

    /**
     * @return the locale the address book is kept in
     */
    public static Locale getLocale()
    {
        return LOCALE;
    }

    /**
     * @return the character rules of the address book's locale
     */
    public static CharCodeUtils.CharControl getCharControl()
    {
        return CharCodeUtils.getCharControl(getLocale());
    }

    private static Map<String, Character[]> makeSearchTabs()
    {
        Map<String, Character[]> tabs = new LinkedHashMap<>();
        if (Locale.JAPANESE.getLanguage().equals(LOCALE.getLanguage()))
        {
            // The kana rows, by their first sound, in katakana (the sort key's
            // form) and hiragana.
            String[] rows = {"\u30a2\u30a4\u30a6\u30a8\u30aa\u30a1\u30a3\u30a5\u30a7\u30a9\u30f4",
                             "\u30ab\u30ad\u30af\u30b1\u30b3\u30ac\u30ae\u30b0\u30b2\u30b4\u30f5\u30f6",
                             "\u30b5\u30b7\u30b9\u30bb\u30bd\u30b6\u30b8\u30ba\u30bc\u30be",
                             "\u30bf\u30c1\u30c4\u30c6\u30c8\u30c0\u30c2\u30c5\u30c7\u30c9\u30c3",
                             "\u30ca\u30cb\u30cc\u30cd\u30ce",
                             "\u30cf\u30d2\u30d5\u30d8\u30db\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd",
                             "\u30de\u30df\u30e0\u30e1\u30e2",
                             "\u30e4\u30e6\u30e8\u30e3\u30e5\u30e7",
                             "\u30e9\u30ea\u30eb\u30ec\u30ed",
                             "\u30ef\u30f2\u30f3\u30ee"};
            for (String row : rows)
            {
                List<Character> chars = new ArrayList<>();
                for (char c : row.toCharArray())
                {
                    chars.add(c);
                    // the hiragana of the same sound
                    if (c >= '\u30a1' && c <= '\u30f6')
                        chars.add((char) (c - 0x60));
                }
                tabs.put(String.valueOf(row.charAt(0)), chars.toArray(new Character[0]));
            }
        }
        else
        {
            for (String letters : new String[] {"ABC", "DEF", "GHI", "JKL", "MNO",
                                                "PQRS", "TUV", "WXYZ"})
            {
                List<Character> chars = new ArrayList<>();
                for (char c : letters.toCharArray())
                {
                    chars.add(c);
                    chars.add(Character.toLowerCase(c));
                }
                tabs.put(letters, chars.toArray(new Character[0]));
            }
        }
        // everything else
        tabs.put("#", new Character[0]);
        return tabs;
    }

    /**
     * @return the root group
     */
    public ContactGroupImpl getRoot()
    {
        return root;
    }

    /**
     * @param group the root group read from storage
     */
    public void setRoot(ContactGroupImpl group)
    {
        root = group;
    }

    /**
     * @return the user's own group
     */
    public ContactGroupImpl getOwnGroup()
    {
        return ownGroup;
    }

    /**
     * @param group the user's own group read from storage
     */
    public void setOwnGroup(ContactGroupImpl group)
    {
        ownGroup = group;
    }

    /**
     * @return the group shared with the PBX
     */
    public ContactGroupImpl getSharedGroup()
    {
        return sharedGroup;
    }

    /**
     * @param group the shared group read from storage
     */
    public void setSharedGroup(ContactGroupImpl group)
    {
        sharedGroup = group;
    }

    /**
     * @return the group synchronised with the cloud phone book
     */
    public ContactGroupImpl getCloudGroup()
    {
        return cloudGroup;
    }

    /**
     * @param group the cloud group read from storage
     */
    public void setCloudGroup(ContactGroupImpl group)
    {
        cloudGroup = group;
    }

    /**
     * @return the store of the address book (read on first use)
     */
    public ContactListStorageManager getStorageManager()
    {
        return ContactListStorageManager.getInstance(this);
    }

    /**
     * @return the address book window (made on first use)
     */
    public ContactListFrame getContactListFrame()
    {
        return ContactListFrame.getInstance(this);
    }

    /**
     * @return the list of contacts in the window
     */
    public ContactList getContactList()
    {
        return getContactListFrame().getContactList();
    }

    /**
     * @return the index of the window's selected tab (0: all)
     */
    public int getSelectedTabIndex()
    {
        return getContactListFrame().getSelectedTabIndex();
    }

    /**
     * @return the text searched for in the window
     */
    public String getSearchString()
    {
        return getContactListFrame().getSearchString();
    }

    /**
     * Shows the address book window.
     */
    public void openWindow()
    {
        SwingUtilities.invokeLater(() -> getContactListFrame().setVisible(true));
    }

    /**
     * Returns the groups a contact or group can be put in: the own and shared
     * groups and the groups under them (the cloud group is filled from the
     * cloud only).
     *
     * @param excluded a group to leave out with the groups under it, or null
     * @return the groups, parents before their subgroups
     */
    public ContactGroupImpl[] getGroupComboBoxItems(ContactGroupImpl excluded)
    {
        List<ContactGroupImpl> groups = new ArrayList<>();
        addGroupTree(ownGroup, excluded, groups);
        addGroupTree(sharedGroup, excluded, groups);
        return groups.toArray(new ContactGroupImpl[0]);
    }

    private static void addGroupTree(ContactGroupImpl group, ContactGroupImpl excluded,
                                     List<ContactGroupImpl> groups)
    {
        if (group == null || group.equals(excluded))
            return;
        groups.add(group);
        for (ContactGroupImpl subGroup : group.getSubgroupList())
        {
            addGroupTree(subGroup, excluded, groups);
        }
    }

    /**
     * Notes the one-touch and short-cut dial numbers a contact uses.
     *
     * @param contact the contact
     */
    public synchronized void addToDialTbls(ContactImpl contact)
    {
        String oneTouch = contact.getOneTouchDial();
        if (oneTouch != null && !oneTouch.isEmpty())
            oneTouchDials.put(oneTouch, contact);
        String shortCut = contact.getShortcutDial();
        if (shortCut != null && !shortCut.isEmpty())
            shortCutDials.put(shortCut, contact);
    }

    /**
     * Frees the one-touch and short-cut dial numbers a contact used.
     *
     * @param contact the contact
     */
    public synchronized void removeFromDialTbls(ContactImpl contact)
    {
        oneTouchDials.values().removeIf(c -> c == contact);
        shortCutDials.values().removeIf(c -> c == contact);
    }

    /**
     * @param dial a one-touch dial number
     * @param contact the contact that would take it, or null
     * @return whether no other contact uses it
     */
    public synchronized boolean isEmptyOneTouchDialTbl(String dial, ContactImpl contact)
    {
        ContactImpl user = oneTouchDials.get(dial);
        return user == null || user == contact;
    }

    /**
     * @param dial a short-cut dial number
     * @param contact the contact that would take it, or null
     * @return whether no other contact uses it
     */
    public synchronized boolean isEmptyShortCutDialTbl(String dial, ContactImpl contact)
    {
        ContactImpl user = shortCutDials.get(dial);
        return user == null || user == contact;
    }

    /**
     * @param listener told of each contact when the address book changes
     */
    public void addMetaContactListListener(MetaContactListListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * @param listener no longer told
     */
    public void removeMetaContactListListener(MetaContactListListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the address book changed: each contact in it
     * is reported modified.
     */
    public void fireContactListChanged()
    {
        List<MetaContactListListener> toTell;
        synchronized (listeners)
        {
            toTell = new ArrayList<>(listeners);
        }
        if (toTell.isEmpty())
            return;
        List<ContactImpl> contacts = new ArrayList<>();
        collectContacts(root, contacts);
        for (ContactImpl contact : contacts)
        {
            MetaContactModifiedEvent event =
                new MetaContactModifiedEvent(contact, "ContactList", null, null);
            for (MetaContactListListener listener : toTell)
            {
                listener.metaContactModified(event);
            }
        }
    }

    private static void collectContacts(ContactGroupImpl group, List<ContactImpl> contacts)
    {
        for (Iterator<MetaContact> i = group.getChildContacts(); i.hasNext();)
        {
            contacts.add((ContactImpl) i.next());
        }
        for (ContactGroupImpl subGroup : group.getSubgroupList())
        {
            collectContacts(subGroup, contacts);
        }
    }

    /**
     * Lets the listeners go; the address book is stored as each change is made.
     */
    public void stop()
    {
        logger.info("Contact list service stopping");
        listeners.clear();
    }
}
