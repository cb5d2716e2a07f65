/*
 * Records telephony calls into the local database and reads them back as CallRecord objects. On
 * start it creates the table, then adds itself as a call listener on every provider that has basic
 * telephony, including providers registered later. For each ongoing call it keeps an in-memory
 * record in mCurrentCallRecords. The shared call change listener adds and closes peers on that
 * record and notes which calls were answered. When the call ends, the record is completed, flagged
 * for attention if it was an unanswered incoming call, written as one row, and the change
 * listeners are told. Reads run a query, and convertRow rebuilds each record by splitting the
 * comma-joined peer columns position by position.
 */
package net.java.dalvinix.communicator.impl.callhistory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.callhistory.network.NetworkCallHistoryDataHandler;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryContactNameUpdater;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.database.DatabaseConnection;
import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.service.database.util.DatabaseUtils;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.*;

/**
 * Keeps the call history in the local database: each call made or received on a telephony account
 * is written when it ends, and calls from the network's call lists are merged in (see
 * {@link NetworkCallHistoryDataHandler}). The peers of a call are kept as comma-separated lists,
 * in the same order in each column.
 */
public class CallHistoryServiceImpl implements CallHistoryService, CallListener, ServiceListener
{
    private static final Logger sLog = Logger.getLogger(CallHistoryServiceImpl.class);

    static final String TABLE = "CallHistoryTable";

    /**
     * Column names of the single table. The five peer columns hold one comma-separated entry per
     * peer in the same order, so entry i of each column belongs to the same peer.
     */
    private static final String COL_RECORD_UID = "colCallRecordUid";
    private static final String COL_ACCOUNT_UID = "colAccountUID";
    private static final String COL_START = "colCallStart";
    private static final String COL_END = "colCallEnd";
    private static final String COL_DIR = "colDir";
    private static final String COL_PEER_IDS = "colCallParticipantIDs";
    private static final String COL_PEER_START = "colCallParticipantStart";
    private static final String COL_PEER_END = "colCallParticipantEnd";
    private static final String COL_PEER_STATES = "colCallParticipantStates";
    private static final String COL_END_REASON = "colCallEndReason";
    private static final String COL_PEER_NAMES = "colCallParticipantNames";
    private static final String COL_PEER_UID = "colCallPeerUID";
    private static final String COL_ADDED = "colTimeAddedToDb";
    /**
     * This column is left out of the insert. New rows take the default, false, and only
     * updateAttention sets it.
     */
    private static final String COL_ATTENTION = "colAttention";

    /**
     * Lookup table used to turn a stored state string back into a CallPeerState. A state missing
     * from this array reads back as UNKNOWN, so any state that must survive a round trip has to be
     * listed here.
     */
    private static final CallPeerState[] STATES = {
        CallPeerState.UNKNOWN, CallPeerState.INITIATING_CALL, CallPeerState.CONNECTING,
        CallPeerState.CONNECTING_WITH_EARLY_MEDIA, CallPeerState.INCOMING_CALL,
        CallPeerState.ALERTING_REMOTE_SIDE, CallPeerState.CONNECTED, CallPeerState.BUSY,
        CallPeerState.FAILED, CallPeerState.CANCEL, CallPeerState.DISCONNECTED,
        CallPeerState.ON_HOLD_LOCALLY, CallPeerState.ON_HOLD_REMOTELY,
        CallPeerState.ON_HOLD_MUTUALLY };

    /**
     * Every operation opens its own connection from this service and closes it in a finally block.
     * No connection is held between calls.
     */
    private final DatabaseService mDatabaseService;

    /**
     * The listeners told of the calls written or deleted.
     */
    private final List<CallHistoryChangeListener> mChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * The calls going on, whose records are written when they end.
     */
    private final List<CallRecordImpl> mCurrentCallRecords = new Vector<>();

    /**
     * The calls going on that have been answered.
     */
    private final Set<Call> mAnsweredCalls = Collections.synchronizedSet(new HashSet<>());

