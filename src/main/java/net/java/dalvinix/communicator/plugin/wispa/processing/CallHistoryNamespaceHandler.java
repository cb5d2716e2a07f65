/*
 * Serves the CALL_HISTORY namespace: it answers LIST with every past call, applies UPDATE requests
 * that change a call's attention state, and pushes each call written to or removed from the
 * history as it happens. Once the call history and phone number services are found it subscribes
 * to call history changes and releases queued actions; removeListeners unsubscribes again. Every
 * outgoing call is built by createHistoricCall, which derives duration, direction or missed state,
 * start time and the formatted remote party from a CallRecord. After an UPDATE the whole list is
 * sent back, not just the changed call.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Callhistory;

import java.util.Map;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * Handles the CALL_HISTORY namespace: the list of the user's past calls, calls written to or
 * deleted from the history as they happen, and the UI marking a missed call as seen.
 */
public class CallHistoryNamespaceHandler
    extends NamespaceHandler
    implements CallHistoryService.CallHistoryChangeListener
{
    private static final Logger sLog = Logger.getLogger(CallHistoryNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.CALL_HISTORY;

    /**
     * The SIP reason a call ended with when it was answered.
     */
    private static final int END_REASON_SUCCESS = 200;

    /**
     * Both stay null until the lookup callback sets them; canRunActions checks both, and
     * removeListeners checks mCallHistoryService because it can run before the lookup has
     * finished.
     */
    private CallHistoryService mCallHistoryService;
    private PhoneNumberUtilsService mPhoneNumberUtilsService;

    public CallHistoryNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class<?>[] {CallHistoryService.class,
                                                 PhoneNumberUtilsService.class},
                                 () ->
                                 {
                                     mCallHistoryService = WISPAActivator.getCallHistoryService();
                                     mPhoneNumberUtilsService =
                                         WISPAActivator.getPhoneNumberUtilsService();
                                     // The change listener is added only after both fields are
                                     // set, because callHistoryChanged is not queued and builds
                                     // calls with mPhoneNumberUtilsService.
                                     mCallHistoryService.addCallHistoryChangeListener(this);
                                     processQueuedActions();
                                 });
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        if (mCallHistoryService != null)
        {
            mCallHistoryService.removeCallHistoryChangeListener(this);
        }
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        return mCallHistoryService != null && mPhoneNumberUtilsService != null;
    }

    /**
     * Handles a request for the list of past calls.
     */
    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle list call history in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        ensureActionRuns("processListCallHistory", new WISPAProcessThread(this::sendCallList));
    }

    /**
     * Handles a change of a past call: whether it needs the user's attention.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle update call history in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        Callhistory.HistoricCall call;
        try
        {
            call = Callhistory.HistoricCall.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing historic call data: " + e);
            return;
        }

        ensureActionRuns("processUpdateCallHistory", new WISPAProcessThread(() ->
        {
            // The request's uid selects the record; a missing record is only logged, and an
            // attention value equal to the stored one skips the write to the history service.
            CallRecord record = mCallHistoryService.findByUid(call.getUid());
            if (record == null)
            {
                sLog.warn("No past call " + call.getUid());
            }
            else if (record.getAttention() != call.getAttention())
            {
                sLog.info("Set attention of past call " + call.getUid() + " to " +
                          call.getAttention());
                record.setAttention(call.getAttention());
                mCallHistoryService.updateAttentionState(record);
            }

            // The full list is sent after every update request, including when the call was not
            // found or nothing changed.
            sendCallList();
        }));
    }

    /**
     * Calls were written to or deleted from the history: sends each.
     */
    @Override
    public void callHistoryChanged(Map<CallRecord, Boolean> changes)
    {
        for (Map.Entry<CallRecord, Boolean> change : changes.entrySet())
        {
            CallRecord record = change.getKey();
            // True means the call was written and is sent in full as DATA; false means it was
            // deleted and only its uid is sent as DELETED.
            if (change.getValue())
            {
                sendEvent(WISPAAction.DATA, createHistoricCall(record));
            }
            else
            {
                sendEvent(WISPAAction.DELETED,
                          Callhistory.HistoricCall.newBuilder().setUid(record.getUid()).build());
            }
        }
    }

    /**
     * Sends all past calls, newest first as the history gives them.
     */
    private void sendCallList()
    {
        Callhistory.HistoricCallList.Builder list = Callhistory.HistoricCallList.newBuilder();
        // One DATA_LIST carries every record returned, so the message grows with the history.
        for (CallRecord record : mCallHistoryService.findLast(-1))
        {
            list.addHistoricCall(createHistoricCall(record));
        }

        sendEvent(WISPAAction.DATA_LIST, list.build());
    }

    /**
     * Builds the WISPA form of a past call.
     */
    private Callhistory.HistoricCall createHistoricCall(CallRecord record)
    {
        // Duration is in whole seconds, truncated: a start of 1000 ms and an end of 60900 ms give
        // 59900 ms, so 59.
        int duration =
            (int) ((record.getEndTime().getTime() - record.getStartTime().getTime()) / 1000);
        Callhistory.CallType type = Callhistory.CallType.OUT;
        if (CallRecord.IN.equals(record.getDirection()))
        {
            // An incoming call counts as missed only when it lasted under one second and its end
            // reason is not 200; a 0-second call ending with 200 is IN, and any incoming call of 1
            // second or more is IN.
            type = (duration == 0 && record.getEndReason() != END_REASON_SUCCESS) ?
                Callhistory.CallType.MISSED : Callhistory.CallType.IN;
        }

        Callhistory.HistoricCall.Builder call = Callhistory.HistoricCall.newBuilder()
            .setUid(record.getUid())
            .setDuration(duration)
            .setType(type)
            .setDatetimeStarted(DateConverter.convertToISO(record.getStartTime()))
            .setAttention(record.getAttention());

        // Only the first peer record is used; with no peers the remote party and display name stay
        // unset.
        if (!record.getPeerRecords().isEmpty())
        {
            CallPeerRecord peer = record.getPeerRecords().get(0);
            String address = peer.getPeerAddress();
            // Everything from the first '@' on is dropped before formatting, e.g. "1234@host"
            // becomes "1234"; an address without '@' is used whole.
            int at = address.indexOf('@');
            String remoteParty = (at < 0) ? address : address.substring(0, at);
            call.setRemoteParty(mPhoneNumberUtilsService.formatNumberToLocalOrE164(remoteParty));
            // The display name is set only when present, since protobuf setters throw on null.
            if (peer.getDisplayName() != null)
            {
                call.setDisplayName(peer.getDisplayName());
            }
        }

        return call.build();
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        sLog.wispa("Sending call history " + event);
    }
}
