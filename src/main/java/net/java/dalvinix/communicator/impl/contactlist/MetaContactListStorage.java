package net.java.dalvinix.communicator.impl.contactlist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps the contact list in <tt>contactlist.xml</tt> in the user's home
 * directory, so that the contacts come back at the next start before the
 * servers answer: each meta contact with its UID, group, name and details,
 * and its persistent contacts with their account, address, group and
 * persistent data.
 * The contacts of accounts not loaded in this run are kept as they were read.
 * A change is written a second after it is made.
 */
class MetaContactListStorage
{
    private static final Logger logger = Logger.getLogger(MetaContactListStorage.class);

    private static final String FILE_NAME = "contactlist.xml";

    private static final long WRITE_DELAY_MS = 1000;

    /**
     * A meta contact as stored.
     */
    static class StoredMetaContact
    {
        String uid;
        String group;
        String name;
        final Map<String, List<String>> details = new LinkedHashMap<>();
        final List<String[]> contacts = new ArrayList<>();
    }

    private final MetaContactListServiceImpl contactList;

    /** The meta contacts as last read or written, by UID; null until read. */
    private Map<String, StoredMetaContact> stored;

    /** The accounts whose stored contacts are in the list. */
    private final Set<String> loadedAccounts = new HashSet<>();

    private final Timer timer = new Timer("ContactListStorage", true);

    /**
     * Guards the waiting write only, so that one who changes the list never
     * waits for a write (which reads the contacts) to finish.
     */
    private final Object scheduleLock = new Object();

    private TimerTask pendingWrite;

    private boolean stopped;

    MetaContactListStorage(MetaContactListServiceImpl contactList)
    {
        this.contactList = contactList;
    }

    /**
     * @return the file, in the user's home directory as the configuration
     * service gives it, or null without that service
     */
    private static File getFile()
    {
        ConfigurationService config = ContactlistActivator.getConfigurationService();
        return config == null ? null : new File(config.user().getScHomeDirLocation()
            + File.separator + config.user().getScHomeDirName(), FILE_NAME);
    }

