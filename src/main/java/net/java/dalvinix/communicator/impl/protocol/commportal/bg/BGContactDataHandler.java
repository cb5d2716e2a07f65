/*
 * Fetches business group contacts and named short codes from two CommPortal service indications on
 * a repeating timer, merges them, and hands the merged list to the inherited contact comparison on
 * a background thread. init schedules a task that requests both lists. Each callback either parses
 * its reply or, on error, just marks that list as received. checkAllDataReceived waits until both
 * have replied, then combines them and resets the flags. Each merged entry becomes a BGContact or
 * a BGNamedShortCodeContact, depending on which number field it holds. Creating or deleting
 * contacts is refused, and every status query reports the BG status.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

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
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BG Contact handler for dealing with getting and saving business group contacts.
 *
 */
public class BGContactDataHandler extends AbstractCommPortalContactDataHandler
{
    private static final Logger sLog = Logger.getLogger(BGContactDataHandler.class);
    /**
     * Config key for the refresh period in milliseconds, read by init; it falls back to
     * DEFAULT_REFRESH.
     */
    private static final String PROP_BG_CONTACT_REFRESH = "net.java.dalvinix.communicator.impl.protocol.commportal.bg.REFRESH_DELAY";
    /**
     * Config key of the provisioned username; an entry whose DirectoryNumber equals it produces no
     * contact in createContactFromJSON.
     */
    private static final String PROP_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so by default both lists are fetched once a day.
     */
    private static final long DEFAULT_REFRESH = 24 * 60 * 60 * 1000;
    private static final String CONTACTS_SI_NAME = "EASBGSubscriberAllFragments";
    private static final String SHORTCODES_SI_NAME = "Meta_BusinessGroup_DialingPlan_NamedShortCodesList";
    private static final ConfigurationService mConfigService = CommPortalProtocolActivator.getConfigService();
    /**
     * Merged list from the last complete cycle; checkAllDataReceived rebuilds it and passes it to
     * the comparator thread.
     */
    private JSONArray mAllDataArray = new JSONArray();
    /**
     * Latest subscriber and short code arrays. An error reply leaves the previous array in place,
     * so the merge reuses it; on the first cycle that array is empty.
     */
    private JSONArray mBGContactsArray = new JSONArray();
    private JSONArray mShortCodesArray = new JSONArray();
    /**
     * These two flags record which lists have replied in the current cycle. The flags and the
     * arrays are only touched while holding mResponseLock, because both the callbacks and
     * checkAllDataReceived read and write them.
     */
    private boolean mGotBGResponse = false;
    private boolean mGotShortCodeResponse = false;
    private final Object mResponseLock = new Object();

    /**
     * Callback for the subscriber list. Its replies are parsed under the "Subscriber" key with a
     * limit of 10000, which is only logged.
     */
    private CPDataGetterCallback mContactGetter = new CPDataGetterCallback()
    {
        @Override
        public void onDataError(CPDataError error)
        {
            // An error is out of all contact's control, for now only log it
            // Failures by individual contacts may happen here but the module can still function.
            sLog.error("Data error listening for contacts " + error);
            // An error still counts as a reply, so the cycle can finish with the other list rather
            // than stall waiting for this one.
            synchronized (mResponseLock) {
                mGotBGResponse = true;
                checkAllDataReceived();
            }
        }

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
        public boolean onDataReceived(String data)
        {
            return BGContactDataHandler.this.onDataReceived(data, "Subscriber", 10000);
        }
    };

    /**
     * Callback for the named short code list, parsed under the "ShortCode" key with a logged limit
     * of 1000. Unlike the subscriber callback, it also supplies a CommPortal version string.
     */
    private CPDataGetterCallback mShortCodeGetter = new CPDataGetterCallback()
    {
        @Override
        public void onDataError(CPDataError error)
        {
            // An error is out of all contact's control, for now only log it
            // Failures by individual contacts may happen here but the module can still function.
            sLog.error("Data error listening for short codes " + error);
            synchronized (mResponseLock) {
                mGotShortCodeResponse = true;
                checkAllDataReceived();
            }
        }

        @Override
        public String getSIName()
        {
            return SHORTCODES_SI_NAME;
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return CPDataCallback.DataFormat.DATA_JS;
        }

        @Override
        public boolean onDataReceived(String data)
        {
            return BGContactDataHandler.this.onDataReceived(data, "ShortCode", 1000);
        }

        @Override
        public String getCommPortalVersion()
        {
            return "9.5.30";
        }
    };