    /**
     * One listener instance is attached to every recorded call. It finds the matching record by
     * call identity, so events for calls without a record are ignored.
     */
    private final CallChangeListener mCallChangeListener = new CallChangeListener()
    {
        @Override
        public void callPeerAdded(CallPeerEvent evt)
        {
            CallRecordImpl record = findRecord(evt.getSourceCall());
            CallPeer peer = evt.getSourceCallPeer();
            if (record != null && peer != null)
            {
                // A peer that joins mid-call starts now and stays open, with a null end time,
                // until it is removed or the call ends.
                CallPeerRecordImpl peerRecord =
                    new CallPeerRecordImpl(peer.getAddress(), new Date(), null);
                peerRecord.setDisplayName(peer.getDisplayName());
                record.getPeerRecords().add(peerRecord);
            }
        }

        @Override
        public void callPeerRemoved(CallPeerEvent evt)
        {
            CallRecordImpl record = findRecord(evt.getSourceCall());
            CallPeer peer = evt.getSourceCallPeer();
            if (record != null && peer != null)
            {
                // Every still-open peer record with the removed peer's address is closed, not only
                // the latest one. Records that are already closed keep their times.
                for (CallPeerRecord peerRecord : record.getPeerRecords())
                {
                    if (peerRecord instanceof CallPeerRecordImpl
                        && peer.getAddress().equals(peerRecord.getPeerAddress())
                        && peerRecord.getEndTime() == null)
                    {
                        ((CallPeerRecordImpl) peerRecord).setEndTime(new Date());
                        ((CallPeerRecordImpl) peerRecord).setState(peer.getState());
                    }
                }
            }
        }

        @Override
        public void callStateChanged(CallChangeEvent evt)
        {
            Object state = evt.getNewValue();
            if (CallState.CALL_IN_PROGRESS.equals(state))
            {
                // Reaching CALL_IN_PROGRESS counts as answered. handleCallEnded later reads and
                // removes this mark to decide attention.
                mAnsweredCalls.add(evt.getSourceCall());
            }
            else if (CallState.CALL_ENDED.equals(state))
            {
                // The end can arrive here or through callEnded. handleCallEnded writes the call
                // only once whichever arrives first.
                handleCallEnded(evt.getSourceCall());
            }
        }
    };

    private BundleContext mContext;

    private NetworkCallHistoryDataHandler mNetworkCallHistoryDataHandler;

    /**
     * @param databaseService the database the history is kept in
     */
    public CallHistoryServiceImpl(DatabaseService databaseService)
    {
        mDatabaseService = databaseService;
    }

