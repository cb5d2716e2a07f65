package net.java.dalvinix.communicator.impl.callhistory.network;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.callhistory.CallHistoryActivator;
import net.java.dalvinix.communicator.impl.callhistory.CallHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallPeerRecordImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallRecordImpl;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.commportal.*;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges the network's call lists (the calls the server logged for the line, answered, dialed,
 * missed and rejected) into the local call history, when the class of service allows network call
 * history. Calls the server logged since the last merge are written; a local record of the same
 * call (same number, started within two seconds) is replaced by the server's. A click-to-dial call
 * is logged by the server twice, as a call answered on the user's phone and a call dialed to the
 * other party; the answered one, ending within two seconds of a dialed call to the same number,
 * is dropped.
 */
public class NetworkCallHistoryDataHandler implements CPDataGetterCallback, CPCosGetterCallback
{
    private static final Logger sLog = Logger.getLogger(NetworkCallHistoryDataHandler.class);

    private static final String SI_NAME = "SubscriberCallLists";

    private static final String PREFIX = "net.java.dalvinix.communicator.impl.callhistory.network.";

    private static final String LAST_REFRESH = PREFIX + "LAST_REFRESH";

    private static final String LAST_COMMPORTAL_RECORD = PREFIX + "LAST_COMMPORTAL_RECORD";

    /**
     * How far apart the ends (or starts) of two records of one call may be.
     */
    private static final long SAME_CALL_MS = 2000;

    private static final String[][] LISTS = {
        {"AnsweredCalls", CallRecord.IN}, {"DialedCalls", CallRecord.OUT},
        {"MissedCalls", CallRecord.IN}, {"RejectedCalls", CallRecord.IN}};

    private final DateFormat mDateFormat = new SimpleDateFormat("dd MMM yy kk:mm:ss", Locale.ENGLISH);

    private final CallHistoryServiceImpl mCallHistoryService;

    private final PhoneNumberUtilsService mPhoneNumberUtils;

    private final ConfigurationService mConfigService;

    private CommPortalService mCommPortalService;

    private ClassOfServiceService mCosService;

    private ResourceManagementService mResources;

    private ExtendedContactSourceService mLdapService;

    /**
     * When the last merge was done: local records added since then may be of calls the server
     * also logged.
     */
    protected Date mLastRefreshDate;

    /**
     * The start of the newest server record merged.
     */
    protected Date mLastCommPortalRecordDate;

    /**
     * Whether no merge has been done yet.
     */
    protected boolean mFirstRunTime = true;

    private boolean mRegistered;

    private final CPOnNetworkErrorCallback mNetworkErrorCallback =
        error -> sLog.info("Network error getting the call lists: " + error);