    /**
     * Parses one reply and records it for its type. The reply must be a JSON array whose first
     * element holds a "data" object, and the list is read from the key named by type. For example,
     * [{"data":{"ShortCode":[...]}}] with type "ShortCode" yields the inner array. Returns false
     * only when the JSON is unparsable or that structure is missing; in that case no flag is set.
     */
    private boolean onDataReceived(String data, String type, int maxSize)
    {
        sLog.debug("Got contacts data of type: " + type);
        boolean dataValid;
        try {
            JSONArray jsonData = new JSONArray(data);
            JSONArray dataArray = jsonData.getJSONObject(0).getJSONObject("data").optJSONArray(type);
            dataValid = true;

            // A reply without the key is treated as a valid reply with no entries, so it still
            // counts toward completing the cycle.
            if (dataArray == null) {
                sLog.info("Data contained no contacts of type: " + type);
                dataArray = new JSONArray();
            }

            final int totalResults = dataArray.length();
            // Going over maxSize is only logged; all entries are kept.
            if (totalResults > maxSize) {
                sLog.error("Continuing despite too many '" + type + "' in BG. Found: " + totalResults + ", Max: " + maxSize);
            }

            synchronized (mResponseLock) {
                // determine what contacts we received
                if("Subscriber".equals(type)) {
                    mGotBGResponse = true;
                    mBGContactsArray = dataArray;
                } else if("ShortCode".equals(type)) {
                    mGotShortCodeResponse = true;
                    mShortCodesArray = dataArray;
                } else {
                    // this should never happen
                    sLog.error("Unknown data type received: " + type);
                }
            }

            // checkAllDataReceived takes mResponseLock itself, so this call can sit outside the
            // block.
            checkAllDataReceived();

        } catch (JSONException e) {
            sLog.error("Invalid JSON returned by server", e);
            dataValid = false;
        }
        return dataValid;
    }

    /**
     * Runs after every reply or error. Until both flags are set it only logs. Once both are set,
     * it builds a fresh merged array with subscriber entries first and short codes after, clears
     * both flags so the next refresh again waits for two replies, and starts the comparison
     * outside the lock. For example, 3 subscribers and 2 short codes give a 5-entry array.
     */
    private void checkAllDataReceived() {
        final JSONArray dataArray;
        synchronized (mResponseLock) {
            if(mGotBGResponse && mGotShortCodeResponse) {
                sLog.debug("All BG Contact SIs have responded.");

                // copy the arrays into a combined one
                mAllDataArray = new JSONArray();
                for(int i=0;i<mBGContactsArray.length();i++) {
                    mAllDataArray.put(mBGContactsArray.optJSONObject(i));
                }
                for(int i=0;i<mShortCodesArray.length();i++) {
                    mAllDataArray.put(mShortCodesArray.optJSONObject(i));
                }
                dataArray = mAllDataArray;
                // set the response values back to false for the next refresh cycle
                mGotShortCodeResponse = false;
                mGotBGResponse = false;
            } else {
                sLog.debug("Not all BG Contact SIs have responded yet. " +
                        "BG Contact response? " + mGotBGResponse +
                        ", Named Short Code response? " + mGotShortCodeResponse);
                return;
            }
        }

        // Called after the synchronized block, so a comparison never runs while holding
        // mResponseLock.
        runBGContactComparatorThread(dataArray);
    }