    /**
     * Makes the table if missing, listens for calls on the telephony accounts and starts merging
     * the network's call lists.
     *
     * @param context the bundle context the accounts are registered in
     */
    public void start(BundleContext context)
    {
        // Stored first because serviceChanged and findProvider both use it.
        mContext = context;
        // The table has to exist before any ended call can be written.
        createTable();
        // Listening is set up before scanning the existing providers, so a provider registered
        // between the scan and the listener is not missed.
        context.addServiceListener(this);

        try
        {
            ServiceReference<?>[] refs =
                context.getServiceReferences(ProtocolProviderService.class.getName(), null);
            // OSGi returns null when no provider is registered, which leaves nothing to scan.
            if (refs != null)
            {
                for (ServiceReference<?> ref : refs)
                {
                    handleProviderAdded((ProtocolProviderService) context.getService(ref));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Failed to get the protocol providers", e);
        }

        // Built after the call listeners are set up. It is handed this service so it can write
        // merged network calls through writeCall, and it takes the other services as they are
        // found at this moment.
        mNetworkCallHistoryDataHandler = new NetworkCallHistoryDataHandler(
            this,
            CallHistoryActivator.getCommPortalService(),
            CallHistoryActivator.getPhoneNumberUtils(),
            CallHistoryActivator.getConfigurationService(),
            CallHistoryActivator.getClassOfServiceService(),
            CallHistoryActivator.getResources());
        mNetworkCallHistoryDataHandler.start();
    }

    /**
     * @param context the bundle context the service was started with
     */
    public void stop(BundleContext context)
    {
        // The service listener is removed first, so no provider registered during stop gets a new
        // call listener.
        context.removeServiceListener(this);
        try
        {
            ServiceReference<?>[] refs =
                context.getServiceReferences(ProtocolProviderService.class.getName(), null);
            if (refs != null)
            {
                for (ServiceReference<?> ref : refs)
                {
                    handleProviderRemoved((ProtocolProviderService) context.getService(ref));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Failed to get the protocol providers", e);
        }

        // Null if start never reached this step.
        if (mNetworkCallHistoryDataHandler != null)
        {
            mNetworkCallHistoryDataHandler.stop();
        }
    }

    private void createTable()
    {
        DatabaseConnection connection = null;
        try
        {
            connection = mDatabaseService.connect();
            // IF NOT EXISTS keeps an existing table exactly as it is. The peer columns cap each
            // joined list at 4096 characters, and attention defaults to false.
            connection.execute(connection.prepare(
                "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COL_RECORD_UID + " VARCHAR(255),"
                + COL_ACCOUNT_UID + " VARCHAR(255)," + COL_START + " BIGINT," + COL_END + " BIGINT,"
                + COL_DIR + " INT," + COL_PEER_IDS + " VARCHAR(4096)," + COL_PEER_START
                + " VARCHAR(4096)," + COL_PEER_END + " VARCHAR(4096)," + COL_PEER_STATES
                + " VARCHAR(4096)," + COL_END_REASON + " INT," + COL_PEER_NAMES
                + " VARCHAR(4096)," + COL_PEER_UID + " VARCHAR(255)," + COL_ADDED + " BIGINT,"
                + COL_ATTENTION + " BOOLEAN DEFAULT FALSE)"));
        }
        catch (SQLException e)
        {
            // A failure here is only logged. Later reads and writes will then fail and log their
            // own errors.
            sLog.error("Failed to make the call history table", e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection);
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        // The service is fetched only to check its type and reach its telephony operation set. Its
        // use count is released again straight away.
        Object service = mContext.getService(event.getServiceReference());
        mContext.ungetService(event.getServiceReference());
        if (!(service instanceof ProtocolProviderService))
        {
            return;
        }

        // Other event types, such as MODIFIED, change nothing.
        if (event.getType() == ServiceEvent.REGISTERED)
        {
            handleProviderAdded((ProtocolProviderService) service);
        }
        else if (event.getType() == ServiceEvent.UNREGISTERING)
        {
            handleProviderRemoved((ProtocolProviderService) service);
        }
    }

    private void handleProviderAdded(ProtocolProviderService provider)
    {
        OperationSetBasicTelephony<?> telephony =
            provider.getOperationSet(OperationSetBasicTelephony.class);
        if (telephony != null)
        {
            // After this, the provider reports incomingCallReceived, outgoingCallCreated and
            // callEnded to this object.
            telephony.addCallListener(this);
        }
    }

    private void handleProviderRemoved(ProtocolProviderService provider)
    {
        OperationSetBasicTelephony<?> telephony =
            provider.getOperationSet(OperationSetBasicTelephony.class);
        if (telephony != null)
        {
            telephony.removeCallListener(this);
        }
    }

    @Override
    public void incomingCallReceived(CallEvent event)
    {
        handleNewCall(event.getSourceCall(), CallRecord.IN);
    }

    @Override
    public void outgoingCallCreated(CallEvent event)
    {
        handleNewCall(event.getSourceCall(), CallRecord.OUT);
    }

    @Override
    public void callEnded(CallEvent event)
    {
        // Same path as a CALL_ENDED state change. The first of the two to arrive writes the call.
        handleCallEnded(event.getSourceCall());
    }

    private void handleNewCall(Call call, String direction)
    {
        // Guards against a second new-call event for a call that already has a record, which would
        // otherwise be written twice.
        if (findRecord(call) != null)
        {
            sLog.debug("Already recording " + call);
            return;
        }

        // The end time stays null until handleCallEnded fills it in.
        CallRecordImpl record = new CallRecordImpl(direction, new Date(), null);
        record.setSourceCall(call);
        // The change listener is attached before the record is listed, so peer and state changes
        // from this point on are tracked.
        call.addCallChangeListener(mCallChangeListener);
        mCurrentCallRecords.add(record);

        // The peers already in the call all get the same start time, now. A null iterator simply
        // records no peers.
        for (Iterator<? extends CallPeer> peers = call.getCallPeers(); peers != null && peers.hasNext();)
        {
            CallPeer peer = peers.next();
            CallPeerRecordImpl peerRecord = new CallPeerRecordImpl(peer.getAddress(), new Date(), null);
            peerRecord.setDisplayName(peer.getDisplayName());
            record.getPeerRecords().add(peerRecord);
        }
    }

    private void handleCallEnded(Call call)
    {
        CallRecordImpl record = findRecord(call);
        // Removing the record is the claim to write it. If callEnded and a CALL_ENDED state change
        // both arrive, only the first removes the record and writes, and the second returns here.
        if (record == null || !mCurrentCallRecords.remove(record))
        {
            return;
        }

        Date end = new Date();
        record.setEndTime(end);
        // The contact label the call was made with, if any, names the peer in the history.
        String label = CallHistoryContactNameUpdater.getInstance().get(call);
        // The label is dropped once it has been read, so the updater does not keep the ended call.
        CallHistoryContactNameUpdater.getInstance().remove(call);
        for (CallPeerRecord peerRecord : record.getPeerRecords())
        {
            if (peerRecord instanceof CallPeerRecordImpl)
            {
                CallPeerRecordImpl peer = (CallPeerRecordImpl) peerRecord;
                // Peers still open close at the call's end time. Peers removed earlier keep their
                // own end time.
                if (peer.getEndTime() == null)
                {
                    peer.setEndTime(end);
                }
                if (label != null)
                {
                    // One label renames every peer of the call, not just the first one.
                    peer.setDisplayName(label);
                }
            }
        }
        // An incoming call that was never answered is a missed call.
        boolean answered = mAnsweredCalls.remove(call);
        // Only an incoming call that never reached CALL_IN_PROGRESS is flagged. An outgoing call
        // is never flagged, answered or not.
        record.setAttention(CallRecord.IN.equals(record.getDirection()) && !answered);
        // Live calls have no contact ID, so null is stored in that column.
        writeCall(record, null);
    }

    private CallRecordImpl findRecord(Call call)
    {
        // Iterating a Vector is not atomic, so the loop holds the Vector's own lock, the same lock
        // that its add and remove take.
        synchronized (mCurrentCallRecords)
        {
            for (CallRecordImpl record : mCurrentCallRecords)
            {
                // Calls are matched by identity, not by equals.
                if (record.getSourceCall() == call)
                {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Writes a call to the history.
     *
     * @param callRecord the call
     * @param peerContactUID the ID of the contact of the peer, may be null
     */
    public void writeCall(CallRecordImpl callRecord, String peerContactUID)
    {
        // A record that already has a UID, such as one merged from the network, keeps it.
        // Otherwise a random UUID is assigned before the row is built.
        if (callRecord.getUid() == null)
        {
            callRecord.setUid(UUID.randomUUID().toString());
        }

        StringJoiner ids = new StringJoiner(",");
        StringJoiner starts = new StringJoiner(",");
        StringJoiner ends = new StringJoiner(",");
        StringJoiner states = new StringJoiner(",");
        StringJoiner names = new StringJoiner(",");
        for (CallPeerRecord peer : callRecord.getPeerRecords())
        {
            ids.add(peer.getPeerAddress());
            starts.add(String.valueOf(peer.getStartTime().getTime()));
            // A peer with no end time takes the call's end time. For example, peers with starts
            // 1000 and 2000, where the first ended at 5000 and the second is still open in a call
            // ending at 9000, give starts "1000,2000" and ends "5000,9000".
            ends.add(String.valueOf((peer.getEndTime() == null
                ? callRecord.getEndTime() : peer.getEndTime()).getTime()));
            // A missing state is written as an empty entry, which stateFor reads back as UNKNOWN.
            states.add(peer.getState() == null ? "" : peer.getState().getStateString());
            // Commas separate the entries, so none may stay inside a name.
            names.add(peer.getDisplayName() == null ? "" : peer.getDisplayName().replace(',', ' '));
        }

        String accountUid = null;
        Call call = callRecord.getSourceCall();
        // A live call gives its own provider. A record without a source call falls back to the
        // provider stored on the record.
        ProtocolProviderService provider =
            call != null ? call.getProtocolProvider() : callRecord.getProtocolProvider();
        if (provider != null && provider.getAccountID() != null)
        {
            accountUid = provider.getAccountID().getAccountUniqueID();
        }

        // The order here must match the parameter indexes 1 to 13 set below.
        String[] columns = { COL_RECORD_UID, COL_ACCOUNT_UID, COL_START, COL_END, COL_DIR,
            COL_PEER_IDS, COL_PEER_START, COL_PEER_END, COL_PEER_STATES, COL_END_REASON,
            COL_PEER_NAMES, COL_PEER_UID, COL_ADDED };
        DatabaseConnection connection = null;
        try
        {
            connection = mDatabaseService.connect();
            PreparedStatement insert = connection.prepare(
                "INSERT INTO " + TABLE + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.length, "?")) + ")");
            insert.setString(1, callRecord.getUid());
            insert.setString(2, accountUid);
            insert.setLong(3, callRecord.getStartTime().getTime());
            insert.setLong(4, callRecord.getEndTime().getTime());
            // Stored as 1 for outgoing and 0 for anything else. convertRow maps 1 back to OUT and
            // every other value to IN.
            insert.setInt(5, CallRecord.OUT.equals(callRecord.getDirection()) ? 1 : 0);
            insert.setString(6, ids.toString());
            insert.setString(7, starts.toString());
            insert.setString(8, ends.toString());
            insert.setString(9, states.toString());
            insert.setInt(10, callRecord.getEndReason());
            insert.setString(11, names.toString());
            insert.setString(12, peerContactUID);
            // The insertion time, separate from the call's own times, is what
            // findCallsAddedToDbAfter searches on.
            insert.setLong(13, Instant.now().toEpochMilli());
            connection.execute(insert);
            // The insert leaves attention at its default of false, so a flagged call is set by a
            // second statement on the same connection.
            if (callRecord.getAttention())
            {
                updateAttention(connection, callRecord);
            }
            // Listeners hear only about successful writes. A failure goes to the catch block and
            // tells no one.
            fireCallHistoryChanged(callRecord, true);
        }
        catch (SQLException e)
        {
            sLog.error("Failed to write the call " + callRecord.getUid(), e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection);
        }
    }

    /**
     * Deletes a call from the history.
     *
     * @param record the call
     */
    public void removeRecord(CallRecordImpl record)
    {
        DatabaseConnection connection = null;
        try
        {
            connection = mDatabaseService.connect();
            PreparedStatement delete = connection.prepare(
                "DELETE FROM " + TABLE + " WHERE " + COL_RECORD_UID + " = ?");
            // Every row with this UID is deleted. The listeners are told even if no row matched.
            delete.setString(1, record.getUid());
            connection.execute(delete);
            fireCallHistoryChanged(record, false);
        }
        catch (SQLException e)
        {
            sLog.error("Failed to delete the call " + record.getUid(), e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection);
        }
    }

    @Override
    public void addCallHistoryChangeListener(CallHistoryChangeListener listener)
    {
        // The copy-on-write list lets the fire loop iterate while listeners are added or removed.
        // Adding the same listener twice means it is told twice.
        mChangeListeners.add(listener);
    }

    @Override
    public void removeCallHistoryChangeListener(CallHistoryChangeListener listener)
    {
        mChangeListeners.remove(listener);
    }

    /**
     * Tells the listeners that a call was written (true) or deleted (false).
     */
    private void fireCallHistoryChanged(CallRecord record, boolean written)
    {
        Map<CallRecord, Boolean> changes = Collections.singletonMap(record, written);
        for (CallHistoryChangeListener listener : mChangeListeners)
        {
            // Listeners run on the thread that wrote or deleted the row, which for a live call is
            // the thread that reported its end.
            listener.callHistoryChanged(changes);
        }
    }

    @Override
    public void updateAttentionState(CallRecord record)
    {
        DatabaseConnection connection = null;
        try
        {
            connection = mDatabaseService.connect();
            // Writes the record's current attention flag to the row with its UID. A UID that
            // matches no row changes nothing.
            updateAttention(connection, record);
        }
        catch (SQLException e)
        {
            sLog.error("Failed to update the call " + record.getUid(), e);
        }
        finally
        {
            DatabaseUtils.safeClose(connection);
        }
    }

    private static void updateAttention(DatabaseConnection connection, CallRecord record)
        throws SQLException
    {
        PreparedStatement update = connection.prepare(
            "UPDATE " + TABLE + " SET " + COL_ATTENTION + " = ? WHERE " + COL_RECORD_UID + " = ?");
        update.setBoolean(1, record.getAttention());
        update.setString(2, record.getUid());
        connection.execute(update);
    }

    /**
     * A query of the history.
     */
    private interface Query
    {
        ResultSet run(DatabaseConnection connection) throws SQLException;
    }

    /**
     * Rows are converted in the order the query returns them. On an SQL error, whatever was read
     * so far is returned and the error is logged.
     */
    private Collection<CallRecord> find(Query query)
    {
        List<CallRecord> records = new ArrayList<>();
        DatabaseConnection connection = null;
        ResultSet rs = null;
        try
        {
            connection = mDatabaseService.connect();
            rs = query.run(connection);
            while (rs.next())
            {
                records.add(convertRow(rs));
            }
        }
        catch (SQLException e)
        {
            sLog.error("Failed to read the call history", e);
        }
        finally
        {
            // Closes both the result set and the connection, on success and on failure alike.
            DatabaseUtils.safeClose(connection, rs);
        }
        return records;
    }

    @Override
    public Collection<CallRecord> findCallsAddedToDbAfter(Date date)
    {
        return find(c -> c.findAfterDate(TABLE, COL_END, COL_ADDED, date));
    }

    @Override
    public Collection<CallRecord> findByEndDate(Date endDate)
    {
        return find(c -> c.findBeforeDate(TABLE, COL_END, COL_START, endDate));
    }

    @Override
    public Collection<CallRecord> findByPeriod(Date startDate, Date endDate)
    {
        return find(c -> c.findByPeriod(TABLE, COL_END, COL_END, startDate, endDate));
    }

    @Override
    public Collection<CallRecord> findLast(int count)
    {
        return find(c -> c.findLast(TABLE, COL_END, count));
    }

    @Override
    public Collection<CallRecord> findByPeer(String address, int count)
    {
        return find(c -> c.findByKeyword(TABLE, COL_END, address,
                                         new String[] { COL_PEER_IDS }, count));
    }

    @Override
    public CallRecord findByUid(String uid)
    {
        // Unlike the other finders, this builds its own statement instead of using a connection
        // helper.
        Collection<CallRecord> found = find(c ->
        {
            PreparedStatement select = c.prepare(
                "SELECT * FROM " + TABLE + " WHERE " + COL_RECORD_UID + " = ?");
            select.setString(1, uid);
            // Under JDBC, closeOnCompletion closes the statement once its result set is closed,
            // which happens in find's finally block.
            select.closeOnCompletion();
            return select.executeQuery();
        });
        // If several rows share the UID, the first row returned wins.
        return found.isEmpty() ? null : found.iterator().next();
    }

    private CallRecordImpl convertRow(ResultSet rs) throws SQLException
    {
        // A direction of 1 reads as OUT. Any other value reads as IN.
        CallRecordImpl record = new CallRecordImpl(
            rs.getInt(COL_DIR) == 1 ? CallRecord.OUT : CallRecord.IN,
            new Date(rs.getLong(COL_START)),
            new Date(rs.getLong(COL_END)));
        record.setUid(rs.getString(COL_RECORD_UID));
        record.setEndReason(rs.getInt(COL_END_REASON));
        record.setCallPeerContactUID(rs.getString(COL_PEER_UID));
        record.setAttention(rs.getBoolean(COL_ATTENTION));
        // Resolved through the currently registered accounts, so it is null once the account is
        // gone.
        record.setProtocolProvider(findProvider(rs.getString(COL_ACCOUNT_UID)));

        // The ids column decides how many peers there are. A shorter column falls back to the
        // call's start or end time, a null name or UNKNOWN. For example, ids "a,b" with starts
        // "100" give b the call's own start time.
        String[] ids = split(rs.getString(COL_PEER_IDS));
        String[] starts = split(rs.getString(COL_PEER_START));
        String[] ends = split(rs.getString(COL_PEER_END));
        String[] states = split(rs.getString(COL_PEER_STATES));
        String[] names = split(rs.getString(COL_PEER_NAMES));
        for (int i = 0; i < ids.length; i++)
        {
            CallPeerRecordImpl peer = new CallPeerRecordImpl(ids[i],
                i < starts.length ? new Date(Long.parseLong(starts[i])) : record.getStartTime(),
                i < ends.length ? new Date(Long.parseLong(ends[i])) : record.getEndTime());
            peer.setDisplayName(i < names.length ? names[i] : null);
            peer.setState(stateFor(i < states.length ? states[i] : null));
            record.getPeerRecords().add(peer);
        }
        return record;
    }

    private static String[] split(String list)
    {
        // A limit of -1 keeps trailing empty entries so positions stay aligned: ",Bob" gives two
        // entries and "Ann," gives two. An empty string gives no entries, so a lone peer with no
        // name reads back with a null name.
        return list == null || list.isEmpty() ? new String[0] : list.split(",", -1);
    }

    private static CallPeerState stateFor(String name)
    {
        // A null or unknown name matches nothing in the table and falls through to UNKNOWN.
        for (CallPeerState state : STATES)
        {
            if (state.getStateString().equals(name))
            {
                return state;
            }
        }
        return CallPeerState.UNKNOWN;
    }

    /**
     * @return the provider of the account of the ID, or null
     */
    private ProtocolProviderService findProvider(String accountUid)
    {
        Map<Object, ProtocolProviderFactory> factories =
            CallHistoryActivator.getProtocolProviderFactories();
        // Without an account ID, factories or a context, no provider can be found, so null is
        // returned.
        if (accountUid == null || factories == null || mContext == null)
        {
            return null;
        }

        for (ProtocolProviderFactory factory : factories.values())
        {
            // The first registered account whose unique ID matches wins, across all factories.
            for (AccountID account : factory.getRegisteredAccounts())
            {
                if (accountUid.equals(account.getAccountUniqueID()))
                {
                    ServiceReference<ProtocolProviderService> ref =
                        factory.getProviderForAccount(account);
                    return ref == null ? null : mContext.getService(ref);
                }
            }
        }
        return null;
    }
}
