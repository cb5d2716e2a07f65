/*
 * Keeps the BG contact list in step with the server by polling it on a timer. init schedules a
 * task that requests the EASBGSubscriberAllFragments indication from the CommPortal service at
 * once and then at a configured period. The reply reaches onDataReceived through mContactGetter,
 * which extracts the subscriber array and hands it to the inherited comparison on a daemon thread
 * that holds the provider's lock. createContactFromJSON builds a BGContact for each entry and
 * skips the user's own number. stop cancels the task and clears the registered flag; contacts
 * cannot be added or removed, and every contact reports the BG presence status.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle getting data for the BG contacts.
 */
public class BGContactDataHandler extends AbstractCommPortalContactDataHandler
{
    private static final Logger sLog =
            Logger.getLogger(BGContactDataHandler.class);

    private static final String PROP_BG_CONTACT_REFRESH =
            "net.java.dalvinix.communicator.impl.protocol.commportal.bg.REFRESH_DELAY";
    private static final String PROP_USERNAME =
            "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    /**
     * One day in milliseconds, 24 x 60 x 60 x 1000 = 86,400,000. It is used when the refresh
     * property is unset.
     */
    private static final long DEFAULT_REFRESH= 24 * 60 * 60 * 1000; // 1 day
    private static final String SI_NAME = "EASBGSubscriberAllFragments";

    /**
     * Class to handle the result returned by the server containing information
     * about contacts defined in common.
     */
    private CPDataGetterCallback mContactGetter =
            new CPDataGetterCallback()
            {
                @Override
                public void onDataError(final CPDataError dataError)
                {
                    // Errors are only logged; the next timed refresh requests the data again.
                    sLog.error("Data error listening for contacts " + dataError);
                }

                @Override
                public String getSIName()
                {
                    return SI_NAME;
                }

                @Override
                public CPDataCallback.DataFormat getDataFormat()
                {
                    // The reply arrives as JSON text, which onDataReceived parses as an array.
                    return CPDataCallback.DataFormat.DATA_JS;
                }

                @Override
                public boolean onDataReceived(final String data) {
                    return BGContactDataHandler.this.onDataReceived(data);
                }
            };

    /**
     * The expected shape is an array whose first element holds data.Subscriber, for example
     * [{"data":{"Subscriber":[...]}}]. An empty outer array or a missing key throws JSONException
     * and returns false. True reflects only a successful parse, because the comparison runs later
     * on its own thread.
     */
    protected boolean onDataReceived(final String data)
    {
        sLog.debug("Got contacts data");
        // Make sure data is valid.
        boolean dataValid = true;
        try
        {
            JSONArray jsonData = new JSONArray(data);
            final JSONArray dataArray = jsonData.getJSONObject(0)
                    .getJSONObject("data").getJSONArray("Subscriber");
            // An oversized list is logged but still processed.
            if (dataArray.length() > 10000)
            {
                sLog.error("Too many contacts in BG: " + dataArray.length());
            }

            // Start a new thread to avoid this taking too long
            Thread newDataThread =
                    new Thread("BG contact comparator thread")
                    {
                        public void run()
                        {
                            // Holding the provider's monitor stops this comparison from
                            // overlapping other code that locks the same provider, including a
                            // comparison started by a later refresh.
                            synchronized (parentProvider)
                            {
                                compareNewAndExistingContacts(dataArray);
                            }
                        }
                    };
            // As a daemon thread, it does not keep the JVM running.
            newDataThread.setDaemon(true);
            newDataThread.start();
        }
        catch (JSONException jse)
        {
            sLog.error("Invalid JSON returned by server", jse);
            dataValid = false;
        }
        return dataValid;
    }

    /**
     * stop cancels only the task, not this timer, so a later init can schedule on the same timer
     * again.
     */
    private final Timer mTimer = new Timer("BGContactTimer");
    private TimerTask mGetContactsTask = null;
    private boolean mRegistered = false;
    /**
     * The username is read once, when the handler is built. An entry whose DirectoryNumber equals
     * it is the user's own and gets no contact.
     */
    private final String mUsername = CommPortalProtocolActivator.getConfigService().global().getString(PROP_USERNAME, "");