    private final CPDataRegistrationWithoutDataCallback mChangeListener =
        new CPDataRegistrationWithoutDataCallback()
        {
            @Override
            public void onDataChanged()
            {
                mCommPortalService.getServiceIndication(NetworkCallHistoryDataHandler.this,
                                                        mNetworkErrorCallback, false);
            }

            @Override
            public String getSIName()
            {
                return SI_NAME;
            }

            @Override
            public String getUrlSpecifier()
            {
                return null;
            }

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Error watching the call lists: " + error);
            }
        };

    /**
     * @param callHistoryService the local call history
     * @param commPortalService the server's data
     * @param phoneNumberUtils formats the numbers of the server's records
     * @param configService keeps when the last merge was done
     * @param cosService tells whether network call history is allowed
     * @param resources the program's strings
     */
    public NetworkCallHistoryDataHandler(CallHistoryServiceImpl callHistoryService,
                                         CommPortalService commPortalService,
                                         PhoneNumberUtilsService phoneNumberUtils,
                                         ConfigurationService configService,
                                         ClassOfServiceService cosService,
                                         ResourceManagementService resources)
    {
        mCallHistoryService = callHistoryService;
        mCommPortalService = commPortalService;
        mPhoneNumberUtils = phoneNumberUtils;
        mConfigService = configService;
        mCosService = cosService;
        mResources = resources;
    }

    /**
     * Waits for the class of service to say whether network call history is allowed.
     */
    public void start()
    {
        if (mCosService != null)
        {
            mCosService.getClassOfService(this);
        }
    }

    /**
     * Stops watching the call lists.
     */
    public synchronized void stop()
    {
        if (mCosService != null)
        {
            mCosService.unregisterCallback(this);
        }
        if (mRegistered)
        {
            mCommPortalService.unregisterForNotifications(mChangeListener);
            mRegistered = false;
        }
    }

    @Override
    public synchronized void onCosReceived(CPCos cos)
    {
        boolean allowed = cos.getSubscribedMashups().isNetworkCallHistoryAllowed();
        sLog.info("Network call history allowed: " + allowed);
        if (allowed && !mRegistered && mCommPortalService != null)
        {
            mRegistered = true;
            mCommPortalService.registerForNotifications(mChangeListener, mNetworkErrorCallback);
            mCommPortalService.getServiceIndication(this, mNetworkErrorCallback, false);
        }
        else if (!allowed && mRegistered)
        {
            mCommPortalService.unregisterForNotifications(mChangeListener);
            mRegistered = false;
        }
    }

    @Override
    public String getSIName()
    {
        return SI_NAME;
    }

    @Override
    public DataFormat getDataFormat()
    {
        return DataFormat.DATA_JS;
    }

    @Override
    public void onDataError(CPDataError error)
    {
        sLog.warn("Failed to get the call lists: " + error);
    }

    @Override
    public boolean onDataReceived(String data)
    {
        new Thread("Call History Update thread")
        {
            @Override
            public void run()
            {
                try
                {
                    merge(data);
                }
                catch (JSONException | ParseException e)
                {
                    sLog.error("Failed to read the call lists", e);
                }
            }
        }.start();
        return true;
    }

    /**
     * Merges the call lists into the local history.
     */
    private synchronized void merge(String data) throws JSONException, ParseException
    {
        getDeferredServices();
        refreshDates();

        JSONObject lists = new JSONArray(data).getJSONObject(0).getJSONObject("data");
        List<CallRecordImpl> answered = new ArrayList<>();
        List<CallRecordImpl> others = new ArrayList<>();
        Date newest = mLastCommPortalRecordDate;
        for (String[] list : LISTS)
        {
            JSONObject calls = lists.optJSONObject(list[0]);
            JSONArray entries = calls == null ? null : calls.optJSONArray("Call");
            for (int i = 0; entries != null && i < entries.length(); i++)
            {
                CallRecordImpl record = toRecord(entries.getJSONObject(i), list[1]);
                if (!record.getStartTime().after(mLastCommPortalRecordDate))
                {
                    continue;
                }
                if (record.getStartTime().after(newest))
                {
                    newest = record.getStartTime();
                }
                record.setAttention("MissedCalls".equals(list[0]));
                (list[0].equals("AnsweredCalls") ? answered : others).add(record);
            }
        }

        // Drop the answered leg of each click-to-dial call.
        List<CallRecordImpl> toWrite = new ArrayList<>(others);
        for (CallRecordImpl in : answered)
        {
            boolean clickToDial = others.stream().anyMatch(out ->
                CallRecord.OUT.equals(out.getDirection()) && sameNumber(in, out)
                && Math.abs(in.getEndTime().getTime() - out.getEndTime().getTime()) <= SAME_CALL_MS);
            if (clickToDial)
            {
                sLog.debug("Dropping the click-to-dial duplicate " + in);
            }
            else
            {
                toWrite.add(in);
            }
        }

        // The server's records replace local records of the same calls, keeping the contact
        // label the local record has.
        Collection<CallRecord> local = mCallHistoryService.findCallsAddedToDbAfter(
            mFirstRunTime ? new Date(0) : mLastRefreshDate);
        for (CallRecord localRecord : local == null ? Collections.<CallRecord>emptyList() : local)
        {
            Optional<CallRecordImpl> duplicate = toWrite.stream().filter(server ->
                sameLocalNumber(server, localRecord)
                && Math.abs(server.getStartTime().getTime() - localRecord.getStartTime().getTime())
                   <= SAME_CALL_MS).findFirst();
            if (duplicate.isPresent() && localRecord instanceof CallRecordImpl)
            {
                String label = localRecord.getPeerRecords().get(0).getDisplayName();
                if (label != null && !label.isEmpty())
                {
                    ((CallPeerRecordImpl) duplicate.get().getPeerRecords().get(0)).setDisplayName(label);
                }
                mCallHistoryService.removeRecord((CallRecordImpl) localRecord);
            }
        }

        for (CallRecordImpl record : toWrite)
        {
            mCallHistoryService.writeCall(record, null);
        }
        sLog.info("Merged " + toWrite.size() + " calls from the network");

        mLastCommPortalRecordDate = newest;
        mLastRefreshDate = new Date();
        mFirstRunTime = false;
        mConfigService.user().setProperty(LAST_COMMPORTAL_RECORD, newest.getTime());
        mConfigService.user().setProperty(LAST_REFRESH, mLastRefreshDate.getTime());
    }

    private CallRecordImpl toRecord(JSONObject call, String direction) throws ParseException
    {
        Date start = mDateFormat.parse(call.getString("DateTime"));
        String[] duration = call.optString("Duration", "00:00:00").split(":");
        long seconds = Long.parseLong(duration[0]) * 3600 + Long.parseLong(duration[1]) * 60
                       + Long.parseLong(duration[2]);
        Date end = new Date(start.getTime() + seconds * 1000);

        String number = call.optString("DirectoryNumber");
        if (!number.isEmpty())
        {
            number = formatNumber(number);
        }

        CallRecordImpl record = new CallRecordImpl(direction, start, end);
        CallPeerRecordImpl peer = createCallPeerRecordImpl(number, start, end);
        peer.setDisplayName(getDisplayName(number));
        record.getPeerRecords().add(peer);
        return record;
    }

    private static boolean sameNumber(CallRecord a, CallRecord b)
    {
        List<CallPeerRecord> peersA = a.getPeerRecords();
        List<CallPeerRecord> peersB = b.getPeerRecords();
        return !peersA.isEmpty() && !peersB.isEmpty()
               && Objects.equals(peersA.get(0).getPeerAddress(), peersB.get(0).getPeerAddress());
    }

    /**
     * @return a number in the form of the server's records
     */
    private String formatNumber(String number)
    {
        return mPhoneNumberUtils.stripELC(
            mPhoneNumberUtils.maybeFixBrokenInternationalisedNumber(
                mPhoneNumberUtils.formatNumberToE164(number)));
    }

    /**
     * @return whether a local record's peer address (e.g. a SIP URI), reduced to its number and
     * formatted as the server's records are, is the number of a server's record
     */
    private boolean sameLocalNumber(CallRecord server, CallRecord local)
    {
        List<CallPeerRecord> serverPeers = server.getPeerRecords();
        List<CallPeerRecord> localPeers = local.getPeerRecords();
        if (serverPeers.isEmpty() || localPeers.isEmpty())
        {
            return false;
        }
        String address = localPeers.get(0).getPeerAddress();
        String number = address == null ? null : mPhoneNumberUtils.extractPlainDnFromAddress(address);
        return number != null && !number.isEmpty()
               && Objects.equals(formatNumber(number), serverPeers.get(0).getPeerAddress());
    }

    /**
     * @return the name of the contact of the number, the number if none, or "unknown" for a
     * withheld number
     */
    private String getDisplayName(String number)
    {
        if (number.isEmpty())
        {
            ResourceManagementService resources = getResourceManagementService();
            return resources == null ? "" : resources.getI18NString("service.gui.UNKNOWN");
        }

        ExtendedContactSourceService ldap = getLdapContactServiceService();
        if (ldap != null)
        {
            ContactQuery query = ldap.queryContactSource(Pattern.compile(Pattern.quote(number)));
            for (int i = 0; i < 20 && query.getStatus() == ContactQuery.QUERY_IN_PROGRESS; i++)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            List<SourceContact> found = query.getQueryResults();
            if (found != null && !found.isEmpty())
            {
                return found.get(0).getDisplayName();
            }
        }
        return number;
    }

    /**
     * Gets the services that may have started after this handler.
     */
    protected void getDeferredServices()
    {
        if (mLdapService == null)
        {
            mLdapService = CallHistoryActivator.getContactSourceService();
        }
        if (mResources == null)
        {
            mResources = CallHistoryActivator.getResources();
        }
    }

    /**
     * Reads when the last merge was done.
     */
    protected void refreshDates()
    {
        long lastRefresh = mConfigService.user().getLong(LAST_REFRESH, 0);
        mLastRefreshDate = new Date(lastRefresh);
        mLastCommPortalRecordDate =
            new Date(mConfigService.user().getLong(LAST_COMMPORTAL_RECORD, 0));
        mFirstRunTime = lastRefresh == 0;
    }

    /**
     * @return the directory that names the contacts of numbers, or null
     */
    protected ExtendedContactSourceService getLdapContactServiceService()
    {
        return mLdapService;
    }

    /**
     * @return the program's strings
     */
    protected ResourceManagementService getResourceManagementService()
    {
        return mResources;
    }

    /**
     * @return a new record of a peer of a server's call
     */
    protected CallPeerRecordImpl createCallPeerRecordImpl(String peerAddress, Date startTime,
                                                          Date endTime)
    {
        return new CallPeerRecordImpl(peerAddress, startTime, endTime);
    }
}