    /**
     * Compares the merged list with the existing contacts on a new daemon thread, which does not
     * keep the JVM alive. Holding parentProvider's monitor makes comparisons from successive
     * cycles run one after another rather than together.
     */
    protected void runBGContactComparatorThread(final JSONArray dataArray)
    {
        Thread t = new Thread("BG contact comparator thread") {
            public void run()
            {
                synchronized(parentProvider) {
                    compareNewAndExistingContacts(dataArray);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Daemon timer, so it does not keep the JVM running. It is created with the handler and shared
     * by every init call.
     */
    private final Timer mTimer = new Timer("BGContactTimer", true);
    private TimerTask mGetContactsTask = null;
    private boolean mRegistered = false;
    /**
     * Read once at construction and empty if not configured. An empty value never matches, because
     * an entry with an empty DirectoryNumber is handled as a short code.
     */
    private final String mUsername;

    public BGContactDataHandler(AbstractCPContactProtocolProviderService provider)
    {
        super(provider);

        ScopedConfigurationService global = mConfigService.global();
        mUsername = global.getString(PROP_USERNAME, "");
    }

    /**
     * Picks the contact type from the entry's fields: a non-empty DirectoryNumber gives a
     * BGContact; otherwise a non-empty ShortCode gives a BGNamedShortCodeContact. Returns null
     * when the DirectoryNumber equals the configured username or when neither field is present.
     * optString yields "" for a missing field, so the isEmpty checks cover both absent and empty
     * values.
     */
    @Override
    protected AbstractCPContact createContactFromJSON(ContactGroup group, JSONObject jsonContact, boolean resolved)
    {
        BGContact contactFromJSON = null;

        // check for a Directory number to determine a normal BG contact
        // check for a short code to determine a BGNamedShortCodeContact
        String dn = jsonContact.optString("DirectoryNumber");
        if(!dn.isEmpty()) {
            if(!mUsername.equals(dn)) {
                contactFromJSON = new BGContact(jsonContact, parentProvider, group, resolved);
            }
        } else {
            final String shortCode = jsonContact.optString("ShortCode");
            if (!shortCode.isEmpty()) {
                contactFromJSON = new BGNamedShortCodeContact(jsonContact, parentProvider, group, resolved);
            } else {
                sLog.error("Error getting DN or Short Code from JSON Contact");
            }
        }
        return contactFromJSON;
    }

    @Override
    public void init()
    {
        sLog.info("Starting the BG Contact Handler");
        mRegistered = true;
        // Each run requests short codes before subscribers. The order in which replies arrive does
        // not matter, since checkAllDataReceived waits for both.
        mGetContactsTask  = new TimerTask()
        {
            @Override
            public void run()
            {
                sLog.info("Running scheduled refresh of named short code contacts");
                mCommPortalService.getServiceIndication(mShortCodeGetter, null, false);
                sLog.info("Running scheduled refresh of BG contacts");
                mCommPortalService.getServiceIndication(mContactGetter, null, false);
            }
        };
        // Timer.scheduleAtFixedRate rejects a period that is not positive, so this setting must be
        // above zero.
        final long refresh = mConfigService.global().getLong(PROP_BG_CONTACT_REFRESH,
                DEFAULT_REFRESH);
        // With zero delay, the first fetch runs at once, then repeats every refresh milliseconds.
        mTimer.scheduleAtFixedRate(mGetContactsTask, 0, refresh);
    }

    /**
     * Cancelling the task stops its later runs but leaves the timer itself running, so a later
     * init can schedule a new task on it.
     */
    @Override
    public void stop() {
        sLog.info("Stopping the BG contact data handler");
        if(mGetContactsTask != null) {
            mGetContactsTask.cancel();
            mGetContactsTask = null;
        }
        mRegistered = false;
    }

    @Override
    public boolean isRegistered()
    {
        return mRegistered;
    }

    /**
     * Subscribe a new contact. Not supported for BG contacts.
     *
     * @throws OperationFailedException Always. Cannot create a BG contact
     */
    @Override
    public void subscribe(ContactGroup parent, String contactIdentifier) throws OperationFailedException
    {
        throw new OperationFailedException("Unable to create", OperationFailedException.GENERAL_ERROR);
    }

    @Override
    public void unsubscribe(Contact contact) throws OperationFailedException {
        throw new OperationFailedException("Unable to delete", OperationFailedException.GENERAL_ERROR);
    }

    @Override
    public boolean unsubscribeSupported(Contact contact) {
        return false;
    }

    /**
     * Registers this handler only for presence and server stored contact info, without calling the
     * parent method.
     */
    @Override
    public void registerOperationSets()
    {
        // Only presence and server stored contact info are supported here, so
        // override the parent register method
        parentProvider.addSupportedOperationSet(
                OperationSetPersistentPresence.class, this);
        parentProvider.addSupportedOperationSet(
                OperationSetServerStoredContactInfo.class, this);
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return CPPresenceStatus.BG;
    }

    /**
     * The identifier is not examined; every contact reports the BG status.
     */
    @Override
    public PresenceStatus queryContactStatus(String contactIdentifier)
            throws IllegalArgumentException, IllegalStateException
    {
        return CPPresenceStatus.BG;
    }
}