    /**
     * Constructor to create a new instance of this class, passing in a
     * protocol provider service.
     * @param service AbstractCPContactProtocolProviderService.
     */
    public BGContactDataHandler(AbstractCPContactProtocolProviderService
                                        service)
    {
        super(service);
    }

    @Override
    protected AbstractCPContact createContactFromJSON(ContactGroup parentGroup,
                                                      JSONObject contactJson,
                                                      boolean resolved)
    {
        try
        {
            // getString throws when DirectoryNumber is absent. The catch then logs the error and
            // returns null.
            String dn = contactJson.getString("DirectoryNumber");
            if (mUsername.equals(dn))
            {
                return null;
            }
            return new BGContact(contactJson, parentProvider, parentGroup, resolved);
        }
        catch (JSONException e)
        {
            // There is no DN, so we can't use this contact
            sLog.error("Error getting DN from JSON Contact", e);
            return null;
        }
    }

    @Override
    public void init()
    {
        sLog.info("Starting the BG Contact Handler");

        mRegistered = true;
        mGetContactsTask =
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        sLog.info("Running scheduled refresh " +
                                        "of BG contacts");
                        // The null second argument means no network-error callback is passed with
                        // the request.
                        mCommPortalService.getServiceIndication(
                                mContactGetter, null, false);
                    }
                };


        long refresh =
                CommPortalProtocolActivator.getConfigService().global()
                        .getLong(PROP_BG_CONTACT_REFRESH, DEFAULT_REFRESH);

        // A delay of 0 runs the first fetch at once on the timer thread. Timer rejects a period of
        // zero or less with IllegalArgumentException, so a configured refresh value must be
        // positive.
        mTimer.scheduleAtFixedRate(mGetContactsTask, 0, refresh);
    }

    @Override
    public void stop()
    {
        sLog.info("Stopping the BG contact data handler");

        // The null check lets stop run safely before init or twice in a row.
        if (mGetContactsTask != null)
        {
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

    @Override
    public void subscribe(final ContactGroup parent, final String contactIdentifier)
            throws OperationFailedException
    {
        // Contacts cannot be subscribed/unsubscribed in BG, so we throw an
        // OperationFailedException if anyone calls it
        throw new OperationFailedException("Unable to create", OperationFailedException.GENERAL_ERROR);
    }

    @Override
    public void unsubscribe(Contact contact) throws OperationFailedException
    {
        // Contacts cannot be subscribed/unsubscribed in BG, so we throw an
        // OperationFailedException if anyone calls it
        throw new OperationFailedException("Unable to delete",
                OperationFailedException.GENERAL_ERROR);
    }

    @Override
    public boolean unsubscribeSupported(Contact contact)
    {
        // Contacts cannot be subscribed/unsubscribed in BG, so this is not supported
        return false;
    }

    /**
     * The handler serves both operation sets itself, so the provider sends presence and
     * contact-info calls back to this object.
     */
    @Override
    public void registerOperationSets()
    {
        // BG Contacts can have presence contacts
        ((AbstractCPContactProtocolProviderService)parentProvider)
                .addSupportedOperationSet(
                        OperationSetPersistentPresence.class,
                        this);

        // BG Contacts are server stored and cannot be added or removed by the ui
        ((AbstractCPContactProtocolProviderService)parentProvider)
                .addSupportedOperationSet(
                        OperationSetServerStoredContactInfo.class,
                        this);
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return CPPresenceStatus.BG;
    }

    /**
     * Every identifier gets the BG status without any server request.
     */
    @Override
    public PresenceStatus queryContactStatus(String identifier)
            throws IllegalArgumentException, IllegalStateException, OperationFailedException
    {
        return CPPresenceStatus.BG;
    }
}
