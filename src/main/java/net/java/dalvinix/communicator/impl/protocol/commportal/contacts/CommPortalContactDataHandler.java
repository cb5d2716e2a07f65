package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCommPortalContactDataHandler;
import net.java.dalvinix.communicator.impl.protocol.commportal.CPPresenceStatus;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredUpdatableContactInfo;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's personal contacts, which are stored on the CommPortal
 * server in one service indication: a list of contacts, each with a UID the
 * server gives it, names, numbers, e-mail addresses, addresses and custom
 * data (the favourite flag and when it changed).
 * <p>
 * Once registered it gets the list, follows the server's notifications of
 * changes (and gets the list again on each), and compares each list with the
 * contacts it has, which tells the contact list what was added, edited and
 * deleted. Adding, editing and deleting a contact, and marking it a
 * favourite, send the list as changed to the server; the server's next list
 * then brings the change into the contact list.
 */
public class CommPortalContactDataHandler extends AbstractCommPortalContactDataHandler
    implements OperationSetServerStoredUpdatableContactInfo
{
    private static final Logger sLog = Logger.getLogger(CommPortalContactDataHandler.class);

    private static final ContactLogger sContactLog = ContactLogger.getLogger();

    /**
     * The service indication holding the personal contacts.
     */
    static final String CONTACTS_SI_NAME = "Meta_Subscriber_MetaSphere_Contacts";

    /**
     * The name of the list of contacts in the service indication's data.
     */
    static final String CONTACT_LIST_NAME = "Contact";

    /**
     * The meta contact detail saying whether the contact is a favourite.
     */
    private static final String FAVORITE_DETAIL = "contact_is_favorite";

    /**
     * How long to wait before getting the contacts again after an error.
     */
    private static final long RETRY_DELAY_MS = 60 * 1000;

    /**
     * Whether the handler is registered: it has got (or is getting) the
     * contacts and follows their changes.
     */
    private boolean mRegistered = false;

    /**
     * The contacts as the server sent them last, the base of each change
     * sent to it.
     */
    private JSONArray mServerContacts = new JSONArray();

    /**
     * Lock for {@link #mServerContacts}.
     */
    private final Object mServerContactsLock = new Object();

    /**
     * How many contact lists have been received from the server, so only
     * the latest is compared. Guarded by {@link #mServerContactsLock}.
     */
    private long mReceivedCount = 0;

    /**
     * Runs the retries after an error.
     */
    private final Timer mTimer = new Timer("CPContactTimer", true);

    /**
     * The pending retry, or null.
     */
    private TimerTask mRetryTask;

    /**
     * Gets the contacts from the server.
     */
    private final CPDataGetterCallback mContactGetter = new CPDataGetterCallback()
    {
        @Override
        public String getSIName()
        {
            return CONTACTS_SI_NAME;
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return CPDataCallback.DataFormat.DATA_JS;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            sLog.error("Data error getting contacts " + error);
            scheduleRetry();
        }

        @Override
        public boolean onDataReceived(String data)
        {
            return onContactsReceived(data);
        }
    };

    /**
     * Told by the server when the contacts change.
     */
    private final CPDataRegistrationWithoutDataCallback mContactNotifier
        = new CPDataRegistrationWithoutDataCallback()
    {
        @Override
        public String getSIName()
        {
            return CONTACTS_SI_NAME;
        }

        @Override
        public String getUrlSpecifier()
        {
            return null;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            sLog.error("Data error listening for contacts " + error);
        }

        @Override
        public void onDataChanged()
        {
            sLog.info("Contacts changed on the server, getting them");
            getContacts();
        }
    };

    /**
     * Told of network errors while listening for changes.
     */
    private final CPOnNetworkErrorCallback mNotifierNetworkErrorCallback
        = new CPOnNetworkErrorCallback()
    {
        @Override
        public void onNetworkError(CPNetworkError netError)
        {
            sLog.warn("Network error listening for contacts " + netError);
        }
    };

    /**
     * Follows the favourite flag of the meta contacts holding our contacts.
     */
    private final MetaContactListListener mFavoriteListener = new MetaContactListAdapter()
    {
        @Override
        public void metaContactModified(MetaContactModifiedEvent evt)
        {
            if (FAVORITE_DETAIL.equals(evt.getModificationName()))
            {
                onFavoriteChanged(evt.getSourceMetaContact());
            }
        }

        @Override
        public void metaContactAdded(MetaContactEvent evt)
        {
            copyFavoriteToMetaContact(evt.getSourceMetaContact());
        }
    };

    /**
     * Creates the handler of a provider.
     *
     * @param provider the provider
     */
    public CommPortalContactDataHandler(AbstractCPContactProtocolProviderService provider)
    {
        super(provider);
    }

    @Override
    public void init()
    {
        sLog.info("Starting the CommPortal contact handler");
        synchronized (this)
        {
            mRegistered = true;
        }

        MetaContactListService contactList
            = CommPortalProtocolActivator.getMetaContactListService();
        if (contactList != null)
        {
            contactList.addMetaContactListListener(mFavoriteListener);
        }

        getContacts();
        mCommPortalService.registerForNotifications(mContactNotifier,
                                                    mNotifierNetworkErrorCallback);
    }

    @Override
    public void stop()
    {
        sLog.info("Stopping the CommPortal contact handler");
        synchronized (this)
        {
            mRegistered = false;
            if (mRetryTask != null)
            {
                mRetryTask.cancel();
                mRetryTask = null;
            }
        }

        MetaContactListService contactList
            = CommPortalProtocolActivator.getMetaContactListService();
        if (contactList != null)
        {
            contactList.removeMetaContactListListener(mFavoriteListener);
        }
        mCommPortalService.unregisterForNotifications(mContactNotifier);
    }

    @Override
    public synchronized boolean isRegistered()
    {
        return mRegistered;
    }

    /**
     * Asks the server for the contacts.
     */
    private void getContacts()
    {
        mCommPortalService.getServiceIndication(mContactGetter, null, true);
    }

    /**
     * Gets the contacts again a while after an error, while registered.
     */
    private synchronized void scheduleRetry()
    {
        if (!mRegistered || mRetryTask != null)
        {
            return;
        }

        mRetryTask = new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (CommPortalContactDataHandler.this)
                {
                    mRetryTask = null;
                    if (!mRegistered)
                    {
                        return;
                    }
                }
                getContacts();
            }
        };
        mTimer.schedule(mRetryTask, RETRY_DELAY_MS);
    }

    /**
     * Takes the contacts the server sent and compares them with ours, on a
     * thread of its own.
     *
     * @param data the service indication's reply
     * @return false if the reply is not valid
     */
    private boolean onContactsReceived(String data)
    {
        final JSONArray contacts;
        try
        {
            contacts = getContactList(new JSONArray(data));
        }
        catch (JSONException e)
        {
            sLog.error("Invalid contacts JSON from the server", e);
            return false;
        }

        sLog.info("Got " + contacts.length() + " contacts from the server");
        final long received;
        synchronized (mServerContactsLock)
        {
            mServerContacts = contacts;
            received = ++mReceivedCount;
        }

        Thread comparator = new Thread("CP contact comparator thread")
        {
            @Override
            public void run()
            {
                synchronized (parentProvider)
                {
                    synchronized (mServerContactsLock)
                    {
                        if (received != mReceivedCount)
                        {
                            // A newer list has arrived and will be compared.
                            return;
                        }
                    }
                    compareNewAndExistingContacts(contacts);
                }
                copyFavoritesToMetaContacts();
            }
        };
        comparator.setDaemon(true);
        comparator.start();
        return true;
    }

    /**
     * @param reply a reply of the service indication
     * @return the list of contacts in it (empty if it has none)
     * @throws JSONException if the reply is not what the server sends
     */
    private static JSONArray getContactList(JSONArray reply) throws JSONException
    {
        JSONArray contacts = reply.getJSONObject(0)
                                  .getJSONObject("data")
                                  .optJSONArray(CONTACT_LIST_NAME);
        return contacts == null ? new JSONArray() : contacts;
    }

    @Override
    protected AbstractCPContact createContactFromJSON(ContactGroup group,
                                                      JSONObject jsonContact,
                                                      boolean resolved)
    {
        if (jsonContact == null)
        {
            sLog.error("Contact entry is not an object");
            return null;
        }
        return new CPContact(jsonContact, parentProvider, group, resolved);
    }

    /**
     * Adds a contact with only an address. It is local until its details
     * are set, which sends it to the server.
     */
    @Override
    public void subscribe(ContactGroup parent, String contactIdentifier)
    {
        CPContact contact = new CPContact(parent, contactIdentifier, parentProvider);
        sContactLog.note(contact, "Subscribe to new local contact");

        synchronized (mGettingContactsLock)
        {
            // A local contact's address is the identifier it was made with.
            mContacts.put(contactIdentifier, contact);
        }
        fireContactSyncEvent();
        fireSubscriptionEvent(contact, parent, SubscriptionEvent.SUBSCRIPTION_CREATED);
    }

    /**
     * Deletes a contact. One the server doesn't have yet is removed at once;
     * one it has is deleted on the server, whose next list removes it here.
     */
    @Override
    public void unsubscribe(Contact contact)
    {
        AbstractCPContact cpContact = (AbstractCPContact) contact;
        final String uid = cpContact.getUID();

        if (uid == null)
        {
            sContactLog.note(contact, "Unsubscribe from local contact");
            Contact removed;
            synchronized (mGettingContactsLock)
            {
                removed = mContacts.remove(cpContact.getAddress());
            }
            if (removed != null)
            {
                fireContactSyncEvent();
                fireSubscriptionEvent(removed,
                                      removed.getParentContactGroup(),
                                      SubscriptionEvent.SUBSCRIPTION_REMOVED);
            }
            return;
        }

        sContactLog.note(contact, "Deleting contact on the server");
        mCommPortalService.postServiceIndication(new ContactSender(null)
        {
            @Override
            JSONArray change(JSONArray contacts)
            {
                JSONArray result = new JSONArray();
                for (int i = 0; i < contacts.length(); i++)
                {
                    JSONObject entry = contacts.optJSONObject(i);
                    if (entry == null || !uid.equals(entry.optString("UID", null)))
                    {
                        result.put(entry);
                    }
                }
                return result;
            }
        }, null, true);
    }

    @Override
    public boolean unsubscribeSupported(Contact contact)
    {
        return true;
    }

    /**
     * Sends a contact with new details to the server: a contact the server
     * has is replaced, a local one added. The contact itself changes when the
     * server's list brings the change.
     */
    @Override
    public void setDetailsForContact(Contact contact,
                                     ArrayList<GenericDetail> details,
                                     ContactUpdateResultListener listener)
    {
        CPContact updated = new CPContact((CPContact) contact);
        updated.setDetails(details);
        sContactLog.note(contact, "Sending new details to the server");
        postContact(updated, listener);
    }

    /**
     * Sends a contact to the server: replaces the one of its UID, or adds it
     * if it has none (the server gives it one).
     *
     * @param contact the contact
     * @param listener told how it went, or null
     */
    private void postContact(CPContact contact, ContactUpdateResultListener listener)
    {
        final JSONObject json = contact.toJson();
        final String uid = contact.getUID();
        final ContactSender sender = new ContactSender(listener)
        {
            @Override
            JSONArray change(JSONArray contacts)
            {
                JSONArray result = new JSONArray();
                boolean replaced = false;
                for (int i = 0; i < contacts.length(); i++)
                {
                    JSONObject entry = contacts.optJSONObject(i);
                    if (uid != null && entry != null && uid.equals(entry.optString("UID", null)))
                    {
                        result.put(json);
                        replaced = true;
                    }
                    else
                    {
                        result.put(entry);
                    }
                }
                if (!replaced)
                {
                    result.put(json);
                }
                return result;
            }
        };

        mCommPortalService.postServiceIndication(sender, sender, true);
    }

    /**
     * A meta contact's favourite flag changed: marks our contacts in it the
     * same, and sends them to the server.
     *
     * @param metaContact the meta contact
     */
    private void onFavoriteChanged(MetaContact metaContact)
    {
        boolean favorite = Boolean.parseBoolean(metaContact.getDetail(FAVORITE_DETAIL));
        Iterator<Contact> contacts = metaContact.getContactsForProvider(parentProvider);
        while (contacts.hasNext())
        {
            Contact contact = contacts.next();
            if (contact instanceof CPContact && ((CPContact) contact).getUID() != null)
            {
                CPContact cpContact = (CPContact) contact;
                if (cpContact.isFavorite() != favorite)
                {
                    sContactLog.note(contact, "Favourite now " + favorite);
                    cpContact.setFavorite(favorite, System.currentTimeMillis());
                    postContact(cpContact, null);
                }
            }
        }
    }

    /**
     * Marks each meta contact holding one of our contacts a favourite as the
     * server says the contact is.
     */
    private void copyFavoritesToMetaContacts()
    {
        MetaContactListService contactList
            = CommPortalProtocolActivator.getMetaContactListService();
        if (contactList == null)
        {
            return;
        }

        Iterator<Contact> contacts = getAllContacts();
        while (contacts.hasNext())
        {
            MetaContact metaContact = contactList.findMetaContactByContact(contacts.next());
            if (metaContact != null)
            {
                copyFavoriteToMetaContact(metaContact);
            }
        }
    }

    /**
     * Sets a meta contact's favourite flag from its contact of ours, where the
     * server has said whether that is a favourite.
     *
     * @param metaContact the meta contact
     */
    private void copyFavoriteToMetaContact(MetaContact metaContact)
    {
        Iterator<Contact> contacts = metaContact.getContactsForProvider(parentProvider);
        while (contacts.hasNext())
        {
            Contact contact = contacts.next();
            if (contact instanceof CPContact && ((CPContact) contact).getFavUpdateTime() > 0)
            {
                String favorite = String.valueOf(((CPContact) contact).isFavorite());
                if (!favorite.equals(String.valueOf(
                        Boolean.parseBoolean(metaContact.getDetail(FAVORITE_DETAIL)))))
                {
                    metaContact.setDetail(FAVORITE_DETAIL, favorite);
                }
            }
        }
    }

    @Override
    public void registerOperationSets()
    {
        parentProvider.addSupportedOperationSet(OperationSetPersistentPresence.class, this);
        parentProvider.addSupportedOperationSet(OperationSetServerStoredContactInfo.class, this);
        parentProvider.addSupportedOperationSet(
            OperationSetServerStoredUpdatableContactInfo.class, this);
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return CPPresenceStatus.CP;
    }

    @Override
    public PresenceStatus queryContactStatus(String contactIdentifier)
    {
        return CPPresenceStatus.CP;
    }

    /**
     * Sends the contacts, changed, to the server. The change is made to the
     * list the server sent last, when the request is sent.
     */
    private abstract class ContactSender
        implements CPDataSenderCallback, CPOnNetworkErrorCallback
    {
        /**
         * Told how the change went, or null.
         */
        private final ContactUpdateResultListener mListener;

        ContactSender(ContactUpdateResultListener listener)
        {
            mListener = listener;
        }

        /**
         * @param contacts the contacts as the server sent them last
         * @return the contacts with the change made
         */
        abstract JSONArray change(JSONArray contacts);

        @Override
        public String getSIName()
        {
            return CONTACTS_SI_NAME;
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return CPDataCallback.DataFormat.DATA_JS;
        }

        @Override
        public String getData(String siName)
        {
            JSONArray contacts;
            synchronized (mServerContactsLock)
            {
                contacts = change(mServerContacts);
            }
            return new JSONObject().put(CONTACT_LIST_NAME, contacts).toString();
        }

        @Override
        public boolean onDataSent(String data)
        {
            sLog.info("Contacts sent to the server");
            try
            {
                JSONArray contacts = getContactList(new JSONArray(data));
                synchronized (mServerContactsLock)
                {
                    mServerContacts = contacts;
                }
            }
            catch (JSONException e)
            {
                sLog.debug("Reply to contacts sent holds no contacts");
            }

            if (mListener != null)
            {
                mListener.updateSucceeded();
            }
            return true;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            sLog.error("Data error sending contacts " + error);
            if (mListener != null)
            {
                mListener.updateFailed(false);
            }
        }

        @Override
        public void onNetworkError(CPNetworkError netError)
        {
            sLog.error("Network error sending contacts " + netError);
            if (mListener != null)
            {
                mListener.updateFailed(true);
            }
        }
    }
}