    /**
     * Returns the meta contacts holding stored contacts of an account.
     *
     * @param account the account's unique ID
     * @return the meta contacts; each contact is {account, address, group, data}
     */
    synchronized List<StoredMetaContact> getStored(String account)
    {
        if (stored == null)
            stored = read();
        List<StoredMetaContact> found = new ArrayList<>();
        for (StoredMetaContact metaContact : stored.values())
        {
            for (String[] contact : metaContact.contacts)
            {
                if (contact[0].equals(account))
                {
                    found.add(metaContact);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Notes whether the stored contacts of an account are in the list (when
     * not, the stored ones are kept as they are).
     */
    synchronized void setLoaded(String account, boolean loaded)
    {
        if (loaded)
            loadedAccounts.add(account);
        else
            loadedAccounts.remove(account);
    }

    /**
     * Writes the list a second from now, unless a write is waiting already.
     */
    void scheduleWrite()
    {
        synchronized (scheduleLock)
        {
            if (stopped || pendingWrite != null)
                return;
            pendingWrite = new TimerTask()
            {
                @Override
                public void run()
                {
                    write();
                }
            };
            timer.schedule(pendingWrite, WRITE_DELAY_MS);
        }
    }

    /**
     * Writes the list now, if it changed since the last write.
     */
    void flush()
    {
        boolean pending;
        synchronized (scheduleLock)
        {
            pending = pendingWrite != null;
        }
        if (pending)
            write();
    }

    /**
     * Writes what is waiting and stops writing.
     */
    void stop()
    {
        flush();
        synchronized (scheduleLock)
        {
            stopped = true;
            timer.cancel();
        }
    }

    /**
     * Writes the meta contacts of the list with their contacts of the loaded
     * accounts, and the stored contacts of the other accounts.
     */
    private synchronized void write()
    {
        synchronized (scheduleLock)
        {
            if (pendingWrite != null)
                pendingWrite.cancel();
            pendingWrite = null;
        }
        if (stored == null)
            stored = read();

        Map<String, StoredMetaContact> now = new LinkedHashMap<>();
        for (MetaContactImpl metaContact : ((MetaContactGroupImpl) contactList.getRoot())
                                               .getAllMetaContacts())
        {
            StoredMetaContact entry = new StoredMetaContact();
            entry.uid = metaContact.getMetaUID();
            MetaContactGroup group = metaContact.getParentMetaContactGroup();
            entry.group = (group == null || group == contactList.getRoot())
                ? null : group.getGroupName();
            entry.name = metaContact.getUserDisplayName();
            entry.details.putAll(metaContact.getAllDetails());
            for (Iterator<Contact> it = metaContact.getContacts(); it.hasNext(); )
            {
                Contact contact = it.next();
                String account = accountOf(contact.getProtocolProvider());
                // Volatile contacts (e.g. someone not in the list who wrote to us) are not kept.
                if (account != null && loadedAccounts.contains(account) && contact.isPersistent())
                    entry.contacts.add(new String[] {account, contact.getAddress(),
                                                     protoGroupOf(contact),
                                                     contact.getPersistentData()});
            }
            now.put(entry.uid, entry);
        }
        for (StoredMetaContact old : stored.values())
        {
            for (String[] contact : old.contacts)
            {
                if (loadedAccounts.contains(contact[0]))
                    continue;
                StoredMetaContact entry = now.get(old.uid);
                if (entry == null)
                {
                    entry = new StoredMetaContact();
                    entry.uid = old.uid;
                    entry.group = old.group;
                    entry.name = old.name;
                    entry.details.putAll(old.details);
                    now.put(old.uid, entry);
                }
                entry.contacts.add(contact);
            }
        }
        now.values().removeIf(entry -> entry.contacts.isEmpty());
        stored = now;

        File file = getFile();
        if (file == null)
            return;
        try
        {
            Document document = XMLUtils.createDocument();
            Element root = document.createElement("contactlist");
            document.appendChild(root);
            for (StoredMetaContact entry : now.values())
            {
                Element element = document.createElement("metacontact");
                element.setAttribute("uid", entry.uid);
                setIfNotNull(element, "group", entry.group);
                setIfNotNull(element, "name", entry.name);
                for (Map.Entry<String, List<String>> detail : entry.details.entrySet())
                {
                    for (String value : detail.getValue())
                    {
                        Element child = document.createElement("detail");
                        child.setAttribute("name", detail.getKey());
                        child.setAttribute("value", value);
                        element.appendChild(child);
                    }
                }
                for (String[] contact : entry.contacts)
                {
                    Element child = document.createElement("contact");
                    child.setAttribute("account", contact[0]);
                    child.setAttribute("address", contact[1]);
                    setIfNotNull(child, "group", contact[2]);
                    if (contact[3] != null)
                        child.setTextContent(contact[3]);
                    element.appendChild(child);
                }
                root.appendChild(element);
            }
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp))
            {
                XMLUtils.indentedWriteXML(document, out);
            }
            if (!temp.renameTo(file))
            {
                file.delete();
                temp.renameTo(file);
            }
            logger.debug("Stored " + now.size() + " meta contacts");
        }
        catch (Exception e)
        {
            logger.error("Failed to store the contact list", e);
        }
    }

    /**
     * @return the meta contacts stored in the file, none if there is no file
     * or it can't be read
     */
    private static Map<String, StoredMetaContact> read()
    {
        Map<String, StoredMetaContact> read = new LinkedHashMap<>();
        File file = getFile();
        if (file == null || !file.isFile())
            return read;
        try
        {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                                      .parse(file);
            NodeList metaContacts = document.getElementsByTagName("metacontact");
            for (int i = 0; i < metaContacts.getLength(); i++)
            {
                Element element = (Element) metaContacts.item(i);
                StoredMetaContact entry = new StoredMetaContact();
                entry.uid = element.getAttribute("uid");
                entry.group = attribute(element, "group");
                entry.name = attribute(element, "name");
                NodeList details = element.getElementsByTagName("detail");
                for (int j = 0; j < details.getLength(); j++)
                {
                    Element detail = (Element) details.item(j);
                    entry.details.computeIfAbsent(detail.getAttribute("name"),
                                                  k -> new ArrayList<>())
                                 .add(detail.getAttribute("value"));
                }
                NodeList contacts = element.getElementsByTagName("contact");
                for (int j = 0; j < contacts.getLength(); j++)
                {
                    Element contact = (Element) contacts.item(j);
                    entry.contacts.add(new String[] {contact.getAttribute("account"),
                                                     contact.getAttribute("address"),
                                                     attribute(contact, "group"),
                                                     contact.getTextContent()});
                }
                read.put(entry.uid, entry);
            }
            logger.info("Read " + read.size() + " stored meta contacts");
        }
        catch (Exception e)
        {
            logger.error("Failed to read the stored contact list", e);
        }
        return read;
    }

    /**
     * @return the unique ID of a provider's account, or null
     */
    static String accountOf(ProtocolProviderService provider)
    {
        return (provider == null || provider.getAccountID() == null)
            ? null : provider.getAccountID().getAccountUniqueID();
    }

    /**
     * @return the UID of the contact's group, or null for the provider's root
     */
    private static String protoGroupOf(Contact contact)
    {
        ContactGroup group = contact.getParentContactGroup();
        OperationSetPersistentPresence presence = contact.getProtocolProvider()
            .getOperationSet(OperationSetPersistentPresence.class);
        return (group == null || presence == null
                || group == presence.getServerStoredContactListRoot()) ? null : group.getUID();
    }

    private static String attribute(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static void setIfNotNull(Element element, String name, String value)
    {
        if (value != null)
            element.setAttribute(name, value);
    }
}
