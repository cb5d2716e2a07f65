/*
 * Unit tests for CallHistoryServiceImpl, which are isolated from the real database, OSGi framework
 * and telephony stack by JMockit mocks. Each test builds a fresh service in init, whose database
 * service hands back the injectable DatabaseConnection. The test then records expectations, calls
 * one service method and checks the resulting calls in a Verifications block. Lifecycle tests
 * check that listeners are registered on start and removed on stop. Write tests check the columns
 * bound to the prepared insert statement. Query tests feed one row through the shared
 * resultSetExpectations helper, check the rebuilt CallRecord with assertCallRecord, and also cover
 * each query's SQLException path.
 */
package net.java.dalvinix.communicator.impl.callhistory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.callhistory.network.NetworkCallHistoryDataHandler;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.database.DatabaseConnection;
import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.service.database.util.DatabaseUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.unittest.StringAssertUtils;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

public final class TestCallHistoryServiceImpl
{
    /**
     * Mocked for every instance and for its static factory, so Logger.getLogger inside the service
     * returns this mock instead of a real logger.
     */
    @Mocked
    Logger logger;

    /**
     * Injectable mocks only this one instance, which is passed to the service's constructor in
     * init.
     */
    @Injectable
    DatabaseService databaseService;

    /**
     * Every statement the service prepares and executes goes through this connection, because
     * databaseService.connect is stubbed to return it.
     */
    @Injectable
    DatabaseConnection databaseConnection;

    /**
     * Passed to start and stop; its getServiceReferences and getService stubs decide which
     * protocol providers the service sees.
     */
    @Mocked
    BundleContext bundleContext;

    /**
     * Mocked for all instances, so the handler the service creates internally is covered, and its
     * start and stop calls can be verified.
     */
    @Mocked
    NetworkCallHistoryDataHandler networkCallHistoryDataHandler;

    /**
     * Mocked so that the static getResourceService can be stubbed to return the mocked resource
     * service.
     */
    @Mocked
    ProtocolProviderActivator protocolProviderActivator;

    @Mocked
    ResourceManagementService resourceManagementService;

    /**
     * Shared provider used by init-free stubs in testStart and testWriteCall; several tests
     * declare a parameter of the same name that shadows it.
     */
    @Injectable
    ProtocolProviderService provider;

    /**
     * Mocked so that the static getProtocolProviderFactories used while rebuilding records can be
     * stubbed in resultSetExpectations.
     */
    @Mocked
    CallHistoryActivator callHistoryActivator;

    private CallHistoryServiceImpl callHistoryService;

    /**
     * Passed straight to new Date, which reads it as milliseconds, so adding 5 * 60 gives a time
     * 300 ms later, 1521232216. The insert test expects this same long back in the start column.
     */
    private static final long somedayTimeStamp = 1521231916;

    @Before
    public void init() throws SQLException
    {
        // minTimes = 0 makes every stub here optional, so tests that never touch logging,
        // resources or the database do not fail for missing calls.
        new Expectations()
        {{
            Logger.getLogger((Class<?>) any);
            result = logger;
            minTimes = 0;

            ProtocolProviderActivator.getResourceService();
            result = resourceManagementService;
            minTimes = 0;

            // Stubs the localized fallback status text, in case the service looks it up while
            // being built or while handling records.
            resourceManagementService.getI18NString("service.gui.UNKNOWN_STATUS");
            result = "UNKNOWN";
            minTimes = 0;

            databaseService.connect();
            result = databaseConnection;
            minTimes = 0;
        }};
        // Built after the stubs are recorded, so any logger or connection the constructor obtains
        // comes from the mocks.
        callHistoryService = new CallHistoryServiceImpl(databaseService);
    }

