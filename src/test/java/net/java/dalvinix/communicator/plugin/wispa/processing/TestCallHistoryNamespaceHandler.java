/*
 * Tests the call history namespace handler against JMockit fakes and checks what it sends to the
 * connector and the ack sender. setUp wires service lookups to the mocks and builds six call
 * records, each paired by index with the protobuf HistoricCall it is expected to become. Only then
 * does it construct the handler. The tests cover registration, listing, attention updates and
 * change notifications, comparing sent messages with the prebuilt protobufs by value.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Callhistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.callhistory.CallPeerRecordImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallRecordImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestCallHistoryNamespaceHandler
{
    /**
     * Rebuilt in setUp for every test, so no handler state carries over between tests.
     */
    private CallHistoryNamespaceHandler mHandler;

    @Mocked
    CallHistoryService mCallHistoryService;
    @Mocked
    PhoneNumberUtilsService mPhoneNumberUtilsService;
    @Mocked
    ResourceManagementService mResourceService;
    /**
     * Every event the handler emits is checked on this mock, either in Verifications or in strict
     * Expectations.
     */
    @Mocked
    ElectronAPIConnector mConnector;
    @Mocked
    SocketIOClient mClient;
    /**
     * Acknowledgements sent back to the client are verified on this mock, with or without data.
     */
    @Mocked
    AckRequest mAckSender;

    // For test it's enough to create 6 calls:
    // 1. incoming call, not missed, without attention
    // 2. incoming call, missed, attention
    // 3. outgoing call, 5s length
    // 4. outgoing call, 0s length
    // 5. outgoing call, long length
    // 6. incoming call, 0s length, successful end reason, no attention
    private List<CallRecord> mCallRecords = new ArrayList<>();
    /**
     * Holds the expected protobuf form of each record in mCallRecords at the same index; tests
     * look up the expected message for a record by its position.
     */
    private List<Callhistory.HistoricCall> mHistoricCalls = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Calls the callback at once, so the handler sees all services registered without any real
        // OSGi lookup.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses, ServiceUtils.MultiServiceCallback callback)
            {
                callback.onServicesRegistered();
            }
        };

        // Routes the activator's service getters to the mocks above, so the handler reaches mocks
        // instead of live services.
        new MockUp<WISPAActivator>()
        {
            @Mock
            public CallHistoryService getCallHistoryService()
            {
                return mCallHistoryService;
            }

            @Mock
            public PhoneNumberUtilsService getPhoneNumberUtilsService() { return mPhoneNumberUtilsService; }

            @Mock
            public ThreadingService getThreadingService() { return new MockThreadingService(); }
        };

        new MockUp<ProtocolProviderActivator>()
        {
            @Mock
            public ResourceManagementService getResourceService()
            {
                return mResourceService;
            }
        };

        new Expectations()
        {
            {
                // The delegate returns the number unchanged, so an expected remoteParty built from
                // the raw address matches what the handler produces; minTimes = 0 lets tests that
                // never format a number pass.
                mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
                result = new Delegate()
                {
                    String delegate(String number)
                    {
                        return number;
                    }
                };
                minTimes = 0;
                // The client channel is always reported open; this expectation is optional in the
                // same way.
                mClient.isChannelOpen();
                result = true;
                minTimes = 0;
            }
        };

        // Records and expected calls must exist before any test runs, because tests index into
        // both lists.
        createAllCallRecordsAndCalls();

        mHandler = new CallHistoryNamespaceHandler(mConnector);
    }

    @Test
    public void testRegister()
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // Handler arguments are the payload bytes followed by the correlator; registration sends
        // an empty payload.
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                // Registration must acknowledge with this exact text and store the client under
                // the handler's namespace.
                mAckSender.sendAckData("REGISTERED CALLHISTORY");
                times = 1;

                mConnector.setClient(mHandler.getNamespace(), mClient);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleList()
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // A list request carries a null payload, so the handler reads no request message.
        argsList.add((byte[])null);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations()
        {
            {
                // The handler is expected to call findLast with -1 exactly once, and it receives
                // all six records.
                mCallHistoryService.findLast(-1);
                result = mCallRecords;
                times = 1;
            }
        };

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);

        Callhistory.HistoricCallList.Builder listBuilder = Callhistory.HistoricCallList.newBuilder();
        // The expected list keeps the record order, so the handler must emit calls in the order
        // findLast returned them.
        for (int i = 0; i < mCallRecords.size(); i++)
            listBuilder.addHistoricCall(mHistoricCalls.get(i));

        Callhistory.HistoricCallList list = listBuilder.build();

        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;

                mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
                // One format call per record, here 6, shows that every remote party is formatted.
                times = mCallRecords.size();

                // Protobuf messages compare by value, so the locally built list matches the one
                // the handler sends if every field agrees.
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA_LIST, list);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleUpdateUnsetAttention()
    {
        // The request carries only a uid and an attention flag; findByUid is stubbed to return
        // record 1, whose attention starts true.
        Callhistory.HistoricCall updateRequest = Callhistory.HistoricCall.newBuilder()
                .setUid("missed")
                .setAttention(false)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mCallHistoryService.findByUid(anyString);
                result = mCallRecords.get(1);
                times = 1;
            }
        };

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                CallRecord record;
                // withCapture grabs the record passed to the service, and the assertion checks
                // that its attention was cleared before the update.
                mCallHistoryService.updateAttentionState(record = withCapture());
                times = 1;

                Assert.assertFalse(record.getAttention());
            }
        };
    }

    @Test
    public void testHandleUpdateSetAttentionNoop() {
        // Record 1 already has attention true, so setting it true again should not call
        // updateAttentionState, though a DATA_LIST event is still expected once.
        Callhistory.HistoricCall updateRequest = Callhistory.HistoricCall.newBuilder()
                .setUid("missed")
                .setAttention(true)
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations() {
            {
                mAckSender.sendAckData();
                times = 1;
                mCallHistoryService.findByUid(anyString);
                result = mCallRecords.get(1);
                times = 1;
                // times = 0 in Expectations makes any call to updateAttentionState fail the test.
                mCallHistoryService.updateAttentionState((CallRecord) any);
                times = 0;
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA_LIST, (MessageLite) any);
                times = 1;
            }
        };
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);
    }

    @Test
    public void testNotifyCreateCall()
    {

        // In the transaction map, true sends the record as a DATA event and false sends a DELETED
        // event.
        HashMap<CallRecord, Boolean> transaction = new HashMap<>();
        transaction.put(mCallRecords.get(0), true);
        mHandler.callHistoryChanged(transaction);

        Callhistory.HistoricCall call = mHistoricCalls.get(0);

        new Verifications()
        {
            {
                // With the identity delegate, the handler should format "0123456789", the address
                // part before "@".
                mPhoneNumberUtilsService.formatNumberToLocalOrE164(mHistoricCalls.get(0).getRemoteParty());
                times = 1;
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, call);
                times = 1;
            }
        };
    }

    @Test
    public void testNotifyDeleteCall()
    {
        HashMap<CallRecord, Boolean> transaction = new HashMap<>();
        transaction.put(mCallRecords.get(3), false);
        mHandler.callHistoryChanged(transaction);

        // A deletion event carries only the uid, so every other field is left at its default.
        Callhistory.HistoricCall call = Callhistory.HistoricCall.newBuilder()
                .setUid(mCallRecords.get(3).getUid())
                .build();

        new Verifications()
        {
            {
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DELETED, call);
                times = 1;
            }
        };
    }

    @Test
    public void testNotifyCreateAndDeleteCall()
    {
        // HashMap iteration order is not fixed, and these Verifications do not check order, so
        // either event may come first.
        HashMap<CallRecord, Boolean> transactions = new HashMap<>();
        transactions.put(mCallRecords.get(1), true);
        transactions.put(mCallRecords.get(2), false);
        mHandler.callHistoryChanged(transactions);

        Callhistory.HistoricCall createdCall = mHistoricCalls.get(1);
        Callhistory.HistoricCall deletedCall = Callhistory.HistoricCall.newBuilder()
                .setUid(mCallRecords.get(2).getUid())
                .build();

        new Verifications()
        {
            {
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DELETED, deletedCall);
                times = 1;
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, createdCall);
                times = 1;
            }
        };
    }

    /**
     * Builds a CallRecord and, independently, the HistoricCall the handler should produce from it,
     * and adds them to the two lists at the same index.
     */
    private void createCallRecordAndCall(String uid, String direction, Integer duration, String peerAddress, Integer endReason, Boolean attention)
    {
        // A fixed start time keeps the ISO string in the expected call the same on every run.
        Date startTime = new Date(1606999614655L);
        // Duration is in seconds; for longOut, 100000 * 1000 = 100,000,000 ms, which still fits in
        // an int.
        Date endTime = new Date(1606999614655L + (duration * 1000));
        CallPeerRecordImpl impl = new CallPeerRecordImpl(peerAddress, startTime, endTime);
        impl.setDisplayName(peerAddress);

        CallRecord record = new CallRecordImpl();
        record.setUid(uid);
        record.setDirection(direction);
        record.setStartTime(startTime);
        record.setEndTime(endTime);
        record.getPeerRecords().add(impl);
        record.setEndReason(endReason);
        record.setAttention(attention);

        // Add the newly created calls
        mCallRecords.add(record);

        String remoteParty;
        // "0123456789@abc" gives remoteParty "0123456789"; addresses without "@" are used whole.
        if (peerAddress.contains("@"))
            remoteParty = peerAddress.substring(0, (peerAddress.indexOf("@")));
        else remoteParty = peerAddress;

        // Display name comes from the first peer record, which was set to the peer address above.
        String displayName = record.getPeerRecords().get(0).getDisplayName();

        Callhistory.CallType type;

        // An incoming call counts as missed only when duration is 0 and endReason is not 200.
        // "missed" (0, -1) becomes MISSED and "inAnother" (0, 200) becomes IN. Outgoing calls are
        // OUT even at 0 seconds, as "missedOut" shows.
        if (direction == CallRecord.IN)
        {
            // If duration is 0 and the end reason is not 200 (success) then it is a missed call
            if ((duration == 0) && (endReason != 200)) type = Callhistory.CallType.MISSED;
            else type = Callhistory.CallType.IN;
        }
        else type = Callhistory.CallType.OUT;


        Callhistory.HistoricCall call = Callhistory.HistoricCall.newBuilder()
                .setUid(uid)
                .setRemoteParty(remoteParty)
                .setDuration(duration)
                .setType(type)
                .setDatetimeStarted(DateConverter.convertToISO(startTime))
                .setAttention(attention)
                .setDisplayName(displayName)
                .build();

        // Add the converted calls
        mHistoricCalls.add(call);
    }

    private void createAllCallRecordsAndCalls()
    {
        // 1. incoming call, not missed, without attention
        // 2. incoming call, missed, attention
        // 3. outgoing call, 5s length
        // 4. outgoing call, 0s length
        // 5. outgoing call, long length
        // 6. incoming call, 0s length, successful end reason, no attention

                                        //    uid           direction        duration   peerAddress        endReason       attention
        createCallRecordAndCall(          "in",          CallRecord.IN,            5,    "0123456789@abc"  , -1   ,        false       );
        createCallRecordAndCall(          "missed",      CallRecord.IN,            0,    "273849506@abc"   , -1 ,          true        );
        createCallRecordAndCall(          "out",         CallRecord.OUT,           5,    "1234567980"      , -1 ,          false       );
        createCallRecordAndCall(          "missedOut",   CallRecord.OUT,           0,    "3421568709@abc"  , -1 ,          false       );
        createCallRecordAndCall(          "longOut",     CallRecord.OUT,        100000,  "0129876543"      , -1   ,        false       );
        createCallRecordAndCall(          "inAnother",   CallRecord.IN,            0,    "5647382910"      , 200  ,        false       );
    }
}