    @Test
    public void testStart(
        @Injectable ServiceReference<?> serviceReference,
        @Injectable OperationSetBasicTelephony<?> opSetTelephony)
        throws InvalidSyntaxException
    {
        // A single reference, so start should find exactly one protocol provider to hook into.
        ServiceReference<?>[] protocolProviderRefs = new ServiceReference[1];
        protocolProviderRefs[0] = serviceReference;

        new Expectations()
        {{
            // withNull matches the filter argument only when it is null, so start must ask for
            // every ProtocolProviderService reference with no filter.
            bundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), (String) withNull());
            result = protocolProviderRefs;

            bundleContext.getService(serviceReference);
            result = provider;

            provider.getOperationSet(OperationSetBasicTelephony.class);
            result = opSetTelephony;
        }};
        callHistoryService.start(bundleContext);

        // Verifies three effects of start: the service registers itself as a bundle service
        // listener, as a call listener on the provider's telephony operation set, and starts the
        // network data handler.
        new Verifications()
        {{
            bundleContext.addServiceListener(callHistoryService);
            opSetTelephony.addCallListener(callHistoryService);
            networkCallHistoryDataHandler.start();
        }};
    }

    @Test
    public void testStop(
        @Injectable ServiceReference<?> serviceReference,
        @Injectable ProtocolProviderService provider,
        @Injectable OperationSetBasicTelephony<?> opSetTelephony)
        throws InvalidSyntaxException
    {
        ServiceReference<?>[] protocolProviderRefs = new ServiceReference[1];
        protocolProviderRefs[0] = serviceReference;

        new Expectations()
        {{
            bundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), (String) withNull());
            result = protocolProviderRefs;

            bundleContext.getService(serviceReference);
            result = provider;

            provider.getOperationSet(OperationSetBasicTelephony.class);
            result = opSetTelephony;
        }};
        // Stop is checked only after start has attached the listeners it is expected to remove.
        callHistoryService.start(bundleContext);
        callHistoryService.stop(bundleContext);

        // Each removal mirrors one of the registrations verified in testStart.
        new Verifications()
        {{
            bundleContext.removeServiceListener(callHistoryService);
            opSetTelephony.removeCallListener(callHistoryService);
            networkCallHistoryDataHandler.stop();
        }};
    }

    @Test
    public void testWriteCall(
        @Injectable PreparedStatement preparedStatement,
        @Injectable Call call,
        @Mocked AccountID accountID)
        throws SQLException
    {
        // Start and end are 300 apart, and the second peer ends 30 earlier, at 1521232186, so each
        // written value can be told apart.
        long starUnixTime = somedayTimeStamp;
        long endUnixTime = somedayTimeStamp + 5 * 60;
        Date callStart = new Date(starUnixTime);
        Date callEnd = new Date(endUnixTime);

        CallPeerRecord peerRecord1 = new CallPeerRecord("friendAddress", callStart, callEnd);
        CallPeerRecord peerRecord2 = new CallPeerRecord("anotherAddress", callStart, new Date(endUnixTime - 30));
        // The record is built directly with direction "out" and two peers. setSourceCall gives the
        // service a Call from which it reaches the provider and then the account ID.
        CallRecordImpl callRecord = new CallRecordImpl("out", callStart, callEnd);
        callRecord.getPeerRecords().add(peerRecord1);
        callRecord.getPeerRecords().add(peerRecord2);
        callRecord.setUid("exampleUID");
        callRecord.setSourceCall(call);

        // The chain call -> provider -> accountID -> unique ID is stubbed so that the account
        // column has a known value, "uniqueAccountID".
        new Expectations()
        {{
            databaseConnection.prepare(anyString);
            result = preparedStatement;

            call.getProtocolProvider();
            result = provider;

            provider.getAccountID();
            result = accountID;

            accountID.getAccountUniqueID();
            result = "uniqueAccountID";
        }};
        callHistoryService.writeCall(callRecord, "friendUID");

        new Verifications()
        {{
            String query;
            // withCapture grabs the SQL text the service prepared, so its column list can be
            // parsed instead of assuming a fixed order.
            databaseConnection.prepare(query = withCapture());

            Vector<String> cols =
                StringAssertUtils.getSQLInsertQueryColumns(query);

            // The insert is expected to list exactly 13 columns.
            Assert.assertEquals(13, cols.size());

            // JDBC parameters are 1-based, so each column's position in the parsed list plus one
            // gives its parameter index. For example, if colCallStart is first in the list,
            // indexOf returns 0 and setLong is expected on index 1.
            preparedStatement.setLong(cols.indexOf("colCallStart") + 1, starUnixTime);
            preparedStatement.setLong(cols.indexOf("colCallEnd") + 1, endUnixTime);
            // The "out" direction is expected to be stored as 1. A row with 0 is read back as "in"
            // in assertCallRecord.
            preparedStatement.setInt(cols.indexOf("colDir") + 1, 1);
            // Per-peer values are joined with commas in the order the peers were added: addresses,
            // then starts ("1521231916,1521231916"), then ends ("1521232216,1521232186").
            preparedStatement.setString(cols.indexOf("colCallParticipantIDs") + 1, "friendAddress,anotherAddress");
            preparedStatement.setString(cols.indexOf("colCallParticipantStart") + 1, starUnixTime + "," + (starUnixTime));
            preparedStatement.setString(cols.indexOf("colCallParticipantEnd") + 1, endUnixTime + "," + (endUnixTime - 30));
            // The record never had an end reason set, and -1 is what the service is expected to
            // write in that case.
            preparedStatement.setInt(cols.indexOf("colCallEndReason") + 1, -1);
            // The second argument passed to writeCall lands in the peer UID column.
            preparedStatement.setString(cols.indexOf("colCallPeerUID") + 1, "friendUID");
            preparedStatement.setString(cols.indexOf("colAccountUID") + 1, "uniqueAccountID");

            Long timeNow;
            // The insert time is captured, not matched. It must be no later than now and at most
            // 100 ms older, which ties it to the clock at write time and not to the call's own
            // times.
            preparedStatement.setLong(cols.indexOf("colTimeAddedToDb") + 1, timeNow = withCapture());
            Long actualTimeNow = Instant.now().toEpochMilli();
            Long diff = actualTimeNow - timeNow;
            Assert.assertTrue(diff < 100);
            Assert.assertTrue(diff >= 0);

            // The prepared statement must be executed, and the connection released through
            // safeClose afterwards.
            databaseConnection.execute(preparedStatement);

            DatabaseUtils.safeClose(databaseConnection);
        }};
    }

    @Test
    public void testRemoveRecord(@Injectable PreparedStatement preparedStatement)
        throws SQLException
    {
        long starUnixTime = somedayTimeStamp;
        long endUnixTime = somedayTimeStamp + 5 * 60;
        Date callStart = new Date(starUnixTime);
        Date callEnd = new Date(endUnixTime);

        // Only the UID matters for deletion. The start and end dates are there just to build a
        // valid record.
        CallRecordImpl callRecord = new CallRecordImpl("out", callStart, callEnd);
        callRecord.setUid("exampleUID");

        new Expectations()
        {{
            databaseConnection.prepare(anyString);
            result = preparedStatement;
        }};
        callHistoryService.removeRecord(callRecord);

        new Verifications()
        {{
            String query;
            databaseConnection.prepare(query = withCapture());
            // The captured SQL must be a DELETE against CallHistoryTable.
            StringAssertUtils.assertDeleteQuery(query, "CallHistoryTable");
            // The single bound parameter is the record's UID, so rows are deleted by UID.
            preparedStatement.setString(1, "exampleUID");
            databaseConnection.execute(preparedStatement);
            DatabaseUtils.safeClose(databaseConnection);
        }};
    }

    @Test
    public void testServiceChangedRegistered(
        @Injectable ServiceEvent serviceEvent,
        @Injectable ServiceReference<?> serviceReference,
        @Injectable ProtocolProviderService provider,
        @Injectable OperationSetBasicTelephony<?> opSetTelephony)

    {
        // Only the event and the provider lookup are stubbed. The service is expected to resolve
        // the provider from the event's reference and to attach itself to its telephony operation
        // set.
        new Expectations()
        {{
            serviceEvent.getType();
            result = ServiceEvent.REGISTERED;

            serviceEvent.getServiceReference();
            result = serviceReference;

            bundleContext.getService(serviceReference);
            result = provider;

            provider.getOperationSet(OperationSetBasicTelephony.class);
            result = opSetTelephony;
        }};
        // start runs first with the mocked context, whose getService stub then supplies the
        // provider for the event's reference.
        callHistoryService.start(bundleContext);
        callHistoryService.serviceChanged(serviceEvent);

        new Verifications()
        {{
            opSetTelephony.addCallListener(callHistoryService);
        }};
    }

    @Test
    public void testServiceChangedUnregistered(
        @Injectable ServiceEvent serviceEvent,
        @Injectable ServiceReference<?> serviceReference,
        @Injectable ProtocolProviderService provider,
        @Injectable OperationSetBasicTelephony<?> opSetTelephony)

    {
        new Expectations()
        {{
            serviceEvent.getType();
            // UNREGISTERING is the OSGi event type sent before a service goes away. The service
            // must detach its call listener at that point.
            result = ServiceEvent.UNREGISTERING;

            serviceEvent.getServiceReference();
            result = serviceReference;

            bundleContext.getService(serviceReference);
            result = provider;

            provider.getOperationSet(OperationSetBasicTelephony.class);
            result = opSetTelephony;
        }};
        callHistoryService.start(bundleContext);
        callHistoryService.serviceChanged(serviceEvent);

        new Verifications()
        {{
            opSetTelephony.removeCallListener(callHistoryService);
        }};
    }

    @Test
    public void testIncomingCallReceived(
        @Injectable CallEvent callEvent,
        @Injectable Call call,
        @Mocked CallRecordImpl callRecord)
    {
        // CallRecordImpl is @Mocked here, so its constructor call is recorded and can be verified
        // with argument matchers.
        new Expectations()
        {{
            callEvent.getSourceCall();
            result = call;
        }};
        callHistoryService.incomingCallReceived(callEvent);

        new Verifications()
        {{
            // An incoming call gives a record with direction "in", a non-null start time and a
            // null end time, since the call has not ended yet.
            new CallRecordImpl("in", (Date) withNotNull(), (Date) withNull());
            callRecord.setSourceCall(call);
            // The service must listen for changes on the call itself, so it can later update and
            // finish the record.
            call.addCallChangeListener((CallChangeListener) withNotNull());
        }};

        // The record list is private, so it is read by reflection. One entry means the new call is
        // being tracked.
        List<CallRecordImpl> records = getField(callHistoryService,
            "mCurrentCallRecords");
        Assert.assertEquals(1, records.size());
    }

    @Test
    public void testOutgoingCallCreated(
        @Injectable CallEvent callEvent,
        @Injectable Call call,
        @Mocked CallRecordImpl callRecord)
    {
        new Expectations()
        {{
            callEvent.getSourceCall();
            result = call;
        }};
        callHistoryService.outgoingCallCreated(callEvent);

        new Verifications()
        {{
            // Same as the incoming case, but an outgoing call must produce direction "out".
            new CallRecordImpl("out", (Date) withNotNull(), (Date) withNull());
            callRecord.setSourceCall(call);
            call.addCallChangeListener((CallChangeListener) withNotNull());
        }};

        List<CallRecordImpl> records = getField(callHistoryService,
            "mCurrentCallRecords");
        Assert.assertEquals(1, records.size());
    }

    @Test
    public void testIncomingCallReceivedDuplicated(
        @Injectable CallEvent callEvent,
        @Injectable Call call)
    {
        // minTimes = 0 keeps this stub from failing however many times the service asks for the
        // source call.
        new Expectations()
        {{
            callEvent.getSourceCall();
            minTimes = 0;
            result = call;
        }};
        // The same event is delivered twice with a real CallRecordImpl. The list must still hold
        // one record, so a call already being tracked is not added again.
        callHistoryService.incomingCallReceived(callEvent);
        callHistoryService.incomingCallReceived(callEvent);

        List<CallRecordImpl> records = getField(callHistoryService,
            "mCurrentCallRecords");
        Assert.assertEquals(1, records.size());
    }

    @Test
    public void testFindCallsAddedToDbAfter(@Injectable ResultSet resultSet)
            throws SQLException
    {
        Date startDate = new Date(somedayTimeStamp);

        new Expectations()
        {{
            // times = 1 requires exactly one query, on CallHistoryTable. The second column name is
            // the one compared with startDate, which here is the insert time, not the call time.
            databaseConnection.findAfterDate(
                    "CallHistoryTable",
                    "colCallEnd",
                    "colTimeAddedToDb",
                    startDate);
            times = 1;
            result = resultSet;
        }};

        // Supplies the single mocked row that findCallsAddedToDbAfter turns into a CallRecord.
        resultSetExpectations(resultSet);

        Collection<CallRecord> callRecords = callHistoryService.findCallsAddedToDbAfter(startDate);
        assertCallRecord(callRecords);

        new Verifications()
        {{
            // Both the connection and the result set must be closed after a successful read.
            DatabaseUtils.safeClose(databaseConnection, resultSet);
        }};
    }

    @Test
    public void testFindCallsAddedToDbAfterSQLError()
            throws SQLException
    {
        Date startDate = new Date(somedayTimeStamp);

        new Expectations()
        {{
            databaseConnection.findAfterDate(
                    "CallHistoryTable",
                    "colCallEnd",
                    "colTimeAddedToDb",
                    startDate);
            times = 1;
            // Assigning an exception to result makes the stubbed query throw it.
            result = new SQLException();
        }};

        Collection<CallRecord> callRecords = callHistoryService.findCallsAddedToDbAfter(startDate);

        // A query failure is caught: the caller gets an empty collection, not an exception.
        Assert.assertEquals(0, callRecords.size());

        new Verifications()
        {{
            // With the query failed there is no result set, so safeClose is expected with a null
            // ResultSet, yet the connection is still released.
            DatabaseUtils.safeClose(databaseConnection, (ResultSet) withNull());
        }};
    }

    @Test
    public void testFindByEndDate(@Injectable ResultSet resultSet)
            throws SQLException
    {

        Date endDate = new Date(somedayTimeStamp);

        new Expectations()
        {{
            // Calls before endDate are selected by comparing the start column, so findByEndDate
            // matches calls that started before the given date.
            databaseConnection.findBeforeDate(
                    "CallHistoryTable",
                    "colCallEnd",
                    "colCallStart",
                    endDate);
            times = 1;
            result = resultSet;
        }};

        resultSetExpectations(resultSet);

        Collection<CallRecord> callRecords = callHistoryService.findByEndDate(endDate);
        assertCallRecord(callRecords);

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, resultSet);
        }};
    }

    @Test
    public void testFindByEndDateSQLError()
            throws SQLException
    {

        Date endDate = new Date(somedayTimeStamp);

        new Expectations()
        {{
            databaseConnection.findBeforeDate(
                    "CallHistoryTable",
                    "colCallEnd",
                    "colCallStart",
                    endDate);
            times = 1;
            result = new SQLException();
        }};

        Collection<CallRecord> callRecords = callHistoryService.findByEndDate(endDate);

        Assert.assertEquals(0, callRecords.size());

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, (ResultSet) withNull());
        }};
    }

    @Test
    public void testFindByPeriod(@Injectable ResultSet resultSet)
            throws SQLException
    {
        Date startDate = new Date(somedayTimeStamp);
        Date endDate = new Date(somedayTimeStamp + 5 * 60);


        new Expectations()
        {{
            // Both filter column arguments are colCallEnd, so the period is matched against the
            // call end time only.
            databaseConnection.findByPeriod(
                    "CallHistoryTable",
                    "colCallEnd",
                    "colCallEnd",
                    startDate,
                    endDate);
            times = 1;
            result = resultSet;
        }};

        resultSetExpectations(resultSet);

        Collection<CallRecord> callRecords = callHistoryService.findByPeriod(startDate, endDate);
        assertCallRecord(callRecords);

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, resultSet);
        }};
    }

    @Test
    public void testfindByPeriodSQLError()
            throws SQLException
    {
        Date startDate = new Date(somedayTimeStamp);
        Date endDate = new Date(somedayTimeStamp + 5 * 60);

        new Expectations()
        {{
            databaseConnection.findByPeriod(
                    "CallHistoryTable",
                    "colCallEnd",
                    "colCallEnd",
                    startDate,
                    endDate);
            times = 1;
            result = new SQLException();
        }};

        Collection<CallRecord> callRecords = callHistoryService.findByPeriod(startDate, endDate);

        Assert.assertEquals(0, callRecords.size());

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, (ResultSet) withNull());
        }};
    }

    @Test
    public void testFindLast(@Injectable ResultSet resultSet)
            throws SQLException
    {
        // A limit of 1 must be passed unchanged to findLast, along with the ordering column
        // colCallEnd.
        int count = 1;

        new Expectations()
        {{
            databaseConnection.findLast(
                    "CallHistoryTable",
                    "colCallEnd",
                    count);
            times = 1;
            result = resultSet;
        }};

        resultSetExpectations(resultSet);

        Collection<CallRecord> callRecords = callHistoryService.findLast(count);
        assertCallRecord(callRecords);

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, resultSet);
        }};
    }

    @Test
    public void testFindLastSQLError()
            throws SQLException
    {
        // A different count in the error case shows that the limit is passed through unchanged on
        // the failing path as well.
        int count = 17;

        new Expectations()
        {{
            databaseConnection.findLast(
                    "CallHistoryTable",
                    "colCallEnd",
                    count);
            times = 1;
            result = new SQLException();
        }};

        Collection<CallRecord> callRecords = callHistoryService.findLast(count);

        Assert.assertEquals(0, callRecords.size());

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, (ResultSet) withNull());
        }};
    }

    @Test
    public void testFindByPeer(@Injectable ResultSet resultSet)
            throws SQLException
    {
        int count = 1;
        String address = "friendAddres";

        new Expectations()
        {{
            // The peer address is used as a search keyword over a set of columns chosen by the
            // service. (String[]) any accepts whichever columns it picks, while the count is
            // matched exactly.
            databaseConnection.findByKeyword(
                    "CallHistoryTable",
                    "colCallEnd",
                    address,
                    (String[])any,
                    count);
            times = 1;
            result = resultSet;
        }};

        resultSetExpectations(resultSet);

        Collection<CallRecord> callRecords =
                callHistoryService.findByPeer(address,count);
        assertCallRecord(callRecords);

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, resultSet);
        }};
    }

    @Test
    public void testFindByPeerSQLError()
            throws SQLException
    {
        int count = 17;
        String address = "friendAddres";

        new Expectations()
        {{
            databaseConnection.findByKeyword(
                    "CallHistoryTable",
                    "colCallEnd",
                    address,
                    (String[])any,
                    count);
            times = 1;
            result = new SQLException();
        }};

        Collection<CallRecord> callRecords = callHistoryService.findByPeer(address, count);

        Assert.assertEquals(0, callRecords.size());

        new Verifications()
        {{
            DatabaseUtils.safeClose(databaseConnection, (ResultSet) withNull());
        }};
    }

    /**
     * Stubs one database row for the query tests. The other per-call stubs stay unmatched, so any
     * column the service reads returns these values.
     */
    private void resultSetExpectations(ResultSet rs)
            throws SQLException
    {
        Map<Object, ProtocolProviderFactory> protocolProviders =
                new HashMap<>();

        // An empty factory map is recorded in its own block, so the service sees no registered
        // protocol provider factories while building records.
        new Expectations()
        {{
            CallHistoryActivator.getProtocolProviderFactories();
            result = protocolProviders;
        }};
        new Expectations()
        {{
            rs.getString("colAccountUID");
            result = "friendID";

            rs.getLong("colCallStart");
            result = somedayTimeStamp;

            rs.getLong("colCallEnd");
            result = somedayTimeStamp + 5 * 60;

            rs.getInt("colDir");
            result = 0;

            rs.getString("colCallParticipantIDs");
            result = "friendID,anotherID";

            rs.getString("colCallParticipantStart");
            // Per-peer columns are comma-separated lists that line up by position. Peer two starts
            // 25 later, at 1521231941, and ends 200 after the base, at 1521232116, which differs
            // from the call end.
            result = somedayTimeStamp + "," + (somedayTimeStamp + 25);

            rs.getString("colCallParticipantEnd");
            result = (somedayTimeStamp + 5 * 60) + "," + (somedayTimeStamp + 200);

            rs.getString("colCallParticipantStates");
            result = "state1,state2";

            // 22 is an arbitrary value that assertCallRecord expects back from getEndReason.
            rs.getInt("colCallEndReason");
            result = 22;

            rs.getString("colCallParticipantNames");
            result = "friendName,AnotherName";

            rs.getString("colCallPeerUID");
            result = "peerUID";

            rs.getString("colCallRecordUid");
            result = "recordUID";

            // Two results in sequence: the first next() returns true and the second false, so the
            // service reads exactly one row.
            rs.next();
            result = true;
            result = false;
        }};
    }

    private void assertCallRecord(Collection<CallRecord> callRecords)
    {
        Assert.assertEquals(1, callRecords.size());
        CallRecord cr = callRecords.iterator().next();

        // The stored longs are expected to become Dates unchanged, for example 1521232216 as the
        // end time.
        Assert.assertEquals(new Date(somedayTimeStamp), cr.getStartTime());
        Assert.assertEquals(new Date(somedayTimeStamp + 5 * 60), cr.getEndTime());
        // The row had colDir 0, which must be read back as "in".
        Assert.assertEquals("in", cr.getDirection());
        Assert.assertEquals(2, cr.getPeerRecords().size());
        // The peer UID column maps to getCallPeerContactUID, not to any peer record.
        Assert.assertEquals("peerUID", cr.getCallPeerContactUID());
        Assert.assertEquals(22, cr.getEndReason());
        CallPeerRecord friend = cr.getPeerRecords().get(0);
        CallPeerRecord anotherFriend = cr.getPeerRecords().get(1);

        // The order of the peer records is not fixed by this test. If the two names come back
        // reversed, they are swapped so the checks below can use fixed roles.
        if( friend.getDisplayName().equals("AnotherName") &&
                anotherFriend.getDisplayName().equals("friendName"))
        {
            CallPeerRecord swapAux = friend;
            friend = anotherFriend;
            anotherFriend = swapAux;
        }

        Assert.assertEquals("friendName", friend.getDisplayName());
        // The peer address comes from colCallParticipantIDs at the same position as the name, not
        // from colAccountUID, even though both hold "friendID".
        Assert.assertEquals("friendID", friend.getPeerAddress());
        Assert.assertEquals(new Date(somedayTimeStamp), friend.getStartTime());
        Assert.assertEquals(new Date(somedayTimeStamp + 5 * 60), friend.getEndTime());

        Assert.assertEquals("AnotherName", anotherFriend.getDisplayName());
        Assert.assertEquals("anotherID", anotherFriend.getPeerAddress());
        // The second peer's own start and end come from the second entries of the per-peer lists,
        // separate from the call-level times.
        Assert.assertEquals(new Date(somedayTimeStamp + 25), anotherFriend.getStartTime());
        Assert.assertEquals(new Date(somedayTimeStamp + 200), anotherFriend.getEndTime());
    }

    /** Reads a private field (JMockit 1.49 has no Deencapsulation). */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object target, String name)
    {
        // forceAccess true lets FieldUtils read a private field. The cast to T is unchecked, so a
        // wrong expected type fails only where the value is used.
        try
        {
            return (T) org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
        }
        catch (IllegalAccessException e)
        {
            // Turning the checked exception into an AssertionError fails the test without every
            // caller declaring IllegalAccessException.
            throw new AssertionError(e);
        }
    }

    /** Writes a private field (JMockit 1.49 has no Deencapsulation). */
    private static void setField(Object target, String name, Object value)
    {
        try
        {
            // Writes the value with forceAccess true, so private fields of the target can be set
            // the same way.
            org.apache.commons.lang3.reflect.FieldUtils.writeField(target, name, value, true);
        }
        catch (IllegalAccessException e)
        {
            // As in getField, an access failure is rethrown as an AssertionError so it fails the
            // test directly.
            throw new AssertionError(e);
        }
    }
}
